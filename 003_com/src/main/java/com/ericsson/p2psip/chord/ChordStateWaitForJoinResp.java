/*
 * Handles messages for a Chord peer that has sent a Join and is waiting for its response.
 * Responses are dispatched by request type in processMessage. A Join response first removes the
 * bootstrap connection if needed and records a join result of 0, then calls continueJoin, which
 * runs the join-finished actions and stores the join time. Connect, Attach, AppAttach,
 * CheckFinger, Publish and MultihopPing responses go to their own handlers. Among the requests
 * this class overrides, only Join is rejected. Publish, Leave, lookups, ExchangeTable, removals,
 * KeepAlive and GetPredecessor are all served through the shared ChordState handlers.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.MyTimer;

/**
 * The client is in this state while waiting for the response to a
 * previously sent Join request.
 */
public class ChordStateWaitForJoinResp extends ChordState{
	
	public void processMessage(P2ppMessage message, ChordStateContext context)
	{		
		// A request that arrives here, rather than through a receive method, is only logged at
		// level 2.
		if (message.isResponse() || message.isResponseAck())
		{	
			// Switch on the message type:
			int messageType = message.commonHeader.requestType();
			switch(messageType)
			{
				// This branch runs for any Join response code. The code only appears in the debug
				// log and in the message sent to the application.
				case P2ppConstants.JOIN:
					String mess = "ChordStateWaitForJoinResp.processMessage( ): A Join response (" +
					message.commonHeader.responseCode() + ") was received.";
					context.getLogger().debug(mess);
					context.getChordData().infoMessageToApplication(mess);
					// The bootstrap connection is checked before the join result is recorded and
					// before continueJoin runs the join-finished actions.
					ChordUtils.removeConnWithBootstrapPeerIfNecessary(context);
					context.getMeasurementData().setJoinResult(0);
					continueJoin(context);
					break;
					
				case P2ppConstants.CONNECT:
					context.log("ChordStateWaitForJoinResponse.processMessage( ): A Connect response was received." , 6);
					receiveConnectResponse(message, context);
					break;
					
				case P2ppConstants.ATTACH:
					context.getLogger().log("ChordStateWaitForJoinResponse.processMessage( ): An Attach response was received.", 6);
					context.getIceCore().receiveAttachResponse(message, context);
					break;
					
				case P2ppConstants.APP_ATTACH:
					context.getLogger().log("ChordStateWaitForJoinResponse.processMessage( ): An AppAttach response was received.", 6);
					context.getIceCore().receiveAppAttachResponse(message, context);
					break;
					
				case P2ppConstants.CHECK_FINGER:
					context.getPNS().handleCheckFingerRespReception(message, context);
					break;
					
				case P2ppConstants.PUBLISH:
					context.getChordData().getCore().getDHT().publishResponseReceived(message);
					break;
					
				case P2ppConstants.MULTIHOP_PING:
					context.getChordData().getCore().getDHT().multihopPingResponseReceived(message);
					break;

				default:
					context.log( "ChordStateWaitForJoinResp.processMessage( ): WARNING: No processing implemented for a " +
							message.commonHeader.requestType() + " response.", 2 );
			}
		}
		else
		{
			context.log( "ChordStateWaitForJoinResp.processMessage( ): WARNING: No processing implemented for a " +
					message.commonHeader.requestType() + " request.", 2 );
		}			
	}
	
	// Common actions when the Join response has been received
	static public void continueJoin(ChordStateContext context)
	{
		// This method is static and takes only the context, so it needs no instance of this state.
		ChordData data = context.getChordData();
		actionsOnJoinFinished(context);
		// The join time is read after actionsOnJoinFinished returns, so it is taken once that work
		// has run.
		data.setJoinTime(MyTimer.getTime());
	}

	public void receiveTransfer(P2ppMessage request, ChordStateContext context)
	{	
		// resourceObjects may be null, so the record count is logged only when it is present. The
		// handler runs in both cases.
		if (request.resourceObjects != null)
			context.log("Entering method ChordStateWaitForJoinResponse.receiveTransfer( ): The Transfer request contains " +
					request.resourceObjects.size() + " resource records.", 5);
		handleTransferOrReplicateReception(request, context);
		context.getChordData().showText("Transfer done");
		context.log("Exiting method ChordStateWaitForJoinResponse.receiveTransfer( ).", 5);
	}
	
