package com.ericsson.media;

import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.jiam.sdp.MediaDescription;
import com.ericsson.jiam.sdp.MediaSection;
import com.ericsson.jiam.sdp.SdpAttribute;
import com.ericsson.jiam.sdp.SessionDescription;
import com.ericsson.jiam.sdp.SessionHeader;
import com.ericsson.jiam.transport.SipResponse;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.io.IceAgent;
import com.ericsson.p2psip.io.LocalSocket;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Owns the per-call media streams, keyed by Call-ID, and one shared repeating send timer guarded
 * by lock.
 */
public class MediaHandler {

	Logger logger;
	private SdpHandler sdpHelper;
	private static final int PAYLOAD_SIZE = 32;
	private static final int TIMER_DELAY_MS = 20;
    private static final String MEDIA_AUDIO = "audio";
    private static final String RTP_PROFILE = "RTP/AVP";
    private ScheduledTask sendTimer;
    
	/**
	 * Maps Call-ID to MediaStream; a second stream for the same Call-ID replaces the first.
	 */
	Hashtable streams;
	/**
	 * Guards closed and the rescheduling of sendTimer, so closeAll and a firing timer cannot race.
	 */
	Object lock = new Object();
	boolean closed = false;

	public MediaHandler() {
		streams = new Hashtable();
		sdpHelper = new SdpHandler();
	    logger = Logger.getLogger("MediaHandler");
	}

	/**
	 * Points the existing stream at the answer's address and port, then starts sending. Requires a
	 * stream registered earlier for callId.
	 */
	public void handleNonICESDPAnswer(
			String callId,
			P2PEngine engine,
			ConfigData config,
			SessionDescription answer,
			ConnCheckListener listener, 
			SipResponse responseSL) throws MediaException
	{
		// TODO: Send traffic from several streams.
		// From now, we have only one stream
		int streamNo = 1;
		
		/**
		 * Retrieve all media sections from the SDP answer
		 */
		Vector mediaSections = answer.getMediaSections( );
		
		// Exactly one media section is accepted; zero sections also fail here despite the message.
		if( mediaSections.size()!= streamNo )
			throw new MediaException( "MediaHandler.handleNonICESDPAnswer( ): "
					+ "Too many media streams in SDP answer: " + mediaSections.size() );
		
		/**
		 * Process all media sections one-by-one
		 */
		MediaSection currentMS;		// Media section under handling
		String mediaType; 				// Media type of stream

		//The IP-address of the answer
		IPEndpoint remoteDataLocation = answer.getHeader().getConnection().getAddress();
		
		for( int i = 0; i < mediaSections.size( ); i ++ ) {
			
			/**
			 * Retrieve the current media section
			 */
			currentMS = (MediaSection) answer.getMediaSections().elementAt( i );

			/**
			 * Retrieve the media type, currently audio
			 */
		    mediaType = currentMS.getDescription().getMediaType();

		    logger.debug( "MediaHandler.handleNonICESDPAnswer( ): processing " 
			    	+ "stream " + (i+1) + "/" + mediaSections.size( ) 
			    	+ " (" + mediaType + ")" ); 

			//Set the remote address of the stream
			MediaStream mediaStream = (MediaStream) streams.get(callId);
			// No null check here, unlike handleSDPAnswer: an unknown callId throws
			// NullPointerException.
			mediaStream.setEndpoint(new IPEndpoint(remoteDataLocation.getIpAddress(), currentMS.getPort()));
		}
		
        // Scheduling under lock keeps closeAll from missing a timer created at the same moment.
        synchronized (lock) {
			//Start the media sending
			startSendMediaTimer();
		}
	}
	
