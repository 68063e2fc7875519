package com.ericsson.media;

import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.jiam.sdp.CandidateAttr;
import com.ericsson.jiam.sdp.SessionDescription;
import com.ericsson.jiam.sdp.SessionHeader;
import com.ericsson.jiam.sdp.MediaSection;
import com.ericsson.jiam.transport.SipResponse;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.io.IceAgent;
import com.ericsson.p2psip.io.LocalSocket;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Relays media between a local side and a public ICE side, keeping a list of ProxiedStreams per
 * Call-ID.
 */
public class MediaProxy {

	Hashtable streams;
	private SdpHandler sdpHelper;
	private Logger logger;

	public MediaProxy() {
		streams = new Hashtable();
		sdpHelper = new SdpHandler();
	    logger = Logger.getLogger("MediaProxy");
	}

	/**
	 * Rewrites the answer in place so the local side sends to this proxy: its address once in the
	 * header and its local port in each media line.
	 */
	public SessionDescription
	addStreamTowardsLocalSide(
			String callId,
			P2PEngine engine,
			ConfigData config,
			boolean isControllingAgent,
			SessionDescription answer) throws MediaException
	{
		IPEndpoint turnServer = engine.getPeerEndpoint();
		Vector turnPeers = engine.getPeers();
		Vector<MediaSection> mediaSections = answer.getMediaSections( );
		Vector<ProxiedStream> callStreams = new Vector<ProxiedStream>();
		
		/**
		 * Process all media sections one-by-one
		 */
		MediaSection currentMS;		// Media section under handling
		String mediaType; 				// Media type of stream
		for( int i = 0; i < mediaSections.size( ); i ++ ) {
			/**
			 * Retrieve the current media section
			 */
			currentMS = (MediaSection) answer.getMediaSections().elementAt( i );

			/**
			 * Retrieve the media type, currently audio
			 */
		    mediaType = currentMS.getDescription().getMediaType();

		    logger.debug( "MediaProxy.addStreamTowardsLocalSide( ): processing " 
			    	+ "stream " + (i+1) + "/" + mediaSections.size( ) 
			    	+ " (" + mediaType + ")" ); 

			ProxiedStream stream = new ProxiedStream(callId,
					turnPeers,
					turnServer,
					isControllingAgent,
					config,
					mediaType);
			stream.setCandidatePairs(collectDescriptors(currentMS.getCandidates()));
			
			// Get the lowest level of the connection, the local socket
			LocalSocket udpStream = (LocalSocket) stream.getUdpConnection().getTransport();
			
			// Determine the remote endpoint (proxy on local side) and its port
			// The address (equal to all media sessions) should only be set once
			String remoteAddress = null;
			int remotePort = 0;
			try {
				remoteAddress = udpStream.getRemoteAddress();
				remotePort = udpStream.getLocalPort();
			} catch (IOException e) {
				throw new MediaException( "MediaProxy.addStreamTowardsLocalSide( "
						+ "): An IOException was caught: " + e.toString() );
			}
			// The header address is shared by all media sections, so only the first stream sets
			// it.
			if(i == 0) 
				answer.getHeader().setAddress(remoteAddress);
			
			// Set the port at the corresponding place in the media section in the answer
			currentMS.setPort(remotePort);
			
			callStreams.addElement(stream);
		}
		// Replaces any earlier list of streams for callId.
		streams.put(callId, callStreams);
		return answer;
	}

	/**
	 * Converts each CandidateAttr into an ICE candidate, keeping order; an empty input gives an
	 * empty list.
	 */
	public static Vector collectDescriptors(Vector candidates) {
		Vector candidatePairs = new Vector();
		for(int i=0; i < candidates.size(); i++) {
			CandidateAttr attr = (CandidateAttr) candidates.elementAt(i);
			candidatePairs.addElement(attr.toIceCandidate());
		}
		return candidatePairs;
	}

