/*
 * Waits for the outcome of a Join. A 200 Join response (message code 3) first checks, for datagram
 * transports, that the sender is in the pending attach table. It then makes the sender the first
 * successor if none exists and moves to state 12 with a join supervision timer. Other Join
 * responses go to handleBootstrapFromYourself, which either gives up or schedules a retry
 * depending on the status code. An Update request runs the same sender check, updates the routing
 * table, answers 200 and moves to state 5, while Join, Publish and Leave requests are answered
 * with 491.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

public class JoinSentState extends ChordState {
	
	public JoinSentState() {
		// Empty
	}
	
	@Override
	public void receiveMessageAbstract(P2ppMessage message, MessageContext context) {
		context.logMessage("Entering method ChordStateJoinSent.processMessage( ).", 5);
		Log log = context.getLog();
		
		// Responses and response ACKs are both handled here; anything else is only logged with a
		// warning.
		if (message.isResponse() || message.isResponseAck() ) {
			int code = message.header.getMessageCode();
			
			switch(code) {
			case 3: {
				int statusCode = message.header.getStatusCode();
				ChordData chord = context.getChord();
				
				// Tell that a Join response has been received
				String joinText = P2ppUtils.getStatusText(message.header.getStatusCode());
				String s = "ChordStateJoinSent.processMessage( ): A Join " + statusCode + " '" + joinText + "' response was received.";
				chord.sendText(s);
				context.logMessage(s, 5);
				
				if (statusCode != 200) {
					handleBootstrapFromYourself(message, context);
				}
				else {
					Peer origSucc = ChordUtils.getSender(message, context);
					
					// Check if the join request resulted to a VALID pending entry so that lookup can be continued
					if (context.getConfig().usesDatagramTransport()) {
						if (context.getIceUtils().getAddressFromPendingAttachTable(origSucc, context, message, 0) == null) {
							log.warning("ChordJoinSent.processMessage( ): The sender of the Join response (the AP) was not found from the pending attach table!");
							chord.sendStatus(29);
							NetworkConfig network = context.getOverlayMonitor();
							network.setNextStep(5);
							return;
						}
					}
					
					// Add sender to routing table
					ChordRoutingTable routingTable = chord.getRoutingTables();
					// An existing successor is kept; the Join responder becomes successor only
					// when the table has none.
					if (routingTable.getSuccessor() == null) {
						routingTable.setFirstSuccessor(origSucc, context);
					}
									
					// In case that joining was successful
					NetworkConfig network = context.getOverlayMonitor();
					network.setNextStep(0);
					
					context.getChord().setState(12);
					context.getChord().startJoinSupervisionTimer();
					
					context.getChord().setStartTime(TimerFacade.currentTime());
					if (origSucc.getUnhashedId() != null) {
						chord.logInfo("Join response received from " + origSucc.getUnhashedId(), this.toString());
					}
				}
				// Returning here skips the exit log line below, which only the default and
				// non-response paths reach.
				return;
			}
			default: {
				String s2 = "ChordStateJoinSent.processMessage( ): WARNING: No processing implemented for a " + message.header.getMessageCode() + " response.";
				context.logMessage(s2, 2);
				break;
			}
			} // switch
		}
		else {
			context.getLog().warning("ChordStateJoinSent.processMessage( ): Expecting a response or responseACK, but didn't receive either.");
		}
		
		context.logMessage("Exiting method ChordStateJoinSent.processMessage( ).", 5);
	}
	
	
	/**
	 * Joins the overlay.
	 * @param context
	 */
	public static void usesIceOrTurn(MessageContext context) {
		// Delegates to ChordUtils.joinNetwork without checking any ICE or TURN configuration
		// itself.
		ChordUtils.joinNetwork(context);
	}
	
	
	/**
	 * Handles a Join error response.
	 * @param message
	 * @param context
	 */
	private void handleBootstrapFromYourself(P2ppMessage message, MessageContext context) {
		ChordData chord = context.getChord();
		short statusCode = message.header.getStatusCode();
		String statusString = P2ppUtils.getStatusText(message.header.getStatusCode());
		// State 3 is set first and is then overwritten by one of the two branches below.
		chord.setState(3);
		
		String senderIP = ChordUtils.getSenderIp(message, context);
		String s = "Join failed: " + statusCode + " " + statusString + ", sender: " + senderIP;
		chord.showText(s, 3, "JoinSent"); // Inform the user about the failure
		context.getLog().logWithContext(s, 2, "JoinSent"); // Log the error
		
		context.getConfig().getProperty("transportProtocol");
				
		// Statuses 491, 490, 493 and 410 are retried: next step 4 is recorded, the call count is
		// incremented, state 4 is set and the retry timer started. Any other status, such as 500,
		// is final: state 1, a ClientEvent 3 carrying the status goes to the client, and next step
		// 2 is recorded.
		if (statusCode != 491 && statusCode != 490 && statusCode != 493 && statusCode != 410) {
			chord.setState(1);
			chord.sendHandle(new ClientEvent(3, statusCode));
			
			NetworkConfig network = context.getOverlayMonitor();
			network.setNextStep(2);
		}
		else {
			context.getOverlayMonitor().setNextStep(4);
				
			// The call count grows with each retry and is not reset in this class.
			chord.incrementCallCount();
			String s2 = "ChordStateJoinSent.handleJoinErrorResponse( ): Join will be retried (" + chord.getCallCount() +")";
			context.getLog().logWithContext(s2, 2, "JoinSent");
			chord.showText(s2, 3, "JoinSent");
			
			chord.setState(4);
			chord.startJoinRetryTimer();
		}
	}


	@Override
	public void receiveReplicate(P2ppMessage message, MessageContext context) {
		context.logMessage("Entering method ChordStateJoinSent.receiveReplicate( ): The Replicate request contains " + message.resources.size() + " resource records.", 6);
		
		handleTransferOrReplicateReception(message, context);
		
		context.logMessage("Exiting method ChordStateJoinSent.receiveReplicate( ).", 6);
	}


	/**
	 * Runs the same pending-table check and successor rule as a 200 Join response. If the sender
	 * is missing, the method returns without answering the Update and without changing state.
	 */
	@Override
	public void receiveUpdate(P2ppMessage message, MessageContext context) {
		context.logMessage("Entering method ChordStateJoinSent.receiveUpdate( ).", 6);
		
		Peer origSucc = ChordUtils.getSender(message, context);
		ConfigData config = context.getConfig();
		Log log = context.getLog();
		ChordData chord = context.getChord();
		
		if (config.usesDatagramTransport()) {
			if (context.getIceUtils().getAddressFromPendingAttachTable(origSucc, context, message, 0) == null) {
				log.warning("ChordJoinSent.receiveUpdate( ): The sender of the Join response (the AP) was not found from the pending attach table!");
				chord.sendStatus(29);
				NetworkConfig network = context.getOverlayMonitor();
				network.setNextStep(5);
				return;
			}
		}
		
		// Add sender to routing table
		ChordRoutingTable routingTable = chord.getRoutingTables();
		// The first successor is set before updateRoutingTableOnJoin runs, so that update already
		// sees a successor.
		if (routingTable.getSuccessor() == null) {
			routingTable.setFirstSuccessor(origSucc, context);
		}
		
		updateRoutingTableOnJoin(message, context); // Update the routing table

		String s = "Routing table updated (Update request).";
		context.getChord().sendText(s);
		context.getChord().logInfo(s, this.toString());
				
		// Create a 200 response
		P2ppMessage resp = createOkResponse(message, context);
		// The 200 is sent before the state changes to 5.
		sendMessage(resp, context);
		
		context.getChord().setState(5);
		context.logMessage("Exiting method ChordStateJoinSent.receiveUpdate( ).", 6);
	}
	

	/**
	 * Shares the resource storage handler with receiveReplicate; neither method changes the state.
	 */
	@Override
	public void receiveTransfer(P2ppMessage message, MessageContext context) {
		context.logMessage("Entering method ChordStateJoinSent.receiveTransfer( ): The Transfer request contains " + message.resources.size() + " resource records.", 5);
		
		handleTransferOrReplicateReception(message, context);
		
		String s = "Transfer done";
		context.getChord().logMessage(s);

		context.logMessage("Exiting method ChordStateJoinSent.receiveTransfer( ).", 5);
	}


	@Override
	public void receiveConnect(P2ppMessage message, MessageContext context) {
		handleConnectReception(message, context);
	}
	

	@Override
	public void receiveAttach(P2ppMessage message, MessageContext context) {
		context.getIceUtils().handleAttachRequest(message, context);
	}
	
	
	@Override
	public void receiveAppAttach(P2ppMessage message, MessageContext context) {
		context.getIceUtils().receiveAppAttachRequest(message, context);
	}
	

	/**
	 * Join and Publish requests are refused with 491 without touching any state.
	 */
	@Override
	public void receiveJoin(P2ppMessage message, MessageContext context) {
		context.logMessage("ChordStateJoinSent.receiveJoin( ): The Join request is not supported in state " + PeerState.describeState(context.getChord().getState()), 5);
		context.getChord().logMessage("Join request was rejected with a 491 response in state " + PeerState.describeState(context.getChord().getState()));
		P2ppMessage errorResponse = ChordUtils.createResponse(message, 491, context);
		sendMessage(errorResponse, context);
	}
	
	
	@Override
	public void receivePublish(P2ppMessage message, MessageContext context) {
		context.logMessage("ChordStateJoinSent.receivePublish( ): The Publish request is not supported in state " + PeerState.describeState(context.getChord().getState()), 5);
		context.getChord().logMessage("Publish request was rejected with a 491 response in state " + PeerState.describeState(context.getChord().getState()));
		P2ppMessage errorResponse = ChordUtils.createResponse(message, 491, context);
		sendMessage(errorResponse, context);
	}
	
	
	@Override
	public void receiveLeave(P2ppMessage message, MessageContext context) {
		// Resources carried in the Leave are stored before the 491 is sent, so they are kept even
		// though the request itself is refused.
		storeResourceObjectsCarriedInLeave(message, context); // Store the resource objects carried in the Leave request
		
		context.logMessage("ChordStateJoinSent.receiveLeave( ): Leave request was rejected with a 491 response in state " + PeerState.describeState(context.getChord().getState()), 5);
		P2ppMessage errorResponse = ChordUtils.createResponse(message, 491, context);
		sendMessage(errorResponse, context);
	}

	
	@Override
	public String toString() {
		// This name is also passed to logInfo as the logging context.
		return "JoinSent";
	}

}
