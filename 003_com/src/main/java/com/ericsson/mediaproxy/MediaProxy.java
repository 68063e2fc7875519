package com.ericsson.mediaproxy;

import com.ericsson.jiam.sdp.CandidateAttr;
import com.ericsson.jiam.sdp.MediaDescription;
import com.ericsson.jiam.sdp.SessionDescription;
import com.ericsson.jiam.sdp.SessionLevel;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.ice.IceCandidate;
import com.ericsson.p2psip.ice.IceCandidatePair;
import com.ericsson.p2psip.io.DatagramSocketIO;
import com.ericsson.p2psip.io.P2ppIceIO;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Relays media for a call between a local side reached over plain UDP and a public side reached
 * through ICE, one ProxiedStream per SDP media description.
 */
public class MediaProxy
{
    /**
     * Maps Call-ID to a Vector of ProxiedStream. A second put for the same Call-ID replaces the
     * earlier Vector, so streams stored before it can no longer be found by getStream.
     */
    private Hashtable proxiedStreams;
    private SDPHandler sdpHandler;
    private P2pSipLogger logger;

    public MediaProxy()
    {
        proxiedStreams = new Hashtable();
        sdpHandler = new SDPHandler();
        logger = P2pSipLogger.getInstance("MediaProxy");
    }

    /**
     * Handles an SDP coming from the public side. Its ICE candidates are moved into the new
     * streams, and its address and ports are rewritten to this proxy's local UDP socket, so the
     * local side sends media here. The SDP is changed in place and also returned.
     */
    public SessionDescription addStreamTowardsLocalSide(String callID, P2PEngine engine, 
    		ConfigData cfgData, boolean isControlling, SessionDescription sdp) throws MediaException 
    {
    	IPEndpoint turnServer = engine.getTurnServer();
    	Vector stunServers = engine.getStunServers();
    	// Get the media streams from the SDP and set or get the expected parameters.
    	Vector mediaStreamVector = sdp.getMediaLevelDescriptions();
    	Vector psVector = new Vector();
    	for(int i = 0; i < mediaStreamVector.size(); ++i)
    	{
    		// For each media stream, we are going to need:
    		//  1.) an IP address
    		//  2.) a port number
    		MediaDescription mediaStream = (MediaDescription)(sdp.getMediaLevelDescriptions().elementAt(i));
    		String mediaType = mediaStream.getMediaLine().getMediaType();
    		logger.debug("MediaProxy.addStreamTowardsLocalSide( ): processing " +
    				"stream " + (i + 1) + "/" + mediaStreamVector.size() + " (" + mediaType + ")");
    		
            // Create a proxied stream for this particular stream.
        	ProxiedStream ps = new ProxiedStream(callID, stunServers, turnServer,
    				isControlling, cfgData, mediaType);
    		// Parse remote candidates and set in the ProxiedStream instance.
    		Vector remoteCands = mediaStream.removeICECandidates();
    		// removeICECandidates takes the candidates out of the SDP, so the local side never
    		// sees them; they are kept for the later connectivity checks.
    		ps.setRemoteCandidates(convertCandAttrVToIceCandV(remoteCands));
    		
    		// What is our IP and port for this stream?
    		DatagramSocketIO io = (DatagramSocketIO)(ps.getLocalSideConn().getSocketIO());
    		String myIP;
    		int myPort;
    		try
    		{
    			myIP = io.getLocalAddress();
    			myPort = io.getLocalPort();
    		}
    		catch(IOException e)
    		{
    			throw new MediaException("MediaProxy.addStreamTowardsLocalSide( ): " +
    					"An IOException was caught: " + e.toString());
    		}
    		// The session has only one c-line, so only the first stream's local address is written
    		// to it. Later streams set only their port, which assumes they all share that address.
    		if(i == 0)
    		{
    			// Set the local IP address to the session level (bogus if multiple streams).
    			SessionLevel sessionLevelDesc = sdp.getSessionLevelDescription();
    			sessionLevelDesc.setCLineAddress(myIP);
    		}
    		
    		// Set the port on the media negotiated media stream.
    		mediaStream.setPort(myPort);
    		
    		psVector.addElement(ps);
    	}
    	
    	// Store one or more proxied streams that is processed.
    	proxiedStreams.put(callID, psVector);
    	return sdp;
    }
    
