package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.P2ppICEConnection;
import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

/**
 * A class to store information about peers to which the node has connected or
 * if a connection attempt is pending.
 */
public class PendingPeer {

    /** ICE role; this node is the ICE initiator.*/
    public static final int ICE_INITIATOR = 0;
    /** ICE role; this node is the ICE responder.*/
    public static final int ICE_RESPONDER = 1;


    /** Attach request is pending. */
    public static final int ATTACH_PENDING = 0;
    /** ICE connect request is pending.*/
    public static final int CONNECT_PENDING = 1;

    /** The remote peer. */
    private Peer remotePeer;

    /** The selected (white listed) candidate. */
    private IceCandidate selectedCandidate;

    /** Time stamp */
    private long timestamp;

    /** Type BOTH DIRECTIONS, INCOMING or OUTGOING */
    private int type;

    /** If this peer has a pending Attach transaction ID is set.
     * Otherwise, it is -1. */
    private long attachTransID;

    /**
     * States whether our node is ICE_INITIATOR or ICE_RESPONDER
     * for this connection negotiation.
     */
    private int myRole;


    /**
     * Set to 'true' when a connect has been send to this peer and some
     * media communication has been made. A connection has been made.
     */
    private boolean hasBeenUpdated;


    /**
     * Set to ATTACH_PENDING or CONNECT_PENDING
     */
    private int pendingMethod;

    /**
     * A vector to hold potential connects which should be sent to remotePeer
     * as soon as a connection (that is, available path) has been created.
     * All the woven connects attached to tasks are not sent to the peer, but
     * only the corresponding TaskConnectBufferRecord objects are stored here.
     */
    @SuppressWarnings("unchecked")
	private Vector connectsToBeSent;

    /**
     * The state (on the Chord side) of this pending peer.
     */
    private int chordState;


    /**
	 * The connection through which communication is performed with the peer.
	 */
	private P2ppICEConnection conn;

	/**
     * Constructor.
     */
    public PendingPeer(Peer peer, IceCandidate cand, int type, long transID,
    		int myRole, int pendingReq, int state) {
        // Every field is taken as given, with no range check, so type, role, pending method and
        // state may hold values outside the declared constants. The string helpers below then
        // print "UNKNOWN" for them.
        remotePeer = peer;
        selectedCandidate = cand;
        this.type = type;
        // Per the field doc, -1 stands for no pending Attach transaction, so callers pass -1 when
        // none exists.
        attachTransID = transID;
        // A new entry always starts as not updated, whatever the other arguments are.
        hasBeenUpdated = false;
        this.myRole = myRole;
        this.pendingMethod = pendingReq;
        // The buffer always starts empty and is created only here, so getStoredConnects never
        // returns null.
        connectsToBeSent = new Vector();
        this.chordState = state;
        // The connection is attached later through setConnection, so getConnection returns null
        // until then.
        conn = null;
    }

    /**
     * Return the remote peer.
     * @return the Peer corresponding to this entry.
     */
    public Peer getRemotePeer() {
        return remotePeer;
    }

    /**
     * Set the remote peer.
     * @param remotePeer the Peer to be set for this entry.
     */
    public void setRemotePeer(Peer remotePeer) {
        this.remotePeer = remotePeer;
    }

    /**
     * Return the selected candidate.
     * @return the IceCandidate object
     */
    public IceCandidate getSelectedCandidate() {
        return selectedCandidate;
    }

    /**
     * Set the selected candidate.
     * @param selectedCandidate the IceCandidate object to be set.
     */
    public void setSelectedCandidate(IceCandidate selectedCandidate) {
        this.selectedCandidate = selectedCandidate;
    }

    /**
     * Set the time stamp of this entry to the given value.
     * @param time The new timestamp value.
     */
    public void setTimestamp(long time) {
        this.timestamp = time;
    }

    /**
     * Get the timestamp of this entry.
     * @return The timestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Get the type of this entry.
     *
     * @return P2ppICE.INCOMING or P2ppICE.OUTGOING
     */
    public int getType() {
        return type;
    }


    /**
     * Get the transaction ID of the Attach transaction for this entry.
     * If no attach request has been sent to or received from the peer
     * yet, this field returns -1.
     *
     * @return The Attach transaction ID.
     */
    public long getAttachTransID() {
        return attachTransID;
    }

