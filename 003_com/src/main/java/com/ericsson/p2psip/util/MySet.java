package com.ericsson.p2psip.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents a data structure like set. a Hashtable is used for implementing
 * this class.
 */
public class MySet {

	/**
	 * Keys.
	 */
	private Hashtable set = null;

	/**
	 * Constructor.
	 */
	public MySet() {
		set = new Hashtable();
	}

	/**
	 * Stores the specified element in this MySet, unless an element with the
	 * same key is already stored.
	 * 
	 * @param key
	 *          The key that uniquely identifies the element.
	 * @param obj
	 *          the non-null element to be stored in this set.
	 */
	public void put(String key, Object obj) {
		// The first value stored for a key wins, and later puts with the same key are ignored. A
		// null key or value makes Hashtable throw.
		if (set.get(key) != null) { return; }
		set.put(key, obj);
	}

	/**
	 * Returns an enumeration of all values contained in the set.
	 * 
	 * @return An enumeration of all values contained in the set.
	 */
	public Enumeration elements() {
		// Hashtable gives no defined iteration order.
		return set.elements();
	}

	/**
	 * Returns the size of the set.
	 * 
	 * @return the size of the set.
	 */
	public int size() {
		return set.size();
	}
}
