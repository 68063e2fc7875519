/*
 * Handles the stage of joining where an Attach request has gone to the admitting peer and its
 * answer is awaited. processMessage accepts only responses and passes an Attach response to
 * processAttachResponse. That method gets a status from the ICE core, through ICE or the non-ICE
 * path depending on configuration. It then checks the pending peer found for the response's
 * transaction, optionally sets a HIP resolver entry, and sends a Join. The failure handlers (error
 * response, send error on Attach or Connect, ICE error, timeout, failed Join send) each report an
 * event to the application, move the Chord data to state 1 and record a join result in the
 * measurement data; only the event and result codes differ.
 */
package com.ericsson.p2psip.chord;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.SendResult;
import com.ericsson.p2psip.ice.PendingPeer;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Peer;

/**
 * The handler keeps no fields, so everything it needs comes from the ChordStateContext passed to
 * each call.
 */
public class AttachSentToApState extends ChordState {
	
	public AttachSentToApState() {
		// Empty
	}
	
	@Override
	public void processMessage(P2ppMessage message, ChordStateContext context) {
		P2pSipLogger log = context.getLogger();
		
		// Requests are refused with an exception rather than answered, so the caller of
		// processMessage must handle IllegalArgumentException for any request arriving in this
		// state.
		if (message.isRequest()) {
			throw new IllegalArgumentException("ChordStateAttachSentToAP.processMessage( ): Expecting a response but got a " + message.getRequestTypeAsStr() + " request.");
		}

		int i = message.commonHeader.getRequestType();
		
		switch(i) {
		// Process a received Attach response, which is the only expected incoming message type
		case P2ppConstants.ATTACH: {
			processAttachResponse(context, message);
			break;
		}
		
		// Probe responses are accepted and ignored.
		case P2ppConstants.PROBE: {
			break;
		}
		
		// A message that is not supported in this state
		default: {
			// Any response type other than Attach or Probe is treated as a protocol error and
			// thrown back to the caller.
			throw new IllegalArgumentException("ChordStateAttachSentToAP.processMessage( ): Expecting an Attach response, but got a " + message.getRequestTypeAsStr() + " response.");
		}
		}
	}
	
