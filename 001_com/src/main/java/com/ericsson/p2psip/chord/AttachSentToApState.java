package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.hip.HostIdentityTag;
import com.ericsson.p2psip.ice.PendingEntry;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.JoinResult;
import com.ericsson.p2psip.util.Peer;

/**
 * State entered after an Attach was sent to the admitting peer. It only accepts responses and
 * moves on to Join on success.
 */
public class AttachSentToApState extends ChordState {
	
	public AttachSentToApState() {
		// Empty
	}
	
	@Override
	public void receiveMessageAbstract(P2ppMessage message, MessageContext context) {
		Log log = context.getLog();
		
		// Any request in this state is rejected with an exception rather than answered.
		if (message.isRequest()) {
			throw new IllegalArgumentException("ChordStateAttachSentToAP.processMessage( ): Expecting a response but got a " + message.getMethodName() + " request.");
		}

		int i = message.header.getMessageCode();
		
		switch(i) {
		// Process a received Attach response, which is the only expected incoming message type
		case 25: {
			processAttachResponse(context, message);
			break;
		}
		
		// Code 28 responses are accepted and ignored.
		case 28: {
			break;
		}
		
		// A message that is not supported in this state
		default: {
			throw new IllegalArgumentException("ChordStateAttachSentToAP.processMessage( ): Expecting an Attach response, but got a " + message.getMethodName() + " response.");
		}
		}
	}
	
