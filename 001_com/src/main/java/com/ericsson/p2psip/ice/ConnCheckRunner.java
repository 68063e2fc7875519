/*
 * Runs IceUtils.doConnectivityChecks on a separate thread. The peer, remote candidates, session,
 * controlling flag and P2ppICEConnection are captured at construction and passed through
 * unchanged, so the caller does not block while the checks run.
 */
package com.ericsson.p2psip.ice;
import com.ericsson.p2psip.chord.ChordStateContext;

import com.ericsson.p2psip.P2ppICEConnection;
import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

public class ConnCheckRunner extends Thread {
	
	private Peer peer;
	private Vector candidates;
	private ChordStateContext session;
	private boolean controlling;
	private P2ppICEConnection connection;
	
	final IceUtils owner;
	
	public ConnCheckRunner(IceUtils owner, Peer peer,
			Vector candidates, ChordStateContext session, boolean controlling,
			P2ppICEConnection connection) {
		
		this.peer = peer;
		this.candidates = candidates;
		this.session = session;
		this.controlling = controlling;
		this.connection = connection;
		this.owner = owner;
	}
	
	public void run(){
		this.owner.doConnectivityChecks(session, peer, candidates, controlling, connection);
	}
}
