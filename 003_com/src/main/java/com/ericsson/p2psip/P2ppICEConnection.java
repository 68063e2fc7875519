/*
 * Provides a P2PP connection whose socket layer is an ICE I/O object built from STUN servers, a
 * TURN server and the controlling role. Sending is inherited, with the remote address and port
 * logged on entry.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.io.P2ppIceIO;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;
import java.util.Vector;

public class P2ppICEConnection extends P2ppIPConnection {
    private P2ppIceIO iceIO;

    public P2ppICEConnection(P2ppCore core, PeerID destID, PeerID key,
            Vector stunServers, IPEndpoint turnServer, boolean isControlling)
            throws IOException {
        // The connection is created for a known destination and key. It is set to state 2 only
        // after its ICE I/O object exists.
        super(core, destID, false, key);
        this.iceIO = new P2ppIceIO(stunServers, turnServer, core
                .getConfigData(), isControlling, 500);
        setState(2);
    }

    public SocketIO getSocketIO() {
        return this.iceIO;
    }

    /**
     * Reports "stun" as the transport name; toString returns the same value.
     */
    protected String getTransport() {
        return "stun";
    }

    protected void send(P2ppMessage msg, Peer destination) throws IOException {
        this.logger.log(
                "Entering method P2ppICEConnection.send( ): remote address "
                        + this.iceIO.getRemoteAddress() + ":"
                        + this.iceIO.getRemotePort(), 5);

        super.send(msg, destination);

        this.logger.log("Exiting method P2ppICEConnection.send( )", 5);
    }

    public String toString() {
        return "stun";
    }
}
