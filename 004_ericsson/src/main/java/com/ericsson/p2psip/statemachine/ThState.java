package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.DHTAlgorithm;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.p2ppparser.AckData;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.Peer;

/**
 * P2ppThState class represents a P2P-SIP transaction partition state. This base class can be used
 * when implementing a P2P-SIP transaction partition state. The method processMessage should be
 * implemented by all subclasses i.e. all P2ppTh states.
 *
 */

public abstract class ThState {


   /**
    * Entry point for method processMessage.
    *
    * @param message a received P2P-SIP message
    * @param context the state machine, that is responsible for applying this state
    * @return see class StateConstants
    */
    
    public abstract int processMessage(P2ppMessage message, StateContext context);



   /**
    * Builds an ACK for the received message, and then sends it. There might be a need to use this
    * method in several different states.
    *
    * @param message received message
    * @param context the state machine, that is responsible for applying this (ThState) state
    */
	
   public void sendAck(P2ppMessage message, StateContext context) {

      // The ACK is queued, not sent synchronously.
      P2ppMessage ack = buildAck(message, context);
      context.getLogger().debug("P2ppThState( ): Sending an ACK request."); //$NON-NLS-1$
      context.getTransaction().placeOutgoingMessage(ack);
   }




   /**
    *  Sets correct values to the ACK that is to be sent.
    *  
    *  @param message a received P2P-SIP message
    *  @param context the state machine, that is responsible for applying this (ThState) state
    */

   public P2ppMessage buildAck(P2ppMessage message, StateContext context) {    
      P2ppMessage ack = new P2ppMessage(0,true, P2ppConstants.ACK);
      // The ACK carries the received request type in its response code field.
      ack.commonHeader.responseCode(message.commonHeader.requestType());
      DHTAlgorithm stack = context.getTransaction().getStack().getDHT();
      PeerInfo peerInfo = ChordUtils.createPeerInfoWithAddress(stack.getData().getLocalPeerData(), stack.getData().getConfigData());
      ack.peerInfos.addElement(peerInfo);
      // Role 1 marks an ACK for a response, 0 an ACK for a request.
      int role = 0;
      if(message.isRequest() == false){
         role = 1;
      }
      AckData ackData = new AckData(1, (byte)role);
      ack.setAckData(ackData);

      /* If the received message was sent on the server port, then the ACK is also sent
       * on the server port.
       */
      if(message.getUseServerPort()) {
         ack.setSendOnServerPort(true);
      }

      return ack;
   }



   /**
    * Clears timeouts maintained on per-remote node base (in this case remote node is the node that
    * has sent a message to us).
    *
    * @param context the state machine, that is responsible for applying this (ThState) state
    */

   protected void clearTimeouts(StateContext context) {

      Peer rNode = context.getTransaction().getRemotePeer();
      //Throw, if the peer is not (yet) set.
      if (rNode == null) {
         // Fails loudly because there is no remote peer to reset counters for.
         throw new NullPointerException("P2ppThState.clearTimeouts( ): The previous hop peer is NULL!"); //$NON-NLS-1$
      }
      P2ppIPConnection tpSession = context.getTransaction().getStack().getConnectionManager().getConnection(rNode);
      // A peer with no open connection has nothing to reset.
      if(tpSession != null) {
         tpSession.clearTimeouts();
      }
   }	
  
}
