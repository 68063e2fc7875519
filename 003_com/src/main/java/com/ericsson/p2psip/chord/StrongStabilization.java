package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PLookup;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * A class for strong stabilization.
 * 
 */
public class StrongStabilization
{
  /**
   * Cache size
   */
  private final static int cacheSize = 5;

  /** 
   * An array whose size is 5 and contains the transaction IDs of the latest 
   * self-lookup requests.
   */
  private long[] transIDs = new long[cacheSize];

  /**
   * The number of stored transaction IDs; the next one is stored at index
   * counter modulo the cache size.
   * 
   */
  private int counter;

  /**
   * Constructor. Initializes the array containing the transaction IDs and the counter.
   * 
   */
  public StrongStabilization()
  {
    // Zero also marks an empty slot, so a response whose transaction ID is 0 matches the cache
    // before five requests have been sent.
    for (int i = 0; i < cacheSize; i++)
    {
      transIDs[i] = 0;
    }
    counter = 0;
  }

  /**
   * Initiates the self-lookup procedure, i.e. constructs and sends a self-lookup request.
   * 
   * @param context
   */
  public void doSelfLookup(ChordStateContext context)
  {
    context.log("Entering method StrongStabilization.doSelfLookup( ).",
        6);
    ChordData data = context.getChordData();

    // Construct the request message
    P2ppMessage selfLookup = new P2ppMessage(
        0, 
        true,
        P2ppConstants.SELF_LOOKUP);

    // Add SenderPeerInfo
    PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context);
    selfLookup.peerInfos.addElement(pi);

    // Add PLookup
    Peer peerToFind = data.getLocalPeerData();
    // The looked-up ID is this node's own peer ID, so on a consistent ring the request should come
    // back to this node, and processSelfLookupResponse compares the responder with itself.
    selfLookup.pLookup = new PLookup(
        0, 
        1, 
        false,
        peerToFind.getPeerID().getBytes(), 
        null, 
        context.getChordData().getOverlayData().getHashAlgorithmLength());

    // add self-tuning data
    ChordUtils.addSelfTuningData(context, selfLookup);
    
    // Determine the destination
    Peer target = data.getRoutingTable().getSuccessor();
    
    // Send the request to the destination
    context.setDestination(target);
    context.setMessageDirection(0);
    
    context.log("StrongStabilization.doSelfLookup( ): A SelfLookup request "
        + "will be sent.", 5);
    SendResult sr = context.getChordData().getCore().sendRequest(selfLookup, target,
        true);

    // Only a send result of 1 stores the transaction ID. Any other result leaves the cache
    // unchanged, so a response to that request is later ignored.
    if (sr.getResult() == 1)
    {
      // save the transaction ID in a cache in order to process only 
      // responses to the self-lookup requests sent by this node
      transIDs[counter % cacheSize] = sr.getTransactionID();
      // The counter keeps growing while the slot index wraps, so the five newest IDs are kept and
      // the oldest is overwritten. After int overflow the modulo turns negative and the array
      // index throws.
      counter++;
    }

