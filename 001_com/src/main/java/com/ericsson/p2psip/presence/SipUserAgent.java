package com.ericsson.p2psip.presence;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;

/**
 * Acts as a SIP user agent.
 * Provides functions for sending an instant messages, presence 
 * subscriptions or invites. Does not provide functions
 * for receiving instant messages, presence or invites.
 * That functionality is in the class UasAdapter.
 * 
 */
public class SipUserAgent implements SipExceptionHandler {

    Log log = Log.create("SipUserAgent");
    UasAdapter uas;
    UacAdapter uac;
    ChatUserAgent buddyHandler;
    PresenceUA subscriptionHandler;
    CallUserAgent inviteHandler;
    private ClientEventListener engine;

    /**
     * Handlers are created before the engine check, but a null P2P engine still aborts
     * construction.
     */
    public SipUserAgent(ClientEventListener engine) {
        this.engine = engine;

        buddyHandler = new ChatUserAgent(engine);

        subscriptionHandler = new PresenceUA(engine);

        inviteHandler = new CallUserAgent(engine);

        P2PEngine p2pEngine = engine.getEngine();
        if (p2pEngine == null) {
            String error = "SipUserAgent.<init>: P2PEngine is NULL!";

            throw new NullPointerException(error);
        }

        // If a SipException occurs here, construction fails instead of leaving uas or uac null.
        try {
            uas = new UasAdapter(this, this, p2pEngine);
            uac = new UacAdapter(this, this, p2pEngine);
        } catch (SipException se) {
            log.warning("SipUserAgent.<init>: A SipException was caught: " +
                se.toString());
            se.printStackTrace();
            throw new RuntimeException("SipUserAgent.<init>: Failed to create UAS or UAC", se);
        }

        
    }

    /**
     * Handles an exception reported by the SIP stack.
     *
     * @param se
     */
    @Override
    public void handleException(SipException se) {
        log.error("SipUserAgent.handleException( ): ERROR: " + se.toString());

        String message = se.getMessage();

        // Socket-closed and client-timeout errors are only logged. Every other error is shown to
        // the user through the engine.
        if ((message != null) && (message.indexOf("Socket closed") >= 0)) {
            log.debug("SipUserAgent.handleException( ): Socket was closed.");
        } else if ((message != null) &&
                (message.indexOf("Timeout in Client") >= 0)) {
            log.debug("SipUserAgent.handleException( ): Timeout in client transaction.");
        } else {
            engine.printMessage("Error",
                "An error occurred: " + message);
            se.printStackTrace();
        }
    }

    /**
     * Sends an instant message.
     *
     * @param text the message text.
     * @param to the recipient.
     * @param via the endpoint to send the message through.
     */
    public void sendMessage(String text, Buddy to, IPEndpoint via) {
        buddyHandler.sendInstantMessage(text, to,
            uac, via);
    }
    
    public void sendSubscribe ( Buddy to, IPEndpoint via )
    {
    	subscriptionHandler.createSubscription( to, uac, via );
    }
    
    public void sendInvite ( Buddy to, IPEndpoint via, PeerID target )
    {
    	inviteHandler.initiateCall( to, uac, via, target );
    }

    public ChatUserAgent getBuddyHandler() {
        return buddyHandler;
    }

    public PresenceUA getSubscriptionHandler() {
        return subscriptionHandler;
    }
    
    public CallUserAgent getInviteHandler ( )
    {
    	return inviteHandler;
    }

    /**
     * uac is not closed if closing uas throws.
     */
    public void terminate() {
        try {
            uas.close();
            uac.close();
        } catch (SipException se) {
            log.error("SipUserAgent.terminate( ): Failed to close UAS or UAC: " +
                se.toString());
            se.printStackTrace();
        }
    }
    
    public UacAdapter getUac() {
    	return uac;
    }
    
    public UasAdapter getUas() {
    	return uas;
    }

    /**
     * Sets the host and port of the first contact address of a SIP request
     * to the server reflexive address of the ICE connection matching the
     * endpoint given as the second parameter. If there is no such
     * connection, the request is left unchanged.
     * 
     * @param request the request to be manipulated.
     * @param contact the endpoint whose connection is looked up.
     */
    public static void setContactHeader(SipRequest request, IPEndpoint contact) {
    	// Only an ICE connection yields an address, so a plain UDP connection leaves the Contact
    	// header as it was.
    	IPEndpoint hopefullySrflxCand = 
    		SipUserAgent.resolveRemoteAddress(contact);
    	
    	if(hopefullySrflxCand != null) {
    		// This assumes the request already has a Contact header with at least one entry.
    		HostPort hostPort = ((ContactHeader) request.getHeader("Contact"))
    			.getContact(0).getAddress()
    				.getURI().getHostPort();
    		hostPort.setHost(hopefullySrflxCand.getIpAddress());
    		hostPort.setPort(hopefullySrflxCand.getPort());
    	}
    }

	/**
     * Looks up the UDP connection for the given endpoint from the
     * connection table. If it is an ICE connection, its server reflexive
     * address is returned.
     * 
     * @param contact the endpoint to look up.
     * 
     * @return the server reflexive address, or null if the matching
     * connection is not an ICE connection.
     */
    public static IPEndpoint resolveRemoteAddress(IPEndpoint contact) {
    	// The lookup is by address and port over UDP only. The result is null when nothing matches
    	// or the match is not ICE.
    	IPEndpoint result = null;
    	// find a suitable connection from the connection table.
		SipIPConnection matchingCon = 
			SipIPConnection.getExistingConnection(
					contact.getIpAddress(), contact.getPort(), "udp");

		// if connection is ICE, use srflx candidate as contact address
		if(matchingCon instanceof SipICEConnection) {
			result = 
				((SipICEConnection)matchingCon).getIPEOfSelectedLocalCandidate();
			
		}
		return result;
    }
}
