package com.ericsson.p2psip.ice;

import java.util.Hashtable;

/**
 * A table that maps keys to the attach slots allocated for them.
 */
public class IndexTable extends Hashtable {

	/** The counter used to associate indices to remote peers. -1 means no peers have
	 * been assigned an index yet. The index counting starts from 0. */
	private int counter = -1;
	
	public IndexTable() 
	{
		super();
	}
	
	/** Register a new slot index for the given key.
	 * 
	 * @param s The key under which the slot is stored.
	 * @return The index slot, which is associated with the given key.
	 */
	public AttachSlot register(String s)
	{
		// The counter is incremented before use, so the first slot gets index 0 and indices are
		// never reused, even after a key is re-registered.
		counter++;
		AttachSlot as = new AttachSlot(counter);
		// Registering an existing key replaces its slot with a new one under a fresh index; the
		// old slot is lost from the table.
		put(s, as);
		return as;
	}
	
	/** Lookup the slot index for the given key.
	 * 
	 * @param s The key under which the slot is stored.
	 * @return The index slot, which is associated with the given key, or null.
	 */
	public AttachSlot lookup(String s)
	{
		// Returns null when the key has never been registered.
		return (AttachSlot) super.get(s);
	}
}
