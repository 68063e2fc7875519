package com.ericsson.p2psip.chord;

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
	public static void sendStabilize(StateContext context) {
		// get pointer to successor
		Peer succ = context.getChord().getFingerTable().getSuccessor();                                               
		// Without a successor there is no target, so the whole cycle is skipped; the stabilize
		// timer still restarts from StabilizeTask.
		if (succ == null) {
			context.log("ChordStateActive.handleStabilizeTimeout( ): Successor is NULL, so this stabilize() cycle will be cancelled.", 5);
			return;
		}

		// create Stabilize message
		P2ppMessage msg = new P2ppMessage(0, true, 7);

		// add local peer info to message
		PeerInfo localInfo = ChordUtils.createLocalPeerInfo(context);
		// The local peer info is always the first entry in the message's peer list.
		msg.peerInfos.addElement(localInfo);

		// add predecessors to message if that option is configured
		if (ChordFlags.getFlags().isSet(2)) {
			Vector peers = context.getChord().getFingerTable().getPredecessors((Peer) null,context);
			Vector entries = ChordUtils.toPeerInfos(peers,context);
			// An empty neighbor table is never attached; the predecessor list is sent only when it
			// has at least one entry.
			if (!entries.isEmpty()) {
				msg.neighborTables.addElement(new NeighborTable(0,entries));
			}
		}

		// send message
		ChordUtils.ignoreMessage(context,msg);
		// The route cache, context peer and sequence are updated before the request goes out, so a
		// fast response finds them already set.
		context.getChord().getRouteCache().send(msg, succ);
		context.setPeer(succ);
		context.setSequence(0);
		context.getChord().getTransport().sendRequest(msg, succ, true);
	}
}
