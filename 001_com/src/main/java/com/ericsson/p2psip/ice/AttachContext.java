package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.util.Peer;

/**
 * Stores the state during a step-wise AppAttach process.
 */

public class AttachContext {
	/**
	 * Fields are fixed after construction; no setters exist.
	 */
	private ChordStateContext session;
	private Peer peer;
	private P2ppMessage request;
	private PendingAttach pending;
	
	final IceUtils owner;
	
	/**
	 * Constructor.
	 * @param session Message context.
	 * @param peer Peer to communicate with.
	 * @param request App. attach request .
	 * @param pending PendingAppAttach object.
	 */
	public AttachContext(IceUtils owner, ChordStateContext session, Peer peer, P2ppMessage request, PendingAttach pending) {
		this.owner = owner;
		this.session = session;
		this.peer = peer;
		this.request = request;
		this.pending = pending;
	}
	public ChordStateContext getSession() {
		return session;
	}
	public Peer getPeer() {
		return peer;
	}
	public P2ppMessage getRequest() {
		return request;
	}
	public PendingAttach getPending() {
		return pending;
	}
}
