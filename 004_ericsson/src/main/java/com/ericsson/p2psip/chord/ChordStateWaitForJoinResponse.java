/*
 * Handles the messages a Chord node receives while it waits for the answer to its Join request.
 * handleMessage sorts responses by the request type in the common header. A Join response finishes
 * the join: it reports the result, drops the bootstrap connection if needed, sets the join timer,
 * runs the join-finished actions and stamps the joined time. Most incoming requests go to helpers
 * inherited from ChordState or to the attach handler from StateContext, while Join requests are
 * refused with a 491 response.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.Clock;

public class ChordStateWaitForJoinResponse extends ChordState {

	@Override
	public void handleMessage(P2ppMessage message, StateContext ctx) {
		// A message that is neither a response nor a response ack is only logged as a warning, and
		// no reply is sent from here.
		if (!message.isResponse() && !message.isResponseAck()) {
			ctx.log("ChordStateWaitForJoinResp.processMessage( ): WARNING: No processing implemented for a " + message.commonHeader.requestType() + " request.",
					2);
		} else {
			short requestType = message.commonHeader.requestType();
			// The log texts label type 3 as Join, 15 as Connect, 25 as Attach and 29 as AppAttach.
			// Types 23, 9 and 32 go to the request tracker or to the service response handler
			// without being logged here.
			if (requestType == 3) {
				String logStr = "ChordStateWaitForJoinResp.processMessage( ): A Join response (" + message.commonHeader.responseCode() + ") was received.";
				// The same text goes to the monitor and to the chord data, so both keep a record
				// of the join outcome.
				ctx.getMonitor().report(logStr);
				ctx.getChordData().reportJoinResponse(logStr);

				// The steps below run whatever the response code is, since the code is only
				// written into the log text.
				ChordUtils.removeBootstrapConnectionIfNeeded(ctx);

				// The join timer is set to 0 once any Join response arrives.
				ctx.getTimers().setJoinTimer(0);

				usesIceOrTurn(ctx);

			} else if (requestType == 15) {
				ctx.log("ChordStateWaitForJoinResponse.processMessage( ): A Connect response was received.", 6);
				handleConnectResponse(message, ctx);

			} else if (requestType == 25) {
				ctx.getMonitor().log("ChordStateWaitForJoinResponse.processMessage( ): An Attach response was received.", 6);
				ctx.getAttachHandler().processAttachResponse(message, ctx);

			} else if (requestType == 29) {
				ctx.getMonitor().log("ChordStateWaitForJoinResponse.processMessage( ): An AppAttach response was received.", 6);
				ctx.getAttachHandler().processAppAttachResponse(message, ctx);

			} else if (requestType == 23) {
				ctx.getRequestTracker().processResponse(message, ctx);

			} else if (requestType == 9) {
				ctx.getChordData().getServices().getResponseHandler().processResponse(message);

			} else if (requestType == 32) {
				ctx.getChordData().getServices().getResponseHandler().processFollowUpResponse(message);

			} else {
				ctx.log(
						"ChordStateWaitForJoinResp.processMessage( ): WARNING: No processing implemented for a " + message.commonHeader.requestType()
								+ " response.", 2);
			}
		}
	}

	/**
	 * Runs the inherited actionsOnJoinFinished first and only then stores Clock.now() as the
	 * joined time, so the timestamp is taken after those actions return.
	 */
	public static void usesIceOrTurn(StateContext ctx) {
		ChordData chord = ctx.getChordData();
		actionsOnJoinFinished(ctx);
		chord.setJoinedTime(Clock.now());
	}

	@Override
	public void handleTransfer(P2ppMessage message, StateContext ctx) {
		// The record count is logged only when resourceObjects is non-null, but the transfer is
		// processed either way.
		if (message.resourceObjects != null) {
			ctx.log("Entering method ChordStateWaitForJoinResponse.receiveTransfer( ): The Transfer request contains " + message.resourceObjects.size()
					+ " resource records.", 5);
		}

		handleTransferOrReplicate(message, ctx);

		// The application hears of the transfer only after handleTransferOrReplicate has returned.
		ctx.getChordData().informApplication("Transfer done");

		ctx.log("Exiting method ChordStateWaitForJoinResponse.receiveTransfer( ).", 5);
	}

	@Override
	public void handleReplicate(P2ppMessage message, StateContext ctx) {
		// Replicate uses the same handling path as Transfer but does not inform the application.
		ctx.log("Entering method ChordStateWaitForResponse.receiveReplicate( ): The Replicate request contains " + message.resourceObjects.size()
				+ " resource records.", 6);
		handleTransferOrReplicate(message, ctx);
		ctx.log("Exiting method ChordStateWaitForResponse.receiveReplicate( ).", 6);
	}

	@Override
	public void handleConnect(P2ppMessage message, StateContext ctx) {
		handleConnectReception(message, ctx);
	}

	@Override
	public void handleAttach(P2ppMessage message, StateContext ctx) {
		// Attach and AppAttach requests go to the same attach handler that processes their
		// responses in handleMessage.
		ctx.getAttachHandler().processAttachRequest(message, ctx);
	}

	@Override
	public void handleAppAttach(P2ppMessage message, StateContext ctx) {
		ctx.getAttachHandler().processAppAttachRequest(message, ctx);
	}

	@Override
	public void handleJoin(P2ppMessage message, StateContext ctx) {
		// The state name is read from the chord data, so the log, the application notice and the
		// 491 response all reflect the current state.
		ctx.log("ChordStateWaitForJoinResponse.receiveJoin( ): The Join request is not supported in state " + StateNames.getName(ctx.getChordData().getState()), 5);
		ctx.getChordData().informApplication("Join request was rejected with a 491 response in state " + StateNames.getName(ctx.getChordData().getState()));
		sendMessage(ChordUtils.createResponse(message, 491, ctx), ctx);
	}

	@Override
	public void handlePublish(P2ppMessage message, StateContext ctx) {
		ctx.log("Entering method ChordStateWaitForJoinResponse.receivePublish( ).", 6);
		handlePublishReception(message, ctx);
		ctx.log("Exiting method ChordStateWaitForJoinResponse.receivePublish( ).", 6);
	}

	@Override
	public void handleLeave(P2ppMessage message, StateContext ctx) {
		ctx.log("Entering method ChordStateActive.receiveLeave( ): The Leave request contains " + message.resourceObjects.size() + " resource records.", 6);
		handleLeaveReception(message, ctx);
		ctx.log("Exiting method ChordStateActive.receiveLeave( ).", 6);
	}

	@Override
	public void handleRemoveObject(P2ppMessage message, StateContext ctx) {
		ctx.log("Entering method ChordStateWaitForJoinResp.receiveRemoveObject( )", 6);
		processRemoveObject(message, ctx);
		ctx.log("Exiting method ChordStateWaitForJoinResp.receiveRemoveObject( )", 6);
	}

	@Override
	public void handleRemoveReplica(P2ppMessage message, StateContext ctx) {
		ctx.log("Entering method ChordStateWaitForJoinResp.receiveRemoveReplica( )", 6);
		processRemoveReplica(message, ctx);
		ctx.log("Exiting method ChordStateWaitForJoinResp.receiveRemoveReplica( )", 6);
	}

	@Override
	public void handleLookupPeer(P2ppMessage message, StateContext ctx) {
		ctx.log("Entering method ChordStateWaitForJoinResp.receiveLookupPeer( ).", 6);
		// Lookup-peer and self-lookup requests both go through handleRegistrationRequest.
		handleRegistrationRequest(message, ctx);
		ctx.log("Exiting method ChordStateWaitForJoinResp.receiveLookupPeer( ).", 6);
	}

	@Override
	public void handleSelfLookup(P2ppMessage message, StateContext ctx) {
		ctx.log("Entering method ChordStateJoinSent.receiveSelfLookup( ).", 6);
		handleRegistrationRequest(message, ctx);
		ctx.log("Exiting method ChordStateJoinSent.receiveSelfLookup( ).", 6);
	}

	@Override
	public void handleExchangeTable(P2ppMessage message, StateContext ctx) {
		ctx.log("Entering method ChordStateWaitForJoinResp.receiveExchangeTable( ).", 6);
		// Exchange-table, keep-alive and get-predecessor requests are all passed to inherited
		// reception helpers, with entry and exit logged around each call.
		handleExchangeTableReception(message, ctx);
		ctx.log("Exiting method ChordStateWaitForJoinResp.receiveExchangeTable( ).", 6);
	}

	@Override
	public void handleKeepAlive(P2ppMessage message, StateContext ctx) {
		ctx.log("Entering method ChordStateWaitForJoinResp.receiveKeepAlive( ).", 6);
		handleKeepAliveReception(message, ctx);
		ctx.log("Exiting method ChordStateWaitForJoinResp.receiveKeepAlive( ).", 6);
	}

	@Override
	public void handleGetPredecessor(P2ppMessage message, StateContext ctx) {
		ctx.log("Entering method ChordStateWaitForJoinResp.receiveGetPredecessor( ).", 6);
		handleGetPredecessorReception(message, ctx);
		ctx.log("Exiting method ChordStateWaitForJoinResp.receiveGetPredecessor( ).", 6);
	}
}
