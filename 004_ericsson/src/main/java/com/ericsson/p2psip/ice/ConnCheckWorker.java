/*
 * Thread wrapper that runs IceUtils.doConnectivityChecks for an ordinary Attach away from the
 * caller's thread. Everything the checks need is captured at construction and passed through
 * unchanged. That includes the state context, peer, remote candidates, server-port flag and an ICE
 * connection that must already exist before start().
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.P2ppICEConnection;
import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

public class ConnCheckWorker extends Thread
{
	private Peer peer;
	private StateContext attach;
	private Vector candidates;
	private boolean useServerPort;
	private P2ppICEConnection connection;
	private final IceUtils owner;

	public ConnCheckWorker(IceUtils owner, Peer peer, Vector candidates, StateContext attach, boolean useServerPort,
	                       P2ppICEConnection connection)
	{
		this.owner=owner;
		this.peer = peer;
		this.attach = attach;
		this.candidates = candidates;
		this.useServerPort = useServerPort;
		this.connection = connection;
	}

	@Override
	public void run()
	{
		owner.doConnectivityChecks(attach, peer, candidates, useServerPort, connection);
	}
}