	/**
	 * Records where the offerer receives media and adds this proxy's ICE candidates to each offer
	 * media line, changing the offer in place.
	 */
	public SessionDescription
	addStreamTowardsPublicSide(
			String callId,
			P2PEngine engine,
			ConfigData config,
			boolean isControllingAgent,
			SessionDescription offer) {
		IPEndpoint turnServer = engine.getPeerEndpoint();
		Vector turnPeers = engine.getPeers();
		Vector<ProxiedStream> callStreams = new Vector<ProxiedStream>();
		
		Vector<MediaSection> mediaSections = offer.getMediaSections( );
		
		/**
		 * Process all media sections one-by-one
		 */
		MediaSection currentMS;		// Media section under handling
		String mediaType; 				// Media type of stream
		ProxiedStream stream;

		for( int i = 0; i < mediaSections.size( ); i ++ ) {
			
			/**
			 * Retrieve the current media section
			 */
			currentMS = (MediaSection) mediaSections.elementAt(i);

			/**
			 * Retrieve the media type, currently audio
			 */
		    mediaType = currentMS.getDescription().getMediaType();

		    logger.debug( "MediaProxy.addStreamTowardsPublicSide( ): processing " 
			    	+ "stream " + (i+1) + "/" + mediaSections.size( ) 
			    	+ " (" + mediaType + ")" ); 

			stream = new ProxiedStream(callId,
					turnPeers,
					turnServer,
					isControllingAgent,
					config,
					mediaType);
			
			IceAgent agent = (IceAgent) stream.getIceConnection().getTransport();
			
			// Determine the remote endpoint (proxy on local side) and its port
			SessionHeader sessionLevelAttributes = offer.getHeader();
			// Copied so that setting the port does not change the header's endpoint.
			IPEndpoint remoteDataLocation = new IPEndpoint(sessionLevelAttributes.getConnection().getAddress());
			remoteDataLocation.setPort(currentMS.getPort());
			// Set the remote endpoint of the stream
			stream.setRemoteEndpoint(remoteDataLocation);
			// Put the candidate in the input SDP
			sdpHelper.addCandidates(agent, currentMS, sessionLevelAttributes, false);
			callStreams.addElement(stream);
			
		}
		streams.put(callId, callStreams);
		return offer;
	}

	/**
	 * Loads the answer's candidates, points the answer at the proxy's local socket and starts ICE
	 * checks for every section.
	 */
	public SessionDescription actionsOnAnswerFromPublicSide(
			String callId,
			P2PEngine engine,
			ConfigData config,
			SessionDescription answer,
			ConnCheckListener listener,
			SipResponse sipResp) throws MediaException {
		Vector<MediaSection> mediaSections = answer.getMediaSections( );
		
		/**
		 * Process all media sections one-by-one
		 */
		MediaSection currentMS;		// Media section under handling
		String mediaType; 				// Media type of stream
		for( int i = 0; i < mediaSections.size( ); i ++ ) {
			
			/**
			 * Retrieve the current media section
			 */
			currentMS = (MediaSection) answer.getMediaSections().elementAt( i );

			/**
			 * Retrieve the media type, currently audio
			 */
		    mediaType = currentMS.getDescription().getMediaType();

		    logger.debug( "MediaProxy.actionsOnAnswerFromPublicSide( ): processing " 
			    	+ "stream " + (i+1) + "/" + mediaSections.size( ) 
			    	+ " (" + mediaType + ")" ); 

			ProxiedStream stream = findStream(callId, mediaType);

			//If the Proxied Stream is NULL, throw exception, since the Call-ID could not be found in the hashtable
			if(stream == null) {
			    	throw new MediaException( "MediaProxy.actionsOnAnswerFromPublicSide( "
		    			+ "): Could not find a stream for Call-ID: " + callId);
			}
			
			//Get the session members of the SDP
			SessionHeader sessionLevelDescription = answer.getHeader();
	
			//Decode the candidates in the response and save in the stream
			stream.setCandidatePairs(MediaProxy.collectDescriptors(currentMS.getCandidates()));
			
			// Get the lowest level of the connection, the local socket
			LocalSocket udpStream = (LocalSocket) stream.getUdpConnection().getTransport();
			
			// Determine the remote endpoint (proxy on local side) and its port
			// The address (equal to all media sessions) should only be set once
			String remoteAddress = null;
			int remotePort = 0;
			
			try {
				remoteAddress = udpStream.getRemoteAddress();
				remotePort = udpStream.getLocalPort();
			} catch (IOException e) {
				throw new MediaException( "MediaProxy.actionsOnAnswerFromPublicSide( "
						+ "): An IOException was caught: " + e.toString() );
			}
			
			// 1. Set the address at the corresponding place in the session section in the answer
			sessionLevelDescription.setAddress(remoteAddress);
			
	    	// 2. Set the port at the corresponding place in the media section in the answer
			currentMS.setPort(remotePort);
			
			// Verify the connectivity with the decoded candidates
			(new RtpIceCheckWorker(this, callId, stream.getCandidatePairs(), stream.getIceConnection(), listener, sipResp, mediaType)).start();
		}
		return answer;
	}

