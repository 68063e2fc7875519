package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * This class provides a queue for storing ID <-> Transport address -pairs.
 */
public class PendingAttachTable {
	/** Time, in milliseconds, after which an entry is to be removed from the list,
	 *  if it hasn't been used for anything during that time. */
	private final static int EXPIRY_MS = 135000;
	
	/** The queue of the pending ID <-> Transport Address pairs. */
	private Vector entries;
	
	/** The log object for this class. */
	private Log log = Log.create("PendAttachTbl");
	
	/** Constructor. */
	public PendingAttachTable() {
		entries = new Vector();
	}
	
	/** Search in the pending attach table for the given peer ID, and return the index of
	 * the row, where the entry is stored at. 
	 * @param peerId The peer ID of the entry to be searched for.
	 * @return The index of the slot where the entry is stored in, or -1 if the entry
	 *         could not be found. */
	public int indexOfPeer(PeerID peerId) 
	{
		// Linear scan in insertion order; when several entries share a peer ID, the oldest one
		// wins.
		for (int i = 0; i < entries.size(); i++) {
			PendingEntry pe = (PendingEntry) entries.elementAt(i);
			PeerID curId = pe.getPeer().getPeerId();
			// Peer IDs are matched with compareTo rather than reference equality, so an equal ID
			// from another object still matches.
			if (curId.compareTo(peerId) == 0)
				return i;
		}
		return -1;
	}
	
	/** Search in the pending attach table for the given attach transaction ID, and return 
	 * the index of the row, where the entry is stored at. 
	 * @param attachTransId The attach transaction ID of the entry to be searched for.
	 * @return The index of the slot where the entry is stored in, or -1 if the entry
	 *         could not be found. */
	public int indexOfAttachTransId(long attachTransId) 
	{
		// If two entries carry the same transaction ID, only the first one added is found.
		for (int i = 0; i < entries.size(); i++) {
			PendingEntry pe = (PendingEntry) entries.elementAt(i);
			long curAttId = pe.getAttachTransId();
			if (curAttId == attachTransId)
				return i;
		}
		return -1;
	}
	
	/** Return the number of entries in the table that have a PeerID equal to "peerId". */
	public int countPeer(PeerID peerId) {
		int count = 0;
		// Unlike indexOfPeer, this counts every match, so duplicates of one peer ID can be
		// detected.
		for (int i = 0; i < size(); i++) {
			PendingEntry pe = entryAt(i);
			if (pe.getPeer().getPeerId().compareTo(peerId) == 0)
				count++;
		}
		return count;
	}
	
	
	/** Put a pending entry into the queue, after removing the expired entries.
	 * The timestamp of the entry is set to the current time.
	 * 
	 * @param pe The pending entry to be added.
	 */
	public void add(PendingEntry pe) {
		// Expired entries are purged before the timestamp is set, so the entry being added can
		// never be purged by this call.
		removeExpired();
		// The timestamp is set here, overwriting any value the caller gave; expiry is measured
		// from insertion, not from later updates.
		pe.setTimestamp(TimerFacade.currentTime());
		entries.addElement(pe);
		// The level check avoids building the debug string when debug logging is off.
		if (log.getLevel() >= 5)
			log.debug("PendingAttachTable.put( ): Inserting Peer-ID: " + pe.getPeer().getPeerId().toStringAt(2));
	}
	
	/** Update an entry that matches the given Peer ID.
	 * 
	 * @param p The Peer, with a valid peer-ID. 
	 * @param iceCandidate The ICE Candidate structure to be stored in the entry.
	 * @param pendingMethod Code of the pending method: ATTACH_PENDING / CONNECT_PENDING.
	 * 
	 * @return The updated pending entry, or null if no entry with the peer ID
	 *         was found in the table. */
	public PendingEntry updateByPeer(Peer p, IceCandidate iceCandidate, int pendingMethod) {
		
		// Only the first entry with this peer ID is updated; other entries for the same peer stay
		// unchanged.
		int index = indexOfPeer(p.getPeerId());
		if (index >= 0) {
			PendingEntry pe = entryAt(index);
			// The timestamp is not refreshed, so an updated entry still expires EXPIRY_MS after it
			// was added.
			pe.setSession(iceCandidate);
			pe.setUpdated(true);
			pe.setPendingMethod(pendingMethod);
			// The peer object is replaced last, after the lookup has already used the old peer's
			// ID.
			pe.setPeer(p);
			return pe;
		}
		else
			return null;
	}

