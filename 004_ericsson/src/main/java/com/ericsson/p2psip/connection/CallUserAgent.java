package com.ericsson.p2psip.connection;

import com.ericsson.jiam.MediaUtils;
import com.ericsson.jiam.SipHeaderManipUtils;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipDialog;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.SipUAC;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.CallIDHeader;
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
import com.ericsson.p2psip.ui.Buddy;
import com.ericsson.p2psip.ui.Call;
import com.ericsson.p2psip.ui.CallStatistics;
import com.ericsson.p2psip.ui.SendSipMessageTask;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;
import com.selrivex.ice.StunTransaction;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used for implementing voice calls. The model is that instead of using a regular UA, 
 * the whole Call object is embedded in this adaptor which gets the same events as a regular UA 
 * would get. 
 * 
 */
public class CallUserAgent implements IRTPPacketReceiver, IRtpCallbackReceiver {

	// A reference to the client.
	private ConnContext client;

	// Information about the ports where the user is receiving media.
	private SDPHandler mediaPorts;

	// Manager for sending and receiving media over multiple RTP connections.
	private MediaHandler mediaManager;
	
	private P2pSipLogger log;

	// All ongoing calls. Call-IDs are the keys.
	private Hashtable calls;
	
	// Call setup delays
	private CallStatistics callTimes;
	
	/**
	 * Creates an instance of CallUA.
	 * 
	 * @param cl
	 *            The client where this CallUserAgent is embedded in.
	 */
	public CallUserAgent(ConnContext cl) {
		client = cl;
		log = P2pSipLogger.getInstance("CallUA");
		mediaPorts = new SDPHandler();
		mediaManager = new MediaHandler();
    calls = new Hashtable();
    callTimes = new CallStatistics();
	}

	/**
	 * Sends a BYE request to every user with whom there is a session.
	 */
	public void sendByes() {	

		// Hashtable enumerations are not fail-fast, so removing calls while this loop runs does
		// not throw.
		Enumeration e = calls.elements();

		while (e.hasMoreElements()) {

			Call d = (Call) e.nextElement();

			// A call without a dialog or without a BYE request is skipped so the remaining calls
			// still get their BYE.
			SipDialog dl = d.getDialog();
			if (dl == null) {
				log.error("CallUA.sendBye( ): Cannot send a BYE since the dialog is NULL!");
				continue;
			}

			SipRequest req = dl.createRequest("BYE");
			if (req == null) {
				log.error("CallUA.sendBye( ): Cannot send a BYE since the BYE request returned by SipDialog is NULL!");
				continue;
			}
			
            req.setIsP2P(true);

			// A BYE has no body, so the length is forced to 0.
			ContentLengthHeader clenh = (ContentLengthHeader) req.getHeader("Content-Length");
			clenh.setNumber(0);

			// A queueing failure affects only this call; the loop moves on to the next one.
			try {
				SendSipMessageTask om = new SendSipMessageTask(req);
				client.queueEvent(om);
			}
			catch (Exception exp) {
				log.error("CallUA.sendBye( ): Failed to send a BYE request: " + exp.toString());
				exp.printStackTrace();
				continue;
			}
		}
	}

	/**
	 * Builds an INVITE with an SDP content type, a To header for toUri and a zero length;
	 * prepareMedia is then expected to open the media ports. If that fails, an error is shown and
	 * a SipException is thrown, so no request is returned.
	 */
	private SipRequest createInviteRequest2(String requestUri, SipUAC ss, String toUri) throws SipException {
		log.debug("CallUA.createInviteRequest( ): receiver: " + requestUri + ", toUri: " + toUri);

		SipRequest request  = null;
		try {
			request = SipSession.createInitialRequest(ss, "INVITE", requestUri);
		}
		catch (Exception e) {
			throw new SipException("CallUA.createInviteRequest( ): SipSession.createInitialRequest( ) threw an exception: " + e.toString());
		}

		ContentTypeHeader conth = new ContentTypeHeader("application", "sdp");
		request.setHeader(conth);

		ContentLengthHeader clenh = (ContentLengthHeader) request.getHeader("Content-Length");
		clenh.setNumber(0);

		Address to = new Address(new URI(toUri));
		ToHeader bTo1 = new ToHeader(to);
		request.setHeader(bTo1);

		if (!MediaUtils.createSDPOffer(request, mediaPorts, mediaManager, 
				client.getJiamAgent(), client.getConfig())) {
			String label = "CallUA.createInviteRequest( )";
			String error  = "Failed to open a port for the media stream!";
			showError(label, error);
			throw new SipException(label + ": " + error);
		}

		return request;
	}

