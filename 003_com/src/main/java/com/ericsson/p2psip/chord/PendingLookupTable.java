package com.ericsson.p2psip.chord;

import java.util.Hashtable;

/*
 * This class encapsulates a hashtable of pending tasks. The key used to
 * access the table is a long value, and the object stored using this key is
 * an instance of PendingTask.
 */
public class PendingLookupTable {
	/**
	 * Keys are boxed into Long objects, so the same long value always reaches the same entry.
	 * Hashtable is synchronized per call, but not across a get followed by a remove.
	 */
	private Hashtable table = new Hashtable();

	public void put(long key, PendingTask pl) {
		table.put(new Long(key), pl);
	}

	public PendingTask get(long key) {
		return ((PendingTask) table.get(new Long(key)));
	}

	public boolean isEmpty() {
		return (table.isEmpty());
	}

	public PendingTask remove(long key) {
		return ((PendingTask) table.remove(new Long(key)));
	}

	public int size() {
		return (table.size());
	}
}
