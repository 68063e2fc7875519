/*
 * Waits for the predecessor's answer to a Leave. A Leave response (code 4), whether 200 or an
 * error, and a timeout with code 4 all end the same way: elapsed time recorded, state 1 and status
 * 16, with only the log text differing. Other responses, requests and timeout codes are just
 * logged and leave the state unchanged.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

public class LeaveSentToPredecessorState extends ChordState {
	
	public LeaveSentToPredecessorState() {
		// Empty
	}

	@Override
	public void receiveMessageAbstract(P2ppMessage message, MessageContext context) {
		if (message.isResponse() || message.isResponseAck()) {
			int i = message.header.getMessageCode();
			
			switch(i) {
			
			case 4: {
				short statusCode = message.header.getStatusCode();
				String s = "";
				
				s = statusCode + " '" + P2ppUtils.getStatusText(statusCode) + "'";
				context.logMessage("ChordStateUserDeregistration( ): A Leave response " + s + " was received from the predecessor.", 5);
				
				// A failed Leave is not retried; the status only changes the logged text.
				if (statusCode != 200) {
					s = "Leave to predecessor failed: " + s;
					context.getChord().logMessage(s);
				}
				else {
					s = "Leave to predecessor succeeded.";
					context.getChord().logMessage(s);
				}
				
				// Elapsed time is recorded before the state change and the status report.
				ChordUtils.recordElapsedTime(context.getChord());
				
				context.getChord().setState(1);
				context.getChord().sendStatus(16);
				
				break;
			}
			// Other message types
			default: {
				String s2 = "ChordStateLeaveSentToPredecessor.processMessage( ): WARNING: No processing implemented for a " + message.header.getMessageCode() + " response.";
				context.logMessage(s2, 2);
				break;
			}
			}
		}
		else {
			String s3 = "ChordStateLeaveSentToPredecessor.processMessage( ): WARNING: No processing implemented for a " + message.header.getMessageCode() + " request.";
			context.logMessage(s3, 2);
		}
		
	}

	/**
	 * Gets a timeout from the handler of a message the local peer sent.
	 */
	@Override
	public void receiveTimeout2(int timeoutCode, MessageContext context) {
		context.logMessage("Entering method ChordStateLeaveSentToPredecessor.receiveTimeout( ): a " + ChordUtils.describeAction(timeoutCode) + " timeout was received.", 5);

		switch (timeoutCode) {
		// Timeout code 4 gets the same handling as a Leave response, so leaving completes even if
		// the predecessor never answers.
		case 4: {
			context.logMessage("ChordStateLeaveSentToPredecessor.receiveTimeout( ): Sending of Leave request to the predecessor failed.", 5);
			context.getChord().logMessage("Leave to predecessor failed: local timeout");
			ChordUtils.recordElapsedTime(context.getChord());
			
			context.getChord().setState(1);
			context.getChord().sendStatus(16);
			break;
		}
		// Other timeout events
		default: {
			context.logMessage("ChordStateLeaveSentToPredecessor.receiveTimeout( ): WARNING: An unsupported timeout event was received.", 2);
			break;
		}
		}
		
		context.logMessage("Exiting method ChordStateLeaveSentToPredecessor.receiveTimeout( ).", 5);
	}
}
