package com.ericsson.jiam;

import com.ericsson.jiam.sdp.ConnectionData;
import com.ericsson.jiam.sdp.MediaDescription;
import com.ericsson.jiam.sdp.Origin;
import com.ericsson.jiam.sdp.SDPParseException;
import com.ericsson.jiam.sdp.SessionDescription;
import com.ericsson.jiam.sdp.SessionLevel;
import com.ericsson.jiam.sdp.UnknownLine;
import com.ericsson.jiam.sdp.Version;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.mediaproxy.IRtpCallbackReceiver;
import com.ericsson.mediaproxy.MediaException;
import com.ericsson.mediaproxy.MediaHandler;
import com.ericsson.mediaproxy.MediaProxy;
import com.ericsson.mediaproxy.SDPHandler;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.StringUtils;

import java.util.Date;
import java.util.Vector;

/**
 * Media-related parts of the SIP UA.
 *
 */

public abstract class MediaUtils {

    /**
     * Change the media ports of a SDP offer received from the LOCAL side and
     * write the new SDP body to the outgoing message.
     *
     * @param incomingMsgS the received SIP request.
     * @param outgoingMsgS the outgoing SIP request.
     * @param sdpHand SDPHandler object.
     * @param mediaProxy MediaProxy object.
     * @param psEngine the P2P-SIP engine.
     * @param p2pCD the configuration data of the P2P-SIP client.
     * @return true if sending the outgoing request is successfull
     */
    public static boolean handleSDPOfferFromLocalSide(SipRequest incomingMsgS, SipRequest outgoingMsgS,
                                          SDPHandler sdpHand, MediaProxy mediaProxy,
                                          P2PEngine psEngine, ConfigData p2pCD) {

        // A request without an SDP body is passed through untouched and counts as success, so the
        // outgoing message keeps whatever body it already had.
        if (sdpHand.hasSdp(incomingMsgS)) {
            SessionDescription sdp = null;
            try {
                sdp = sdpHand.getSdp(incomingMsgS);
            } catch (SDPParseException ex) {
                printError("MediaUtils.handleSDP( ): A SDPParseException was caught: " + ex.toString());
                // Returning false here leaves the outgoing message without the rewritten SDP; the
                // caller decides whether to send it at all.
                return false; // the sdp is not parsable
            }

            String callID = SipHeaderManipUtils.getCallID(incomingMsgS);

            // The duplicate media type check runs before the proxy is asked for streams, so a
            // rejected SDP never allocates media sockets.
            if(! isValid(sdp)) {
                return false; // the sdp is not valid
            }

            // replace the media ports and insert the public IP address
            boolean publicSide = true; // This is a call towards public side
            // Unlike the public side offer path, no MediaException is caught here, so this call is
            // assumed not to throw it.
            SessionDescription newSdp = mediaProxy.addStreamTowardsPublicSide(callID, psEngine, p2pCD, publicSide, sdp);

            // The encoded text replaces the whole body and the length is recomputed from its
            // bytes, so the Content-Length always matches the new body.
            String bodyText = newSdp.encode();
            // write the new SDP to the outgoing message
            SipHeaderManipUtils.setBodyAndLength(outgoingMsgS, bodyText.getBytes());
        }
        return true;
    }

