package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * This class implements the state in which a Leave request has been sent and the client will
 * wait for a Leave response.
 */
public class LeaveSentState extends ClientState 
{

	@Override
	public void processMessage(P2ppMessage message, MessageContext ctx) 
	{
		Log log = ctx.getLog();
		log.logMethodEntry("ClientStateLeaveSent.processMessage( )");
		
		ChordData chord = ctx.getChord();
	    // The sequence value is only used in the log message and in the posted event.
	    short sequence = message.getSequence();
	    short response_type = message.getHeader().getMessageType();
	    String methodname = P2ppUtils.getMessageName(response_type);
	    
	    if (message.isRequest())
	    {
	    	log.warning("ClientStateLeaveSent.processMessage( ): Not expecting a " 
	    			+ methodname + " request in this state.");
	    	return;
	    }
	    else
	    {
	    	// Which kind of a response was received?
	    	switch ( response_type )
			{
	        // A type 4 response ends the client: the state becomes Terminated and event 1 is
	        // posted with the sequence number.
	        case 4:
	        	log.error("ClientStateLeaveSent.handleRemObjResponse( ): A " + sequence
	        			+ " response was received to a Leave request.");
	        	chord.setState(ClientStates.STATE_TERMINATED);
	        	ClientEvent error = new ClientEvent(1, sequence);
	        	chord.postEvent(error);
	      	   	break;
	        default:
	      		log.warning("ClientStateLeaveSent.processMessage( ): Not expecting " 
	      				+ "a " + methodname + " response in this state.");
			}
	    }

		log.logMethodExit("ClientStateLeaveSent.processMessage( )");
	}
}