	/**
	 * Only logged; an ACK carries no state this class acts on, so the call stays registered in
	 * calls.
	 */
	public void receiveAck(SipRequest request) {
		log.debug("CallUA.receiveAck( ): An ACK was received.");
	}

	/**
	 * Tears down a call this side ended: closes the SIP connection to the peer, invalidates the
	 * session and drops the Call-ID from calls. A response whose Call-ID is unknown is logged and
	 * ignored.
	 */
	public void receiveByeResponse (SipResponse response) {
		log.debug("CallUA.receiveByeResponse( ): A BYE " + response.getStatusCode() + " response was received.");

		// Assumes every response carries a Call-ID header; a missing one ends in a
		// NullPointerException here.
		CallIDHeader cih = (CallIDHeader) response.getHeader("Call-ID");
		String callID = cih.getCallId();

    // Find out if this belongs to a call that this user has initiated (registered).
    Call callinfo = (Call) calls.get(callID); 

    if (callinfo == null) {
  		log.error("CallUA.receiveByeResponse( ): A BYE response was received but couldn't find the call.");
      return;
    }
    
    PeerID peerId = callinfo.getRemotePeerID();
    if (peerId != null) {
      log.debug("CallUA.receiveByeResponse( ): Closing the SIP connection.");
      SipIPConnection.close(peerId);
    }
    
    // Invalidation failures are only logged so that the call is still removed from calls below.
    try{
    callinfo.getSession().invalidate();
    } catch (Exception e){
        log.debug("CallUA.receiveByeResponse( ): An exception was caught while invalidating a session: " + e.toString());
    }


    calls.remove(callID);
	}

	/**
	 * Handles a received BYE request.
	 * 
	 * @param request
	 *            The request that was received
	 */
	public void receiveBye(SipRequest request) {

		log.enter("CallUA.receiveBye( )");

		try {

			// Find out if this belongs to a call that this user has anyway (registered)
			CallIDHeader cih = (CallIDHeader) request.getHeader("Call-ID");
			String callID = cih.getCallId();
			// A BYE for an unknown Call-ID is answered with 481 and nothing else changes.
			Call callinfo = (Call) calls.get(callID); 

			if (callinfo == null) {
				String info = "CallUA.receiveBye( ): Received a BYE but could not find a call with Call-ID " + callID;
				log.warning(info);
				sendResponse(request, 481);
				return;
			}

			// Process it :-)
			client.getCallHandler().show("A BYE was received");

			// The 200 is queued before local teardown, so the peer gets its answer even if closing
			// media or the session fails.
			SipResponse response = request.createResponse(200);

			SendSipMessageTask om = new SendSipMessageTask(response);
			client.queueEvent(om);

			// Close RTP connections.
			mediaManager.closeAll();
      PeerID peerId = callinfo.getRemotePeerID();
      if (peerId != null) {
        log.debug("CallUA.receiveBye( ): Closing the SIP connection.");
        SipIPConnection.close(peerId);
      }
      try{
      callinfo.getSession().invalidate();
      } catch (Exception e){
        log.debug("CallUA.receiveBye( ): An exception was caught while invalidating a session: " + e.toString());
      }

			// Removal happens only when the 200 was created without a SipException; otherwise the
			// call stays registered.
			calls.remove(callID);

			client.getSessionManager().show();

		}
		catch (SipException ie) {
			log.error("CallUA.receiveBye( ): A SipException was caught: " + ie.toString());
		}

		log.exit("CallUA.receiveBye( )");
	}