    /**
     * Handle a SDP answer received from the public side. Changes the media ports
     * towards the public side, saves the IP address and ports received in the SDP
     * to the MediaProxyNode object and re-writes the SDP body.
     *
     * @param incomingMsgS the received SIP response.
     * @param sdpHand SDPHandler object.
     * @param mediaProxy MediaProxy object.
     * @param psEngine the P2P-SIP engine.
     * @param p2pCD the configuration data of the P2P-SIP client.
     * @param ircr IRtpCallbackReceiver object used for sending RTP packets through
     *             STUN servers.
     * @return true if sending the outgoing request is successfull
     */
    public static boolean handleSDPAnswerFromPublicSide(SipResponse incomingMsgS, SDPHandler sdpHand,
                                          MediaProxy mediaProxy, P2PEngine psEngine,
                                          ConfigData p2pCD, IRtpCallbackReceiver ircr) {

        // Answers are parsed without a hasSdp check, so a response without a body is handled
        // however getSdp treats that case.
        SessionDescription sdp = null;
        try {
            sdp = sdpHand.getSdp(incomingMsgS);
        } catch (SDPParseException ex) {
            printError("MediaUtils.handleSDPAnswerFromPublicSide( ): A SDPParseException was caught: " + ex.toString());
            return false; // invalid SDP
        }

        String callID = SipHeaderManipUtils.getCallID(incomingMsgS);

        if(! isValid(sdp)) {
            return false; // the sdp is not valid
        }

        // Change the media ports towards the public side, save the IP address and ports
        SessionDescription newSdp;
        try {
            newSdp = mediaProxy.actionsOnAnswerFromPublicSide(callID,
                                                              psEngine,
                                                              p2pCD,
                                                              sdp,
                                                              ircr,
                                                              incomingMsgS);
        } catch (MediaException ex) {
            // The exception is dropped without logging; false is the only signal that the answer
            // could not be matched to stored media sockets.
            return false; // no media sockets were found from the MediaProxy object
        }

        // Write the new SDP to the incoming response
        String bodyText = newSdp.encode();
        // The response is rewritten in place rather than copied, so the caller forwards the same
        // object with the new body.
        SipHeaderManipUtils.setBodyAndLength(incomingMsgS, bodyText.getBytes());

        return true;
    }

    /**
     * Change the media ports of a SDP offer received from the PUBLIC side and
     * write the new SDP body to the outgoing message.
     *
     * @param incomingMsgS the received SIP request.
     * @param outgoingMsgS the outgoing SIP request.
     * @param sdpHand SDPHandler object.
     * @param mediaProxy MediaProxy object.
     * @param psEngine the P2P-SIP engine.
     * @param p2pCD the configuration data of the P2P-SIP client.
     * @return true if sending the outgoing request is successfull
     */
    public static boolean handleSDPOfferFromPublicSide(SipRequest incomingMsgS, SipRequest outgoingMsgS,
                                          SDPHandler sdpHand, MediaProxy mediaProxy,
                                          P2PEngine psEngine, ConfigData p2pCD) {

        // As with local offers, a request without SDP is accepted unchanged and returns true.
        if (sdpHand.hasSdp(incomingMsgS)) {
            SessionDescription sdp = null;
            try {
                sdp = sdpHand.getSdp(incomingMsgS);
            } catch (SDPParseException ex) {
                printError("MediaUtils.handleSDPOfferFromPublicSide( ): A SDPParseException was caught: " + ex.toString());
                return false; // the sdp is not parsable
            }

            String callID = SipHeaderManipUtils.getCallID(incomingMsgS);

            // The validity check rejects SDPs with two streams of the same media type.
            if(! isValid(sdp)) {
                return false;
            }

            // replace the media ports, insert "127.0.0.1" as the IP address
            // and call the MediaProxy API
            SessionDescription newSdp = null;
            boolean publicSide = false; // this is a call towards local side
            try {
                // The proxy builds the local side SDP; if it cannot create sockets for this
                // call-id, no body is written.
                newSdp = mediaProxy.addStreamTowardsLocalSide(callID, psEngine, p2pCD, publicSide, sdp);
            } catch (MediaException ex) {
                return false; // no media sockets were created by the MediaProxy
            }

            String bodyText = newSdp.encode();
            // write the new SDP to the outgoing message
            SipHeaderManipUtils.setBodyAndLength(outgoingMsgS, bodyText.getBytes());
        }
        return true;
    }

