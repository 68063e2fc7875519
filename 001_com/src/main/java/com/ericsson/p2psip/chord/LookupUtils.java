package com.ericsson.p2psip.chord;

import com.ericsson.jiam.Reporter;
import com.ericsson.p2psip.DataListener;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.message.Payload;
import com.ericsson.p2psip.message.ResourceObject;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DictionaryRecord;
import com.ericsson.p2psip.util.MessageInfo;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

/**
 * Static handlers for responses to requests whose transaction IDs were registered in a
 * pending-lookups table; each handler looks its entry up by transaction ID and removes it.
 */
public abstract class LookupUtils {

  /**
   * Handles the LookupObject response to a redirected GET request and
   * completes the request on the dispatcher.
   */
  public static void handleRedirGetResponse(P2ppMessage resp, ChordContext context, String id) {
    Log log = Log.create("LookupUtils");
    ChordData chord = context.getChord();
    log.logMethodEntry("LookupUtils.handleRedirGetResponse( ).");

    short statusCode = resp.header.getStatusCode();
    if (statusCode == 200) {
      // Only the first resource object is read; a 200 response is assumed to carry at least one,
      // or firstElement throws.
      ResourceObject ro = ((ResourceObject)resp.resources.firstElement());
      DictionaryRecord dictionaryRecord = (DictionaryRecord)
        ro.toResource(chord.getOverlayConfig().getOverlayType());
      chord.getDispatcher().completeWithResult(id, dictionaryRecord.getEntries(), "<empty>");
    }
    else {
      // Maps the response status onto a dispatcher result code: 404 gives 6, any other non-200
      // status gives 4.
      int code = 0;
      if (statusCode == 404) {
        code = 6;
      }
      else {
        code = 4;
      }
      chord.getDispatcher().completeWithResult(id, code, "<empty>");
    }

    Reporter.getInstance().report(25);
    log.logMethodExit("LookupUtils.handleRedirGetResponse( ).");
  }

  public static void handleLookupResponse(P2ppMessage resp, ChordContext context, EndpointTable pendingLookupTable) {
    Log log = Log.create("LookupUtils");
    ChordData chord = context.getChord();
    log.logMessage("Entering method LookupUtils.handleLookupResponse( ).", 5);

    // When set, the lookup target is logged through logSecret rather than logInfo, and a 404 is
    // reported as the user being offline.
    boolean hasHashedUserId = chord.getConfig().getBoolean("useResNameInLookups");

    short statusCode = resp.header.getStatusCode();

    //Get the P2PP transaction ID of the Lookup Response
    Long tranxID = new Long(resp.header.getTransactionId());
    
    HandlerEndpoint handlerEndpoint = null;
    // With an empty table no entry can match, so the response is dropped silently at the null
    // check below, without the warning or report.
    if (pendingLookupTable.isEmpty() == false) {

      //get the pending lookup for this P2PP transaction ID
      handlerEndpoint = (HandlerEndpoint) pendingLookupTable.get(tranxID.longValue());
      if (handlerEndpoint == null) {
        log.warning("LookupUtils.handleLookupResponse( ): WARNING: could not find the P2PP transaction ID of the LookupObject response from the pendingLookups table!");
        Reporter.getInstance().report(31);
        return;
      }

      //free the "pending lookups" table entry
      log.info(new StringBuffer( ).append("LookupUtils.handleLookupResponse( ): Removing the transactionID from ")
        .append("the 'pending lookups' table, the size of which is ")
        .append(pendingLookupTable.size( ))
        .toString( ));
      // The entry is removed before the result is delivered, so a duplicate response for the same
      // transaction finds nothing and is dropped.
      pendingLookupTable.remove(tranxID.longValue( ));
    }

    //no pending lookup matches this response
    if (handlerEndpoint == null) {
      return;
    }
    String id = handlerEndpoint.getName();
    log.debug("LookupUtils.handleLookupResponse( ): The kind-ID is " + ResourceRecord.kindToName(handlerEndpoint.getPort()));

    //check the type of lookup: get redirection or normal resource lookup
    if (handlerEndpoint.getPort() == 4) {
      // Exceptions from the redirected GET path are logged and swallowed, so one bad response does
      // not propagate to the caller.
      try {
        handleRedirGetResponse(resp, context, id);
      }
      catch (Exception e) {
        log.error("LookupUtils.handleLookupResponse( ): An Exception was caught: " + e.toString( ));
        e.printStackTrace( );
      }
      return;
    }

    MessageInfo message = null;

    if (statusCode != 200) {
      message = buildErrorResult(statusCode, hasHashedUserId, chord, log);
    }
    else {
      message = buildLookupResult(resp, hasHashedUserId, log, chord);
    }

    // The tag carries the endpoint name so the receiver can match the result to its request.
    message.setTag(id);
    // With no handler on the endpoint, the result goes out through chord.sendMessage instead.
    if (handlerEndpoint.getHandler() == null) {
      chord.sendMessage(message);
    }
    else {
      handlerEndpoint.getHandler().deliver(message);
    }

    log.logMessage(new StringBuffer( ).append("Exiting method LookupUtils.handleLookupResponse( ): size of the ")
      .append("'pending lookups' table: ")
      .append(pendingLookupTable.size( ))
      .toString( ), 5);
  }

