package com.ericsson.p2psip.kademlia;
import com.ericsson.p2psip.util.OverlayData;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.util.Peer;

/*
 * This class holds the data shared by the Kademlia state machine: the local contact,
 * the core used for sending, the overlay settings, the routing state and the parameters.
 */
public class KademliaContext {
	private Peer localContact;
	/* Core used to send requests and responses */
	private P2ppCore remoteNode;
	/* Overlay settings taken from the Query response */
	private OverlayData key;
	
	private BinarySearchTree localState;
	
	/*Kademlia parameters*/
	private KademliaParameters parameters;
	
	/* Index of the current state in the state table */
	private int responseCount;
	
	private Shortlist shortlist;
	
	/**
	 * The shortlist starts null and is created on the first LookupPeer response in
	 * JoinOngoingState.
	 */
	public KademliaContext(Peer nodeID, P2ppCore remoteNodeID,
			OverlayData key, BinarySearchTree localState, KademliaParameters parameters) {
		super();
		this.localContact = nodeID;
		this.remoteNode = remoteNodeID;
		this.key = key;
		this.localState = localState;
		this.parameters = parameters;
		// Zero makes KademliaStateMachine move to state 2 on the first message created with
		// STATE_CREATED.
		this.responseCount = 0;
		this.shortlist = null;
	}
	
	public Peer getLocalContact() {
		return localContact;
	}
	public void setLocalContact(Peer contact) {
		this.localContact = contact;
	}
	public P2ppCore getRemoteNode() {
		return remoteNode;
	}
	public void setRemoteNode(P2ppCore remoteNodeID) {
		this.remoteNode = remoteNodeID;
	}
	public OverlayData getKey() {
		return key;
	}
	public void setKey(OverlayData key) {
		this.key = key;
	}
	public BinarySearchTree getLocalState() {
		return localState;
	}
	public void setLocalState(BinarySearchTree localState) {
		this.localState = localState;
	}
	/**
	 * k, alpha and the disjoint-path count are read through the shared parameters object, so
	 * setters change them for every holder of that object.
	 */
	public int getK() {
		return this.parameters.getK();
	}
	public void setK(int k) {
		this.parameters.setK(k);
	}
	public int getAlpha() {
		return this.parameters.getAlpha();
	}
	public void setAlpha(int alpha) {
		this.parameters.setAlpha(alpha);
	}
	public int getResponseCount() {
		return responseCount;
	}
	/**
	 * This value is used as the index into StateTable, not as a count of responses.
	 */
	public void setResponseCount(int responseCount) {
		this.responseCount = responseCount;
	}
	public int getDisjointPaths() {
		return this.parameters.getDisjointPaths();
	}

	public Shortlist getShortlist() {
		return shortlist;
	}
	public void setShortlist(Shortlist shortlist) {
		this.shortlist = shortlist;
	}
	
	
}
