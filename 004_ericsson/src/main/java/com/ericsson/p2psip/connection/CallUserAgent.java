package com.ericsson.p2psip.connection;

import com.ericsson.jiam.ProxyChecks;
import com.ericsson.jiam.SipHeaderManipUtils;
import com.ericsson.jiam.address.HostPort;
import com.ericsson.jiam.transport.address.NameAddr;
import com.ericsson.jiam.transport.address.SipUri;
import com.ericsson.jiam.transport.Connection;
import com.ericsson.jiam.transport.IceException;
import com.ericsson.jiam.transport.IceSession;
import com.ericsson.jiam.transport.SipDialog;
import com.ericsson.jiam.transport.SipMessage;
import com.ericsson.jiam.transport.SipRequest;
import com.ericsson.jiam.transport.SipResponse;
import com.ericsson.jiam.transport.SipSession;
import com.ericsson.jiam.transport.header.CallIdHeader;
import com.ericsson.jiam.transport.header.ContactHeader;
import com.ericsson.jiam.transport.header.ContentLengthHeader;
import com.ericsson.jiam.transport.header.ContentTypeHeader;
import com.ericsson.jiam.transport.header.FromHeader;
import com.ericsson.jiam.transport.header.ToHeader;
import com.ericsson.media.ConnCheckListener;
import com.ericsson.media.MediaHandler;
import com.ericsson.media.PayloadSender;
import com.ericsson.media.RtpConnection;
import com.ericsson.media.SdpHandler;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.ice.IceResult;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;
import com.selrivex.ice.IceStats;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used for implementing voice calls. The model is that instead of using a regular UA, 
 * the whole Call object is embedded in this adaptor which gets the same events as a regular UA 
 * would get. 
 * 
 */
public class CallUserAgent implements PayloadSender, ConnCheckListener {

	// A reference to the client.
	private ConnContext client;

	// Information about the ports where the user is receiving media.
	private SdpHandler mediaPorts;

	// Manager for sending and receiving media over multiple RTP connections.
	private MediaHandler mediaManager;
	
	private P2pSipLogger log;

	// All ongoing calls. Call-IDs are the keys.
	private Hashtable calls;
	
	// Call setup delays
	private CallTiming callTimes;
	
	/**
	 * Creates an instance of CallUA.
	 * 
	 * @param cl
	 *            The client where this CallUserAgent is embedded in.
	 */
	public CallUserAgent(ConnContext cl) {
		client = cl;
		log = P2pSipLogger.getInstance("CallUA");
		mediaPorts = new SdpHandler();
		mediaManager = new MediaHandler();
    calls = new Hashtable();
    callTimes = new CallTiming();
	}