	/**
	 * ICE variant: loads the remote candidates into the stream and runs the checks on a worker
	 * thread, which starts sending only on success.
	 */
	public void handleSDPAnswer( 
			String callId,
			P2PEngine engine,
			ConfigData config,
			SessionDescription answer,
			ConnCheckListener listener, 
			SipResponse responseSL ) throws MediaException {
	
		// TODO: Send traffic from several streams.
		// From now, we have only one stream
		int streamNo = 1;
		
		/**
		 * Retrieve all media sections from the SDP answer
		 */
		Vector mediaSections = answer.getMediaSections( );
		
		if( mediaSections.size()!= streamNo )
			throw new MediaException( "MediaHandler.handleSDPAnswer( ): "
					+ "Too many media streams in SDP answer: " + mediaSections.size() );
		
		/**
		 * Process all media sections one-by-one
		 */
		MediaSection currentMS;		// Media section under handling
		String mediaType; 			// Media type of stream

		for( int i = 0; i < mediaSections.size( ); i ++ ) {

			/**
			 * Retrieve the current media section
			 */
			currentMS = (MediaSection) answer.getMediaSections().elementAt( i );

			/**
			 * Retrieve the media type, currently audio
			 */
		    mediaType = currentMS.getDescription().getMediaType();

		    logger.debug( "MediaHandler.handleSDPAnswer( ): processing " 
			    	+ "stream " + (i+1) + "/" + mediaSections.size( ) 
			    	+ " (" + mediaType + ")" ); 

		    // Get the current media stream
			MediaStream mediaStream = (MediaStream) streams.get(callId);
			if(mediaStream == null) {
				throw new MediaException( "MediaHandler.handleSDPAnswer( )"
	    			+ "Could not find a stream for Call-ID: " + callId);
			}
		    
			// Extract and set the remote candidates in the stream
			Vector remoteCandidates = MediaProxy.collectDescriptors( currentMS.getCandidates( ) );
			mediaStream.setPairs(remoteCandidates);
			
			// Get the connection for the current media stream
			RtpIceConnection rtpConnection = (RtpIceConnection) mediaStream.getConnection();
			// Checks run asynchronously; the result reaches listener together with responseSL.
			new ConnCheckWorker(
					this,
					callId,
					mediaStream.getPairs(),
					rtpConnection,
					listener,
					responseSL,
					mediaType).start();
		}
	}
	
	/**
	 * Builds a non-ICE answer with a single audio line on the stream's local port, registers the
	 * stream and starts sending at once.
	 */
	public SessionDescription
	handleNonICESDPOffer(
			String callId,
			P2PEngine engine,
			ConfigData config,
			SessionDescription sdpOffer,
			SessionHeader answerSL,
			ConnCheckListener listener) throws MediaException
	{
		if( sdpOffer == null )
			throw new IllegalArgumentException( "MediaHandler.handleNonICESDPOffer( ): "
					+ "The argument sdpOffer is NULL!" );
		
		if( answerSL == null )
			throw new IllegalArgumentException( "MediaHandler.handleNonICESDPOffer( ): "
					+ "The argument answerSL is NULL!" );
			
        // Clearing closed lets the timer reschedule itself again after an earlier closeAll.
        synchronized (lock) {
        	this.closed = false;
        }

		// TODO: Send traffic from several streams.
		// From now, we have only one stream
		int streamNo = 1;
		
		/**
		 * Retrieve all media sections from the SDP offer
		 */
		Vector mediaSections = sdpOffer.getMediaSections( );
		
		// Exactly one media section is accepted; zero sections also fail here despite the message.
		if( mediaSections.size()!= streamNo )
			throw new MediaException( "MediaHandler.handleNonICESDPOffer( ): "
					+ "Too many media streams in offer: " + mediaSections.size() );
		
		/**
		 * Process all media sections one-by-one
		 */
		MediaSection 		currentMS;		// Media section under handling
		String 				mediaType; 				// Media type of stream
		
		//The IP-address of the offer
		IPEndpoint remoteDataLocation = sdpOffer.getHeader().getConnection().getAddress();
		
		Vector<MediaSection> mediaSectionsAnswer = new Vector<MediaSection>();
		
		for( int i = 0; i < mediaSections.size( ); i ++ ) {
			
			/**
			 * Retrieve the current media section
			 */
			currentMS = (MediaSection) sdpOffer.getMediaSections().elementAt( i );

			/**
			 * Retrieve the media type, currently audio
			 */
		    mediaType = currentMS.getDescription().getMediaType();

		    logger.debug( "MediaHandler.handleNonICESDPOffer( ): processing " 
			    	+ "stream " + (i+1) + "/" + mediaSections.size( ) 
			    	+ " (" + mediaType + ")" ); 
		    
		    IPEndpoint remoteEndpoint = new IPEndpoint(remoteDataLocation.getIpAddress(), currentMS.getPort());
			MediaStream mediaStream = new MediaStream(callId, config, mediaType, remoteEndpoint);
			
			//Determine the local port for the stream
			LocalSocket rtpTransport = (LocalSocket) ((RtpUdpConnection) mediaStream.getConnection()).getTransport();
			// Stays -1 when the port cannot be read, and that value then goes into the answer's
			// media line.
			int localPort = -1;
			try{ 
				localPort = rtpTransport.getLocalPort();
			}
			catch (IOException e) {
				logger.error("MediaHandler.handleNonICESDPOffer( ): An IOException was caught: " + e.toString());
			}
			
			Vector formats = new Vector();
			// Only payload format 3 is offered, whatever the offer lists.
			formats.addElement(new Integer(3)); 

			MediaSection tempAnswerSL = new MediaSection();
			MediaDescription answer = new MediaDescription(MEDIA_AUDIO,
					localPort,
					1,
					RTP_PROFILE, 
					formats);
			tempAnswerSL.setDescription(answer);
			tempAnswerSL.addAttribute(new SdpAttribute('a', "sendrecv"));
			
			//Save the stream for further use when handling the media. 
			/**
			 * NOTE: Fixed here that the callId is used as the stream identifier.
			 */
			streams.put(callId, mediaStream);
	
			//Add the media section to the vector
			mediaSectionsAnswer.addElement(tempAnswerSL);
		}

		//Replace IP-address with the local IP-address
		answerSL.setAddress(config.getLocalIP().getIpAddress());

		// Sending starts before the answer is returned, without waiting for any check.
		synchronized (lock) {
			//Start the media sending
			startSendMediaTimer();
		}
		
		return new SessionDescription(answerSL, mediaSectionsAnswer);
	}
	
