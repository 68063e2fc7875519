/*
 * Handles the events that can arrive while an Attach request to the admitting peer is outstanding.
 * An Attach response goes to the ICE core, through either the synchronous ICE path or the non-ICE
 * path, and the integer it returns decides the next step: stop, send a Join to the pending peer,
 * or report failure. The handlers for a bad response, a send error, an ICE error and a timeout
 * each inform the application with a DHTEvent, set the Chord state to 1 and record a join result
 * in the measurement data.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.ice.PendingPeer;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * Represents the ChordState after sending an Attach request but before receiving a response.
 * 
 */
public class ChordStateAttachSentToAP extends ChordState {

	/**
	 * Processes an Attach response.
	 */	
	public void processMessage(P2ppMessage response, ChordStateContext context) {
		
		context.getLogger();
		
		// Only responses are valid in this state, so a request here is rejected with an exception.
		if (response.isRequest()) 
			throw new IllegalArgumentException("ChordStateAttachSentToAP.processMessage( ): Expecting a " 
												+ "response but got a " + response.getRequestTypeAsStr() + " request.");
			
		int reqType = response.commonHeader.requestType();
		
		// Attach responses are processed, Probe responses are accepted and dropped, and any other
		// response type throws.
		switch(reqType) {
			case P2ppConstants.ATTACH:
				processAttachResponse(context, response);
				break;
			case P2ppConstants.PROBE:
				// Nothing to do here.
				break;
			default:
				throw new IllegalArgumentException("ChordStateAttachSentToAP.processMessage( ): Expecting an " 
						+  "Attach response, but got a " + response.getRequestTypeAsStr() + " response.");
		}
	}	
	
	private void processAttachResponse(ChordStateContext context, P2ppMessage response) { 
		P2pSipLogger logger = context.getLogger();
		
			logger.log("ChordStateAttachSentToAP.processAttachResponse( ): An Attach response was received.", 
	                   5);
	
			int result;
	
			// Either ICE core call returns 2 to stop without a Join, 1 to send a Join, or 0 to
			// fail through iceFailedErrorResponse. Any other value throws below.
			if(context.getConfigData().isUseICE()) {
				// ICE enabled:
				result = context.getIceCore().synchReceiveAttachResponse(response, context, false);
	
			}
			else {
				try {
					// ICE is not used:
					result = context.getIceCore().receiveNonICEAttachResponse(response, context);
	
				} catch(Exception e) {
					logger.logToConsole("ChordStateAttachSentToAP( ): An Exception was caught: " + e.toString(),
							1);
					e.printStackTrace();
					// An exception from the non-ICE path becomes result 0, so it follows the same
					// failure route as a failed Attach.
					result = 0;
				}
			}
			
			if(result == 2) {
				// Nothing more to do: no Join request is sent.
	
			}
			else if(result == 1) {
				// ICE succeeded. Send Join request:
	
				PendingPeer pp = context.getIceCore().getPendingAttachTable().get(response.getCommonHeader().transactionId());
	            ConfigData cfgData = context.getConfigData();
				// Each of these null checks calls informApp before throwing, so the application is
				// notified and the state set to 1 even though the exception propagates to the
				// caller.
				if (pp == null){
					informApp(context, response);
					String text = "ChorStateAttachSentToAP.processAttachResponse( ): Couldn't find a pending peer!"; 
					logger.logToConsole(text, 1);
					throw new NullPointerException(text);
				}
	
				Peer target = pp.getRemotePeer();
				if (target == null){
					informApp(context, response);
					String text = "ChorStateAttachSentToAP.processAttachResponse( ): target peer is NULL!";
					logger.logToConsole(text, 1);
					throw new NullPointerException(text);
				}
				
				if (target.getPeerID() == null){
					informApp(context, response);
					String text = "ChorStateAttachSentToAP.processAttachResponse( ): target.peerID is NULL!";
					logger.logToConsole(text, 1);
					throw new NullPointerException(text);
				}
				
				if (target.getIpEndpoint() == null){
					informApp(context, response);
					String text = "ChorStateAttachSentToAP.processAttachResponse( ): target.ipEndpoint is NULL!"; 
					logger.logToConsole(text, 1);
					throw new NullPointerException(text);
				}
	
	            // check the Hip configuration
	            if (cfgData.getBooleanProperty("useHIP")){
	                Hit remoteHit = target.getPeerID().peerIDToHit();
	                if (remoteHit == null){
						informApp(context, response);
	                    throw new NullPointerException("ChorStateAttachSentToAP.processAttachResponse( ): remoteHit is NULL! Target peer: " + target.toString() );
	                }
					P2pSipLogger.getInstance().debug("ChorStateAttachSentToAP.processAttachResponse( ): Setting a HIP resolver entry: "
						+ remoteHit.toString() + " -> " + target.getIpEndpoint().toStringWithoutTransport());
	                Hip.getInstance().setResolverEntry(remoteHit, target.getIpEndpoint());
	            }
	
				// Send Join request:
				try{		
					SendResult sr = ChordUtils.sendJoin(context, target);
					// The Join's transaction ID is stored on the pending peer before isSuccessful
					// is checked, so it is stored even when the send failed.
					pp.setAttachTransID(sr.getTransactionID());
					// A failed send and an exception from sendJoin both end in joinSendError.
					if(!sr.isSuccessful()) {
						logger.logToConsole("ChordStateAttachSentToAP.processAttachResponse( ): Failed to send a Join request!",
							1, "Attach2AP");
						joinSendError(context);
					}
				} catch(Exception e) {
					logger.logToConsole("ChordStateAttachSentToAP.processAttachResponse( ): An Exception was caught: " + e.toString(),
				    		            1);
					e.printStackTrace();
					joinSendError(context);
				}
	
			}
			else if (result == 0) {
				iceFailedErrorResponse(context, response);
			} else {
				throw new RuntimeException("ChordStateAttachSentToAP.processAttachResponse( ): An invalid return value: " + result);
			}
	}

