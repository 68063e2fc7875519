package com.ericsson.p2psip.ui;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.ice.IAppAttachCallbackReceiver;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.PeerID;
import com.selrivex.ice.StunTransaction;

import java.io.IOException;
import java.util.Date;

/**
 * This static class provides utility methods that are needed by the UI controller
 * 
 *
 */
public abstract class ConnUtils {
    /**
     * Establish an ICE connection that will be used for SIP communication with the remote peer by starting
     * an AppAttach operation through the DHT of the P2P engine.
     * 
     * @param remotePeerID Peer-ID of the remote peer
     * @param reqID ID of the request that is attached to the AppAttach operation
     * @param p2pEngine P2P engine that is used by the UI controller
     * @param iaacr Callback that will be called when the AppAttach operation has finished
     * @return true if the ICE negotiation was started successfully
     */
    private static boolean setupSipICEConnection(PeerID remotePeerID,  String reqID, 
            P2PEngine p2pEngine,  IAppAttachCallbackReceiver iaacr) {
        P2pSipLogger logger = P2pSipLogger.getInstance("ConnUtils");
        logger.enter("ConnUtils.setupSipICEConnection( )");
        
        // A null Peer-ID fails fast here rather than being passed into the DHT, where the failure
        // would surface later and away from the caller.
        if (remotePeerID == null) {
            throw new NullPointerException("ConnUtils.setSipICEConnection( ): remote Peer-ID is NULL!");
        } 
        
        try {
            // Non-blocking: this only starts the AppAttach, and its outcome arrives later through
            // iaacr rather than as a return value.
            p2pEngine.getDht().setupAppConnection(remotePeerID, iaacr, reqID);
        } 
        catch(IOException e) {
            logger.error("ConnUtils.setupSipICEConnection( ): An exception was caught: " + e.toString());
            e.printStackTrace();
            // Only an IOException is turned into false; any other exception from the DHT
            // propagates to the caller.
            return false;
        }

        logger.exit("ConnUtils.setupSipICEConnection( )");
        return true;
    }
    
    
    /**
     * Establish an ICE connection that will be used for SIP communication with the remote peer. If a ready SIP
     * connection already exists, no new connection is set up.
     * Otherwise start an AppAttach operation, which will establish the connection.
     * <p>
     * <b>Note:</b> This method is non-blocking, since it signals the AppAttach module to start the AppAttach 
     * task. The results of the task will be delivered to this class with a callback, 'iaacr'.
     * 
     * @param result LookupResult which contains the fetched Peer-ID and the lookup ID
     * @param destIpe [IN/OUT] (IP endpoint) If a SipICEConnection with the remote peer already exists, 
     *        the destination addresses of the existing connection will be copied here so the SIP operation 
     *        can be targeted at the correct destination. If no connection exists, this parameter won't be set.
     * @param p2pEngine P2P engine that is used by the UI controller
     * @param iaacr Callback that will be called when the AppAttach operation has finished
     * @param pendingLookupTable "Pending lookups hashtable", used by the UI for storing requests while 
     *        they are waiting for DHT events
     * @return The IP address and port of the selected local candidate of an existing connection, or null
     *         if no connection exists yet or an error occurred
     */
	public static IPEndpoint establishICEConnection(LookupResult result, IPEndpoint destIpe, 
            P2PEngine p2pEngine, IAppAttachCallbackReceiver iaacr, PendingLookupTable pendingLookupTable) {
        P2pSipLogger       logger = P2pSipLogger.getInstance("ConnUtils");
		IPEndpoint localListeningAddr;
		IPEndpoint destAddr = destIpe;
        // The lookup ID doubles as the request ID, so the AppAttach callback and the pending
        // lookup table share one key.
        String reqID = result.getLookupID();
		
		// The fetched Peer-ID is checked before it is copied into a new PeerID, so a null fails
		// with a named message.
		if (result.getFetchedPeerID() == null) {
			throw new NullPointerException("ConnUtils.establishICEConnection( ): " +
				"Peer-ID in the LookupResult is null!");
		}
		
		PeerID remotePeerID = new PeerID(result.getFetchedPeerID());

		// An existing connection to this peer is reused, so no second ICE negotiation is started
		// for the same remote peer.
		if (!SipIPConnection.connectionExists(remotePeerID)) {
    		logger.info("ConnUtils.establishICEConnection( ): Using an AppAttach to establish " +
    						"a connection for SIP.");
    		if (setupSipICEConnection(remotePeerID, reqID, p2pEngine, iaacr) == false) {
    		    // The requests queued under this ID are dropped because no callback will ever
    		    // arrive to serve them.
    		    pendingLookupTable.removeAll(reqID);
    		    return null;
            }
		    // Null tells the caller that the connection is still being negotiated and the result
		    // will come later through the callback.
		    localListeningAddr = null;
		}
		else {
		    // The level check keeps the hex conversion of the Peer-ID from running when the
		    // message would not be logged.
		    if (logger.checkLevel() >= 4) {
		        logger.info("ConnUtils.establishICEConnection( ): We already have a SipIPConnection with this peer: " + 
		                remotePeerID.toShortHexString());
		    }

		    SipICEConnection conn = SipIPConnection.getConnection(remotePeerID);
		    String ip;
		    int    port;
		    
		    try {
		        //The transport address of the connection will be used
		        //as the destination address of the SIP operation
		        ip = conn.getRemoteAddress();
		        port = conn.getRemotePort();
		    }
		    catch(SipException e) {
		        logger.error("ConnUtils.establishICEConnection( ): An exception was caught: " 
		    	          + e.toString());
		        //This is a fatal error, we cannot do anything without the remote transport address
		        pendingLookupTable.removeAll(result.getLookupID());
		        return null;
		    }
		    
		    //Store the destination address where the SIP operation will be sent to
		    if (destAddr != null) {
		        destAddr.setIpAddress(ip);
		        destAddr.setPort(port);
		        destAddr.setTransport(conn.getTransport());
		    } else {
		        // This new endpoint is only local, so a caller that passed null never sees the
		        // destination; only the return value reaches it.
		        destAddr = new IPEndpoint(ip, port, conn.getTransport());
		    }
		
		    logger.debug("ConnUtils.establishICEConnection( ): destination IP: " + destAddr.toString());
			
		    localListeningAddr = conn.getIPEOfSelectedLocalCandidate();
		}
		
      	return localListeningAddr;
	}
	
