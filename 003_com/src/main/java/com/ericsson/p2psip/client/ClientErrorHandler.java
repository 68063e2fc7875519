package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.Peer;

/**
 * An error handler class for the Client.
 */

public class ClientErrorHandler {
    
  /**
   * Maps a failed send of an outgoing request to the matching application event and join
   * measurement. The handling depends only on the request type read from the common header; types
   * not listed below get no handling here.
   */
  public static void handleSendError( P2ppMessage request, ChordStateContext context, ClientStateMachineOwner client, Peer destination ){
  // Send error observed while sending request.
    
    P2pSipLogger logger = context.getLogger();
    logger.enter( "ErrorHandler.handleSendError( )" );
    
    int requestType = request.getCommonHeader().getRequestType();
    ChordData chordData = context.getChordData();
    
    // The Join, LookupPeer and Attach branches all record join result 5. LookupPeer and Attach
    // then report event 28, while Join reports event 18.
    switch ( requestType ){
    
      // A send error in a Join request:
      case P2ppConstants.JOIN:
        chordData.showText( "ClientErrorHandler.handleSendError( ): Join failed due to send error." );
        context.getMeasurementData().setJoinResult( 5 );
        chordData.informApplication( 18 );
        break;
              
      // The Leave request could not be sent.
      case P2ppConstants.LEAVE:
        logger.error( "ClientErrorHandler.handleSendError( ): Couldn't send a Leave request." );
        chordData.informApplication( new DHTEvent( 13 ) );
        break;
        
      // A send error in a LookupPeer request:
      case P2ppConstants.LOOKUP_PEER:
        chordData.showText( "ClientErrorHandler.handleSendError( ): Join failed due to a LookupPeer send error." );
        context.getMeasurementData().setJoinResult( 5 );
        chordData.informApplication( 28 );
        break;
        
      // The Publish request could not be sent.
      case P2ppConstants.PUBLISH:
        chordData.showText( "ClientErrorHandler.handleSendError( ): Publish failed due to a send error." );
        
        // The Join is reported as failed only while waiting for the initial Publish response.
        if ( chordData.getState() == 6 ){
          context.getMeasurementData().setJoinResult( 5 );
          chordData.informApplication( 18 );
        }
        break;
        
      // The LookupObject request could not be sent.
      case P2ppConstants.LOOKUP_OBJECT:
        chordData.showText( "ClientErrorHandler.handleSendError( ): LookupObject failed due to send error." );
        chordData.informApplication( 8 );
        break;
        
      // A send error in a RemoveObject request:
      case P2ppConstants.REMOVE_OBJECT:
        logger.debug( "ClientErrorHandler.handleSendError( ): Applying a RemoveObject send error to the state machine." );
        // Let the state machine handle the removeObject errors.
        client.getStateMachine().applySendError( request, destination, context );
        break;
        
      // A send error in an Attach request:
      case P2ppConstants.ATTACH:
        chordData.showText( "ClientErrorHandler.handleSendError( ): Join failed due to an Attach send error." );
        context.getMeasurementData().setJoinResult( 5 );
        chordData.informApplication( 28 );
        break;
      
      default:
        // All other requests are ignored.
    }
    
    logger.exit( "Client ErrorHandler.handleSendError( )" );
  }
  
  /**
   * Maps a transaction timeout of an outgoing request to an application event. Join and LookupPeer
   * timeouts record join result 1, but an Attach timeout records 5, the same value used for a send
   * error.
   */
  public static void handleTransactionTimeout( Peer remotePeer, P2ppMessage request, ChordStateContext context, ClientStateMachineOwner client ){
    P2pSipLogger logger = context.getLogger();
    logger.enter( "ClientErrorHandler.handleTransactionTimeout( )" );
    
    ChordData chordData = context.getChordData();
    int requestType = request.getCommonHeader().getRequestType();
    
    switch ( requestType ){
      case P2ppConstants.JOIN:
        chordData.showText( "ClientErrorHandler.handleTransactionTimeout( ): Join failed due to Join transaction timeout." );
        context.getMeasurementData().setJoinResult( 1 );
        chordData.informApplication( 2 );
        break;
      
      case P2ppConstants.LEAVE:
        logger.error( "ClientErrorHandler.handleTransactionTimeout( ): Leave failed due to a timeout." );
        chordData.informApplication( new DHTEvent( 13 ) );
        break;
      
      case P2ppConstants.LOOKUP_PEER:
        // The LookupPeer request timed out.
        chordData.showText( "ClientErrorHandler.handleTransactionTimeout( ): Join failed due to a LookupPeer timeout." );
        context.getMeasurementData().setJoinResult( 1 );
        chordData.informApplication( 2 );
        break;
        
      // A Publish request timed out.
      case P2ppConstants.PUBLISH:
        chordData.showText( "ClientErrorHandler.handleTransactionTimeout( ): Publish failed due to a timeout." );
        // Publish and RemoveObject timeouts are passed to the state machine as timeout events 6
        // and 5 instead of being reported here, so the state in force when the timeout fires
        // decides the transition.
        client.getStateMachine().applyTimeout( 6, context );
        break;
        
      // A LookupObject request timed out.
      case P2ppConstants.LOOKUP_OBJECT:
        chordData.showText( "ClientErrorHandler.handleTransactionTimeout( ): LookupObject failed due to a timeout." );
        chordData.informApplication( 7 );
        break;
      
      case P2ppConstants.REMOVE_OBJECT:
        // The RemoveObject request timed out.
        logger.debug( "ClientErrorHandler.handleTransactionTimeout( ): Applying a RemoveObject timeout to the state machine." );
        client.getStateMachine().applyTimeout( 5, context );
        break;
        
      case P2ppConstants.ATTACH:
        // An Attach request timed out.
        chordData.showText( "ClientErrorHandler.handleTransactionTimeout( ): Join failed due to an Attach timeout." );
        context.getMeasurementData().setJoinResult( 5 );
        chordData.informApplication( 28 );
        break;
      
      default:
        // All other requests are ignored.
    }
    
    logger.exit( "ClientErrorHandler.handleTransactionTimeout( )" );
  }
  
  /**
   * Only requests are forwarded. A waitForAck expiry for a response is dropped with no logging,
   * and requestType is read but never used.
   */
  public static void handleWaitForAckTimeout( Peer remotePeer, P2ppMessage request, ChordStateContext context, ClientStateMachineOwner client ){
    P2pSipLogger logger = context.getLogger();
    int requestType = request.getCommonHeader().getRequestType();
    
    if ( request.isRequest() ){
      // The waitForAck timer has expired for a request; handle it like a transaction timeout.
      logger.debug( "ClientErrorHandler.handleWaitForAckTimeout( ): Treating the timeout as a transaction timeout." );
      handleTransactionTimeout( remotePeer, request, context, client );
    }
  }
}
