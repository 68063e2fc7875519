package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Peer;

/**
 * Represents the state of the Chord algorithm after sending a bootstrap request.
 * 
 *
 */
public class ChordStateBootstrapSent extends ChordState {

	/**
	 * Shorthand function for logging and sending info to app
	 */
	private void logAndSendInfoToApp(ChordStateContext context, String msg, int logLevel)
	{
		context.log(msg, logLevel);
		context.getChordData().infoMessageToApplication(msg);
	}
	
	
	/**
	 * Processes a Bootstrap response.
	 */
	public void processMessage(P2ppMessage response, ChordStateContext context) {
		
		int respCode = response.commonHeader.responseCode();
		String msg;
		
		// A non-OK response is ignored, except a "sent to self" error
		// when DNS based bootstrap peer discovery is used.
		if(respCode == P2ppConstants.OK) {
			
			ChordData data = context.getChordData();
			// The responder's address replaces the configured bootstrap peer, so it is kept in
			// both ChordData and ConfigData.
			Peer sender = ChordUtils.getSender(response, context);
			// The transport is overwritten with the configured protocol before the address is
			// copied into the new Peer.
			sender.getIpEndpoint().setTransport(context.getConfigData().getProperty("transportProtocol"));
			Peer bp = data.getBootstrapPeer();
			
			// Overwrite the bootstrap peer address with the real address of the node that
			// responded to the bootstrap request. This address will be used even if we haven't
			// discovered a bootstrap peer using DNS 
			context.log("ChordStateBootstrapSent.processMessage( ): Replacing the configured bootstrap"
					+ " peer address with the node node that responded to the Bootstrap request:"
					+ " IP address: " + sender.getIpEndpoint().toString(), 5);
			
			// Note that the bootstrap wil not include a PeerID. This needs to be discovered
			// later on by a Query request
			
			bp = new Peer(sender.getIpEndpoint());
			data.setBootstrapPeer(bp);
			context.getConfigData().setBootstrapPeer(bp);
				
			// We now know the address of the bootstrap peer:

			if(sender.getUnhashedID() != null)
				data.showText("Bootstrap response was received from " + 
					      sender.getUnhashedID());
			else
				data.showText("Bootstrap response was received.");
			
			data.infoMessageToApplication("Bootstrap response received. Sending a Query request");
				
			// The state is set before query() so the Query response is handled by the next state.
			context.getChordData().setState(2);
			context.getChordData().getCore().getDHT().query();
				
		} else if ((respCode == P2ppConstants.RESPONSE_CODE_REJECTED_SEND_TO_SELF) && (context.getConfigData().getBooleanProperty("dnsBasedBPDiscovery"))) {
			msg = "ChordStateBoostrapSent.processMessage( ): The local peer received a Bootstrap" 
				+ respCode + " (sent to self) error response from itself. ";
			logAndSendInfoToApp(context, msg, 5);
			context.getChordData().informApplication(23);
		} else {
			msg = "ChordStateBoostrapSent.processMessage( ): The Bootstrap request received a " 
				+ respCode + " response which will be ignored. ";
			logAndSendInfoToApp(context, msg, 2);
		}
	}
	
	/**
	 * Processes a send error.
	 */
	public void receiveSendError(P2ppMessage message, Peer destination, ChordStateContext context) {
		
		// Only a failed Bootstrap request resets the state; other send errors leave it.
		if(message.commonHeader.requestType() == P2ppConstants.BOOTSTRAP) {

			ChordData data = context.getChordData();
				
			data.infoMessageToApplication("Bootstrap request failed due to a send error.");
				
			data.informApplication(22);
				
			data.setState(1);
			
			/* Gather statistics */
			context.getMeasurementData().setJoinResult(3);
			
		}
		
	}
}
