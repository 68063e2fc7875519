package com.ericsson.p2psip.chord;

import com.ericsson.jiam.SrvDscStats;
import com.ericsson.p2psip.ITunnelResultReceiver;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.Payload;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DictionaryRecord;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

/**
 * Contains methods used to handle responses received by Chord and to send
 * tunnel requests.
 */
public abstract class ChordResponses {

  /**
   * Invoked when a remote P2PP ReDirGet response is received. On success the
   * dictionary entries from the response are handed to the MessageSender,
   * otherwise the MessageSender is informed about the failure.
   * 
   * @param receivedMsg - the ReDirGet response that was received.
   */
  public static void handleRedirGetResponse(P2ppMessage receivedMsg, 
                                            StateContext aContext,
                                            String lookupID) {
    P2pSipLogger logger = P2pSipLogger.getInstance("LookupUtils");
    ChordData chord = aContext.getChord();
    String errMsg = "LookupUtils.handleRedirGetResponse( ).";
    logger.enter(errMsg);
    short responseCode = receivedMsg.commonHeader.responseCode();
    if (responseCode == P2ppConstants.OK) {
      //get the DictionaryRecordObject located in the msg
      DictionaryRecord dictionary;
      // Only the first resource object of a 200 response is read; an empty vector makes
      // firstElement throw, which handleLookupResponse catches and logs.
      ResourceObject resObj = (ResourceObject) receivedMsg.resourceObjects.firstElement();
      //get the DictionaryRecordObject
      dictionary = (DictionaryRecord)resObj.getResourceRecordObj(chord.getOverlayData().getHashAlgorithmLength());
      //normal Response: handle each RedirGet response in MessageSender
      chord.getRedir().getSucceeded(lookupID, 
                                       dictionary.getEntries(), "<empty>");
    } else {
      // A 404 is passed to the MessageSender as flag 6; every other non-200 code is passed as flag
      // 4.
      int resultFlag;
      if (responseCode == P2ppConstants.RESPONSE_CODE_NOT_FOUND) {
        resultFlag = 6;
      } else {
        resultFlag = 4;
      }
      chord.getRedir().getFailed(lookupID, resultFlag, "<empty>");
    }
    SrvDscStats.getInstance().incrementCounter(25);
    errMsg = "LookupUtils.handleRedirGetResponse( ).";
    logger.exit(errMsg);
  }
  
