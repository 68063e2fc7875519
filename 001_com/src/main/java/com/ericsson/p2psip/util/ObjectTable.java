package com.ericsson.p2psip.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class ObjectTable {
    
	private Hashtable table;

	public ObjectTable() {
		table = new Hashtable();
	}

	/**
	 * Store an object in the table if it's not already in there.
	 */
	public void putIfAbsent(String key, Object o) {
		Object exists = table.get(key);
		// A stored key is never replaced. Hashtable rejects a null key or a null value with
		// NullPointerException.
		if (exists != null) {
			return;
		}
		table.put(key, o);
	}

	/**
	 * Get all the objects 
	 */
	public Enumeration elements() {
		// The enumeration reflects the live table, not a copy taken at call time.
		return table.elements();
	}

	/**
	 * Calculate the size of the table
	 */
	public int size() {
		return table.size();
	}
}
