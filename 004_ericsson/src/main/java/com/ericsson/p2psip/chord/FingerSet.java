package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.log.Logger;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * The finger set is defined as the fixed self finger
 * and the variable set of successor fingers.
 * 
 * Implements set-specific Proximity Neighbour Selection
 * methods.
 */
public class FingerSet {
	
	// A set of all peers in the finger. This is not in the
	// Finger class, because an occurrence of a finger may have
	// more than one peer.
	private FingerEntry self;
	private Vector successors;
	private FingerEntry closest;
	private int index;
	
	/**
	 * The finger self peer does not have a unique
	 * index in the vector, because it is in a
	 * separated variable. So we reserve an imaginary
	 * index that user of this class can use to address
	 * the self peer.
	 *
	 */
	public static final int SELF_INDEX = 9999;
	
	/**
	 * Constructor.
	 * @param peer - the peer that should be added to the self entry.
	 * @param i - index of the finger set.
	 */
	public FingerSet(Peer peer, int i) {
		// A delay of -1 means no measurement yet. updateDelay treats the stored delay as the send
		// time, so it must be set before a Ping response arrives.
		self = new FingerEntry(peer, -1);
		successors = new Vector();
		closest = null;
		index = i;
	}

	public void reset(StateContext sc) {
		// Reset self
		self = new FingerEntry(null, -1);
		// This replaces the vector rather than clearing it, so a Vector taken earlier from
		// getSuccessors keeps the old entries.
		successors = new Vector();
		closest = null;
	}
	public Peer getSelfPeer() {
		return self.getPeer();
	}

	public void setSelfDelay(long value) {
		self.setDelay(value);
	}
	public void setSelfPeer(Peer p) {
		self.setPeer(p);
	}
	public void addSuccessor(Peer peer) {
		// Duplicates are not checked; indexOfSuccessor finds only the first matching entry.
		successors.addElement(new FingerEntry(peer, -1));
	}
	public Vector getSuccessors() {
		return successors;
	}
	public FingerEntry getSuccessor(int index) {
		if(index >= successors.size() || index < 0)
			return null;
		else
			return (FingerEntry)successors.elementAt(index);
	}
	public int indexOfSuccessor(PeerID id) {
		
		for(int i = 0; i < successors.size(); i++) {
			
			FingerEntry entry = (FingerEntry)successors.elementAt(i);
			// Every successor entry must have a non-null peer, or this throws.
			if(entry.getPeer().getPeerID().compareTo(id) == 0) //Entry found
				return i;
			
		}
		//The entry was not found.
		return -1;
	}
	public int indexOfPeerOrSelf(PeerID id) {
		
		// The self peer is checked before the successors, so a peer that is both gets SELF_INDEX.
		if(this.getSelfPeer() != null && id.compareTo(this.getSelfPeer().getPeerID()) == 0)
			return FingerSet.SELF_INDEX;
		else
			return indexOfSuccessor(id);
	}
	
	/**
	 * Always returns true whatever the pending count is, so the caller in removeSuccessor always
	 * starts a new discovery.
	 */
	public boolean allPingsDone() {
		
		Logger l = Logger.getInstance();
		
		int pings = countPendingPings();
		if(pings > 0) {
			l.log("FingerSet.allPingsDone( ): This finger set still has " + pings + " outgoing Ping requests.", 5);
		}
		
		l.log("FingerSet.allPingsDone( ): All Pings have been finished for this finger set (count=" + pings + ").", 5);
		
		return true;
	}
	
	/**
	 * @return number of pending ping requests for this finger set.
	 */
	public int countPendingPings() {
		
		int count = 0;
		
		if(self.getState() == FingerEntry.STATE_PENDING)
			count++;
		
		for(int i = 0; i < successors.size(); i++) {
			
			if(((FingerEntry)successors.elementAt(i)).getState() == FingerEntry.STATE_PENDING)
				count++;
		}
		
		return count;
	}
	
	/**
	 * A set with no successors still counts as non-empty once the self peer has won the
	 * evaluation.
	 */
	public boolean isNonEmpty() {

		if(successors.size() > 0)
			return true;
		else if(self.getState() == FingerEntry.STATE_CLOSEST)
			return true;
		else
			return false;
	}
	