  public static void handleLookupResponse(P2ppMessage receivedMsg, 
      StateContext aContext, PendingLookupTable lookupTransactions) {
    P2pSipLogger logger = P2pSipLogger.getInstance("LookupUtils");
    ChordData chord = aContext.getChord();
    String errMsg = "Entering method LookupUtils.handleLookupResponse( ).";
    logger.log(errMsg, 5);
    LookupResult lookupResult;
    final boolean printName = chord.getConfigData().getBooleanProperty("useResNameInLookups");
    short responseCode = receivedMsg.commonHeader.responseCode();
    final Long transactionID = new Long(receivedMsg.commonHeader.transactionId());
    PendingLookup bc = null;
    //find the pending lookup by its P2PP transaction ID
    if (!lookupTransactions.isEmpty()) {
    
      // The pending lookup is looked up by the P2PP transaction ID of this response; an unknown ID
      // ends handling here without notifying any listener.
      bc = (PendingLookup)lookupTransactions.get(transactionID.longValue());
      if (bc == null) {
        logger.warning("LookupUtils.handleLookupResponse( ): WARNING: could not " +
                      "find the P2PP transaction ID of the LookupObject " +  
                      "response from the pendingLookups table!");
        SrvDscStats.getInstance().incrementCounter(31);
        return;
      }

      errMsg = "LookupUtils.handleLookupResponse( ): Removing the " +
               "transactionID from the 'pending lookups' table, the size " +
               "of which is " + lookupTransactions.size();    
      logger.info(errMsg);
    
      // The entry is removed before the result is delivered, so a second response with the same
      // transaction ID is treated as unknown.
      lookupTransactions.remove(transactionID.longValue());
    }

    //no pending lookup matches this response
    if (bc == null) {
      return;
    }
    
    //stores the lookup ID given by the application
    String vspaceLookupID = bc.getID();
    errMsg = "LookupUtils.handleLookupResponse( ): The kind-ID is "        + 
             ResourceRecord.kindToStr(bc.getKindID());
    logger.info(errMsg);
    // Kind 4 responses go to the MessageSender through handleRedirGetResponse and never reach the
    // lookup listener or fireLookupResult.
    if (bc.getKindID() == 4) {
      //the ReDir lookup was either successful or not; in either case the 
      //message sender is informed
      try {
        handleRedirGetResponse(receivedMsg, aContext, vspaceLookupID);
      } catch (Exception e) {
        errMsg = "LookupUtils.handleLookupResponse( ): An Exception " +
                 "was caught: " + e.toString();
        logger.error(errMsg);
        e.printStackTrace();
        return;
      }
      return;
    }
    // Every non-200 code, 404 included, yields a failure result; only a 200 response is parsed for
    // resource records.
    if (responseCode != P2ppConstants.OK) {
      //everything else except REDIR_GET responses are handled here      
      lookupResult = buildFailureResult(responseCode, printName, chord, logger);
    } else {
      lookupResult = buildLookupResult(receivedMsg, printName, logger, chord);
    }
    lookupResult.setLookupID(vspaceLookupID);
    // A listener stored with the pending lookup gets the result directly; without one the result
    // is fired to ChordData's general lookup listeners.
    if (bc.getLookupResultReceiver() == null) {
      chord.informApplication(lookupResult);
    } else {
      bc.getLookupResultReceiver().receiveLookupResult(lookupResult);
    }
    errMsg = "Exiting method LookupUtils.handleLookupResponse( ): size " +
             "of the 'pending lookups' table: " + lookupTransactions.size();
    logger.log(errMsg, 5);
  }
  
  
  /**
   * Builds an object containing the result of the lookup. Used if the response
   * has a 200 response code.
   * 
   * @param receivedMsg - the response detailing the lookup result.
   * @param printName   - if true, a meaningful name corresponding to the 
   *                      resource/peer ID being looked up will be printed
   * @param logger      - the current P2pSipLogger instance
   * @param chord       - the current ChordData instance
   * 
   * @return a container with the result of the lookup
   */
  private static LookupResult buildLookupResult(P2ppMessage receivedMsg,
                                                boolean printName, 
                                                P2pSipLogger logger,
                                                ChordData chord) {
    LookupResult lookupResult;
    short responseCode = receivedMsg.commonHeader.responseCode();
    // A 200 response with no resource objects still returns a result, built with flag 12, success
    // false and kind -1.
    if (receivedMsg.resourceObjects == null || 
        receivedMsg.resourceObjects.isEmpty()) {
      logger.log("LookupUtils.lookupResponseReceived( ): WARNING: The " +
                    "LookupObject response does not contain any resource " +
                    "objects!", 2);
      lookupResult = new LookupResult(null, 
                                      12,
                                      false, null,
                                      -1);
    } else {
      ResourceObject resObj = (ResourceObject) receivedMsg.resourceObjects.firstElement();
      ResourceRecord resRecord = resObj.getResourceRecordObj(chord.getOverlayData().getHashAlgorithmLength());
      // The record is turned into a string only when the log level is 4 or higher, so the cost is
      // skipped at lower levels.
      if (logger.checkLevel() >= 4) {
        String errorStr =
      "LookupUtils.lookupResponseReceived( ): A resource record was " +
      "received as an answer to a LookupObject request:\n" +
      resRecord.toString();
        logger.info(errorStr);
      }
      // Contact records carry an endpoint and a peer ID; any other record type is returned as raw
      // data bytes with its kind ID.
      if (resRecord instanceof ContactRecord) {
        ContactRecord c = (ContactRecord)resRecord;
        if (printName) {
          chord.showHighlightedText("Result of lookup '" +
                  ChordUtils.getUnhashedResIDFromLookupObj(receivedMsg) + 
                  "' (remote): " + 
                  c.getIpEndpoint().toStringWithoutTransport(),
                  "LookupUtils");
        } else {
          chord.showInfo("Result of a lookup (remote answer): " + 
                  c.getIpEndpoint().toStringWithoutTransport(), 
                  "LookupUtils");
        }
        lookupResult = new LookupResult(c.getIpEndpoint(), 
            6,
            true, c.getPeerID().getBytes(),
            c.getKindID());
        lookupResult.setResponseCode(responseCode);
        // The HIT is derived from the peer ID only when the "useHIP" property is set; otherwise it
        // is left unset.
        if (chord.getConfigData().getBooleanProperty("useHIP")) {
          lookupResult.setHit(c.getPeerID().peerIDToHit().getBytes());
        }
      } else {
        //a data structure was stored in DHT
        lookupResult = new LookupResult();
        lookupResult.setData(resRecord.getBytes());
        lookupResult.setKindID(resRecord.getKindID());
      }
    }
    return lookupResult;
  }
  
