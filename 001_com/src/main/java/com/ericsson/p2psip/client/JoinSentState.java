/*
 * Handles the reply to the Join request. Any message that is neither a response nor a response ACK
 * is logged and dropped, and only request type 3 is acted on. A non-OK code goes to
 * handleJoinFailure, which terminates the client and reports the code. On OK, the sender becomes
 * the first successor, join result 0 is recorded, a Publish is sent to that sender, and the client
 * moves to Publish-sent with the join time stamped.
 */
package com.ericsson.p2psip.client;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * This class represents the state in which the Join request has been
 * sent and the client is waiting for the AP to respond. If the Join 
 * request is successful, the client sends a Publish request.
 */
public class JoinSentState extends ClientState
{
	
	@Override
	public void processMessage(P2ppMessage message, ChordStateContext ctx)
	{
		P2pSipLogger log = ctx.getLogger();
		log.enter("ClientStateJoinSent.processMessage( )");
		
		// A message is rejected only when both checks fail, so both responses and response ACKs
		// pass.
		if (!message.isResponse() && !message.isResponseAck())
		{
			ctx.getLogger().warning("ClientStateJoinSent.processMessage( ): Expecting " 
				+ "a response or responseACK, but didn't receive either.");
			log.exit("ClientStateJoinSent.processMessage( )");
			return;
		}
		
		// Check which kind of response was received.
		int methodid = message.commonHeader.getRequestType();
		
		if (methodid == 3)
		{
			short resp_code = message.getCommonHeader().getResponseCode();
			ChordData chord = ctx.getChordData();
			
			// The reason phrase for the response code goes into one text, which is sent both to
			// the application and to the log at level 5.
			String statustext = P2ppUtils.getRespReasonPhrase(message.commonHeader.getResponseCode());
			String text = "ClientStateJoinSent.processMessage( ): A Join " + resp_code
						+ " '" + statustext + "' response was received.";
			
			chord.infoMessageToApplication(text);
			ctx.log(text, 5);
			
			if (resp_code != P2ppConstants.OK)
			{
				handleJoinFailure(message, ctx);	
			}
			else
			{	
				Peer sender = ChordUtils.getSender(message, ctx);
				
				// With unreliable transport, the sender must be found in the pending attach table.
				// If not, event 29 and join result 5 are recorded, and the method returns with the
				// state unchanged.
				if (ctx.getConfigData().isUnreliableTransport())
				{
					if (ctx.getIceCore().getAddressFromPendingAttachTable(sender, ctx, message, 0) == null)
					{
						log.warning("ClientJoinSent.processMessage( ): The sender of the Join response (the AP) was not found " +
								"from the pending attach table!");
						
						chord.informApplication(29);
						ctx.getMeasurementData().setJoinResult(5);
						return;
					}
				 }
				 
				 // The AP that accepted the join becomes both the first successor and the Publish
				 // target.
				 chord.getRoutingTable().setFirstSuccessor(sender, ctx);
					
				 ctx.getMeasurementData().setJoinResult(0);
					
				 sendPublish(sender, ctx);
				 ctx.getChordData().setState(ClientStates.STATE_PUBLISH_SENT);
				 ctx.getChordData().setJoinTime(TimerFacade.currentTime());
			}
			// Both outcomes return here, so the exit log below is written only for other response
			// types.
			return;
		}
		else
		{
			ctx.log("ClientStateJoinSent.processMessage( ): WARNING: No processing "
					+ "implemented for a " + message.commonHeader.getRequestType() + " response.", 2);
		}
		
		log.exit("ClientStateJoinSent.processMessage( )");
	}
    
    /**
     * This method is called when the Join request fails.
     */
    private void handleJoinFailure(P2ppMessage message, ChordStateContext ctx)
    {
        ChordData chord = ctx.getChordData();
        short statuscode = message.getCommonHeader().getResponseCode();
        String statustext = P2ppUtils.getRespReasonPhrase(message.commonHeader.getResponseCode());
        // The sender's IP is used only in the failure text.
        String sender = ChordUtils.getSendersIPAsString(message, ctx);
                
        String text = "Join failed: " + statuscode + " " + statustext + ", sender: "
        		+ sender;
        chord.showText(text, 3, "JoinSent");
        ctx.getLogger().logToConsole(text, 2, "JoinSent");
        
        // State 1 is STATE_TERMINATED. Event 3 carries the status code, and join result 2 marks a
        // rejected join, distinct from the 5 recorded when the AP is missing from the pending
        // table.
        chord.setState(1);
        DHTEvent error = new DHTEvent(3, statuscode);
        chord.informApplication(error);
        ctx.getMeasurementData().setJoinResult(2);
    }
}
