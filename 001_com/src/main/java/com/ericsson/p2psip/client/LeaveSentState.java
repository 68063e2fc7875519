package com.ericsson.p2psip.client;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * This class implements the state in which a Leave request has been sent and the client will
 * wait for a Leave response.
 */
public class LeaveSentState extends ClientState 
{

	@Override
	public void processMessage(P2ppMessage message, ChordStateContext ctx) 
	{
		P2pSipLogger log = ctx.getLogger();
		log.enter("ClientStateLeaveSent.processMessage( )");
		
		ChordData chord = ctx.getChordData();
	    // The sequence value is only used in the log message and in the posted event.
	    short sequence = message.responseCode();
	    short response_type = message.getCommonHeader().getRequestType();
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
	        // A Leave response ends the client: the state becomes Terminated and event 1 is
	        // posted with the sequence number.
	        case P2ppConstants.LEAVE:
	        	log.error("ClientStateLeaveSent.handleRemObjResponse( ): A " + sequence
	        			+ " response was received to a Leave request.");
	        	chord.setState(ClientStates.STATE_TERMINATED);
	        	DHTEvent error = new DHTEvent(1, sequence);
	        	chord.informApplication(error);
	      	   	break;
	        default:
	      		log.warning("ClientStateLeaveSent.processMessage( ): Not expecting " 
	      				+ "a " + methodname + " response in this state.");
			}
	    }

		log.exit("ClientStateLeaveSent.processMessage( )");
	}
}