    /**
     * Converts each CandidateAttr into an IceCandidate, keeping the order. Any element that is not
     * a CandidateAttr fails with ClassCastException.
     */
    public static Vector convertCandAttrVToIceCandV(Vector input)
    {
    	Vector output = new Vector();
    	for(int i = 0; i < input.size(); ++i)
    	{
    		CandidateAttr ca = (CandidateAttr)(input.elementAt(i));
    		IceCandidate ic = ca.toIceCandidateObj();
    		output.addElement(ic);
    	}
    	// Return the new vector.
    	return output;
    }
    
    /**
     * Handles an SDP coming from the local side. It records where each stream's media must be
     * forwarded locally, then adds this proxy's gathered ICE candidates to the SDP sent to the
     * public side. No remote candidates are set here; they arrive with the answer.
     */
    public SessionDescription addStreamTowardsPublicSide(String callID, P2PEngine engine, 
    		ConfigData cfgData, boolean isControlling, SessionDescription sdp)
    {
    	// Create and start a ProxiedStream for each media stream described
    	// in the given SDP.
    	
    	IPEndpoint turnServer = engine.getTurnServer();
    	Vector stunServers = engine.getStunServers();
    	Vector psVector = new Vector();
    	// Get the media streams from the SDP and set or get the expected parameters.
    	Vector mediaStreamVector = sdp.getMediaLevelDescriptions();
    	for(int i = 0; i < mediaStreamVector.size(); ++i)
    	{
    		// For each media stream, we are going to need:
    		//  1.) an IP address
    		//  2.) a port number
    		MediaDescription mediaStream = (MediaDescription)(mediaStreamVector.elementAt(i));
    		String mediaType = mediaStream.getMediaLine().getMediaType();
    		logger.debug("MediaProxy.addStreamTowardsPublicSide( ): processing " +
    				"stream " + (i + 1) + "/" + mediaStreamVector.size() + " (" + mediaType + ")");
    		
            // Create a proxied stream for this particular stream.
        	ProxiedStream ps = new ProxiedStream(callID, stunServers, turnServer,
    				isControlling, cfgData, mediaType);

            // To be able to add and start receiving media candidates.
    		RtpIceConnection publicSideConn = ps.getPublicSideConn();
    		P2ppIceIO io = (P2ppIceIO)(publicSideConn.getSocketIO());

    		// In the SDP we got from the client, add our own candidates
    		// for the stream.
    		SessionLevel sessionLevelDesc = sdp.getSessionLevelDescription();
    		
    		// Add the IP address and port number of the local side to the ProxiedStream.
    		IPEndpoint localSideIP = new IPEndpoint(sessionLevelDesc.getCLine().getConnectionAddr());
    		localSideIP.setPort(mediaStream.getPort());
    		ps.setLocalSideTargetIP(localSideIP);
    		
    		// Now, collect candidates and add them to the media/session description.
    		sdpHandler.addCandidates(io, mediaStream, sessionLevelDesc, false);
        
    		psVector.addElement(ps);
    	}

    	// Store one or more proxied streams that is processed.
    	proxiedStreams.put(callID, psVector);

    	return sdp;
    }