	public void removeSuccessor(PeerID id, StateContext sc) {
		
		int index = indexOfSuccessor(id);
		// If id is not a successor, index is -1 and elementAt throws before anything is removed.
		FingerEntry entry = getEntry(index);	
		
		// If the entry to be removed contains
		// a peer that is the same as "closest".
		// If this is the case, reset the finger.
		// This needs to be done, because:
		// - the current peer was the closest one
		// - without resetting, there won't be
		// any information that would help in
		// updating the closest peer in case
		// another peer replies to the Ping
		// request.
		if(closest != null && entry.comparePeer(closest) == 0) {
			
			// The entry is removed before closest is cleared, so it cannot become closest again.
			removeSuccessorAt(index);
			closest = null;
				
			if(allPingsDone()) {
					
				// Drops the remaining successors, including unanswered ones, before discovery
				// starts again for this finger index.
				successors = new Vector();
					
				sc.log("FingerSet.removeSuccessor( ): The closest successor was removed and there are no outgoing Pings, so re-initiating PNS discovery for the present finger.", 5);
				sc.getEventSender().startPnsDiscovery(getSelfPeer(), sc, this.index);
			}
			else
				sc.log("FingerSet.removeSuccessor( ): The closest successor was removed but there are outgoing Pings, so not re-initiating the PNS discovery process.", 5);
		}
		else
			removeSuccessorAt(index);
	}
	
	public void removeSuccessorAt(int i) {
		
		// SELF_INDEX and out-of-range indexes are ignored, so callers can pass a lookup result
		// straight in.
		if(i == SELF_INDEX || i < 0 || i >= successors.size())
			return;
		else {
			successors.removeElementAt(i);
		}
	}
	public FingerEntry getEntry(int i) {

		if(i == FingerSet.SELF_INDEX)
			return self;
		
		// Unlike getSuccessor, there is no bounds check here, so -1 or an index past the end
		// throws.
		return (FingerEntry)successors.elementAt(i);
	}
	public Peer getClosestPeer() {
		
		// Before any Ping answer, the self peer stands in as the closest.
		if(closest == null)
			return getSelfPeer();
		else
			return closest.getPeer();
	}
	
	/**
	 * Updates the round-trip time for the peer that sent
	 * the Ping response.
	 * 
	 * @param sender
	 * @param delay
	 * @param sc
	 */
	public void updateDelay(Peer sender, long delay, StateContext sc) {
		
		sc.log("Entering method FingerSet.updateDelay( ).", 6);
		
		// A sender that is both self and a successor resolves to self.
		int index = indexOfPeerOrSelf(sender.getPeerID());
		if(index == -1) {
			sc.log("FingerSet.updateDelay( ): WARNING: Could not find the sender of the Ping response from the finger set.", 2);
			return;
		}
		
		FingerEntry entry = getEntry(index);
		
		if(entry.getState() != FingerEntry.STATE_PENDING)
			sc.log("FingerSet.updateDelay( ): WARNING: A Ping response has already been received from this peer!", 2);
		
		// This should work, since the pending one is still set to "PENDING".
		sc.log("FingerSet.updateDelay( ): Number of remaining unanswered Pings: " + (countPendingPings() - 1) + ".", 5);
		
		// Update the delay.
		long actualDelay = delay - entry.getDelay();
		// This overwrites the send time, so a second response from the same peer gets a wrong RTT.
		entry.setDelay(actualDelay);
		
		long delayOfClosest;
		if(closest == null) { // First one to answer to Ping request.
			sc.log("FingerSet.updateDelay( ): The current responder was the first peer in the finger set (" + this.index + ") to respond. RTT: " + actualDelay + ".", 5);
			closest = entry;
			entry.setState(FingerEntry.STATE_CLOSEST);
			sc.getChord().log("Peer " + index + " is the closest peer in the finger set ("+ this.index + "), delay: " + actualDelay + ".");
		}
		else if(actualDelay < (delayOfClosest = closest.getDelay())) { // Smaller delay than the current closest (at least one has already responded).
			
			sc.log("FingerSet.updateDelay( ): The sender of the Ping response is closer than any other peer in the finger set (" + this.index + "). RTT: " + actualDelay + ".", 5);
			
			Peer oldClosest = closest.getPeer();
						
			// The self peer is never dropped from the set when it loses the closest place.
			if(closest.comparePeer(self) != 0) {
				
				sc.log("FingerSet.updateDelay( ): The old closest peeris not the finger, so removing the connection.", 5);
				
				// The old closest peer is different from the finger, so removing the peer's identifier
				// from the finger set and removing the connection.
				removeConnection(oldClosest, sc);
				// This runs before closest is reassigned, so it still finds the old closest's
				// index.
				removeSuccessorAt(indexOfPeerOrSelf(closest.getPeer().getPeerID()));
			}
			
			sc.getChord().log("Peer " + index + " is the closest peer in finger set ("+ this.index + "), " + "delay: " + actualDelay + ".");

			entry.setState(FingerEntry.STATE_CLOSEST);
			closest = entry;
			
		}
		else { // Delay > min. Not closest peer.
			
			sc.log("FingerSet.updateDelay( ): The sender of the Ping response is not the closest peer in finger set (" + this.index + "). RTT: " + actualDelay + ", smallest RTT: "+ delayOfClosest + ".", 5);
			entry.setState(FingerEntry.STATE_NOT_CLOSEST);
			
			// A slower self peer stays in the set, marked not closest; only successors are
			// dropped.
			if(index != SELF_INDEX) {
				//If the finger entry is not the closest peer
				//then remove the entry from the finger set.
				sc.log("FingerSet.updateDelay( ): The finger's successor is not the closest successor, so removing the connection.", 5);
				removeSuccessorAt(index);
				removeConnection(sender, sc);
			}
		}
	}
	
