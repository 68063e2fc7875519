package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.P2ppICEConnection;
import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

/**
 * One in-flight Attach or Connect exchange with a remote peer. The entry is keyed by peer ID,
 * attach transaction ID and local role in PendingAttachTable.
 */
public class PendingEntry {

	/** Constant that indicates that this peer has sent an ICE Candidate in
	 * an Attach request. */
	public static final int ATTACH_PENDING = 0;
	
	/** Constant that indicates that this peer has sent an ICE Candidate
	 * in a Connect request. */
	public static final int CONNECT_PENDING = 1;

	/** Role of the local peer: ICE initiator */
	public static final int ICE_INITIATOR = 0;

	/** Role of the local peer: ICE responder */
	public static final int ICE_RESPONDER = 1;

	/**
	 * peerType and role are separate: peerType describes the remote peer, role the local ICE role.
	 * The timestamp is left at 0 until the table sets it.
	 */
	public PendingEntry(Peer p, IceCandidate s, int peerType, 
			            long attachTransId, int role, int pendingMethod, int sequence) 
	{
		this.peer = p;
		this.session = s;
		this.peerType = peerType;
		this.attachTransId = attachTransId;
		// A new entry is not updated; updateByPeer and updateByAttachTransId set the flag.
		this.updated = false;
		this.role = role;
		this.pendingMethod = pendingMethod;		
		// The attachments vector is created empty here, so getAttachments never returns null.
		this.attachments = new Vector();
		this.sequence = sequence;
		// The context stays null until setContext is called.
		this.context = null;
	}
	
	/** Return the Peer object associated to this pending entry. */
	public Peer getPeer() {
		return peer;
	}
	
	/** Set the Peer object in the pending entry. */
	public void setPeer(Peer p) {
		this.peer = p;
	}
	
	/** Return the IceCandidate structure of the remote peer associated to this 
	 * pending entry. */
	public IceCandidate getSession() {
		return session;
	}
	
	/** Set the session structure of the pending entry. 
	 * @param s The session to be put into the pending entries.*/
	public void setSession(IceCandidate s) {
		session = s;
	}
	
	/** Set the timestamp of the entry. */
	public void setTimestamp(long newTime) {
		timestamp = newTime;
	}
	
	/** Return the timestamp that is set for this entry. */
	public long getTimestamp() {
		return timestamp;
	}
	
	public int getPeerType() {
		return peerType;
	}
	
	public long getAttachTransId() {
		return attachTransId;
	}
	
	public void setAttachTransId(long attachTransId) {
		this.attachTransId = attachTransId;
	}
	
	/** IF set 'flag' to true, marks the pending entry to be "updated" to the table.
	 * Otherwise, just sets the flag to false. */
	public void setUpdated(boolean flag) {
		updated = flag;
	}
	
	/** Return true if the entry has been marked "updated" in this table.  */
	public boolean isUpdated() {
		return updated;
	}
	
	/** Return the local peer's role in the ICE process. */
	public int getRole() {
		return role;
	}
	
	/** Set the pending method.
	 * Values can be PendingEntry.ATTACH_PENDING and PendingEntry.CONNECT_PENDING. */
	public void setPendingMethod(int newMethod) {
		pendingMethod = newMethod;
	}

	/** Return the pending method. */
	public int getPendingMethod() {
		return pendingMethod;
	}
	
	/** Add another PeerPort object to the attachments vector. */
	public void addAttachment(PeerPort pp) {
		attachments.addElement(pp);
	}
	
	/** Return the attachments in the entry. */
	public Vector getAttachments() {
		// The live vector is returned, so changes made by the caller affect this entry.
		return attachments;
	}

	/** Return a string representation of the pending entry. */
	public String toString() {
		String s = "";
		// Throws NullPointerException if the peer was set to null.
		s += "Peer: " + peer.toHexString(); 
		s += "\n    Peer type: " + IceUtils.peerTypeToStr(peerType);
		s += "\n    attachTransID: " + attachTransId;
		s += "\n    My role: " + roleName(role);
		s += "\n    Pending method: " + pendingMethodName(pendingMethod);
		s += "\n    Has been updated: " + updated;
		s += "\n    Timestamp: " + timestamp;
		return s;
	}
		
	/** Return the sequence number of this entry. */
	public int getSequence() {
		return sequence;
	}
	
	/** Return the String representation of the pending method. */
	public static String pendingMethodName(int pendingMethod) {
		String s;
		switch (pendingMethod) {
		case ATTACH_PENDING:
			s = "Attach pending";
			break;
		case CONNECT_PENDING:
			s = "Connect pending";
			break;
		// Values other than the two pending-method constants are shown as UNKNOWN instead of
		// throwing.
		default:
			s = "UNKNOWN";
		}
		return s;
	}
	
	/** Return the String representation of role of this peer. */
	public static String roleName(int role) {
		String s;
		switch (role) {
		case ICE_INITIATOR:
			s = "ICE initiator";
			break;
		case ICE_RESPONDER:
			s = "ICE responder";
			break;
		// ICE_INITIATOR and ICE_RESPONDER share the values 0 and 1 with the pending-method
		// constants, so the right name method must be chosen.
		default:
			s = "UNKNOWN";
		}
		return s;
	}
	
	/** Set the P2PP ICE Connection context, if any exists. */
	public void setContext(P2ppICEConnection context) {
		this.context = context;
		
	}
	/** Return the P2PP ICE connection context, or null if it is not set. */
	public P2ppICEConnection getContext() {
		return this.context;
	}

	/** The peer, which with the transaction is associated with. */
	private Peer peer;

	/** The ICE session. */
	private IceCandidate session;

	/** Timestamp of the entry. */
	private long timestamp;
	
	/** Whether the peer is supposed to be a superpeer or leaf. */
	private int peerType;

	/** Transaction ID of the pending Attach request this information is for. */
	private long attachTransId;
	
	/** Whether this transaction information has been updated. */
	private boolean updated;
	
	/** The local peer's role in ICE process: either ICE_INITIATOR (0) or ICE_RESPONDER (1). Separate from peerType! */
	private int role;
	
	/** The method that is associated with the pending attach / connect. */
	private int pendingMethod;
	
	/** Other contact details of the peer, received in Attach requests. */
	private Vector attachments;
	
	/** Sequence number of the pending entry. */
	private int sequence;

	/** The context of the P2PP ICE Connection, if any. */
	private P2ppICEConnection context;
}
