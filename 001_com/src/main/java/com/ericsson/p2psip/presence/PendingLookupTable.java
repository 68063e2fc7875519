/*
 * Synchronized list of pending presence operations, each a PresenceEntry holding a buddy, an
 * optional entity string and a type code. Several entries may share one buddy URI; add reports
 * whether the URI was new, and get, popAll, getAll, remove and removeAll find entries by comparing
 * the key with each buddy's getUri(). Searches are linear and keep insertion order.
 */
package com.ericsson.p2psip.presence;

import com.ericsson.p2psip.log.Log;
import java.util.Vector;

//
//class PendingLookupTable
//
public class PendingLookupTable {
	
	private Vector entries = new Vector();
	private Log log = Log.create("PendingLookupTable");
	
	//
	// add
	//
	public synchronized boolean add(Buddy sender, String entity, int subjectId)
	{
		// The entry is appended either way; the result only reports whether the URI was absent,
		// e.g. two adds for sip:a return true then false and leave two entries.
		boolean keyWasNew = false;
		String sipAor = sender.getUri();
		PresenceEntry existingEntry = get(sipAor);

		if (existingEntry != null)
		{
			log.debug("PendingLookupTable.put(): The key '" + sipAor
					+ "' already exists in the table!");
			keyWasNew = false;
		}
		else
		{
			log.debug("PendingLookupTable.put(): Inserting key '"
					+ sipAor + "'");
			keyWasNew = true;
		}
		
		entries.addElement(new PresenceEntry(sender, entity, subjectId));

		return keyWasNew;
	}

	public boolean add(Buddy sender, int subjectId)
	{
		return add(sender, null, subjectId);
	}

	//
	// popAll
	//
	public synchronized Vector popAll(String inKey)
	{
		Vector retMe = new Vector();
		int index;
		
		// Each pass rescans from the start and removes the first match, so entries come back in
		// insertion order; n matches cost n scans.
		while( (index = findIndex(inKey)) >= 0)
		{
			retMe.addElement(entries.elementAt(index));
			entries.removeElementAt(index);
		}

		log.debug("PendingLookupTable.popAll( ): Returning " + retMe.size()
				+ " elements.");
		return retMe;

	}

	//
	// getAll
	//
	public synchronized Vector getAll(String inKey)
	{
		Vector retMe = new Vector();
		
		// Same matching as popAll but the entries stay in the table.
		for (int index = 0; index < entries.size(); ++index)
		{
			PresenceEntry curEntry = (PresenceEntry)(entries.elementAt(index));
			if (curEntry.getState().getUri().equals(inKey))
			{
				retMe.addElement(curEntry);
			}
		}

		log.debug("PendingLookupTable.getAll( ): Returning " + retMe.size()
				+ " elements.");
		
		return retMe;
	}
	
	//
	// get
	//
	public synchronized PresenceEntry get(String inKey)
	{
		int index = findIndex(inKey);
		
		if (index >= 0)
		{
			return (PresenceEntry)(entries.elementAt(index));
		}
		else
		{
			return null;
		}
	}
	
	//
	// findIndex
	//
	private int findIndex(String inKey)
	{
		// Not synchronized itself; every caller holds the table's lock. Yields the first index
		// whose buddy URI equals inKey, or -1.
		int retMe = -1;
		
		for (int index=0; index < entries.size(); ++index)
		{
			PresenceEntry curEntry = (PresenceEntry)(entries.elementAt(index));
			Buddy curState = curEntry.getState();
			
			// A buddy whose URI is null throws NullPointerException here, since equals is called
			// on the URI.
			if (curState.getUri().equals(inKey))
			{
				retMe = index;
				break;
			}
		}
		
		return retMe;
	}
	
	//
	// removeAll
	//
	public synchronized void removeAll(String inKey)
	{
		int removedElementCount = 0;
		int index = 0;
		
		while ((index=findIndex(inKey)) >= 0)
		{
			entries.removeElementAt(index);
			removedElementCount++;
		}

		log.debug("PendingLookupTable.removeAll( ): " + removedElementCount
				+ " elements were removed.");
	}
	
	//
	// remove
	//
	public synchronized PresenceEntry remove(String inKey)
	{
		// Unlike removeAll, only the first entry for the key is removed.
		int index = findIndex(inKey);
		
		if (index < 0)
		{
			log.warning("PendingLookupTable.remove( ): The key '" + inKey
					+ "' was not found from the table.");
			return null;
		}
		else
		{
			PresenceEntry retMe = (PresenceEntry)(entries.elementAt(index));
			entries.removeElementAt(index);
			return retMe;
		}
	}
	
	
	//
	// size
	//
	public int size()
	{
		return entries.size();
	}
	
	//
	// toString
	//
	public String toString()
	{
		String retMe = "";
		
		for (int index=0; index< size(); ++index)
		{
			Buddy curState = ((PresenceEntry)(entries.elementAt(index))).getState();
			retMe = retMe + "Keys[" + index + "]: " + curState.getUri() + "\n";
		}
		
		return retMe;
	}
}
