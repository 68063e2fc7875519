/*
 * Helps connect SIP to a looked-up peer over ICE. establishICEConnection reuses a connection
 * already registered with SipIPConnection, or asks the engine's DHT for a new AppAttach.
 * incomingAppAttach registers sessions that a remote peer set up. receiveCallback registers an
 * outgoing session when it completes and hands its waiting operations to LookupUtils. The
 * PendingLookupTable is shared state: entries under a lookup key are removed on every failure path
 * and consumed on success.
 */
package com.ericsson.p2psip.connection;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.ice.IAppAttachCallbackReceiver;
import com.ericsson.p2psip.ui.CallStatistics;
import com.ericsson.p2psip.ui.PendingLookupTask;
import com.ericsson.p2psip.ui.SipUserAgent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.PeerID;
import com.selrivex.ice.StunTransaction;

import java.io.IOException;
import java.util.Date;

public abstract class ConnUtils {

    /**
     * Asks the engine's DHT to set up an application connection to the remote peer under the
     * given lookup key; returns false only when that call throws IOException.
     */
    private static boolean setupSipICEConnection(PeerID remotePeerId,
            String key, P2PEngine engine, IAppAttachCallbackReceiver pa) {
        P2pSipLogger logger = P2pSipLogger.getInstance("ConnUtils");

        logger.enter("ConnUtils.setupSipICEConnection( )");

        // Checked before the DHT call, so callers see one of three outcomes: this exception, false
        // for an IOException, or true.
        if (remotePeerId == null) {
            throw new NullPointerException("ConnUtils.setSipICEConnection( ): "
                    + "remote Peer-ID is NULL!");
        }

        try {
            // The call returns no connection, so true means only that the request did not throw;
            // the connection itself is not available here.
            engine.getDht().setupAppConnection(remotePeerId, pa, key);
        } catch (IOException e) {
            logger.error("ConnUtils.setupSipICEConnection( ): An exception "
                    + "was caught: " + e.toString());
            e.printStackTrace();
            return false;
        }
        logger.exit("ConnUtils.setupSipICEConnection( )");
        return true;
    }

    /**
     * Returns the selected local candidate's endpoint only when a connection to the fetched peer
     * already exists. A non-null destination is then filled in place. Otherwise it starts an
     * AppAttach and returns null whether the request succeeded or not, so null alone does not mean
     * failure.
     */
    public static IPEndpoint establishICEConnection(LookupResult lookupResult,
            IPEndpoint destination, P2PEngine engine, IAppAttachCallbackReceiver pa,
            PendingLookupTable pendingLookupTable) {
        SipICEConnection sc = null;
        P2pSipLogger logger = P2pSipLogger.getInstance("ConnUtils");
        int port;
        String ipAddress = null;
        // The lookup ID serves as the pending-table key, which PendingLookupTable compares with
        // each entry's buddy URI.
        String key = lookupResult.getLookupID();
        PeerID peerId = null;

        if (lookupResult.getFetchedPeerID() == null) {
            throw new NullPointerException("ConnUtils.establishICEConnection( "
                    + "): Peer-ID in the LookupResult is null!");
        }
        peerId = new PeerID(lookupResult.getFetchedPeerID());
        if (SipIPConnection.connectionExists(peerId) == false) {
            logger.debug("ConnUtils.establishICEConnection( ): Using an " +
                    "AppAttach to establish a connection for SIP.");
            boolean status = ConnUtils.setupSipICEConnection(peerId,key,engine,
                    pa);
            // On success the entries stay queued under key until a later call with that key, such
            // as receiveCallback, consumes or removes them.
            if (status == false) {
                pendingLookupTable.removeAll(key);
                return null;
            }
            return null;
        }

        // The level test skips building the hex string unless level 4 or above is active.
        if (logger.checkLevel() >= 4) {
            logger.debug("ConnUtils.establishICEConnection( ): We already "
                    + "have a SipIPConnection with this peer: "
                    + peerId.toShortHexString());
        }
        sc = SipIPConnection.getConnection(peerId);
        try {
            ipAddress = sc.getRemoteAddress();
            port = sc.getRemotePort();
        } catch (SipException e1) {
            logger.error("ConnUtils.establishICEConnection( ): An exception " +
                    "was caught: " + e1.toString());
            // Without a remote address the queued operations cannot be sent, so they are dropped.
            pendingLookupTable.removeAll(lookupResult.getLookupID());
            return null;
        }

        // The caller sees the address through its own object; the return value is the local
        // endpoint, not this one.
        if (destination != null) {
            destination.setIpAddress(ipAddress);
            destination.setPort(port);
            destination.setTransport(sc.getTransport());
        }
        else {
            destination = new IPEndpoint(ipAddress,
                    port, sc.getTransport());
        }
        logger.info("ConnUtils.establishICEConnection( ): destination IP: " +
                destination.toString());
        return sc.getIPEOfSelectedLocalCandidate();
    }

