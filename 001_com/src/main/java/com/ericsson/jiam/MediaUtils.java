package com.ericsson.jiam;

import com.ericsson.jiam.sdp.ConnectionData;
import com.ericsson.jiam.sdp.GenericField;
import com.ericsson.jiam.sdp.MediaDescription;
import com.ericsson.jiam.sdp.Origin;
import com.ericsson.jiam.sdp.ProtocolVersion;
import com.ericsson.jiam.sdp.SdpException;
import com.ericsson.jiam.sdp.SessionDescription;
import com.ericsson.jiam.sdp.SessionHeader;
import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.jiam.header.FromHeader;
import com.ericsson.jiam.header.ToHeader;
import com.ericsson.media.ConnCheckListener;
import com.ericsson.media.MediaException;
import com.ericsson.media.MediaHandler;
import com.ericsson.media.MediaProxy;
import com.ericsson.media.SdpHandler;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.StringUtil;

import java.util.Date;
import java.util.Vector;

/**
 * Functions for handling operations with the SDP and media streams in the
 * SipMiddleware.
 * 
 *  
 */
public abstract class MediaUtils {

	/**
	 * Handles invite requests that contain an SDP and add one media streams
	 * towards the public side.
	 * 
	 * @param inRequest
	 *            The SIP request that is received.
	 * @param outRequest
	 *            The SIP request
	 * @param sdpHandler
	 *            The SDP handler
	 * @param mediaProxy
	 *            The media handler
	 * @param p2pEngine
	 *            The engine used for NAT hole punching.
	 * @param config
	 *            The application configuration
	 * @return True if the operations succeed, else false. Modifies the outgoing
	 *         message content to hold an SDP with the proxy media stream
	 *         settings towards the public side.
	 */
	
	public static boolean handleSdp(
			SipRequest inRequest, SipRequest outRequest, SdpHandler sdpHandler, 
			MediaProxy mediaProxy, P2PEngine p2pEngine, ConfigData config) {
		// A request without SDP passes through unchanged and counts as success.
		if (sdpHandler.isSdpMessage(inRequest)) {
			// Create a SessionDescription Object to hold the SDP
			SessionDescription session = null;
			try {
				session = sdpHandler.parseSessionDescription(inRequest);
			} catch (SdpException sdpPE) {
				MediaUtils
						.logMediaEvent(
								"MediaUtils.handleSDP( ): A SDPParseException was caught: "
										+ sdpPE.toString());
				// A parse failure is logged and returned as false, leaving outRequest untouched.
				return false;
			}
			// Get the SIP call-id, which is the same for the whole call.
			String callId = SipHeaderManipUtils.getCallId((SipMessage) inRequest);
			// SDPs with repeated media types are rejected before any proxy stream is set up.
			if (!validateMedia(session)) {
				return false;
			}
			session = mediaProxy.addStreamTowardsPublicSide(callId, p2pEngine, config,
					true, session);
			// The rewritten SDP becomes the outgoing body; the incoming request keeps its own.
			SipHeaderManipUtils
					.setContentBody(outRequest, session.toSdpString().getBytes());
		}
		return true;
	}

	/**
	 * Handles sdp answers from the public side and adds one media stream.
	 * 
	 * @param inResponse
	 *            The response that contains the SDP.
	 * @param sdpHandler
	 *            The SDP handler
	 * @param mediaProxy
	 *            The media handler
	 * @param p2pEngine
	 *            The P2P engine used for NAT hole punching
	 * @param config
	 *            The application configuration
	 * @param cb
	 *            The callback object
	 * @return true if all messages were successful. Modifies the content body
	 *         in the incoming message to hold the address of the local instance
	 *         of the media proxy.
	 */
	public static boolean handleSdpAnswerFromPublic(
			SipResponse inResponse, SdpHandler sdpHandler,
			MediaProxy mediaProxy, P2PEngine p2pEngine, ConfigData config, ConnCheckListener cb) {
		// There is no isSdpMessage check here, unlike the offer handlers, so the response body
		// always goes to the parser.
		SessionDescription outSession = null;
			// Create a SessionDescription Object to hold the SDP
			SessionDescription inSession = null;
			try {
				inSession = sdpHandler.parseSessionDescription((SipMessage) inResponse);
			} catch (SdpException sdpPE) {
				MediaUtils
						.logMediaEvent(
								"MediaUtils.handleSDPAnswerFromPublicSide( ): A SDPParseException was caught: "
										+ sdpPE.toString());
				return false;
			}
			// Get the SIP call-id. This should be used in this operation.
			String callId = SipHeaderManipUtils.getCallId((SipMessage) inResponse);
			if (!validateMedia(inSession)) {
				return false;
			}
			try {
				outSession = mediaProxy.actionsOnAnswerFromPublicSide(callId, p2pEngine,
						config, inSession, cb, inResponse);
			} catch (MediaException me) {
				// A media failure returns false without logging and without changing the response
				// body.
				return false;
			}
			// The incoming response is rewritten in place so it carries the proxy's local address.
			SipHeaderManipUtils
					.setContentBody(inResponse, outSession.toSdpString()
							.getBytes());
		return true;
	}

