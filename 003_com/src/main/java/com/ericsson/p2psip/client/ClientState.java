/*
 * Abstract base of the client states, where each state object gets events from the state machine
 * and reads or changes shared data through the ChordStateContext passed with each call.
 * processMessage is the only event a state must implement. The other event methods fall back to
 * logging a warning that names the current state, found by mapping chordData.getState() through
 * ClientStateID.stateName. The AppAttach and Tunnel fallbacks also answer with an error response.
 * The static sendResponse and sendPublish helpers are shared by the subclasses.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.Expires;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * The superclass of the P2PSIP Client states.
 * Declares the events that can be sent to a state.
 * The default implementations in this class only log a warning; the subclasses override them as needed.
 */

public abstract class ClientState {

  /**
   * Each subclass decides here which requests or responses it accepts in its state and what it
   * does with the rest.
   */
  public abstract void processMessage( P2ppMessage request, ChordStateContext context );
  
  /**
   * Unlike most fallbacks here, the AppAttach request is not just logged: it is answered with
   * RESPONSE_CODE_REJECTED_STATE, so the sender gets a reply even in states that cannot handle it.
   */
  public void receiveAppAttach( P2ppMessage appAttach, ChordStateContext context ){
    context.getLogger().warning( "ClientState.receiveAppAttach( ): The AppAttach request is not supported in state " +
                                 ClientStateID.stateName( context.getChordData().getState() ) );
    P2ppMessage response = ClientUtils.createResponse( appAttach, P2ppConstants.RESPONSE_CODE_REJECTED_STATE, context );
    sendResponse( response, context );
  }
  
  /**
   * The Leave, ExchangeTable, KeepAlive and Probe fallbacks only log; no response is sent for
   * these requests.
   */
  public void receiveLeave( P2ppMessage leave, ChordStateContext context ){
    context.getLogger().warning( "ClientState.receiveLeave( ): The Leave request is not supported in state " +
                                 ClientStateID.stateName( context.getChordData().getState() ) );
  }
  
  public void receiveExchangeTable( P2ppMessage exchTable, ChordStateContext context ){
    context.getLogger().warning( "ClientState.receiveExchangeTable( ): The ExchangeTable request is not supported in state " +
                                 ClientStateID.stateName( context.getChordData().getState() ) );
  }
  
  public void receiveKeepAlive( P2ppMessage keepAlive, ChordStateContext context ){
    context.getLogger().warning( "ClientState.receiveKeepAlive( ): The KeepAlive request is not supported in state " +
                                 ClientStateID.stateName( context.getChordData().getState() ) );
  }
  
  // This is the handler for a received Probe request.
  public void receiveProbe( P2ppMessage probe, ChordStateContext context ){
    context.getLogger().warning( "ClientState.receiveProbe( ): The Probe request is not supported in state " +
                                 ClientStateID.stateName( context.getChordData().getState() ) );
  }
  
  // Send a RemoveObject request.
  public void sendRemoveObject( P2ppMessage removeObject, ChordStateContext context ){
    // In states that do not override this method, the RemoveObject request is dropped and only a
    // warning is logged.
    context.getLogger().warning( "ClientState.sendRemoveObject( ): The sending " +
                                 "of a RemoveObject request is not supported in state " +
                                 ClientStateID.stateName( context.getChordData().getState() ) );
  }
  
  /**
   * The send error, ICE error and timeout fallbacks only log; state and application are left
   * unchanged.
   */
  public void receiveSendError( P2ppMessage request, Peer destination, ChordStateContext context ){
    context.getLogger().warning( "ClientState.receiveSendError( ): The receiveSendError method is not implemented in state " +
                                 ClientStateID.stateName( context.getChordData().getState() ) );
  }
  
  public void receiveIceError( ChordStateContext context ){
    context.getLogger().warning( "ClientState.receiveIceError( ): The receiveIceError method is not implemented in state " +
                                 ClientStateID.stateName( context.getChordData().getState() ) );
  }
  
