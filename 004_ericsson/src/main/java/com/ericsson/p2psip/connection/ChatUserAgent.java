package com.ericsson.p2psip.connection;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.SipUAC;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.ui.Buddy;
import com.ericsson.p2psip.ui.SendSipMessageTask;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Hashtable;

/**
 * This class is used for implementing instant messaging and other mobile chat
 * stuff. The model is that instead of using a regular UA, the whole Conversation 
 * object is embedded in this adaptor which gets the same events as a regular UA 
 * would get from the sip-stack. 
 * 
 */
public class ChatUserAgent {

	// A reference to the client.
	private ConnContext client;

	// P2pSipLogger
	private P2pSipLogger log;

	// List of ongoing sessions.
	private Hashtable chatSessions;

	/**
	 * Creates an instance of ChatUserAgent.
	 * 
	 * @param cl
	 *            The client where this ChatUserAgent is embedded in.
	 */
	public ChatUserAgent(ConnContext cl) {
		log = P2pSipLogger.getInstance("ChatUA");
		chatSessions = new Hashtable();
		client = cl;
	}

	/**
	 * The 200 is queued before the body is parsed or dispatched, so the sender is acknowledged
	 * even if later steps fail.
	 */
	public void receiveMessage (SipRequest request) throws SipException {

		// Send the 200 response, process the request and show the message in the GUI.
		SipResponse response = request.createResponse(200);

		SendSipMessageTask om = new SendSipMessageTask(response);
		client.queueEvent(om);

		// Extract the message body, if any.
		String messageBody = "";
		if (request.getBody() != null) {
			messageBody = new String(request.getBody());
		}

		String destUser = ((FromHeader) request.getHeader("From")).getAddress().getURIWithoutParams();

		log.debug("ChatUA.UAS.doRequest( ): Sender's SIP URI: " + destUser);

		// Find out if this belongs to a conversation that this user has anyway.
		CallHistory ch = getChatSession(destUser); 

		client.dispatchEvent(ch, messageBody, destUser);

	}

	/**
	 * Creates a sip request for instant messaging that can be sent to the given destUri.
	 * 
	 * @param destUri
	 * @param msg
	 * @param ss
	 * @return
	 * @throws SipException
	 */
	private SipRequest createMessageRequest(String destUri, String msg, SipUAC ss) throws SipException  {
		SipRequest x = null;

		x = SipSession.createInitialRequest(ss, "MESSAGE", destUri);

		ContentTypeHeader cth1 = new ContentTypeHeader("text", "plain");
		x.setHeader(cth1);

		ContentLengthHeader clen = (ContentLengthHeader) x.getHeader("Content-Length");
		// The length and the body both use the platform default charset, so they match.
		clen.setNumber(msg.getBytes().length);
		x.setBody(msg.getBytes());

		return x;
	}

	/**
	 * Sends an instant message to the given user.
	 * 
	 * @param msg
	 *            The message body to be sent.
	 * @param callee
	 *            User to be called.
	 * @param ss
	 *            SipStack instance to be used.
	 * @param local
	 *            Optional address that replaces the host and port of the Contact header.
	 */
	public void sendInstantMessage(String msg, Buddy callee, SipUAC ss, IPEndpoint local) {
		log.enter("ChatUA.sendInstantMessage( )");
		// A null callee is only logged; the next line then throws a NullPointerException.
		if (callee == null) {
			log.warning("ChatUA.sendInstantMessage( ): WARNING: target buddy is NULL!");
		}
		IPEndpoint remote = callee.getIPEndpoint();

		if (remote == null) {
			throw new NullPointerException("ChatUA.sendInstantMessage( ): Sending to a NULL IP address!");
		}

		URI cur = new URI(callee.getUri());
		StringBuffer requestUri = new StringBuffer();
		requestUri.append("sip:").append(cur.getUserInfo()).append(remote.getIpAddress());
		requestUri.append(":").append(remote.getPort());
		log.info("ChatUA.sendInstantMessage( ): Request-URI: " + requestUri.toString());

		SipRequest request; 

		try {
			request = createMessageRequest(requestUri.toString(), msg, ss);

			// Replace the Contact host and port with the given local address.
			if (local != null) {
				ContactHeader cth = (ContactHeader) request.getHeader("Contact");
				// Unlike initiateCall, there are no checks here: a missing Contact header throws a
				// NullPointerException, which the SipException handler does not catch.
				Address contactAddr = cth.getContact(0).getAddress();
				HostPort hp = contactAddr.getURI().getHostPort();
				hp.setHost(local.getIpAddress());
				hp.setPort(local.getPort());
				log.debug("ChatUA.sendInstantMessage( ): Contact hostport was replaced.");
			}

			request.setIsP2P(true);

			SendSipMessageTask om = new SendSipMessageTask(request);
			client.queueEvent(om);
		}
		catch (SipException exp) {

			log.warning("ChatUA.sendInstantMessage( ): Could not send the message. An exception was caught: " + exp.toString());
		}

		log.exit("ChatUA.sendInstantMessage( )");
	}

	public CallHistory getChatSession (String user) {
		return (CallHistory) chatSessions.get(user);
	}
	
	public void addChatSession (String user, CallHistory CallHistory) {
		chatSessions.put(user, CallHistory);
	}
	
	public void removeChatSession (String user) {
		// A null result means no session existed for the user; it is only logged.
		if (chatSessions.remove(user) == null) {
			log.debug("ChatUA.removeChatSession( ): Nothing was removed. Number of ongoing chat sessions: " + chatSessions.size());
		}
	}

}