  /**
   * Builds an object containing the results of a failed lookup. It is used 
   * if the response received has a response code other than 200.
   * 
   * @param responseCode - the response code that signals the failure
   * @param printName   - if true, a meaningful name corresponding to the 
   *                      resource/peer ID being looked up will be printed    
   * @param chord       - the current ChordData instance
   * @param logger      - the current P2pSipLogger instance   
   * 
   * @return a container with the result of the lookup
   */
  private static LookupResult buildFailureResult(int responseCode, 
                                                 boolean printName, 
                                                 ChordData chord,
                                                 P2pSipLogger logger) {
    LookupResult lookupResult;
    String statusMsg = "" + responseCode + " " + 
                       P2ppUtils.getRespReasonPhrase(responseCode);
    logLookupFailure(statusMsg, responseCode, printName, chord, logger);
    int resultFlag;
    // A 404 maps to flag 21; every other failure code maps to flag 9.
    if (responseCode == P2ppConstants.RESPONSE_CODE_NOT_FOUND) {
      resultFlag = 21;
    } else {
      resultFlag = 9;
    }
    lookupResult = new LookupResult(null, resultFlag, false,
                                    null, -1);
    // Codes 490, 491 and 493 are reported to the OverlayUpdater, and the result is marked so the
    // lookup can be retried.
    if (responseCode == P2ppConstants.RESPONSE_CODE_REJECTED_JOINING ||
        responseCode == P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE ||
        responseCode == P2ppConstants.RESPONSE_CODE_REJECTED_STATE) {
      chord.getMeasurementData().incrementCounter(23);
      lookupResult.shouldLookupBeRetried(true);
    }
    lookupResult.setResponseCode(responseCode);
    lookupResult.setInfo(statusMsg);//<StatusCode> <ResponseText>
    return lookupResult;
  }
  
  /**
   * Logs a message detailing a lookup failure.
   * 
   * @param statusMsg - the message containing the failure code of the response
   * @param responseCode - the response code, shown to the user
   * @param printName - if true, a meaningful name corresponding to the 
   *                      resource/peer ID being looked up will be printed
   * @param chord       - the current ChordData instance   
   * @param logger      - the current P2pSipLogger instance
   */
  private static void logLookupFailure(String statusMsg, 
                                       int responseCode, 
                                       boolean printName,
                                       ChordData chord, P2pSipLogger logger) {
    // In simulation mode failures are neither logged nor shown, so large runs do not flood the
    // output.
    if (chord.getConfigData().isSimulation()) {
      //do not log excessively
      return;
    }
    String errorStr = "LookupUtils.lookupResponseReceived( ): " +
    "The resource was not found, a " + statusMsg + 
    " response was returned.";
    logger.log(errorStr, 4);
    if (responseCode == P2ppConstants.RESPONSE_CODE_NOT_FOUND && printName) {
      chord.showInfo("LookupObject response: " + responseCode + 
      " (user offline)", "LookupUtils");
    } else {
      chord.showInfo("LookupObject response: " + statusMsg, "LookupUtils");
    }
  }
  
