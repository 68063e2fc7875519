/*
 * Implements a server-side P2ppIPConnection whose I/O is a StunIO bound to a given port and built
 * from the stack's transport info. The receiver is started once that I/O exists. Sending only adds
 * entry and exit logging around the base-class send, and both the transport name and toString are
 * "stun".
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.transport.PeerIO;
import com.ericsson.p2psip.transport.StunIO;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;

/**
 * See P2ppIPConnection.
 *
 */
public class TurnServerConnection extends P2ppIPConnection {
	
	/** Handles this connection's I/O. */
    private StunIO stunIo;
	   
    public TurnServerConnection(P2ppCore stack, int serverPort) throws IOException {
    	super(stack, null, true, null);
    	stunIo = new StunIO(serverPort, stack.getTransportInfo());
    	logger.debug("P2ppTURNServerConnection(P2ppCore, int): STUN connection was opened.");
    	logger.info("P2ppTURNServerConnection(P2ppCore, int): Local IP: " + stunIo.getLocalAddress() + ":" + stunIo.getLocalPort());
    	// startReceiver runs last, after stunIo is assigned.
    	startReceiver();
    }

    @Override
    public PeerIO getNetworkIO() {
        return stunIo;
    }
    
    @Override
    protected void sendMessage(P2ppMessage message, Peer peer) throws IOException {
        logger.logMessage("Entering method P2ppTURNServerConnection.send( ): remote address " 
                + stunIo.getRemoteAddress() + ":" + stunIo.getRemotePort(), 5);
        super.sendMessage(message, peer);
        logger.logMessage("Exiting method P2ppTURNServerConnection.send( )", 5);
    }
    
    @Override
    protected String getTransportName() {
    	return "stun";
    }
    
    /**
     * Returns only the transport name, so any log line that prints this connection shows "stun".
     */
    public String toString() {
    	return "stun";
    }
    
}