    /**
     * Handle a SDP answer received from the local side. Changes the media ports
     * towards the local side, saves the IP address and ports received in the SDP
     * to the MediaProxyNode object and re-writes the SDP body.
     *
     * @param incomingMsgS the received SIP response.
     * @param sdpHand SDPHandler object.
     * @param mediaProxy MediaProxy object.
     * @param psEngine the P2P-SIP engine.
     * @param p2pCD the configuration data of the P2P-SIP client.
     * @param ircr IRtpCallbackReceiver object.
     * @return true if sending the outgoing request is successfull
     */
    public static boolean handleSDPAnswerFromLocalSide(SipResponse incomingMsgS, SDPHandler sdpHand,
                                          MediaProxy mediaProxy, P2PEngine psEngine,
                                          ConfigData p2pCD, IRtpCallbackReceiver ircr) {
        // Answers are parsed unconditionally, with no hasSdp check first.
        SessionDescription sdp = null;
        try {
            sdp = sdpHand.getSdp(incomingMsgS);
        } catch (SDPParseException ex) {
            printError("MediaUtils.handleSDPAnswerFromLocalSide( ): A SDPParseException was caught: " + ex.toString());
            return false; // invalid SDP
        }

        String callID = SipHeaderManipUtils.getCallID(incomingMsgS);

        if(! isValid(sdp)) {
            return false; // the sdp is not valid
        }

        // Change the media ports, save the IP address and ports
        SessionDescription newSdp;
        try {
            newSdp = mediaProxy.actionsOnAnswerFromLocalSide(callID,
                                                             psEngine,
                                                             p2pCD,
                                                             sdp,
                                                             ircr,
                                                             incomingMsgS);
        } catch (MediaException ex) {
            // Without matching media sockets the response body is left as it arrived.
            return false; // no media sockets for this call-id were found
        }

        // write the new SDP to the incoming response
        String bodyText = newSdp.encode();
        SipHeaderManipUtils.setBodyAndLength(incomingMsgS, bodyText.getBytes());

        return true;
    }

    /**
     * Generates an Origin object.
     *
     * @param cfgData the configuration data of the P2P-SIP client.
     * @param logger the logger.
     * @param sipUri the SIP URI.
     * @return an Origin object.
     */
    private static Origin generateOrigin(ConfigData cfgData, P2pSipLogger logger, String sipUri) {
        // Every call to enter has a matching exit on the normal path; the null check below throws
        // before exit is logged.
        logger.enter("MediaUtils.generateOrigin( )");

        if( sipUri == null ) {
            // A null URI is rejected explicitly so the failure names its cause instead of
            // surfacing inside the username lookup.
            throw new java.lang.NullPointerException("MediaUtils.generateOrigin( ): SIP URI is null!");
        }

        // use the username part of the SIP URI as the SDP username
        String username = StringUtils.getUsernameOfSipURI( sipUri );

        // get the current time
        Date cal = new Date();
        // The same millisecond value is used for both session id and version, so two origins built
        // in the same millisecond are identical.
        long now = cal.getTime(); // milliseconds since 1970

        // o=<username> <timestamp> <version> IN <proto> <address>
        Origin origin = new Origin(username,
                                   now,
                                   now, // same as the timestamp
                                   "IP4",
                                   new IPEndpoint("127.0.0.1", 30000));
        logger.exit("MediaUtils.generateOrigin( )");
        return origin;
    }