	/**
	 * Outcome for a Join that could not be sent. Unlike informApp and iceFailedErrorResponse, it
	 * sends DHTEvent 18 without a response code.
	 */
	public static void joinSendError(ChordStateContext context) {
		
		// Send an error to the application:
		ChordData data = context.getChordData();
		data.informApplication(new DHTEvent(18));
		
		// Reset the state so no new joins are attempted:
		data.setState(1);
		
	    /* Gather statistics */
	    context.getMeasurementData().setJoinResult(5);

	}	
	
	/**
	 * Outcome for a missing pending peer or missing target data. The event carries the Attach
	 * response's response code, and the join result is 2.
	 */
	public static void informApp(ChordStateContext context, P2ppMessage response) {
		ChordData data = context.getChordData();
		data.informApplication(new DHTEvent(26, response.commonHeader.responseCode()));
		
		data.setState(1);
		
		/* Gather statistics */
		context.getMeasurementData().setJoinResult(2);
	}
	
	/**
	 *  Sends a new Attach request to the configured bootstrap peer.
	 *
	 *  @param context The Attach state context 
	 */
	public static void retryAttach(ChordStateContext context) {
		// Uses the bootstrap peer held in ConfigData, which ChordStateBootstrapSent replaces with
		// the address that answered its Bootstrap request.
		Peer bootstrapPeer = context.getConfigData().getBootstrapPeer();
		ChordUtils.sendAttachToAdmittingPeer(context, bootstrapPeer);
	}
	
	/**
	 * Reached when the ICE core returns 0. It logs the response code and request type, then
	 * reports event 25 with that code and join result 2.
	 */
	public static void iceFailedErrorResponse(ChordStateContext context, P2ppMessage response) {
		int respCode = response.commonHeader.responseCode();
		ChordData data = context.getChordData();
		context.getLogger().error("ChordStateAttachSentToAP.iceFailedErrorResponse( ): Attach process failed due to a " 
					+ respCode + " response to " + response.getRequestTypeAsStr() );
		data.informApplication(new DHTEvent(25, response.commonHeader.responseCode()));	
		data.setState(1);
		context.getMeasurementData().setJoinResult(2);
	}
	
	/**
	 * Processes a send error.
	 */
	public void receiveSendError(P2ppMessage message, Peer destination,
			ChordStateContext context) {
		
		int reqType = message.commonHeader.requestType();
		
		// Only a failed Attach or Connect ends the join attempt. Send errors for other request
		// types are ignored in this state.
		if(((reqType == P2ppConstants.ATTACH) || (reqType == P2ppConstants.CONNECT))) {
			
			context.getLogger().error("ChordStateAttachSentToAP.receiveSendError: " 
					+ message.getRequestTypeAsStr() + " request " 
					+ "failed due to a send error.");
			
			ChordData data = context.getChordData();
			data.informApplication(28);
			data.setState(1);
			
			// Gather statistics:
			context.getMeasurementData().setJoinResult(5);
		}
	}
	
	/**
	 * Processes an ICE error.
	 */
	public void receiveIceError(ChordStateContext context) {
		
		context.getLogger().error("ChordStateAttachSentToAP.receiveIceError: ICE failed.");

		ChordData data =  context.getChordData();
		// An ICE failure reports event 29 and records join result 5, the same result as a failed
		// Join send.
		data.informApplication(29);

		data.setState(1);

		/* Gather statistics */
		context.getMeasurementData().setJoinResult(5);	
	}
	
	/**
	 *  Processes a request timeout. 
	 */	
	public void receiveTimeout(int timeoutType, ChordStateContext context) {
		
		// Any timeout, whether the Attach timeout or an unknown type, ends the attempt. The switch
		// only chooses between an error log and a warning; event 27, state 1 and join result 1
		// follow in both cases.
		switch(timeoutType)
		{
			case ChordConstants.ATTACH_TIMEOUT:
				context.getLogger().error("ChordStateAttachSentToAP.receiveTimeout( ): Attach request to AP timed out!");
				break;
			default:
				context.getLogger().warning("ChordStateAttachSentToAP.receiveTimeout( ): An unknown timeout: " + timeoutType);
		}
		
		ChordData data = context.getChordData();
		data.informApplication(27);
		data.setState(1);
				
		/* Gather statistics */
		context.getMeasurementData().setJoinResult(1);
	}	
}
