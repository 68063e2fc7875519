/*
 * Handles the client while it is in the overlay: processMessage dispatches received responses by
 * request type to the ICE core, the core or its DHT. startLeave sends a RemoveObject for the
 * client's own resource to the routing-table successor and moves to state 8, which
 * ClientStateFactory maps to ClientStateRemoveObjSent. Unlike the ClientState fallbacks, AppAttach
 * requests are handed to the ICE core, and Tunnel requests are answered with OK and any data the
 * DHT returns.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.Payload;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;

/**
 * A class for the Client state ACTIVE.
 * The processMessage method first extracts the request type from the P2ppMessage and then calls the suitable method
 * to handle the specific message type.
 */

public class ClientStateActive extends ClientState {

  /**
   * The parameter may hold a request: requests are logged and dropped without a reply. Responses
   * are dispatched by type whatever their response code, and each handler gets the whole message
   * to check the code itself.
   */
  public void processMessage( P2ppMessage response, ChordStateContext context ){
    P2pSipLogger logger = context.getLogger();
    logger.enter( "ClientStateActive.processMessage( )" );
    
    String request = response.getRequestTypeAsStr();
    int requestType = response.getCommonHeader().getRequestType();
    int responseCode = response.getCommonHeader().getResponseCode();
    
    if ( response.isRequest() ){
      logger.warning( "ClientStateActive.processMessage( ): A " + request +
                      "rquest was received although expecting only responses" );
      // This early return leaves without the matching logger.exit call.
      return;
    } else {
      logger.debug( "ClientStateActive.processMessage( ): A " + request + " " + responseCode + " response was received." );
      
      switch ( requestType ){
        
        // Leave responses are accepted but need no action in this state.
        case ( P2ppConstants.LEAVE ):
            // A Leave response was received. Ignore.
          break;
        
        case ( P2ppConstants.APP_ATTACH ):
          // An AppAttach response was received.
          context.getLogger().log( "ClientStateActive.processMessage( ): An AppAttach response was received.", 6 );
          // The ICE core gets the full response together with the context.
          context.getIceCore().receiveAppAttachResponse( response, context );
          break;
          
        case ( P2ppConstants.REMOVE_OBJECT ):
          // A RemoveObject response was received.
          context.getLogger().log( "ClientStateActive.processMessage( ): A RemoveObject response was received. Informing upper layers.", 6 );
          // RemoveObject results go to the DHT, while LookupObject results below go to the core
          // itself.
          context.getChordData().getCore().getDHT().removeResponseReceived( response );
          break;
          
        case ( P2ppConstants.LOOKUP_OBJECT ):
          // A LookupObject response was received.
          context.getLogger().log( "ClientStateActive.processMessage( ): A LookupObject response was received. Informing upper layers.", 6 );
          context.getChordData().getCore().lookupResponseReceived( response );
          break;
          
        case ( P2ppConstants.PUBLISH ):
          // A Publish response was received.
          context.getLogger().debug( "ClientStateActive.processMessage( ): A Publish response was received. Informing Chord." );
          context.getChordData().getCore().getDHT().publishResponseReceived( response );
          break;
          
        case ( P2ppConstants.MULTIHOP_PING ):
          // A multihop ping response was received.
          context.getChordData().getCore().getDHT().multihopPingResponseReceived( response );
          break;
          
        case ( P2ppConstants.TUNNEL ):
          // A Tunnel response was received.
          logger.debug( "ClientStateActive.processMessage( ): A Tunnel response received!" );
          context.getChordData().getCore().getDHT().tunnelResponseReceived( response );
          break;
          
        // Any other response type is only logged; no state change or event follows.
        default:
          // An unsupported response type was received.
          logger.warning( "ClientStateActive.processMessage( ): An unsupported response type was received: " + request );
      }
    }
    
    logger.exit( "ClientStateActive.processMessage( )" );
  }
  