	/**
	 * Records the local side's endpoint, adds the proxy's candidates to the answer and starts
	 * checks with the candidate pairs stored earlier.
	 */
	public SessionDescription actionsOnAnswerFromLocalSide(
			String callId,
			P2PEngine engine,
			ConfigData config,
			SessionDescription answer,
			ConnCheckListener listener,
			SipResponse sipResp) throws MediaException {
		Vector<MediaSection> mediaSections = answer.getMediaSections( );
		
		/**
		 * Process all media sections one-by-one
		 */
		MediaSection currentMS;		// Media section under handling
		String mediaType; 				// Media type of stream
		for( int i = 0; i < mediaSections.size( ); i ++ ) {
			
			/**
			 * Retrieve the current media section
			 */
			currentMS = (MediaSection) answer.getMediaSections().elementAt( i );

			/**
			 * Retrieve the media type, currently audio
			 */
		    mediaType = currentMS.getDescription().getMediaType();

		    logger.debug("MediaProxy.actionsOnAnswerFromLocalSide( ): "
					+ "processing " 
			    	+ "stream " + (i+1) + "/" + mediaSections.size( ) 
			    	+ " (" + mediaType + ")" ); 

			ProxiedStream stream = findStream(callId, mediaType);
	    	
			//If the Proxied Stream is NULL, throw exception, since the Call-ID could not be found in the hashtable
			if(stream == null) {
			    	throw new MediaException( "MediaProxy.actionsOnAnswerFromLocalSide( "
		    			+ "): Could not find a stream for Call-ID: " + callId);
			}
			
			// Get the connection and agent for the current media stream
			RtpIceConnection rtpConnection = stream.getIceConnection();
			IceAgent agent = (IceAgent) rtpConnection.getTransport();
			
			//Add the candidate to the configuration and answer
			SessionHeader sl = answer.getHeader();
	
			// Extract the remote endpoint (from the public side) and set the port
			IPEndpoint remoteDataLocation = new IPEndpoint(sl.getConnection().getAddress());
			remoteDataLocation.setPort(currentMS.getPort());
			
			// This corresponds to the remote endpoint
			stream.setRemoteEndpoint(remoteDataLocation);
			
			sdpHelper.addCandidates(agent, currentMS, sl, false);
			// Verify the connectivity with the decoded candidates
			(new RtpIceCheckWorker(this, callId, stream.getCandidatePairs(), rtpConnection, listener, sipResp, mediaType)).start();
		}
		
		return answer;
	}
	
	/**
	 * Returns null when no streams are registered for callId or when no stream matches.
	 */
	public ProxiedStream findStream(String callId, String media) {
		Vector callStreams = (Vector) streams.get(callId);
		ProxiedStream stream;
		
		// No streams registered for this call
		if(callStreams == null) {
			return null;
		}
		
		for(int i=0; i<callStreams.size(); i++) {
			stream = (ProxiedStream) callStreams.elementAt(i);
			// The match compares the stream's Call-ID, not its media type, with the media
			// argument, ignoring case.
			if(stream.getCallId().equalsIgnoreCase(media)) {
				return stream;
			}
		}
		return null;
	}
}
