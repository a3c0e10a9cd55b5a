/*
 * Constants and accessors for one comparison leaf of a query's where tree. Value-reference codes 0
 * and 200–204 choose which aspect of a property is tested, and operator codes 100–106 and 150–153
 * choose the test.
 */
package com.vallaza.xam.vim.query;

public interface FactorNode extends WhereNode 
{
    public int VALUE_OF = 0;
    public int VALUE_TYPEOF = 200;
    public int VALUE_READONLY = 201;
    public int VALUE_BINDING = 202;
    public int VALUE_LENGTH = 203;
    /**
     * ParsedFactorNode treats this code and any larger one as a unary test needing no literal.
     */
    public int EXISTS = 204;

    public int FUNCTION_NONE = 0;
    public int EQUALS = 100;
    public int NOT_EQUALS = 101;
    public int LESS_THAN = 102;
    public int LESS_THAN_EQ = 103;
    public int GREATER_THAN = 104;
    public int GREATER_THAN_EQ = 105;
    public int LIKE = 106;
    public int CONTAINS = 150;
    public int BEFORE = 151;
    public int AFTER = 152;
    public int WITHIN = 153;
    
    public int getOperator();
    public int getValueRef();
    public String getProperty();
    public AnnotatedLiteral getExpression();
    public boolean isOperatorUnary();
}