	/**
	 * Failures are logged and swallowed; callers get no indication that the response was not
	 * queued.
	 */
	private void sendResponse (SipRequest req, int rCode) {
		log.debug("CallUA.sendResponse( ): Sending a " + rCode + " response to a " + req.getMethod() + " request.");

		try {
			SipResponse response = req.createResponse(rCode);
			SendSipMessageTask om = new SendSipMessageTask(response);
			client.queueEvent(om);
		}
		catch (SipException ie) {
			log.warning("CallUA.sendResponse( ): An exception was caught: " + ie.toString());
			ie.printStackTrace();
			return;
		}
	}

	/**
	 * Answers every INVITE at once with 200 and SDP, then registers the call. The peer id is kept
	 * only when the INVITE came over an IceSession; otherwise it is null, and BYE handling will
	 * not close a connection.
	 */
	public void receiveInvite(SipRequest request) {
		try {

			// Create the response and attach the SDP as required.
			SipResponse response = request.createResponse(200);
			ContentTypeHeader conth = new ContentTypeHeader("application", "sdp");
			response.setHeader(conth);

			MediaUtils.receiveSDPOffer(request, mediaPorts, mediaManager, client.getJiamAgent(), client.getConfig(),
					response, this);
			// The response is sent before the call is put into calls, so an exception after this
			// point leaves an answered call that is not registered.
			response.send();

			// Get the Call-ID so that we can register the call for later use as required.
			CallIDHeader cih = (CallIDHeader) request.getHeader("Call-ID");
			String callID = cih.getCallId();
			SipIPConnection c = request.getConn();
			PeerID peerId = null;
			if (c instanceof SipICEConnection) {
				peerId = ((SipICEConnection) c).getRemotePeerID();
			}
			Call info = new Call(request.getSession(), callID, peerId);
			info.setDialog(response.getDialog());
			calls.put(callID, info);

			// Show an incoming call prompt in the GUI.
			FromHeader fh = (FromHeader) request.getHeader("From");
			Address from = fh.getAddress();

			String user;
			// The display name is preferred; without one the user part of the From URI is shown.
			if (from.getDisplayName() != null) {
				user = from.getDisplayName();
			}
			else {
				user = from.getURI().getUserInfo().getUser();
			}

			log.debug("CallUA.receiveInvite( ): Received an INVITE from " + user);

			client.getCallHandler().show(client.getLocalPeerId());
			client.getCallHandler().show("An incoming call from " + user);

		}
		catch (SipException ie) {
			log.error("CallUA.receiveInvite( ): A SipException was caught: " + ie.toString());
		}
	}

	public void receiveInviteResponse (SipResponse response) {
		log.enter("CallUA.receiveInviteResponse( )");

		int rCode = response.getStatusCode();
		String label;
		String error;

		CallIDHeader cih = (CallIDHeader) response.getHeader("Call-ID");
		String callID = cih.getCallId();

		// Provisional 1xx responses end here with no ACK, since only final responses are
		// acknowledged below.
		if (rCode >= 100 && rCode <= 199) {
			log.debug("CallUA.receiveInviteResponse( ): A provisional response was received: " + response.getStatusCode());
			return;
		}

		if (rCode == 200) {
			// OK
			Call info = (Call) calls.get(callID);
			// A 200 for an unknown Call-ID throws before the ACK is sent.
			if (info == null) {
				label = "CallUA.receiveInviteResponse( )";
				error = "Could not find the call for call-ID " + callID;
				throw new NullPointerException(label + ": " + error);
			}
			// The INVITE delay runs from the send time set in initiateCall; ICE for media starts now.
			long now = (new Date()).getTime();
      callTimes.inviteRespReceived(now);
      callTimes.setIceForMediaStartTime(now);
			showDebug("CallUA.receiveInviteResponse( )", "INVITE response received. Delay: " + callTimes.getInviteDelay() + "ms.");

      // Without ICE, the setup is complete at the 200. With ICE, receiveCallback records it later.
      if (!client.getConfig().getBooleanProperty("useICE")) {
        callTimes.callSetupDone(now);
        showDebug("CallUA.receiveInviteResponse( )", "Call setup done. Delay: " + callTimes.getCallSetupDelay() + "ms");
      }

			// Store the route-set
			info.setDialog(response.getDialog());

			MediaUtils.receiveSDPAnswer(response, mediaPorts, mediaManager, client.getJiamAgent(), client.getConfig(), this);
		}
		else {
			// Some error.
			label = "CallUA.receiveInviteResponse( )";
			error = "Received an error response to INVITE: " + rCode;
			calls.remove(callID);
			showError(label, error);
		}

		// The ACK for this INVITE is created from the response.
		SipRequest ack = response.createAck();
		ack.setIsP2P(true);

		try {
			ack.send();
		}
		catch (SipException exp) {
			label = "CallUA.receiveInviteResponse( )";
			error = "Failed to send a SIP ACK.";
			showError(label, error);
		}

		log.exit("CallUA.receiveInviteResponse( )");
	}

