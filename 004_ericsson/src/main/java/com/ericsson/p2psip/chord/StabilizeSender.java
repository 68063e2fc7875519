package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.NeighborTable;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

/**
 * A utility class for sending STABILIZE messages.
 */
public abstract class StabilizeSender {
	
	/**
	 * Sends a STABILIZE message to the current successor.
	 * 
	 * @param context  The context of current state
	 */
	public static void sendStabilize(ChordStateContext context) {
		// get pointer to successor
		Peer succ = context.getChordData().getRoutingTable().getSuccessor();                                               
		// Without a successor there is no target, so the whole cycle is skipped; the stabilize
		// timer still restarts from StabilizeTask.
		if (succ == null) {
			context.log("ChordStateActive.handleStabilizeTimeout( ): Successor is NULL, so this stabilize() cycle will be cancelled.", 5);
			return;
		}

		// create Stabilize message
		P2ppMessage msg = new P2ppMessage(0, true, P2ppConstants.EXCHANGE_TABLE);

		// add local peer info to message
		PeerInfo localInfo = ChordUtils.createPeerInfoWithAddress(context);
		// The local peer info is always the first entry in the message's peer list.
		msg.peerInfos.addElement(localInfo);

		// add predecessors to message if that option is configured
		if (ChordConstants.getInstance().getBooleanProperty(2)) {
			Vector peers = context.getChordData().getRoutingTable().getPredecessors((Peer) null,context);
			Vector entries = ChordUtils.convertPeerTableToPeerInfos(peers,context);
			// An empty neighbor table is never attached; the predecessor list is sent only when it
			// has at least one entry.
			if (!entries.isEmpty()) {
				msg.neighborTables.addElement(new NeighborTable(0,entries));
			}
		}

		// add self-tuning data to message
		ChordUtils.addSelfTuningData(context,msg);
		// The self-tuning records, destination and direction are set before the request goes out,
		// so a fast response finds them already set.
		context.getChordData().getSelfTuner().addReceivedSTRsToMessage(msg, succ);
		context.setDestination(succ);
		context.setMessageDirection(0);
		context.getChordData().getCore().sendRequest(msg, succ, true);
	}
}