  public void receiveTimeout( int timeoutEvent, ChordStateContext context ){
    context.getLogger().warning( "ClientState.receiveTimeout( ): The receiveTimeout method is not implemented in state " +
                                 ClientStateID.stateName( context.getChordData().getState() ) );
  }
  
  public void receiveTunnel( P2ppMessage tunnel, ChordStateContext context ){
    /*
     * By default the received Tunnel request is responded with 406 error response.
     */
    
    context.getLogger().debug( "ClientState.receiveTunnel( ): Tunnel request is not supported in state " +
                               ClientStateID.stateName( context.getChordData().getState() ) +
                               ", sending an error response." );
    
    // The Tunnel fallback builds its reply with ChordUtils and the RESPONSE_CODE_REJECTED code,
    // while the AppAttach fallback uses ClientUtils and the rejected-state code.
    P2ppMessage response = ChordUtils.createResponse( tunnel, P2ppConstants.RESPONSE_CODE_REJECTED, context );
    sendResponse( response, context );
  }
  
  public static void sendResponse( P2ppMessage response, ChordStateContext context ){
    // Uses the context's current transaction key, so it must be called while the context still
    // holds the transaction of the request being answered.
    context.getChordData().getCore().sendResponse( response, context.getTransactionKey() );
  }
  
  /**
   * Precondition: destination must be non-null and have an IP endpoint, otherwise a
   * RuntimeException is thrown after the message is built; nothing is sent and the state is left
   * unchanged in that case.
   */
  public static void sendPublish( Peer destination, ChordStateContext context ){
    P2pSipLogger logger = context.getLogger();
    
    // Create a Publish request and send it.
    logger.log( "ClientState.sendPublish( ): A Publish request will be sent to insert the resource record into the DHT.", 5 );
    
    // Create a Publish request message.
    P2ppMessage publish = new P2ppMessage( 0, false, P2ppConstants.PUBLISH );
        
    // The local peer's info with its address goes into the request so the receiver can reach the
    // sender.
    PeerInfo peerInfo = ChordUtils.createPeerInfoWithAddress( context.getChordData().getLocalPeerData(), context.getConfigData() );
    publish.peerInfos.addElement( peerInfo );

    // All option flags are false, so no request options are asked for.
    RequestOptions requestOptions = new RequestOptions( 0, false, false, false, false, false, false, false );
    publish.requestOptions = requestOptions;
    
    ChordData chordData = context.getChordData();
    
    ContactRecord ownRecord = chordData.getUserData();
    
    // Stores the own contact record: the resource ID bytes are the key, the record bytes are the
    // value, and the key length comes from the overlay's hash algorithm.
    ResourceObject resObj = new ResourceObject(
     0, true, ( short ) 0, ownRecord.getResourceID().getBytes(),
     ownRecord.getBytes(), chordData.getOverlayData().getHashAlgorithmLength() );
    // Gives the published record an Expires value of 10 * 60 = 600.
    resObj.add( new Expires( 0, 10 * 60 ) );            
    publish.resourceObjects.addElement( resObj );
                    
    if ( destination == null ){
      throw new RuntimeException( "ClientState.sendPublish( ): " +
      "WARNING: Could not find the successor of a key." );
    }
    else if ( destination.getIpEndpoint() == null ){
      throw new RuntimeException( "ClientState.sendPublish( ): " +
      "The routing table returned a peer with a null IP endpoint!" );
    }
    else{
      
      // The destination and message direction 0 are recorded on the context before the send.
      context.setDestination( destination );
      context.setMessageDirection( 0 );
      
      SendResult sendResult = context.getChordData().getCore().sendRequest( publish, destination, true );
      if ( !sendResult.isSuccessful() ){
        // On a failed send the state becomes id 1, which ClientStateFactory maps to no state
        // object, and the application is given DHTEvent 18.
        chordData.setState( 1 );
        logger.error( "ClientState.sendPublish( ): Failed to send a Publish request." );
        chordData.informApplication( new DHTEvent( 18 ) );
      }
    }
  }
  
}
