package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.NeighborTable;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

/**
 * A class that provides one static method for the execution of the weak 
 * stabilization algorithm. This class is used by class StrongStabilization, too.
 * 
 */
public abstract class WeakStabilization
{
  /**
   * Initiates the weak stabilization algorithm, i.e., constructs and sends an 
   * ExchangeTable request.
   * 
   * @param context The FSM's context.
   */
  public static void initiateWeakStabilization(ChordStateContext context)
  {
    // Get current first successor
    Peer successor = context.getChordData().getRoutingTable().getSuccessor();

    // Without a successor there is no one to send ExchangeTable to, so this stabilization cycle
    // ends and nothing is sent.
    if (successor == null)
    {
      context
          .log(
              "ChordStateActive.handleStabilizeTimeout( ): Successor is NULL, "
                  + "so this stabilize() cycle will be cancelled.",
              5);
      return;
    }

    // Construct the ExchangeTable request
    P2ppMessage exchangeTable = new P2ppMessage(
        0, 
        true,
        P2ppConstants.EXCHANGE_TABLE);

    // Add SenderPeerInfo
    PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context);
    exchangeTable.peerInfos.addElement(pi);

    if (ChordConstants.getInstance().getBooleanProperty(2))
    {
      // Add NeighborTable to the request
      Vector predecessors = context.getChordData()
          .getRoutingTable().getPredecessors(null, context);
      Vector predecessorPeerInfos = ChordUtils.convertPeerTableToPeerInfos(
          predecessors, context);
      // The NeighborTable is added only when it has entries, so an empty predecessor list leaves
      // it out of the request.
      if (!predecessorPeerInfos.isEmpty())
      {
        exchangeTable.neighborTables.addElement(
            new NeighborTable(0, predecessorPeerInfos));
      }
    }

    // add self-tuning data
    ChordUtils.addSelfTuningData(context, exchangeTable);
    context.getChordData().getSelfTuner()
        .addReceivedSTRsToMessage(exchangeTable, successor);

    context.setDestination(successor);
    context.setMessageDirection(0);
    context.getChordData().getCore().sendRequest(exchangeTable, successor, true);
  }
}