	/**
	 * Handles SDP Offers from the public side and adds one media stream.
	 * 
	 * @param inRequest
	 *            The request that contains the SDP.
	 * @param outRequest
	 *            The request that will contain the SDP.
	 * @param sdpHandler
	 *            Object that provides functions for manipulation with the SDP.
	 * @param mediaProxy
	 *            The object that performs other media operations.
	 * @param p2pEngine
	 *            The p2p engine used for NAT hole punching.
	 * @param config
	 *            The application configuration
	 * @return True if everything went well else false. Modifies the outrequest
	 *         to hold an SDP with the SDP if the inRequest contained an SDP.
	 */
	public static boolean handleSdpOfferFromPublic(
			SipRequest inRequest, SipRequest outRequest, SdpHandler sdpHandler,
			MediaProxy mediaProxy, P2PEngine p2pEngine,  ConfigData config) {
		// Same flow as handleSdp, but the stream is added towards the local side with false as the
		// fourth argument.
		if (sdpHandler.isSdpMessage(inRequest)) {
			// Create a SessionDescription Object to hold the SDP
			SessionDescription session;
			try {
				session = sdpHandler.parseSessionDescription(inRequest);
			} catch (SdpException sdpPE) {
				MediaUtils
						.logMediaEvent(
								"MediaUtils.handleSDPOfferFromPublicSide( ): A SDPParseException was caught: "
										+ sdpPE.toString());
				return false;
			}
			// Get the SIP call-id. This should be used in this operation.
			String callId = SipHeaderManipUtils.getCallId((SipMessage) inRequest);
			if (!validateMedia(session)) {
				return false;
			}
			try {
				session = mediaProxy.addStreamTowardsLocalSide(callId,p2pEngine,config, 
						false, session);
			} catch (MediaException me) {
				return false;
			}
			SipHeaderManipUtils
					.setContentBody(outRequest, session.toSdpString().getBytes());
		}
		return true;
	}

	/**
	 * Handles SDP answers from the local side and adds one media stream.
	 * 
	 * @param inResponse
	 *            The response containing the SDP answer.
	 * @param sdpHandler
	 *            Object that provides functions for manipulation with the SDP.
	 * @param mediaProxy
	 *            The object that performs other media operations.
	 * @param p2pEngine
	 *            The p2p engine used for NAT hole punching.
	 * @param config
	 *            The application configuration
	 * @param cb
	 *            The callback object
	 * @return True if everything went ok, else false.
	 */
	public static boolean handleSdpAnswerFromLocal(
			SipResponse inResponse, SdpHandler sdpHandler, 
			MediaProxy mediaProxy, P2PEngine p2pEngine, ConfigData config, ConnCheckListener cb) {
			// Create a SessionDescription Object to hold the SDP
			SessionDescription inSession = null;
			// The response body is replaced only after the proxy action succeeds.
			SessionDescription outSession = null;
			try {
				inSession = sdpHandler.parseSessionDescription((SipMessage) inResponse);
			} catch (SdpException sdpPE) {
				MediaUtils
						.logMediaEvent(
								"MediaUtils.handleSDPAnswerFromLocalSide( ): A SDPParseException was caught: "
										+ sdpPE.toString());
				return false;
			}
			// Get the SIP call-id. This should be used in this operation.
			String callId = SipHeaderManipUtils.getCallId((SipMessage) inResponse);
			if (!validateMedia(inSession)) {
				return false;
			}
			try {
				outSession = mediaProxy.actionsOnAnswerFromLocalSide(callId, p2pEngine,
					config, inSession, cb, inResponse);
			} catch (MediaException me) {
				return false;
			}
			
			SipHeaderManipUtils
					.setContentBody(inResponse, outSession.toSdpString().getBytes());
		return true;
	}

	/**
	 * Creates the origin field of the media proxy.
	 * 
	 * @param config The application configuration 
	 * @param logger The logger to use.
	 * @param sipUri The target user
	 * @return The origin as specified.
	 */
	private static Origin generateOrigin(ConfigData config, Log logger,
			String sipUri) {
		logger.logMethodEntry("MediaUtils.generateOrigin( )");
		// Fails fast with an explicit message before the username is parsed from the URI.
		if (sipUri == null) {
			throw new NullPointerException(
					"MediaUtils.generateOrigin( ): SIP URI is null!");
		}
		String user = StringUtil.getUsernameOfSipURI(sipUri);
		// The current time in ms serves as both session id and version, giving each new offer a
		// later value.
		long version = new Date().getTime();
		logger.logMethodExit("MediaUtils.generateOrigin( )");
		// The origin address is always loopback port 30000.
		return new Origin(user, version, version, "IP4",
			new IPEndpoint("127.0.0.1", 30000));
	}

