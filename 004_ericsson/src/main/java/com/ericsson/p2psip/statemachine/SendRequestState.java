package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * P2ppThStateSendRequest class represents the SEND_REQ state.
 *
 */

public class SendRequestState extends ThState {
   


  /**
    * Implements state SendRequest. Contains a list of possible messages that can be
    * received during this state.
    *
    * @param message a received P2P-SIP message that is being processed in this state
    * @param context the state machine, that is responsible for applying this (ThState) state
    * @return see class StateConstants
    */
   @Override
   public int processMessage(P2ppMessage message, StateContext context) {
      context.log("P2ppThStateSendRequest( ): Entering method processMessage.", 6); //$NON-NLS-1$
      // Timers start and the state advances only if queuing returned CONTINUE; otherwise the state
      // is left unchanged.
      int retVal = context.getTransaction().placeOutgoingMessageToQueue(message);
      if(retVal == StateConstants.CONTINUE) {
         //Check if the transport is TCP:
         //TCP: Start T3
         //Other transports: T1, T2
         if(context.getTransaction().getRemoteEndpoint().getTransport().equalsIgnoreCase("tcp")) {
            // TCP needs no retransmission timers, only the T3 wait.
            sendRequestWithTimers(message, context);
         } else {
            context.getTransaction().startTimerT1(context.getConfig().getIntProperty("p2ppTimerT0"));
            context.getTransaction().startTimerT2(context.getConfig().getIntProperty("p2ppTimerT2"));
            // Kept for retransmission on T1 expiry.
            context.getTransaction().setMessage(message);
         }
         context.getTransaction().setState(4);
      } else {
         context.log("P2ppThStateSendRequest.processMessage( ): WARNING: Sending of the " + P2ppUtils.getMessageName(message.commonHeader.requestType()) + " request failed.", 2);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }

      context.log("P2ppThStateSendRequest( ): Exiting method processMessage.", 6);//$NON-NLS-1$

      return retVal;

   }


   /**
    * sendRequestWithTimers method starts the necessary timers. It will start either T3 or T3_B, and
    * T1 for BubbleStorm requests. Then the message is set on the transaction.
    *
    * @param message the P2P-SIP message that is being handled
    * @param context the state machine, that is responsible for applying this (ThState) state
    */

   public void sendRequestWithTimers(P2ppMessage message, StateContext context) {
      short reqType = message.commonHeader.requestType();

      if(context.getConfig().getBooleanProperty("useTimerT3_B") &&
         P2ppUtils.isAlwaysLocallyServedRequestType(reqType, context.getConfig())) {
         // T3_B is used only when its property is set and the request type is always served
         // locally.
         context.getTransaction().startTimerT3B();
      } 
      else {
         context.getTransaction().startTimerT3();
      }

      if(message.commonHeader.requestType() == 26) {
         // Type 26 requests also get T1 even on TCP.
         context.getTransaction().startTimerT1(context.getConfig().getIntProperty("p2ppTimerT0"));
      }

      // The message is set here in order to help re-transmissions.
      context.getTransaction().setMessage(message);
   }

}
