/*
 * Handles one incoming application attach request on its own thread. It reads the sender's peer ID
 * and ICE candidates from the request, gets STUN servers from the owning IceUtils, and creates a
 * SipICEConnection while timing candidate gathering. It then reports that delay to the owner's
 * incoming handler, answers the request using the new connection, and hands the remote candidates
 * to the owner for connectivity checks.
 */
package com.ericsson.p2psip.ice;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

/**
 * This worker handles incoming application attach requests.
 */
public class AppAttachReceiver extends Thread {

	private P2ppMessage request;
	private ChordStateContext session;

	final IceUtils owner;
	
	/**
	 * Constructor.
	 * @param session Message context for notification and logging.
	 * @param request App. attach request.
	 */
	public AppAttachReceiver( IceUtils owner, P2ppMessage request, ChordStateContext session ){
		super();
		this.owner = owner;
		this.session = session;
		this.request = request;	
	}

	public void run(){
		Peer sender = new Peer(ChordUtils.getSendersPeerID( this.request ), null);
		Vector candidates = IceUtils.getIceCandidates(request, this.session.getLogger());
		Vector stunservers = this.owner.getStunServers(session);

		// A null sender ID is only logged, and the connection is still created with it.
		if( sender.getPeerID() == null )
			owner.logger.warning( "IceUtils.receiveAppAttachRequest( ): Sender's peer-ID is null!" );
		IPEndpoint remoteEndpoint = null;
		// The TURN server's endpoint is the connection's remote endpoint when a TURN server is
		// known; otherwise null is passed.
		Peer predecessor = session.getChordData().getTurnServer();
		if (predecessor != null)
			remoteEndpoint = session.getChordData().getTurnServer().getIpEndpoint();
		long gatherTimerStart = TimerFacade.currentTime();
		SipICEConnection connection = null;
		try {
			connection = new SipICEConnection(false, sender.getPeerID(), stunservers, remoteEndpoint, false, this.session.getConfigData());
		}catch (SipException se) {
			owner.logger.error("IceUtils.receiveAppAttachRequest( ): A SipException was caught: " + se.toString());
			se.printStackTrace();
			// On failure no response is sent and no connectivity check starts.
			return;
		}
		long gatheringDelay = TimerFacade.currentTime() - gatherTimerStart;
		// The delay is narrowed to int, so a value above Integer.MAX_VALUE would wrap.
		owner.incomingAppAttachHandler.candidateGatheringForIncomingAppAttachFinished((int) gatheringDelay);

		//Send the response.
		P2ppMessage appAttachResp = IceUtils.createAppAttachResponse( this.request, this.session, connection);
		ChordUtils.sendResponse(appAttachResp, this.session);
		session.getChordData().showText("AppAttach request was received.", "IceUtils");

		//Initiate the ICE connectivity check.
		IAppAttachCallbackReceiver listener = null;
		// The record carries a null listener and a null tag; only the connection goes into the
		// checks.
		AppAttachRecord pending = new AppAttachRecord(listener, connection, null); 
		this.owner.doConnectivityChecksAppAttach(sender, candidates, session, pending);
	}
}