    /**
     * Receives a SDP offer, generate the SDP answer based on it and insert the
     * new SDP body to the outgoing message.
     *
     * @param incomingMsgS the received SIP request.
     * @param sdpHand SDPHandler object.
     * @param mediaHand MediaHandler object.
     * @param psEngine the P2P-SIP engine.
     * @param p2pCD the configuration data of the P2P-SIP client.
     * @param outgoingMsgS the SIP response used as response to the incoming request.
     * @param ircr IRtpCallbackReceiver object.
     * @return true if sending the outgoing response is successfull
     */
    public static boolean receiveSDPOffer(SipRequest incomingMsgS, SDPHandler sdpHand, MediaHandler mediaHand,
                                          P2PEngine psEngine, ConfigData p2pCD, SipResponse outgoingMsgS,
                                          IRtpCallbackReceiver ircr) {

        P2pSipLogger logger = P2pSipLogger.getInstance("MediaUtils");
        logger.enter("MediaUtils.receiveSDPOffer( )");

        // Without SDP in the offer no answer body is produced, and the method still reports
        // success.
        if (sdpHand.hasSdp(incomingMsgS)) {
            SessionDescription sdp = null;
            try {
                sdp = sdpHand.getSdp(incomingMsgS);
            } catch (SDPParseException ex) {
                // On this and the other early false returns the exit log call is skipped.
                printError("MediaUtils.receiveSDPOffer( ): An SDPParseException was caught: " + ex.toString());
                return false; // the sdp is not parsable
            }

            String callID = SipHeaderManipUtils.getCallID(incomingMsgS);

            if(! isValid(sdp)) {
                logger.warning("MediaUtils.receiveSDPOffer( ): The SDP is invalid!");
                return false; // the sdp is not valid
            }

            // create the session level
            SessionLevel myS = new SessionLevel();

            // v = 0
            Version v = new Version( 0 );
            myS.addLine( v );

            // use the SIP URI of the To header for the origin line
            ToHeader th = (ToHeader)(incomingMsgS.getHeader( "To" ));
            // In an answer the origin belongs to the callee, so the To header URI supplies the
            // username; the cast assumes the To header is present.
            String sipUri = th.getAddress().getURIWithoutParams();

            // o=<username> <timestamp> <version> IN <proto> <address>
            Origin o = generateOrigin(p2pCD, logger, sipUri);
            myS.addLine( o );

            // s=<session name>
            UnknownLine s = new UnknownLine('s', "-");
            myS.addLine( s );

            // c=<network type> <address>
            ConnectionData c = new ConnectionData("IP4", new IPEndpoint("127.0.0.1", 30000));
            myS.addLine( c );

            // t=<start time> <stop time>
            UnknownLine timing = new UnknownLine('t', "0 0");
            myS.addLine( timing );

            boolean publicSide = false; // this is a call towards local side
            SessionDescription newSdp = null;
            try {
                // The useICE property selects between two MediaHandler paths that take the same
                // session level lines.
                if(p2pCD.getBooleanProperty("useICE")) {
                    // use ICE
                    newSdp = mediaHand.handleSDPOffer(callID,
                                                      psEngine,
                                                      p2pCD,
                                                      publicSide,
                                                      sdp,
                                                      myS,
                                                      ircr);
                }
                else {
                    // not using ICE
                    newSdp = mediaHand.handleNonICESDPOffer(callID,
                                                      psEngine,
                                                      p2pCD,
                                                      sdp,
                                                      myS,
                                                      ircr);
                }

                // Encoding and writing sit inside the try so a failed handler never leaves a
                // partly rewritten body.
                String bodyText = newSdp.encode();
                // write the new SDP to the outgoing message
                SipHeaderManipUtils.setBodyAndLength(outgoingMsgS, bodyText.getBytes());
            } catch (MediaException ex) {
                return false; // an error must have occured inside the MediaHandler
            }
        }
        logger.exit("MediaUtils.receiveSDPOffer( )");
        return true;
    }

    /**
     * Create a new SDP for a SIP request and write the new SDP body to the
     * outgoing message.
     *
     * @param request the SIP request.
     * @param sdpHand SDPHandler object.
     * @param mediaHand MediaHandler object.
     * @param psEngine the P2P-SIP engine.
     * @param p2pCD the configuration data of the P2P-SIP client.
     * @return true if an SDP body was created for the request OK
     */
    public static boolean createSDPOffer(SipRequest request, SDPHandler sdpHand, MediaHandler mediaHand,
                                         P2PEngine psEngine, ConfigData p2pCD) {
        P2pSipLogger logger = P2pSipLogger.getInstance("MediaUtils");
        logger.enter("MediaUtils.createSDPOffer( )");

        // create a new session level
        SessionLevel myS = new SessionLevel();

        // v = 0
        Version v = new Version( 0 );
        myS.addLine( v );

        // use the SIP URI of the From header for the origin line
        FromHeader fh = (FromHeader)(request.getHeader( "From" ));
        // In an offer the origin belongs to the caller, so the From header URI supplies the
        // username.
        String sipUri = fh.getAddress().getURIWithoutParams();

        // o=<username> <timestamp> <version> IN <proto> <address>
        Origin o = generateOrigin(p2pCD, logger, sipUri);
        myS.addLine( o );

        // s=<session name>
        UnknownLine s = new UnknownLine('s', "-");
        myS.addLine( s );

        // c=<network type> <address>
        ConnectionData c = new ConnectionData("IP4", new IPEndpoint("127.0.0.1", 30000));
        myS.addLine( c );

        // t=<start time> <stop time>
        UnknownLine timing = new UnknownLine('t', "0 0");
        myS.addLine( timing );

        String callID = SipHeaderManipUtils.getCallID(request);
        boolean publicSide = true; // this is a call towards the public side
        SessionDescription sdp;
        // Neither creation path is guarded, so this method always returns true unless an unchecked
        // exception escapes.
        if(p2pCD.getBooleanProperty("useICE")) {
            // use ICE
            sdp = mediaHand.createMediaStream(callID, psEngine, p2pCD, publicSide, myS);
        }
        else {
            // not using ICE
            sdp = mediaHand.createNonICEMediaStream(callID, psEngine, p2pCD, myS);
        }

        String bodyText = sdp.encode();
        // write the new SDP to the outgoing message
        SipHeaderManipUtils.setBodyAndLength(request, bodyText.getBytes());

        logger.exit("MediaUtils.createSDPOffer( )");
        return true; // OK - no errors occured
    }

