package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.ResourceRecord;

/**
 * Chord state in which a joining node looks for a TURN server through BubbleStorm requests sent to
 * its bootstrap peer, then continues the join through that server or through the bootstrap peer.
 */
public class TurnServerDiscoveryState extends ChordState {
	
	private SrvDscUtils bubbleStormClient = new SrvDscUtils();
	private int remainingAttempts;
	
	public TurnServerDiscoveryState(final ConfigData aConfig) {
		// Only lookups beyond the parallel ones count as retries here. For example, 10 maximum
		// lookups with 3 in parallel leave 7 further requests.
		remainingAttempts = aConfig.getIntProperty("bubbleStormMaxLookups") - aConfig.getIntProperty("bubbleStormParallel");
		
		// A parallel count above the maximum would leave a negative budget, so it is clamped and
		// the first failure falls straight back to the bootstrap peer.
		if (remainingAttempts < 0)
			remainingAttempts = 0;
	}
	
	@Override
	public void processMessage(final P2ppMessage pmessage, ChordStateContext context) {
		final P2pSipLogger logger = context.getLogger();
		final short requestType = pmessage.commonHeader.requestType();
		
		if (pmessage.isResponse() || pmessage.isResponseAck()) {
			final short responseCode = pmessage.commonHeader.responseCode();
			logger.info("ChordStateTURNServerDiscovery( ): A " + responseCode + " " + pmessage.getRequestTypeAsStr() + " response was received.");
			
			// A failed BubbleStorm response uses up one attempt, the same as a timeout or a send
			// error.
			if (requestType == P2ppConstants.BUBBLE_STORM) {
				if (responseCode == P2ppConstants.OK) {
					handleBootstrapFromSelf(pmessage, context);
				} else {
					// The request failed, send the next BubbleStorm request.
					sendBubbleStormRequest(context);
				} // if - else
			} else if (requestType == P2ppConstants.LOOKUP_OBJECT) {
				logger.info("ChordStateTURNServerDiscovery( ): A LookupObject response was received. Informing upper layers.");
				context.getChordData().getCore().lookupResponseReceived(pmessage);
			} else if (requestType == P2ppConstants.MULTIHOP_PING) {
				context.getChordData().getCore().getDHT().multihopPingResponseReceived(pmessage);
			} else {
				logger.warning("ChordStateTURNServerDiscovery.processMessage( ): No processing implemented for a " + P2ppUtils.getMessageName(requestType));
			} // if - else
		} else {
			logger.warning("ChordStateTURNServerDiscovery.processMessage( ): A " + P2ppUtils.getMessageName(requestType) + " request was " +
					"received although expecting a response.");
		} // if - else
	}
	
	public void handleBootstrapFromSelf(final P2ppMessage pmessage, ChordStateContext context) {
		final ChordData chordData = context.getChordData();
		final P2pSipLogger logger = context.getLogger();

        // A success response must carry at least one resource object. Only the first one is
        // examined and any others are ignored.
        if ((pmessage.resourceObjects != null) &&
		    (!pmessage.resourceObjects.isEmpty())) {
		    final ResourceObject ro = (ResourceObject) pmessage.resourceObjects.elementAt(0);
		    final ResourceRecord record = ro.getResourceRecordObj(chordData.getOverlayData().getHashAlgorithmLength());
		    
		    // Only kind 1 is cast to ContactRecord. Any other kind would fail that cast, so it is
		    // rejected and another request is sent instead.
		    if (record.getKindID() == 1) {
		    	final ContactRecord cRecord = (ContactRecord) record;
			    final Peer contactPeer = new Peer(cRecord.getPeerID(), cRecord.getIpEndpoint());
			    
			    // The saved peer must be set before the attach or join, so that the next step can
			    // use the discovered server.
			    chordData.setTurnServer(contactPeer);
			    
			    if (logger.checkLevel() >= 5) {
			    	logger.info("ChordStateTURNServerDiscovery( ): TURN server found: " + contactPeer.toString() + ", kind-ID: " + record.getKindID() );
			    } // if
				
				usesIceOrTurn(context);
		    } else {
		    	logger.warning("ChordStateTURNServerDiscovery.processMessage( ): Received a record with wrong kind: " + record.getKindID() );
		    	sendBubbleStormRequest(context);
		    } // if - else
		} else {
			// A 200 response with no records is treated as an error rather than a retry, so it
			// ends up with the caller and not in the attempt loop.
			throw new RuntimeException("ChordStateTURNServerDiscovery.processMessage( ): A BubbleStorm success response was received, "
					+ "but it doesn't contain any resource records!");
		} // if - else
	}
	
