package com.ericsson.p2psip;

import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.transport.P2ppIceIO;
import com.ericsson.p2psip.transport.PeerIO;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;
import java.util.Vector;

/**
 * A connection whose network I/O goes through ICE/STUN candidates.
 */
public class P2ppICEConnection extends P2ppIPConnection {
    
    /**
     * Returned as this connection's network I/O in place of the superclass one, so every send and
     * receive goes through the ICE candidates.
     */
    private P2ppIceIO iceIO;
    
    /**
     * Constructor
     * @param nmlComponent nmlComponent
     * @param peerID neighbor peer-id
     * @param localPeerID localPeerID
     * @param localCandidates localCandidates
     * @param remoteCandidate remoteCandidate
     * @param isPublic isPublic
     * @throws IOException IOException
     */
    public P2ppICEConnection(P2ppCore nmlComponent,
            PeerID peerID, PeerID localPeerID, 
            Vector localCandidates, IPEndpoint remoteCandidate, 
            boolean isPublic)
                throws IOException {
        // Passes false as the third argument, unlike the isPublic flag, which goes only to the ICE
        // I/O below.
        super(nmlComponent, peerID, false, localPeerID);
        iceIO = new P2ppIceIO(localCandidates, remoteCandidate, 
                nmlComponent.getTransportInfo(), isPublic, 500);
        // The connection starts in state 2 right after the ICE I/O is created, rather than in the
        // superclass's initial state.
        setState(2);
    }

    /**
     * This method returns the IceIO.
     * @return IceIO
     */
    @Override
    public PeerIO getNetworkIO() {
        return iceIO;
    }
    
    /**
     * This method return the string representing the transport connection name.
     * @return String
     */
    @Override
    protected String getTransportName() {
        return "stun";
    }
    
    /**
     * Sends a message through the superclass, logging the remote address.
     * @param message message to be sent
     * @param remote remote
     * @throws IOException exception
     */
    @Override
    protected void sendMessage(P2ppMessage message, Peer remote)
    throws IOException {
        
        logger.logMessage("Entering method P2ppICEConnection.send( ): "
                + "remote address " + iceIO.getRemoteAddress() + ":" 
                + iceIO.getRemotePort(), 5);
        
        super.sendMessage(message, remote);
              
        logger.logMessage("Exiting method P2ppICEConnection.send( )",
                    5);
        
    }
    
    /**
     * This method returns a string representation of the connection.
     * @return String
     */
    @Override
    public String toString() {
        return "stun";
    }
}
