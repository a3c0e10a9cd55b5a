/*
 * Pairs a query literal with its TypeCode, so checks such as ParsedFactorNode.checkComparison can
 * apply type rules; the two shared constants cover boolean literals.
 */
package com.vallaza.xam.vim.query;

public class AnnotatedLiteral 
{
    public static final AnnotatedLiteral TRUE = new AnnotatedLiteral( Boolean.TRUE, TypeCode.TYPE_BOOLEAN );
    public static final AnnotatedLiteral FALSE = new AnnotatedLiteral( Boolean.FALSE, TypeCode.TYPE_BOOLEAN );
    
    Object m_literal = null;
    TypeCode m_type = null;
    
    public AnnotatedLiteral( Object o, TypeCode t )
    {
        m_literal = o;
        m_type = t;
    }
    
    public Object getLiteral() { return m_literal; }
    public TypeCode getType() { return m_type; }
    
    public String toString()
    {
        return m_literal.toString();
    }
    
    /**
     * The type is inferred from the object itself by TypeCode.valueOf.
     */
    public static AnnotatedLiteral valueOf( Object o )
    {
        TypeCode type = TypeCode.valueOf( o );
        return new AnnotatedLiteral( o, type );
    }

}