	/**
	 * The connection is closed only when the peer is neither a neighbour nor a finger of the local
	 * routing table.
	 */
	public static void removeConnection(Peer toBeRemoved, StateContext sc) {
		
		ChordRoutingTable crt = sc.getChord().getLocalPeer();
		
		//If the peers have other relationship, the connection cannot be closed:
		if(crt.isNeighbor(toBeRemoved)) { // The peer is a neighbor
			sc.log("PNS.removeConnection( ): The finger's successor is also one of this node's neighbors, so the connection won't be closed.", 5);
		}
		else if(crt.isFinger(toBeRemoved, sc)) { // The peer is a finger
			
			sc.log("PNS.removeConnection( ): The finger's successor is also one of this node's fingers, so the connection won't be closed.", 5);
		}
		else {
			
			//The connection can be closed:
			sc.log("PNS.removeConnection( ): The connection to the finger's successor (" + toBeRemoved.getPeerID().toString(2) + ") will be closed.", 5);
			sc.getHipSupport().closeConnection(toBeRemoved.getPeerID());
			
		}
	}
	
	public void pingRequestTimedOut(Peer timeoutPeer, StateContext sc) {
		
		int index = indexOfPeerOrSelf(timeoutPeer.getPeerID());
		
		if(index < 0) {
			sc.log("FingerSet.pingRequestTimedOut( ): WARNING: Could not find the remote peer.", 2);
			return;
		}
		
		if(index != SELF_INDEX) {
	
			sc.log("FingerSet.pingRequestTimedOut( ): A Ping request timed out, removing the connection to the remote peer.", 5);
			removeConnection(timeoutPeer, sc);
			removeSuccessorAt(index);
		}
		else {
			
			// A self peer that fails is kept and only marked failed, so getSelfPeer still returns
			// it.
			self.setState(FingerEntry.STATE_FAILED);
		}
		
	}
	public void pingRequestSendError(Peer peer, StateContext sc) {
		
		int index = indexOfPeerOrSelf(peer.getPeerID());
		
		if(index < 0) {
			sc.log("FingerSet.pingRequestSendError( ): WARNING: Could not find the remote peer.", 2);
			return;
		}
		
		if(index != SELF_INDEX) {
			sc.log("FingerSet.pingRequestSendError( ): Sending of a Ping request failed, so removing the remote peer.", 5);
			removeConnection(peer, sc);
			removeSuccessorAt(index);
		}
		else
			self.setState(FingerEntry.STATE_FAILED);
	}
	public void pingRequestErrorResponse(Peer peer, StateContext sc) {
		
		int index = indexOfPeerOrSelf(peer.getPeerID());

		if(index < 0) {
			sc.log("FingerSet.pingRequestErrorResponse( ): WARNING: Could not find the remote peer.", 2);
			return;
		}
		
		if(index != SELF_INDEX) {
			sc.log("FingerSet.pingRequestSendError( ): Sending of a Ping request failed, so removing the remote peer.", 5);
			removeConnection(peer, sc);
			removeSuccessorAt(index);
		}
		else
			self.setState(FingerEntry.STATE_FAILED);
	}
}
