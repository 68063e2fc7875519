package com.ericsson.p2psip.ui;

import com.ericsson.jiam.MediaUtils;
import com.ericsson.jiam.SipHeaderManipUtils;
import com.ericsson.jiam.sip.SipDialog;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.CallIDHeader;
import com.ericsson.jiam.sip.header.Contact;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.mediaproxy.IRTPPacketReceiver;
import com.ericsson.mediaproxy.IRtpCallbackReceiver;
import com.ericsson.mediaproxy.MediaHandler;
import com.ericsson.mediaproxy.RtpConnection;
import com.ericsson.mediaproxy.SDPHandler;
import com.ericsson.p2psip.ice.IceCandidatePair;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;
import com.selrivex.ice.StunTransaction;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * User Agent for establishing calls.
 * May save information about the call but cannot receive calls for a client.
 * Notifies the UI controller when calls are received and closed.
 * 
 */
public class CallUA implements IRtpCallbackReceiver, IRTPPacketReceiver {

	private IUIController blc;
	private P2pSipLogger logger;
	private SDPHandler sdpHandler;
	private MediaHandler mediaHandler;
	private CallStatistics callStats;
	/**
	 * Hash table containing all ongoing calls.
	 * The hash table is indexed with "Call-ID".
	 */
	private Hashtable ongoingCalls;
	
	/**
	 * Constructor
	 * @param blc the UI controller
	 */
	public CallUA(IUIController blc) {
		// Calls are keyed by the Call-ID string; every later BYE, BYE response and INVITE response
		// looks its call up here, so a message whose Call-ID was never stored is treated as
		// unknown.
		super();
		this.blc = blc;
		logger = P2pSipLogger.getInstance("CallUA");
		sdpHandler = new SDPHandler();
		mediaHandler = new MediaHandler();
		ongoingCalls = new Hashtable();
		callStats = new CallStatistics();
	}
	/**
	 * Sends a BYE request on all ongoing calls managed by this class.
	 */
	public void sendBye() {
		Call call;
		// Only queues a BYE per call; entries stay in the table until the BYE response arrives, so
		// calling this twice before responses come back queues a second BYE for the same dialog.
		for (Enumeration e = ongoingCalls.elements(); e.hasMoreElements(); ) {
			call = (Call)e.nextElement();
			SipDialog dialog = call.getDialog();
			// A call gets its dialog only after a 200 to the INVITE (caller) or when answering
			// (callee); a call still waiting for its response is skipped here.
			if (dialog == null) {
				logger.error("CallUA.sendBye( ): Cannot send a BYE since the dialog is NULL!");
				continue;
			}
			SipRequest bye = dialog.createRequest("BYE");
			if (bye == null) {
				logger.error("CallUA.sendBye( ): Cannot send a BYE since the BYE request returned by SipDialog is NULL!");
				continue;
			}
			bye.setIsP2P(true);
			
			ContentLengthHeader clh = (ContentLengthHeader) bye.getHeader("Content-Length");
			// The BYE carries no body, so the length is forced to zero rather than left to
			// whatever the dialog copied in.
			clh.setNumber(0);
	        
	    	try {
	    		blc.addTaskToQueue(new SendSipMessageTask(bye));
	    	}
	    	catch (Exception exp) {
	    		logger.error("CallUA.sendBye( ): Failed to send a BYE request: "+exp.toString());
	    		exp.printStackTrace();
	    	}
	    	
		}
	}
	
	/**
	 * Creates an INVITE request.
	 * 
	 * @param receiver the Request-URI
	 * @param uac the UAC to use 
	 * @param toUri the To URI 
	 * @return an INVITE request
	 * @throws SipException if there is a problem creating the request.
	 */
    private SipRequest createInviteRequest(String receiver, SipUserAgent.UAC uac, String toUri) throws SipException {
    	    	
	    logger.debug("CallUA.createInviteRequest( ): receiver: "+receiver+", toUri: "+toUri);
	    
		SipRequest reInvite = null;
		//Request for calling peer
		String reqUri = receiver;
	       	   
		try {
			// Any failure is rethrown as SipException so callers only have one exception type to
			// handle.
			reInvite = SipSession.createInitialRequest(uac, "INVITE", reqUri);
		}
		catch (Exception e) {
			throw new SipException("CallUA.createInviteRequest( ): SipSession.createInitialRequest( ) threw an exception: "+e.toString());
		}

		reInvite.setHeader(new ContentTypeHeader("application", "sdp"));

		ContentLengthHeader clh = (ContentLengthHeader) reInvite.getHeader("Content-Length");
		// Length starts at zero; the SDP offer step below is expected to set the body and its real
		// length.
		clh.setNumber(0);
		
		Address to = new Address(new URI(toUri));
    	ToHeader toHeader = new ToHeader(to);
		reInvite.setHeader(toHeader);

		
		//TODO: should we get IP address from P2PEngine at this point?

		if (!MediaUtils.createSDPOffer(reInvite, sdpHandler, mediaHandler, blc.getP2pEngine(), blc.getConfigData()) ) {
			String method = "CallUA.createInviteRequest( )";
			String text = "Failed to open a port for the media stream!";
			printError(method, text);
			throw new SipException(method+": "+text);
    	}
        return reInvite;
    }

