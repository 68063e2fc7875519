/*
 * Works with the SDP bodies of SIP messages. A body counts as SDP only if it is non-null and its
 * Content-Type value contains "application/sdp", and parseSdp, isSdpMessage and the two handle
 * methods all apply that check first. addCandidates writes every local ICE candidate into a
 * session description and picks a default candidate whose address and port become the connection
 * address and the media port. The handle methods parse a body and store the re-encoded SDP as a
 * message body, logging and raising an alarm on a parse failure.
 */
package com.ericsson.media;

import com.ericsson.jiam.sdp.CandidateAttr;
import com.ericsson.jiam.sdp.MediaDescription;
import com.ericsson.jiam.sdp.SdpMessage;
import com.ericsson.jiam.sdp.SdpParseException;
import com.ericsson.jiam.sdp.SdpParser;
import com.ericsson.jiam.sdp.SessionDescription;
import com.ericsson.jiam.transport.SipMessage;
import com.ericsson.jiam.transport.SipRequest;
import com.ericsson.jiam.transport.SipResponse;
import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.jiam.transport.header.ContentTypeHeader;
import com.ericsson.p2psip.ice.Candidate;
import com.ericsson.p2psip.io.IceSocket;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.selrivex.ice.TransportAddress;

import java.util.Vector;

/*
 * Handles an incoming SDP message. 
 * 
 */
public class SdpHandler {

	private Logger log;

	public SdpHandler() {
		this.log = Logger.getLogger(this.toString());
	}

	/**
	 * Returns null when the body is not SDP, while parse errors propagate as SdpParseException.
	 */
	public SdpMessage parseSdp(
			SipMessage msg) throws SdpParseException {
		
		if (checkSdpContentType(msg) == false )
			return null;
		
		SdpParser parser = new SdpParser();

		return parser.parse(msg
				.getBody());
	}

	public void addCandidates(
			IceSocket agent, SessionDescription sdp,
			MediaDescription media, boolean modifyAddress) {

		log.enter("SDPHandler.addCandidates( )");
		
		/*
		 * Obtain the list of local candidates
		 */
		Vector candidates = agent.getLocalCandidates();
		// Peer-reflexive candidates (type 2) are added to the description but not counted.
		int hostCnt = 0;
		int reflexiveCnt = 0;
		int relayedCnt = 0;
		
		for (int i = 0; i < candidates.size(); i++) {
			Candidate cand = (Candidate) candidates.elementAt(i);
			int foo = cand.getType();
			int bar = cand.getType();

			CandidateAttr candAttr = new CandidateAttr(cand);
		    sdp.addCandidate(candAttr);
		    
		    // Candidate types: 0 host, 1 server reflexive, 2 peer reflexive, 3 relayed
		    if (cand.getType() == 0)
		    	hostCnt++;
		    else if (cand.getType() == 1)
		    	reflexiveCnt++;
		    else if (cand.getType() == 3)
		    	relayedCnt++;
		}

		log.info("SDPHandler.addCandidates( ): Added " + hostCnt + " host, "
			+ reflexiveCnt + " reflexive, and " + relayedCnt + " relayed candidates.");

		// Candidates have already been added to sdp by now, so sdp holds them all even when this
		// exception is thrown.
		if (hostCnt == 0) {
			throw new IllegalArgumentException("SDPHandler.addCandidates( ): No host candidates provided as an argument!");
		}

		Candidate defaultCand = null;
		
		// The default is relayed first, then server reflexive with peer reflexive as fallback, and
		// otherwise host. For example, one host and one relayed candidate give the relayed one,
		// while a host alone gives the host.
		if (relayedCnt > 0)
			defaultCand = findCandidateByType(candidates, 3);
		else if (reflexiveCnt > 0) { 
			defaultCand = findCandidateByType(candidates, 1);
			if (defaultCand == null)
				defaultCand = findCandidateByType(candidates, 2);
		} else
			defaultCand = findCandidateByType(candidates, 0);
		

		sdp.setConnectionAddress(defaultCand.getTransportAddress().getAddress());

		if (media != null) {
			media.setPort(defaultCand.getTransportAddress().getPort());
		}

		// This branch dereferences media, so a caller passing true must also pass a non-null media
		// description.
		if (modifyAddress == true) {

			TransportAddress dCand = defaultCand.getTransportAddress();

			media.getConnection().setEndpoint(new IPEndpoint(dCand.getPort(), dCand.getAddress()));
		}

		log.exit("SDPHandler.addCandidates( )");
		
		return;
	}
    
    /**
     * Returns the first candidate in list order with the given type, or null if there is none.
     */
    private Candidate findCandidateByType(Vector candidates, int type) {

    	for (int i = 0; i < candidates.size(); i++) {
    		Candidate cand = (Candidate) candidates.elementAt(i);
    		if (cand.getType() == type)
    			return cand;
    	}

    	return null;
    }

    public boolean isSdpMessage(SipMessage msg) {
    	return checkSdpContentType(msg);
    }
    
	/*
	 * Parses the SDP body of the request and stores the re-encoded
	 * description as the body of the response.
	 */
	public void handleSdp(SipRequest sipMessage, SipRequest response,
			P2PEngine kadEngine) {
		
		
		// Reads the body from the request and writes the re-encoded SDP to response; on a parse
		// failure the response body is left as it was.
		if (checkSdpContentType(sipMessage) == false)
			return;
		
		/*
		 * Parse the message
		 */
		SdpParser parser = new SdpParser();

		try {
			response.setBody(parser.parse(sipMessage
					.getBody()).encode().getBytes());
		}
		catch (SdpParseException e) {
			String str = "SDPHandler.handleSDP( ): A SDPParseException was caught: "
					+ e.toString();
			log.error(str);
			log.alarm(str, 1, toString());
		}
	}

	/**
	 * The test is a substring match, so a value with parameters after "application/sdp" also
	 * passes. A null body, a missing header or a missing header value all give false.
	 */
	private boolean checkSdpContentType(SipMessage sipMessage) {
		
		if (sipMessage.getBody() == null) {
			log.debug("SDPHandler.handleSDP( ): The body of the message is NULL!");
			return false;
		}

		
		ContentTypeHeader ct = (ContentTypeHeader) sipMessage
				.getHeader("Content-Type");
		
		if ((ct != null) && (ct.getValue() != null)) {
			log.debug("SDPHandler.handleSDP( ): Value of the Content-Type header: "
							+ ct.getValue());
			if (ct.getValue().indexOf("application/sdp") >= 0) {
				return true;
			}
			else {
				log.debug("SDPHandler.handleSDP( ): Body is not application/sdp.");
				return false;
			}
		}
		else {
			log.debug("SDPHandler.handleSDP( ): No Content-Type header was found!");
			return false;
		}
	}

	/*
	 * Parses the SDP body of the message and replaces it with the
	 * re-encoded description.
	 */
	public void handleSdpMessage(SipResponse response) {
		
		// Same as handleSdp, but replaces the body of the same message in place.
		if (checkSdpContentType(response) == false)
			return;
		SdpParser parser = new SdpParser();

		try {
			response.setBody(parser.parse(response
					.getBody()).encode().getBytes());
		}
		catch (SdpParseException e) {
			String str = "SDPHandler.handleSDP( ): A SDPParseException was caught: "
					+ e.toString();
			log.error(str);
			log.alarm(str, 1, "SDPHandler");
		}
		
		return;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "SDPHandler";
	}

}