  private static MessageInfo buildLookupResult(P2ppMessage resp, boolean hasHashedUserId, Log log, ChordData chord) {
    short statusCode = resp.header.getStatusCode();
    MessageInfo message;
    //a resource object must be included in the lookup response, i.e. if statusCode == 200
    if (resp.resources == null || resp.resources.isEmpty( )) {
      log.logMessage(new StringBuffer( ).append("LookupUtils.lookupResponseReceived( ): WARNING: The LookupObject ")
        .append("response does not contain any ")
        .append("resource objects!")
        .toString( ), 2);
      // A 200 response without resources is turned into a failure result with code 12 rather than
      // an exception.
      message = new MessageInfo(null, 12, false, null, -1);
    }
    else {
      //get the resource record received from the remote peer
      ResourceObject ro = ((ResourceObject)resp.resources.firstElement( ));
      ResourceRecord resRecord = ro.toResource(chord.getOverlayConfig().getOverlayType());
      // The record is only formatted when the log level is 4 or higher, to avoid building the
      // string otherwise.
      if (log.getLevel( ) >= 4) {
        log.info(new StringBuffer( ).append("LookupUtils.lookupResponseReceived( ): A resource record was received ")
          .append("as an answer to a LookupObject request:\n")
          .append(resRecord.toString( ))
          .toString( ));
      }

      //check if the remote peer has returned a valid peer contact as a result of the lookup
      if (resRecord instanceof ContactRecord) {
        ContactRecord contactRecord = (ContactRecord)resRecord;
        //log the result of the lookup
        if (hasHashedUserId) {
          chord.logSecret("Result of lookup '" +ChordUtils.getTargetPeerId(resp)+"' (remote): " +contactRecord.getEndpoint().getAddress(), "LookupUtils");
        }
        else {
          chord.logInfo("Result of a lookup (remote answer): " +contactRecord.getEndpoint().getAddress(), "LookupUtils");
        }

        // A contact record yields a success result holding the endpoint, the peer ID bytes and the
        // sequence number; the status code is stored in the attempts field.
        message = new MessageInfo(contactRecord.getEndpoint( ), 6, true, contactRecord.getPeerId( ).getBytes( ), contactRecord.getSequenceNumber( ));
        message.setAttempts(statusCode);
        if (chord.getConfig().getBoolean("useHIP")) {
          message.setPayload(contactRecord.getPeerId().toPacketData().getData());
        }
      }
      else {
        // Any other record type is returned as its raw bytes in the footer, along with its
        // sequence number.
        message = new MessageInfo( );
        message.setFooter(resRecord.toBytes( ));
        message.setSequence(resRecord.getSequenceNumber( ));
      }
    }
    return message;
  }

