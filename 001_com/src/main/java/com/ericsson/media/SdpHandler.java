package com.ericsson.media;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sdp.CandidateAttr;
import com.ericsson.jiam.sdp.MediaDescription;
import com.ericsson.jiam.sdp.SDPParseException;
import com.ericsson.jiam.sdp.SdpParser;
import com.ericsson.jiam.sdp.SessionDescription;
import com.ericsson.jiam.sdp.SessionLevel;
import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.p2psip.ice.IceCandidate;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.transport.P2ppIceIO;
import com.ericsson.p2psip.util.IPEndpoint;
import com.selrivex.ice.Address;

import java.util.Vector;

/**
 * Parses, re-serializes and fills in SDP bodies of SIP messages.
 */
public class SdpHandler {

    private Log logger = Log.create(toString());
    public String toString(){
    	return "SDPHandler";
    }

    /**
     * Returns null when the message has no SDP body or no SDP content type.
     */
    public SessionDescription parseSessionDescription(SipMessage sip) throws SDPParseException{
		if (!isSdpMessage(sip)) return null;
		SdpParser parser = new SdpParser();
		return parser.parse(sip.getBody());
    }

    /**
     * Adds all candidates provided by the P2ppIceIo instance
     * to the 'sdp' body as 'candidate' SdpFields.
     * @param ice the P2ppIceIo instance
     * @param sdp the body to which the fields will be added
     */
	public void addCandidates(P2ppIceIO ice, MediaDescription sdp, SessionLevel sessionHeader, boolean udpMode) {
		logger.logMethodEntry("SDPHandler.addCandidates( )");
		IceCandidate c;
		
		// get the candidates and add them to the body;
		// candidate types counted: 0 host, 1 reflexive, 3 relayed
		int host=0, reflexive=0, relayed=0;
		Vector candidates = ice.getCandidates();
		for (int i = 0; i < candidates.size(); i++) {
			c = (IceCandidate) candidates.elementAt(i);
			CandidateAttr candidate;
			if (c.getAddressType() == 1 ||
				c.getAddressType() == 3) {
				candidate = new CandidateAttr(c);
			}
			else {
				candidate = new CandidateAttr(c);
			}
			sdp.addLine(candidate);
			if (c.getAddressType() == 0)	host++;
			else if (c.getAddressType() == 1) reflexive++;
			else if (c.getAddressType() == 3) relayed++;
		}
		logger.info("SDPHandler.addCandidates( ): " + 
				"Added " + host + " host, " + reflexive + " reflexive, " +
				"and " + relayed + " relayed candidates.");
		
		// at least one host candidate needs to be included
		if (host == 0) {
			throw new IllegalArgumentException("SDPHandler.addCandidates( ): " + 
					"No host candidates provided as an argument!");
		}
		
		// Select based on the TURN, STUN, host order 
		IceCandidate selected = null;
		// Preference order is relayed, then reflexive, then host; type 2 is tried only when no
		// type 1 candidate is found, and is not counted.
		if (relayed > 0)
			selected = findCandidate(candidates, 3);
		else if (reflexive > 0) {
			selected = findCandidate(candidates, 1);
			if (selected == null) {
				selected = findCandidate(candidates, 2);				
			}
		} else {
			selected = findCandidate(candidates, 0);
		}
			
		// set the IP address and port
		sdp.setPort(selected.getTransportAddress().getPort());
		if (sessionHeader != null) {
			sessionHeader.setCLineAddress(selected.getTransportAddress().getAddress());
		}
		// In UDP mode sessionHeader must be non-null, because it is used without a check.
		if (udpMode) {
			Address ta = selected.getTransportAddress();
			sessionHeader.getOrigin().setUnicastAddr(
					new IPEndpoint(ta.getAddress(), ta.getPort()));
		}
		logger.logMethodExit("SDPHandler.addCandidates( )");
		return;
	}

	/**
	 * Returns the first candidate of the given type in list order, or null if there is none.
	 */
	private IceCandidate findCandidate(Vector candidates, int type) {
		IceCandidate c;
		for (int i = 0; i < candidates.size(); i++) {
			c = (IceCandidate) candidates.elementAt(i);
			if (c.getAddressType() == type) return c;
		}
		return null;
	}

	/**
	 * Tells whether a given {@link SipMessage} is an SDP body and can thus be parsed.
	 * @param sip
	 * @return true iff the {@link SipMessage} contains a 'application/sdp' Content-Type -header
	 * 		with a non-null body.
	 */
	public boolean isSdpMessage(SipMessage sip) {
		return hasSdpContentType(sip);
	}

	/**
	 * Parses the SDP body of a request and attaches it to another outgoing request.
	 * Does nothing if the request doesn't carry an SDP body.
	 * @param request the request whose SDP body is parsed
	 * @param message the request that receives the SDP body
	 */
	public void writeSdpBody(SipRequest request, SipRequest message, P2PEngine jiam) {
		// The body is parsed and written out again rather than copied as raw bytes; on a parse
		// error the outgoing request is left unchanged.
		if (!hasSdpContentType(request)) return;
		try {
			SdpParser parser = new SdpParser();
			SessionDescription sdp = parser.parse(request.getBody());
			message.setBody(sdp.encode().getBytes());
		} catch (SDPParseException e) {
			String text = "SDPHandler.handleSDP( ): " + 
					"A SDPParseException was caught: " + 
					e.toString();
			logger.error(text);
			logger.logWithContext(text, 1, toString());
		}
	}
	
	/**
	 * @return true iff the message has a body and a Content-Type application/sdp header
	 */
	private boolean hasSdpContentType(SipMessage message) {
		if (message.getBody() == null) {
			logger.debug( "SDPHandler.handleSDP( ): " + 
					"The body of the message is NULL!" );
			return false;
		}
		ContentTypeHeader ctHeader = 
			(ContentTypeHeader) message.getHeader("Content-Type");
		
		if (ctHeader == null || ctHeader.getValue() == null) {
			logger.debug( "SDPHandler.handleSDP( ): " + 
					"No Content-Type header was found!" );
			return false;
		}
		else {
			logger.debug( "SDPHandler.handleSDP( ): " + 
					"Value of the Content-Type header: " + 
					ctHeader.getValue());
			// A substring match, so values with parameters such as a charset still count as SDP.
			if (ctHeader.getValue().indexOf("application/sdp") < 0) {
				logger.debug( "SDPHandler.handleSDP( ): " + 
						"Body is not application/sdp." );
				return false;
			}
		}
		return true;
	}
	/**
	 * Re-serializes the SDP body of an outgoing response. Does nothing if
	 * the response doesn't carry an SDP body.
	 * @param response the response
	 */
	public void attachSdp(SipResponse response) {
		// Replaces the body with its parsed-and-serialized form; on a parse error the response
		// keeps its original body.
		if (!hasSdpContentType(response)) return;
		try {
			SdpParser parser = new SdpParser();
			SessionDescription sdp = parser.parse(response.getBody());
			
			response.setBody(sdp.encode().getBytes());
		} catch (SDPParseException e) {
			String text = "SDPHandler.handleSDP( ): " + 
					"A SDPParseException was caught: " + 
					e.toString();
			logger.error(text);
			logger.logWithContext(text, 1, "SDPHandler");
		}
	}

}