	/**
	 * ICE variant of the offer handler; the answer carries port 0 in its media line and the
	 * agent's candidates as attributes.
	 */
	public SessionDescription
	handleSDPOffer(
			String callId, 
			P2PEngine engine,
			ConfigData config,
			boolean proxied,
			SessionDescription sdpOffer, 
			SessionHeader answerSL,
			ConnCheckListener listener) throws MediaException
	{
		if( sdpOffer == null )
			throw new IllegalArgumentException( "MediaHandler.handleSDPOffer( ): "
					+ "The argument sdpOffer is NULL!" );
		
		if( answerSL == null )
			throw new IllegalArgumentException( "MediaHandler.handleSDPOffer( ): "
					+ "The argument answerSL is NULL!" );
			
        synchronized (lock) {
        	this.closed = false;
        }

		// A null endpoint aborts before any stream is made, so nothing is registered.
		IPEndpoint turnServer = engine.getPeerEndpoint();
		if (turnServer == null) {
			throw new NullPointerException(
					"MediaHandler.handleSDPOffer( ): " +
					"A NULL TURN server was returned!");
		}
		Vector turnPeers = engine.getPeers();

		// TODO: Send traffic from several streams.
		// From now, we have only one stream
		int streamNo = 1;
		
		/**
		 * Retrieve all media sections from the SDP offer
		 */
		Vector mediaSections = sdpOffer.getMediaSections( );
		
		// Exactly one media section is accepted; zero sections also fail here despite the message.
		if( mediaSections.size()!= streamNo )
			throw new MediaException( "MediaHandler.handleSDPOffer( ): "
					+ "Too many media streams in offer: " + mediaSections.size() );
		
		/**
		 * Process all media sections one-by-one
		 */
		MediaSection 		currentMS;		// Media section under handling
		MediaSection 		answerMS;		// Answer media section
		String 				mediaType; 		// Media type of stream

		
		Vector<MediaSection> mediaSectionsAnswer = new Vector<MediaSection>();
		
		for( int i = 0; i < mediaSections.size( ); i ++ ) {
			
			/**
			 * Retrieve the current media section
			 */
			currentMS = (MediaSection) sdpOffer.getMediaSections().elementAt( i );

			/**
			 * Retrieve the media type, currently audio
			 */
		    mediaType = currentMS.getDescription().getMediaType();

		    logger.debug( "MediaHandler.handleSDPOffer( ): processing " 
			    	+ "stream " + (i+1) + "/" + mediaSections.size( ) 
			    	+ " (" + mediaType + ")" ); 
		    
			// Registered below under callId, replacing any earlier stream for that call.
			MediaStream mediaStream = new MediaStream(callId, turnPeers, turnServer, proxied, config, mediaType);
			
			// Extract and set the remote candidates in the stream
			Vector remoteCandidates = MediaProxy.collectDescriptors( currentMS.getCandidates( ) );
			mediaStream.setPairs(remoteCandidates);
			
			// Get the connection and ICE agent for the current media stream
			RtpIceConnection rtpConnection = (RtpIceConnection) mediaStream.getConnection();
			IceAgent agent = (IceAgent) rtpConnection.getTransport();
			
			// Create a corresponding new media line in the answer (SDP)
			Vector formats = new Vector();
			
			formats.addElement(new Integer(3));  //TODO: Add support from all formats
			
			answerMS = new MediaSection();
			MediaDescription answer = new MediaDescription(MEDIA_AUDIO,
						0,
						1,
						RTP_PROFILE, 
						formats);
			answerMS.setDescription(answer);
			answerMS.addAttribute(new SdpAttribute('a', "sendrecv"));
			
			//Add the candidate to the configuration and answer
			sdpHelper.addCandidates(agent, answerMS, answerSL, true);

			//TODO: check if there's a stream already in the hashtable with the same ID!!!!
			//Save the stream for further use when handling the media. 
			/**
			 * NOTE: Fixed here that the callId is used as the stream identifier.
			 */
			streams.put(callId, mediaStream);
			
			//Analyze the agent and verify the connectivity with the received candidates
			(new ConnCheckWorker(
					this,
					callId,
					mediaStream.getPairs(),
					rtpConnection,
					listener,
					null,
					mediaType)).start();

			//Add the media section to the vector
			mediaSectionsAnswer.addElement(answerMS);
		}
		
		return new SessionDescription(answerSL, mediaSectionsAnswer);
	}
	
