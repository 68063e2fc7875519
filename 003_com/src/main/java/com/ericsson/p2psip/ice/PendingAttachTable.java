package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/** Table that keeps track of attach procedures. */
public class PendingAttachTable {
	
	/**
	 * The age limit is measured from the moment an entry was inserted, not from its last update.
	 */
	private static final int MAX_AGE_OF_ENTRIES = 135000; // 135 seconds
	
	private Vector pendingAttachProcedures;
	
	private P2pSipLogger logger = P2pSipLogger.getInstance("PendAttachTbl");

	/** Constructor */
	public PendingAttachTable() {
		pendingAttachProcedures = new Vector();
	}
	
	/**
	 * Returns the index of the pending route table entry that corresponds to
	 * the given peer-ID.
	 * 
	 * @param id Peer-ID of the (remote) peer in question.
	 * @return index of the correct entry in the pending route
	 * 		   table, or -1 if no such entry exists.
	 */
	public int indexOf(PeerID id) {
		for (int i=0; i<pendingAttachProcedures.size(); i++) {
			PendingPeer pp = (PendingPeer)pendingAttachProcedures.elementAt(i);
			// Only the first match is returned, although the table may hold several entries for
			// one peer; see countEntries.
			if (pp.getRemotePeer().getPeerID().compareTo(id) == 0) return i;
		}
		return -1;
	}
	
	/*
	 * Returns the index of the pending route table entry that corresponds to
	 * the given transaction ID (which has been used in connect procedure).
	 * @param transID Transaction ID used in connect procedure.
	 * @return index of the correct entry in the pending route table, or -1 if no such entry exists.
	 */
	public int indexOf(long transID) {
		
		for (int i=0; i<pendingAttachProcedures.size(); i++) {
			PendingPeer cp = (PendingPeer)pendingAttachProcedures.elementAt(i);
			if (cp.getAttachTransID() == transID) return i;
		}
		
		return -1;
	}
	
	
	
	public int countEntries(PeerID id){
		int count = 0;
		for (int i =0;i<this.size();i++){
			PendingPeer pp = this.elementAt(i);
			if (pp.getRemotePeer().getPeerID().compareTo(id)==0)count++;
		}
		return count;
	}
	
	/**
	 * Expired entries are purged first, so the table only shrinks when new entries are added or
	 * the purge is called directly.
	 */
	public void put(PendingPeer peer){
		
		//Clean the table
		removeExpiredEntries();
		
		// Take timestamp right when pasting a PP to the table
		peer.setTimestamp(MyTimer.getTime());
		
		pendingAttachProcedures.addElement(peer);
		// The peer ID is converted to a string only when debug level 5 or higher is enabled.
		if(logger.checkLevel()>=5)logger.debug("PendingAttachTable.put( ): Inserting Peer-ID: "+peer.getRemotePeer().getPeerID().toString(2));
	}

	/**
	 * Updates the pending route table entry identified by the given
	 * second/third level peer; will be used to store e.g. the selected candidates.
	 * 
	 * @param peer Second/third level peer whose entry will be updated.
	 * @return The updated PendingPeer, or null if no updatable entry is found.
	 */
	public PendingPeer update(Peer peer, IceCandidate cand, int pendingMethod) {
		// Updates only the first entry for this peer, even if several are pending.
		int index = this.indexOf(peer.getPeerID());
		if (index >= 0) {
			PendingPeer pp = this.elementAt(index);
			pp.setSelectedCandidate(cand);
			pp.setHasBeenUpdated(true);
			pp.setPendingMethod(pendingMethod);
			// The remote peer is replaced after matching, so the stored peer can differ from the
			// one found in the lookup.
			pp.setRemotePeer(peer);
			return pp;
		}
		return null;
	}
	
	/*
	 * Updates the pending route table entry identified by the given
	 * transaction ID; will be used to store e.g. the selected candidates.
	 * @param peer Second/third level peer whose entry will be updated.*/
	public PendingPeer update(long attachTransID, Peer peer, IceCandidate cand, int pendingMethod) {
		int index = this.indexOf(attachTransID);
		if (index >= 0) {
		PendingPeer pp = this.elementAt(index);
		pp.setRemotePeer(peer);
		pp.setSelectedCandidate(cand);
		pp.setHasBeenUpdated(true);
		pp.setPendingMethod(pendingMethod);
		return pp;
		}
		return null;
	}
	
	
	
	/**
	 * Returns the pending route table entry that corresponds to the given
	 * i:th entry in the table.
	 * @param i Index of the entry to be returned
	 * @return the index^th entry.
	 */

	public PendingPeer elementAt(int i) {
		return (PendingPeer)pendingAttachProcedures.elementAt(i);
	}
	
