package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;

/**
 * Class P2ppThStateTransReq represents the TRANS_REQ state
 *
 */

public class TransReqState extends ThState {

   /**
     * Implements state TransReq. Contains a list of possible messages that can be
     * received during this state.
     *
     * @param message a received P2P-SIP message that is being processed in this state
     * @param context the state machine, that is responsible for applying this (ThState) state
     * @return see class StateConstants
     */
    @Override
    public int processMessage(P2ppMessage message,StateContext context){
        Logger logger = context.getLogger();

        if (message.isResponse()) {
            receiveRespOrRespAck(message,context);
        } 
        else if (message.isResponseAck()) {
              logger.debug("P2ppThStateTransReq.processMessage( ): A ResponseACK was received."); //$NON-NLS-1$
              receiveRespOrRespAck(message,context);
              // A response ACK also clears the per-peer counters, a plain response does not.
              clearTimeouts(context);
        }
        else if (message.commonHeader.requestType() == 27) {
            context.getLogger().debug("P2ppThStateTransReq.processMessage( ): An ACK was received! Stopping timers T1 and T2. Starting timer T3."); //$NON-NLS-1$
            
            context.getTransaction().cancelTimerT1();
            context.getTransaction().cancelTimerT2();
            // The ACK only confirms receipt; T3 still bounds the wait for the real response in
            // state 6.
            context.getTransaction().startTimerT3();
            context.getTransaction().setState(6);
            /**
             * The transient parameters can be deleted when the Acknowledge
             * is received
             */
            clearTimeouts(context);
        }else {
           //A request is not expected in this state.
            context.log("P2ppThStateTransReq.processMessage( ): WARNING: A request was received although expecting only responses.", 2); //$NON-NLS-1$
        }
        return StateConstants.CONTINUE;      
    }




    private void receiveRespOrRespAck(P2ppMessage message, StateContext context) {
       context.log("Entering P2ppThStateTransReq.receiveRespOrRespAck( ).",5); //$NON-NLS-1$
       context.getTransaction().cancelTimerT1();
       context.getTransaction().cancelTimerT2();
       context.getTransaction().setState(1);
       ConfigData config = context.getConfig();
       // Broadcast discovery responses of type 2 are never ACKed, matching
       // InReqWaitForResponseState, which does not wait for an ACK for them.
       if(config.isUnreliableTransport() &&
          !(config.getBooleanProperty("broadcastBPDiscovery") &&
            message.requestType() == 2)) {
          sendAck(message, context);
       }
       context.log("Exiting P2ppThStateTransReq.receiveRespOrRespAck( ).", 5); //$NON-NLS-1$
    }


}
