package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import java.util.Vector;

/**
 * The Finger class contains all the information related to a finger (or a leaf set interval). This includes the start and end-nodes and the
 * finger or leaf set node.
 */
public class Finger {

    private PeerID start;

    private PeerID end;

    private FingerSet peers;

    private boolean acked;

    private int fingerIndex;

    boolean wrapsAround;

    boolean pending;

    /**
     * The Finger constructor
     * 
     * @param start
     *            The PeerID of the start of the corresponding interval
     * @param end
     *            The PeerID of the end of the corresponding interval
     * @param finger
     *            The finger peer
     * @param fingerIndex
     *            the index of the finger
     */
    public Finger(PeerID start, PeerID end, Peer finger, int fingerIndex) {

        Log log = Log.createDefault();

        this.start = start;
        this.end = end;
        this.peers = new FingerSet(finger, fingerIndex);

        // An interval whose end is below its start wraps past zero on the ring; for example, on an
        // 8-point ring, start 6 and end 2 covers 6, 7, 0, 1 and 2.
        if (end.compareTo(start) == -1) {
            if (log.getLevel() >= 6) {
                log.logMessage("Finger.Finger( ): Special interval: " + "end < start. end: " + end.toString() + "\nstart: "
                    + start.toString(), 6);
            }
            this.wrapsAround = true;
        } else {
            this.wrapsAround = false;
        }

        this.pending = false;
        this.acked = false;
        this.fingerIndex = fingerIndex;
    }

    /**
     * Reset the finger to its initial state
     * 
     * @param chordCtx
     */
    public void reset(ChordContext chordCtx) {
        peers.reset(chordCtx);
        this.pending = false;
        this.acked = false;
    }

    /**
     * Returns the start of the interval for which this finger is responsible
     * 
     * @return Finger's start PeerID
     */
    public PeerID getStart() {
        return this.start;
    }

    /**
     * set the start of the interval for which this finger is responsible
     */
    public void setStart(PeerID start) {
        this.start = start;
    }

    /**
     * Returns the end of the interval for which this finger is responsible
     * 
     * @return Finger's end PeerID
     */
    public PeerID getEnd() {
        return this.end;
    }

    /**
     * set the end of the interval for which this finger is responsible
     */
    public void setEnd(PeerID end) {
        this.end = end;
    }

    /**
     * Returns the peer associated with this finger
     * 
     * @return Finger node
     */
    public Peer getPeer() {
        return peers.getPeer();
    }

    /**
     * Sets the peer associated with this finger
     */
    public void setPeer(Peer peer) {
        peers.setFingerPeer(peer);
    }

    /**
     * Returns the interval for this finger
     */
    public PeerID getInterval() {
        if (getPeer() == null) {
            return null;
        }

        // The ring distance between the start and the finger peer's ID, in the argument order
        // PeerID.distance expects; null when there is no peer.
        return PeerID.distance(getPeer().getPeerId(), start);
    }

    /**
     * Add a vector of nodes into a finger (in this case a leaf set)
     * 
     * @param peerVector
     */
    public void addPeers(Vector peerVector) {
        for (int i = 0; i < peerVector.size(); i++) {
            Peer peer = (Peer) peerVector.elementAt(i);
            peers.addPeer(peer);
        }
    }

    /**
     * Return the vector with the Peers in this Finger
     * 
     * @return the vector of Peers
     */
    public Vector getPeers() {
        return peers.getPeers();
    }

    /**
     * Return the set of Peers in this Finger
     * 
     * @return the set of Peers in the finger
     */
    public FingerSet getPeerList() {
        return peers;
    }

    /**
     * Gets the Finger2 at a given index
     * 
     * @param index
     * @return the entry at the index
     */
    public Finger2 getEntry(int index) {
        return peers.getEntry(index);
    }

    /**
     * Return the index of a specified element in the peer list
     * 
     * @param peerID
     * @return the index
     */
    public int indexOf(PeerID peerID) {
        return peers.indexOf(peerID);
    }

    /**
     * Return the last index of a specified element in the peer list
     * 
     * @param peerID
     * @return the index
     */
    public int lastIndexOf(PeerID peerID) {
        // This returns indexOfIncludingSelf, not a true last index.
        return peers.indexOfIncludingSelf(peerID);
    }

    /**
     * Tells if this finger is pending
     * 
     * @return finger is pending
     */
    public boolean isPending() {
        return pending;
    }

    /**
     * Set this finger to be pending
     * 
     * @param pending
     * @param chordCtx
     */
    public void setPending(boolean pending, ChordContext chordCtx) {
        // The context argument is unused.
        this.pending = pending;
    }

    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    public boolean isAcked() {
        return acked;
    }

    /**
     * Return the finger index
     * 
     * @return the index
     */
    public int getFingerIndex() {
        return fingerIndex;
    }

    /**
     * Returns the finger as a string
     */
    @Override
    public String toString() {
        String temp = "";
        temp += "Start: ";
        temp += start.toString();
        temp += "\nEnd: ";
        temp += end.toString();
        temp += "\nFinger: ";
        // Throws if the finger set has no peer.
        temp += peers.getPeer().toString();

        return temp;
    }
}