    /**
     * Handle a received SDP answer and pass it to the MediaHandler, using
     * ICE or not depending on the configuration.
     *
     * @param incomingMsgS the received SIP response.
     * @param sdpHand SDPHandler object.
     * @param mediaHand MediaHandler object.
     * @param psEngine the P2P-SIP engine.
     * @param p2pCD the configuration data of the P2P-SIP client.
     * @param ircr IRtpCallbackReceiver object.
     * @return true if the answer was handled successfully
     */
    public static boolean receiveSDPAnswer(SipResponse incomingMsgS, SDPHandler sdpHand,
                                          MediaHandler mediaHand, P2PEngine psEngine,
                                          ConfigData p2pCD, IRtpCallbackReceiver ircr) {

        // The answer body is passed on to the handler but never rewritten in the response.
        SessionDescription sdp = null;
        try {
            sdp = sdpHand.getSdp(incomingMsgS);
        } catch (SDPParseException ex) {
            printError("MediaUtils.receiveSDPAnswer( ): A SDPParseException was caught: " + ex.toString());
            return false; // invalid SDP
        }

        String callID = SipHeaderManipUtils.getCallID(incomingMsgS);

        if(! isValid(sdp)) {
            return false; // the sdp is not valid
        }

        try {
            if(p2pCD.getBooleanProperty("useICE")) {
                // use ICE
                mediaHand.handleSDPAnswer(callID,
                                          psEngine,
                                          p2pCD,
                                          sdp,
                                          ircr,
                                          incomingMsgS);
            }
            else {
                // not using ICE
                mediaHand.handleNonICESDPAnswer(callID,
                                          psEngine,
                                          p2pCD,
                                          sdp,
                                          ircr,
                                          incomingMsgS);
            }

        } catch (MediaException ex) {
            // MediaExceptions from either handler path are turned into a false result without
            // logging.
            return false;
        }
        return true;
    }

    /**
     * Check that the SDP is valid, that is, does not contain features not
     * supported by this implementation. In case the SDP is not valid, returns
     * "false". This method checks that the SDP does not contain two media
     * streams with the same media type.
     *
     * @param sessionDescription the SDP to be checked.
     * @return true if the SDP is valid.
     */
    private static boolean isValid(SessionDescription sessionDescription) {
        P2pSipLogger logger = P2pSipLogger.getInstance("MediaUtils");
        Vector msv = sessionDescription.getMediaLevelDescriptions();
        // Each pair of streams is compared once by starting the inner loop after i; the cost is
        // quadratic in the number of streams.
        for(int i = 0; i < msv.size(); i++) {
            MediaDescription first = (MediaDescription)msv.elementAt(i);
            String firstMT = first.getMediaLine().getMediaType();

            for(int k = i+1; k < msv.size(); k++) {
                MediaDescription second = (MediaDescription)msv.elementAt(k);
                String secondMT = second.getMediaLine().getMediaType();
                // Media types match case-insensitively, so "audio" and "AUDIO" count as
                // duplicates.
                if(firstMT.equalsIgnoreCase(secondMT)) {
                    logger.error("MediaUtils.isValid( ): The SDP constains " +
                      "two media streams with identical media types. This is " +
                      "not supported at the moment. Media type: " + firstMT);
                    return false; // identical media types found
                }
            }
        }
        return true; // everything is OK
    }

    /**
     * Prints an error message.
     *
     * @param text the error message to print.
     */
    public static void printError(String text) {
        P2pSipLogger logger = P2pSipLogger.getInstance("MediaUtils");
        // The message goes to both the console and the log at the same level argument.
        logger.logToConsole(text, 1);
        logger.log( text, 1 );
    }
}