    context.log("Exiting method StrongStabilization.doSelfLookup( ).",
        6);
  }

  /**
   * Checks if the transaction ID of a self-lookup response is present in the cache.
   * 
   * @param transactionID
   * @return true if the transaction ID is present
   */
  private boolean isIDPresentInCache(long transactionID)
  {
    for (int i = 0; i < cacheSize; i++)
    {
      if (transIDs[i] == transactionID)
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Processes a response to the self-lookup. If the response contains an 
   * error code, start the update-and-notify procedure to the secondary first 
   * successor. Otherwise, sets the on-cycle flag depending on whether a loop
   * was detected.
   * 
   * @param response the response to the self-lookup
   * @param context
   */
  public void processSelfLookupResponse(P2ppMessage response,
      ChordStateContext context)
  {
    context.log("Entering method StrongStabilization.processSelfLookupResponse( ).",
        6);
    long transactionID = response.commonHeader.transactionId();

    // Responses whose ID is not among the five most recent self-lookups are dropped, including
    // answers to older requests that have been evicted.
    if (!isIDPresentInCache(transactionID))
    {
      // We are not interested in the response, since it does not match to a
      // self-lookup request sent by this node.
      context
          .log(
              "StrongStabilization.processSelfLookupResponse( ): The "
                  + "transaction ID of the SelfLookup response is not present "
                  + "in the cache.",
              6);
      return;
    }
    
    int respCode = response.commonHeader.responseCode();    
    // Any response code other than 200 skips the loop check and starts update-and-notify, so
    // on_cycle keeps its previous value.
    if (respCode != P2ppConstants.OK)
    {
      /*
       * If an error response is received, start update-and-notify procedure.
       */
      context.log(
              "StrongStabilization.processSelfLookupResponse( ): The "
                  + "self-lookup was answered with an error response: " 
                  + respCode + " " + P2ppUtils.getRespReasonPhrase(respCode), 
              5);
   
      startUpdateAndNotifyProcedure(context);
      
      context.log("Exiting method StrongStabilization.processSelfLookupResponse( ).",
          6);
      return;
    }

    ChordRoutingTable crt = context.getChordData().getRoutingTable();
    Peer responder = ChordUtils.getSender(response, context);
    Peer me = context.getChordData().getLocalPeerData();

    // A different peer answering a lookup for this node's own ID means the ring contains a loop
    // that skips this node.
    if (responder.compareTo(me) != 0)
    {
      // Responder != me
      // set on-cycle to false and notify ChordData
      crt.setOnCycle(false);
      context
          .log(
              "StrongStabilization.processSelfLookupResponse( ): WARNING: A "
                  + "loop was detected. Setting on_cycle to false.",
              2);
      context.getMeasurementData().incrementCounter(
          20);
      context.getChordData().showText("The self-lookup operation failed.");
    }
    else
    {
      // Responder == me
      // set on-cycle to true and notify ChordData
      crt.setOnCycle(true);
      context.log(
          "StrongStabilization.processSelfLookupResponse( ): No loop was "
              + "detected; on_cycle = true.", 5);
      context.getChordData().showText("The self-lookup operation was successful.",
          this.toString());
    }
       
    context.log("Exiting method StrongStabilization.processSelfLookupResponse( ): "
        + "Skipping the actual strong stabilization procedure.",
        6);
  }

  /**
   * This method starts the "update-and-notify" procedure, i.e. it starts the 
   * weak stabilization procedure in order to make sure that this node's first 
   * successor knows about its predecessor, and sends a GetPredecessor^r
   * to this node's secondary first successor.
   * 
   * @param context
   */
  public void startUpdateAndNotifyProcedure(ChordStateContext context)
  {
    // make sure that the node's direct neighbors know about it:
    // update the successor's predecessor list and notify the first predecessor
    WeakStabilization.initiateWeakStabilization(context);
    
    // update, notify and secondary stabilize
    sendGetPredecessorToSecondaryFirstSuccessor(context);
  }

  /**
   * This method currently does nothing.
   * 
   * @param SelfLookup
   * @param context
   */
  public void selfLookupSendError(P2ppMessage SelfLookup,
      ChordStateContext context)
  {
    context.log("Entering method StrongStabilization.selfLookupSendError( ).",
        6);

    // Nothing to be done here, just wait for timeout

    context.log("Exiting method StrongStabilization.selfLookupSendError( ).",
        6);
  }

  /**
   * This method is called if the timer, which was set when a self-lookup 
   * request was sent, elapsed before a response arrived. Does nothing.
   * 
   * @param context
   */
  public void selfLookupTimeout(ChordStateContext context)
  {
    context.log("Entering method StrongStabilization.selfLookupTimeout( ).",
        6);

    context.log("Exiting method StrongStabilization.selfLookupTimeout( ).",
        6);
  }

  /**
   * This method sends a GetPredecessor^r to this node's secondary first
   * successor to get the latter's back pointer.
   * 
   * @param context
   */
  public void sendGetPredecessorToSecondaryFirstSuccessor(
      ChordStateContext context)
  {
    context.log(
        "Entering method StrongStabilization.updateAndNotifySecondaryFirstSuccessor( ).",
        6);

    // Get secondary first successor
    Peer successor = context.getChordData().getRoutingTable()
        .getSecondaryFirstSuccessor();
    
    // Right after joining there may be no secondary first successor yet; then only the weak
    // stabilization part of update-and-notify runs.
    if (successor == null)
    {
      context
          .log(
              "StrongStabilization.updateAndNotifySecondaryFirstSuccessor( ): "
                  + "Secondary first successor is null, so skipping update&notify "
                  + "procedure.", 5);
      return;
    }

    // Construct the request message
    P2ppMessage getPredecessor = new P2ppMessage(
        0, 
        true,
        P2ppConstants.GET_PREDECESSOR);

    // Add SenderPeerInfo
    PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context);
    getPredecessor.peerInfos.addElement(pi);

    // Send the request to the destination
    context.setDestination(successor);
    context.setMessageDirection(0);
    context.getChordData().getCore().sendRequest(getPredecessor, successor, true);

    context.log(
        "Exiting method StrongStabilization.updateAndNotifySecondaryFirstSuccessor( ).",
        6);
  }
  
  @Override
  public String toString()
  {
    return "Stabilize";
  }
}
