/*
 * Pairs each type or query-function code with a string, either a XAM MIME type or a short token,
 * which toString returns; valueOf(Object) classifies runtime values, and isAttribute flags five of
 * the codes.
 */
package com.vallaza.xam.vim.query;

import java.util.Calendar;

import org.snia.xam.XUID;

public enum TypeCode
{
	TYPE_STRING ("application/vnd.snia.xam.string"),
	TYPE_DATETIME ("application/vnd.snia.xam.datetime"),
	TYPE_XUID ("application/vnd.snia.xam.xuid"),
	TYPE_INTEGER ("application/vnd.snia.xam.int"),
	TYPE_DOUBLE ("application/vnd.snia.xam.double"),
	TYPE_BOOLEAN ("application/vnd.snia.xam.boolean"),
	TYPE_TYPEOF ("_TYP"),
	TYPE_LENGTH ("_LEN"),
	TYPE_READONLY ("_RO"),
	TYPE_BINDING ("_BND"),
	TYPE_EXISTS ("_EXT"),
	TYPE_CONTAINS ("_CON"),
	TYPE_BEFORE ("_BEF"),
	TYPE_AFTER ("_AFT"),
	TYPE_WITHIN ("_WTH"),
	TYPE_OTHER ("?");


	public static final TypeCode FIRST = TYPE_STRING;
	/**
	 * LAST matches the final entry of LIST, so TYPE_CONTAINS, TYPE_BEFORE, TYPE_AFTER, TYPE_WITHIN
	 * and TYPE_OTHER fall outside both.
	 */
	public static final TypeCode LAST = TYPE_EXISTS;
	public static final TypeCode[] LIST = { TYPE_STRING, TYPE_DATETIME, TYPE_XUID, TYPE_INTEGER,
			TYPE_DOUBLE, TYPE_BOOLEAN, TYPE_TYPEOF, TYPE_LENGTH, TYPE_READONLY,
			TYPE_BINDING, TYPE_EXISTS };

	private String m_mime;

	private TypeCode (String mime)
	{
		m_mime = mime;
	}

	/**
	 * Prints the stored string, e.g. "_LEN" for TYPE_LENGTH; name() still gives the constant name.
	 */
	public String toString()
	{
		return m_mime;
	}

	/**
	 * Only Long maps to TYPE_INTEGER, so an Integer, null or any unlisted class yields TYPE_OTHER;
	 * an argument statically typed String binds to the enum's built-in valueOf(String) instead of
	 * this method.
	 */
	public static TypeCode valueOf (Object value)
	{
		if (value instanceof String) { return TYPE_STRING; }
		if (value instanceof Calendar) { return TYPE_DATETIME; }
		if (value instanceof XUID) {
		    return TYPE_XUID;
		}
		if (value instanceof Long) {
		    return TYPE_INTEGER;
		}
		if (value instanceof Double) {
		    return TYPE_DOUBLE; 
		}
		if (value instanceof Boolean) { 
		    return TYPE_BOOLEAN;
		}
		return TYPE_OTHER;
	}

	public boolean isAttribute()
	{
		return (equals(TYPE_BINDING) || equals(TYPE_READONLY) || equals(TYPE_EXISTS)
				|| equals(TYPE_LENGTH) || equals(TYPE_TYPEOF));
	}
}
