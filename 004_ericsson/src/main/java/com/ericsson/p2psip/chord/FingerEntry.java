package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.util.Peer;

/**
 * An entry of a finger set: a peer with its delay and evaluation state.
 * 
 */
public class FingerEntry {

	//Pending means that the evaluation has no started yet.
	public static final int STATE_PENDING = 0;
	//CLOSEST means that the entry is the closest one by the evaluation.
	public static final int STATE_CLOSEST = 1;
	//NOT_CLOSEST means that the peer has been evaluated and is not the closest.
	public static final int STATE_NOT_CLOSEST = 2;
	//FAILED means that an error (ping timeout, send error, error response) has happened
	//while evaluating this peer.
	public static final int STATE_FAILED = 3;
	
	/**
	 * Can be null, as in the self entry after reset; comparePeer then throws.
	 */
	private Peer peer;
	/**
	 * Holds the send time until a Ping response replaces it with the round-trip time; -1 means not
	 * set.
	 */
	private long delay;
	private int state;
	
	/**
	 * A finger entry: a peer with a delay value for PNS.
	 * @param peer - the entry.
	 * @param delay - the delay.
	 */
	public FingerEntry(Peer peer, long delay) {
		
		this.peer = peer;
		this.delay = delay;
		
		// New entries are pending, so countPendingPings counts them until a response or an error
		// changes the state.
		state = FingerEntry.STATE_PENDING;
	}

	/**
	 * Getter / setter.
	 */
	public Peer getPeer() { return peer; }
	public void setPeer(Peer p) { peer = p; }
	public long getDelay() { return delay; }
	public void setDelay(long l) { delay = l; }

	/**
	 * @return state of this finger entry.
	 */
	public int getState() { return state; }
	
	/**
	 * Set the state of this finger entry.
	 * @param state - new state.
	 */
	public void setState(int state) { this.state = state;	 }

	/**
	 * Compares the peers of two finger entries.
	 * @param comparison - the entry to be compared with this one.
	 * 
	 * @return a negative value if this finger entry is smaller than the comparison,
	 * 0 if they are equal in value,
	 * positive if this finger entry is larger than the comparison.
	 */
	public int comparePeer(FingerEntry comparison) {
		// Compares by peer identifier only, so two entries with the same PeerID compare as equal.
		return peer.getPeerID().compareTo(comparison.getPeer().getPeerID());
	}		
}
