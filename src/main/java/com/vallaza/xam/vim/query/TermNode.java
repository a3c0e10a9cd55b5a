/*
 * Boolean where-tree node joining a left and right subtree with AND or OR, with a separate NOT
 * flag.
 */
package com.vallaza.xam.vim.query;

public interface TermNode extends WhereNode 
{
    // boolean operators
    public static final int OPERATOR_NONE = 0;
    public static final int OPERATOR_AND = 1;
    public static final int OPERATOR_OR = 2;
    public static final int OPERATOR_NOT = 3;
    
    public int getOperator();
    public boolean isNotExpression();
    public WhereNode getLeftNode();
    public WhereNode getRightNode();
}