	/**
	 * Prints debug info to the console and the GUI.
	 * 
	 * @param label
	 *            Location of the event to be printed.
	 * @param info
	 *            Event information
	 */
	private void showDebug(String label, String info) {
		log.debug(label + ": " + info);
		CallViewAdapter callView = client.getCallHandler();
		if (callView != null) {
			callView.show(info);
		}
		else {
			// The label says printDebug; it is kept so existing log searches still match.
			log.error("CallUA.printDebug( ): The CallView is NULL!");
		}
	}

	/**
	 * Prints error information to the console and the GUI.
	 * 
	 * @param label
	 *            Location of the event to be printed
	 * @param error
	 *            Error information
	 */
	private void showError(String label, String error) {
		log.error(label + ": " + error);
		// Unlike showDebug, this does not check for a null CallView.
		client.getCallHandler().show(error);
	}

	/**
	 * Initiates a call to the user indicated by the parameter <code>callee</code>.
	 * 
	 * @param callee
	 *            User to be called.
	 * @param ss
	 *            SipStack instance to be used.
	 * @param local
	 *            Optional address that replaces the host and port of the Contact header.
	 * @param peerId
	 *            Peer-id of the Callee
	 */
	public void initiateCall(Buddy callee, SipUAC ss, IPEndpoint local, PeerID peerId) {
		if (local != null) {
			log.enter("CallUA.initiateCall( ): local IP: " + local.toString());
		}

		SipRequest request = null;
		String label;
		String error;
		IPEndpoint remote = callee.getIPEndpoint();

		if (remote == null) {
			throw new NullPointerException("CallUA.initiateCall( ): Sending to a NULL IP address!");
		}
		log.info("CallUA.initiateCall( ): Remote IP: " + remote.toString());

		URI cur = new URI(callee.getUri());
		StringBuffer requestUri = new StringBuffer();
		requestUri.append("sip:").append(cur.getUserInfo()).append(remote.getIpAddress());
		requestUri.append(":").append(remote.getPort());

		log.debug("CallUA.initiateCall( ): Request-URI: " + requestUri.toString());

		long startTime = (new Date()).getTime();
		try {
			request = createInviteRequest2(requestUri.toString(), ss, callee.getUri());
		}
		catch (Exception exp) {
			log.error("CallUA.initiateCall( ): Failed to create an INVITE request: " + exp.toString());
			exp.printStackTrace();
			return;
		}
		// Measures only the time spent in createInviteRequest2, which includes gathering ICE
		// candidates for media.
		long iceJciDelay = (new Date()).getTime() - startTime;
		showDebug("CallUA.initiateCall( )", 
					"ICE candidate gathering finished for media. Delay: " +  iceJciDelay + 
					" ms, messages: " + StunTransaction.getNroOfMessagesSent() + ", retransmissions: " + StunTransaction.getRetransmissionsSent());

		if (request == null) {
			// Only a bug in createInviteRequest2( ) can lead here.
			throw new NullPointerException("CallUA.initiateCall( ): A nullIP address was returned by the method createInviteRequest( )!");
		}

		String callID = SipHeaderManipUtils.getCallID(request);
		// The packet receiver is registered before the send, so media that arrives early reaches
		// receive.
		mediaManager.setPacketReceiver(callID, this);

		// Replace the Contact host and port with the given local address.
		if (local != null) {
			ContactHeader cth = (ContactHeader) request.getHeader("Contact");
			if (cth == null) {
				throw new NullPointerException("CallUA.initiateCall( ): The INVITE request has no Contact header field!");
			}
			if (cth.getNumberOfContacts() == 0) {
				throw new NullPointerException("CallUA.initiateCall( ): The Contact header has no contacts!");
			}
			Address contactAddr = cth.getContact(0).getAddress();
			if (contactAddr == null) {
				throw new NullPointerException("CallUA.initiateCall( ): The Contact header has no contact address!");
			}

			HostPort hp = contactAddr.getURI().getHostPort();
			hp.setHost(local.getIpAddress());
			hp.setPort(local.getPort());

			log.debug("CallUA.initiateCall( ): Contact hostport was replaced.");
		}

		request.setIsP2P(true);

		if (callID == null) {
			label = "CallUA.initiateCall( )";
			error = "The Call-ID in the INVITE is NULL!";
			throw new NullPointerException(label + ": " + error);
		}
    
    // INVITE timing starts just before the call is registered and queued.
    callTimes.setInviteSendTime((new Date()).getTime());

		Call info = new Call(request.getSession(), callID, peerId);

		// The call is registered before queueing, so responses can find it; a failed queue leaves
		// it in calls.
		calls.put(callID, info);

		try {
			SendSipMessageTask om = new SendSipMessageTask(request);
			client.queueEvent(om);
		}
		catch (Exception exp) {
			log.error("CallUA.initiateCall( ): Failed to send an INVITE request: " + exp.toString());
			exp.printStackTrace();
		}

		log.exit("CallUA.initiateCall( )");
	}

