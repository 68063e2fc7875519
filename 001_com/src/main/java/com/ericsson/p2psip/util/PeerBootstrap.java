package com.ericsson.p2psip.util;

import com.ericsson.jiam.AuthProvider;

/**
 * Class for bootstrapping the peer process.
 */
public class PeerBootstrap {
    /**
     * Indicates if (printing of) debug messages is enabled.
     */
    public static final boolean DEBUG_ENABLED = false;

    /**
     * Configures the ConfigData object from the given parameters and the required P2P overlay type parameters
     */
    public static void configure(AuthProvider authProvider, ConfigData configuration) {

        String localIPStr;

        // Each value is read by key from the provider through hashCredential. parseInt calls below
        // throw NumberFormatException on a missing or non-numeric value.
        if (ConfigUtils.stringContainsValueYes(authProvider.hashCredential("useLocalLoopbackAddr"))) {
            localIPStr = "127.0.0.1"; // Local loopback address
        } else {
            // May return null on failure, and null is then stored as localIPStr.
            localIPStr = getLocalIp(); // Get real local IP address via datagram socket
        }

        System.out.println("Local IP address is " + localIPStr + ".");
        configuration.setProperty("localIPStr", localIPStr);

        String bootstrapPeerIPAddress = authProvider.hashCredential("bootstrapPeerIP");
        int bootstrapPeerPort = Integer.parseInt(authProvider.hashCredential("bootstrapPeerPort"));
        String transportProtocol = authProvider.hashCredential("transportProtocol");

        // Bootstrap peer parameters for the config data object
        IPEndpoint ipe = new IPEndpoint(bootstrapPeerIPAddress, bootstrapPeerPort, transportProtocol);
        Peer peerNode = new Peer(ipe);

        int successors = Integer.parseInt(authProvider.hashCredential("successors"));
        int predecessors = Integer.parseInt(authProvider.hashCredential("predecessors"));
        int fingerTableSize = Integer.parseInt(authProvider.hashCredential("fingerTableSize"));

        boolean useDhtCrawler = ConfigUtils.stringContainsValueYes(authProvider.hashCredential("useDhtCrawler"));
        // number of hops before TTL expires for DHT crawler requests/responses
        int dhtCrawlerTtl = Integer.parseInt(authProvider.hashCredential("dhtCrawlerTtl"));
        // timeout for awaiting replies on finger crawls
        int dhtCrawlerTimeout = Integer.parseInt(authProvider.hashCredential("dhtCrawlerTimeout"));

        configuration.setProperty("fingers", fingerTableSize);
        configuration.setProperty("successors", successors);
        configuration.setProperty("predecessors", predecessors);
        configuration.setProperty("bootstrapPeerIP", bootstrapPeerIPAddress);
        configuration.setProperty("bootstrapPeerPort", bootstrapPeerPort);
        configuration.setBootstrapPeer(peerNode);
        // Peers configured here always join through the bootstrap peer, never act as one, and use
        // a fixed join delay of 15.
        configuration.setProperty("bootstrapMode", false);
        configuration.setProperty("centralNameAssignment", "no");
        configuration.setProperty("joinDelayInterval", 15);
        configuration.setProperty("useDhtCrawler", useDhtCrawler);
        configuration.setProperty("dhtCrawlerTtl", dhtCrawlerTtl);
        configuration.setProperty("dhtCrawlerTimeout", dhtCrawlerTimeout);
    }

    /**
     * Create an overlay type message from the p2pOverlay parameter
     */
    public static OverlayMessage createOverlayMessage(AuthProvider authProvider) {

        String overlayValue = authProvider.hashCredential("p2pOverlay");
        // Uses the platform default charset, so the payload bytes can differ between systems for
        // non-ASCII values.
        byte[] messageData = overlayValue.getBytes();

        // Fixed header values: ab 0x01, which isValidAb accepts, a hop limit of 20 and flags 0x00.
        return new OverlayMessage(messageData, messageData.length, (byte) 0x01, 20, (byte) 0x00);
    }

    /**
     * Get the local ip address using a datagram connection
     * 
     * @return Returns the local IP address, or null if it could not be determined
     */
    private static String getLocalIp() {

        String localIp = null;
        try {

            // Any exception is caught, logged and turned into a null result, so callers must
            // expect null.
            DatagramConnection socket = new DatagramConnection();
            localIp = socket.getLocalHostAddress();

            System.out.println("BitTest.getLocalIP(): Local IP address: " + localIp);
            socket.close();
        } catch (Exception e) {
            System.out.println("BitTest.getLocalIP(): An exception was caught: " + e.toString());
            e.printStackTrace();
        }

        return localIp;
    }
}
