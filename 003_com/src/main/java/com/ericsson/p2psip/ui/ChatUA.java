package com.ericsson.p2psip.ui;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.Contact;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Hashtable;

/**
 * Class that represents a UA used for instant messages. It can receive IMs from a remote peer.
 * (Can send by creating a request when ChatView creates a Chatmessage.)
 * 
 */
public class ChatUA {

	/**
	 * A hash table linking the Ids of remote peers with their respective open chat sessions.
	 * The keys are the remote peer URIs.
	 */
	private Hashtable chatSessions;
	private P2pSipLogger logger;
	private IUIController buddyListController;
	
	/**
	 * Constructor
	 * 
	 * @param bl the BuddyListController
	 */
	public ChatUA(IUIController bl) {
		super();
		logger = P2pSipLogger.getInstance("ChatUA");
		chatSessions = new Hashtable();	
		buddyListController = bl;
	}
	
	/**
	 * Received an instant message.
	 * Sends a 200 response to the instant message, and notifies the UI controller
	 * by calling the method chatMessageReceived( ).

	 * @param request the request
	 */
	public void receiveInstantMessage(SipRequest request) throws SipException {
		
		//Temporary: we accept by creating an anwser when sending the MESSAGE. 
		//Later: based on presence and the message itself we can decide to ignore.

		SipResponse response = request.createResponse(200);
		// Every MESSAGE is accepted with 200 before its content is looked at.
		buddyListController.addTaskToQueue(new SendSipMessageTask(response));
		
		String text = "";
		// A missing body gives empty text; the body bytes are decoded with the platform default
		// charset.
		if (request.getBody() != null)
			text = new String(request.getBody());
	
		Address a = ((FromHeader)request.getHeader("From")).getAddress();
		// Parameters are stripped so the same peer maps to one session key whatever parameters it
		// sends.
		String uri = a.getURIWithoutParams();
		
		logger.debug("ChatUA.UAS.doRequest( ): Sender's SIP URI: "+uri);
		
		// This may return null when no session exists yet; the controller receives it as is.
		ChatSession session = getChatSession(uri);
		
		buddyListController.chatMessageReceived(session, text, uri);
	}
	
	/**
	 * Creates a SIP MESSAGE request.
	 * 
	 * @param receiver Request-URI
	 * @param message the message
	 * @param uac the UAC to use
	 * @return a SIP MESSAGE request
	 * @throws SipException if there is a problem creating the request
	 */
    private SipRequest createSipMessageRequest(String receiver, String message, SipUserAgent.UAC uac) throws SipException {
		SipRequest instantMessage = null;
		//Request for calling peer
		String reqUri = receiver;
	       	   
		//Request for MESSAGE
		instantMessage = SipSession.createInitialRequest(uac, "MESSAGE", reqUri);
		
		instantMessage.setHeader(new ContentTypeHeader("text", "plain"));

		ContentLengthHeader clh = (ContentLengthHeader) instantMessage.getHeader("Content-Length");
		String body = message;
		
		// The length is the byte count in the platform default charset, the same encoding used for
		// the body on the next line, so the two agree even for multi-byte text.
		clh.setNumber(body.getBytes().length);
		instantMessage.setBody(body.getBytes());
		
        return instantMessage;
	}
  
    /**
     * Sends an instant message to a remote peer.
     * @param message the message text to be sent
     * @param target the remote buddy(peer) to reach
     * @param uac the UAC to use
     * @param localIP If non-null then the method uses this IP address 
	 *   in the Contact header instead of the default one (used only for
	 *   making test calls).
     */
	public void sendInstantMessage(String message, Buddy target, SipUserAgent.UAC uac, IPEndpoint localIP) {
		logger.enter("ChatUA.sendInstantMessage( )");
		
		// A null target is only logged; the next line then throws.
		if (target == null)
			logger.warning("ChatUA.sendInstantMessage( ): WARNING: target buddy is NULL!");
		
		IPEndpoint remoteIP = target.getIPEndpoint();
		if (remoteIP == null)
			throw new NullPointerException("ChatUA.sendInstantMessage( ): Sending to a NULL IP address!");		
		
        URI tmp = new URI(target.getUri());
    	String requestURI = "sip:"+tmp.getUserInfo()+remoteIP.getIpAddress()+":"+remoteIP.getPort();
        
		logger.info("ChatUA.sendInstantMessage( ): Request-URI: "+requestURI);
		
		SipRequest request = null;
		
		try {
			request = createSipMessageRequest(requestURI, message, uac);
		
	// Unlike CallUA, this does no checks; a missing Contact header or contact throws a runtime
	// exception that the SipException handler does not catch.
	if (localIP != null) {
					ContactHeader ch = (ContactHeader)request.getHeader("Contact");
					Contact contact = ch.getContact(0);
					Address contactAddr = contact.getAddress();
					HostPort hostPort = contactAddr.getURI().getHostPort();
					hostPort.setHost(localIP.getIpAddress());
					hostPort.setPort(localIP.getPort());
					logger.debug("ChatUA.sendInstantMessage( ): Contact hostport was replaced.");
				}
		
		request.setIsP2P(true);
		
		buddyListController.addTaskToQueue(new SendSipMessageTask(request));
		}
		catch (SipException e) {
			logger.warning("ChatUA.sendInstantMessage( ): Could not send the message."+
					" An exception was caught: "+e.toString());
		}

		logger.exit("ChatUA.sendInstantMessage( )");
	}
	
	/**
	 * 
	 * @param id identifier for this session
	 * @return the chat session with the remote peer identified by id
	 */
	public ChatSession getChatSession(String id) {
		return (ChatSession)chatSessions.get(id);
	}
	
	/**
	 * 
	 * @param id identifier for the chat session
	 * @param cs the chat session with the remote peer identified by id
	 */
	public void insertChatSession(String id, ChatSession cs) {
		chatSessions.put(id, cs);
	}

	/**
	 * Removes the chat session associated with the argument id. Called by BuddyListController
	 * when a chat session should be closed.
	 * @param id the identifier of the chat session to be removed
	 */
	public void removeChatsession(String id) {
		// Removing an unknown id is harmless and is only logged.
		ChatSession cs = (ChatSession)chatSessions.remove(id);
		if (cs == null) {
			logger.debug("ChatUA.removeChatSession( ): Nothing was removed. Number of "+
					"ongoing chat sessions: "+chatSessions.size());
		}
	}

}
