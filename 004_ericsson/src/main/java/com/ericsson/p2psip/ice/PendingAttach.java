/*
 * Holds the state of one pending attach or connect exchange with a peer during ICE setup: the
 * peer, a local candidate, the transaction id, this side's role, the method still pending, a group
 * number and a list of peer records. Callers move the exchange on through the setters, for example
 * by switching the pending method or marking it updated. toString and the two static describe
 * helpers turn the int codes into readable text.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

public class PendingAttach {

	/**
	 * Values for pendingMethod; describePendingMethod maps any other int, such as 5, to UNKNOWN.
	 */
	public static final int PENDING_ATTACH = 0;
	public static final int PENDING_CONNECT = 1;

	/**
	 * Values for role; describeRole turns them into text and any other value into UNKNOWN.
	 */
	public static final int ROLE_ICE_INITIATOR = 0;
	public static final int ROLE_ICE_RESPONDER = 1;

	private Peer peer;
	private IceCandidate candidate;
	private int peerType;
	private long timestamp;
	private long attachTransId;
	private boolean updated;
	private int role;
	private Vector records;
	private int pendingMethod;
	private int group;
	private com.ericsson.p2psip.P2ppICEConnection connection;

	/**
	 * Starts not updated, with an empty record list and no connection. The timestamp stays 0 until
	 * setTimestamp is called, and peerType, role and group have no setters, so they keep their
	 * constructor values.
	 */
	public PendingAttach(Peer peer, IceCandidate candidate, int peerType,
			long attachTransId, int role, int currentMethod, int group) {
		this.peer = peer;
		this.candidate = candidate;
		this.peerType = peerType;
		this.attachTransId = attachTransId;
		this.updated = false;
		this.role = role;
		this.records = new Vector();
		this.pendingMethod = currentMethod;
		this.group = group;
		this.connection = null;
	}

	public void setPeer(Peer peer) {
		this.peer = peer;
	}

	public Peer getPeer() {
		return peer;
	}

	public void setCandidate(IceCandidate ic) {
		this.candidate = ic;
	}

	public IceCandidate getCandidate() {
		return candidate;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getPeerType() {
		return this.peerType;
	}

	public long getAttachTransId() {
		return attachTransId;
	}

	public void setAttachTransId(long attachTransId) {
		this.attachTransId = attachTransId;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public boolean isUpdated() {
		return updated;
	}

	public int getRole() {
		return role;
	}

	public void setPendingMethod(int pm) {
		this.pendingMethod = pm;
	}

	public int getPendingMethod() {
		return this.pendingMethod;
	}

	public void addRecord(PeerRecord pr) {
		records.addElement(pr);
	}

	/**
	 * Returns the list itself, so elements added through it show up in this object.
	 */
	public Vector getRecords() {
		return records;
	}

	@Override
	public String toString() {
		String str = "";
		// Needs a non-null peer, although the constructor and setPeer both accept null; with a
		// null peer this line throws NullPointerException.
		str += "Peer: " + peer.toHexString();
		str += "\n    Peer type: " + IceUtils.peerTypeToStr(peerType);
		str += "\n    attachTransID: " + attachTransId;
		str += "\n    My role: " + PendingAttach.describeRole(role);
		str += "\n    Pending method: "
				+ PendingAttach.describePendingMethod(pendingMethod);
		str += "\n    Has been updated: " + updated;
		str += "\n    Timestamp: " + timestamp;
		return str;
	}

	public int getGroup() {
		return group;
	}

	public static String describePendingMethod(int pm) {
		String m = "UNKNOWN";
		switch (pm) {
		case PENDING_ATTACH:
			m = "Attach pending";
			break;
		case PENDING_CONNECT:
			m = "Connect pending";
			break;
		}
		return m;
	}

	public static String describeRole(int role) {
		String str = "UNKNOWN";
		switch (role) {
		case ROLE_ICE_INITIATOR:
			str = "ICE initiator";
			break;
		case ROLE_ICE_RESPONDER:
			str = "ICE responder";
			break;
		default:
			str = "UNKNOWN";
			break;
		}
		return str;
	}

	public void setConnection(com.ericsson.p2psip.P2ppICEConnection conn) {
		this.connection = conn;
	}

	public com.ericsson.p2psip.P2ppICEConnection getConnection() {
		return connection;
	}
}