	/**
	 * Implementation of a method specified in <code>IRtpCallbackReceiver</code>. Called when ICE has finished for
	 * media; reports the setup delays and the selected pair.
	 * 
	 * @param result
	 *            Check result
	 * @param response
	 *            The related response, if any
	 * @param iceResult
	 *            ICE result
	 */
	@Override
	public void receiveCallback(int result, SipResponse response, IceCandidatePair iceResult) {
		
		long now = (new Date()).getTime();
    callTimes.iceForMediaFinished(now);
    callTimes.callSetupDone(now);

		String label = "CallUA.receiveCallback( )";
		String error = ", messages: " + StunTransaction.getNroOfMessagesSent() + ", retransmissions: " + StunTransaction.getRetransmissionsSent();
		if(response != null){
			showDebug(label, "ICE has finished for media. Delay: " +  callTimes.getIceForMediaDelay() + "ms" + error);
			showDebug(label, "Call setup done. Delay: " + callTimes.getCallSetupDelay() + "ms");
		} else {
			showDebug(label, "ICE has finished for media" + error);
			showDebug(label, "Call setup done.");
		}
		if (iceResult != null) {
			try {
				showDebug(label, "Selected pair: "+ iceResult.toLongString());
			}
			catch (Exception exp) {
				log.error("CallUA.receiveCallback( ): An Exception: " + exp.toString());
			}
		}
	}

  public CallStatistics getCallTimes () {
    return callTimes;
  }
	
	public void stopMedia () {
	  mediaManager.closeAll();
	}

	@Override
	public void receive (byte[] payload, RtpConnection c) {		
		if (callTimes.getMediaSetupDelay() == 0) {
      callTimes.firstMediaPacketReceived((new Date()).getTime());
			showDebug("CallUA.receive( )", "First media packet received. Delay: " + callTimes.getMediaSetupDelay() + "ms");
		}
		else {
			log.debug("CallUA.receive( ): A media packet was received.");
		}
	}

}
