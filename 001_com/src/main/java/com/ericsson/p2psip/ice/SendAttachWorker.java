/*
 * Sends one attach request on a worker thread. It creates an ICE connection for the local peer
 * through the session's ConnectionManager while timing candidate gathering, and builds the request
 * with its completed flag set to the controlling flag. It stores the connection in the
 * PendingEntry, sends the request to the given peer and records the transaction ID in that same
 * entry. When the chord is in state 15, a failure to create the connection or to send aborts the
 * attach through abortAttach.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppICEConnection;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

import java.io.IOException;
import java.util.Vector;

/**
 * A simple worker thread that sends attach requests.
 */
public class SendAttachWorker extends Thread {

	private MessageContext session;
	private PendingEntry state;
	private Peer peer;
	private boolean controlling;
	private int retries;
	
	final IceUtils owner;
	
	/**
	 * Public constructor.
	 * @param session Message context for logging and notifications.
	 * @param state ICE PendingEntry of the local peer.
	 */
	public SendAttachWorker(IceUtils owner, MessageContext session, PendingEntry state, Peer peer, boolean controlling, int retries ){
		super();
		this.owner = owner;
		this.session = session;
		this.state = state;
		this.peer = peer;
		this.controlling = controlling;
		this.retries = retries;
	}
	
	public void run(){
		P2ppICEConnection connection = null;
		Peer localPeer = this.state.getPeer();
		ChordData chord = this.session.getChord();
		P2ppMessage attach = null;
		try{
			this.session.getLog().info("IceUtils.SendAttachWorker.run(): Opening a new port to obtain ICE candidates.");
			Vector candidates = this.owner.getStunServers(session);
			// The connection's remote endpoint is the predecessor's endpoint, or the successor's
			// endpoint when there is no predecessor.
			Peer target = this.session.getChord().getPredecessorId();
			if( target == null )
				target = session.getChord().getSuccessorId();
			
			ConnectionManager connMgr = this.session.getConnectionManager();
			long gatherTimerStart = TimerFacade.currentTime();
			connection = connMgr.createIceConnection( this.session.getChord().getScheduler(), localPeer, candidates,
					target.getEndpoint(), true );
			// Long division by 1000 gives whole seconds, which are compared with p2ppTimerT2;
			// exceeding that value only logs a warning.
			long gatheringDelay = ( TimerFacade.currentTime() - gatherTimerStart ) / 1000L;
			this.owner.logger.debug("IceUtils.SendAttachWorker.run(): Finished creating an ICE connection. Delay: "+gatheringDelay);
			if( gatheringDelay > session.getConfig().getInt("p2ppTimerT2") ){
				String description = "IceUtils.SendAttachWorker.run(): Candidate gathering took a very long time: "+gatheringDelay+"s.";
				this.owner.logger.log( description, 2 );
				this.owner.logger.warning( description );				
			}
			// create the attach-request
			attach = IceUtils.createAttachRequest(this.session, localPeer, connection);
			attach.setCompleted(this.controlling);
			
			// The connection is stored in the pending entry before the request is sent.
			this.state.setSession(connection);
			
		}catch(IOException ioe ){
			this.session.getLog().error("IceUtils.SendAttachWorker.run(): An exception was caught: "+ioe.toString());
			ioe.printStackTrace();
			// Outside state 15, the failure is only logged and the worker returns.
			if( chord.getState() == 15 ){
				abortAttach(this.session);
			}
			return;
		}
		// send it to proper destination
		SendResult reason = IceUtils.sendAttach(this.session, localPeer, this.peer, attach);
		// A failed send leads to an abort only when the chord is in state 15.
		if (!reason.isSuccess())
			if( chord.getState() == 15 ){
				abortAttach(this.session);
			}
		this.state.setAttachTransId(reason.getTransactionId());
	}
	
	/**
	 * Shared by both failure paths in run, so a gathering failure and a send failure go through
	 * the same steps: status report, state change, then event notification.
	 */
	private void abortAttach( MessageContext session ){
		ChordData chord = session.getChord();
		chord.sendStatus( 28 );
		chord.setState(1);
		session.getEventNotifier().notifyEvent(5);
	}
}