	/**
	 * Sends a BYE request to every user with whom there is a session.
	 */
	public void sendByes() {	

		// Hashtable enumerations are not fail-fast, so removing calls while this loop runs does
		// not throw.
		Enumeration e = calls.elements();

		while (e.hasMoreElements()) {

			CallDialog d = (CallDialog) e.nextElement();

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
			
            req.setReadyToSend(true);

			// A BYE has no body, so the length is forced to 0.
			ContentLengthHeader clenh = (ContentLengthHeader) req.getHeader("Content-Length");
			clenh.setLength(0);

			// A queueing failure affects only this call; the loop moves on to the next one.
			try {
				OutgoingMessage om = new OutgoingMessage(req);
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
	 * an IceException is thrown, so no request is returned.
	 */
	private SipRequest createInviteRequest2(String requestUri, SipStackSession ss, String toUri) throws IceException {
		log.debug("CallUA.createInviteRequest( ): receiver: " + requestUri + ", toUri: " + toUri);

		SipRequest request  = null;
		try {
			request = SipSession.createInitialRequest(ss, "INVITE", requestUri);
		}
		catch (Exception e) {
			throw new IceException("CallUA.createInviteRequest( ): SipSession.createInitialRequest( ) threw an exception: " + e.toString());
		}

		ContentTypeHeader conth = new ContentTypeHeader("application", "sdp");
		request.addHeader(conth);

		ContentLengthHeader clenh = (ContentLengthHeader) request.getHeader("Content-Length");
		clenh.setLength(0);

		NameAddr to = new NameAddr(new SipUri(toUri));
		ToHeader bTo1 = new ToHeader(to);
		request.addHeader(bTo1);

		if (!ProxyChecks.prepareMedia(request, mediaPorts, mediaManager, 
				client.getJiamAgent(), client.getConfig())) {
			String label = "CallUA.createInviteRequest( )";
			String error  = "Failed to open a port for the media stream!";
			showError(label, error);
			throw new IceException(label + ": " + error);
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
		CallIdHeader cih = (CallIdHeader) response.getHeader("Call-ID");
		String callID = cih.getValue();

    // Find out if this belongs to a call that this user has initiated (registered).
    CallDialog callinfo = (CallDialog) calls.get(callID); 

    if (callinfo == null) {
  		log.error("CallUA.receiveByeResponse( ): A BYE response was received but couldn't find the call.");
      return;
    }
    
    PeerID peerId = callinfo.getPeerId();
    if (peerId != null) {
      log.debug("CallUA.receiveByeResponse( ): Closing the SIP connection.");
      Connection.closeConnection(peerId);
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
			CallIdHeader cih = (CallIdHeader) request.getHeader("Call-ID");
			String callID = cih.getValue();
			// A BYE for an unknown Call-ID is answered with 481 and nothing else changes.
			CallDialog callinfo = (CallDialog) calls.get(callID); 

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

			OutgoingMessage om = new OutgoingMessage(response);
			client.queueEvent(om);

			// Close RTP connections.
			mediaManager.closeAll();
      PeerID peerId = callinfo.getPeerId();
      if (peerId != null) {
        log.debug("CallUA.receiveBye( ): Closing the SIP connection.");
        Connection.closeConnection(peerId);
      }
      try{
      callinfo.getSession().invalidate();
      } catch (Exception e){
        log.debug("CallUA.receiveBye( ): An exception was caught while invalidating a session: " + e.toString());
      }

			// Removal happens only when the 200 was created without an IceException; otherwise the
			// call stays registered.
			calls.remove(callID);

			client.getSessionManager().getOwner();

		}
		catch (IceException ie) {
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
			OutgoingMessage om = new OutgoingMessage(response);
			client.queueEvent(om);
		}
		catch (IceException ie) {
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
			response.addHeader(conth);

			ProxyChecks.prepareMedia(request, mediaPorts, mediaManager, client.getJiamAgent(), client.getConfig(),
					response, this);
			// The response is sent before the call is put into calls, so an exception after this
			// point leaves an answered call that is not registered.
			response.send();

			// Get the Call-ID so that we can register the call for later use as required.
			CallIdHeader cih = (CallIdHeader) request.getHeader("Call-ID");
			String callID = cih.getValue();
			Connection c = request.getConnection();
			PeerID peerId = null;
			if (c instanceof IceSession) {
				peerId = ((IceSession) c).getPeerId();
			}
			CallDialog info = new CallDialog(request.getDialog(), callID, peerId);
			info.setRouteSet(response.getRouteSet());
			calls.put(callID, info);

			// Show an incoming call prompt in the GUI.
			FromHeader fh = (FromHeader) request.getHeader("From");
			NameAddr from = fh.getAddress();

			String user;
			// The display name is preferred; without one the user part of the From URI is shown.
			if (from.getDisplayName() != null) {
				user = from.getDisplayName();
			}
			else {
				user = from.getUri().getUserInfo().getUser();
			}

			log.debug("CallUA.receiveInvite( ): Received an INVITE from " + user);

			client.shutdown();
			client.getCallHandler().show(client.getLocalPeerId());
			client.getCallHandler().show("An incoming call from " + user);

		}
		catch (IceException ie) {
			log.error("CallUA.receiveInvite( ): A SipException was caught: " + ie.toString());
		}
	}

	public void receiveInviteResponse (SipResponse response) {
		log.enter("CallUA.receiveInviteResponse( )");

		int rCode = response.getStatusCode();
		String label;
		String error;

		CallIdHeader cih = (CallIdHeader) response.getHeader("Call-ID");
		String callID = cih.getValue();

		// Provisional 1xx responses end here with no ACK, since only final responses are
		// acknowledged below.
		if (rCode >= 100 && rCode <= 199) {
			log.debug("CallUA.receiveInviteResponse( ): A provisional response was received: " + response.getStatusCode());
			return;
		}

		if (rCode == 200) {
			// OK
			CallDialog info = (CallDialog) calls.get(callID);
			// A 200 for an unknown Call-ID throws before the ACK is sent.
			if (info == null) {
				label = "CallUA.receiveInviteResponse( )";
				error = "Could not find the call for call-ID " + callID;
				throw new NullPointerException(label + ": " + error);
			}
			// Start and response are both set to now, so the reported INVITE delay reflects that
			// single timestamp rather than the time since the INVITE was sent.
			long now = (new Date()).getTime();
      callTimes.setInviteStart(now);
      callTimes.setInviteResponse(now);
			showDebug("CallUA.receiveInviteResponse( )", "INVITE response received. Delay: " + callTimes.getInviteDelay() + "ms.");

      // Without ICE, the setup is complete at the 200. With ICE, onCheckResult records it later.
      if (!client.getConfig().getBooleanProperty("useICE")) {
        callTimes.setSetupDone(now);
        showDebug("CallUA.receiveInviteResponse( )", "Call setup done. Delay: " + callTimes.getSetupDelay() + "ms");
      }

			// Store the route-set
			info.setRouteSet(response.getRouteSet());

			ProxyChecks.prepareMedia(response, mediaPorts, mediaManager, client.getJiamAgent(), client.getConfig(), this);
		}
		else {
			// Some error.
			label = "CallUA.receiveInviteResponse( )";
			error = "Received an error response to INVITE: " + rCode;
			calls.remove(callID);
			showError(label, error);
		}

		// The ACK is taken from the response; getRequest is expected to return the ACK for this
		// INVITE.
		SipRequest ack = response.getRequest();
		ack.setReadyToSend(true);

		try {
			ack.send();
		}
		catch (IceException exp) {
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
	public void initiateCall(BuddyContact callee, SipStackSession ss, IPEndpoint local, PeerID peerId) {
		if (local != null) {
			log.enter("CallUA.initiateCall( ): local IP: " + local.toString());
		}

		SipRequest request = null;
		String label;
		String error;
		IPEndpoint remote = callee.getEndpoint();

		if (remote == null) {
			throw new NullPointerException("CallUA.initiateCall( ): Sending to a NULL IP address!");
		}
		log.info("CallUA.initiateCall( ): Remote IP: " + remote.toString());

		SipUri cur = new SipUri(callee.getUri());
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
					" ms, messages: " + IceStats.getMessageCount() + ", retransmissions: " + IceStats.getRetransmissionCount());

		if (request == null) {
			// Only a bug in createInviteRequest2( ) can lead here.
			throw new NullPointerException("CallUA.initiateCall( ): A nullIP address was returned by the method createInviteRequest( )!");
		}

		String callID = SipHeaderManipUtils.getCallId((SipMessage) request);
		// The payload sender is registered before the send, so media that arrives early reaches
		// sendPayload.
		mediaManager.setPayloadSender(callID, this);

		// Replace the Contact host and port with the given local address.
		if (local != null) {
			ContactHeader cth = (ContactHeader) request.getHeader("Contact");
			if (cth == null) {
				throw new NullPointerException("CallUA.initiateCall( ): The INVITE request has no Contact header field!");
			}
			if (cth.size() == 0) {
				throw new NullPointerException("CallUA.initiateCall( ): The Contact header has no contacts!");
			}
			NameAddr contactAddr = cth.getContact(0).getAddress();
			if (contactAddr == null) {
				throw new NullPointerException("CallUA.initiateCall( ): The Contact header has no contact address!");
			}

			HostPort hp = contactAddr.getUri().getHostPort();
			hp.setHost(local.getIpAddress());
			hp.setPort(local.getPort());

			log.debug("CallUA.initiateCall( ): Contact hostport was replaced.");
		}

		request.setReadyToSend(true);

		if (callID == null) {
			label = "CallUA.initiateCall( )";
			error = "The Call-ID in the INVITE is NULL!";
			throw new NullPointerException(label + ": " + error);
		}
    
    // ICE timing starts just before the call is registered and queued.
    callTimes.setIceStart((new Date()).getTime());

		CallDialog info = new CallDialog(request.getDialog(), callID, peerId);

		// The call is registered before queueing, so responses can find it; a failed queue leaves
		// it in calls.
		calls.put(callID, info);

		try {
			OutgoingMessage om = new OutgoingMessage(request);
			client.queueEvent(om);
		}
		catch (Exception exp) {
			log.error("CallUA.initiateCall( ): Failed to send an INVITE request: " + exp.toString());
			exp.printStackTrace();
		}

		log.exit("CallUA.initiateCall( )");
	}

	/**
	 * Implementation of a method specified in <code>ConnCheckListener</code>. Called when ICE has finished for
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
	public void onCheckResult(int result, SipResponse response, IceResult iceResult) {
		
		long now = (new Date()).getTime();
    callTimes.setIceFinished(now);
    callTimes.setSetupDone(now);

		String label = "CallUA.receiveCallback( )";
		String error = ", messages: " + IceStats.getMessageCount() + ", retransmissions: " + IceStats.getRetransmissionCount();
		if(response != null){
			showDebug(label, "ICE has finished for media. Delay: " +  callTimes.getIceDelay() + "ms" + error);
			showDebug(label, "Call setup done. Delay: " + callTimes.getSetupDelay() + "ms");
		} else {
			showDebug(label, "ICE has finished for media" + error);
			showDebug(label, "Call setup done.");
		}
		if (iceResult != null) {
			try {
				showDebug(label, "Selected pair: "+ iceResult.getSelectedPair());
			}
			catch (Exception exp) {
				log.error("CallUA.receiveCallback( ): An Exception: " + exp.toString());
			}
		}
	}

  public CallTiming getCallTimes () {
    return callTimes;
  }
	
	public void stopMedia () {
	  mediaManager.closeAll();
	}

	@Override
	public void sendPayload (byte[] payload, RtpConnection c) {		
		if (callTimes.getFirstMediaDelay() == 0) {
      callTimes.setFirstMedia((new Date()).getTime());
			showDebug("CallUA.receive( )", "First media packet received. Delay: " + callTimes.getFirstMediaDelay() + "ms");
		}
		else {
			log.debug("CallUA.receive( ): A media packet was received.");
		}
	}

}
