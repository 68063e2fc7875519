package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ClientEvent;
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
	public void processMessage(P2ppMessage message, MessageContext ctx)
	{
		Log log = ctx.getLog();
		log.logMethodEntry("ClientStateJoinSent.processMessage( )");
		
		// Only responses and response ACKs are processed; anything else is logged and dropped.
		if (!message.isResponse() && !message.isResponseAck())
		{
			ctx.getLog().warning("ClientStateJoinSent.processMessage( ): Expecting " 
				+ "a response or responseACK, but didn't receive either.");
			log.logMethodExit("ClientStateJoinSent.processMessage( )");
			return;
		}
		
		// Check which kind of response was received.
		int methodid = message.header.getMethodId();
		
		if (methodid == 3)
		{
			short resp_code = message.getHeader().getStatusCode();
			ChordData chord = ctx.getChord();
			
			String statustext = P2ppUtils.getStatusText(message.header.getStatusCode());
			String text = "ClientStateJoinSent.processMessage( ): A Join " + resp_code
						+ " '" + statustext + "' response was received.";
			
			chord.showStatus(text);
			ctx.logMessage(text, 5);
			
			if (resp_code != 200)
			{
				handleJoinFailure(message, ctx);	
			}
			else
			{	
				Peer sender = ChordUtils.getSender(message, ctx);
				
				// With the attach table in use, a Join response from a peer that has no pending
				// attach entry is rejected with error code 29.
				if (ctx.getConfig().usesAttachTable())
				{
					if (ctx.getTurnManager().findPendingEntry(sender, ctx, message, 0) == null)
					{
						log.warning("ClientJoinSent.processMessage( ): The sender of the Join response (the AP) was not found " +
								"from the pending attach table!");
						
						chord.setErrorCode(29);
						ctx.getTimers().notifyResult(5);
						// This early return skips the method exit log.
						return;
					}
				 }
				 
				 // The admitting peer is added to the routing table before the Publish, which is
				 // sent to that same peer.
				 chord.getRoutingTables().addPeer(sender, ctx);
					
				 ctx.getTimers().notifyResult(0);
					
				 sendPublish(sender, ctx);
				 ctx.getChord().setState(ClientStates.STATE_PUBLISH_SENT);
				 ctx.getChord().setStartTime(TimerFacade.currentTime());
			}
			return;
		}
		else
		{
			ctx.logMessage("ClientStateJoinSent.processMessage( ): WARNING: No processing "
					+ "implemented for a " + message.header.getMethodId() + " response.", 2);
		}
		
		log.logMethodExit("ClientStateJoinSent.processMessage( )");
	}
    
    /**
     * This method is called when the Join request fails.
     */
    private void handleJoinFailure(P2ppMessage message, MessageContext ctx)
    {
        ChordData chord = ctx.getChord();
        short statuscode = message.getHeader().getStatusCode();
        String statustext = P2ppUtils.getStatusText(message.header.getStatusCode());
        String sender = ChordUtils.getSenderIp(message, ctx);
                
        String text = "Join failed: " + statuscode + " " + statustext + ", sender: "
        		+ sender;
        chord.showText(text, 3, "JoinSent");
        ctx.getLog().logWithContext(text, 2, "JoinSent");
        
        chord.setState(1);
        // The failure event carries the Join status code so upper layers can see why the Join was
        // refused.
        ClientEvent error = new ClientEvent(3, statuscode);
        chord.postEvent(error);
        ctx.getTimers().notifyResult(2);
    }
}