    /**
     * Received an ACK.
     * No other action than loggning for present.
     * 
     * @param ack the ACK request
     */
    public void receiveAck(SipRequest ack) {
    	logger.debug("CallUA.receiveAck( ): An ACK was received.");
    }
    
    /**
     * Receives a response to a BYE request.
     * 
     * @param response the response
     */
    public void receiveByeResponse(SipResponse response) {
    	
    	logger.debug("CallUA.receiveByeResponse( ): A BYE "+
    			response.getStatusCode()+" response was received.");
    	
    	// Assumes every response carries a Call-ID header; a missing one throws here before any
    	// lookup.
    	String callID = ((CallIDHeader)response.getHeader("Call-ID")).getCallId();
    	
    	Call call = (Call) ongoingCalls.get(callID);    	
    	
    	if (call == null) {
    		logger.error("CallUA.receiveByeResponse( ): A BYE response was received but couldn't find the call.");
    		return;    		
    	}
    	
    	mediaHandler.closeAll();
    	
    	PeerID remotePeer = call.getRemotePeerID();
    	if (remotePeer != null) {
    		logger.debug("CallUA.receiveByeResponse( ): Closing the SIP connection.");
    		// The P2P connection is closed before the session is invalidated, so an invalidate
    		// failure still leaves the transport closed.
    		SipIPConnection.close(remotePeer);
    	}
    	
    	try {
        	call.getSession().invalidate();
    	}
    	catch (Exception e) {
    		logger.debug("CallUA.receiveByeResponse( ): An exception was caught while invalidating a session: "+e.toString());
    	}
    	// Removed last, so the call stays findable even if closing the connection or session
    	// throws a runtime exception earlier.
    	ongoingCalls.remove(callID);
    }
    
    /**
     * Receives a BYE request.
     * A 200 response is sent to the BYE. Then it finds the call with
     * the past call ID and closes it.
     * 
     * @param bye the BYE request
     */
	public void receiveBye(SipRequest bye) {
		logger.enter("CallUA.receiveBye( )");
		try {
	    	String callID = ((CallIDHeader)bye.getHeader("Call-ID")).getCallId();
	    	
	    	Call call = (Call) ongoingCalls.get(callID);
	    	
	    	if (call == null) {
	    		logger.warning("CallUA.receiveBye( ): Received a BYE but could not find a call with Call-ID "+callID);
	    		// 481 tells the peer no matching call exists; nothing else is torn down.
	    		this.sendResponse(bye, 481);
	    		return;
	    	}
	    	
			blc.getCallView().addText("A BYE was received");
	    	
	    	SipResponse resp = bye.createResponse(200);
	    	// The 200 is queued before local teardown, so the peer gets its answer even if cleanup
	    	// below fails.
	    	blc.addTaskToQueue(new SendSipMessageTask(resp));
	    	
	    	// Closes every media stream, not just this call's, because the media handler is shared
	    	// by all calls.
	    	mediaHandler.closeAll();
	    	
	    	PeerID remotePeer = call.getRemotePeerID();
	    	if (remotePeer != null) {
	    		logger.debug("CallUA.receiveBye( ): Closing the SIP connection.");
	    		SipIPConnection.close(remotePeer);
	    	}
	    	
	    	try {
	    		call.getSession().invalidate();
	    	}
	    	catch (Exception e) {
	    		logger.debug("CallUA.receiveBye( ): An exception was caught while invalidating a session: "+e.toString());
	    	}
	    	ongoingCalls.remove(callID);
	    	blc.getTabbedView().show();
		}
		catch (SipException e) {
			logger.error("CallUA.receiveBye( ): A SipException was caught: "+e.toString());
		}
		logger.exit("CallUA.receiveBye( )");
	}

