package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.Peer;

/**
 * The dataclass store information about the local peer. Shortlists,
 * routingtables etc.
 */
public class KademliaData {

    /**
     * Local peer id, address etc.
     */
    private Peer localPeerData;
    /**
     * Reference to the core instance. Needed in order to send messages.
     */
    private P2ppCore core;
    /**
     * Details of the overlay at the local node.
     */
    private OverlayData overlayData;
    /**
     * The routing table. A binary search tree holding the kbuckets
     * containing peer information.
     */
    private BinarySearchTree routingTable;
    /**
     * The state of the this peer "Created", "Terminated", "Publish Ongoing"
     * etc.
     */
    private int state;
    /**
     * A reference to the currently used shortlist. Needed by the statemachine
     * to forward messages to the correct shortlist.
     */
    private Shortlist shortlist;

    private KademliaConstants constants;

    /**
     * The state always starts as CREATED and no shortlist exists until a LookupPeer response is
     * processed in JOIN_ONGOING.
     */
    public KademliaData(Peer peer, P2ppCore core, OverlayData overlayData, BinarySearchTree routingTable, KademliaConstants constants) {
        this.localPeerData = peer;
        this.core = core;
        this.overlayData = overlayData;
        this.routingTable = routingTable;
        this.constants = constants;
        state = KademliaStateId.CREATED;
        shortlist = null;
    }

    public Peer getLocalPeerData() {
        return localPeerData;
    }

    public void setLocalPeerData(Peer localPeerData) {
        this.localPeerData = localPeerData;
    }

    public P2ppCore getCore() {
        return core;
    }

    public void setCore(P2ppCore core) {
        this.core = core;
    }

    public OverlayData getOverlayData() {
        return overlayData;
    }

    public void setOverlayData(OverlayData overlayData) {
        this.overlayData = overlayData;
    }

    public BinarySearchTree getRoutingTable() {
        return routingTable;
    }

    public void setRoutingTable(BinarySearchTree routingTable) {
        this.routingTable = routingTable;
    }

    /**
     * k, b and alpha are read through the shared constants object, so setK and setB also change
     * them for every other holder of that object.
     */
    public int getK() {
        return constants.getK();
    }

    public void setK(int k) {
        constants.setK(k);
    }

    public int getB() {
        return constants.getB();
    }

    public void setB(int b) {
        constants.setB(b);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getAlpha() {
        return constants.getAlpha();
    }

    /**
     * May return null until the first LookupPeer response has been handled.
     */
    public Shortlist getShortlist() {
        return shortlist;
    }

    public void setShortlist(Shortlist sl) {
        shortlist = sl;
    }
}
