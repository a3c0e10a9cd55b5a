/*
 * Boolean where-tree node joining left and right subtrees with AND or OR, with flags for NOT and
 * for parenthesised groups. toString gives a compact nested form, and printDebug prints an
 * indented tree, writing operators through the logger and everything else to standard output.
 */
package com.vallaza.xam.vim.query;

import java.util.logging.Logger;

public class ParsedTermNode implements TermNode 
{
    protected WhereNode m_left;
    protected boolean m_not;

    protected int m_op;
    protected WhereNode m_right;
    
    protected boolean m_isParenthesis;
    private Logger m_logger = Logger.getLogger( ParsedTermNode.class.getName() );
    
    public int getOperator()
    {
        return m_op;
    }
    
    public boolean isNotExpression()
    {
        return m_not;   
    }
    
    public WhereNode getLeftNode()
    {
        return m_left;
    }
    
    public WhereNode getRightNode()
    {
        return m_right;
    }

    public boolean isTerm() { return true; }
    public boolean isFactor() { return false; }
    public boolean isParenthesis() { return m_isParenthesis; }
    
    public void setNot( boolean not )
    {
        m_not = not;
    }
    
    public void setLeftNode( WhereNode node )
    {
        m_left = node;
    }
    
    public void setRightNode( WhereNode node )
    {
        m_right = node;
    }
    
    public void setOperator( int op )
    {
        m_op = op;
    }
    
    public void setParenthesis( boolean paren )
    {
        m_isParenthesis = paren;
    }

    String operatorToString()
    {
        switch( m_op )
        {
        case OPERATOR_NONE: return "";
        case OPERATOR_AND: return " AND ";
        case OPERATOR_OR: return " OR ";
        // NOT is expressed through the m_not flag, so as an operator code it prints like an
        // unknown code.
        case OPERATOR_NOT: return "?";
            default: return "?";
        }        
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer("T(");
        // Missing children print as NULL, e.g. T(F(a = 1) AND NULL).
        sb.append( ( m_left == null ) ? "NULL" : m_left.toString() );
        sb.append( operatorToString() );
        sb.append( ( m_right == null ) ? "NULL" : m_right.toString() );
        sb.append( ")" );
        return sb.toString();
    }
    
    /**
     * indent must not exceed the length of pad, and m_left must be non-null. Nested term children
     * recurse with two more spaces of indent. A NOT expression prints only its left side and
     * closes at once.
     */
    void printDebug( int indent )
    {
        String pad = "                                             ";
        System.out.print( pad.substring(0, indent ));
        System.out.print( "T(" );
        if( isNotExpression() )
            System.out.print( "not " );
        if( m_left instanceof ParsedTermNode )
        {
            ((ParsedTermNode)m_left).printDebug( indent + 2 );
        }
        else
            System.out.print( m_left.toString() );
        if( isNotExpression() )
            System.out.print( ")" );
        else
        {
            m_logger.info( operatorToString() );

            if( m_right instanceof ParsedTermNode )
                ((ParsedTermNode)m_right).printDebug( indent + 2 );
            else
            {
                System.out.print( pad.substring(0, indent ));
                System.out.print( m_right.toString());
            }
            System.out.print( ")" );
        }
    }
    
    public void printDebug()
    {
        printDebug( 0 );
        m_logger.info("");
    }
}
