package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;

/**
 * This class is the state machine for Kademlia; it passes a message to the state
 * the node is currently in.
 *
 */
public class KademliaStateMachine{


	StateTable stateTable = new StateTable();

	public void apply(P2ppMessage message, MessageContext context){
		// A context that is still at index 0 only advances to SendQueryState for a message marked
		// CREATED; anything else is dropped.
		if (context.getContext().getResponseCount() == 0){
			if (context.getState() == MessageContext.STATE_CREATED){
					context.getContext().setResponseCount(2);
			}
			else {
				Log.createDefault().logMessage(
				"KademliaStateMachine.apply( ): WARNING: A message was received in state 'CREATED'.",
				2);
				return;
			}
			}
		// This may be null if the index has no entry in the table, and the calls below would then
		// throw.
		KademliaState state = stateTable.getState(context.getContext().getResponseCount());

		//handling incoming Query (8) and LookupPeer (6) messages

		if (context.getState() == MessageContext.STATE_CONTINUING){
			if (message.header.getMessageType()==8){
				state.receiveQuery(message, context);
				return;
			}
			if (message.header.getMessageType()==6){
				state.receiveLookupPeer(message, context);
				return;
			}
		}
	//processing other messages
	state.processMessage(message, context);
	
	}
}
