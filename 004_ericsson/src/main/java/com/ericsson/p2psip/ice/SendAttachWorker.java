/*
 * Starts an outgoing Attach on its own thread. It creates an ICE connection for the pending
 * entry's peer through the ConnectionManager, using the STUN servers and the saved TURN server or
 * else the bootstrap peer. The connection is stored on the pending entry, and the Attach request
 * is sent to the peer given to the constructor. The pending entry then receives the send's
 * transaction ID. When connection creation or the send fails while the chord state is 15,
 * resetAttach raises event 28 and moves the state machine to state 1.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppICEConnection;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

import java.io.IOException;
import java.util.Vector;

public class SendAttachWorker extends Thread
{
	private ChordStateContext attach;
	private PendingAttach pending;
	private boolean useServerPort;
	private Peer peer;
	private final IceUtils owner;
	private int priority;

	public SendAttachWorker(IceUtils owner, ChordStateContext attach, PendingAttach pending, Peer peer, boolean useServerPort, int priority)
	{
		this.owner=owner;
		this.attach = attach;
		this.pending = pending;
		this.peer = peer;
		this.useServerPort = useServerPort;
		this.priority = priority;
	}

	@Override
	public void run()
	{
		ChordData chordData;
		Peer target;
		P2ppICEConnection con=null;
		P2ppMessage message = null;
		// This local variable, the pending entry's peer, hides the field of the same name; both go
		// to sendAttach, the pending peer first and this.peer second.
		Peer peer = pending.getPeer();
		chordData = attach.getChordData();
		try {
			attach.getLogger().debug("IceUtils.SendAttachWorker.run(): Opening a new port to obtain ICE candidates.");
			Vector stuns = owner.getStunServers(attach);
			target = attach.getChordData().getTurnServer();
			// Uses the bootstrap peer as the STUN target when no peer is saved; if both are null,
			// target.getIpEndpoint() throws.
			if (target == null)
				target = attach.getChordData().getBootstrapPeer();

			ConnectionManager connectionManager = attach.getConnectionManager();
			long now = MyTimer.getTime();

			con = connectionManager.createIceConnection(attach.getChordData().getCore(), peer,
			                                            stuns, target.getIpEndpoint(), true);

			// Integer division by 1000 truncates, e.g. 2999 gives 2; the warning compares that
			// value with p2ppTimerT2.
			long delay = (MyTimer.getTime() - now)/1000;
			owner.logger.info("IceUtils.SendAttachWorker.run(): Finished creating an ICE connection. Delay: " + delay);

			if (delay > attach.getConfigData().getIntProperty("p2ppTimerT2")) {
				String msg = "IceUtils.SendAttachWorker.run(): Candidate gathering took a very long time: " + delay + "s.";
				owner.logger.log(msg,2);
				owner.logger.warning(msg);
			}

			message = IceUtils.createAttachRequest(attach, peer, con);
			message.setSendOnServerPort(useServerPort);

			// Set before sending, so the entry keeps the connection even if the send then fails.
			pending.setConnection(con);
		}
		catch (IOException e)
		{
			attach.getLogger().error("IceUtils.SendAttachWorker.run(): An exception was caught: " + e.toString());
			e.printStackTrace();
			// chordData was assigned before the try, so it is usable here; states other than 15
			// just return.
			if (chordData.getState() == 15) {
				resetAttach(attach);
			}
			return;
		}

		SendResult sendResult = IceUtils.sendAttach(attach, peer, this.peer, message);
		if (!sendResult.isSuccessful())
		{
			if (chordData.getState() == 15) {
				resetAttach(attach);
			}
		}
		// This runs after a failed send as well, storing whatever transaction ID the result holds.
		pending.setAttachTransId(sendResult.getTransactionID());
	}

	// Resets the chord state and restarts the state machine
	private void resetAttach(ChordStateContext attach)
	{
		ChordData chordData;
		chordData = attach.getChordData();
		// Reports event 28, drops to state 1, then records join result 5; keep this
		// order.
		chordData.informApplication(28);
		chordData.setState(1);
		attach.getMeasurementData().setJoinResult(5);
	}
}
