/*
 * Handles the answer to a Bootstrap request. A send-to-self rejection under DNS-based discovery is
 * reported as event 23 and ends processing. Any other non-OK code is only logged and passed to the
 * application as text, with no state change. An OK response makes the sender the new bootstrap
 * peer in both ChordData and ConfigData, sets state 2 and immediately starts a Query through the
 * DHT. A send error on a request of type 2 ends the attempt with event 22, state 1 and join result
 * 3.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Peer;

public class BootstrapSentState extends ChordState {

    /**
     * Writes the same text to the log at the given level and to the application as an info
     * message, so both show identical wording.
     */
    private void logAndReportError(ChordStateContext context, String logMessage,
            int debugLevel) {
        context.log(logMessage, debugLevel);
        context.getChordData().infoMessageToApplication(logMessage);
    }

    @Override
    public void processMessage(P2ppMessage msg, ChordStateContext context) {
        short respCode = msg.commonHeader.responseCode();

        // A send-to-self rejection gets special handling only when DNS-based bootstrap discovery
        // is on. Otherwise it falls through to the generic non-OK branch below and is ignored like
        // any other error code.
        if (respCode == P2ppConstants.RESPONSE_CODE_REJECTED_SEND_TO_SELF) // Loop detected
        {
            ConfigData config = context.getConfigData();

            if (config.getBooleanProperty("dnsBasedBPDiscovery")) {
                String warning = "ChordStateBoostrapSent.processMessage( ): "
                        + "The local peer received a " + "Bootstrap"
                        + respCode + " (sent to self) "
                        + "error response from itself. ";

                logAndReportError(context, warning, 5);
                ChordData chord = context.getChordData();

                // we fire a DHT notification
                chord
                        .informApplication(23);
                return;
            }
        }

        // Ignoring here means no event, no state change and no measurement result; only the log
        // line and the info text are produced.
        if (respCode != P2ppConstants.OK) {
            String logMessage;
            int debugLevel;
            logMessage = "ChordStateBoostrapSent.processMessage( ): "
                    + "The Bootstrap request received a " + respCode
                    + " response which will be ignored. ";
            debugLevel = 2;
            logAndReportError(context, logMessage, debugLevel);
            return;
        }

        // Bootstrap was successful; update the configured bootstrap peer
        ChordData chord = context.getChordData();

        Peer superPeerIP = ChordUtils.getSender(msg, context);

        //we don't have the transport protocol here so we just
        //take it from our configuration
        superPeerIP.getIpEndpoint().setTransport(
                context.getConfigData().getProperty("transportProtocol"));
        Peer superPeer;
        // The stored bootstrap peer is built from the sender's endpoint alone, with the configured
        // transport set just above. The sender's unhashed ID is used only for the display text
        // below.
        superPeer = new Peer(superPeerIP.getIpEndpoint());
        // Return value unused; the bootstrap peer is replaced just below.
        chord.getBootstrapPeer();
        context.log("ChordStateBootstrapSent.processMessage( ): "
                        + "Replacing the configured bootstrap peer address "
                        + "with the node node that responded to the "
                        + "Bootstrap request: " + "IP address: "
                        + superPeerIP.getIpEndpoint().toString(),
                5);
        // The responder becomes the new bootstrap peer in the data and the config, so later
        // attaches go to it.
        chord.setBootstrapPeer(superPeer);
        context.getConfigData().setBootstrapPeer(superPeer);

        if (superPeerIP.getUnhashedID() != null) {
            chord.showText("Bootstrap response was received from "
                    + superPeerIP.getUnhashedID());
        } else {
            chord.showText("Bootstrap response was received.");
        }

        chord.infoMessageToApplication("Bootstrap response received. "
                + "Sending a Query request");
        // State 2 is set before query() is called, so the Query starts with ChordData already in
        // its new state.
        context.getChordData().setState(2);

        // Send a query request
        context.getChordData().getCore().getDHT().query();
    }

    @Override
    public void receiveSendError(P2ppMessage msg, Peer target,
            ChordStateContext context) {
        short type = msg.commonHeader.requestType();

        // Only a failed request of type 2 ends the attempt. Send errors for other request types
        // are ignored in this state.
        if (type == 2) {
            ChordData d = context.getChordData();
            d.infoMessageToApplication("Bootstrap request failed due to a send error.");
            d.informApplication(22);
            d.setState(1);

            context.getMeasurementData().setJoinResult(3);
        }
    }
}