  private static MessageInfo buildErrorResult(int statusCode, boolean hasHashedUserId, ChordData chord, Log log) {
    MessageInfo message;
    //log the failed lookup
    String statusText = statusCode +" " +P2ppUtils.getStatusText(statusCode);
    logFailedLookup(statusText, statusCode, hasHashedUserId, chord, log);

    // 404 maps to result code 21; every other error status maps to 9.
    int failedResultCode = statusCode == 404
      ? 21 : 9;

    message = new MessageInfo(null, failedResultCode, false, null, -1);
    // Statuses 490, 491 and 493 bump statistic 23 and mark the result as already processed.
    if (statusCode == 491 || statusCode == 490 || statusCode == 493) {
      chord.getStatistics().increment(23);
      message.setProcessed(true);
    }

    message.setAttempts(statusCode);
    message.setDescription(statusText);
    return message;
  }

  private static void logFailedLookup(String statusText, int statusCode, boolean hasHashedUserId, ChordData chord, Log log) {
    // In silent mode nothing is logged for a failed lookup.
    if (chord.getConfig().isSilentMode()) return;
    log.logMessage(new StringBuffer( ).append("LookupUtils.lookupResponseReceived( ): The resource was not found, a ")
      .append(statusText).append(" response was returned.")
      .toString( ), 4);

    if (statusCode == 404 && hasHashedUserId) {
      chord.logInfo("LookupObject response: " +statusCode +" (user offline)", "LookupUtils");
    }
    else {
      chord.logInfo("LookupObject response: " +statusText, "LookupUtils");
    }
  }

  /**
   * This method handles the Publish Response received from the remote peer,
   * as a result of sending a Put Request.
   */
  public static void handlePublishResponse(P2ppMessage resp, ChordContext context, EndpointTable pendingLookupTable) {
    //Get the peer's transaction ID of the Publish Response
    Long tranxID = new Long(resp.header.getTransactionId());
    CodecEndpoint endpoint = null;
    ChordData chord = context.getChord();
    Log log = context.getLog();

    if (pendingLookupTable.isEmpty() == false) {
      //get the PendingTask for this P2PP transaction ID
      Endpoint e = pendingLookupTable.get(tranxID.longValue());
      if (e == null) {
        log.debug("Chord.publishResponseReceived( ): WARNING: could not find the P2PP transaction ID of the Publish response from the pendingLookups table!");
        return;
      }

      // A non-CodecEndpoint entry for this transaction is treated as a programming error and
      // thrown, which leaves the entry in the table.
      if ((e instanceof CodecEndpoint) == false) {
        throw new ClassCastException("Chord.publishResponseReceived( ): received a Publish response but the PendingTask " +
          "instance is of wrong type: " + e.getClass( ) +", put-ID: " +e.getName( ) +", "
          + "size of pendingTaskTable:" + " " +pendingLookupTable.size( ));
      }

      endpoint = (CodecEndpoint) e;
      short responseCode = resp.getHeader( ).getResponseCode( );
      // Any response code other than 200 is reported to the codec as error code 1.
      int errorCode = (responseCode == 200 ? 0 : 1);

      endpoint.getCodec( ).handleResult(endpoint.getName( ), errorCode, responseCode);

      // free the mapping transaction ID <--> put.ID from the Pending
      // lookups table
      pendingLookupTable.remove(tranxID.longValue( ));
    }

    // Port 4 marks a redirected PUT, which must also be completed or failed on the dispatcher
    // after the codec has seen the result.
    if (endpoint != null && endpoint.getPort( ) == 4) {
      String id = endpoint.getName( );
      short statusCode = resp.header.getStatusCode( );

      try {
        if (statusCode == 200) {
          //return a result for a successful PUT Redirection
          chord.getDispatcher( ).completePublish(id);
        }
        else {
          int failedResultCode = 4;
          chord.getDispatcher( ).failPublish(id, failedResultCode);
        }

        Reporter.getInstance( ).report(23);
      }
      catch (Exception e) {
        log.error("Chord.publishResponseReceived( ): An Exception was caught: " + e.toString( ));
        e.printStackTrace( );
      }
      return;
    }
  }