    /**
     * Processes the public side's answer to an offer prepared by addStreamTowardsPublicSide. The
     * answer's candidates become the remote candidates, the SDP is pointed at the local UDP
     * socket, and ICE checks start for each stream. Any stream whose media type was not offered
     * throws MediaException.
     */
    public SessionDescription actionsOnAnswerFromPublicSide(String callID, P2PEngine engine, 
    		ConfigData cfgData, SessionDescription sdpAnswer, IRtpCallbackReceiver ircr, 
    		SipResponse response) throws MediaException
    {
    	// Get the media streams from the SDP and set or get the expected parameters.
    	Vector mediaStreamVector = sdpAnswer.getMediaLevelDescriptions();
    	for(int i = 0; i < mediaStreamVector.size(); ++i)
    	{
    		// For each media stream, we are going to need:
    		//  1.) an IP address
    		//  2.) a port number
    		MediaDescription mediaStream = (MediaDescription)
       				(sdpAnswer.getMediaLevelDescriptions().elementAt(i));
    		String mediaType = mediaStream.getMediaLine().getMediaType();
    		logger.debug("MediaProxy.actionsOnAnswerFromPublicSide( ): processing " +
    				"stream " + (i + 1) + "/" + mediaStreamVector.size() + " (" + 
    				mediaType + ")");

    		// Check if we have created a proxied stream for this particular stream.
    		ProxiedStream ps = getStream(callID, mediaType);
    		// Streams are matched by media type only, so the answer must use the same type names
    		// as the offer.
    		if(ps == null)
    		{
    			throw new MediaException("MediaProxy.actionsOnAnswerFromPublicSide( ): " +
    					"Could not find a stream for Call-ID: "+callID);
    		}
    		
    		SessionLevel sessionLevelDesc = sdpAnswer.getSessionLevelDescription();
    		
    		// Parse remote candidates and set in the ProxiedStream instance.
    		Vector remoteCands = mediaStream.removeICECandidates();
    		ps.setRemoteCandidates(convertCandAttrVToIceCandV(remoteCands));

    		// What is our IP and port for this stream?
    		DatagramSocketIO io = (DatagramSocketIO)(ps.getLocalSideConn().getSocketIO());
    		String myIP;
    		int myPort;
    		try
    		{
    			myIP = io.getLocalAddress();
    			myPort = io.getLocalPort();
    		}
    		catch(IOException e)
    		{
    			throw new MediaException("MediaProxy.actionsOnAnswerFromPublicSide( ): " +
    					"An IOException was caught: " + e.toString());
    		}
    		
    		// FIXME: bogus if there are multiple media descriptions!
    		sessionLevelDesc.setCLineAddress(myIP);
    		mediaStream.setPort(myPort);
    		
    		// Now perform connectivity checks.
    		new RTPConnCheckWorker(callID, ps.getRemoteCandidates(), ps.getPublicSideConn(), 
    				ircr, response, mediaType).start();
    	}
    	return sdpAnswer;
    }

    /**
     * Processes the local side's answer to an offer prepared by addStreamTowardsLocalSide. The
     * remote candidates were stored then, so they are used here. This proxy's candidates are added
     * to the answer and the checks are started.
     */
    public SessionDescription actionsOnAnswerFromLocalSide(String callID, P2PEngine engine, 
    		ConfigData cfgData, SessionDescription sdpAnswer, IRtpCallbackReceiver ircr, 
    		SipResponse response) throws MediaException
    {
    	// Get the media streams from the SDP and set or get the expected parameters.
    	Vector mediaStreamVector = sdpAnswer.getMediaLevelDescriptions();
    	for(int i = 0; i < mediaStreamVector.size(); ++i)
    	{
    		// For each media stream, we are going to need:
    		//  1.) an IP address
    		//  2.) a port number
    		MediaDescription mediaStream = (MediaDescription)
       				(sdpAnswer.getMediaLevelDescriptions().elementAt(i));
    		String mediaType = mediaStream.getMediaLine().getMediaType();
    		logger.debug("MediaProxy.actionsOnAnswerFromLocalSide( ): processing " +
    				"stream " + (i + 1) + "/" + mediaStreamVector.size() + 
    				" (" + mediaType + ")");
    		
        	// Check if we have created a proxied stream for this particular stream.
    		ProxiedStream ps = getStream(callID, mediaType);
    		if(ps == null)
    		{
    			throw new MediaException("MediaProxy.actionsOnAnswerFromLocalSide( ): " +
    					"Could not find a stream for Call-ID: " + callID);
    		}
    		
            // To be able to add and start receiving media candidates.
    		RtpIceConnection publicSideConn = ps.getPublicSideConn();
    		P2ppIceIO io = (P2ppIceIO)(publicSideConn.getSocketIO());

    		// In the SDP we got from the client, add our own candidates
    		// for the stream.
    		SessionLevel sessionLevelDesc = sdpAnswer.getSessionLevelDescription();
    		
    		// Add the IP address and port number of the local side to the ProxiedStream.
    		IPEndpoint localSideIP = new IPEndpoint(sessionLevelDesc.getCLine().getConnectionAddr());
    		localSideIP.setPort(mediaStream.getPort());
    		ps.setLocalSideTargetIP(localSideIP);
    		
           	// Now, collect candidates and add them to the media/session description.
    		sdpHandler.addCandidates(io, mediaStream, sessionLevelDesc, false);
    		
    		// Now perform connectivity checks.
    		new RTPConnCheckWorker(callID, ps.getRemoteCandidates(), publicSideConn, 
    				ircr, response, mediaType).start();
    	}
    	return sdpAnswer;
    }

