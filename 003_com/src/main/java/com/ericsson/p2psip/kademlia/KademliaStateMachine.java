package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * A statemachine for the Kademlia algorithm. All messages from the core
 * layer is sendt in through this class,
 */
public class KademliaStateMachine {

    KademliaStateFactory stateFactory;

    /**
     * Creates an empty Kademlia statemachine.
     */
    public KademliaStateMachine() {
        stateFactory = new KademliaStateFactory();
    }

    /**
     * Applies a certain P2PP Message in the context of the Kademlia P2P
     * Algorithm Context. Based on the state of the Kademlia P2P Algorithm and
     * the KademliaStateFactory, this message may cause messages to
     * subsequently be sent.
     *
     * @param msg the P2PP Message to process.
     * @param context The context surrounding the state.
     */
    public void apply(P2ppMessage msg, KademliaStateContext context) {

        // In CREATED only an outgoing (CLIENT) message is accepted; it starts the Query phase by
        // moving to SEND_QUERY before the state is looked up.
        if (context.getKademliaData().getState() == KademliaStateId.CREATED) {
            if (context.getMessageDirection() != KademliaStateContext.CLIENT) {
                P2pSipLogger.getInstance().log(
                        "KademliaStateMachine.apply( ): WARNING: A message " +
                        "was received in state 'CREATED'.",
                        2);

                return;
            }

            context.getKademliaData().setState(KademliaStateId.SEND_QUERY);
        }

        // Null for states without a handler, which causes a NullPointerException below.
        KademliaState currentState = stateFactory.getState(context.getKademliaData().getState());

        // Incoming Query and LookupPeer requests are passed to the
        // corresponding handlers of the current state.
        if (context.getMessageDirection() == KademliaStateContext.SERVER) {
            // Type 8 is Query and type 6 is LookupPeer; these are handled by the receive methods
            // in every state, not only in the current phase.
            if (msg.commonHeader.requestType() == P2ppConstants.QUERY) {
                currentState.receiveQuery(msg, context);

                return;
            }

            if (msg.commonHeader.requestType() == P2ppConstants.LOOKUP_PEER) {
                currentState.receiveLookupPeer(msg, context);

                return;
            }
        }

        currentState.processMessage(msg, context);
    }
}
