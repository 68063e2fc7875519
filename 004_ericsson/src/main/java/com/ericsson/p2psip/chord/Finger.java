package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.log.Logger;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * Implements a finger.
 * Each finger in the Proximity Neighbour Selection (PNS)
 * algorithm knows the peers that have the interval that the
 * finger is pointing at.
 * 
 * This class simply ties a set of peers with a finger
 * to this set of peers.
 * 
 * This is done to separate the PNS logic to another class
 * than this one.
 */
public class Finger {

	// Start and end of the interval for which this finger is
	// pointing to.
	private PeerID m_start;
	/**
	 * Together with m_start, this bounds the interval; if end is below start the interval wraps
	 * past the top of the identifier space.
	 */
	private PeerID m_end;
	private FingerSet fingerSet;
	private boolean checked;
	private int index;

	/**
	 * Set once, in the constructor, from the start and end given there; setStart and setEnd do not
	 * update it.
	 */
	boolean wrapsAround;

	boolean inProgress;
	
	public Finger(PeerID start, PeerID end, Peer peer, int i) {
		
		Logger l = Logger.getInstance();

		m_start = start;
		m_end = end;
		fingerSet = new FingerSet(peer, i);
		
		// Only an exact -1 from compareTo marks the interval as wrapping, so a PeerID whose
		// compareTo returns another negative value would leave wrapsAround false.
		if(end.compareTo(start) == -1) {

			//The interval of this finger is of the form: [start...m_endId], "start > m_endId".
			if(l.getLevel() >= 6)
				l.log("Finger.Finger( ): Special interval: end < start. end: " + end.toString() + "\nstart: " + start.toString(), 6);
			
			wrapsAround = true;
		}
		else
			wrapsAround = false;
		inProgress = false;
		checked = false;
		index = i;
			
	}
	
	/**
	 * Clears the self peer along with the successors, so getPeer returns null after this until
	 * setPeer is called.
	 */
	public void reset(StateContext sc) {
		fingerSet.reset(sc);
		inProgress = false;
		checked = false;
	}

	/**
	 * Getter / setter
	 * 
	 */
	public PeerID getStart() {
		return m_start;
	}
	public void setStart(PeerID id) {
		m_start = id;
	}
	public PeerID getEnd() {
		return m_end;
	}
	public void setEnd(PeerID id) {
		m_end = id;
	}
	public Peer getPeer() {
		return fingerSet.getSelfPeer();
	}
	/**
	 * Get the distance from the finger's peer to the start
	 * of the interval it is pointing to.
	 * @return PeerID that tells the distance, or null if the finger has no peer.
	 */
	public PeerID getDistance() {
		// A finger with no peer, for example after reset, has no distance; callers must handle
		// null.
		if(getPeer() == null)
			return null;
		else
			return PeerID.distance(getPeer().getPeerID(), m_start);
	}
	public void setPeer(Peer p) {
		fingerSet.setSelfPeer(p);
	}
	public void addPeers(Vector peers) {
		for (int i = 0; i < peers.size(); i++) {
			Peer peer = (Peer)peers.elementAt(i);
			fingerSet.addSuccessor(peer);
		}
	}
	public Vector getPeers() {
		return fingerSet.getSuccessors();
	}
	public FingerEntry getEntry(int index) {
		return fingerSet.getSuccessor(index);
	}
	public FingerSet getFingerSet() {
		return fingerSet;
	}

	/**
	 * Find the index for the peer (from the finger set).
	 * 
	 * @return -1 if not found.
	 */	
	public int indexOfPeer(PeerID id) {
		return fingerSet.indexOfSuccessor(id);
	}

	/**
	 * Search for the given peer id from the finger set.
	 * Searches both the successors in the set and the
	 * finger itself.
	 * 
	 * @param id - the peer id to search for.
	 * @return the index, if the peer is a successor.
	 * FingerSet.SELF_INDEX, if the peer is the finger itself.
	 * -1 if the peer cannot be found.
	 */
	public int findPeer(PeerID id) {
		return fingerSet.indexOfPeerOrSelf(id);
	}
	
	public boolean isInProgress() {
		return inProgress;
	}
	/**
	 * The StateContext argument is not used here.
	 */
	public void setInProgress(boolean ip, StateContext sc) {
		inProgress = ip;
	}
	public void setChecked(boolean c) {
		checked = c;
	}
	public boolean isChecked() {
		return checked;
	}
	public int getIndex() {
		return index;
	}
	
	public String toString() {
		String tmp = "";
		tmp += "Start: ";
		tmp += m_start.toString();
		tmp += "\nEnd: ";
		tmp += m_end.toString();
		tmp += "\nFinger: ";
		// This throws if the self peer is null, as it is after reset.
		tmp += fingerSet.getSelfPeer().toString();
		return tmp;
	}
}
