package com.ericsson.p2psip.ice;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.chord.ChordStateContext;

import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

/**
 * This worker starts the ICE connectivity checks.
 */
public class ConnCheckWorker extends Thread {

	/**
	 * Runs the connectivity check for a pending AppAttach on its own thread, so the caller is not
	 * blocked.
	 */
	private Peer peer;
	private Vector candidates;
	private ChordStateContext session;
	private P2pSipLogger log;
	private AppAttachRecord pending;

	final IceUtils owner;
	
	/**
	 * Constructor.
	 * @param peer Peer where the ICE is <tt>connected</tt>.
	 * @param candidates Candidates to use for the connectivity checks.
	 * @param session Message context for logging and notifications.
	 */
	public ConnCheckWorker( IceUtils owner, Peer peer, Vector candidates, ChordStateContext session, AppAttachRecord pending ){
		super();
		this.owner = owner;
		this.peer = peer;
		this.candidates = candidates;
		this.session = session;
		this.log = P2pSipLogger.getInstance("ConnCheckWorker");
		this.pending = pending;
	}

	public void run(){
		log.info("AppAttachConnCheckWorker.run( ): Starting ICE connectivity checks.");
		// Blocks this worker until the check returns; the pending entry carries the callback,
		// which may be null.
		owner.doConnectivityChecksAppAttach(peer, candidates, session, pending);
		log.exit("AppAttachConnCheckWorker.run( )");
	}

}
