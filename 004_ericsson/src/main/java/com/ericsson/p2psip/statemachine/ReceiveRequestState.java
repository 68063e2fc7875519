package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * Class P2ppThStateReceiveRequest represents the RECEIVE_REQ state
 *
 */

public class ReceiveRequestState extends ThState {


   /**
     * Implements state ReceiverReceiveRequest. Contains a list of possible messages that can be
     * received during this state.
     *
     * @param message a received P2P-SIP message that is being processed in this state
     * @param context the state machine, that is responsible for applying this (ThState) state
     * @return see class StateConstants
     */



   @Override
   public int processMessage(P2ppMessage message, StateContext context) {

      
      context.log("P2ppThStateReceiveRequest( ): Entering method processMessage.", 6);//$NON-NLS-1$

      // After receiving a message, the state should always be updated
      // before calling the sendAck method.

      context.getTransaction().setState(5);
      short reqType = message.commonHeader.requestType();
      //A message sent to the server port marks the transaction as deferred
      if(message.getUseServerPort()) {
         // InReqWaitForResponseState later uses this flag to answer on the server port.
         context.getTransaction().setDeferred(true);
      }
         // Type 26 requests are ACKed even on reliable transport.
         if(reqType == 26 || context.getConfig().isUnreliableTransport() ) {
         if(!P2ppUtils.isAlwaysLocallyServedRequestType(reqType, context.getConfig())) {
            sendAck(message, context);
         } else {
         /**
          * Request type 17 is acknowledged immediately
          */
            if(reqType == 17) {
               sendAck(message, context);
            } else {
            /**
             * Other always locally served requests are not acknowledged here; the
             * transaction is marked as completed instead.
             */
               context.getTransaction().setCompleted(true);
            }
         }
      }

      context.log("P2ppThStateReceiveRequest( ): Exiting method processMessage.", 6); //$NON-NLS-1$

      return StateConstants.CONTINUE;
   }


}
