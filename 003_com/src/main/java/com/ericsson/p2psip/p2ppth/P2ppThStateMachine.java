package com.ericsson.p2psip.p2ppth;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * Responsible for managing different state objects.
 * @see P2ppTransaction
 */
public class P2ppThStateMachine {
    /**
     * The variable to hold reference to the state factory that creates the
     * corresponding state objects.
     * @see P2ppThStateFactory
     */
    P2ppThStateFactory stateFactory;

    public P2ppThStateMachine() {
        stateFactory = new P2ppThStateFactory();
    }

    /**
     * Key function that calls corresponding state object based on
     * the state of the (trans)context.
     * @param msg is a pointer to the received message.
     * @param context is a pointer to the state objects context.
     * @return int status code.
     */
    public int apply( P2ppMessage msg, P2ppThStateContext context ) {
        // A transaction leaves CREATED on its first message. Type 0 is locally sent and takes the
        // SEND_REQ path; any other type takes RECV_REQ.
        if ( context.transaction().state() == P2ppThStateId.CREATED ) {
            if ( context.transaction().type() == 0 )
                context.transaction().setState( P2ppThStateId.SEND_REQ );
            else
                context.transaction().setState( P2ppThStateId.RECV_REQ );
        }

        int currentStateID = context.transaction().state();
        P2ppThState currentState = stateFactory.getState( currentStateID );
        // Messages for a finished transaction are ignored, which is why TERMINATED needs no state
        // object.
        if(currentStateID == P2ppThStateId.TERMINATED) { return P2ppThConstants.SUCCESS; }

        if ( currentState == null ) {
            // This call's result is not used.
            context.transaction();
            String info =  msg.getRequestTypeAsStr() + " " + msg.getReqOrRespString();
            if ( msg.isResponse() || msg.isResponseAck() ) {
               int respCode = msg.responseCode();
               info += " " + respCode + " " + P2ppUtils.getRespReasonPhrase( respCode );
            }
            String transactionInfo = "null";
            
            throw new NullPointerException(
                "P2ppThStateMachine.apply( ): A NULL state was returned. State name: " +
                     P2ppThStateId.stateName( context.transaction().state() ) +
                     ", transaction type: " +
                     ( context.transaction().typeAsStr() ) + ", message: " + info + 
                     ", TTL: " +
                     msg.getCommonHeader().ttl() );
                    
        }
        return ( currentState.processMessage( msg, context ) );
    }

}