	/**
	 * Returns the pending route table entry that corresponds to
	 * the given peer-ID.
	 * 
	 * @param id Peer-ID of the (remote) peer in question.
	 * @return the correct entry in the pending route table, or null if not found.
	 */
	public PendingPeer get(PeerID id) {
		PendingPeer cp;
		for (int i=0; i<pendingAttachProcedures.size(); i++) {
			cp = (PendingPeer)pendingAttachProcedures.elementAt(i);
			if (cp.getRemotePeer().getPeerID().compareTo(id) == 0) return cp;
		}
		return null;
	}
	
	/*
	 * Returns the pending route table entry corresponding to the given
	 * transaction-ID (the one that has been used in connect procedure).
	 * @param transId Transaction ID used in connect procedure.
	 * @return the corresponding pending route table entry, or null if not found.
	 */
	public PendingPeer get(long transId){
		int index = this.indexOf(transId);
		if(index >= 0){
			return this.elementAt(index);		
		}else{
			return null;
		}
	}
	
	/**
	 * Removes and returns the pending route table entry that corresponds to the
	 * given peer-ID and role.
	 * 
	 * @param id Peer-ID of the (remote) peer in question.
	 * @param myRole Role of the local peer in the entry.
	 * @return the first entry from the pending route table that is related to the
	 * 		   given peer and role, or null if no such entry exists.
	 */
	public PendingPeer pop(PeerID id, int myRole) {
		for(int i=0; i < size(); i++) {
			PendingPeer pp = elementAt(i);
			// Both peer ID and role must match; entries for the same peer with another role stay
			// in place.
			if(pp.getRemotePeer().getPeerID().compareTo(id) == 0 && pp.getMyRole() == myRole){
				pendingAttachProcedures.removeElementAt(i);
				return pp;
			}
		}
		return null;
	}
	
	public PendingPeer pop(PeerID id,long connectTransID, int myRole) {
		for(int i=0; i < size(); i++) {
			PendingPeer pp = elementAt(i);
			if(pp.getRemotePeer().getPeerID().compareTo(id) == 0 && pp.getAttachTransID() == connectTransID && pp.getMyRole() == myRole){
				pendingAttachProcedures.removeElementAt(i);
				return pp;
			}
		}
		return null;
	}
	
	/**
	 * Removes the entry from the table identified by the given peer-ID.
	 * @param id Peer-ID of the (remote) peer in question.
	 * @return the removed table entry, or null if no such entry exists.
	 */
	public PendingPeer remove(PeerID id) {
		int index = this.indexOf(id);
		PendingPeer removed = null;
		if(index >= 0) {
			removed = (PendingPeer)pendingAttachProcedures.elementAt(index);
			this.pendingAttachProcedures.removeElementAt(index);
		}
		else {
			logger.debug("PendingAttachTable.remove( ): No such ID in the table");
		}
		return removed;
	}
	
	/**
	 * If table is not empty and there is an expired entry,
	 * that entry is removed with this function.
	 * @param now Value of the current time in milliseconds (ms).
	 * @return True, if an entry was removed. False, if no entry has been removed.
	 */
	public boolean removeFirstExpiredEntry(long now){
		for(int i=0; i < this.pendingAttachProcedures.size(); i++){
			PendingPeer pp = (PendingPeer)pendingAttachProcedures.elementAt(i);
			// An entry whose age equals MAX_AGE_OF_ENTRIES, that is 135000 ms, already counts as
			// expired.
			if (now - pp.getTimestamp() >= MAX_AGE_OF_ENTRIES){
				// Returns right after the removal, because the loop index would otherwise skip the
				// element that shifted into slot i.
				this.pendingAttachProcedures.removeElementAt(i);
				logger.debug("PendingAttachTable.removeFirstExpiredEntry( ): An expired entry was removed.");
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Cleans the table. (Removes all entries that are expired.)
	 */
	public void removeExpiredEntries(){
		
		if(pendingAttachProcedures.isEmpty()) return;
		  
		// The time is read once for the whole purge. Each pass restarts the scan from the start,
		// so the cost is quadratic in the number of expired entries.
		long now = MyTimer.getTime();
		boolean keepGoing = true;
		
		while(keepGoing){
			keepGoing = removeFirstExpiredEntry(now);
		}
	}


	/**
	 * Returns the size of the table.
	 * @return size
	 */

	public int size() {
		return pendingAttachProcedures.size();
	}

	/**
	 * Returns a string object, which contains the complete table.
	 * @return string object.
	 */

	public String toString() {
		String result = "";
		for (int i=0; i<pendingAttachProcedures.size(); i++) {
			PendingPeer cp = (PendingPeer)pendingAttachProcedures.elementAt(i);
			result += "[" + i + "]: " + cp.toString() + "\n";
		}
		return result;
	}
	

}