	private void sendResponse(SipRequest request, int statusCode) {
		logger.debug("CallUA.sendResponse( ): Sending a "+statusCode+" response to a "+request.getMethod()+" request.");
		try {
			SipResponse resp = request.createResponse(statusCode);
			blc.addTaskToQueue(new SendSipMessageTask(resp));
		}
		catch (SipException e) {
			logger.warning("CallUA.sendResponse( ): An exception was caught: "+e.toString());
			e.printStackTrace();
		}
	}

	/**
     * Receives an INVITE request.
     * 
     * @param request the INVITE request
     */
    public void receiveInvite(SipRequest request) {
    	
    	try {
	
	    	// The 200 is built first so the SDP answer can be written into it by the offer
	    	// handler.
	    	SipResponse resp = request.createResponse(200);
	    	
	    	resp.setHeader(new ContentTypeHeader("application", "sdp"));
	    	
	    	MediaUtils.receiveSDPOffer(request, sdpHandler, mediaHandler, blc.getP2pEngine(), blc.getConfigData(), resp, this);
	
	    	// Sent directly rather than through the task queue, and before the call is recorded;
	    	// if sending throws, no call entry is kept.
	    	resp.send();
	    	
			String callID = ((CallIDHeader)request.getHeader("Call-ID")).getCallId();

			//TODO: Calls, where should they be handled?! Which Call-ID's are used?!

	    	PeerID remotePeerID = null;
	    	SipIPConnection conn = request.getConn();
	    	// The remote peer is known only for ICE connections; for plain connections it stays
	    	// null and BYE handling skips closing the connection.
	    	if (conn instanceof SipICEConnection) {
	    		SipICEConnection siconn = (SipICEConnection) conn;
	    		remotePeerID = siconn.getRemotePeerID();
	    	}
	    	
			Call call = new Call(request.getSession(), callID, remotePeerID);
			
			call.setDialog(resp.getDialog());
			
			ongoingCalls.put(callID, call);
			
			//TODO: what should be displayed as sender to the user? id or display name or uri?
	    	Address a = ((FromHeader)request.getHeader("From")).getAddress();
			String sender;
			// The display name wins; otherwise the user part of the From URI is shown.
			if (a.getDisplayName() != null) {
				sender = a.getDisplayName();
			}
			else {
				sender = a.getURI().getUserInfo().getUser();
			}
			logger.debug("CallUA.receiveInvite( ): Received an INVITE from "+sender);
			blc.showCallView();
			blc.getCallView().addText(blc.getTempIncomingAppAttachInfoText());
			blc.getCallView().addText("An incoming call from "+sender);
    	}
    	catch (SipException e) {
    		logger.error("CallUA.receiveInvite( ): A SipException was caught: "+e.toString());
    	}
		
    }
    
    /**
     * Receives a response to an INVITE (or retransmission).
     * Initiates the setup of the media stream(s).
     * 
     * @param response the response
     */
    public void receiveInviteResponse(SipResponse response) {
    	logger.enter("CallUA.receiveInviteResponse( )");
    		    	
    	int respCode = response.getStatusCode();
    	
    	String callID = ((CallIDHeader)response.getHeader("Call-ID")).getCallId();
    	
    	//provisional response
    	if (respCode >= 100 && respCode <= 199) {
    		logger.debug("CallUA.receiveInviteResponse( ): A provisional response was received: "+
    				response.getStatusCode());

    		return;
    	}
    	//2xx succesful response
    	else if (respCode == 200) {
	    	Call call = (Call) ongoingCalls.get(callID);

	    	if (call == null) {
	    		// An unknown Call-ID on a 200 is thrown as a runtime exception; it is not caught
	    		// here, so no ACK is sent.
	    		throw new NullPointerException("CallUA.receiveInviteResponse( ): Could not find the call for call-ID "+callID);
	    	}
    		
    		long now = (new Date()).getTime();
	    	callStats.inviteRespReceived(now);
    		
    		// The same timestamp ends the INVITE round trip and starts the ICE timer for media.
    		callStats.setIceForMediaStartTime(now);
			blc.getCallView().addText("INVITE response received. Delay: "+callStats.getInviteDelay()+"ms.");
	    	
	    	//Check whether ICE was used or not
		    if( ! blc.getConfigData().getBooleanProperty("useICE") ) {
		    	String text;
		    	
		    	callStats.callSetupDone(now);
		    	text = "Call setup done. Delay: "+callStats.getCallSetupDelay()+"ms";
		    	String method = "CallUA.receiveInviteResponse( )";
		    	printDebug(method, text);
		    }
		    // The dialog must be stored before BYE can be sent on this call.
		    call.setDialog(response.getDialog());
		    
	    	MediaUtils.receiveSDPAnswer(response, sdpHandler, mediaHandler, blc.getP2pEngine(), blc.getConfigData(), this);	
    	}
    	//Error responses
    	else {
    		String method = "CallUA.receiveInviteResponse( )";
    		String text = "Received an error response to INVITE: "+respCode;
    		
    		//TODO: close media
    		ongoingCalls.remove(callID);
    		
    		printError(method, text);
    	}

    	// Reached for both 200 and final error responses; the ACK is needed in both cases.
    	SipRequest ack = response.createAck();
    	ack.setIsP2P(true);
    	try {
        	ack.send();
    	}
    	catch (SipException e) {
    		printError("CallUA.receiveInviteResponse( )", "Failed to send a SIP ACK.");
    	}
    	
    	logger.exit("CallUA.receiveInviteResponse( )");
		return;
    }
    