    /**
     * Registers an incoming session, bound to the UAS core. If the remote address cannot be read, the
     * session is not added.
     */
    public static void incomingAppAttach(SipICEConnection session,
            SipUserAgent sipHandler, CallViewAdapter callHandler) {
        P2pSipLogger logger = P2pSipLogger.getInstance("ConnUtils");
        logger.enter("ConnUtils.incomingAppAttach( )");

        String ipAddress = null; /* Used to store the remote IP address */
        int port;
        try {
            ipAddress = session.getRemoteAddress();
            port = session.getRemotePort();
        } catch (SipException j1) {
            logger.error("ConnUtils.incomingAppAttach( ): Failed to read "
                    + "the remote transport address: " + j1.toString());
            return;
        }

        // Incoming sessions get the UAS core, while receiveCallback gives completed outgoing
        // sessions the UAC core. The core is set before the connection is registered.
        session.setCore(sipHandler.getUAS());
        // Uses the session's own transport; receiveCallback registers its sessions as "udp"
        // instead.
        SipIPConnection.addConnection(session, ipAddress, port,
                session.getTransport());

        // With a null callHandler only the log records the setup. The STUN counters are static
        // totals.
        if (callHandler != null) {
            callHandler.show("ICE finished for SIP. Messages: " +
                    StunTransaction.getNroOfMessagesSent() + ", retransmissions: "
                    + StunTransaction.getRetransmissionsSent() );
        }
        logger.debug("ConnUtils.incomingAppAttach( ): A SIP connection was " +
                "added.");
    }

    /**
     * Status 0 means the ICE session succeeded: it is bound to the UAC core, registered as
     * udp, and the pending operations run. Any other status closes the session. In both cases the
     * key's pending entries are removed at the end.
     */
    public static void receiveCallback(int status, SipICEConnection sipIceConn,
            String key, SipUserAgent sipHandler,
            PendingLookupTable pendingLookupTable,
            CallViewAdapter callViewAdapter) {
        P2pSipLogger logger = P2pSipLogger.getInstance("ConnUtils");

        if (status == 0) {
            sipIceConn.setCore(sipHandler.getUAC());
            String ipAddress = null; /* Used to store the remote IP address */
            int port;

            try {
                ipAddress = sipIceConn.getRemoteAddress();
                port = sipIceConn.getRemotePort();
            } catch (SipException j1) {
                logger.error("ConnUtils.UAS.receiveCallback(SipICEConnection): "
                        + "A SipException was caught: " + j1.toString() +
                        ". The connection won't be added.");
                // Returns early, skipping the exit log; the key's entries are still dropped.
                pendingLookupTable.removeAll(key);
                return;
            }

            logger.debug("ConnUtils.receiveCallback(SipICEConnection): A SIP "
                    + "ICE connection has been set up. Remote IP: " +
                    ipAddress + ":" + port);

            IPEndpoint peerAddress = new IPEndpoint(ipAddress, port, "udp");
            SipIPConnection.addConnection(sipIceConn, ipAddress, port, "udp");

            // This local endpoint becomes handleSuccessfulLookup's destination for sends,
            // subscriptions and calls, while peerAddress is stored on the buddy.
            IPEndpoint destination = sipIceConn.getIPEOfSelectedLocalCandidate();

            // Only the earliest entry for key is checked, and type 2 is a call. Example: entries
            // [message, call] under one key show no statistics.
            PendingLookupTask pendingOperation = pendingLookupTable.get(key);
            if (pendingOperation != null
                    && pendingOperation.getType() == 2
                    && callViewAdapter != null) {
                long endTime = new Date().getTime();
                CallStatistics ct = sipHandler.getCallUA().getCallStats();
                ct.iceForSipFinished(endTime);
                callViewAdapter.show("ICE finished for SIP. Delay: " +
                        ct.getIceForSipDelay() + "ms, messages: " +
                        StunTransaction.getNroOfMessagesSent() + ", retransmissions: "
                        + StunTransaction.getRetransmissionsSent());
            }

            // This pops every entry for key, so the removeAll below normally finds none. It throws
            // NullPointerException if the table held nothing for key.
            LookupUtils.handleSuccessfulLookup(key, destination, peerAddress,
                    sipIceConn.getRemotePeerID(), pendingLookupTable, sipHandler);
        }
        else {
            try {
                // A failed terminate is only logged; the pending entries are still removed below.
                sipIceConn.terminate();
            } catch (SipException e) {
                logger.warning("ConnUtils.receiveCallback( ): A " +
                        "SipException was caught while closing a " +
                        "SipICEConnection( ): " + e.toString());
            }
        }

        /* Remove the key from pendingLookupTable to
         * clean up items from it
         */
        pendingLookupTable.removeAll(key);
        logger.exit("ConnUtils.receiveCallback(int, " +
                "SipICEConnection, String)");

    }
}
