/*
 * Answers an incoming AppAttach request on its own thread. It builds a peer from the sender's
 * peer-ID with no endpoint and reads the remote candidates. It creates a SipICEConnection with the
 * STUN servers and any saved TURN server, reports the gathering time to the incoming AppAttach
 * handler, and sends the AppAttach response. Last, it runs the AppAttach checks with a record
 * holding only the session.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

public class ReceiveAppAttachWorker extends Thread
{
	private ChordStateContext attach;
	private P2ppMessage message;
	private final IceUtils owner;

	public ReceiveAppAttachWorker(IceUtils owner, P2ppMessage message, ChordStateContext attach)
	{
		this.owner=owner;
		this.attach = attach;
		this.message = message;
	}

	@Override
	public void run()
	{
		Peer peer = new Peer(ChordUtils.getSendersPeerID(message), null);
		Vector candidates = IceUtils.getIceCandidates(message, attach.getLogger());
		Vector stuns = owner.getStunServers(attach);

		// A null sender ID is only logged; the session is still created with it.
		if (peer.getPeerID() == null)
			owner.logger.warning("IceUtils.receiveAppAttachRequest( ): Sender's peer-ID is null!");

		IPEndpoint dest = null;
		Peer saved = attach.getChordData().getTurnServer();
		if (saved != null)
			dest = attach.getChordData().getTurnServer().getIpEndpoint();

		long startTime = MyTimer.getTime();
		SipICEConnection session = null;
		try {
			session = new SipICEConnection(false, peer.getPeerID(),
			   stuns, dest, false, attach.getConfigData());
		} catch (SipException e) {
			owner.logger.error("IceUtils.receiveAppAttachRequest( ): A SipException was caught: " + e.toString());
			e.printStackTrace();
			// On this path the request gets no response and the handler hears nothing.
			return;
		}
		// Spans only the SipICEConnection constructor and is narrowed to int for the handler.
		long gatheringTime = MyTimer.getTime() - startTime;

		owner.incomingAppAttachHandler.candidateGatheringForIncomingAppAttachFinished((int) gatheringTime);

		P2ppMessage response = IceUtils.createAppAttachResponse(message, attach, session);
		ChordUtils.sendResponse(response, attach);
		attach.getChordData().showInfo("AppAttach request was received.", "IceUtils");

		// Callback and tag are null; only the session is carried into the checks.
		AppAttachRecord sessionCallback = new AppAttachRecord(null, session, null);
		owner.doConnectivityChecksAppAttach(peer, candidates, attach, sessionCallback);
	}
}
