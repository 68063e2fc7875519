package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * Class P2ppThStateTransResp represents the TRANS_RESP state
 *
 */

public class TransRespState extends ThState{


    /**
      * Implements state TransResp. Contains a list of possible messages that can be
      * received during this state.
      *
      * @param message a received P2P-SIP message that is being processed in this state
      * @param context the state machine, that is responsible for applying this (ThState) state
      * @return see class StateConstants
      */

    @Override
    public int processMessage(P2ppMessage message, StateContext context) {


        Logger logger = context.getLogger();

        if (message.isResponse()) {
            // The state is kept, so a later ACK still ends the transaction.
            logger.error("P2ppThStateTransResp.processMessage( ): A response was received although waiting for an ACK!"); //$NON-NLS-1$
        } else if (message.commonHeader.requestType() == 27) {
            logger.debug("P2ppThStateTransResp.processMessage( ): An ACK was received! Stopping timers T1 and T2."); //$NON-NLS-1$
            context.getTransaction().cancelTimerT1();
            context.getTransaction().cancelTimerT2();
            context.getTransaction().setState(1);
            /**
             * The transient parameters can be deleted when the Acknowledge of a response
             * is received
             */
            clearTimeouts(context);
        } else {
            logger.error("P2ppThStateTransResp.processMessage( ): WARNING: A " + P2ppUtils.getMessageName(message.commonHeader.requestType()) + //$NON-NLS-1$
                     " request was received although waiting for an ACK! Re-sending the response.");   //$NON-NLS-1$
            //Re-send the stored response.
            P2ppTransaction trans = context.getTransaction();
            // The response stored when entering this state; if none was stored, null is queued.
            P2ppMessage msg = trans.getMessage();
            trans.placeOutgoingMessageToQueue(msg);
        }
        return StateConstants.CONTINUE;
    }

}