    /**
     * Adds the argument text to the call view.
     * Also stores the text in the log as DEBUG level.
     * 
     * @param method the calling method
     * @param text the text to show
     */
    private void printDebug(String method, String text) {
    	logger.debug(method+": "+text);
		CallView cw = blc.getCallView();
		if (cw != null) {
			cw.addText(text);
		}
		else {
			logger.error("CallUA.printDebug( ): The CallView is NULL!");
		}
    }

    private void printError(String method, String text) {
    	logger.error(method+": "+text);
    	{
    		CallView cw = blc.getCallView();
    		cw.addText(text);
    	}
    }
    
    /**
	 * Initiates a call. Creates an INVITE request and sends it.
	 * The media stream setup begins after the response is received.

	 * @param remoteBuddy remote UAS
	 * @param uac the UAC to use
	 * @param localIP If non-null then the method uses this IP address 
	 *   in the Contact header instead of the default one (used only for
	 *   making test calls).
	 * @param pid the "remote peer" used for the call.
	 */
	public void initiateCall(Buddy remoteBuddy, SipUserAgent.UAC uac, IPEndpoint localIP, PeerID pid) {
		if (localIP != null)
			logger.enter("CallUA.initiateCall( ): local IP: "+localIP.toString());
		SipRequest invite = null;
		IPEndpoint remoteIP;
		remoteIP = remoteBuddy.getIPEndpoint();
		if (remoteIP == null) 
			throw new NullPointerException("CallUA.initiateCall( ): Sending to a NULL IP address!");
		logger.info("CallUA.initiateCall( ): Remote IP: "+remoteIP.toString());
		
		URI tmp = new URI(remoteBuddy.getUri());
		// The user info is joined straight to the host, so it is expected to already end with its
		// own separator; the host part is the buddy's current endpoint, not the domain in its URI.
		String requestURI = "sip:"+tmp.getUserInfo()+remoteIP.getIpAddress()+":"+remoteIP.getPort();
	
		logger.debug("CallUA.initiateCall( ): Request-URI: "+requestURI);
    	
    	// The timing covers building the INVITE, which includes gathering ICE candidates for
    	// media, hence the message below.
    	long before = (new Date()).getTime();
    	    	
		try {
			invite = createInviteRequest(requestURI, uac, remoteBuddy.getUri());
		}
		catch (Exception e) {
			logger.error("CallUA.initiateCall( ): Failed to create an INVITE request: "+
					e.toString());
			e.printStackTrace();
			return;
		}
		
		long after = (new Date()).getTime();
		long delay = after - before;
		printDebug("CallUA.initiateCall( )", "ICE candidate gathering finished for media. Delay: "+delay+
				" ms, messages: "+StunTransaction.getNroOfMessagesSent()+", retransmissions: "+
				StunTransaction.getRetransmissionsSent());

		
    	if (invite == null)
    		throw new NullPointerException("CallUA.initiateCall( ): A null"+
    				"IP address was returned by the method createInviteRequest( )!");

    	String callID = SipHeaderManipUtils.getCallID(invite);
    	// Registered before sending so that the first media packet for this call reaches
    	// receive().
    	mediaHandler.setPacketReceiver(callID, this);
    		
		// Replace the Contact host and port with our own local IP endpoint
		if (localIP != null) {
			ContactHeader ch = (ContactHeader)invite.getHeader("Contact");
			if (ch == null)
				throw new NullPointerException("CallUA.initiateCall( ): The INVITE "+
						"request has no Contact header field!");
			if (ch.getNumberOfContacts() == 0)
				throw new NullPointerException("CallUA.initiateCall( ): The Contact "+
						"header has no contacts!");
			Contact contact = ch.getContact(0);
			Address contactAddr = contact.getAddress();
			if (contactAddr == null)
				throw new NullPointerException("CallUA.initiateCall( ): The Contact "+
						"header has no contact address!");
			// Only the first contact is rewritten, in place, so the change goes out with the
			// INVITE.
			HostPort hostPort = contactAddr.getURI().getHostPort();
			hostPort.setHost(localIP.getIpAddress());
			hostPort.setPort(localIP.getPort());
			logger.debug("CallUA.initiateCall( ): Contact hostport was replaced.");
		}
		
		invite.setIsP2P(true);
		
		//send INVITE --> UAC
        if (callID == null) {
        	throw new NullPointerException("CallUA.initiateCall( ): The Call-ID in the INVITE is NULL!");
        }
        
        callStats.setInviteSendTime((new Date()).getTime());
        
        // Stored before queueing so a fast response can find the call; it stays stored even if
        // queueing throws.
        ongoingCalls.put(callID, new Call(invite.getSession(), callID, pid));

        try {
    		blc.addTaskToQueue(new SendSipMessageTask(invite));
    	}
    	catch (Exception e) {
    		logger.error("CallUA.initiateCall( ): Failed to send an INVITE request: "+e.toString());
    		e.printStackTrace();
    	}
        
    	logger.exit("CallUA.initiateCall( )");

	}//end initiateCall