	/** Update an entry that matches the given ATTACH transaction ID.
	 * 
	 * @param attachTransId The ATTACH transaction ID of the entry to be searched for.
	 * @param p The Peer that is being updated.
	 * @param iceCandidate The ICE Candidate structure to be stored in the entry.
	 * @param newPendingMethod Code of the new pending method: ATTACH_PENDING / CONNECT_PENDING.
	 * 
	 * @return The updated pending entry, or null if the ATTACH transaction ID
	 *         was not found in the table. */
	public PendingEntry updateByAttachTransId(long attachTransId, Peer p, IceCandidate iceCandidate, int newPendingMethod) 
	{
		int index = indexOfAttachTransId(attachTransId);
		if (index >= 0) {
			PendingEntry pe = entryAt(index);
			// The entry is located by transaction ID, so its peer may change here to a different
			// peer ID.
			pe.setPeer(p);
			pe.setSession(iceCandidate);
			pe.setUpdated(true);
			pe.setPendingMethod(newPendingMethod);
			return pe;
		}
		else
			return null;
	}
	
	/** Return the PendingEntry stored on a certain index. */
	public PendingEntry entryAt(int index) 
	{
		// Throws ArrayIndexOutOfBoundsException if the index is outside 0 to size() - 1.
		return (PendingEntry) entries.elementAt(index);
	}
	
	/** Find the PendingEntry which contains the given Peer ID. Will not remove it from
	 * the table.
	 * 
	 * @param peerId The Peer ID to be searched for.
	 * @return If the ID is found, returns a pointer to the corresponding PendingEntry. 
	 *         Returns null if the ID is not found in the table. */
	public PendingEntry findByPeer(PeerID peerId) 
	{
		for (int i = 0; i < entries.size(); i++) {
			PendingEntry pe = (PendingEntry) entries.elementAt(i);
			PeerID curId = pe.getPeer().getPeerId();
			if (curId.compareTo(peerId) == 0) {
				return pe;
			}
		}
		return null;
	}

	/** Find the PendingEntry which contains the given attach transaction ID. Will not remove it from
	 * the table.
	 * 
	 * @param attachTransId The attach transaction ID to be searched for.
	 * @return If the ID is found, returns a pointer to the corresponding PendingEntry. 
	 *         Returns null if the ID is not found in the table. */
	public PendingEntry findByAttachTransId(long attachTransId) 
	{
		int index = indexOfAttachTransId(attachTransId);
		if (index >= 0) {
			return entryAt(index);
		}
		else
			return null;
	}
	
	/** Find the PendingEntry which contains the given Peer ID and the role of the owner
	 *  of the table. Removes the entry from the table.
	 * 
	 * @param peerId The Peer ID to be searched for.
	 * @param role   The role, either PendingEntry.ICE_INITIATOR or PendingEntry.ICE_RESPONDER.
	 * @return If the ID and role are found, returns a pointer to the corresponding PendingEntry. 
	 *         Returns null if the ID and role are not found in the table. */
	public PendingEntry removeByPeerAndRole(PeerID peerId, int role) 
	{
		// Both peer ID and role must match, so the same peer can have one entry as initiator and
		// another as responder.
		for (int i = 0; i < size(); i++) {
			PendingEntry pe = entryAt(i);
			PeerID curPeerId = pe.getPeer().getPeerId();
			if (curPeerId.compareTo(peerId) == 0 && pe.getRole() == role) {
				// Returning right after the removal avoids skipping the element that shifts into
				// index i.
				entries.removeElementAt(i);
				return pe;
			}
		}
		return null;
	}

