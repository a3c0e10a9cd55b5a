/*
 * Numbers each token kind of the query grammar and, in tokenImage, keeps the printable image of
 * each kind at the index equal to its number.
 */
package com.vallaza.xam.vim.query;

/**
 * Token literal values and constants.
 */
public interface XamQlParserConstants
{
	/**
	 * Kinds 1 to 4 have no named constant; tokenImage shows them as space, newline, carriage
	 * return and tab.
	 */
	int EOF = 0;

	int COMMENT_LINE = 5;
	int COMMENT_BLOCK = 6;
	int OR = 7;
	int AND = 8;
	int NOT = 9;
	int ANY = 10;
	int LIKE = 11;
	int TRUE = 12;
	int FALSE = 13;
	int WHERE = 14;
	int SELECT = 15;
	int BINDING = 16;
	int EXISTS = 17;
	int TYPEOF = 18;
	int READONLY = 19;
	int LENGTH = 20;
	int CONTAINS = 21;
	int BEFORE = 22;
	int AFTER = 23;
	int WITHIN = 24;
	int DATE_LITERAL = 25;
	int XUID_LITERAL = 26;
	int SIGN_PREFIX = 27;
	int INTEGER_LITERAL = 28;
	int FLOATING_POINT_LITERAL = 29;
	int EXPONENT = 30;
	int FIELD_NAME = 31;
	int STRING_LITERAL = 32;
	int STRING_CHARS = 33;
	int LEGAL_CHARS = 34;
	int ESCAPE_SEQ = 35;
	int HEX = 36;
	int PLUS = 37;
	int MINUS = 38;
	int COMMA = 39;
	int EQUAL = 40;
	/**
	 * NOTEQUAL and NOTEQUAL2 are the "<>" and "!=" spellings, per tokenImage.
	 */
	int NOTEQUAL = 41;
	int NOTEQUAL2 = 42;
	int LESS = 43;
	int LESSEQUAL = 44;
	int GREATER = 45;
	int GREATEREQUAL = 46;
	int LPAREN = 47;
	int RPAREN = 48;

	int DEFAULT = 0;

	/**
	 * The index equals the kind, so the array holds 49 entries, 0 through RPAREN (48); e.g.
	 * tokenImage[AND] is "\"and\"" with the quotes included. Keywords appear quoted and pattern
	 * kinds in angle brackets, and a new kind needs its entry at the matching index.
	 */
	String[] tokenImage = { "<EOF>", "\" \"", "\"\\n\"", "\"\\r\"", "\"\\t\"",
			"<COMMENT_LINE>", "<COMMENT_BLOCK>", "\"or\"", "\"and\"", "\"not\"",
			"\"any\"", "\"like\"", "\"true\"", "\"false\"", "\"where\"",
			"\"select\"", "\"binding\"", "\"exists\"", "\"typeof\"",
			"\"readonly\"", "\"length\"", "\"contains\"", "\"before\"",
			"\"after\"", "\"within\"", "\"date\"", "\"xuid\"", "<SIGN_PREFIX>",
			"<INTEGER_LITERAL>", "<FLOATING_POINT_LITERAL>", "<EXPONENT>",
			"<FIELD_NAME>", "<STRING_LITERAL>", "<STRING_CHARS>",
			"<LEGAL_CHARS>", "<ESCAPE_SEQ>", "<HEX>", "\"+\"", "\"-\"", "\",\"",
			"\"=\"", "\"<>\"", "\"!=\"", "\"<\"", "\"<=\"", "\">\"", "\">=\"",
			"\"(\"", "\")\"", };
}