    /**
     * Set the transaction ID of the Attach transaction for this entry.
     *
     * @param transID The Attach transaction ID.
     */
    public void setAttachTransID(long transID) {
        attachTransID = transID;
    }

    /**
     * If the path (that is, the connection between two peers) corresponding
     * to this pending peer has been updated no media traffic, this flag has
     * the value 'true'. Otherwise, returns 'false'.
     *
     * @param b
     */
    public void setHasBeenUpdated(boolean b) {
        hasBeenUpdated = b;
    }


    /**
     * Returns the value that this connection attempt has been updated with
     * the latest media traffic.
     *
     * @return If media traffic has been on the connection recently, 'true' is
     * returned. Otherwise, 'false' is returned.
     */
    public boolean getHasBeenUpdated() {
        return hasBeenUpdated;
    }

    /**
     * Returns my ICE role on this connection.
     * One of the following can be returned: ICE_INITIATOR, ICE_RESPONDER.
     *
     * @return the role.
     */
    public int getMyRole() {
        return myRole;
    }

    /**
     * States whether this pending peer is of type P2ppICE.ATTACH_PENDING
     * or P2ppICE.CONNECT_PENDING.
     *
     * @param pm the method.
     */
    public void setPendingMethod(int pm) {
        pendingMethod = pm;
    }

    /**
     * Returns whether this pending peer is of type P2ppICE.ATTACH_PENDING
     * or P2ppICE.CONNECT_PENDING. If neither one of these, an error code is
     * returned.
     *
     * @return the method.
     */
    public int getPendingMethod() {
        return pendingMethod;
    }


    /**
     * Store a ConnectBufferRecord in connectsToBeSent so that it can
     * be woven to a DHT message later. This cannot be woven to the
     * task bearing the CoAP CONNECT since the session to the peer
     * has not been initialized at that point.
     *
     * @param c a connect object, not the connect task.
     */
    @SuppressWarnings("unchecked")
	public void storeConnect(ConnectBufferRecord c) {
        connectsToBeSent.addElement(c);
    }

    /**
     * Get all saved Connects for the peer.
     * @return A vector of ConnectBufferRecord objects.
     */
    @SuppressWarnings("unchecked")
	public Vector getStoredConnects() {
        // This returns the live vector rather than a copy. Removing elements through it empties
        // this entry's buffer.
        return connectsToBeSent;
    }

    /**
     * Print out an object of class PendingPeer.
     * @return a string containing information about this object.
     */
    @Override
	public String toString() {

        String result = "";

        // remotePeer is dereferenced without a check, so toString throws if the peer was
        // constructed or set as null.
        result = result + "Peer: " + remotePeer.toHexString();
        result = result + "\n    Peer type: " + IceUtils.peerTypeToStr(type);
        result = result + "\n    attachTransID: " + attachTransID;
        result = result + "\n    My role: " + roleToStr(myRole);
        result = result + "\n    Pending method: " + pendingMethodToStr(pendingMethod);
        result = result + "\n    Has been updated: " + hasBeenUpdated;
        result = result + "\n    Timestamp: " + timestamp;

        return result;
    }

    /**
     * Returns the Chord state of this pending peer.
     *
     * @return the state.
     */
    public int getState() {
        return chordState;
    }


    /**
     * Maps a pending-method value to text for logging. Any value other than the two constants
     * gives "UNKNOWN".
     */
    public static String pendingMethodToStr(int val) {

        String str;

        switch (val) {
        case ATTACH_PENDING:
            str = "Attach pending";
            break;
        case CONNECT_PENDING:
            str = "Connect pending";
            break;
        default:
            str = "UNKNOWN";
        }

        return str;
    }

    /**
     * Maps a role value to text for logging. Any value other than the two constants gives
     * "UNKNOWN".
     */
    public static String roleToStr(int val) {

        String str;

        switch (val) {
        case ICE_INITIATOR:
            str = "ICE initiator";
            break;
        case ICE_RESPONDER:
            str = "ICE responder";
            break;
        default:
            str = "UNKNOWN";
        }

        return str;
    }

	public void setConnection(P2ppICEConnection conn) {
		this.conn = conn;
	}

	public P2ppICEConnection getConnection() {
		return conn;
	}

}