  /**
   * This method handles the Remove Response received from the remote peer,
   * as a result of sending a Remove Request.
   */
  public static void handleRemoveResponse(P2ppMessage resp, ChordContext context, EndpointTable pendingLookupTable) {
    //Get the peer's transaction ID of the Remove Response
    Long tranxID = new Long(resp.header.getTransactionId());
    DescriptorEndpoint endpoint = null;
    context.getChord();
    Log log = context.getLog();

    if (pendingLookupTable.isEmpty() == false) {
      //get the PendingTask for this P2PP transaction ID
      Endpoint e = pendingLookupTable.get(tranxID.longValue());
      if (e == null) {
        log.debug("LookupUtils.handleRemoveResponse( ): WARNING: could not find the P2PP transaction ID of the Publish response from the pendingLookups table!");
        return;
      }

      // A non-DescriptorEndpoint entry is thrown as a ClassCastException, and the entry stays in
      // the table.
      if ((e instanceof DescriptorEndpoint) == false) {
        throw new ClassCastException("LookupUtils.handleRemoveResponse( ): received a Publish response but the PendingTask " +
          "instance is of wrong type: " + e.getClass( ) +", put-ID: " + e.getName( ) + ", "
          + "size of pendingTaskTable:" + " " + pendingLookupTable.size( ));
      }

      endpoint = (DescriptorEndpoint) e;
      short responseCode = resp.getHeader( ).getResponseCode( );
      int errorCode = (responseCode == 200 ? 0 : 1);

      endpoint.getDescriptor( ).handleResult(endpoint.getName( ), errorCode, responseCode);

      // free the mapping transaction ID <--> put.ID from the Pending
      // lookups table
      pendingLookupTable.remove(tranxID.longValue( ));
    }
  }

  /**
   * Handles the multi-hop Ping Response received from the remote peer.
   */
  public static void handleMultihopPingResponse(P2ppMessage resp, EndpointTable pendingLookupTable, ChordContext context) {
    //Get the peer's transaction ID of the Ping Response
    Long tranxID = new Long(resp.header.getTransactionId());
    Log log = context.getLog();
    ServiceEndpoint endpoint = null;

    if (pendingLookupTable.isEmpty() == false) {
      //get the PendingTask for this P2PP transaction ID
      Endpoint e = pendingLookupTable.get(tranxID.longValue());
      if (e == null) {
        log.debug("Chord.multihopPingResponseReceived( ): WARNING: could not find the P2PP transaction ID of the Publish response from the pendingLookups table!");
        return;
      }

      // This cast is unchecked; an entry of another type throws ClassCastException before it is
      // removed.
      endpoint = (ServiceEndpoint) e;

      //free the "pending lookups" table entry
      pendingLookupTable.remove(tranxID.longValue( ));

      //handle the Ping Response
      short responseCode = resp.getHeader( ).getResponseCode( );
      int errorCode = (responseCode == 200 ? 0 : 1);

      endpoint.getService( ).handleResult(endpoint.getName( ), errorCode);
    }
  }

  public static void handleTunnelResponse(P2ppMessage resp, EndpointTable pendingLookupTable, ChordContext context) {
    //Get the peer's transaction ID of the Tunnel Response
    Long tranxID = new Long(resp.header.getTransactionId());
    Log log = context.getLog();

    ResolverEndpoint endpoint = null;

    if (pendingLookupTable.isEmpty( ) == false) {
      //get the PendingTask for this P2PP transaction ID
      Endpoint e = pendingLookupTable.get(tranxID.longValue( ));
      if (e == null) {
        log.debug("Chord.tunnelResponseReceived( ): WARNING: could not find the P2PP transaction ID of the Tunnel response from the pendingLookups table!");
        return;
      }

      // This cast is unchecked, as in the multihop ping handler.
      endpoint = (ResolverEndpoint) e;

      //free the "pending lookups" table entry
      pendingLookupTable.remove(tranxID.longValue( ));

      String id = endpoint.getName( );

      //handle the Tunnel Response
      short responseCode = resp.getHeader( ).getResponseCode( );
      int errorCode = (responseCode == 200 ? 0 : 1);
      // The response body stays null when the response has no payload; the resolver receives null
      // in that case.
      byte[] responseBody = (byte[])null;
      if (resp.getPayload( ) != null) {
        responseBody = resp.getPayload( ).toBytes( );
      }

      endpoint.getResolver( ).handleResult(id, errorCode, responseBody, resp.getHeader( ).getResponseCode( ));
    }
  }

