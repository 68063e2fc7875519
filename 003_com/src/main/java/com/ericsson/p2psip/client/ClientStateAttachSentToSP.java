/*
 * Handles the joining client after an Attach or LookupPeer request has been sent, and accepts only
 * their responses. An Attach response goes through the ICE core, in either ICE or non-ICE mode,
 * and the target peer is looked up in the core's pending Attach table. A LookupPeer response uses
 * the response's sender. When a target is found, sendJoin sends a Join and moves to state 4, which
 * ClientStateFactory maps to ClientStateJoinSent. Failures are reported through
 * ChordStateAttachSentToAP helpers or informApplication, and the state is reset to 1.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateAttachSentToAP;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.ice.PendingPeer;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * A class for the Client state ATTACH_SENT_TO_SP.
 * This state processes the responses to the Attach and LookupPeer requests.
 * If the result is OK then this class sends a Join request to the peer.
 * If the result is not OK, the application is informed.
 */

public class ClientStateAttachSentToSP extends ClientState {

  /**
   * Receiving a request throws IllegalArgumentException. Probe responses are ignored silently, and
   * any other response type except Attach and LookupPeer also throws.
   */
  public void processMessage( P2ppMessage response, ChordStateContext context ){
    P2pSipLogger logger = context.getLogger();
    if ( response.isRequest() ){
      throw new IllegalArgumentException( "ClientStateAttachSentToSP.processMessage( ): " +
                                          "Expecting a response but got a " + response.getRequestTypeAsStr() + " request." );
    }
    else{
      // The request type is read straight from the commonHeader field rather than through
      // getCommonHeader().
      int requestType = response.commonHeader.requestType();
      if ( requestType == P2ppConstants.ATTACH ){
        processAttachResponse( context, response );
      }
      else if ( requestType == P2ppConstants.LOOKUP_PEER ){
        processLookupPeerResponse( context, response );
      }
      else if ( requestType != P2ppConstants.PROBE ){
        throw new IllegalArgumentException(
          "ClientStateAttachSentToSP.processMessage( ): " +
          "Expecting an Attach response, but got a " + response.getRequestTypeAsStr() + " response."
        );
      }
      else{
        // Responses of this type are ignored.
      }
    }
  }
  
  /**
   * On OK, the sender of the response becomes the Join target. Any other code gives DHTEvent 3,
   * state 1 and join result 5, and no Join is sent.
   */
  private void processLookupPeerResponse( ChordStateContext context, P2ppMessage response ){
    P2pSipLogger logger = context.getLogger();
    int responseCode = response.getCommonHeader().getResponseCode();
    logger.enter( "ClientStateAttachSentToSP.processLookupPeerResponse( ): A response was received to a LookupPeer response: " + responseCode );

    if ( responseCode == P2ppConstants.OK ){

      Peer remotePeer = ChordUtils.getSender( response, context );
      
      try{
        // The response received to a LOOKUP_PEER request was OK,
        // send a Join request to the other peer.
        SendResult sendResult = sendJoin( context, remotePeer );
        
        // When the send fails, sendJoin has already set state 1 and join result 5; joinSendError
        // is then applied as well.
        if ( !sendResult.isSuccessful() ){
          logger.logToConsole( "ClientStateAttachSentToSP.processLookupPeerResponse( ): Failed to send a Join request!",
          1, "Attach2SP" );
          ChordStateAttachSentToAP.joinSendError( context );
        }
        else {
        	// sendJoin has already set state 4 on success; it is set here again.
        	context.getChordData().setState( 4 );
        }
      }
      catch( Exception e ){
        // Any exception thrown inside sendJoin is treated like a failed Join send.
        logger.logToConsole( "ClientStateAttachSentToSP.processLookupPeerResponse( ): An Exception was caught: " + e.toString(), 1 );
        e.printStackTrace();
        ChordStateAttachSentToAP.joinSendError( context );
      }	
    }
    else{
    	
      logger.error( "ClientStateAttachSentToSP.processLookupPeerResponse( ): A LookupPeer request failed, an error response received." );
      ChordData chordData = context.getChordData();
      chordData.informApplication( new DHTEvent( 3 ) );
      chordData.setState( 1 );
      context.getMeasurementData().setJoinResult( 5 );
    }
    
    logger.exit( "ClientStateAttachSentToSP.processLookupPeerResponse( )." );
  }
  
