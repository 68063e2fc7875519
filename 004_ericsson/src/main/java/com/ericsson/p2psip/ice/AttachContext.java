/*
 * Read-only holder that bundles the state context, remote peer, received message and completion
 * callback of one Attach so they travel as a unit; the owning IceUtils is stored too, but no
 * getter exposes it.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Peer;

public class AttachContext
{
	private StateContext attach;
	private Peer peer;
	private P2ppMessage message;
	private AttachSession callback;
	private final IceUtils owner;

	public AttachContext(IceUtils owner, StateContext attach, Peer peer, P2ppMessage message, AttachSession callback)
	{
		this.owner=owner;
		this.attach = attach;
		this.peer = peer;
		this.message = message;
		this.callback = callback;
	}

	public StateContext getAttach()
	{
		return attach;
	}

	public Peer getPeer()
	{
		return peer;
	}

	public P2ppMessage getMessage()
	{
		return message;
	}

	public AttachSession getCallback()
	{
		return callback;
	}
}