  /**
   * Invoked when a remote P2PP Publish response is received. The listener 
   * of the pending Publish is informed about its result.
   * 
   * @param receivedMsg - the P2PP Publish response that was received. It 
   *                      is not carrying any Resource Objects.
   */
  public static void handlePublishResponse(P2ppMessage receivedMsg, 
                                    StateContext aContext, 
                                    PendingLookupTable pendingPublishTable) {
    final Long transactionID = 
      new Long(receivedMsg.commonHeader.transactionId());
      
    PendingTask task = null;
    ChordData chord = aContext.getChord();
    P2pSipLogger logger = aContext.getLogger();
    String errorStr;
    
    // An empty table skips the listener call, leaving task null, so the kind 4 branch below is
    // skipped as well.
    if (!pendingPublishTable.isEmpty()) {
    
      task = pendingPublishTable.get(transactionID.longValue());
      if (task == null) {
        errorStr = "Chord.publishResponseReceived( ): WARNING: could not " +
                   "find the P2PP transaction ID of the Publish response " +  
                   "from the pendingLookups table!";
        logger.info(errorStr);
        return;
      } else if (!(task instanceof PendingPublish)) {
        throw new ClassCastException("Chord.publishResponseReceived( ): " +
                  "received a Publish response but the PendingTask instance " +
                  "is of wrong type: " + task.getClass() + ", put-ID: " +
                  task.getID() + ", size of pendingTaskTable:" + " " +
                  pendingPublishTable.size());
      }
      
    
      PendingPublish publishTask = (PendingPublish)task;
  
      //inform the original issuer of the Publish
      short responseCode = 
        receivedMsg.getCommonHeader().getResponseCode();
      int result; 
      // Listeners get 0 for a 200 response and 1 for any other code; the raw code is passed along
      // as well.
      if (responseCode == P2ppConstants.OK) {
        result = 0;
      } else {
        result = 1;
      }
      publishTask.getResultReceiver().receivePublishResult(publishTask.getID(), 
                                           result, responseCode);
      // The pending entry is removed only after the listener call, so an exception from the
      // listener leaves it in the table.
      pendingPublishTable.remove(transactionID.longValue());
    }
    
    //for a Publish of kind 4 the message sender is informed whether the
    //remote peer confirmed the write
    if (task != null && 
        ((PendingPublish)task).getKindID() == 4) {
          
      PendingPublish publishTask = (PendingPublish)task;
          
      String vspaceLookupID = publishTask.getID();
      short responseCode = receivedMsg.commonHeader.responseCode();
      try {
        if (responseCode == P2ppConstants.OK) {
          chord.getRedir().putSucceeded(vspaceLookupID);
        } else {
          chord.getRedir().putFailed(vspaceLookupID, 4);
        }
        SrvDscStats.getInstance().incrementCounter(23);
      } catch (Exception e) {
        errorStr = "Chord.publishResponseReceived( ): An Exception " +
                 "was caught: " + e.toString();
        logger.error(errorStr);
        e.printStackTrace();
        return;
      }
    }
  }

  /**
   * Invoked when a remote P2PP Remove response is received. The listener 
   * of the pending Remove is informed about its result.
   * 
   * @param receivedMsg - the P2PP Remove response that was received. It 
   *                      is not carrying any Resource Objects.
   */
  public static void handleRemoveResponse(P2ppMessage receivedMsg, 
                               StateContext aContext, 
                               PendingLookupTable pendingRemoveTable) {
    final Long transactionID = 
      new Long(receivedMsg.commonHeader.transactionId());
      
    PendingTask task = null;
    aContext.getChord();
    P2pSipLogger logger = aContext.getLogger();
    String errorStr;
    
    // An empty table means no Remove is pending, so the response is ignored.
    if (!pendingRemoveTable.isEmpty()) {
    
      task = pendingRemoveTable.get(transactionID.longValue());
      if (task == null) {
        errorStr = "LookupUtils.handleRemoveResponse( ): WARNING: could not " +
                   "find the P2PP transaction ID of the Publish response " +  
                   "from the pendingLookups table!";
        logger.info(errorStr);
        return;
      } else if (!(task instanceof PendingRemove)) {
        throw new ClassCastException("LookupUtils.handleRemoveResponse( ): " +
                  "received a Publish response but the PendingTask instance " +
                  "is of wrong type: " + task.getClass() + ", put-ID: " +
                  task.getID() + ", size of pendingTaskTable:" + " " +
                  pendingRemoveTable.size());
      }
      
    
      PendingRemove removeTask = (PendingRemove)task;
  
      //inform the original issuer of the Remove
      short responseCode = 
        receivedMsg.getCommonHeader().getResponseCode();
      int result; 
      if (responseCode == P2ppConstants.OK) {
        result = 0;
      } else {
        result = 1;
      }
      removeTask.getResultReceiver().receiveRemoveResult(removeTask.getID(), 
                                         result, responseCode);
      pendingRemoveTable.remove(transactionID.longValue());
    }
  }

