/*
 * Where-tree leaf built by the parser: a property, a value reference such as typeof or exists, a
 * comparison operator and the literal compared against. checkComparison enforces type rules on
 * that operator, and toString renders the node for debugging.
 */
package com.vallaza.xam.vim.query;

import org.snia.xam.QueryException;

public class ParsedFactorNode implements FactorNode 
{    
    protected String m_prop;
    protected int m_value_ref;
    protected int m_op;
    protected AnnotatedLiteral m_literal;
    
    /**
     * Shared by all instances and incremented by every constructor call.
     */
    static int seq = 0;

    protected boolean m_isParenthesis;
    
    public ParsedFactorNode()
    {
        seq++;
    }
    
    public ParsedFactorNode( int valueOf, String prop )
    {
        // Chains to the no-argument constructor so these nodes are counted in seq as well.
        this();
        m_prop = prop;
        m_value_ref = valueOf;
    }
    
    public int getValueRef()
    {
        return m_value_ref;
    }
    
    public int getOperator()
    {
        return m_op;
    }

    public String getProperty()
    {
        return m_prop;
    }

    public AnnotatedLiteral getExpression()
    {
        return m_literal;
    }

    public boolean isOperatorUnary()
    {
        // Unary means EXISTS or any larger code; typeof, readonly, binding and length (200–203)
        // still take an operator and literal.
        return m_value_ref >= EXISTS;
    }
    
    public boolean isTerm() { return false; }
    public boolean isFactor() { return true; }
    public boolean isParenthesis() { return false; }
    
    public void setProperty( String property )
    {
        m_prop = property;
    }
    
    public void setOperator( int op )
    {
        m_op = op;
    }
    
    public void setValueRef( int valueRef )
    {
        m_value_ref = valueRef;
    }
    
    public void setExpression( AnnotatedLiteral expression )
    {
        m_literal = expression;
    }
    
    /**
     * Boolean and XUID literals allow only = and !=; for example a boolean literal with < throws
     * with the message ending in "<". m_literal must be set before the call.
     */
    public void checkComparison()
    throws QueryException
    {
        if( m_literal.getType() == TypeCode.TYPE_BOOLEAN && 
            m_op!= EQUALS && m_op != NOT_EQUALS )
            throw new QueryException( "Comparison operator not allowed with XAM_BOOLEAN: " + operatorToString());
        else if( m_literal.getType() == TypeCode.TYPE_XUID
            && m_op != EQUALS && m_op != NOT_EQUALS )
            throw new QueryException( "Comparison operator not allowed with XAM_XUID: " + operatorToString());
    }

    String operatorToString()
    {
        switch( m_op )
        {
            case FUNCTION_NONE: return "";
            case EQUALS: return "=";
            case NOT_EQUALS: return "!=";
            case LESS_THAN: return "<";
            case LESS_THAN_EQ: return "<=";
            case GREATER_THAN: return ">";
            case GREATER_THAN_EQ: return ">=";
            case LIKE: return "like";
        case CONTAINS: return "contains";
            case BEFORE: return "before";
            case AFTER: return "after";
            case WITHIN: return "within";
            // Unknown codes print as ? followed by the number, e.g. ?999.
            default: return "?" + m_op;
        }
    }

    String valueOfToString()
    {
        switch( m_value_ref )
        {
            case VALUE_OF: return m_prop;
            case VALUE_TYPEOF: return "typeof(" + m_prop + ")";
            case VALUE_READONLY: return "readonly(" + m_prop + ")";
            case VALUE_BINDING: return "binding(" + m_prop + ")";
            case VALUE_LENGTH: return "length(" + m_prop + ")";
            case EXISTS: return "exists(" + m_prop + ")";
            // Unknown value references keep the property, e.g. ?300(p).
            default: return  "?" + m_value_ref + "("+ m_prop + ")";
        }        
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer("F(");
        sb.append( valueOfToString() );
        // Operator and literal are appended only when an operator is set: length(a) compared with
        // > against 5 gives F(length(a) > 5), while exists with FUNCTION_NONE gives F(exists(a)).
        if( m_op != FUNCTION_NONE )
        {
            sb.append( " " );
            sb.append( operatorToString() );
            sb.append( " " );
            sb.append( m_literal );            
        }
        sb.append( ")" );
        return sb.toString();
    }
}
