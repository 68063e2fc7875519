package com.ericsson.p2psip.util;

/**
 * Static helpers for reading command line options of the form "-name value" and the yes/no
 * values that ConfigData stores.
 */
public class ConfigUtils
{
	private ConfigUtils()
	{
	}

	/**
	 * Returns the argument that follows the option name (compared ignoring case), or null if the
	 * option is not among the arguments or has no value after it.
	 */
	public static String findStringArg( String name, String[] args )
	{
		if( args == null )
			return null;

		for( int i = 0; i < args.length - 1; i++ )
		{
			if( args[i].equalsIgnoreCase( name ) )
				return args[i + 1];
		}

		return null;
	}

	/**
	 * Returns the integer that follows the option name, or -1 if the option is absent. A value
	 * that is not a number throws NumberFormatException.
	 */
	public static int findIntArg( String name, String[] args )
	{
		String value = findStringArg( name, args );
		if( value == null )
			return -1;

		return Integer.parseInt( value.trim() );
	}

	/**
	 * True when the text says "yes" (or "true"), ignoring case and surrounding white space.
	 */
	public static boolean stringContainsValueYes( String value )
	{
		if( value == null )
			return false;

		String v = value.trim();
		return v.equalsIgnoreCase( "yes" ) || v.equalsIgnoreCase( "true" );
	}
}
