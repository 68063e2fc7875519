package com.ericsson.p2psip.chord;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.NeighborTable;

import com.ericsson.p2psip.util.Peer;
import java.util.Vector;

/**
 * Sends one Stabilize request to the first successor each time the stabilize timer fires.
 */
public abstract class StabilizeHandler {

  public static void handleStabilizeTimeout(ChordStateContext context) {

    Peer firstSuccessor =
        context.getChordData().getRoutingTable().getSuccessor();

    // Without a successor there is no peer to stabilize with; the cycle is skipped, not retried.
    if (firstSuccessor == null) {
      context.log("ChordStateActive.handleStabilizeTimeout( ): "
          + "Successor is NULL, so this stabilize() cycle will be cancelled.",
          5);
      return;
    }

    P2ppMessage stabilizeMessage =
        new P2ppMessage(0, true, P2ppConstants.EXCHANGE_TABLE);

    // Add the sender as the first entry in the list of Peer information
    // objects.
    PeerInfo sender = ChordUtils.createPeerInfoWithAddress(context);
    stabilizeMessage.peerInfos.addElement(sender);

    // If enabled, add the contents of the predecessor list as a
    // neighbor hint to the Stabilize request. This information will be used
    // for consistency check.
    if (ChordConstants.getInstance().getBooleanProperty(2)) {
      Vector predList = ChordUtils.convertPeerTableToPeerInfos(context.getChordData()
                                                   .getRoutingTable()
                                                   .getPredecessors((Peer)null, context),
        context);
      // An empty NeighborTable hint is never added.
      if (!predList.isEmpty()) {
      stabilizeMessage.neighborTables.addElement(new NeighborTable(0,
        predList));
      }
    }

    // In order to avoid message looping when accessing our successor if our
    // pred or succ is away, pass back the id to ignore
    ChordUtils.addSelfTuningData(context, stabilizeMessage);

    // Pass the message to the routing capacity handler.
    context.getChordData().getSelfTuner().addReceivedSTRsToMessage(stabilizeMessage, firstSuccessor);

    context.setDestination(firstSuccessor);
    context.setMessageDirection(0);

    context.getChordData().getCore()
    .sendRequest(stabilizeMessage, firstSuccessor, true);

  }
}