	/**
	 * Creates a non-ICE offer for a new call: one audio line on the local port, with the session
	 * address set to the local IP.
	 */
	public SessionDescription createNonICEMediaStream( 
			String callId,
			P2PEngine engine,
			ConfigData config,
			SessionHeader sessionLevelDesc) {
		
		if( sessionLevelDesc == null )
			throw new IllegalArgumentException( "MediaHandler.createMediaStream( ): "
					+ "The argument sessionLevelDesc is NULL!" );
			
        synchronized (lock) {
        	this.closed = false;
        }
        
        logger.enter("MediaHandler.createNonICEMediaStream( )");
	
		// Create a corresponding new media line in the answer (SDP)
		Vector formats = new Vector();
		
		formats.addElement(new Integer(3));  //TODO: Add support from all formats
		
		Vector<MediaSection> mediaSectionsAnswer = new Vector<MediaSection>();
		
		MediaStream mediaStream = new MediaStream(callId, config, MEDIA_AUDIO, null);
		LocalSocket socket = (LocalSocket) mediaStream.getConnection().getTransport();
		
		MediaSection answerSL = new MediaSection();
		// Stays -1 if the port lookup fails; the offer is still returned with that value.
		int port = -1;
		try {
			port = socket.getLocalPort();
		} catch (IOException e) {
			logger.error("MediaHAndler.createNonICEMediaStream( ): An IOException was caught: " + e.toString());
		}
		MediaDescription answer = new MediaDescription(MEDIA_AUDIO,
					port,
					1,
					RTP_PROFILE, 
					formats);
		answerSL.setDescription(answer);
		answerSL.addAttribute(new SdpAttribute('a', "sendrecv"));

		//TODO: check if there's a stream already in the hashtable with the same ID!!!!
		//Save the stream for further use when handling the media. 
		/**
		 * NOTE: Fixed here that the callId is used as the stream identifier.
		 */
		streams.put(callId, mediaStream);

		//Add the media section to the vector
		mediaSectionsAnswer.addElement(answerSL);
		
		//Replace IP-address with local IP-address
		sessionLevelDesc.setAddress(config.getLocalIP().getIpAddress());
		
		logger.exit("MediaHandler.createMediaStream( )");
		/**
		 * Create and return the SDP description
		 */
		return new SessionDescription(sessionLevelDesc, mediaSectionsAnswer);
	}