  /**
   * Returns the resulting DHTEvent to the caller instead of passing it to the application.
   * Example: with no successor, the state becomes 1 and event 13 is returned without sending
   * anything; a successful send gives state 8 and event 14; a failed send gives state 1 and event
   * 13.
   */
  public DHTEvent startLeave( ChordStateContext context ){
    // Leave by sending a RemoveObject request for the own resource to the successor.
    P2pSipLogger logger = context.getLogger();
    logger.enter( "ClientStateActive.startLeave( )" );
    
    PeerInfo peerInfo;
    
    ChordData chordData = context.getChordData();
    ConfigData configData = chordData.getConfigData();
    
    peerInfo = ChordUtils.createPeerInfoWithAddress( context.getChordData().getLocalPeerData(), configData );
    
    // Create a REMOVE_OBJECT request message.
    P2ppMessage removeObjRequest = new P2ppMessage( 0, false, P2ppConstants.REMOVE_OBJECT );
    removeObjRequest.peerInfos.addElement( peerInfo );
    
    // Create the resource object to be removed.
    PeerID resourceID = chordData.getUserData().getResourceID();
    // Only the own resource ID is given, with a null value; the key length is the literal 20 here,
    // while sendPublish takes it from the overlay data.
    ResourceObject resourceObject = new ResourceObject( 0, false, (( short ) 0 ),
                                                        resourceID.getBytes(), null, 20 );
    // Add the resource object.
    removeObjRequest.resourceObjects.addElement( resourceObject );
    
    // The Leave goes to the routing table's successor, so a missing successor ends the Leave
    // before any request is built into a send.
    Peer destination = chordData.getRoutingTable().getSuccessor();
    
    if ( destination == null ){
      // Couldn't send a Leave request.
      logger.error( "ClientStateActive.startLeave(): WARNING: The super peer is NULL!" );
      chordData.showInfo( "Leave not done (super peer is null", toString() );
      chordData.setState( 1 );
      return new DHTEvent( 13 );
    }
    
    context.setDestination( destination );
    context.setMessageDirection( 0 );
    
    // Store the Leave start time for measurements.
    context.getMeasurementData().setLongOneTimeEventValue( 0, MyTimer.getTime() );
    
    DHTEvent dhtEvent;
    
    // Send a REMOVE_OBJECT Leave request.
    SendResult result = context.getChordData().getCore().sendRequest( removeObjRequest, destination, true );
    if ( result.isSuccessful() ){
      // Change the state to RemoveObject sent.
      chordData.setState( 8 );
      dhtEvent = new DHTEvent( 14 );
      logger.exit( "ClientStateActive.startLeave( )" );
    }
    else{
      // Failed to send the Leave request.
      chordData.setState( 1 );
      logger.error( "ClientStateActive.startLeave( ): Failed to send a RemoveObject request." );
      dhtEvent = new DHTEvent( 13 );
    }

    return dhtEvent;
  }
  
  /**
   * The AppAttach request is handed to the ICE core together with the context; no response is sent
   * from this method.
   */
  public void receiveAppAttach( P2ppMessage appAttach, ChordStateContext context ){
    P2pSipLogger logger = context.getLogger();
    logger.enter( "ClientStateActive.receiveAppAttach( )" );
    context.getIceCore().receiveAppAttachRequest( appAttach, context );
    logger.exit( "ClientStateActive.receiveAppAttach( )" );
  }
  
  public void receiveTunnel( P2ppMessage request, ChordStateContext context ){
    P2pSipLogger logger = context.getLogger();
    logger.enter( "ClientStateActive.receiveTunnel( )" );
    
    // The DHT handles the tunneled data and may return bytes to put in the reply.
    byte[] respData = context.getChordData().getCore().getDHT().tunneledDataReceived( request );
    
    // An OK response is always sent; when the DHT returns null it goes without a payload.
    P2ppMessage response = ClientUtils.createResponse( request, P2ppConstants.OK, context );
    
    if ( respData != null ){
      response.setPayload( new Payload( 1, respData ) );
    }
    
    sendResponse( response, context );
    
    logger.exit( "ClientStateActive.receiveTunnel( )" );
  }
  
}