  public static void tunnel(Vector destList, ChordData chord, Log log, String id, DataListener sapAddress, EndpointTable pendingLookupTable, byte[] data) {
    // At least one destination is required, because the first element is the relay target.
    if (destList == null || destList.isEmpty( )) {
      throw new IllegalArgumentException("Chord.tunnel( ): Argument destList is NULL or empty!");
    }

    // Routing-table lookup, sending and registration of the transaction ID all happen under the
    // chord lock, so a response cannot be handled before its entry exists.
    synchronized (chord.getLock( )) {
      ChordContext context = new ChordContext(chord, log);
      //relay through the first peer from the list
      PeerID targetId = new PeerID((byte[]) destList.firstElement( ));
      Peer relayPeer = chord.getRoutingTables( ).findRemotePeerResponsibleFor(targetId, context, 14);

      P2ppMessage message = new P2ppMessage(0, true, 14);

      //add the requester's P2P info
      PeerInfo senderInfo = ChordUtils.createLocalPeerInfo(context);
      message.attributes.addElement(senderInfo);

      //add the information about the peer for whom the tunneled
      //message is sent (its peer ID)
      int idLength = targetId.getBytes( ).length;
      // The target's own ID length is also used for the optional second target, so both IDs are
      // assumed to be the same length.
      PeerInfo peerInfo = new PeerInfo( 0, idLength, targetId.getBytes( ), (short) idLength);
      message.attributes.addElement(peerInfo);

      //if a second peer is defined, add it into a new PeerInfo header
      if (destList.size( ) > 1) {
        byte[] secondTarget = (byte[])destList.elementAt(1);
        PeerInfo nextPeer = new PeerInfo(0, idLength, secondTarget, (short) idLength);
        message.attributes.addElement(nextPeer);
      }

      //add the data
      message.setPayload(new Payload(1, data));

      //send the Tunnel request
      context.setRemotePeer(relayPeer);
      context.setStateCode(0);
      SendResult result = chord.getScheduler( ).send(message, relayPeer, true);

      //register the id-P2PP TranxID mapping into the pendingLookups
      //table
      ResolverEndpoint endpoint = new ResolverEndpoint(id, sapAddress);
      // The transaction ID returned by send is the key that handleTunnelResponse later looks up.
      pendingLookupTable.put(result.getTransactionId( ), endpoint);
    }
  }

  public static byte[] tunneledDataReceived(P2ppMessage resp, ChordContext context) {
    Log log = context.getLog( );
    ChordData chord = context.getChord( );

    // Attribute order is sender at 0, recipient at 1 and an optional next hop at 2; at least two
    // PeerInfo entries and a payload are required.
    Vector peerInfoList = resp.attributes;
    Payload payload = resp.getPayload( );
    byte[] tunneledData = payload.getData( );
    byte[] senderID = ((PeerInfo)peerInfoList.firstElement( )).getPeerId( );
    log.debug("LookupUtils.tunneledDataReceived( ): " + tunneledData.length + " bytes received.");

    //the peer ID of the recipient
    byte[] recipientID = ((PeerInfo)peerInfoList.elementAt(1)).getPeerId( );
    byte[] decodedData = (byte[]) null;

    // When a next hop is present, decoding is keyed on it instead of on the recipient.
    if (peerInfoList.size( ) > 2) {
      //a next hop is given
      byte[] nextHop = ((PeerInfo)peerInfoList.elementAt(2)).getPeerId( );
      decodedData = chord.getTransportLayer().decodeTunnelData(tunneledData, senderID, nextHop);
    }
    else {
      decodedData = chord.getTransportLayer().decodeTunnelData(tunneledData, senderID, recipientID);
    }
    return decodedData;
  }

} //end of class LookupUtils
