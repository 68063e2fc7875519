/*
 * Starts an outgoing AppAttach on its own thread. It creates a SipICEConnection for the local
 * peer, using the STUN servers and the saved TURN server's endpoint or else the bootstrap peer's.
 * It reports the gathering time to the callback, then builds and sends the AppAttach request to
 * the remote peer. A successful send stores the callback, session and tag in the owner's pending
 * AppAttach table under the transaction ID; a failed send calls back with code 2 at once.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

public class SendAppAttachWorker extends Thread
{
	private ChordStateContext attach;
	private Peer localPeer;
	private Peer remotePeer;
	private IAppAttachCallbackReceiver callback;
	private String tag;
	private final IceUtils owner;

	public SendAppAttachWorker(IceUtils owner, ChordStateContext attach, Peer localPeer,
	   Peer remotePeer, IAppAttachCallbackReceiver callback, String tag)
	{
		this.owner=owner;
		this.attach = attach;
		this.localPeer = localPeer;
		this.remotePeer = remotePeer;
		this.callback = callback;
		this.tag = tag;
	}

	@Override
	public void run()
	{
		SipICEConnection session = null;

		attach.getLogger().debug("IceUtils.sendAppAttach( ): Opening a new port to obtain ICE candidates.");
		Vector stuns = owner.getStunServers(attach);

		Peer saved = attach.getChordData().getTurnServer();
		IPEndpoint dest = null;
		// Falls back to the bootstrap peer when no TURN server is saved or the saved one has no
		// endpoint.
		if (saved != null && saved.getIpEndpoint() != null)
			dest = saved.getIpEndpoint();
		else
			dest = attach.getConfigData().getBootstrapPeer().getIpEndpoint();

		long now = MyTimer.getTime();
		try {
			session = new SipICEConnection(false, localPeer.getPeerID(),
			   stuns, dest, true, attach.getConfigData());
		} catch (SipException e) {
			e.printStackTrace();
			owner.logger.error("IceUtils.sendAppAttach( ): A SipException was caught: "+e.toString());
			// On this path the callback is never invoked, neither for gathering nor with a result.
			return;
		}
		// Gathering time spans only the IceSession construction, reported in the units MyTimer.getTime
		// returns.
		long gatheringTime = MyTimer.getTime() - now;
		callback.candGatheringForAppAttachFinished(gatheringTime);

		P2ppMessage request = IceUtils.createAppAttachRequest(attach, localPeer, session);
		SendResult sr = IceUtils.sendAttach(attach, localPeer, remotePeer, request);
		if (sr.isSuccessful()) {
			Long transactionID = new Long(sr.getTransactionID());
			// The insert happens while holding the table's monitor, keyed by the boxed transaction
			// ID.
			synchronized(owner.pendingAppAttachTable) {
				owner.pendingAppAttachTable.put(transactionID, new AppAttachRecord(callback, session, tag));
			}
		} else {
			owner.logger.error("IceUtils.sendAppAttach( ): Failed to send an AppAttach request.");
			// The session is handed back even on failure, together with the caller's tag.
			callback.receiveCallback(2, session, tag);
		}
	}
}