	/** Find the PendingEntry which contains the given Peer ID, role of the owner
	 *  of the table and attach transaction ID. Removes the entry from the table.
	 * 
	 * @param peerId The Peer ID to be searched for.
	 * @param attachTransId Attach transaction ID: transactionID to be searched for.
	 * @param role   The role, either PendingEntry.ICE_INITIATOR or PendingEntry.ICE_RESPONDER.
	 * @return If the ID, transactionID and the role are found, returns a pointer to the 
	 *		   corresponding PendingEntry. Returns null if the ID and role are not found
	 *		   in the table. */
	public PendingEntry removeByPeerTransIdRole(PeerID peerId, long attachTransId, int role ) {
		for (int i = 0; i < size(); i++) {
			PendingEntry pe = entryAt(i);
			PeerID currPeerId = pe.getPeer().getPeerId();
			// All three keys must match; an entry with the right peer but an older transaction ID
			// stays in the table.
			if (currPeerId.compareTo(peerId) == 0 && pe.getAttachTransId() == attachTransId
					&& pe.getRole() ==  role) {
				entries.removeElementAt(i);
				return pe;
			}
		}
		return null;
	}
	
	/** Search for the given peer ID in the table, remove the corresponding entry and return it.
	 * @param peerId The peer ID that is to be removed.
	 * @return The entry that was removed, or null if the peer ID was not found in the table. */
	public PendingEntry remove(PeerID peerId) 
	{
		PendingEntry pe = null;
		int index = indexOfPeer(peerId);
		// Removes only the first entry with this peer ID; any duplicates stay.
		if (index >= 0) {
			pe = (PendingEntry) entries.elementAt(index);
			entries.removeElementAt(index);
		}	
		else
			log.debug("PendingAttachTable.remove( ): No such ID in the table");
		return pe;
	}

	/** Remove first expired entry from the table. An expired entry is the
	 * one that has timestamp that is smaller than the parameter "curTime",
	 * by at least EXPIRY_MS milliseconds. 
	 * 
	 * @param curTime A timestamp, which usually is the current time when the method is
	 *        called.
	 * @return true if an entry was removed.
	 */
	public boolean removeFirstExpired(long curTime) {
		
		// Stops at the first expired entry, because removal shifts the later elements and would
		// break the scan.
		for (int i = 0; i < entries.size(); i++) {
			PendingEntry currEntry = (PendingEntry) entries.elementAt(i);
			// Entries are expired when diff >= EXPIRY_MS, e.g. added at 10000 ms and checked at
			// 145000 ms gives exactly 135000 and is removed.
			long diff = curTime - currEntry.getTimestamp();
			if (diff >= EXPIRY_MS) {
				entries.removeElementAt(i);
				log.debug("PendingAttachTable.removeFirstExpiredEntry( ): An expired entry was removed.");
				return true;
			}
		}
		return false;
	}
	
	/** Remove zero or more expired entries from the table. */
	public void removeExpired() {
		
		// Skips reading the clock when there is nothing to expire.
		if (entries.isEmpty())
			return;
		
		// One time value is used for the whole pass so all entries are judged against the same
		// instant.
		long curTime = TimerFacade.currentTime();
		boolean removed;
		// Each call rescans from the start and removes one entry; looping until none is removed
		// clears all expired ones.
		do {
			removed = removeFirstExpired(curTime);
		}
		while(removed);
	}
	
	/** Return the number of the pending entries stored in the table. */
	public int size() 
	{
		return entries.size();
	}
	
	/** Return the contents of the entries as a single string. */
	public String toString() {
		// Returns an empty string for an empty table.
		String s = "";
		for (int i = 0; i < entries.size(); i++) {
			PendingEntry pe = (PendingEntry) entries.elementAt(i);
			s += "[" + i + "]: " + pe.toString() + "\n";
		}
		return s;
	}
}
