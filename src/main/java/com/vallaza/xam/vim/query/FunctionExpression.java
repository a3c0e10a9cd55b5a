/*
 * Where-tree leaf for a function-style operator applied to a property with a list of arguments. It
 * carries no literal, always reports VALUE_OF and is never unary.
 */
package com.vallaza.xam.vim.query;

import java.util.Enumeration;
import java.util.Vector;

public class FunctionExpression implements FactorNode 
{
    String m_propName;
    int m_operator;
    Vector<Object> m_arguments;

    public void setProperty( String propertyName )
    {
        m_propName = propertyName;
    }

    public void setOperator( int op ) { m_operator = op; }
    public void setArguments( Vector<Object> args ) { m_arguments = args; }
    
    public boolean isOperatorUnary()
    {
        return false;
    }
    
    public AnnotatedLiteral getExpression()
    {
        return null;
    }
    
    public String getProperty()
    {
        return m_propName;
    }
    
    public int getOperator()
    {
        return m_operator;
    }
    
    public int getValueRef()
    {
        return VALUE_OF;
    }
    
    /**
     * Reports itself as a term although it implements FactorNode; ParsedQuery.toString decides by
     * instanceof, so it still prints through its factor branch there.
     */
    public boolean isFactor() { return false; }
    public boolean isTerm() { return true; }
    
    public boolean isParenthesis()
    {
        return false;
    }
    
    /**
     * For property p, operator 150 and arguments a and b this gives "p" 150(a, b); every argument
     * must be a String, since each is cast.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer( "\"" );
        buf.append( m_propName );
        buf.append( "\" " );
        buf.append( m_operator );
        buf.append( "(" );
        Enumeration<Object> e = m_arguments.elements();
        for( int count = 0; e.hasMoreElements(); )
        {
            // The separator is added before every argument except the first.
            if( count++ > 0 )
                buf.append( ", " );
            String arg = (String)e.nextElement();
            buf.append( arg );
        }
        buf.append( ")" );
        return buf.toString();
    }

}
