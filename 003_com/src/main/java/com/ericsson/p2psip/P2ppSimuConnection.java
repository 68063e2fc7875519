/*
 * Provides a simulated P2PP connection backed by SimuIO instead of real sockets. Each send passes
 * a new message object built from the original to SimuIO and stamps the connection's time. It then
 * records the byte count in SrvDscStats averages chosen by message type and by whether the message
 * is a request or a response.
 */
package com.ericsson.p2psip;

import com.ericsson.jiam.SrvDscStats;
import com.ericsson.p2psip.io.SimuIO;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;

public class P2ppSimuConnection extends P2ppIPConnection {
    private SimuIO simuIO;

    /**
     * Opens a connection on a given local port with no destination or key, passing true to the
     * parent constructor. Unlike the second constructor, it does not set state 2.
     */
    protected P2ppSimuConnection(P2ppCore core, int portNum) throws IOException {
        super(core, null, true, null);
        String localIP = core.getConfigData().getLocalIP().getIpAddress();
        this.simuIO = new SimuIO(localIP, portNum, this);
        this.logger.log("P2ppSimuConnection( )[1]: Simulated connection "
                + "was opened [" + this.simuIO.getLocalAddress() + ":"
                + this.simuIO.getLocalPort() + "]", 5);
    }

    /**
     * Opens a connection to a known destination, letting SimuIO pick the local port, and sets
     * state 2 once it is open.
     */
    protected P2ppSimuConnection(P2ppCore core, PeerID destID, PeerID key)
            throws IOException {
        super(core, destID, false, key);
        String localIP = core.getConfigData().getLocalIP().getIpAddress();
        this.simuIO = new SimuIO(localIP, this);
        this.logger.log("P2ppSimuConnection( )[2]: Simulated connection "
                + "was opened [" + this.simuIO.getLocalAddress() + ":"
                + this.simuIO.getLocalPort() + "]", 5);
        setState(2);
    }

    public SocketIO getSocketIO() {
        return this.simuIO;
    }

    protected String getTransport() {
        return "simu";
    }

    protected void send(P2ppMessage msg, Peer destination) throws IOException {
        checkMessage(msg, destination);

        IPEndpoint destIP = determineDestinationIP(destination);
        // The new message built from msg is what goes to SimuIO; the counters still read the
        // original msg.
        P2ppMessage copy = new P2ppMessage(msg);

        int bytesSent = this.simuIO.send(copy, destIP);
        setTimestamp(MyTimer.getTime());
        // A negative result from SimuIO is replaced by an estimate of the encoded length plus 20.
        // For example, a message of length 100 counts as 120 bytes.
        if (bytesSent < 0)
            bytesSent = msg.calculateLength() + 20;

        // A count that is still zero or below prints an error and ends the whole JVM with exit
        // status 0.
        if (bytesSent <= 0) {
            String text = "P2ppSimuConnection.send( ): ERROR: bytes sent is "
                    + "too small: " + bytesSent + "!";
            System.err.println(text);
            System.exit(0);
        }
        updateMessageCounters(msg, bytesSent);

        actionsOnMessageSent(this.simuIO, destIP, msg, bytesSent);
    }

    /**
     * Redirection-related messages first add their bytes to sum 4. LOOKUP_OBJECT and PUBLISH
     * messages also update one extra average: 32/29 for lookup request/response and 30/31 for
     * publish request/response. Every message then updates one per-type slot.
     */
    private void updateMessageCounters(P2ppMessage msg, int bytesSent) {
        if (msg.getIsRedirRelated()) {
            SrvDscStats.getInstance().incrementSum(4, bytesSent);
            int counter = -1;
            if (msg.requestType() == P2ppConstants.LOOKUP_OBJECT) {
                if (msg.isResponse())
                    counter = 29;
                else if (msg.isRequest())
                    counter = 32;
            } else if (msg.requestType() == P2ppConstants.PUBLISH) {
                if (msg.isRequest())
                    counter = 30;
                else if (msg.isResponse()) {
                    counter = 31;
                }
            }
            if (counter >= 0) {
                SrvDscStats.getInstance().updateAverage(counter, bytesSent);
            }
        }

        SrvDscStats srvDscStats = SrvDscStats.getInstance();
        boolean isRequest = msg.isRequest();
        int msgType = msg.requestType();
        if (isRequest) {
            // Each type's response slot is its request slot plus one, for example 47 and 48 for
            // KEEP_ALIVE. ACK has a request slot (51) only, and types not listed update nothing.
            switch (msgType) {
            case P2ppConstants.KEEP_ALIVE:
                srvDscStats.updateAverage(47, bytesSent);
                break;
            case P2ppConstants.LOOKUP_PEER:
                srvDscStats.updateAverage(41, bytesSent);
                break;
            case P2ppConstants.EXCHANGE_TABLE:
                srvDscStats.updateAverage(45, bytesSent);
                break;
            case P2ppConstants.PUBLISH:
                srvDscStats.updateAverage(37, bytesSent);
                break;
            case P2ppConstants.TUNNEL:
                srvDscStats.updateAverage(43, bytesSent);
                break;
            case P2ppConstants.LOOKUP_OBJECT:
                srvDscStats.updateAverage(39, bytesSent);
                break;
            case P2ppConstants.MULTIHOP_PING:
                srvDscStats.updateAverage(49, bytesSent);
                break;
            case P2ppConstants.ACK:
                srvDscStats.updateAverage(51, bytesSent);
            }
        } else {
            switch (msgType) {
            case P2ppConstants.KEEP_ALIVE:
                srvDscStats.updateAverage(48, bytesSent);
                break;
            case P2ppConstants.LOOKUP_PEER:
                srvDscStats.updateAverage(42, bytesSent);
                break;
            case P2ppConstants.EXCHANGE_TABLE:
                srvDscStats.updateAverage(46, bytesSent);
                break;
            case P2ppConstants.PUBLISH:
                srvDscStats.updateAverage(38, bytesSent);
                break;
            case P2ppConstants.TUNNEL:
                srvDscStats.updateAverage(44, bytesSent);
                break;
            case P2ppConstants.LOOKUP_OBJECT:
                srvDscStats.updateAverage(40, bytesSent);
                break;
            case P2ppConstants.MULTIHOP_PING:
                srvDscStats.updateAverage(50, bytesSent);
            }
        }
    }
}