  /**
   * The ICE core result decides the path: 1 sends a Join, 0 reports an ICE failure, 2 keeps
   * waiting, and any other value throws.
   */
  private void processAttachResponse( ChordStateContext context, P2ppMessage response ){
    // Process a received Attach response.
    P2pSipLogger logger = context.getLogger();
    logger.log( "ClientStateAttachSentToSP.processAttachResponse( ): An Attach response was received.", 5 );
    
    int iceResult;
    
    if ( context.getConfigData().isUseICE() ){
      // ICE in use. Let the ICE core handle the processing; it returns 1 = peer found, 0 = no peer, 2 = still processing.     
      iceResult = context.getIceCore().synchReceiveAttachResponse( response, context, false );
    }
    else{
      try{
        // In non-ICE mode an exception is mapped to result 0, so it is reported as an ICE failure.
        iceResult = context.getIceCore().receiveNonICEAttachResponse( response, context );
      }
      catch( Exception e ){
        logger.logToConsole( "ClientStateAttachSentToAP( ): An Exception was caught: " + e.toString(), 1 );
        e.printStackTrace();
        iceResult = 0;
      }
    }
    
    if ( iceResult == 1 ){
      // Peer found, send a Join request.
      // Note: The destination peer is obtained from the pending Attach table of the ICE core.
      PendingPeer pendingPeer = context.getIceCore().getPendingAttachTable().get( response.getCommonHeader().transactionId() );
      ConfigData configData = context.getConfigData();
      Peer remotePeer;
      if ( pendingPeer != null ){
        remotePeer = pendingPeer.getRemotePeer();
      }
      else{
        ChordStateAttachSentToAP.informApp( context, response );
        String error = "ClientStateAttachSentToSP.processAttachResponse( ): Couldn't find a pending peer!";
        logger.logToConsole( error, 1 );
        throw new NullPointerException( error );
      }
      
      if ( remotePeer == null ){
        ChordStateAttachSentToAP.informApp( context, response );
        String error = "ClientStateAttachSentToSP.processAttachResponse( ): target peer is NULL!";
        logger.logToConsole( error, 1 );
        throw new NullPointerException( error );
      }
      else if ( remotePeer.getPeerID() == null ){
        ChordStateAttachSentToAP.informApp( context, response );
        String error = "ClientStateAttachSentToSP.processAttachResponse( ): target.peerID is NULL!";
        logger.logToConsole( error, 1 );
        throw new NullPointerException( error );
      }
      else if ( remotePeer.getIpEndpoint() == null ){
        ChordStateAttachSentToAP.informApp( context, response );
        String error = "ClientStateAttachSentToSP.processAttachResponse( ): target.ipEndpoint is NULL!";
        logger.logToConsole( error, 1 );
        throw new NullPointerException( error );
      }
      else{
        try{
          SendResult sendResult = sendJoin( context, remotePeer );
          // Save the Join transaction ID in the pending peer.
          pendingPeer.setAttachTransID( sendResult.getTransactionID() );
          if ( !sendResult.isSuccessful() ){
            logger.logToConsole( "ClientStateAttachSentToSP.processAttachResponse( ): Failed to send a Join request!",
            1, "Attach2AP" );
            ChordStateAttachSentToAP.joinSendError( context );
          }
          else {
            context.getChordData().setState( 4 );
          }
        }
        catch( Exception e ){
          logger.logToConsole( "ClientStateAttachSentToSP.processAttachResponse( ): An Exception was caught: " + e.toString(), 1 );
          e.printStackTrace();
          ChordStateAttachSentToAP.joinSendError( context );
        }	
      }
    }
    else if ( iceResult == 0 ){
      // ICE failed.  Let the user know with an error message.
      ChordStateAttachSentToAP.iceFailedErrorResponse( context, response );
    }
    else if ( iceResult == 2 ){
      // Do nothing. Waiting for more response(s).
    }
    else{
      // This code should never be reached!
      throw new RuntimeException( "ClientStateAttachSentToSP.processAttachResponse( ): An invalid return value: " +  iceResult );
    }
  }
  
  /**
   * As a side effect, the destination and message direction 0 are set on the context. This must
   * happen right before the send that follows in sendJoin.
   */
  private P2ppMessage createJoinRequest( ChordStateContext context, Peer destination ){
    PeerInfo peerInfo;
    
    RequestOptions requestOptions = new RequestOptions( 0, false, false, false, false, false, false, false );
    
    P2ppMessage joinRequest = new P2ppMessage( 0, false, P2ppConstants.JOIN );
    joinRequest.requestOptions = requestOptions;
    
    // Add a peerInfo element.
    peerInfo = ChordUtils.createPeerInfoWithAddress( context );
    joinRequest.peerInfos.addElement( peerInfo );
    
    context.setDestination( destination );
    context.setMessageDirection( 0 );
    
    return joinRequest;
  }
    
  /**
   * On any result other than 1, the application gets event 18, the state becomes 1 and the join
   * result becomes 5; otherwise the state becomes 4. The SendResult is returned so callers can
   * check success and read the transaction ID.
   */
  private SendResult sendJoin( ChordStateContext context, Peer destination ){
    P2pSipLogger logger = context.getLogger();
    logger.log( "Entering method ClientStateAttachSentToSP.sendJoin( ).", 5 );
        
    ChordData chordData = context.getChordData();
    // Send a Join request
    chordData.infoMessageToApplication( "Sending a Join request." );
    P2ppMessage joinRequest = createJoinRequest( context, destination );
    SendResult sendResult = context.getChordData().getCore().sendRequest( joinRequest, destination, true );
    if ( sendResult.getResult() != 1 ){
      chordData.informApplication( 18 );
      chordData.setState( 1 );
      context.getMeasurementData().setJoinResult( 5 );
    }
    else {
      chordData.setState( 4 );
    }
    
    logger.exit( "ClientStateAttachSentToSP.sendJoin( )." );    
    return sendResult;
  }
  
  
  
}