	/**
	 * Unreliable transports attach to the admitting peer first. Reliable ones send the Join
	 * directly. In both cases the target is the bootstrap peer.
	 */
	private void usesIceOrTurn(ChordStateContext context) {
		final ChordData chordData = context.getChordData();
	    
	    if (context.getConfigData().isUnreliableTransport()) {
	    	ChordUtils.sendAttachToAdmittingPeer(context, chordData.getBootstrapPeer() );
        } else {
        	ChordUtils.sendJoin(context, chordData.getBootstrapPeer());
        } // if - else
	}
	
	private void sendBubbleStormRequest(final ChordStateContext context) {
		final ChordData chordData = context.getChordData();
		
		// Once the budget is spent, the bootstrap peer is used as the TURN server, so discovery
		// always finishes with some peer saved.
		if (remainingAttempts <= 0) {
			final String msg = "ChordStateTURNServerDiscovery.sendBubbleStormRequest( ): Ran out of allowed attempts to find a TURN server. Using the BP as the TURN server.";
			
			chordData.infoMessageToApplication(msg);
			context.getLogger().error(msg);
			
			// Use the BP as the TURN server.
			chordData.setTurnServer(chordData.getBootstrapPeer());
			usesIceOrTurn(context);
		} else {
			// The counter is decremented before sending. A request that throws therefore still
			// uses up an attempt, which keeps the recursive retry below bounded by the budget.
			remainingAttempts--;
			
			context.getLogger().info("ChordStateTURNServerDiscovery.sendBubbleStormRequest( ): Starting the TURN server discovery procedure. Remaining attempts " 
					+ remainingAttempts);
			
			try {
				context.getLogger().info("ChordStateTURNServerDiscovery.sendBubbleStormRequest( ): Sending a BubbleStorm request.");
				chordData.getIceCore().findTURNServer(context, chordData.getBootstrapPeer());
			} catch (Exception e) {
				context.getLogger().info("ChordStateTURNServerDiscovery.sendBubbleStormRequest( ): An exception was caught: " + e.toString() + 
						". Sending the next BubbleStorm request.");
				// This recursion ends because every call either decrements the counter or takes
				// the fallback branch.
				sendBubbleStormRequest(context);
			} // try - catch
		} // if - else
	}
	
	@Override
	public void receiveTimeout(final int timeoutType, ChordStateContext context) {
		if (timeoutType == 14) {
			context.getLogger().info("ChordStateTURNServerDiscovery.receiveTimeout( ): A BubbleStorm request timed out. Sending the next one.");
			sendBubbleStormRequest(context);
		} else {
			context.getLogger().warning("ChordStateTURNServerDiscovery.receiveTimeout( ): An unrecognized timeout event was received: " + timeoutType);
		} // if - else
	}
	
	@Override
	public void receiveSendError(final P2ppMessage pmessage, final Peer destination, ChordStateContext context) {
		if (pmessage.getCommonHeader().requestType() == P2ppConstants.BUBBLE_STORM) {
            context.getLogger().info("ChordStateTURNServerDiscovery.receiveSendError( ): A BubbleStorm request send error occurred. Sending the next request.");
            sendBubbleStormRequest(context);
        } else {
            context.getLogger().warning("ChordStateTURNServerDiscovery.receiveSendError( ): Not expecting a " + pmessage.getRequestTypeAsStr() + 
                    " request in this state.");
        } // if - else
	}
	
	@Override
	public void receiveRedirResult(final RedirResult redirResult, 
	                              ChordStateContext context) {
		// The join continues only when the redirect client reports that the discovery is complete.
		if (bubbleStormClient.handleRedirResult(context, redirResult))
			usesIceOrTurn(context);
	}
	
}