  public static void handleMultihopPingResponse(P2ppMessage receivedMsg,
    PendingLookupTable pendingPingTable, StateContext aContext) {
    final Long transactionID =
      new Long(receivedMsg.commonHeader.transactionId());

    PendingPing task = null;
    P2pSipLogger logger = aContext.getLogger();
    String errorStr;

    if (!pendingPingTable.isEmpty()) {

      task = (PendingPing)pendingPingTable.get(transactionID.longValue());
      if (task == null) {
        errorStr = "Chord.multihopPingResponseReceived( ): WARNING: could not " +
                   "find the P2PP transaction ID of the Publish response " +
                   "from the pendingLookups table!";
        logger.info(errorStr);
        return;
      }


      // The ping is removed before its listener runs, so a listener exception cannot leave a stale
      // entry.
      pendingPingTable.remove(transactionID.longValue());


      //inform the original issuer of the Ping
      String pingID = task.getID();
      int result;
      if (receivedMsg.getCommonHeader().getResponseCode() == P2ppConstants.OK) {
        result = 0;
      } else {
        result = 1;
      }
      task.getResultReceiver().receivePingResult(pingID, result);
    }
  }

  public static void handleTunnelResponse(P2ppMessage receivedMsg,
      PendingLookupTable pendingTunnelTable, StateContext aContext) {
    final Long transactionID =
      new Long(receivedMsg.commonHeader.transactionId());

    PendingTunnel task = null;
    P2pSipLogger logger = aContext.getLogger();
    String errorStr;

    if (!pendingTunnelTable.isEmpty()) {

      task = (PendingTunnel)pendingTunnelTable.get(transactionID.longValue());
      if (task == null) {
        errorStr = "Chord.tunnelResponseReceived( ): WARNING: could not " +
                   "find the P2PP transaction ID of the Tunnel response " +
                   "from the pendingLookups table!";
        logger.info(errorStr);
        return;
      }


      // The entry is removed before the listener is notified, as with pings.
      pendingTunnelTable.remove(transactionID.longValue());


      //inform the original issuer of the Tunnel
      String pingID = task.getID();
      int result;
      if (receivedMsg.getCommonHeader().getResponseCode() == P2ppConstants.OK) {
        result = 0;
      } else {
        result = 1;
      }

      byte[] data = null;
      // A response without a payload gives the listener null data, not an empty array.
      if (receivedMsg.getPayload() != null) {
        data = receivedMsg.getPayload().getBytes();
      }

      task.getResultReceiver().receiveTunnelResult(pingID, result, data,
          receivedMsg.getCommonHeader().getResponseCode());
    }
  }

