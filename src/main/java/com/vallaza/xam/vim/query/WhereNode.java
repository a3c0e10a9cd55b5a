/*
 * Node of a where clause that reports whether it is a term, a factor or a parenthesis.
 */
package com.vallaza.xam.vim.query;

public interface WhereNode
{
	public boolean isTerm();
	public boolean isFactor();
	public boolean isParenthesis();
}
