package com.ericsson.p2psip.ice;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

/**
 * This worker sends the application attach request.
 */
public class AppAttachWorker extends Thread {

	private ChordStateContext session;
	private Peer localPeer;
	private Peer remotePeer;
	private IAppAttachCallbackReceiver listener;
	private String tag;

	final IceUtils owner;
	
	/**
	 * Constructor.
	 * @param session Message context for logging.
	 * @param localPeer Peer attempting to BUP.
	 * @param remotePeer Target of the BUP.
	 * @param listener Application listener that will receive the results.
	 */
	public AppAttachWorker( IceUtils owner, ChordStateContext session, Peer localPeer, Peer remotePeer, IAppAttachCallbackReceiver listener, String tag ){
		super();
		this.owner = owner;
		this.session = session;
		this.localPeer = localPeer;
		this.remotePeer = remotePeer;
		this.listener = listener;
		this.tag = tag;
	}

	/**
	 * The connection is created before the request is sent because its candidates go into the
	 * request.
	 */
	public void run(){
		SipICEConnection connection = null;
		session.getLogger().info("IceUtils.sendAppAttach( ): Opening a new port to obtain ICE candidates.");
		Vector candidates = owner.getStunServers(session);
		IPEndpoint remoteEndpoint;
		Peer predecessor = session.getChordData().getTurnServer();
		// Falls back to the bootstrap endpoint when there is no predecessor or it has no endpoint.
		if( predecessor == null || predecessor.getIpEndpoint() == null )
			remoteEndpoint = session.getConfigData().getBootstrapPeer().getIpEndpoint();
		else
			remoteEndpoint = predecessor.getIpEndpoint();
		long gatherTimerStart = TimerFacade.currentTime();
		try {
			connection = new SipICEConnection(false, localPeer.getPeerID(),
					candidates, remoteEndpoint, true, session.getConfigData());
		} catch (SipException se) {
			// On failure the listener is never notified and nothing is recorded as pending.
			se.printStackTrace();
			owner.logger.error("IceUtils.sendAppAttach( ): A SipException was caught: " + se.toString());
			return;
		}
		long gatheringDelay = TimerFacade.currentTime() - gatherTimerStart;
		// The delay is reported even if the send that follows fails.
		listener.candGatheringForAppAttachFinished(gatheringDelay);
		P2ppMessage attach = IceUtils.createAppAttachRequest(session, localPeer, connection);
		SendResult trReason = IceUtils.sendAttach(session, localPeer, remotePeer, attach);
		// A failed send is reported to the listener with the connection, which it closes; the
		// connection is not stored.
		if (!trReason.isSuccessful()) {
			owner.logger.error( "IceUtils.sendAppAttach( ): Failed to send an AppAttach request." );
			listener.receiveCallback(2, connection, tag);
			return;
		}
		// The transaction ID is the key for matching responses, so the entry has to be stored
		// under this lock before a response is processed.
		Long trId = new Long(trReason.getTransactionID());
		// Save the pending AppAttach. It will be used to
		// identify the responses.
		
		synchronized(owner.pendingAppAttachTable) {
			owner.pendingAppAttachTable.put(trId, new AppAttachRecord(this.listener, connection, tag));
		}
		
	}
}
