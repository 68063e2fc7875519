/*
 * Picks the outgoing connection for a message and sends the message through it. send chooses among
 * three paths: a broadcast connection for method 2 when broadcastBPDiscovery is set,
 * getStunConnection when the configured transport is STUN, and selectConnection otherwise. Outside
 * plain TCP, the helpers use the local server connection for methods 2 and 8, or for method 27
 * carrying response code 2 or 8, and ask the ConnectionManager for a per-peer connection in the
 * remaining cases. A null result aborts the send with an exception.
 */
package com.ericsson.p2psip;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.chord.Chord;
import com.ericsson.p2psip.chord.ChordStateId;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;

/**
 * Helper class for sending messages.
 * 
 */
public class Transport {
    
	/**
	 * Send a message to a peer.
	 * @param core Overlay instance.
	 * @param message Not null
	 * @param peer Destination peer. Not null
	 * @throws IOException If there is a communications problem. 
	 * @throws ConnectionNotFoundException If a connection problem occurs.
	 */
	public static void send(P2ppCore core, P2ppMessage message, Peer peer) 
	        throws IOException, ConnectionNotFoundException {
        IPEndpoint endpoint = peer.getIpEndpoint();
        short method = message.commonHeader.getRequestType();
        ConnectionManager cm = core.getConnectionManager();
        P2ppIPConnection connection;
        String transport = core.getConfigData().getTransport();
        P2pSipLogger logger = core.getLogger();
        // The log text is built only when the log level is 4 or above, which avoids the string
        // work otherwise.
        if (logger.checkLevel() >= 4) {
            logger.info("P2ppTransport.send( ): Sending a " + message.toShortString() 
                + " to " + endpoint.toString() + ", remote peer: " + peer.toHexString() + ", transport: " + transport);
        }
        // The broadcast check comes first, so with broadcastBPDiscovery on, method 2 goes out by
        // broadcast whatever the transport is.
        if (method == 2 && core.getConfigData().getBooleanProperty("broadcastBPDiscovery")) {
            connection = cm.getBroadcastConnection();
        } else if (transport.equalsIgnoreCase("stun")) {
            connection = getStunConnection(core, message, peer);
        } else {
            // The id passed on is the method name and the request or response text joined by a
            // space.
            connection = selectConnection(core, peer, message.getRequestTypeAsStr() + " " + message.getReqOrRespString(), message);
        }
        // No connection found is reported as a NullPointerException carrying the peer, method and
        // node state, not as ConnectionNotFoundException.
        if (connection == null) {
            // The node's Chord state name is added to the error text, which requires getDHT() to
            // return a Chord.
            String state = ChordStateId.stateName(((Chord)core.getDHT()).getChordData().getState());
            throw new NullPointerException("P2ppTransport.send( ): WARNING: Could not find a connection for " 
                    + endpoint.toString() + ", peer: " + peer.toHexString() 
                    + ", message: " + P2ppUtils.getMessageName(message.commonHeader.getRequestType()) + " " + message.getReqOrRespString()
                    + ", connections: " + cm.getConnTableSize() + ", state: " + state);
        }
        // The chosen connection does the actual send; its exceptions propagate to the caller.
        connection.send(message, peer);
	}
	
