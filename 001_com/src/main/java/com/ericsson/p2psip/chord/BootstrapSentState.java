/*
 * Waits for the answer to a Bootstrap request. A 200 response makes the responding node the
 * successor and the new configured bootstrap peer, then moves to state 2 and starts the
 * scheduler's timer. Other responses are only logged and reported, and a self-addressed 492 under
 * DNS-based discovery also sends status 23; none of them change the state. A send error on the
 * Bootstrap request moves to state 1 instead.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.util.Peer;

public class BootstrapSentState extends ChordState {
	
	public BootstrapSentState() {
		// empty
	}
	
	@Override
	public void receiveMessageAbstract(P2ppMessage message, MessageContext context) {
		short statusCode = message.header.getStatusCode();
		// A 492 gets this handling only when DNS-based bootstrap discovery is on; otherwise it
		// falls to the generic non-200 branch and is ignored.
		if (statusCode == 492 && context.getConfig().getBooleanProperty("dnsBasedBPDiscovery")) {
			String errText = "ChordStateBoostrapSent.processMessage( ): The local peer received a Bootstrap" + statusCode + " (sent to self) error response from itself. ";
			logAndNotify(context, errText, 5);
			context.getChord().sendStatus(23);
			return;
		}

		
		if (statusCode != 200) {
			logAndNotify(context, "ChordStateBoostrapSent.processMessage( ): The Bootstrap request received a " + statusCode + " response which will be ignored. ", 2);
			return;
		}
		
		if (statusCode == 200) {
			ChordData chord = context.getChord();
			Peer bootstrapPeer = ChordUtils.getSender(message, context);
			// The transport in the response endpoint is overwritten with the configured one before
			// that endpoint is copied below.
			bootstrapPeer.getEndpoint().setTransport(context.getConfig().getProperty("transportProtocol")); // Set the configured transport protocol to the bootstrap response information
			chord.getSuccessorId();
			
			context.logMessage("ChordStateBootstrapSent.processMessage( ): Replacing the configured bootstrap peer address with the node node that responded to the Bootstrap request: IP address: " + bootstrapPeer.getEndpoint().toString(), 5);
			// The new Peer is built from the endpoint alone, and the same object becomes both the
			// successor and the configured peer data.
			Peer peer = new Peer(bootstrapPeer.getEndpoint());
			chord.setSuccessorId(peer);
			context.getConfig().setPeerData(peer); // Replace the old bootstrap address with the new one
			
			if (bootstrapPeer.getUnhashedId() != null) {
				chord.logMessage("Bootstrap response was received from " + bootstrapPeer.getUnhashedId());
			}
			else {
				chord.logMessage("Bootstrap response was received.");
			}
			chord.sendText("Bootstrap response received. Sending a Query request");
			
			context.getChord().setState(2);
			context.getChord().getScheduler().getTimer().start(); // Start the send Query timer
		}
	}
	
	  private void logAndNotify(MessageContext context, String msg, int verbosity) {
		  context.logMessage(msg, verbosity);
		  context.getChord().sendText(msg);
	  }

	@Override
	public void receiveSendError(P2ppMessage message, Peer target, MessageContext context) {
		int messageCode = message.header.getMessageCode();
		
		// Only message code 2 is handled; send errors for other messages leave the state as it is.
		if (messageCode == 2) {
			ChordData chord = context.getChord();
			String errText = "Bootstrap request failed due to a send error.";
			chord.sendText(errText);
			
			chord.sendStatus(22);
			
			chord.setState(1);
			NetworkConfig network = context.getOverlayMonitor();
			network.setNextStep(3);
		
		}
	}
}
