/*
 * Answers a received attach request on a worker thread. It extracts the remote ICE candidates,
 * creates an ICE connection through the session's ConnectionManager while timing candidate
 * gathering, builds the attach response, and then runs connectivity checks through the owning
 * IceUtils. The PendingEntry supplies the remote peer. If creating the connection fails, that
 * peer's entry is removed from the owner's pendingAttaches and the worker stops.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppICEConnection;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;
import java.util.Vector;

/**
 * This worker gathers the candidates.
 */
public class GatherCandidatesWorker extends Thread {
	
	private P2ppMessage request;
	private MessageContext session;
	private PendingEntry state;
	
	final IceUtils owner;
	
	public GatherCandidatesWorker( IceUtils owner, P2ppMessage request, MessageContext session, PendingEntry state ){
		super();
		this.owner = owner;
		this.request = request;
		this.session = session;
		this.state = state;
	}
	
	public void run(){
		this.owner.logger.logMethodEntry("IceUtils.GatherCandidatesWorker.run()");
		Peer peer = state.getPeer();
		ConnectionManager connMgr = this.session.getConnectionManager();

		Vector candidates = IceUtils.getIceCandidates(request, this.session.getLog());			
		Vector stunservers = this.owner.getStunServers(session);
		if( peer.getPeerId() == null )
			owner.logger.warning( "IceUtils.GatherCandidatesWorker.run(): Sender's peer-ID is null!" );
		IPEndpoint remoteEndpoint = null;
		// The predecessor's endpoint is given as the remote endpoint for the connection when a
		// predecessor exists; otherwise null is passed.
		Peer predecessor = session.getChord().getPredecessorId();
		if (predecessor != null)
			remoteEndpoint= session.getChord().getPredecessorId().getEndpoint();

		P2ppICEConnection connection = null;
		this.owner.logger.debug("IceUtils.GatherCandidatesWorker.run(): Creating an ICE connection.");
		long gatherTimerStart = TimerFacade.currentTime();
		try{
			connection = connMgr.createIceConnection( this.session.getChord().getScheduler(), peer, stunservers, remoteEndpoint, false );
		}catch(IOException ioe ){
			this.session.getLog().error("IceUtils.GatherCandidatesWorker.run(): An exception was caught: "+ioe.toString());
			ioe.printStackTrace();
			// Removal happens while holding the pendingAttaches lock, so it is serialized with
			// other threads using that table.
			synchronized(owner.pendingAttaches){
				owner.pendingAttaches.removeEntry(peer.getPeerId());
			}
			return;
		}
		// Long division by 1000 truncates, so for example 4500 becomes 4; the result is logged as
		// seconds.
		long gatheringDelay = ( TimerFacade.currentTime() - gatherTimerStart ) / 1000L;
		this.owner.logger.debug("IceUtils.GatherCandidatesWorker.run(): Finished creating an ICE connection. Delay: "+gatheringDelay);
		// Exceeding p2ppTimerT2 only logs a warning; the response and the checks still go ahead.
		if( gatheringDelay > this.session.getConfig().getInt("p2ppTimerT2") ){
			String description = "IceUtils.GatherCandidatesWorker.run(): Candidate gathering took a very long time: "+gatheringDelay+"s.";
			this.owner.logger.log( description, 2 );
			this.owner.logger.warning( description );
		}
		P2ppMessage attach = IceUtils.createAttachResponse( this.request, this.session, connection);
		// The completed flag is copied to the response only when the request has it set.
		if( this.request.isCompleted() )
			attach.setCompleted(true);
		ChordUtils.recordResponseLatency(attach, this.session);
		session.getChord().logInfo("Attach request was received.", "IceUtils");

		this.owner.logger.debug("IceUtils.GatherCandidatesWorker.run(): Starting the connectivity checks.");
		// The checks run on this same worker thread after the response has been built and its
		// latency recorded.
		this.owner.connectivityChecks(session, peer, candidates, false, connection);
		this.owner.logger.logMethodExit("IceUtils.GatherCandidatesWorker.run()");
	}
}
