package com.ericsson.jiam.sip.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class for objects that carry parameters. The parameters are
 * stored in this Hashtable, keyed by parameter name.
 *
 */
public abstract class Parameterable
	extends Hashtable {

	// To prevent ever returning a null for now we have this new null
	// object. This we need to prevent us from breaking the code
	// in a hazzle. Just null object issues.
	private static final Object NULL = new Object();

	// constructor

	/**
	 * Default constructor.
	 */
	public Parameterable() {
		// A capacity of 1 keeps small parameter sets cheap; the table grows as needed.
		super( 1 );
	}

	/**
	 * copy all of the parameters from the given Parameterable into this one.
	 */
	public void copyParameters( Parameterable x ) {
		// Existing parameters are discarded first, so this replaces rather than merges.
		this.clear();
		Enumeration p = x.keys();
		while( p.hasMoreElements() ) {
			Object key = p.nextElement();
			// The NULL marker is copied as is, so valueless parameters stay valueless.
			this.put( key, x.get( key ) );
		}
	}

	/**
	 * Sets the parameter for the specified parameter name. A null or
	 * blank value stores the parameter without a value.
	 *
	 * @param name name of the parameter
	 * @param value the value of the parameter
	 */
	public void setParameter( String name, String value ) {
		/*
		* put() is a sync'd method, so no locking is required here
		*/
		put( name, value == null ? NULL :
		( ( value.trim().length() == 0 ) ? NULL : value ) );
	}

	/**
	 * Returns the value for the specified parameter name.
	 *
	 * @param name the name of the parameter to fetch
	 * @return the value of the parameter, an empty string for a parameter
	 *         without a value, or null if the parameter is not present
	 */
	public String getParameter( String name ) {
		/*
		* get() is a sync'd method, so no locking is required here
		*/
		Object o = get( name );
		// NULL marks a parameter stored without a value, because a Hashtable cannot hold null
		// values.
		if ( NULL.equals( o ) ) {
			return "";
		}
		else {
			return (String)o;
		}
	}

	/**
	 * dflt is returned only when the parameter is absent; a valueless parameter yields "".
	 */
	public String getParameter( String name, String dflt ) {
		String v = getParameter( name );
		return v != null ? v : dflt;
	}

	/**
	 * gets the parameter names
	 *
	 * @return an array of the parameter names, or null if there are none
	 */
	public String[] getParameterNames() {
		// Size and keys are read in separate calls, so concurrent changes can make them disagree.
		String[] out = new String[ this.size() ];
		Enumeration p = this.keys(); int i = 0;
		while( p.hasMoreElements() ) {
			// Every key is cast to String; any other key type throws ClassCastException here.
			out[ i++ ] = (String)p.nextElement();
		}
		return ( out.length > 0 ) ? out : null;
	}

	/**
	 * Removes the parameter with the specified name. Does
	 * not complain if the parameter is not present.
	 *
	 * @param name the name of the parameter to remove
	 */
	public void removeParameter( String name ) {
		/*
		 * remove() is a sync'd method, no need to lock here
		 */
		remove( name );
	}

	/**
	 * Removes all these parameters.
	 */
	public void removeParameters() {
		/*
		 * clear() is a sync'd method, no need to lock here
		 */
		clear();
	}

	/**
	 * spit ourselves out in a cute string buffer to use in toStrings. Each
	 * parameter is prepended with a ';'.
	 */
	public void printParameters( StringBuffer sb ) {
		Enumeration e = keys();
		while( e.hasMoreElements() ) {
			Object key = e.nextElement();
			sb.append( ";" );
			if ( key instanceof Printable ) {
				((Printable)key).toStringBuffer( sb );
			}
			else {
				sb.append( key );
			}
			Object value = get( key );
			// Valueless parameters print as ";name" with no "=".
			if ( value != NULL ) {
				sb.append( "=" );
				if ( value instanceof Printable ) {
					((Printable)value).toStringBuffer( sb );
				}
				else {
					sb.append( value );
				}
			}
		}
	}
}
