/*
 * Runs the SIP signalling for peer-to-peer calls. As caller, initiateCall builds an INVITE
 * carrying an SDP offer, stores a DialogInfo under its Call-ID and schedules it;
 * receiveInviteResponse later handles the answer, attaches the dialog and sends the ACK. As
 * callee, receiveInvite answers with a 200 carrying the SDP answer and stores the dialog the same
 * way. The dialogs table is the shared state: BYE handling looks entries up, closes them and
 * removes them, and sendByes walks all of them. A single Timers object measures setup delays
 * across initiateCall, receiveInviteResponse, receiveCallback and the first RTP packet.
 */
package com.ericsson.p2psip.presence;

import com.ericsson.jiam.MediaUtils;
import com.ericsson.jiam.SipHeaderManipUtils;
import com.ericsson.jiam.sip.SipDialog;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.CallIDHeader;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.mediaproxy.IRtpCallbackReceiver;
import com.ericsson.mediaproxy.IRTPPacketReceiver;
import com.ericsson.mediaproxy.MediaHandler;
import com.ericsson.mediaproxy.RtpConnection;
import com.ericsson.mediaproxy.SDPHandler;
import com.ericsson.p2psip.ice.IceCandidatePair;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;
import com.selrivex.ice.StunTransaction;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class CallUserAgent implements IRTPPacketReceiver, IRtpCallbackReceiver
{
	private ClientEventListener client;
	private MediaHandler mediaManager;
	private SDPHandler mediaPorts;
	private Log log;

	/**
	 * Maps a Call-ID string to its DialogInfo. Entries are added by initiateCall and
	 * receiveInvite, and removed after a BYE, a BYE response or a final INVITE error response.
	 */
	private Hashtable dialogs;
	/**
	 * A single Timers object shared by every call. initiateCall sets the start time,
	 * receiveInviteResponse and receiveCallback read elapsed values from it, and receive uses its
	 * since-start value to spot the first media packet.
	 */
	private Timers stats;
	
	public CallUserAgent(ClientEventListener client)
	{
		this.client = client;
		log = Log.create("CallUA");

		mediaPorts = new SDPHandler();
		mediaManager = new MediaHandler();
		dialogs = new Hashtable();
		stats = new Timers();
	}

	/**
	 * Sends a BYE on every stored dialog without removing any entry; entries are removed only when
	 * the BYE response arrives in receiveByeResponse.
	 */
	public void sendByes()
	{
		Enumeration enumerator = dialogs.elements();
		while(enumerator.hasMoreElements()){
			DialogInfo dlg_info = (DialogInfo)enumerator.nextElement();
			SipDialog dialog = dlg_info.getHandler();
			// A caller-side entry gets its handler only once the 200 response arrives, so calls
			// still being set up are skipped here.
			if(dialog == null){
				log.error("CallUA.sendBye( ): Cannot send a BYE since the dialog is NULL!");
				continue;
			}
			SipRequest bye = dialog.createRequest("BYE");
			if(bye == null){
				log.error("CallUA.sendBye( ): Cannot send a BYE since the BYE request returned by SipDialog is NULL!");	
				continue;
			}
			bye.setIsP2P(true);
			ContentLengthHeader cl_header = (ContentLengthHeader)bye.getHeader("Content-Length");
			// A BYE carries no body, so the length is forced to 0.
			cl_header.setNumber(0);
			try{
				client.scheduleTask(new OutgoingMessage(bye));
			}catch(Exception e){
				log.error("CallUA.sendBye( ): Failed to send a BYE request: " + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	//---------- UAC methods ----------
	
	private SipRequest createInviteRequest(String requestUri, UacAdapter adapter, String to)throws SipException
	{
		log.debug("CallUA.createInviteRequest( ): receiver: " + requestUri + ", toUri: " + to);

		SipRequest invite = null;
		// Any failure from createInitialRequest is rethrown as a SipException, so callers handle a
		// single exception type.
		try{
			invite = SipSession.createInitialRequest(adapter, "INVITE", requestUri);
		}catch (Exception e2){
			String error = "CallUA.createInviteRequest( ): SipSession.createInitialRequest( ) threw an"
				+ " exception: " + e2.toString();
			throw new SipException(error);
		}
		 
		
		ContentTypeHeader ctype_header = new ContentTypeHeader("application", "sdp");
		invite.setHeader(ctype_header);
	
		// Set the content-length.
		ContentLengthHeader clength_header = (ContentLengthHeader)invite.getHeader("Content-Length");
		// The length starts at 0 here, before createSDPOffer is given the request to add the
		// offer.
		clength_header.setNumber(0);
		
		ToHeader to_header = new ToHeader(new Address(new URI(to)));
		invite.setHeader(to_header);
		
		// Create the SDP offer.
		boolean success = MediaUtils.createSDPOffer(invite, mediaPorts, mediaManager, client.getEngine(), client.getConfig());
		// If no media port can be opened, the error is shown in the call view and thrown, so
		// initiateCall returns before any dialog is stored.
		if(!success){
			String error = "CallUA.createInviteRequest( )";
			String reason = "Failed to open a port for the media stream!";
			printError(error, reason);
			error += ": " + reason;
			throw new SipException(error);
		}
	
		return invite;	
	}

	public void receiveAck(SipRequest ack)
	{
		log.debug("CallUA.receiveAck( ): An ACK was received.");
	}

	/**
	 * Cleanup runs for any status code; a 481, for example, still closes and removes the call.
	 */
	public void receiveByeResponse(SipResponse response)
	{
		log.debug("CallUA.receiveByeResponse( ): A BYE " + response.getStatusCode() 
			+ " response was received."); 
	
		CallIDHeader cid_header = (CallIDHeader)response.getHeader("Call-ID");
		String callID = cid_header.getCallId();
	
		DialogInfo dlg_info = (DialogInfo)dialogs.get(callID);
		if(dlg_info == null){
			log.error("CallUA.receiveByeResponse( ): A BYE response was received but couldn't find the call.");
			return;
		}

		// Close the SIP connection.
		PeerID peer = dlg_info.getPayload();
		// A PeerID exists only when one was stored with the dialog, such as for an ICE connection,
		// so plain IP calls skip the close.
		if(peer != null){
			log.debug("CallUA.receiveByeResponse( ): Closing the SIP connection.");
			SipIPConnection.close(peer);
		}

		// An invalidate failure is only logged, so the entry is still removed below.
		try{
			dlg_info.getDialog().invalidate();
		}catch(Exception e){
			log.debug("CallUA.receiveByeResponse( ): An exception was caught while invalidating a "
					+ "session: " + e.toString());
		}

		dialogs.remove(callID);

	}

	public void receiveBye(SipRequest bye)
	{
		log.logMethodEntry("CallUA.receiveBye( )");

		try{
			CallIDHeader cid_header = (CallIDHeader)bye.getHeader("Call-ID");
			String call_id = cid_header.getCallId();

			DialogInfo dlg_info = (DialogInfo)dialogs.get(call_id);
			// A BYE for an unknown Call-ID is answered with 481 and changes nothing else.
			if(dlg_info == null){
				log.warning("CallUA.receiveBye( ): Received a BYE but could not find a call with "
						+ "Call-ID " + call_id);
				sendResponse(bye, 481);
				return;
			}

			client.getCallViewLogger().logToCallView("A BYE was received");
			
			// The 200 is scheduled before local teardown, so the peer is answered even if a later
			// step fails.
			SipResponse ok_resp = bye.createResponse(200);
			client.scheduleTask(new OutgoingMessage(ok_resp));

			// Closes every media stream held by the media handler, not only the streams of this
			// call.
			mediaManager.closeAll();

			// Close the SIP connection.
			PeerID peer = dlg_info.getPayload(); 
			if(peer != null){
				log.debug("CallUA.receiveBye( ): Closing the SIP connection.");
				SipIPConnection.close(peer);
			}

			try{
				dlg_info.getDialog().invalidate();
			}catch(Exception e){
				log.debug("CallUA.receiveBye( ): An exception was caught while invalidating a "
						+ "session: " + e.toString());
			}

			dialogs.remove(call_id);

			client.getLocalPeerId().show();

		}catch(SipException se){
			log.error("CallUA.receiveBye( ): A SipException was caught: " + se.toString());
		}

		log.logMethodExit("CallUA.receiveBye( )");
	}

	/**
	 * Builds and schedules a response with no body; a failure is only logged, and the request goes
	 * unanswered.
	 */
	private void sendResponse(SipRequest request, int status_code)
	{
		log.debug("CallUA.sendResponse( ): Sending a " + status_code + " response to a " 
			+ request.getMethod() + " request.");
		try{
			SipResponse response = request.createResponse(status_code);
			client.scheduleTask(new OutgoingMessage(response));
		}catch(SipException se){
			log.warning("CallUA.sendResponse( ): An exception was caught: " + se.toString());
			se.printStackTrace();
		}
	}
	
	//---------- UAS methods ----------

	public void receiveInvite(SipRequest request)
	{
		// The 200 is created first because receiveSDPOffer writes the SDP answer into it.
		try{
			// Create a 200 response.
			SipResponse response = request.createResponse(200);
			response.setHeader(new ContentTypeHeader("application", "sdp"));
		
			// Process the SDP offer.
			MediaUtils.receiveSDPOffer(request, mediaPorts, mediaManager, client.getEngine(),					
					client.getConfig(), response, this);

			// Send the response (do we send it in sync mode?)
			response.send();
		
			// Update the hashtable. The PeerID of an ICE connection is stored as well.
			CallIDHeader cid_header = (CallIDHeader)request.getHeader("Call-ID");
			String callID = cid_header.getCallId();

			PeerID peer = null;
			SipIPConnection connection = request.getConn();
			// Only ICE connections give a remote PeerID; for other connections it stays null, so
			// BYE handling later skips the connection close.
			if( connection instanceof SipICEConnection ){

				SipICEConnection sip_ice_connection = (SipICEConnection)connection;
				peer = sip_ice_connection.getRemotePeerID();
			}
		
			DialogInfo dlg_info = new DialogInfo(request.getSession(), callID, peer);
			// The handler is the dialog of the sent 200, so sendByes can send a BYE from the
			// callee side as well.
			dlg_info.setHandler(response.getDialog());
			dialogs.put(callID, dlg_info);
		
			FromHeader from_header = (FromHeader)request.getHeader("From");
			Address na = from_header.getAddress();
			String caller = null;
			// Uses the From display name when one is present, otherwise the user part of the From
			// URI.
			if(na.getDisplayName() != null)
				caller = na.getDisplayName();
			else
				caller = na.getURI().getUserInfo().getUser();

			log.debug("CallUA.receiveInvite( ): Received an INVITE from " + caller);
			client.stop();
			String console_message = client.getLocalName();
			client.getCallViewLogger().logToCallView(console_message);
			client.getCallViewLogger().logToCallView("An incoming call from " + caller);
		}catch(SipException se){
			log.error("CallUA.receiveInvite( ): A SipException was caught: " + se.toString());
		}
	}

	public void receiveInviteResponse(SipResponse response)
	{
		log.logMethodEntry("CallUA.receiveInviteResponse( )");

		int status_code = response.getStatusCode();
		CallIDHeader cid_header = (CallIDHeader)response.getHeader("Call-ID");
		String call_id = cid_header.getCallId();

		// Provisional responses return early, with no ACK and no change to the table.
		if(status_code >= 100 && status_code <= 199){
			log.debug("CallUA.receiveInviteResponse( ): A provisional response was received: " 
					+ response.getStatusCode());
			return;
		}else if(status_code == 200){ 
			DialogInfo dlg_info = (DialogInfo)dialogs.get(call_id);
			if(dlg_info == null){
				throw new NullPointerException("CallUA.receiveInviteResponse( ): Could not find the "
						+ "call for call-ID " + call_id);
			}

			// The receive delay is measured from the time set in initiateCall just before
			// scheduling the INVITE.
			long now = new Date().getTime();
			stats.updateRecvElapsed(now);
			stats.setEndTime(now);
			client.getCallViewLogger().logToCallView("INVITE response received. Delay: " 
				+ stats.getRecvElapsed() + "ms.");
			// Without ICE, call setup is complete at this point; with ICE, receiveCallback reports
			// the total delay instead.
			if(!client.getConfig().getBooleanProperty("useICE")){
				stats.updateTotalElapsed(now);
				printDebug("CallUA.receiveInviteResponse( )", 
						"Call setup done. Delay: " + stats.getTotalElapsed() + "ms");
			}

			dlg_info.setHandler(response.getDialog());

			// Handle the SDP answer.
			MediaUtils.receiveSDPAnswer(response, mediaPorts, mediaManager, 
					client.getEngine(), client.getConfig(), this);

		}else{
			String error = "CallUA.receiveInviteResponse( )";
			String reason = "Received an error response to INVITE: " + status_code;
			dialogs.remove(call_id);
			printError(error, reason);
		}
		
		// The ACK is built and sent for a 200 and for error responses alike.
		SipRequest ack = response.createAck();
		ack.setIsP2P(true);
		
		// Send the ACK.
		try{
			ack.send();
		}catch(SipException se){
			printError("CallUA.receiveInviteResponse( )", "Failed to send a SIP ACK.");
		}

		log.logMethodExit("CallUA.receiveInviteResponse( )");
	}

	private void printDebug(String method, String debug_info)
	{
		log.debug(method + ": " + debug_info);
		// Unlike printError, this checks that the call view exists before writing to it.
		CallViewLogger viewer = client.getCallViewLogger();
		if(viewer != null)
			viewer.logToCallView(debug_info);
		else
			log.error("CallUA.printDebug( ): The CallView is NULL!");
	}

	private void printError(String method, String error_info)
	{
		log.error(method + ": " + error_info);
		client.getCallViewLogger().logToCallView(error_info);
	}

	/**
	 * Sends an INVITE to the buddy's stored contact endpoint. contact_addr, when not null,
	 * replaces the host and port of the first Contact entry, and peer is stored with the dialog so
	 * the SIP connection can be closed after a BYE.
	 */
	public void initiateCall(Buddy buddy, UacAdapter uac, IPEndpoint contact_addr,
			PeerID peer)
	{
		if(contact_addr != null)
			log.logMethodEntry("CallUA.initiateCall( ): local IP: " + contact_addr.toString());
		String requestUri = null;
		IPEndpoint remote_ip = buddy.getContact();
		if(remote_ip == null)
			throw new NullPointerException("CallUA.initiateCall( ): Sending to a NULL IP address!");

		log.info("CallUA.initiateCall( ): Remote IP: " + remote_ip.toString());

		URI uri = new URI(buddy.getUri());

		requestUri = ("sip:" + uri.getUserInfo() + remote_ip.getIpAddress() + ":" + remote_ip.getPort());
		log.debug("CallUA.initiateCall( ): Request-URI: " + requestUri);

		// The time spent in createInviteRequest, which includes opening media ports for the offer,
		// is reported below as the candidate gathering delay.
		long startGathering = new Date().getTime();
			
		// Create the request.
		SipRequest invite = null;
		try{
			invite = createInviteRequest(requestUri, uac, buddy.getUri());
		}
		catch(Exception e){
			log.error("CallUA.initiateCall( ): Failed to create an INVITE request: " + e.toString());
			e.printStackTrace();
			return;
		}

		long finished = new Date().getTime() - startGathering;
		printDebug("CallUA.initiateCall( )", "ICE candidate gathering finished for media. Delay: " + finished + " ms, messages: " + StunTransaction.getNroOfMessagesSent() + ", retransmissions: " + StunTransaction.getRetransmissionsSent());
		
		if(invite == null)
			throw new NullPointerException("CallUA.initiateCall( ): A null" +
					"IP address was returned by the method createInviteRequest( )!");

		String call_id = SipHeaderManipUtils.getCallID(invite);
		// Registers this object as the packet receiver for the call, so receive is invoked when
		// media arrives.
		mediaManager.setPacketReceiver(call_id, this);

		if(contact_addr != null){
			ContactHeader contact_list = 
				(ContactHeader)invite.getHeader("Contact");
			if(contact_list == null)
				throw new NullPointerException("CallUA.initiateCall( ): The INVITE request has" 
						+ " no Contact header field!");
			if(contact_list.getNumberOfContacts() == 0)
				throw new NullPointerException("CallUA.initiateCall( ): The Contact header has" 
						+ " no contacts!");

			Address na = contact_list.getContact(0).getAddress();
			if(na == null)
				throw new NullPointerException("CallUA.initiateCall( ): The Contact header has" 
						+ " no contact address!");

			URI sipuri = na.getURI();
			HostPort hp = sipuri.getHostPort();
			
			hp.setHost(contact_addr.getIpAddress());
			hp.setPort(contact_addr.getPort());

			log.debug("CallUA.initiateCall( ): Contact hostport was replaced.");
		}

		invite.setIsP2P(true);

		if(call_id == null)
			throw new NullPointerException("CallUA.initiateCall( ): The Call-ID in the INVITE is NULL!");
		
		// The start time and the dialog entry are both recorded before scheduling, so a quick
		// response finds both already in place. The entry has no handler until the 200 arrives.
		stats.setRecvTime(new Date().getTime());
		dialogs.put(call_id, new DialogInfo(invite.getSession(), call_id, peer));

		try{
			client.scheduleTask(new OutgoingMessage(invite));
		}catch(Exception e){
			log.error("CallUA.initiateCall( ): Failed to send an INVITE request: " + e.toString());
			e.printStackTrace();
		}		

		log.logMethodExit("CallUA.initiateCall( )");
	}

	// IRtpCallbackReceiver interface
	@Override
	public void receiveCallback(int result, SipResponse response, IceCandidatePair pair)
	{
		long now = new Date().getTime();
		stats.updateEndElapsed(now);
		stats.updateTotalElapsed(now);

		String method = "CallUA.receiveCallback( )";
		String debug_msg = ", messages: " + StunTransaction.getNroOfMessagesSent() + ", retransmissions: " + StunTransaction.getRetransmissionsSent();
		
		if(response != null){
			printDebug(method, "ICE has finished for media. Delay: " + stats.getEndElapsed() + 
					"ms" + debug_msg);
			printDebug(method, "Call setup done. Delay: " + stats.getTotalElapsed() + "ms");
		}else{
			printDebug(method, "ICE has finished for media" + debug_msg);
			printDebug(method, "Call setup done.");
		}

		// The selected pair is optional. Printing it is guarded because its long form may throw,
		// and that must not escape the callback.
		if(pair != null){
			try{
				printDebug(method, "Selected pair: " + pair.toLongString());
			}catch(Exception e){
				log.error("CallUA.receiveCallback( ): An Exception: " + e.toString());
			}
		}
	}

	public Timers getStats()
	{
		return stats;
	}

	public void stopMedia()
	{
		mediaManager.closeAll();
	}

	@Override
	public void receive(byte[] data, RtpConnection connection) {

		// A zero since-start value marks that no media has arrived yet. Only the first packet
		// records and reports the delay, and later packets are just logged.
		if( stats.getTotalSinceStart() == 0){
			long now = new Date().getTime();
			stats.updateTotalSinceStart(now);
			printDebug("CallUA.receive( )", "First media packet received. Delay: " 
					+ stats.getTotalSinceStart() + "ms");
		}else
			log.debug("CallUA.receive( ): A media packet was received.");
		


	}

}