  /**
   * Sends a Tunnel request carrying the given data to the first peer of the
   * <code>destList</code> argument. If the list has a second element, it is
   * added to the message as a further peer info.
   *
   * @param destList - a list of Peer-IDs (byte arrays). If a null or empty list
   *                   is passed, an exception is thrown.
   *
   * @param chord - the current ChordData instance. Used to retrieve the transport
   *                and send the tunnel.
   *
   * @param logger - the current P2pSipLogger instance
   *
   * @param tunnelID - the identifier of this tunnel, passed back to the listener
   *
   * @param listener - the listener who will be notified when the result of the Tunnel
   *                   is available
   *
   * @param tunnelTransactions - the table in which the pending tunnel is stored
   *                             under the transaction ID of the sent request
   *
   * @param data - the data that will be put in the Payload section of the
   *               P2PP message.
   */
  public static void sendTunnel(Vector destList, ChordData chord, P2pSipLogger logger,
                                String tunnelID, ITunnelResultReceiver listener,
                                PendingLookupTable tunnelTransactions, byte[] data) {
    // At least one destination is required because the first entry picks the next hop.
    if (destList == null || destList.isEmpty()) {
      throw new IllegalArgumentException("Chord.tunnel( ): " +
                "Argument destList is NULL or empty!");
    }
    P2ppMessage msg;
    // The whole send, including registering the pending tunnel, runs under the chord lock, so the
    // entry is stored before another thread holding the lock can process the response.
    synchronized(chord.getLock()) {
      ChordStateContext aContext = new ChordStateContext(chord, logger);
      byte[] firstHop = (byte[]) destList.firstElement();
      PeerID firstHopID = new PeerID(firstHop);
      Peer firstHopPeer = chord.getRoutingTable().findRemotePeerResponsibleFor(firstHopID, aContext,
              P2ppConstants.TUNNEL);
      msg = new P2ppMessage(0,  true, P2ppConstants.TUNNEL);
      PeerInfo selfPeerInfo = ChordUtils.createPeerInfoWithAddress(aContext);
      msg.peerInfos.addElement(selfPeerInfo);
      // The second peer info uses the first hop's ID length, so both destination IDs are expected
      // to have the same length.
      int peerIDLength = firstHopID.getBytes().length;
      PeerInfo firstPeerInfo = new PeerInfo(0,
                                       peerIDLength, firstHopID.getBytes(),
                                       (short)peerIDLength);
      msg.peerInfos.addElement(firstPeerInfo);
      if (destList.size() > 1) {
        byte[] secondHop = (byte[]) destList.elementAt(1);
        PeerInfo secondPeerInfo = new PeerInfo(0,
                                         peerIDLength, secondHop,
                                         (short)peerIDLength);
        msg.peerInfos.addElement(secondPeerInfo);
      }
      msg.setPayload(new Payload(1, data));
      aContext.setDestination(firstHopPeer);
      aContext.setMessageDirection(0);
      SendResult sendResult = chord.getCore().sendRequest(msg, firstHopPeer,
                                                         true);
      PendingTunnel pendingTask = new PendingTunnel(tunnelID, listener);
      // The tunnel is registered under the transaction ID chosen by the transport, which is how
      // handleTunnelResponse finds it.
      tunnelTransactions.put(sendResult.getTransactionID(), pendingTask);
    }
  }

  public static byte[] handleTunneledData(P2ppMessage receivedMsg, StateContext aContext) {
    P2pSipLogger logger = aContext.getLogger();
    ChordData chord = aContext.getChord();
    Vector peerInfos = receivedMsg.peerInfos;
    byte[] tunnelData = receivedMsg.getPayload().getData();
    // The first peer info is taken as the committer and the second as the sender, so fewer than
    // two peer infos makes elementAt throw.
    byte[] committerID = ((PeerInfo)peerInfos.firstElement()).getPeerID();
    logger.info("LookupUtils.tunneledDataReceived( ): " +
                  tunnelData.length + " bytes received.");
    byte[] senderID = ((PeerInfo)peerInfos.elementAt(1)).getPeerID();
    byte[] snrID = null;
    byte[] response;
    // A third peer info, if present, replaces the sender as the peer passed to the transport
    // handler.
    if (peerInfos.size() > 2) {
      snrID = ((PeerInfo)peerInfos.elementAt(2)).getPeerID();
      response = chord.getAppProxy().tunneledDataReceived(tunnelData, committerID, snrID);
    } else {
      response = chord.getAppProxy().tunneledDataReceived(tunnelData, committerID, senderID);
    }
    return response;
  }
  
}