    /**
     * Returns the first stream of the call whose media type matches, ignoring case, or null if the
     * Call-ID or the type is unknown.
     */
    public ProxiedStream getStream(String callID, String type)
    {
    	Vector psVector = (Vector)(proxiedStreams.get(callID));
    	if(psVector == null)
    		return null;
    	for(int i = 0; i < psVector.size(); ++i)
    	{
    		ProxiedStream ps = (ProxiedStream)(psVector.elementAt(i));
    		if(ps.getMediaType().equalsIgnoreCase(type))
    			return ps;
    	}
    	return null;
    }
    
    /**
     * Runs ICE checks for one stream. Result codes sent to ircr are 1 for failure of this stream
     * and 0 only once every stream of the call has passed its checks.
     */
    public class RTPConnCheckWorker extends Thread
    {
    	private Vector remoteCandidates;
    	private RtpIceConnection conn;
    	private IRtpCallbackReceiver ircr;
    	private SipResponse response;
    	private String callID;
    	private String mediaType;
    	
    	private P2pSipLogger logger;
    	
    	public RTPConnCheckWorker(String callID, Vector remoteCandidates, RtpIceConnection conn, 
    			IRtpCallbackReceiver ircr, SipResponse response, String mediaType)
    	{
    		// The checks need at least one remote candidate; null or empty input is rejected
    		// before any thread starts.
    		if(remoteCandidates == null)
    			throw new IllegalArgumentException("MediaProxy.RTPConnCheckWorker.<init>: " +
    					"remoteCandidates is null!");
    		if(remoteCandidates.isEmpty())
    			throw new IllegalArgumentException("MediaProxy.RTPConnCheckWorker.<init>: " +
    					"remoteCandidates is empty!");
    		this.remoteCandidates = remoteCandidates;
    		this.logger = P2pSipLogger.getInstance("RTPCCWorker");
    		this.conn = conn;
    		this.ircr = ircr;
    		this.response = response;
    		this.callID = callID;
    		this.mediaType = mediaType;
    	}
    	
    	public void run()
    	{
    		logger.info("MediaProxy.RTPConnCheckWorker.run( ): Starting ICE connectivity checks.");
    		
    		P2ppIceIO iceIO = conn.getIceIO();
    		IceCandidatePair selectedPair = null;
    		try
    		{
    			selectedPair = iceIO.startConnectivityChecks(remoteCandidates);
    		}
    		catch(Exception e)
    		{
    			logger.error("MediaProxy.RTPConnCheckWorker.run(): An exception was caught: " + 
    					e.toString());
    			e.printStackTrace();
    			// 1: connecting failed
    			ircr.receiveCallback(1, response, null);
    			return;
    		}
    		if(selectedPair == null || selectedPair.getRemote() == null)
    		{
    			logger.error("MediaProxy.RTPConnCheckWoerker.run(): The selected pair or the remote " +
    					"candidate is null");
    			ircr.receiveCallback(1, response, null);
    			return;
    		}
    		logger.info("MediaProxy.RTPConnCheckWorker.run( ): " +
    				"The selected candidate pair: " + selectedPair.toString());

    		logger.debug("MediaProxy.RTPConnCheckWorker.run( ): Starting the receiver thread.");
    		// Public-side media is received only after a pair has been selected, so packets are
    		// never forwarded before ICE has finished.
    		conn.startReceiver();
    		
    		// Mark that ICE checks are done for the ProxiedStream in the
    		// valid list.
    		boolean allStreamsReady = false;
    		// Several workers of one call can finish at the same time. Locking the shared map
    		// keeps the marking and the counting in one step.
    		synchronized(proxiedStreams)
    		{
    			Vector psv = (Vector)(proxiedStreams.get(callID));
    			int finishedStreams = 0;
    			for(int i = 0; i < psv.size(); ++i)
    			{
    				ProxiedStream ps = (ProxiedStream)(psv.elementAt(i));
    				if(ps.getMediaType().equalsIgnoreCase(mediaType))
    					ps.setIceChecksDone(true);
    				if(ps.isIceChecksDone())
    					++finishedStreams;
    			}
    			// For example, with audio and video, only the second worker to finish sees 2 of 2
    			// done and reports success.
    			if(finishedStreams == psv.size())
    				allStreamsReady = true;
    		}
    		
    		// Now, if all streams are ready, report success (0) to the callback receiver.
    		if(allStreamsReady)
    			ircr.receiveCallback(0, response, null);
    		logger.exit("RTPConnCheckWorker.run( )");
    	}
    }

}
