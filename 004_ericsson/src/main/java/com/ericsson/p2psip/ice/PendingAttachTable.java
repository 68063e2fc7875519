/*
 * Keeps in-progress Attach attempts in a Vector in insertion order and finds them by linear scans
 * on peer-ID, transaction ID or group. Each add stamps the entry with Clock.now() and first purges
 * entries at least 135 seconds old, so expiry happens only on insertion or an explicit
 * removeExpired call. Several entries may share a peer-ID, and the peer-based lookups and remove
 * act on the first match. Index-then-get sequences are not atomic as a whole;
 * GatherCandidatesWorker locks the table object around its removal.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

public class PendingAttachTable
{
	/**
	 * 135 seconds in milliseconds: an entry stamped at 10000 expires once now reaches 145000.
	 */
	private static final int EXPIRY_MS = 135*1000;

	private Vector entries;
	private Logger log;

	public PendingAttachTable()
	{
		entries = new Vector();

		log = Logger.getLogger("PendAttachTbl");
	}

	/**
	 * Returns the index of the first entry whose peer-ID compares equal, or -1; each stored entry
	 * needs a non-null peer and peer-ID, or the scan throws.
	 */
	public int indexOfPeer(PeerID peer)
	{
		for(int i = 0; i < entries.size(); i++)
		{
			PendingAttach current = (PendingAttach)entries.elementAt(i);
			if ((current.getPeer().getPeerID()).compareTo(peer) == 0)
				return i;
		}

		return -1;
	}

	/**
	 * Returns the first entry index with this Attach transaction ID, or -1.
	 */
	public int indexOfTransaction(long transactionId)
	{
		for(int i = 0; i < entries.size(); i++)
		{
			PendingAttach current = (PendingAttach)entries.elementAt(i);
			if (current.getAttachTransId() == transactionId)
				return i;
		}

		return -1;
	}

	/**
	 * A result above 1 means the peer has several entries, which add permits.
	 */
	public int countPeer(PeerID peer)
	{
		int ret = 0;
		for(int i = 0; i < size(); i++)
		{
			if ((get(i).getPeer().getPeerID()).compareTo(peer) == 0)
				ret++;
		}

		return ret;
	}

	/**
	 * Purges expired entries first, then stamps and appends the entry; no duplicate check is made.
	 */
	public void add(PendingAttach entry)
	{
		removeExpired();
		entry.setTimestamp(Clock.now());
		entries.addElement(entry);

		// Logged only at logger level 5 or higher.
		if (log.getLevel() >= 5)
				log.info("PendingAttachTable.put( ): Inserting Peer-ID: " + entry.getPeer().getPeerID().toString(2));
	}

	/**
	 * Returns the updated entry, or null with nothing changed when the peer has no entry; the
	 * passed peer object replaces the stored one after the match by ID.
	 */
	public PendingAttach updateByPeer(Peer peer, IceCandidate candidate, int pendingMethod)
	{
		int index = indexOfPeer(peer.getPeerID());
		PendingAttach entry = null;
		if (index >= 0)
		{
			// Only the first entry for the peer takes the candidate and is marked updated.
			entry = get(index);
			entry.setCandidate(candidate);
			entry.setUpdated(true);
			entry.setPendingMethod(pendingMethod);
			entry.setPeer(peer);
		}

		return entry;
	}

	/**
	 * Here the peer is replaced too, and it may carry a different peer-ID, which changes what
	 * later peer lookups match; returns null when the transaction is unknown.
	 */
	public PendingAttach updateByTransaction(long transactionId, Peer peer, IceCandidate candidate, int pendingMethod)
	{
		int index = indexOfTransaction(transactionId);
		PendingAttach entry = null;
		if (index >= 0)
		{
			entry = get(index);
			entry.setPeer(peer);
			entry.setCandidate(candidate);
			entry.setUpdated(true);
			entry.setPendingMethod(pendingMethod);
		}

		return entry;
	}

	/**
	 * No bounds check of its own: an index outside 0..size()-1 makes Vector throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public PendingAttach get(int index)
	{
		return (PendingAttach)entries.elementAt(index);
	}

	/**
	 * Same match rule as indexOfPeer but returns the entry itself, or null.
	 */
	public PendingAttach findByPeer(PeerID peer)
	{
		for(int i = 0; i < entries.size(); i++)
		{
			PendingAttach current = (PendingAttach)entries.elementAt(i);
			if (current.getPeer().getPeerID().compareTo(peer) == 0)
				return current;
		}
		return null;
	}

	public PendingAttach findByTransaction(long transactionId)
	{
		int index = indexOfTransaction(transactionId);
		if (index >= 0)
			return get(index);
		else
			return null;
	}

	/**
	 * Removes and returns the first entry matching both peer-ID and group, or null; returning
	 * right after removeElementAt means the element shifted into index i is never skipped.
	 */
	public PendingAttach removeByPeerAndGroup(PeerID peer, int group)
	{
		for(int i = 0; i < size(); i++)
		{
			PendingAttach entry = get(i);
			if (entry.getPeer().getPeerID().compareTo(peer) == 0)
				if (entry.getGroup() == group)
				{
					entries.removeElementAt(i);
					return entry;
				}
		}

		return null;
	}

	/**
	 * Like removeByPeerAndGroup, but peer-ID, transaction ID and group must all match on the same
	 * entry.
	 */
	public PendingAttach removeByPeerTransactionGroup(PeerID peer, long transactionID, int group)
	{
		for(int i = 0; i < size(); i++)
		{
			PendingAttach entry = get(i);
			if (entry.getPeer().getPeerID().compareTo(peer) == 0)
			  if (entry.getAttachTransId() == transactionID)
			    if (entry.getGroup() == group)
				  {
					entries.removeElementAt(i);
					return entry;
				  }
		}

		return null;
	}

	/**
	 * Removes only the first entry for the peer, so other entries with that peer-ID stay; a miss
	 * is logged and returns null.
	 */
	public PendingAttach remove(PeerID peer)
	{
		PendingAttach entry = null;
		int index = indexOfPeer(peer);

		if (index >= 0)
		{
			entry = (PendingAttach)entries.elementAt(index);
			entries.removeElementAt(index);
		}
		else
			log.info("PendingAttachTable.remove( ): No such ID in the table");

		return entry;
	}

	/**
	 * Removes at most one entry, the first whose age now minus timestamp is at least EXPIRY_MS,
	 * and reports whether it did.
	 */
	public boolean removeFirstExpiredEntry(long now)
	{
		for(int i = 0; i < entries.size(); i++)
		{
			PendingAttach current = (PendingAttach)entries.elementAt(i);
			if (now - current.getTimestamp() >= EXPIRY_MS)
			{
				entries.removeElementAt(i);
				log.info("PendingAttachTable.removeFirstExpiredEntry( ): An expired entry was removed.");
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty table returns without reading the clock. A single now value serves the whole pass,
	 * and each removal rescans from index 0, so purging k entries takes k+1 scans.
	 */
	public void removeExpired()
	{
		if (entries.isEmpty())
			return;

		long now = Clock.now();
		boolean done = false;
		while (!done)
		{
			// Restart after removing an element
			done = !removeFirstExpiredEntry(now);
		}
	}

	public int size()
	{
		return entries.size();
	}

	/**
	 * Each entry appears as "[index]: entry" on its own line; an empty table gives an empty
	 * string.
	 */
	@Override
	public String toString()
	{
		String str = "";
		for(int i = 0; i < entries.size(); i++)
		{
			PendingAttach current = (PendingAttach)entries.elementAt(i);
			String currentStr = "[" + i + "]: " + current.toString() + "\n";
			str += currentStr;
		}

		return str;
	}
}