	/**
	 * Handles an incoming AppAttach request for a SIP ICE connection. The connection is attached to the
	 * UAS and stored in SipIPConnection.
	 * 
	 * @param conn New SipICEConnection that was constructed from the incoming AppAttach
	 * @param sipUA (SipUserAgent)
	 * @param callView Call view, can be null
     */
	public static void incomingAppAttach(SipICEConnection conn, SipUserAgent sipUA, CallView callView) {
        String ipaddr;
        int port;
        P2pSipLogger logger = P2pSipLogger.getInstance("ConnUtils");
        logger.enter("ConnUtils.incomingAppAttach( )");
        
        // Extract the remote transport address of the new incoming connection and store it in SipIPConnection
        try {
            ipaddr = conn.getRemoteAddress();
            port = conn.getRemotePort();
        }
        catch(SipException e) {
            logger.error("ConnUtils.incomingAppAttach( ): Failed to " +
                "read the remote transport address: " + e.toString());
            return;
        }

        // Incoming connections are bound to the UAS, while outgoing ones in receiveCallback are
        // bound to the UAC.
        conn.setCore(sipUA.getUAS());
                        
        // Registering the connection lets later calls to the same peer reuse it through
        // connectionExists.
        SipIPConnection.addConnection(conn, ipaddr, port, conn.getTransport());

        if (callView != null) {
            // The counters read here are static totals across all STUN transactions, not counts
            // for this connection alone.
            callView.addText("ICE finished for SIP. Messages: " + StunTransaction.getNroOfMessagesSent() +
                    ", retransmissions: " + StunTransaction.getRetransmissionsSent());
        }
        logger.info("ConnUtils.incomingAppAttach( ): A SIP connection was added.");
    }


	
	/**
     * Callback method which is called after ICE for an outgoing AppAttach has finished.
     * On success the SipICEConnection is stored for later usage, and all pending lookups associated
     * with reqID are handled. On failure the connection is terminated.
     * 
     * @param result 0 if the connection was set up successfully, otherwise an error has occurred
     * @param conn The SIP ICE connection
     * @param reqID ID of the request. Identifies the pending requests in the list of pending lookups.
     * @param sipUA (SipUserAgent)
     * @param pendingLookupTable "Pending lookups hashtable", used by the UI for storing requests while they are
     *        waiting for DHT events
     * @param callView Call view of the user agent view, can be null
	 */
	public static void receiveCallback(int result, SipICEConnection conn, String reqID, SipUserAgent sipUA,
            PendingLookupTable pendingLookupTable, CallView callView) {
	    P2pSipLogger logger = P2pSipLogger.getInstance("ConnUtils");
	    
	    if (result == 0) {
           	// The UAC is bound before the address is read, so it stays attached even if reading
           	// the address fails below.
           	conn.setCore(sipUA.getUAC());
	                    
	        String destIP;
	        int    destPort;
	
	        try {
	            destIP   = conn.getRemoteAddress();
	            destPort = conn.getRemotePort();
	        }
	        catch(SipException e) {
	            logger.error("ConnUtils.UAS.receiveCallback(SipICEConnection): A SipException was caught: " + e.toString() + 
	            ". The connection won't be added.");
	            // Without the remote address the queued requests cannot be served, so they are
	            // dropped and the connection is not registered.
	            pendingLookupTable.removeAll(reqID);
	            return;
	        }
	        
	        logger.info("ConnUtils.receiveCallback(SipICEConnection): A SIP ICE connection has been set up. Remote IP: " + destIP + 
	        			":" + destPort);
	
			// The transport is fixed to "udp" here, unlike incomingAppAttach, which takes it from
			// conn.getTransport().
			IPEndpoint destIpe = new IPEndpoint(destIP, destPort, "udp");
          
			//Save the SipICEConnection so we can later reuse it if the remote peer has been
            //called earlier
            SipIPConnection.addConnection(conn, destIP, destPort, "udp");
		    
			//The connection gives from it the selected local candidate
	        IPEndpoint selectedLocalCand = conn.getIPEOfSelectedLocalCandidate();
	        
			//Now send the selectedLocalCand, destIpe, and remote Peer-ID to the waiting "client". All are needed
	        //for the SIP INVITE message.
	        PendingLookupTask plt = pendingLookupTable.get(reqID);
	        // Type 2 is a call; ICE statistics are recorded only for calls and only when a view
	        // exists to show them.
	        if ((plt != null) && (plt.getType() == 2) && (callView != null))
	        {
	        	long time = new Date(System.currentTimeMillis()).getTime();
	        	CallStatistics cs = sipUA.getCallUA().getCallStats();
	        	cs.iceForSipFinished(time);
            	callView.addText("ICE finished for SIP. Delay: " +  cs.getIceForSipDelay() + "ms, messages: " + StunTransaction.getNroOfMessagesSent() + 
            			", retransmissions: " + StunTransaction.getRetransmissionsSent());
	        }
			
            // The peer ID is taken from the connection itself, because the lookup result is not
            // available in this callback.
            PeerID remotePeerID = conn.getRemotePeerID();
        	        
			//The stored outgoing lookups to the remote Peer-ID can now be sent
        	LookupUtils.handleSuccessfulLookup(reqID, selectedLocalCand, destIpe, remotePeerID, 
        			pendingLookupTable, sipUA);
        }
        else {
            //ICE has failed for SIP, so the connection is closed
            try {conn.terminate();}
            catch(SipException e) {
                logger.warning("ConnUtils.receiveCallback( ): A SipException was caught "
                        + "while closing a SipICEConnection( ): " + e.toString());
            }
        }
                
        // This runs on both success and failure, so the table never keeps entries for a finished
        // AppAttach.
        pendingLookupTable.removeAll(reqID);
		    
	    logger.exit("ConnUtils.receiveCallback(int, SipICEConnection, String)");
	}
}
