/*
 * Handles messages and timeouts for a Chord peer that has joined and is waiting for an Update or
 * ExchangeTable request. Each method receives the shared ChordStateContext and reaches the
 * ChordData, DHT, ICE core and logger through it. An Update request and a firing of timer type 10
 * both end in actionsOnJoinFinished. An ExchangeTable request is only answered. Join, Publish and
 * Leave requests are refused with the rejected-joining response code. Transfer, Replicate,
 * KeepAlive, Connect, Attach and AppAttach requests go to the shared handlers inherited from
 * ChordState.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * Chord state in which the peer waits for an ExchangeTable or Update request after having joined.
 * If none arrives before the Join supervision timer fires, the join is finished anyway.
 */
public class ChordStateWaitForExchangeTable extends ChordState {
	/**
	 * Only PUBLISH and MULTIHOP_PING responses are passed on, and both go to the DHT. Any other
	 * response is logged at level 2 with its request type. Any request routed here is logged the
	 * same way.
	 */
	public void processMessage(P2ppMessage request, ChordStateContext context)
	{
		if (request.isResponse() || request.isResponseAck())
		{
			// Switch on the request type:
			int requestType = request.getCommonHeader().getRequestType();
			switch(requestType)
			{
				case P2ppConstants.PUBLISH:
					context.getChordData().getCore().getDHT().publishResponseReceived(request);
					break;
					
				case P2ppConstants.MULTIHOP_PING:
					context.getChordData().getCore().getDHT().multihopPingResponseReceived(request);
					break;

				default:
					context.log( "ChordStateWaitForExchangeTable.processMessage( ): WARNING: No processing implemented for a " +
							request.commonHeader.requestType() + " response.", 2 );
			}
		}
		else
		{
			context.log( "ChordStateWaitForExchangeTable.processMessage( ): WARNING: No processing implemented for a " +
					request.commonHeader.requestType() + " request.", 2 );
		}
	}
	
	public void receiveUpdate(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateWaitForExchangeTable.receiveUpdate( ).", 6);
		ChordData data = context.getChordData();
		// This is stopped before anything else because the type 10 branch of receiveTimeout also
		// calls actionsOnJoinFinished for the join that this Update completes.
		data.stopJoinSupervisionTimer();
		// The bootstrap connection is released only after the routing table is rebuilt from the
		// Update contents, so a bootstrap peer that became a neighbor or finger keeps it.
		updateRoutingTableOnJoin(request, context);
		ChordUtils.removeConnWithBootstrapPeerIfNecessary(context);
		String text = "Routing table updated (Update request).";
		data.showText(text);
		data.infoMessageToApplication(text);
		// The response goes out only after the routing table is rebuilt and the bootstrap check
		// has run. The join-finished actions come last.
		P2ppMessage response = createResponse(request, context);
		sendResponse(response, context);
		actionsOnJoinFinished(context);
		context.log("Exiting method ChordStateWaitForExchangeTable.receiveUpdate( ).", 6);
	}
	
	/**
	 * Here an ExchangeTable is only acknowledged. Its table is not applied, the join supervision
	 * timer keeps running, and the join is not finished, so only an Update or the timeout ends
	 * this state's wait.
	 */
	public void receiveExchangeTable(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateWaitForExchangeTable.receiveExchangeTable( ).", 6);
		P2ppMessage response = createResponse(request, context);
		sendResponse(response, context);
		context.log("Exiting method ChordStateWaitForExchangeTable.receiveExchangeTable( ).", 6);		
	}
	
	public void receiveKeepAlive(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateWaitForExchangeTable.receiveKeepAlive( ).", 6);	
		handleKeepAliveReception(request, context);
		context.log("Exiting method ChordStateWaitForExchangeTable.receiveKeepAlive( ).", 6);
	}
	
	public void receiveTransfer(P2ppMessage request, ChordStateContext context)
	{
		// resourceObjects may be null, so the record count is logged only when it is present. The
		// handler below is called either way.
		if (request.resourceObjects != null)
			context.log("Entering method ChordStateWaitForExchangeTable.receiveTransfer( ): The Transfer request contains " +
					request.resourceObjects.size() + " resource records.", 5);
		handleTransferOrReplicateReception(request, context);
		// This two-argument form passes this state's toString value, "WaitForET", along with the
		// text.
		context.getChordData().showText("Transfer done", this.toString());
		context.log("Exiting method ChordStateWaitForExchangeTable.receiveTransfer( ).", 5);
	}
	
	public void receiveReplicate(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateWaitForExchangeTable.receiveReplicate( ): The Replicate request contains " + 
				request.resourceObjects.size() + " resource records.", 6);
		handleTransferOrReplicateReception(request, context);
		context.log("Exiting method ChordStateWaitForExchangeTable.receiveReplicate( ).", 6);
	}
	
	public void receiveTimeout(int timerType, ChordStateContext context)
	{		
		// Type 10 finishes the join without any Update having arrived. Types 15 and 16 are
		// accepted and ignored without a warning. Any other type is logged at level 2 as
		// unsupported.
		switch(timerType)
		{
			case 10: // Join supervision timer
				context.log("ChordStateWaitForExchangeTable.receiveTimeout( ): The Join supervision timer fired (i.e. an ExchangeTable request was never received). " +
						"User registration will be done.", 5);
				System.out.println("ChordStateWaitForET( ): Join supervision timer fired!");
				actionsOnJoinFinished(context);
				break;
						
			case 15:
				// Empty processing
				break;
				
			case 16:
				// Empty processing
				break;
				
			default:
				context.log("ChordStateWaitForExchangeTable.receiveTimeout( ): WARNING: An unsupported timeout type: " + timerType, 2);
		}
	}

	public void receiveConnect(P2ppMessage request, ChordStateContext context)
	{
		handleConnectReception(request, context);
	}

	public void receiveAttach(P2ppMessage request, ChordStateContext context)
	{
		context.getIceCore().receiveAttachRequest(request, context);
	}

	public void receiveAppAttach(P2ppMessage request, ChordStateContext context)
	{
		context.getIceCore().receiveAppAttachRequest(request, context);
	}

	public void receiveJoin(P2ppMessage request, ChordStateContext context)
	{
		// A Join is not processed in this state. The request is answered with
		// RESPONSE_CODE_REJECTED_JOINING, which the user text reports as 491.
		context.log("ChordStateWaitForExchangeTable.receiveJoin( ): The Join request is not supported in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
		context.getChordData().showText("Join request was rejected with a 491 response in state " + ChordStateId.stateName(context.getChordData().getState()));
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context);
		sendResponse(response, context);
	}

	public void receivePublish(P2ppMessage request, ChordStateContext context)
	{
		// Publish is refused the same way as Join, whereas the join-response state handles it.
		context.log("ChordStateWaitForExchangeTable.receivePublish( ): The Publish request is not supported in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
		context.getChordData().showText("Publish request was rejected with a 491 response in state " + ChordStateId.stateName(context.getChordData().getState()));
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context);
		sendResponse(response, context);
	}

	public void receiveLeave(P2ppMessage request, ChordStateContext context)
	{
		// The resource objects carried in the Leave are stored before the rejection is sent, so
		// their data is kept even though the Leave itself is refused.
		storeResourceObjectsCarriedInLeave(request, context);
		context.log("ChordStateWaitForExchangeTable.receiveLeave( ): Leave request was rejected with a 491 response in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context);
		sendResponse(response, context);
	}

	public String toString()
	{
		return "WaitForET";
	}
}
