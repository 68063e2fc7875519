/*
 * Answers an incoming Attach on its own thread. It reads the remote candidates from the request
 * and creates a local ICE connection through the ConnectionManager, using the STUN servers and any
 * saved TURN server. It then sends the Attach response carrying that connection and finally runs
 * connectivity checks against the remote candidates. If the connection cannot be created, the
 * peer's pending entry is removed and nothing is sent.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppICEConnection;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;
import java.util.Vector;

public class GatherCandidatesWorker extends Thread
{
	private ChordStateContext attach;
	private PendingAttach pending;
	private P2ppMessage message;
	private final IceUtils owner;

	public GatherCandidatesWorker(IceUtils owner, P2ppMessage message, ChordStateContext attach, PendingAttach pending)
	{
		this.owner=owner;
		this.message = message;
		this.attach = attach;
		this.pending = pending;
	}

	@Override
	public void run()
	{
		owner.logger.enter("IceUtils.GatherCandidatesWorker.run()");

		Peer peer = pending.getPeer();
		ConnectionManager connectionManager = attach.getConnectionManager();
		Vector candidates = IceUtils.getIceCandidates(message, attach.getLogger());
		Vector stuns = owner.getStunServers(attach);

		// A null peer-ID is only logged; processing continues with it.
		if (peer.getPeerID() == null)
			owner.logger.warning("IceUtils.GatherCandidatesWorker.run(): Sender's peer-ID is null!");

		// dest stays null when no TURN server is saved and is passed to createIceConnection as
		// null.
		IPEndpoint dest = null;
		Peer saved = attach.getChordData().getTurnServer();
		if (saved != null)
			dest = attach.getChordData().getTurnServer().getIpEndpoint();

		owner.logger.info("IceUtils.GatherCandidatesWorker.run(): Creating an ICE connection.");
		long now = MyTimer.getTime();

		P2ppICEConnection connection = null;
		try {
			connection = connectionManager.createIceConnection(attach.getChordData().getCore(),
			   peer, stuns, dest, false);
		} catch (IOException e) {
			attach.getLogger().error("IceUtils.GatherCandidatesWorker.run(): An exception was caught: " + e.toString());
			e.printStackTrace();
			// Removal happens while holding the table object's monitor; on this path no response
			// is sent and the thread ends.
			synchronized(owner.getPendingAttachTable()) {
				owner.getPendingAttachTable().remove(peer.getPeerID());
			}
			return;
		}
		// Integer division by 1000 truncates, e.g. a difference of 4500 gives 4; the warning text
		// labels the result in seconds.
		long delay = (MyTimer.getTime() - now)/1000;
		owner.logger.info("IceUtils.GatherCandidatesWorker.run(): Finished creating an ICE connection. Delay: " + delay);

		// Only a warning: a slow gathering still goes on to send the response.
		if (delay > attach.getConfigData().getIntProperty("p2ppTimerT2")) {
			String msg = "IceUtils.GatherCandidatesWorker.run(): Candidate gathering took a very long time: " + delay + "s.";
			owner.logger.log(msg,2);
			owner.logger.warning(msg);
		}

		// Send the response
		P2ppMessage response = IceUtils.createAttachResponse(message, attach, connection);
		// Copies the request's server-port flag onto the response; when the flag is false the
		// response keeps its default.
		if (message.getUseServerPort())
			response.setSendOnServerPort(true);

		ChordUtils.sendResponse(response, attach);
		attach.getChordData().showInfo("Attach request was received.", "IceUtils");

		// Now do the connectivity checks
		owner.logger.info("IceUtils.GatherCandidatesWorker.run(): Starting the connectivity checks.");
		// Runs on this thread only after the response is sent, with useServerPort false whatever
		// the request's flag was.
		owner.doConnectivityChecks(attach, peer, candidates, false, connection);

		owner.logger.exit("IceUtils.GatherCandidatesWorker.run()");
	}
}
