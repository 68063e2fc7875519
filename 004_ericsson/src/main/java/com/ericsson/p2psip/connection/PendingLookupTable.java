/*
 * Holds operations waiting for a lookup in insertion order, each keyed by its target buddy's URI;
 * one key may have several entries. put appends, get returns a key's earliest entry, getAll copies
 * the matches, and popAll, removeAll and remove take entries out. These methods all lock the
 * table's monitor, so they can be called from different threads.
 */
package com.ericsson.p2psip.connection;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.ui.Buddy;
import com.ericsson.p2psip.ui.PendingLookupTask;

import java.util.Vector;

public class PendingLookupTable{
	private Vector entries;
	private P2pSipLogger logger;
	
	public PendingLookupTable(){
		this.entries = new Vector();
		this.logger = P2pSipLogger.getInstance("PendingLookupTable");
	}
	
	/**
	 * Always appends, even for an existing key, and returns true only for the key's first entry.
	 * Example: put(b, "hi", 0) then put(b, 1) returns true, then false, and leaves two entries.
	 */
	public synchronized boolean put(Buddy buddy, String message, int type) {
		boolean newEntry = false;
		String key = buddy.getUri();
		//record sip-message in list for specified key.
		if (get(key) != null) { 
			logger.info("PendingLookupTable.put(): The key '" + key + 
					"' already exists in the table!");
		} else {
			logger.info("PendingLookupTable.put(): Inserting key '" + key + "'");
			newEntry = true;
		}
		PendingLookupTask po = new PendingLookupTask(buddy, message, type);
		entries.addElement(po);
		return newEntry;
	}
	
	public boolean put(Buddy buddy, int type) {
		return put(buddy, null, type);
	}
	
	/**
	 * Finds and removes all {@link PendingLookupTask}s related to the 
	 * given overlay key. As a result a Vector of {@link PendingLookupTask}s
	 * is returned and the entries are removed from this queue.  
	 * 
	 * @param key Overlay key to search for related PendingOperations 
	 * @return     <code>Vector</code> of {@link PendingLookupTask}s
	 */
	public synchronized Vector popAll(String key) {
		Vector responses = new Vector();
		int location;
		// Each pass takes the earliest remaining match, so the result keeps insertion order; a key
		// with no entries yields an empty Vector.
		while((location=indexOf(key)) >= 0) {
			responses.addElement(entries.elementAt(location));
			entries.removeElementAt(location);
		}
		logger.info("PendingLookupTable.popAll( ): Returning " + 
				responses.size() + " elements.");
		return responses;
	}
	
	public synchronized Vector getAll(String key) {
		Vector responses = new Vector();
		for(int i=0;i<entries.size();i++) {
			PendingLookupTask po = (PendingLookupTask)entries.elementAt(i);
			if(po.getTarget().getUri().equals(key))
				responses.addElement(po);
		}
		logger.info("PendingLookupTable.getAll( ): Returning " + 
				responses.size() + " elements.");
		return responses;
	}
		
	public synchronized PendingLookupTask get(String key) {
		int location=indexOf(key);
		if(location>=0) {
			return (PendingLookupTask) entries.elementAt(location);
		}
		else return null;
	}
	
	/**
	 * Not synchronized itself, but each caller in this class is. Comparison is by equals on the
	 * URI, so a null key matches nothing.
	 */
	private int indexOf(String key) {
		for(int i=0;i<entries.size();i++) {
			if(((PendingLookupTask)entries.elementAt(i)).getTarget().getUri().equals( key)) 
				return i;
		}
		return -1;
	}
	
	/**
	 * Synchronized like the other mutators, since it is called from callback threads.
	 */
	public synchronized void removeAll(String key) {
		int location;
		int entriesRemoved = 0;
		while((location=indexOf(key)) >= 0) {
			entries.removeElementAt(location);
			entriesRemoved++;
		}
		logger.info("PendingLookupTable.removeAll( ): " + entriesRemoved + 
				" elements were removed.");
	}
	
	/**
	 * Removes only the earliest entry for key, unlike removeAll and popAll.
	 */
	public synchronized PendingLookupTask remove(String key) {
		int location=indexOf(key);
		if(location<0) {
			logger.warning("PendingLookupTable.remove( ): The key '" + key +
					"' was not found from the table.");
			return null;
		}
		
		PendingLookupTask po = (PendingLookupTask)entries.elementAt(location);
		entries.removeElementAt(location);
		return po;
	}
	
	public int size(){
		return entries.size();
	}
	
	@Override
	public String toString(){
		PendingLookupTask po;
		String contents = "";
		for(int i=0;i<this.size();i++) {
			po = (PendingLookupTask)entries.elementAt(i);
			Buddy buddy = po.getTarget();
			contents += "Keys[" + i + "]: " + buddy.getUri() + "\n";
		}
		return contents;
	}
}
