/*
 * Holds one parsed query: a random id, its creation time, the selected properties, property sets
 * used by the where clause, level-2 fields, the root of the where tree and the query level. The
 * setters are protected except setWhereExpression, so the other fields can be set only within the
 * package or by subclasses. toString rebuilds readable SELECT … WHERE text by walking the where
 * tree recursively.
 */
package com.vallaza.xam.vim.query;

import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

public class ParsedQuery 
{
    protected UUID m_id;
    protected Vector<String> m_props;
    protected Properties m_where_properties;
    protected Properties m_exists_properties;    
    protected Properties m_level2_fields;
    protected String m_query;
    protected long m_start;
    protected WhereNode m_where;
    protected int m_level;
    
    public ParsedQuery( String query )
    {
        // The start time is taken when the object is constructed, not when the query runs.
        m_start = System.currentTimeMillis();
        m_id = UUID.randomUUID();
        m_query = query;
    }
    
    public UUID getId() { return m_id; }
    public List<String> getSelectedPropertyList() { return m_props; }
    public Properties getWherePropertyList() { return m_where_properties; }
    public Properties getExistsPropertyList() { return m_exists_properties; }
    public Properties getLevel2Fields() { return m_level2_fields; }
    public WhereNode getWhereExpression() { return m_where; }
    public int getLevel() { return m_level; }
    public long getStartTime() { return m_start; }
    
    protected void setSelectedPropertyList( Vector<String> props ) { m_props = props; }
    protected void setWherePropertyList( Properties props ) { m_where_properties = props; }
    protected void setExistsPropertyList( Properties props ) { m_exists_properties = props; }
    protected void setLevel2Fields( Properties fields ) { m_level2_fields = fields; }
    public void setWhereExpression( WhereNode root ) { m_where = root; }
    protected void setLevel( int level ) { m_level = level; }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer( 256 );
        buf.append( "SELECT " );
        // A null property list is treated as empty, producing just SELECT.
        for( int i = 0, size = ( m_props == null ) ? 0 : m_props.size(); i < size; i++ )
        {
            if( i > 0 )
                buf.append( ", " );
            buf.append( m_props.get( i ) );
        }
        if( m_where != null )
        {
            buf.append( " WHERE" );
            toString( buf, m_where );
        }
        return buf.toString();
    }
    
    /**
     * Renders terms as optional NOT, left side, AND or OR, then the right side if present. Factors
     * render operator-first when unary, otherwise property, operator and literal. For a term a = 1
     * AND b < 2 the output is WHERE a = 1 AND b < 2, each piece adding its own leading space.
     */
    private void toString( StringBuffer buf, WhereNode node )
    {
        if( node instanceof TermNode )
        {
            TermNode term = (TermNode)node;
            if( term.isNotExpression() )
                buf.append( " NOT" );
            toString( buf, term.getLeftNode() );
            switch( term.getOperator() )
            {
                case TermNode.OPERATOR_AND:
                    buf.append( " AND" );
                    break;
                case TermNode.OPERATOR_OR:
                    buf.append( " OR" );
                    break;
            }
            node = term.getRightNode();
            if( node != null )
                toString( buf, node );
        }
        else if( node instanceof FactorNode )
        {
            buf.append( " " );
            FactorNode factor = (FactorNode)node;
            if( factor.isOperatorUnary() )
            {
                // unary FACTOR - operator written before the property
                toString( buf, factor.getOperator() );
                buf.append( factor.getProperty() );
            }
            else
            {
                // FACTOR - single value on left side of operator
                buf.append( factor.getProperty() );
                toString( buf, factor.getOperator() );
                buf.append( factor.getExpression() );
            }
        }
    }
    
    /**
     * Only the comparison codes and EXISTS are rendered; any other code, including the
     * function-style ones, appends nothing.
     */
    private void toString( StringBuffer buf, int factorOp )
    {
        switch( factorOp )
        {
            case FactorNode.EQUALS: buf.append( " = " ); break;
            case FactorNode.NOT_EQUALS: buf.append( " != " ); break;
            case FactorNode.LESS_THAN: buf.append( " < " ); break;
            case FactorNode.LESS_THAN_EQ: buf.append( " <= " ); break;
            case FactorNode.GREATER_THAN: buf.append( " > " ); break;
            case FactorNode.GREATER_THAN_EQ: buf.append( " >= " ); break;
            case FactorNode.LIKE: buf.append( " like " ); break;
            case FactorNode.EXISTS: buf.append( "EXISTS " ); break;
        }
    }
}
