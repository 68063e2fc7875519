/*
 * Handles SIP MESSAGE instant messaging. On the receiving side it answers each message with 200,
 * extracts the text and the sender URI, and hands both to the client together with that sender's
 * ChatSession. On the sending side it builds a text/plain MESSAGE addressed to the buddy's IP
 * endpoint and schedules it for sending. The sessions table maps buddy URIs to ChatSession
 * objects; it is filled only through putSession, while receiveMessage just reads from it.
 */
package com.ericsson.p2psip.presence;

import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Hashtable;

public class ChatUserAgent
{
	private Log log;
	private ClientEventListener client;
	/**
	 * Keys are sender URIs without parameters, which is the same form receiveMessage uses for
	 * lookup.
	 */
	private Hashtable sessions;
	
	public ChatUserAgent(ClientEventListener client)
	{
		this.log = Log.create("ChatUA");
		this.sessions = new Hashtable();
		this.client = client;
	}

	// User Agent server
	
	public void receiveMessage(SipRequest request)throws SipException
	{
		// The 200 is scheduled before the body is read, so the message is acknowledged even if
		// later handling fails.
		SipResponse response = request.createResponse(200);
		client.scheduleTask(new OutgoingMessage(response));

		// A message without a body is passed on as an empty string.
		String msg_text = "";
		
		if(request.getBody() != null)	
			msg_text = new String(request.getBody());

		FromHeader from = (FromHeader)request.getHeader("From");
		String sender = from.getAddress().getURIWithoutParams();

		log.debug("ChatUA.UAS.doRequest( ): Sender's SIP URI: " + sender);
		
		// If no session was stored for this sender, null is passed on to the client.
		ChatSession chat_session = getSession(sender);

		client.sendStream(chat_session, msg_text, sender);
	}
	
	// User Agent client
	
	private SipRequest createMessageRequest(String receiver, String msg_text,
			UacAdapter adapter)throws SipException
	{
		SipRequest message = null;
		message = SipSession.createInitialRequest(adapter, "MESSAGE", receiver);
		ContentTypeHeader ctype_header = new ContentTypeHeader("text", "plain");
		message.setHeader(ctype_header);
	
		ContentLengthHeader length_header = (ContentLengthHeader)message.getHeader("Content-Length");
		// The length and the body both come from getBytes with the platform default charset, so
		// they agree; for "hi" both are 2 bytes.
		length_header.setNumber(msg_text.getBytes().length);
		message.setBody(msg_text.getBytes());
		return message;
	}

	public void sendInstantMessage(String message, Buddy buddy, UacAdapter adapter,
			IPEndpoint contact_addr)
	{
		log.logMethodEntry("ChatUA.sendInstantMessage( )");
		String requestUri = null;

		if(buddy == null)
			log.warning("ChatUA.sendInstantMessage( ): WARNING: target buddy is NULL!");

		IPEndpoint remote_ip = buddy.getContact();
		if(remote_ip == null)
			throw new NullPointerException("ChatUA.sendInstantMessage( ): Sending to a NULL IP address!");

		URI uri = new URI(buddy.getUri());

		// Builds the Request-URI the same way as a call INVITE: "sip:" + userInfo + IP + ":" +
		// port.
		requestUri = ("sip:" + uri.getUserInfo() + remote_ip.getIpAddress() + ":" + remote_ip.getPort());

		log.info("ChatUA.sendInstantMessage( ): Request-URI: " + requestUri);
			
		try{	
			SipRequest request = createMessageRequest(requestUri, message, adapter);
			
			// When a local endpoint is given, it replaces the host and port of the first Contact
			// entry, so replies reach that address.
			if(contact_addr != null){	
				ContactHeader contact_list = (ContactHeader)request.getHeader("Contact");
				Address na = contact_list.getContact(0).getAddress();
				URI sipuri = na.getURI();
				HostPort hp = sipuri.getHostPort();
			
				hp.setHost(contact_addr.getIpAddress());
				hp.setPort(contact_addr.getPort());

				log.debug("ChatUA.sendInstantMessage( ): Contact hostport was replaced.");
			}
		
			request.setIsP2P(true);

			client.scheduleTask(new OutgoingMessage(request));
		
		}catch(SipException se){
			log.warning("ChatUA.sendInstantMessage( ): Could not send the message."
					+ " An exception was caught: " + se.toString());
		}
		
		log.logMethodExit("ChatUA.sendInstantMessage( )");
	}
			
			public ChatSession getSession(String buddy_uri)
			{
				return (ChatSession)sessions.get(buddy_uri);
			}
			
			public void putSession(String buddy_uri, ChatSession chat_session)
			{
				sessions.put(buddy_uri, chat_session);
			}

			public void removeSession(String buddy_uri)
			{
				ChatSession removed = (ChatSession)sessions.remove(buddy_uri); 
				
				// Logs only when no session was stored under that URI, together with how many
				// sessions remain.
				if(removed == null)
					log.debug("ChatUA.removeChatSession( ): Nothing was removed. Number of ongoing chat sessions: " + sessions.size());
			}

}