	/**
	 * Gets the Attach response that was received as a reply to the Attach request sent previously.
	 * If the Attach succeeded, a 'Join' request will be sent.
	 * @param context
	 * @param message
	 */
	private void processAttachResponse(ChordStateContext context, P2ppMessage message) {
		P2pSipLogger log = context.getLogger();
		log.logWithoutTimestamp("ChordStateAttachSentToAP.processAttachResponse( ): An Attach response was received.", 5);
		
		int statusCode = 0;
		
		// The ICE path lets exceptions propagate to the caller, while the non-ICE path below turns
		// any exception into RESULT_FAILURE (0); statusCode starts at 0 but both branches assign
		// it.
		if (context.getConfigData().isUseICE() == true) {
			statusCode = context.getIceCore().synchReceiveAttachResponse(message, context, false);
		}
		else {
			try {
				statusCode = context.getIceCore().receiveNonICEAttachResponse(message, context);
			}
			catch (Exception e) {
				log.log("ChordStateAttachSentToAP( ): An Exception was caught: " + e.toString(), 1);
				statusCode= MessageContext.RESULT_FAILURE;
				e.printStackTrace();
			}
		}
		
		// Three results are expected: RESULT_SUCCESS (1) continues to the Join, RESULT_FAILURE (0)
		// ends the attempt, and 2 leaves everything as it is to keep waiting; any other value
		// throws a RuntimeException.
		if (statusCode == MessageContext.RESULT_SUCCESS) {
			// The pending peer is looked up by the transaction ID of this response, so it has to
			// have been stored under that same ID when the Attach was sent, or the null path below
			// is taken.
			PendingPeer entry = context.getIceCore().getPendingAttachTable().get(message.getCommonHeader().transactionId());
			ConfigData config = context.getConfigData();
			
			// Each missing piece (entry, peer, peer ID, endpoint, and under HIP the HIT) is
			// reported through informApp before the exception is thrown, so the state has already
			// moved to 1 when the caller sees the NullPointerException.
			if (entry == null) {
				informApp(context, message);
				String errMsg = "ChorStateAttachSentToAP.processAttachResponse( ): Couldn't find a pending peer!";
				log.log(errMsg, 1);
				throw new NullPointerException(errMsg);
			}
			
			Peer peer = entry.getRemotePeer();
			if (peer == null) {
				informApp(context, message);
				String errMsg = "ChorStateAttachSentToAP.processAttachResponse( ): target peer is NULL!";
				log.log(errMsg, 1);
				throw new NullPointerException(errMsg);
			}
			
			if (peer.getPeerID() == null) {
				informApp(context, message);
				String errMsg = "ChorStateAttachSentToAP.processAttachResponse( ): target.peerID is NULL!";
				log.log(errMsg, 1);
				throw new NullPointerException(errMsg);
			}
			
			if (peer.getIpEndpoint() == null) {
				informApp(context, message);
				String errMsg = "ChorStateAttachSentToAP.processAttachResponse( ): target.ipEndpoint is NULL!";
				log.log(errMsg, 1);
				throw new NullPointerException(errMsg);
			}
			
			// With HIP enabled, the HIT derived from the peer ID is mapped to the peer's IP
			// endpoint in the HIP resolver, and this is done before the Join is sent.
			if (config.getBooleanProperty("useHIP")) {
				Hit remoteHit = peer.getPeerID().peerIDToHit();
				if (remoteHit == null) {
					informApp(context, message);
					// This null check writes nothing through the context logger, unlike the ones
					// above; its text goes only into the exception.
					throw new NullPointerException("ChorStateAttachSentToAP.processAttachResponse( ): remoteHit is NULL! Target peer: " + peer.toString());
				}
				else {
					P2pSipLogger.getInstance().debug("ChorStateAttachSentToAP.processAttachResponse( ): Setting a HIP resolver entry: " + remoteHit.toString() + " -> " + peer.getIpEndpoint().toStringWithoutTransport());
					Hip hip = Hip.getInstance();
					hip.setResolverEntry(remoteHit, peer.getIpEndpoint());
				}
			}
			
			try {
				SendResult result = ChordUtils.sendJoin(context, peer); // Send a Join request
				// The Join's transaction ID is recorded on the pending entry even when the send
				// reports failure; if sendJoin throws, nothing is recorded.
				entry.setAttachTransID(result.getTransactionID());
				if (result.isSuccessful() == false) {
					log.logToConsole("ChordStateAttachSentToAP.processAttachResponse( ): Failed to send a Join request!", 1, "Attach2AP");
					joinSendError(context);
				}
			}
			catch (Exception e) {
				log.log("ChordStateAttachSentToAP.processAttachResponse( ): An Exception was caught: " + e.toString(), 1);
				e.printStackTrace();
				joinSendError(context);
			}
		}
		else if (statusCode == MessageContext.RESULT_FAILURE) {
			// A failed Attach result is reported using the response code carried in this message.
			iceFailedErrorResponse(context, message);
		}
		else if (statusCode == 2) {
			// Empty: function exit and waiting will continue
		}
		else {
			throw new RuntimeException("ChordStateAttachSentToAP.processAttachResponse( ): An invalid return value: " + statusCode);
		}
	}	// processAttachResponse

	
	/**
	 * Reports a client event, changes the state and marks the next step after a failed Join request.
	 * @param context
	 */
	public static void joinSendError(ChordStateContext context) {
		ChordData chord = context.getChordData();
		
		DHTEvent ev = new DHTEvent(18);
		chord.informApplication(ev);
		
		chord.setState(1);
		
		MeasurementData network = context.getMeasurementData();
		network.setJoinResult(5);
	}
	
	
	/**
	 * Report an Attach error to the client.
	 * @param context
	 * @param message
	 */
	public static void informApp(ChordStateContext context, P2ppMessage message) {
		ChordData chord = context.getChordData();
		
		DHTEvent ev = new DHTEvent(26, message.commonHeader.getResponseCode());
		chord.informApplication(ev);
		
		chord.setState(1);
		
		MeasurementData network = context.getMeasurementData();
		network.setJoinResult(2);
	}
	
	
	/**
	 * Sends an Attach to the configured admitting peer.
	 * @param context
	 */
	public static void retryAttach(ChordStateContext context) {
		ChordUtils.sendAttachToAdmittingPeer(context, context.getConfigData().getBootstrapPeer());
	}
	
	
	/**
	 * Attach process fails if an explicit error response was received
	 * @param context
	 * @param message
	 */
	public static void iceFailedErrorResponse(ChordStateContext context, P2ppMessage message) {
		// The response code is logged and passed along with event 25; state and join result then
		// follow the same pattern as informApp.
		int statusCode = message.commonHeader.getResponseCode();
		ChordData chord = context.getChordData();
		context.getLogger().error("ChordStateAttachSentToAP.iceFailedErrorResponse( ): Attach process failed due to a " + statusCode + " response to " + message.getRequestTypeAsStr());
		
		DHTEvent ev = new DHTEvent(25, message.commonHeader.getResponseCode());
		chord.informApplication(ev);
		
		chord.setState(1);
		
		MeasurementData network = context.getMeasurementData();
		network.setJoinResult(2);
	}


