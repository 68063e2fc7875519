package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.message.P2ppMessage;

/**
 * State in which a Query request is being sent.
 */
public class ChordStateSendQuery extends ChordState {
	
	/**
	 * Sends a message
	 * 
	 * @param message The message to be sent.
	 * @param context The context.
	 */
	@Override
	public void processMessage(P2ppMessage message, ChordContext  context) {
		// Only an outgoing Query (type 8) is valid; the state is set to 3 before sending and reset
		// to 1 if the send fails.
		if (!message.isRequest())
			throw new RuntimeException("ChordStateSendQuery.processMessage( ): The message to be sent is not a request!");
		
		if (message.header.getType()!=8)
			throw new RuntimeException("ChordStateSendQuery.processMessage( ): The message to be sent is not a Query!");
				
		ChordData chord=context.getChord();
		chord.setState(3);
		
		SendStatus status=chord.getScheduler().send(message,context.getRemotePeer(),true);
		
		if (status.getCode()!=1){
			chord.sendStatus(4);
			chord.setState(1);
			context.getMonitor().reportFailure(3);
		} else {
			chord.logMessage("Query was sent.");
		}
	}
}
