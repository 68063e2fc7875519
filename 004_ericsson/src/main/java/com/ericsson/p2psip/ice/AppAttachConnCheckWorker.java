/*
 * Runs the AppAttach connectivity checks on a thread of their own. The constructor captures the
 * peer, its candidates, the state context and the AppAttach record, and run() passes them
 * unchanged to the owning IceUtils' doConnectivityChecksAppAttach.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

public class AppAttachConnCheckWorker extends Thread
{
	private Peer peer;
	private ChordStateContext attach;
	private Vector candidates;
	private P2pSipLogger log;
	private AppAttachRecord session;
	private final IceUtils owner;

	public AppAttachConnCheckWorker(IceUtils owner, Peer peer, Vector candidates, ChordStateContext attach, AppAttachRecord session)
	{
		this.owner=owner;
		this.peer = peer;
		this.candidates = candidates;
		this.attach = attach;
		this.log = P2pSipLogger.getInstance("ConnCheckWorker");
		this.session = session;
	}

	@Override
	public void run()
	{
		log.debug("AppAttachConnCheckWorker.run( ): Starting ICE connectivity checks.");
		// The call is synchronous on this thread, so the exit log is written only after the
		// owner's checks return.
		owner.doConnectivityChecksAppAttach(peer, candidates, attach, session);
		log.exit("AppAttachConnCheckWorker.run( )");
	}
}