	public void receiveReplicate(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateWaitForResponse.receiveReplicate( ): The Replicate request contains " + 
				request.resourceObjects.size() + " resource records.", 6);
		handleTransferOrReplicateReception(request, context);
		context.log("Exiting method ChordStateWaitForResponse.receiveReplicate( ).", 6);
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
		// Join is the one request this state refuses. It is answered with
		// RESPONSE_CODE_REJECTED_JOINING, which the user text reports as 491.
		context.log("ChordStateWaitForJoinResponse.receiveJoin( ): The Join request is not supported in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
		context.getChordData().showText("Join request was rejected with a 491 response in state " + ChordStateId.stateName(context.getChordData().getState()));
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context);
		sendResponse(response, context);
	}
	
	public void receivePublish(P2ppMessage request, ChordStateContext context)
	{		
		context.log("Entering method ChordStateWaitForJoinResponse.receivePublish( ).", 6);
		// Publish requests are served while the Join is still pending, unlike in the
		// ExchangeTable-waiting state, which rejects them.
		handlePublishReception(request, context);
		context.log("Exiting method ChordStateWaitForJoinResponse.receivePublish( ).", 6);
	}
	
	public void receiveLeave(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateActive.receiveLeave( ): The Leave request contains " + 
				request.resourceObjects.size() + " resource records.", 6);
		// The Leave is processed here, whereas the ExchangeTable-waiting state stores the carried
		// resource objects and then rejects the Leave.
		handleLeaveReception(request, context);
		context.log("Exiting method ChordStateActive.receiveLeave( ).", 6);
	}
		
	public void receiveRemoveObject(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateWaitForJoinResp.receiveRemoveObject( )", 6);
		handleRemoveObjectReception(request, context);
		context.log("Exiting method ChordStateWaitForJoinResp.receiveRemoveObject( )", 6);
	}
	
	public void receiveRemoveReplica(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateWaitForJoinResp.receiveRemoveReplica( )", 6);
		handleRemoveReplicaReception(request, context); 
		context.log("Exiting method ChordStateWaitForJoinResp.receiveRemoveReplica( )", 6);
	}

	public void receiveLookupPeer(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateWaitForJoinResp.receiveLookupPeer( ).", 6);
		// LookupPeer and SelfLookup share one handler, so both kinds of request are answered the
		// same way.
		handleLookupPeerOrSelfLookupReception(request, context);
		context.log("Exiting method ChordStateWaitForJoinResp.receiveLookupPeer( ).", 6);
	}
	
	public void receiveSelfLookup(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateJoinSent.receiveSelfLookup( ).", 6);
		handleLookupPeerOrSelfLookupReception(request, context);
		context.log("Exiting method ChordStateJoinSent.receiveSelfLookup( ).", 6);
	}
	
	public void receiveExchangeTable(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateWaitForJoinResp.receiveExchangeTable( ).", 6);
		// The ExchangeTable is passed to the shared handler here, whereas the
		// ExchangeTable-waiting state only sends back a response.
		handleExchangeTableReception(request, context);
		context.log("Exiting method ChordStateWaitForJoinResp.receiveExchangeTable( ).", 6);
	}
	
	public void receiveKeepAlive(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateWaitForJoinResp.receiveKeepAlive( ).", 6);
		handleKeepAliveReception(request, context);
		context.log("Exiting method ChordStateWaitForJoinResp.receiveKeepAlive( ).", 6);
	}

	public void receiveGetPredecessor(P2ppMessage request, ChordStateContext context)
	{
		context.log("Entering method ChordStateWaitForJoinResp.receiveGetPredecessor( ).", 6);
		// GetPredecessor is answered through the shared handler even before the Join response has
		// arrived.
		handleGetPredecessorReception(request, context);
		context.log("Exiting method ChordStateWaitForJoinResp.receiveGetPredecessor( ).", 6);
	}
}