	@Override
	public void receiveSendError(P2ppMessage message, Peer destination, ChordStateContext context) {
		int messageCode = message.commonHeader.getRequestType();
		switch(messageCode) {
		
		// Attach has no statements of its own and shares the Connect handling below; send errors
		// for other request types are ignored.
		case P2ppConstants.ATTACH:
		// This case has no break and falls through into default, which only breaks. Any statement
		// added to default would also run for Attach and Connect.
		case P2ppConstants.CONNECT: {
			context.getLogger().error("ChordStateAttachSentToAP.receiveSendError: " + message.getRequestTypeAsStr() + " request " + "failed due to a send error.");
			ChordData chord = context.getChordData();
			
			// Unlike the helpers above, these handlers pass a bare event code to informApplication
			// rather than a DHTEvent.
			chord.informApplication(28);
			chord.setState(1);
			
			MeasurementData network = context.getMeasurementData();
			network.setJoinResult(5);
		}
			
		default: {
			break;
		}
		}
	}
	
	
	@Override
	public void receiveIceError(ChordStateContext context) {
		// Ends the join attempt the same way as a send error, with event 29 instead of 28.
		context.getLogger().error("ChordStateAttachSentToAP.receiveIceError: ICE failed.");
		ChordData chord = context.getChordData();
		
		chord.informApplication(29);
		chord.setState(1);
		
		MeasurementData network = context.getMeasurementData();
		network.setJoinResult(5);
	}
	
	
	@Override
	public void receiveTimeout(int timeoutCode, ChordStateContext context) {
		// Code 15 is logged as the Attach-to-AP timeout and any other code as unknown, but both
		// continue to the same handling below, so an unrelated timeout also ends the join attempt.
		switch (timeoutCode) {
		case 15: {
			P2pSipLogger log = context.getLogger();
			log.error("ChordStateAttachSentToAP.receiveTimeout( ): Attach request to AP timed out!");
			break;
		}
		default: {
			P2pSipLogger log = context.getLogger();
			log.warning("ChordStateAttachSentToAP.receiveTimeout( ): An unknown timeout: " + timeoutCode);
			break;
		}
		}
		
		ChordData chord = context.getChordData();
		chord.informApplication(27);
		chord.setState(1);
		MeasurementData network = context.getMeasurementData();
		// Timeouts record join result 1, distinct from the 2 of error responses and the 5 of send
		// and ICE errors.
		network.setJoinResult(1);
	}
	
	
}
