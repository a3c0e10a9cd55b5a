package com.vallaza.xam.vim.query;

public class QueryUtils 
{
	public static final String PROPERTY_XUID = ".xset.xuid";
	
	public static final char ESCAPE = '\\';
	
	public static String escapeXamQl( String value )
	{
		// Without any backslash the input string is returned unchanged.
		int index = value.indexOf( ESCAPE );
		if( index < 0 )
			return value;

			int prev = 0, length = value.length();
			StringBuffer buf = new StringBuffer( length );
			while( index > -1 )
			{
				buf.append( value.subSequence( prev, index ) );
				
				try 
				{
					// A trailing backslash makes charAt run past the end; that exception is caught
					// below and wrapped.
					char ch = value.charAt( index+1 );
					switch( ch )
					{
					case '\'': // fall thru
					case '\"': // fall thru
					case '\\':
						buf.append( ch );
						// Skipping both characters means an escaped backslash is never read again
						// as the start of an escape; for example a\'b becomes a'b.
						prev = index + 2;
						break;
					case 'u':
						// Fewer than four characters after u make substring throw, which the inner
						// catch reports as an invalid unicode character.
						String code = value.substring( index+2, index+6 );
						try 
						{
							buf.append( (char)Integer.parseInt( code, 16 ) );
							prev = index + 6;
						}
						catch( Exception xx )
						{
							throw new Exception( "Invalid unicode character \"" + value.substring( index ) + "\"");
						}
						break;
					default:
						throw new Exception( "Invalid escape character \"" + value.substring( index ) + "\"");
					}
				}
				catch( Exception x )
				{
					throw new RuntimeException( x );
				}
				index = value.indexOf( ESCAPE, prev );
			}
			buf.append( value.subSequence( prev, length ) );
			
			return buf.toString();
	}


}
