package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * A table of peers, looked up by their peer IDs.
 */
public class PeerTable {
    /**
     * Vector is synchronized per call, but lookups and adds also lock on this table so a
     * check-then-add in addElement cannot interleave with another add.
     */
    private Vector peers;
    private P2pSipLogger logger;

    public PeerTable() {
        this.peers = new Vector();
        this.logger = P2pSipLogger.getInstance("ClientTbl");
    }


    /**
     * Returns the index of peer in the peer array. A return value of -1 indicates that peer is not
     * in the array.
     * 
     * @param peer
     * @return the index
     */
	public int indexOf(Peer peer) {
		// Throws if peer is null; matching is by peer ID only, so two Peer objects with equal IDs
		// resolve to the same index.
		return indexOf(peer.getPeerID());
	}

    /**
     * Returns the index of peer in the peer array. A return value of -1 indicates that peer is not
     * in the array.
     * @param peerID
     * @return the index
     */
    public synchronized int indexOf(PeerID peerID) {
        // Linear scan; the first entry whose ID compares equal wins, which is unique because
        // addElement refuses duplicates.
        for (int i = 0; i < this.peers.size(); i++) {
            if (((Peer)this.peers.elementAt(i)).getPeerID().compareTo(peerID) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the Peer object for the specified peerID.
     * 
     * @param peerID
     * @return the peer, or null if it is not in the table
     */
	public synchronized Peer getPeer(PeerID peerID) {
        int index = this.indexOf(peerID);
        if( index<0 ){
        	return null;
        } else{
        	return (Peer) this.peers.elementAt(index);
        }
    }

    /**
     * Adds the peer unless a peer with the same peer ID is already in the table.
     * 
     * @param peer
     */
    public synchronized void addElement(Peer peer) {
        // Duplicates are silently ignored apart from a debug log, so callers cannot tell from the
        // return whether the peer was added.
        if (indexOf(peer) >= 0) {
            if (logger.checkLevel() >= 5) {
                logger.debug("ClientTable.addElement( ): The client is already present in the table. Node-ID: "
                        + peer.toHexString());
            }
            return;
        }
        this.peers.addElement(peer);
    }

    /**
     * @return the number of peers in the table
     */
    public int getCount() {
        // Not synchronized, so the count may be stale relative to a concurrent addElement.
        return this.peers.size();
    }
}