	/**
	 * Gets the Attach response that was received as a reply to the Attach request sent previously.
	 * If the Attach succeeded, a 'Join' request will be sent.
	 * @param context
	 * @param message
	 */
	private void processAttachResponse(MessageContext context, P2ppMessage message) {
		Log log = context.getLog();
		log.logMessage("ChordStateAttachSentToAP.processAttachResponse( ): An Attach response was received.", 5);
		
		int statusCode = 0;
		
		// The ICE path calls the synchronous receiver and propagates its exceptions. Only the
		// non-ICE path maps an exception to RESULT_FAILURE.
		if (context.getConfig().isIceEnabled() == true) {
			statusCode = context.getIceUtils().synchReceiveAttachResponse(message, context, false);
		}
		else {
			try {
				statusCode = context.getIceUtils().receiveNonIceAttachResponse(message, context);
			}
			catch (Exception e) {
				log.log("ChordStateAttachSentToAP( ): An Exception was caught: " + e.toString(), 1);
				statusCode= MessageContext.RESULT_FAILURE;
				e.printStackTrace();
			}
		}
		
		if (statusCode == MessageContext.RESULT_SUCCESS) {
			// The pending entry is looked up by the response transaction id. Each missing piece
			// below reports an Attach error, sets state 1 and then throws.
			PendingEntry entry = context.getIceUtils().getPendingAttachTable().getByTransId(message.getHeader().getTransId());
			ConfigData config = context.getConfig();
			
			if (entry == null) {
				sendAttachError(context, message);
				String errMsg = "ChorStateAttachSentToAP.processAttachResponse( ): Couldn't find a pending peer!";
				log.log(errMsg, 1);
				throw new NullPointerException(errMsg);
			}
			
			Peer peer = entry.getPeer();
			if (peer == null) {
				sendAttachError(context, message);
				String errMsg = "ChorStateAttachSentToAP.processAttachResponse( ): target peer is NULL!";
				log.log(errMsg, 1);
				throw new NullPointerException(errMsg);
			}
			
			if (peer.getPeerId() == null) {
				sendAttachError(context, message);
				String errMsg = "ChorStateAttachSentToAP.processAttachResponse( ): target.peerID is NULL!";
				log.log(errMsg, 1);
				throw new NullPointerException(errMsg);
			}
			
			if (peer.getEndpoint() == null) {
				sendAttachError(context, message);
				String errMsg = "ChorStateAttachSentToAP.processAttachResponse( ): target.ipEndpoint is NULL!";
				log.log(errMsg, 1);
				throw new NullPointerException(errMsg);
			}
			
			// With HIP enabled, the resolver must map the remote tag to the endpoint before Join
			// is sent over it.
			if (config.getBooleanProperty("useHIP")) {
				HostIdentityTag remoteHit = peer.getPeerId().getHostIdentityTag();
				if (remoteHit == null) {
					sendAttachError(context, message);
					throw new NullPointerException("ChorStateAttachSentToAP.processAttachResponse( ): remoteHit is NULL! Target peer: " + peer.toString());
				}
				else {
					Log.createDefault().debug("ChorStateAttachSentToAP.processAttachResponse( ): Setting a HIP resolver entry: " + remoteHit.toString() + " -> " + peer.getEndpoint().getAddressString());
					Hip hip = Hip.getInstance();
					hip.setResolverEntry(remoteHit, peer.getEndpoint());
				}
			}
			
			try {
				JoinResult result = ChordUtils.sendJoin(context, peer); // Send a Join request
				// The entry's attach transaction id is overwritten with the Join transaction id,
				// so later lookups by that id find the Join.
				entry.setAttachTransId(result.getTransId());
				if (result.isSent() == false) {
					log.logWithContext("ChordStateAttachSentToAP.processAttachResponse( ): Failed to send a Join request!", 1, "Attach2AP");
					usesIceOrTurn(context);
				}
			}
			catch (Exception e) {
				log.log("ChordStateAttachSentToAP.processAttachResponse( ): An Exception was caught: " + e.toString(), 1);
				e.printStackTrace();
				usesIceOrTurn(context);
			}
		}
		else if (statusCode == MessageContext.RESULT_FAILURE) {
			handleIceFailure(context, message);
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
	public static void usesIceOrTurn(MessageContext context) {
		ChordData chord = context.getChord();
		
		ClientEvent ev = new ClientEvent(18);
		chord.sendHandle(ev);
		
		chord.setState(1);
		
		NetworkConfig network = context.getOverlayMonitor();
		network.setNextStep(5);
	}
	
	
	/**
	 * Report an Attach error to the client.
	 * @param context
	 * @param message
	 */
	public static void sendAttachError(MessageContext context, P2ppMessage message) {
		ChordData chord = context.getChord();
		
		ClientEvent ev = new ClientEvent(26, message.header.getStatusCode());
		chord.sendHandle(ev);
		
		chord.setState(1);
		
		NetworkConfig network = context.getOverlayMonitor();
		network.setNextStep(2);
	}
	
	
	/**
	 * Sends an Attach to the configured admitting peer.
	 * @param context
	 */
	public static void restartAttach(MessageContext context) {
		ChordUtils.sendAttachToAdmittingPeer(context, context.getConfig().getPeerData());
	}
	
	
	/**
	 * Attach process fails if an explicit error response was received
	 * @param context
	 * @param message
	 */
	public static void handleIceFailure(MessageContext context, P2ppMessage message) {
		int statusCode = message.header.getStatusCode();
		ChordData chord = context.getChord();
		context.getLog().error("ChordStateAttachSentToAP.iceFailedErrorResponse( ): Attach process failed due to a " + statusCode + " response to " + message.getMethodName());
		
		ClientEvent ev = new ClientEvent(25, message.header.getStatusCode());
		chord.sendHandle(ev);
		
		chord.setState(1);
		
		NetworkConfig network = context.getOverlayMonitor();
		network.setNextStep(2);
	}


	@Override
	public void receiveSendError(P2ppMessage message, Peer destination, MessageContext context) {
		int messageCode = message.header.getMessageCode();
		switch(messageCode) {
		
		case 25:
		// This case has no break and falls through into default, which only breaks. Any statement
		// added to default would also run for codes 25 and 15.
		case 15: {
			context.getLog().error("ChordStateAttachSentToAP.receiveSendError: " + message.getMethodName() + " request " + "failed due to a send error.");
			ChordData chord = context.getChord();
			
			chord.sendStatus(28);
			chord.setState(1);
			
			NetworkConfig network = context.getOverlayMonitor();
			network.setNextStep(5);
		}
			
		default: {
			break;
		}
		}
	}
	
	
	@Override
	public void receiveIceError(MessageContext context) {
		context.getLog().error("ChordStateAttachSentToAP.receiveIceError: ICE failed.");
		ChordData chord = context.getChord();
		
		chord.sendStatus(29);
		chord.setState(1);
		
		NetworkConfig network = context.getOverlayMonitor();
		network.setNextStep(5);
	}
	
	
	@Override
	public void receiveTimeout2(int timeoutCode, MessageContext context) {
		switch (timeoutCode) {
		case 15: {
			Log log = context.getLog();
			log.error("ChordStateAttachSentToAP.receiveTimeout( ): Attach request to AP timed out!");
			break;
		}
		default: {
			Log log = context.getLog();
			log.warning("ChordStateAttachSentToAP.receiveTimeout( ): An unknown timeout: " + timeoutCode);
			break;
		}
		}
		
		// Every timeout code, known or not, ends the attempt: state 1 and next step 1.
		ChordData chord = context.getChord();
		chord.sendStatus(27);
		chord.setState(1);
		NetworkConfig network = context.getOverlayMonitor();
		network.setNextStep(1);
	}
	
	
}
