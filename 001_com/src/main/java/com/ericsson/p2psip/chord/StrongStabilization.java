package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PLookup;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.RequestResult;

/**
 * Detects whether the ring loops through self-lookups and, after each response, runs the usual
 * stabilization.
 */
public class StrongStabilization {

  // Whenever we send a self-lookup request, we save it's transaction-ID.
  // Only the self-lookup responses that match one of the saved ID's will
  // be processed.
  private long[] selfLookupIds;

  /** The number of saved transaction-ID's. */
  private static final int CACHE_SIZE = 5;

  /** The number of self-lookups sent so far; modulo CACHE_SIZE it gives the
      slot where the next transaction-ID should be inserted.   */
  private int lookupCount;

  public StrongStabilization()
  {
    this.selfLookupIds = new long[CACHE_SIZE];
    for (int i = 0; i < CACHE_SIZE; ++i)
    {
      selfLookupIds[i] = 0L;
    }
    this.lookupCount = 0;
  }

  public void doSelfLookup(ChordContext context) {

    context.logMessage("Entering method StrongStabilization.doSelfLookup( ).",
        6);

    ChordData chord = context.getChord();

    // A Self-Lookup request begins a new transaction, so the transaction-ID
    // should be zero.
    P2ppMessage lookupMessage = new P2ppMessage(0, true, 21);
    // Add the sender as the first entry in the list of Peer information
    // objects.
    PeerInfo sender = ChordUtils.createLocalPeerInfo(context);
    lookupMessage.attributes.addElement(sender);

    // Set the information required for address look-up.
    Peer self = chord.getNodeId();
    // The lookup is for this node's own ID; if it comes back from another peer, the ring has a
    // loop.
    lookupMessage.lookup = new PLookup(0, 1, false,
        self.getPeerId().getBytes(), null,
        context.getChord().getOverlayConfig().getBitLength());

    // The ignore header should be used if a loop is detected so that the request
    // won't be returned to the original sender.
    ChordUtils.ignore(context, lookupMessage);

    // Get the first successor and send the SelfLookup request to it.
    Peer firstSuccessor = chord.getRoutingTables().getSuccessor();

    context.setRemotePeer(firstSuccessor);
    context.setStateCode(0);

    context.logMessage("StrongStabilization.doSelfLookup( ): A "
        + "SelfLookup request will be sent.", 5);

    RequestResult result =
        chord.getScheduler().sendRequest(lookupMessage,
                                                firstSuccessor, true);

    // If the self-lookup was successfully sent, remember it's transaction-ID.
    if (result.getResultCode() == 1) {
      // For example, the sixth lookup (count 5) overwrites slot 0, so a response to the first
      // lookup is no longer accepted.
      selfLookupIds[lookupCount % CACHE_SIZE] = result.getTransactionId();
      ++lookupCount;
    }

    context.logMessage("Exiting method StrongStabilization.doSelfLookup( ).",
        6);
  }

  private boolean isCachedLookupId(long tid) {

    // Zero-filled slots also match a transaction-ID of 0.
    for (int i = 0; i < 5; ++i) {
      if (selfLookupIds[i] == tid) {
        return true;
      }
    }

    return false;
  }

  public void processSelfLookupResponse(P2ppMessage response,
      ChordContext context) {

    context.logMessage("Entering method " +
        "StrongStabilization.processSelfLookupResponse( ).",
        6);

    // Responses to lookups that were never cached or have been overwritten are ignored, so stale
    // answers cannot change on_cycle.
    if (!isCachedLookupId(response.header.getTransactionId())) {
      context.logMessage(
          "StrongStabilization.processSelfLookupResponse( ): The " +
          "transaction ID of the SelfLookup response is not present in the cache.",
          6);
      return;
    }

    short statusCode = response.header.getStatusCode();

    // Stabilization goes on after an error so that the ring keeps being repaired even when loop
    // detection fails.
    if (statusCode != 200) {
      context.logMessage("StrongStabilization.processSelfLookupResponse( ): The " +
          "self-lookup was answered with an error response: " + statusCode
          + " " + P2ppUtils.getStatusText(statusCode), 5);

      // The stabilize() procedure should still be executed.
      stabilize(context);

      context.logMessage("Exiting method " +
          "StrongStabilization.processSelfLookupResponse( ).",
          6);

      return;
    }

    ChordRoutingTable receiver = context.getChord().getRoutingTables();

    // Get the original sender.
    Peer sender = ChordUtils.getSender(response, context);

    // Compare it to the local peer-ID.
    if (sender.compareTo(context.getChord().getNodeId()) != 0) {
      // Set on_cycle to false in accordance with the "Passive Cycle detection"
      // part of the strong stabilization procedure.
      receiver.setEnabled(false);

      context.logMessage("StrongStabilization.processSelfLookupResponse( ): " +
          "WARNING: A loop was detected. Setting on_cycle to false.",
          2);

      // Record the loop event in statistics.
      context.getStatistics().recordError(20);

      context.getChord().logMessage("The self-lookup operation failed.");

    }
    else {
      receiver.setEnabled(true);

      context.logMessage("StrongStabilization.processSelfLookupResponse( ): " +
          "No loop was detected; on_cycle = true.", 5);

      context.getChord().logInfo("The self-lookup operation was successful.",
                                 toString());

    }

    // Stabilization is not run after a success here; only the error path calls stabilize().
    context.logMessage("Exiting method " +
        "StrongStabilization.processSelfLookupResponse( ): Skipping the actual "
        + "strong stabilization procedure.", 6);
  }

  /**
   * Stabilizes with the first successor first, then updates the secondary successor.
   */
  public void stabilize(ChordContext context) {

    StabilizeHandler.handleStabilizeTimeout(context);
    updateAndNotifySecondaryFirstSuccessor(context);
  }

  public void selfLookupSendError(P2ppMessage request, ChordContext context) {

    context.logMessage("Entering method " +
        "StrongStabilization.selfLookupSendError( ).", 6);

    context.logMessage("Exiting method " +
                       "StrongStabilization.selfLookupSendError( ).",
                       6);
  }

  public void selfLookupTimeout(ChordContext context) {

    context.logMessage("Entering method " +
        "StrongStabilization.selfLookupTimeout( ).", 6);

    context.logMessage("Exiting method " +
                       "StrongStabilization.selfLookupTimeout( ).",
                       6);
  }

  /**
   * Sends Update&Notify to the routing table's last peer, if there is one.
   */
  public void updateAndNotifySecondaryFirstSuccessor(ChordContext context) {

    context.logMessage("Entering method " +
        "StrongStabilization.updateAndNotifySecondaryFirstSuccessor( ).",
        6);

    Peer secondFirstSuccessor =
        context.getChord().getRoutingTables().getLastPeer();

    if (secondFirstSuccessor == null) {
      context.logMessage(
          "StrongStabilization.updateAndNotifySecondaryFirstSuccessor( ): "
          + "Secondary first successor is null, so skipping update&notify procedure.",
          5);
      return;
    }

    P2ppMessage updAndNotify = new P2ppMessage(0, true, 22);
    PeerInfo sender = ChordUtils.createLocalPeerInfo(context);
    updAndNotify.attributes.addElement(sender);

    context.setRemotePeer(secondFirstSuccessor);
    context.setStateCode(0);

    context.getChord().getScheduler().sendRequest(updAndNotify,
        secondFirstSuccessor, true);

    context.logMessage(
        "Exiting method StrongStabilization.updateAndNotifySecondaryFirstSuccessor( ).",
        6);
  }

  @Override
  public String toString() {
    return "Stabilize";
  }
}
