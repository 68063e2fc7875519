/*
 * Copies application configuration properties into a ConfigData and builds the overlay
 * description. fillConfigData decides the local IP, builds the bootstrap peer from IP, port and
 * transport protocol, then sets the ring sizes and crawler settings. getOverlayData turns the
 * overlay name into an OverlayData with fixed algorithm values.
 */
package com.ericsson.p2psip.util;

import com.ericsson.jiam.ApplicationMidlet;

public class P2PEngineUtils {
    public static final boolean bootstrapMode = false;

      public static void fillConfigData(ApplicationMidlet appMidlet,
                                                ConfigData cd) {
              String localIPStr = null;

              // When the loopback property is yes, the address is fixed and no socket is opened;
              // otherwise getLocalIP runs, and it gives null if its socket step throws.
              if (ConfigUtils.stringContainsValueYes(appMidlet.getConfigProperty("useLocalLoopbackAddr"))) {
                  // Use "127.0.0.1" address.
                  localIPStr = "127.0.0.1";
              } else {
                  //Get local IP address.
                  localIPStr =  getLocalIP();
              }

              System.out.println("Local IP address is " + localIPStr + ".");
              // The IP is stored before any number is parsed, so a bad numeric property later
              // leaves cd partly filled.
              cd.setProperty("localIPStr", localIPStr);

              // Get bootstrap peer info from the configuration.
              String ip = appMidlet.getConfigProperty("bootstrapPeerIP");
              // Integer.parseInt throws NumberFormatException if the property is missing or not a
              // number; this and the later parses are not caught here.
              int port = Integer.parseInt(appMidlet.getConfigProperty("bootstrapPeerPort"));
              String protocolStr = appMidlet.getConfigProperty("transportProtocol");
              IPEndpoint ep = new IPEndpoint(ip,port,protocolStr);
              Peer bsPeer = new Peer(ep);

            int succ = Integer.parseInt(appMidlet.getConfigProperty("successors"));
            int pre = Integer.parseInt(appMidlet.getConfigProperty("predecessors"));
            int fingers = Integer.parseInt(appMidlet.getConfigProperty("fingerTableSize"));
            boolean useDhtCrawler = ConfigUtils.
                              stringContainsValueYes(appMidlet.getConfigProperty("useDhtCrawler"));

            int dhtCrawlerTtl = Integer.parseInt(appMidlet.getConfigProperty("dhtCrawlerTtl"));
            int dhtCrawlerTimeout = Integer.parseInt(appMidlet.getConfigProperty("dhtCrawlerTimeout"));

            cd.setProperty("fingers", fingers);
            cd.setProperty("successors", succ);
            cd.setProperty("predecessors", pre);
            cd.setProperty("bootstrapPeerIP", ip);
            cd.setProperty("bootstrapPeerPort", port);
            cd.setBootstrapPeer(bsPeer);
            // Always false here, since bootstrapMode is a constant.
            cd.setProperty("bootstrapMode", bootstrapMode);
            cd.setProperty("centralNameAssignment", "no");
            // These two values are fixed rather than read from configuration.
            cd.setProperty("joinDelayInterval", 15);
            cd.setProperty("useDhtCrawler", useDhtCrawler);
            cd.setProperty("dhtCrawlerTtl", dhtCrawlerTtl);
            cd.setProperty("dhtCrawlerTimeout", dhtCrawlerTimeout);
    }

      public static OverlayData getOverlayData(ApplicationMidlet appMidlet) {
            // getBytes uses the platform default charset, so the ID length is the encoded byte
            // count, not the number of characters.
            byte[] overlayID =
                          appMidlet.getConfigProperty("p2pOverlay").getBytes();

            // Only the overlay ID comes from configuration; hash code 1, length 20 and P2P code 0
            // are fixed.
            OverlayData od = new OverlayData(
                                                        overlayID,
                                                        overlayID.length,
                                                        (byte)1,
                                                        20,
                                                        (byte)0
                                    );
            return od;
    }

      /**
       * Get information of the local IP address.
       *
       * @return String
       */
      private static String getLocalIP() {
              // Get local IP address.
              String localIPStr = null;

              // Create socket to get local IP address.
            MyDatagramSocket s;
              // Any exception is printed and swallowed, so the caller gets null instead of a
              // failure.
              try {
                      s = new MyDatagramSocket();
                      localIPStr = s.getLocalAddress();
                      System.out.println("BitTest.getLocalIP(): Local IP address: "+
                                             localIPStr);
                      s.close();
              } catch (Exception e) {
                      System.out.println("BitTest.getLocalIP(): An exception was "+
                                             "caught: "+e.toString());
                      e.printStackTrace();
              }
              return localIPStr;
      }
}
