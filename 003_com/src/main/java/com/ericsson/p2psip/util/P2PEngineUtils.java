package com.ericsson.p2psip.util;

import com.ericsson.jiam.MIDlet;

/**
 * Utilities for configuring the P2P engine from MIDlet properties.
 */
public class P2PEngineUtils {

  /**
   * Tells whether the peer is a bootstrap peer or not.
   */
  public static final boolean bootstrapMode = false;

  /**
   * Fills cfgData with some parameters.
   * 
   * @param m
   *          Jiam MIDlet.
   * @param configData
   *          The ConfigData object to populate
   */
  public static void fillConfigData(MIDlet m, ConfigData configData) {

    ConfigData cfgData = configData;
    // Any value other than one that ConfigUtils accepts as yes selects the detected interface
    // address instead of loopback.
    String useLocalLoopbackAddr = m.getAppProperty("useLocalLoopbackAddr");
    String localIPStr = null;

    if (ConfigUtils.stringContainsValueYes(useLocalLoopbackAddr)) {
      localIPStr = "127.0.0.1"; // loopback interface
    } else {
      // May be null if detection fails, and the null is stored as is.
      localIPStr = getLocalIP();
    }
    System.out.println("Local IP address is " + localIPStr + ".");
    cfgData.setProperty("localIPStr", localIPStr);
    String bootstrapPeerIP = m.getAppProperty("bootstrapPeerIP");
    // A missing or non-numeric property makes parseInt throw, and the method aborts part way
    // through filling the config.
    int bootstrapPeerPort = Integer
        .parseInt(m.getAppProperty("bootstrapPeerPort"));
    String transport = m.getAppProperty("transportProtocol");

    IPEndpoint bootstrapServerAddress = new IPEndpoint(bootstrapPeerIP,
        bootstrapPeerPort, transport);
    Peer bootstrapPeer = new Peer(bootstrapServerAddress);

    int successors = Integer.parseInt(m.getAppProperty("successors"));

    int predecessors = Integer.parseInt(m.getAppProperty("predecessors"));
    int fingerTableSize = Integer.parseInt(m.getAppProperty("fingerTableSize"));

    boolean useDhtCrawler = ConfigUtils.stringContainsValueYes(m
        .getAppProperty("useDhtCrawler"));

    int dhtCrawlerTtl = Integer.parseInt(m.getAppProperty("dhtCrawlerTtl"));

    int dhtCrawlerTimeout = Integer.parseInt(m
        .getAppProperty("dhtCrawlerTimeout"));

    cfgData.setProperty("fingers", fingerTableSize);
    cfgData.setProperty("successors", successors);
    cfgData.setProperty("predecessors", predecessors);
    cfgData.setProperty("bootstrapPeerIP", bootstrapPeerIP);
    cfgData.setProperty("bootstrapPeerPort", bootstrapPeerPort);
    cfgData.setBootstrapPeer(bootstrapPeer);
    // Always false, because bootstrapMode is a constant.
    cfgData.setProperty("bootstrapMode", bootstrapMode);
    cfgData.setProperty("centralNameAssignment", "no");
    // Fixed at 15 and not taken from a property.
    cfgData.setProperty("joinDelayInterval", 15);
    cfgData.setProperty("useDhtCrawler", useDhtCrawler);
    cfgData.setProperty("dhtCrawlerTtl", dhtCrawlerTtl);
    cfgData.setProperty("dhtCrawlerTimeout", dhtCrawlerTimeout);
  }

  /**
   * Builds the overlay data from the p2pOverlay property of the MIDlet.
   * 
   * @param m
   * @return OverlayData
   */
  public static OverlayData getOverlayData(MIDlet m) {
    String overlayName = m.getAppProperty("p2pOverlay");
    // getBytes uses the platform default charset, so the overlay ID bytes can differ between
    // devices for non-ASCII names.
    byte[] overlayNameBytes = overlayName.getBytes();
    // hash algorithm 1 with a 20-byte hash, P2P algorithm 0
    return new OverlayData(overlayNameBytes, overlayNameBytes.length,
        (byte) 1,
        20,
        (byte) 0);
  }

  /** Gets the IP address of this device. */
  private static String getLocalIP() {
    String myIP = null;
    try {
      // Open a temporary UDP socket to find out the local address.
      MyDatagramSocket conn = new MyDatagramSocket();
      myIP = conn.getLocalAddress();
      System.out.println("BitTest.getLocalIP(): Local IP address: " + myIP);
      // Not reached when getLocalAddress throws, so the socket then stays open.
      conn.close();
    } catch (Exception e) {
      System.out.println("BitTest.getLocalIP(): An exception was caught: "
          + e.toString());
      e.printStackTrace();
    }
    return myIP;
  }
}