	/**
	 * Receive offer. Handles an SDP offer and modifies the SipResponse outgoing
	 * to hold an answer.
	 * 
	 * @param inRequest
	 *            The INVITE request that holds an SDP offer.
	 * @param sdpHandler
	 *            The handler that handle the SDP offer.
	 * @param mediaHandler
	 *            The object that handle media functions.
	 * @param p2pEngine
	 *            The engine used for NAT hole punching.
	 * @param config
	 *            The application configuration
	 * @param response
	 *            The outgoing response, which is a 200 OK.
	 * @param cb
	 *            The view to use for callbacks from the ice operation.
	 * @return True if the operations were successful, false if an error
	 *         occurred.
	 */
	public static boolean receiveSdpOffer(
			SipRequest inRequest, SdpHandler sdpHandler,
			MediaHandler mediaHandler, P2PEngine p2pEngine, ConfigData config, SipResponse response,
			ConnCheckListener cb) {
		final Log logger = Log.create("MediaUtils");

		logger.logMethodEntry("MediaUtils.receiveSDPOffer( )");
		// When the INVITE carries no SDP, no answer body is set, yet true is still returned.
		if (sdpHandler.isSdpMessage(inRequest)) {
			// Create a SessionDescription Object to hold the SDP
			SessionDescription offerSession = null;
			SessionDescription answerSession = null;
			try {
				offerSession = sdpHandler.parseSessionDescription(inRequest);
			} catch (SdpException sdpPE) {
				MediaUtils
						.logMediaEvent(
								"MediaUtils.receiveSDPOffer( ): An SDPParseException was caught: "
										+ sdpPE.toString());
				// Returns before logMethodExit, so a failed call leaves no exit trace in the log.
				return false;
			}
			// Get the SIP call-id. This should be used in this operation.
			String callId = SipHeaderManipUtils.getCallId((SipMessage) inRequest);
			if (!validateMedia(offerSession)) {
				logger.warning(
						"MediaUtils.receiveSDPOffer( ): The SDP is invalid!");
				return false;
			}
			// Create a header to use in the offer.
			SessionHeader header = new SessionHeader();
			// Fields are added in SDP order: v=0, o=, s=-, c=, t=0 0.
			header.addField(new ProtocolVersion(0));
			// Use the SIP URI in the TO field as the user field inte origin.
			String sipUri = ((ToHeader) inRequest.getHeader("To"))
					.getAddress().toHeaderValue();
			// The origin user comes from the To URI, since this side answers as the callee.
			header.addField(generateOrigin(config, logger, sipUri));
			header.addField(new GenericField('s', "-"));
			header.addField(new ConnectionData("IP4",
				new IPEndpoint("127.0.0.1", 30000)));
			header.addField(new GenericField('t', "0 0"));
			// Pass the SDP offer to the SDP handler.
			try {
				// useICE chooses ICE or plain media handling; both receive the same session
				// header.
				if(config.getBooleanProperty("useICE"))
					answerSession = mediaHandler.handleSDPOffer(callId, p2pEngine, config, false,
							offerSession, header, cb);
				else 
					answerSession = mediaHandler.handleNonICESDPOffer(callId, p2pEngine, config,
						offerSession, header, cb);
				// The response body is set only when the media handler succeeded.
				SipHeaderManipUtils.setContentBody(response,answerSession.toSdpString().getBytes());
			} catch (MediaException sex) {
				return false;
			}
		}
		logger.logMethodExit("MediaUtils.receiveSDPOffer( )");
		return true;
	}

