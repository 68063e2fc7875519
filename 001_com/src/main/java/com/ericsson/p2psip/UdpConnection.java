/*
 * Implements a P2ppIPConnection over a UDP DatagramSocketIO in two roles: the server constructor
 * binds the given port, and the client constructor opens a socket without a port and sets state 2.
 * Both refuse to run when the core's transport name is simu, throwing a RuntimeException before
 * any socket opens. Both start the receiver once the socket exists. Sending adds logging around
 * the base-class send.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.transport.DatagramSocketIO;
import com.ericsson.p2psip.transport.PeerIO;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;

/**
 * Connection over a UDP datagram socket.
 */
public class UdpConnection extends P2ppIPConnection {

	/** Handles this connection's I/O. */
    private DatagramSocketIO udpIo;
   
    /**
     * Server socket constructor.
     * @param core Not null
     * @param port
     * @throws IOException If an I/O problem occurs.
     */
    protected UdpConnection(P2ppCore core, int port) throws IOException {
    	super(core, null, true, null);
    	// The check runs before the socket is created, so a rejected call opens no socket; the
    	// comparison ignores case.
    	if (core.getTransportInfo().getTransportName().equalsIgnoreCase("simu")) {
    		String errStr = "P2ppUDPConnection.<init>(1): Trying to create a UDP connection although transport is SIMU!";
    		logger.logWithContext(errStr, 1, "UDPConn");
    		throw new RuntimeException(errStr);
    	}
    	udpIo = new DatagramSocketIO(port);
    	logger.logMessage("P2ppUDPConnection( ): UDP datagram connection was opened [" 
    			+ udpIo.getLocalAddress() + ":" + udpIo.getLocalPort() + "]", 5);
    	startReceiver();
    	logger.logMessage("Opened " + this + " [" + udpIo.getLocalAddress() 
    			+ ":" + udpIo.getLocalPort() + "]", 5);
    }
   
    /**
     * Client socket constructor.
     * @param core Not null
     * @param localPeerID
     * @param remotePeerID
     * @throws IOException If an I/O problem occurs.
     */
    protected UdpConnection(P2ppCore core, PeerID localPeerID,
    		PeerID remotePeerID) throws IOException {
    	super(core, localPeerID, false, remotePeerID);
    	if (core.getTransportInfo().getTransportName().equalsIgnoreCase("simu")) {
    		String errStr = "P2ppUDPConnection.<init>(1): Trying to create a UDP connection although transport is SIMU!";
    		logger.logWithContext(errStr, 1, "UDPConn");
    		throw new RuntimeException(errStr);
    	}  
    	udpIo = new DatagramSocketIO();
    	logger.logMessage("P2ppUDPConnection( ): UDP datagram connection was opened [" 
    			+ udpIo.getLocalAddress() + ":" + udpIo.getLocalPort() + "]", 5);
    	// setState(2) comes before startReceiver, so the state is already set when the receive
    	// loop begins.
    	setState(2);
        startReceiver();
    	logger.logMessage("Opened " + this + " [" + udpIo.getLocalAddress() + ":" + udpIo.getLocalPort() + "]", 5);
    }    
	
	@Override
	public PeerIO getNetworkIO() {
		return udpIo;
	}
	
    @Override
    protected String getTransportName() {
    	return "udp";
    }
    
    @Override
    protected void sendMessage(P2ppMessage message, Peer peer) throws IOException {
        // The logged remote address comes from the socket I/O, not from the peer argument.
        logger.logMessage("Entering method P2ppUDPConnection.send( ): remote address " 
                + udpIo.getRemoteAddress() + ":" + udpIo.getRemotePort(), 5);
        super.sendMessage(message, peer);
        logger.logMessage("Exiting method P2ppUDPConnection.send( )", 5);
    }    

}
