package com.ericsson.p2psip.p2ppth;

import com.ericsson.p2psip.DHTAlgorithm;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.p2ppparser.AckData;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.Peer;

/**
 * Defines the interface common to different transaction handler states.
 */
public abstract class P2ppThState {

  /**
   * According to the state pattern each different transaction handler state
   * should implement a def of this method, that determines the behaviour of the state object.
   * @param msg is the incoming message.
   * @param context is the pointer to the object context.
   * @return int is a value that indicates whether the message processing was successful.
   */
  public abstract int processMessage( P2ppMessage msg, P2ppThStateContext context );


  /**
   * Sends an ACK to a received message.
   * @param request is the received message.
   * @param context is the pointer to the context.
   */
  public void sendAck( P2ppMessage request, P2ppThStateContext context ) {
    // The ACK goes through the transaction's outgoing queue and is not sent directly.
    P2ppMessage ack = createAck( request, context );
    context.getLogger().debug("P2ppThState( ): Sending an ACK request.");
    context.transaction().placeOutgoingMessageToQueue( ack );
  }


  /**
   * Creates an acknowledge message to a received message.
   * @param request is the received message.
   * @param context is the pointer to the object context.
   * @return P2ppMessage is the constructed acknowledge message.
   *
   */
  public P2ppMessage createAck( P2ppMessage request,
                                P2ppThStateContext context ) {
    // The ACK has request type 27. The other states test for this value to recognise an ACK.
    P2ppMessage ack = new P2ppMessage( 0, true, P2ppConstants.ACK );
    //Carry the acknowledged message's request type in the response code field.
    ack.commonHeader.responseCode( request.commonHeader.requestType() );
    //Create the peer info for this peer and add to the ACK.
    DHTAlgorithm chord = context.transaction().getCore().getDHT();
    PeerInfo pi = ChordUtils.createPeerInfoWithAddress(
             chord.getData().getLocalPeerData(),
             chord.getData().getConfigData() );
    ack.peerInfos.addElement( pi );
    //Set the ACK data.
    byte reqOrResp;
    // AckData marks whether the acknowledged message was a request (0) or a response (1).
    if ( request.isRequest() ) {
       reqOrResp = 0;
    }
    else {
       reqOrResp = 1;
    }
    ack.setAckData( new AckData( 1, reqOrResp ) );

    /* Check, whether the ACK should be sent on the server port and
       specify it so in the transaction object */
    if ( request.getUseServerPort() ) {
      ack.setSendOnServerPort( true );
    }

    return( ack );
  }


  /**
   * Clears the timeouts of the connection to the previous hop peer.
   * @param context is the pointer to the object context.
   */
  protected void clearTimeouts( P2ppThStateContext context ) {
    // A transaction without a remote peer is treated as a hard error here. A missing connection is
    // silently skipped.
    Peer previousHop = context.transaction().getRemotePeer();
    if ( previousHop == null ) {
      throw new NullPointerException(
        "P2ppThState.clearTimeouts( ): The previous hop peer is NULL!" );
    }
    P2ppIPConnection conn =
        context.transaction().getCore().getConnectionManager().getConnection( previousHop );
    if ( conn != null ) {
      conn.clearTimeouts();
    }
  }
  
}