    /**
     * Chooses the connection for sending when the transport is not STUN.
     * Completed transactions and methods 2 and 8 (directly or inside method 27)
     * use the server connection, except with TCP without HIP.
     * @param peer Not null
     * @param id Not null
     * @return The chosen connection.
     * @throws IOException
     * @throws ConnectionNotFoundException
     */
    private static P2ppIPConnection selectConnection(P2ppCore core, Peer peer, String id, P2ppMessage message) 
    throws IOException, ConnectionNotFoundException {
        core.getLogger().enter("P2ppTransport.getConnectionForTcpOrRequest( )");
        ConnectionManager cm = core.getConnectionManager();
        IPEndpoint endpoint = peer.getIpEndpoint();
        P2ppIPConnection connection;
        short methodCode = message.requestType();
		boolean hipEnabled = core.getConfigData().getBooleanProperty("useHIP");
    	boolean tcpEnabled = core.getConfigData().getTransport().equalsIgnoreCase("tcp");

    	// With HIP, the server-connection cases match those for non-TCP transports, but per-peer
    	// connections are opened to the HIT endpoint.
    	if (hipEnabled) {
    		// The destination host is addressed by its HIT, on the peer's port.
    		Hit hostID = peer.getPeerID().peerIDToHit();
    		// The HIT string replaces the IP address, while the port and transport are taken from
    		// the peer's endpoint.
    		IPEndpoint hostEndpoint = new IPEndpoint(hostID.toString(), endpoint.getPort(), endpoint.getTransport());
            core.getLogger().debug("P2ppTransport.getConnectionForTcpOrRequest(): Sending to a HIT: " + hostID.toString() + ", port: " + hostEndpoint.getPort() + " (" + hostEndpoint.getTransport() + ")");
        	// getUseServerPort is checked before the method code, so it selects the server
        	// connection for any method.
        	if (message.getUseServerPort()) {
        		connection = cm.getLocalServerConnection();
        	} else if (methodCode == 2 || (methodCode == 27 && message.responseCode() == 2)){
        		connection = cm.getLocalServerConnection();
        	} else if (methodCode == 8 || (methodCode == 27 && message.responseCode() == 8)) {
        		connection = cm.getLocalServerConnection();
        	} else {	
                connection = cm.getConnection(core, hostEndpoint, peer, id, message);
        	}
    	} else {
    	    if (tcpEnabled) {
    	        // With TCP and no HIP, every message, including methods 2 and 8, uses a per-peer
    	        // connection.
    	        connection = cm.getConnection(core, endpoint, peer, id, message);
            } else {
                // Other transports:
                if (message.getUseServerPort() ) {
                	connection = cm.getLocalServerConnection();
                } else if (methodCode == 2 || (methodCode == 27 && message.responseCode() == 2)){
                	connection = cm.getLocalServerConnection();
                } else if (methodCode == 8 || (methodCode == 27 && message.responseCode() == 8)) {
                	core.getLogger().debug("P2ppTransport.getConnectionForTcpOrRequest( ): Returning local server connection.");
                	connection = cm.getLocalServerConnection();
                } else {	
                    connection = cm.getConnection(core, endpoint, peer, id, message);
                }
            }
    	}
        return connection;
    }
	    
    /**
     * Unlike selectConnection, this checks getUseServerPort only for methods 25 and 26 and for ACK
     * requests whose response code is 25 or 26; other methods with it set still go through ICE.
     */
    private static P2ppIPConnection getStunConnection(P2ppCore core, P2ppMessage message, Peer peer) {
        ConnectionManager cm = core.getConnectionManager();
        short methodCode = message.commonHeader.getRequestType();
        P2ppIPConnection connection;
        if (methodCode == 2 || (methodCode == 27 && message.responseCode() == 2)){
        	connection = cm.getLocalServerConnection();
        } else if (methodCode == 8 || (methodCode == 27 && message.responseCode() == 8)) {
        	connection = cm.getLocalServerConnection();
        } else if ((methodCode == 25 || methodCode == 26) 
        		&& message.isRequest() && message.getUseServerPort()) {
        	// Completed transactions of methods 25 and 26 are sent locally:
        	connection = cm.getLocalServerConnection();
        } else if ((methodCode == 25 || methodCode == 26) 
        		&& message.isResponse() && message.getUseServerPort()) {
        	connection = cm.getLocalServerConnection();
        } else if (message.isRequest() && message.requestType() == P2ppConstants.ACK 
        		&& (message.responseCode() == 25 || message.responseCode() == 26)
                && message.getUseServerPort()) {
        		connection = cm.getLocalServerConnection();
        } else {
            // All remaining messages use an ICE connection for the peer, chosen with the core's
            // measurement data.
            connection = cm.getIceConnection(peer, core.getMeasurementData());
        } 
        return connection;
    }        

}