	/**
	 * Receives an IceCandidatePair.
	 * This is called automatically when the selected candidate pair is nominated 
	 * (i.e. a response was received to the USE-CANDIDATE attribute) according to the 
	 * current ICE specification.
	 * 
	 */
	public void receiveCallback(int result, SipResponse response, IceCandidatePair cp) {

		// One timestamp ends both ICE and whole-call setup, so both delays share the same end
		// point.
		long now = (new Date()).getTime();
    	callStats.iceForMediaFinished(now);
    	callStats.callSetupDone(now);
    	
    	String method = "CallUA.receiveCallback( )";
    	String stunMessages = ", messages: "+StunTransaction.getNroOfMessagesSent()+
    			", retransmissions: "+StunTransaction.getRetransmissionsSent();
    	
    	// With no response the delays are not printed, since the nomination did not complete
    	// through a response.
    	if (response != null) {
    		String text;
			text = "ICE has finished for media. Delay: "+callStats.getIceForMediaDelay()+"ms"+
					stunMessages;
			printDebug(method, text);
			
	    	text = "Call setup done. Delay: "+callStats.getCallSetupDelay()+"ms";
			printDebug(method, text);
    	}
    	else {
    		String text = "ICE has finished for media"+stunMessages;
			printDebug(method, text);

			text = "Call setup done.";
			printDebug(method, text);
    	}
    	
		if (cp != null) {
        	try {
        		printDebug(method, "Selected pair: "+cp.toLongString());
        	}
        	catch (Exception e) {
        		logger.error("CallUA.receiveCallback( ): An Exception: "+e.toString());
        	}
		}
	}
	
	/**
	 * Get the CallStatistics associated with the last call.
	 * @return the call statistics
	 */
	public CallStatistics getCallStats() {
		return callStats;
	}
	
	/**
	 * Closes media handler
	 */
	public void closeMedia() {
		mediaHandler.closeAll();
	}

	public void receive(byte[] data, RtpConnection from) {
		// The first media packet records the media setup delay
		if(callStats.getMediaSetupDelay() == 0) {
			callStats.firstMediaPacketReceived((new Date()).getTime());
			String text = "First media packet received. Delay: "+callStats.getMediaSetupDelay()+"ms";
			printDebug("CallUA.receive( )", text);
		}
		else {
			logger.debug("CallUA.receive( ): A media packet was received.");
		}
	}
}
