package com.ericsson.jiam;

import java.util.Hashtable;

/**
 * Static holder: init must be called before any getProperty lookup that misses the local table,
 * since midlet starts null.
 */
public class Configuration {

	private static MIDlet midlet;
	
	/**
	 * Local overrides live only in memory; they never reach the midlet's own properties.
	 */
	private static Hashtable local = new Hashtable();
	
	//
	// Initialize configuration object
	//
	public static void init(MIDlet midlet)
	{
		Configuration.midlet = midlet;
	}

	//
	// Return property with the given 'id' from 'local' or 'midlet'.
	// If property is found in both, 'local' takes precedence.
	// Method returns null if property is not found.
	//
	public static String getProperty(String id)
	{
		String property = (String)local.get(id);
		// A local entry hides the midlet value; a null midlet here throws NullPointerException on
		// a local miss.
		return ((property != null) ? property : midlet.getAppProperty(id));
	}

	//
	// Return property with the given 'id' from 'local' or 'midlet'.
	// If property is found in both, 'local' takes precedence.
	// Method returns 'defaultValue' if property is not found.
	//
	public static String getProperty(String id, String defaultValue)
	{
		String value = getProperty(id);
		
		if (value == null) {
			value = defaultValue;
		}
		
		return value;
	}

	//
	// Return property with the given 'id' from 'local' or 'midlet'.
	// If property is found in both, 'local' takes precedence.
	// Method returns 'defaultValue' if property is not found or not a number.
	//
	public static int getProperty(String id, int defaultValue)
	{
		String value = getProperty(id);
		
		int intValue = defaultValue;

		if (value != null) {
			try {
				// Non-numeric text such as "12a" or an out-of-int-range value leaves the default
				// in place.
				intValue = Integer.valueOf(value).intValue();
			} catch (Exception e) {
				// Keep the default value
			}
		}
		
		return intValue;
	}
	
	//
	// Override a property set in the Jad/Manifest given in midlet. Method only
	// changes the property in the 'local' hashtable.
	//
	public static void setProperty(String k, String v)
	{
		// Hashtable rejects a null key or value, so setProperty cannot clear an override.
		local.put(k, v);
	}
}
