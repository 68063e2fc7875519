package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.message.P2ppMessage;

/**
 * State in which a request is being sent to a bootstrap.
 */
public class ChordStateSendBootstrap extends ChordState {
	
	/**
	 * Sends a message
	 * 
	 * @param message The message to be sent.
	 * @param context The context.
	 */
	@Override
	public void processMessage(P2ppMessage message, ChordContext  context) {
		// Only an outgoing Bootstrap request (type 2) is valid here; anything else is a
		// programming error.
		if (!message.isRequest())
			throw new IllegalArgumentException("ChordStateSendBootstrap.processMessage( ): The message to be sent is not a request!");
		
		if (message.header.getType()!=2)
			throw new IllegalArgumentException("ChordStateSendBootstrap.processMessage( ): The message to be sent is not a Bootstrap!");
				
		ChordData chord=context.getChord();
		// State moves to 14 before sending so a fast reply is handled in the right state; on a
		// failed send it falls back to 1.
		chord.setState(14);
		
		SendStatus status=chord.getScheduler().send(message,context.getRemotePeer(),true);
		
		if (status.getCode()!=1){
			chord.sendStatus(22);
			chord.setState(1);
			context.getMonitor().reportFailure(3);
		} else {
			String text="Bootstrap request was sent.";
			chord.logMessage(text);
			chord.sendText(text);
		}
	}
}
