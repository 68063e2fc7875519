package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * KademliaStateMachine represents the state machine used by Kademlia to handle
 * messages that are received or to be sent. One Kademlia state machine
 * is allocated per Kademlia instance.
 */
public class KademliaStateMachine {
	KademliaStateRegistry stateRegistry;
	
	public KademliaStateMachine(){
		stateRegistry = new KademliaStateRegistry();
	}
	
	/**
	 * Apply the received or to be sent P2PP message handling based on the
	 * current Kademlia State. This handling can be changed by the different
	 * Kademlia States.
	 * @param m The P2PP message received or to be sent.
	 * @param ctx the context associated with this message.
	 */
	public void apply(P2ppMessage m, KademliaContext ctx) {
		// State 0 is checked before the registry lookup, so a SEND moves the state to 2 and that
		// state handles this same message.
		if( ctx.getLookupConfig().getState( ) == 0 ){
			// In the initial state only outgoing messages are accepted; the first
			// one moves the state machine to state 2.
			if(ctx.getDirection( ) != KademliaContext.DIRECTION_SEND){
				Logger.getInstance().log("KademliaStateMachine.apply( ): WARNING: " +
					"A message was received in state 'CREATED'.", 2);
				return;
			}
			ctx.getLookupConfig().setState(2);
		}
		KademliaState state = stateRegistry.getState(ctx.getLookupConfig().getState());
		if(ctx.getDirection() == KademliaContext.DIRECTION_RECEIVE){
			// Handle the received message in the appropriate state.
			if (m.commonHeader.requestType() == 8){
				state.receiveQuery(m, ctx);
				return;			
			}
			else if (m.commonHeader.requestType() == 6){
				// By default, the received LookupPeer request will be ignored unless
				// the state implements some behaviour.
				state.receiveLookupPeer(m, ctx);
				return;			
			}
		}
		// Everything else is handled by the state itself.
		state.processMessage(m, ctx);
	}
}
