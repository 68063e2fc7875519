package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * Class P2ppThStateOutReqWaitForResponse represents the OUT_REQ_W_RESP state
 *
 */

public class OutReqWaitForResponseState extends ThState{

	   /**
	     * Implements state OutReqWaitForResponse. Contains a list of possible messages that can be
	     * received during this state.
	     *
	     * @param message a received P2P-SIP message that is being processed in this state
	     * @param context the state machine, that is responsible for applying this (ThState) state
	     * @return see class StateConstants
	     */
	    @Override
	    public int processMessage(P2ppMessage message, StateContext context) {
	        context.log("Entering P2ppThStateOutReqWaitForResp.receiveResponse( ).",5); //$NON-NLS-1$
	        
	         //Here, both responses and ACKs can be received.
	         if (message.isResponse() || message.isResponseAck()) {
	             //The response ends the transaction.
	             context.getTransaction().setState(1);
	             // All three timers are cancelled whichever ones SendRequestState started.
	             context.getTransaction().cancelTimerT1();
	             context.getTransaction().cancelTimerT2();
	             context.getTransaction().cancelTimerT3();
	             if(context.getConfig().isUnreliableTransport()) {
	                 // On unreliable transport the peer keeps retransmitting until this ACK
	                 // arrives.
	                 sendAck(message, context);
	             }
	         } else {
	             if (message.commonHeader.requestType() == P2ppConstants.ACK) {
	                 context.getLogger().error("P2ppThStateOutReqWaitForResp.processMessage( ): An ACK was received although waiting for a response."); //$NON-NLS-1$
					  
	             } else {
	             //A request is not expected in this state.
	             context.log("P2ppThStateOutReqWaitForResp.processMessage( ): WARNING: A request was received although expecting only responses.", //$NON-NLS-1$
	                         2);}
	         }
					
	        context.getLogger().dev("P2ppThStateTransMsg.processMessage( )");  //$NON-NLS-1$
	        return StateConstants.CONTINUE;
	        
	    }
}