	/**
	 * Creates an ICE offer: port 0 in the media line, with candidates gathered from the stream's
	 * agent.
	 */
	public SessionDescription createMediaStream( 
			String callId,
			P2PEngine engine,
			ConfigData config,
			boolean proxied,
			SessionHeader sessionLevelDesc) {
		
		if( sessionLevelDesc == null )
			throw new IllegalArgumentException( "MediaHandler.createMediaStream( ): "
					+ "The argument sessionLevelDesc is NULL!" );
			
        synchronized (lock) {
        	this.closed = false;
        }
        
        logger.enter("MediaHandler.createMediaStream( )");
		IPEndpoint turnServer = engine.getPeerEndpoint();
		if (turnServer == null) {
			throw new NullPointerException(
					"MediaHandler.createMediaStream( ): " +
					"A NULL TURN server was returned!");
		}
		Vector turnPeers = engine.getPeers();
	
		// Create a corresponding new media line in the answer (SDP)
		Vector formats = new Vector();
		
		formats.addElement(new Integer(3));  //TODO: Add support from all formats
		
		Vector<MediaSection> mediaSectionsAnswer = new Vector<MediaSection>();
		
		MediaStream mediaStream = new MediaStream(callId, turnPeers, turnServer, proxied, config, MEDIA_AUDIO);
		IceAgent agent = (IceAgent)((RtpIceConnection) mediaStream.getConnection()).getTransport();
		
		MediaSection answerSL = new MediaSection();
		MediaDescription answer = new MediaDescription(MEDIA_AUDIO,
					0,
					1,
					RTP_PROFILE, 
					formats);
		answerSL.setDescription(answer);
		answerSL.addAttribute(new SdpAttribute('a', "sendrecv"));
		
		//Add the candidate to the configuration and answer
		sdpHelper.addCandidates(agent, answerSL, sessionLevelDesc, true);

		//TODO: check if there's a stream already in the hashtable with the same ID!!!!
		//Save the stream for further use when handling the media. 
		/**
		 * NOTE: Fixed here that the callId is used as the stream identifier.
		 */
		streams.put(callId, mediaStream);

		//Add the media section to the vector
		mediaSectionsAnswer.addElement(answerSL);
		
		logger.exit("MediaHandler.createMediaStream( )");
		/**
		 * Create and return the SDP description
		 */
		return new SessionDescription(sessionLevelDesc, mediaSectionsAnswer);
	}
	
	
	
	/**
	 * Stops the timer first, then closes every stream. Streams stay in the table, so a later timer
	 * run would still find them.
	 */
	public void closeAll( ) {
		
		logger.enter("MediaHandler.closeAll()");
		
		synchronized( this.lock ) {
			// Set before cancelling so that a run already in progress does not reschedule.
			this.closed = true;
			if( this.sendTimer != null ) {
				logger.debug( "MediaHandler.closeAll( ): Canceling the 'send media' timer." );
				this.sendTimer.cancel();
			}
		}
			
		MediaStream ms;
		Enumeration e = this.streams.elements();
		while (e.hasMoreElements()) {
			ms = (MediaStream) e.nextElement();
			try {
				ms.close( );
			} catch (IOException ioe) {
				logger.error( "MediaHandler.closeAll( ): An IOException was caught: " + ioe.toString() );
			}
		}
		
		logger.exit("MediaHandler.closeAll()");
		
	}
	
	/**
	 * One-shot schedule; each run reschedules itself while not closed, giving a send every 20 ms.
	 * Callers hold lock. Every call cancels and replaces sendTimer, so only one timer runs and the
	 * handle that closeAll cancels is always the newest one.
	 */
	public void startSendMediaTimer() {
		if( this.sendTimer != null ) {
			this.sendTimer.cancel();
		}
		//Start sending keepalives towards the bindings in the streams
		this.sendTimer = new SendMediaTimer( this );
		
		// Start the timer to fire after TIMER_DELAY_MS ms
		try {
			logger.debug(
					"MediaHandler.startSendMediaTimer( ): "
					+ "Starting the timer. Delay: " + TIMER_DELAY_MS + "ms." );
			(new Clock()).schedule(sendTimer, TIMER_DELAY_MS);
		} catch (Exception e) {
			logger.error(
					"MediaHandler.startSendMediaTimer( ): "
					+ "An exception was caught: "
					+ e.toString() );
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing if no stream is registered for callId.
	 */
	public void setPayloadSender(String callId, PayloadSender sender) {
		MediaStream ms = (MediaStream) streams.get(callId); 
		if(ms != null) {
			ms.setListener(sender);
		}
	}

}