	/**
	 * Creates an SDP offer by adding a media media stream and uses ICE if ICE is active.
	 * 
	 * @param outRequest
	 *            The outgoing SIP message.
	 * @param sdpHandler
	 *            Object that handles SDP functionality.
	 * @param mediaHandler
	 *            Object that handles media functionality.
	 * @param p2pEngine
	 *            The engine used for connectivity checks
	 * @param config
	 *            The application configuration
	 * @return True if everything went ok.
	 */
	public static boolean createSdpOffer(
			SipRequest outRequest, SdpHandler sdpHandler, 
			MediaHandler mediaHandler, P2PEngine p2pEngine, ConfigData config) {
		final Log logger = Log.create("MediaUtils");
	
		logger.logMethodEntry("MediaUtils.createSDPOffer( )");
		// Create a header to use in the offer.
		SessionHeader header = new SessionHeader();
		// Same header layout as receiveSdpOffer, but the origin user comes from the From URI,
		// since this side is the caller.
		header.addField(new ProtocolVersion(0));
		// Use the SIP URI in the FROM field as the user field inte origin.
		FromHeader from = (FromHeader) outRequest.getHeader("From");
		String sipUri = from.getAddress().toHeaderValue();
		header.addField(generateOrigin(config, logger, sipUri));
		header.addField(new GenericField('s', "-"));
		header.addField(new ConnectionData("IP4",
		           	   new IPEndpoint("127.0.0.1", 30000)));
		header.addField(new GenericField('t', "0 0"));
		// Get the SIP call-id. This should be used in this operation.
		String callId = SipHeaderManipUtils.getCallId((SipMessage) outRequest);
		SessionDescription session;
		// No MediaException is caught in either branch, so the method returns true once the body
		// is set.
		if(config.getBooleanProperty("useICE")){
			session =  mediaHandler.createMediaStream(callId, p2pEngine, config, true,
					header);
		} else {
			session =  mediaHandler.createNonICEMediaStream(callId, p2pEngine, config,
	                header);
		}
		// Pass the SDP offer to the SDP handler.
		SipHeaderManipUtils.setContentBody(outRequest, session.toSdpString().getBytes());
		logger.logMethodExit("MediaUtils.createSDPOffer( )");
		return true;
	}

	/**
	 * Receives SDP answers and passes them to the media handler.
	 * 
	 * @param inResponse
	 *            The response that contains an SDP answer.
	 * @param sdpHandler
	 *            The handler that parses and adds SDPs to the messages.
	 * @param mediaHandler
	 *            The object that handles media functionality.
	 * @param p2pEngine
	 *            The P2P engine used for NAT hole punching
	 * @param config
	 *            The application configuration
	 * @param cb
	 *            The callback object
	 * @return True if the operation was successful, false otherwise.
	 */
	public static boolean receiveSdpAnswer(
			SipResponse inResponse, SdpHandler sdpHandler,
			MediaHandler mediaHandler, P2PEngine p2pEngine, ConfigData config, ConnCheckListener cb) {
			// Create a SessionDescription Object to hold the SDP
			SessionDescription session = null;
			try {
				session = sdpHandler.parseSessionDescription((SipMessage) inResponse);
			} catch (SdpException sdpPE) {
				MediaUtils
						.logMediaEvent(
								"MediaUtils.receiveSDPAnswer( ): A SDPParseException was caught: "
										+ sdpPE.toString());
				return false;
			}
			// Get the SIP call-id. This should be used in this operation.
			String callId = SipHeaderManipUtils.getCallId((SipMessage) inResponse);
			if (!validateMedia(session)) {
				return false;
			}
			try {
				// The answer is only handed to the media handler; the response body is not
				// modified.
				if(config.getBooleanProperty("useICE"))
					mediaHandler.handleSDPAnswer(callId, p2pEngine,
							config, session, cb, inResponse);
				else
				   	mediaHandler.handleNonICESDPAnswer(callId, p2pEngine, config,
				   			session, cb, inResponse);	
				} catch (MediaException me) {
				return false;
		}
		return true;
		
	}

	/**
	 * Validates a message by checking for multiple media streams. This is not
	 * supported at the moment.
	 * 
	 * @param session The SDP to check
	 * @return True if the SDP is ok, else false
	 */
	@SuppressWarnings("unchecked")
	private static boolean validateMedia(SessionDescription session) {
		final Log logger = Log.create("MediaUtils");

		// Every pair is compared, ignoring case, so "audio" and "AUDIO" count as duplicates. An
		// empty list is valid.
		Vector<MediaDescription> descriptions = session.getMediaDescriptions();
		for (int i = 0; i < descriptions.size(); i++) {
			String media = descriptions.elementAt(i).getMedia().getMediaType();
			for (int j = i + 1; j < descriptions.size(); j++) {
				if (media.equalsIgnoreCase(descriptions.elementAt(j).getMedia()
						.getMediaType())) {
					logger
							.error("MediaUtils.isValid( ): The SDP constains two media "
									+ "streams with identical media types. This is not supported "
									+ "at the moment. Media type: " + media);
					return false;
				}

			}
		}
		return true;

	}

	/**
	 * Logs the message with the MediaUtils log.
	 * 
	 * @param message
	 *            The message to print.
	 */
	public static void logMediaEvent(String message) {
		final Log logger = Log.create("MediaUtils");

		// The same text goes to both the debug log and the message log at level 1.
		logger.log(message, 1);
		logger.logMessage(message, 1);
	}

}
