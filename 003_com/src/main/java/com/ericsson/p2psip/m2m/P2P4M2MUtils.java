package com.ericsson.p2psip.m2m;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.parser.SipParser;
import com.ericsson.p2psip.chord.ChordConstants;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.UserNameGenerator;

public abstract class P2P4M2MUtils {

  /**
   * The order matters: the transport is normalised before the bootstrap and local endpoints are
   * built, and the user name is resolved before it is written to the global Configuration.
   */
  public static void setConfiguration(ConfigData p2pConfigData) {

    try {
    	AppUtils.readConfigFile(P2P4M2MCE.CONFIG_FILE, p2pConfigData, true);
    } catch (Exception e) {
      System.out.println("ERROR while reading the config file:");
      e.printStackTrace();
      // If the config file cannot be read, the whole JVM exits with status 0 instead of throwing.
      System.exit(0);
    }

    // =========================================================================
    // The settings in the constants file decide what P2PP functionalities
    // will be available:
    ChordConstants chordSettings = ChordConstants.getInstance();
    // These settings are written into the ChordConstants singleton, so they affect every Chord
    // instance in the process.
    chordSettings.setProperty( 0, false);
    chordSettings.setProperty( 1, true);
    chordSettings.setProperty( 2, false);
    chordSettings.setProperty( 3, true);
    chordSettings.setProperty( 4, false);

    // Override the specific configuration file settings.
    p2pConfigData.setProperty( "usingSip", false);
    p2pConfigData.setProperty( "consoleOutputLevel", 2);

    // Read the user name or the URI that was read from the configuration file:
    String sipUserAoR = p2pConfigData.getProperty( "SIP_USER_AOR");

    // Get the user name from the URI:
    String userName = null;
    try {
      // An AoR that cannot be parsed aborts configuration with an unchecked exception, even when
      // randomUserName would later discard the name.
      if ((sipUserAoR != null) && (sipUserAoR.length() > 0)) {
        Address addr = SipParser.getParser(sipUserAoR).SipAddress();
        userName = addr.getURI().toString();
      }

    } catch (ParseException e) {
      throw new RuntimeException(e.getMessage());
    }

    // Now generate a new pseudo-random name if either the user name or
    // the URI/AoR was not defined in the configuration file or
    // the user has explicitly requested to generate one.
    if (p2pConfigData.getBooleanProperty( "randomUserName")){
      userName = null;
    }

    // If the centralNameAssignment is true, then a name is taken even
    // if the randomUserName was desired:
    p2pConfigData.setUserNameGenerator(new UserNameGenerator(p2pConfigData));
    // A name is generated whenever none is available. Only a bootstrap node with
    // centralNameAssignment takes the generator's first name; every other node gets a unique name
    // from the local port.
    if ((userName == null) || (userName.length() == 0)) {
      if (p2pConfigData.getBooleanProperty( "centralNameAssignment")
          && p2pConfigData.getBooleanProperty( "bootstrapMode")) {
        // Assign the predecided userName to this bootstrap peer.
        userName = p2pConfigData.getUserNameGenerator().getFirstName();

      } else {
        userName = AppUtils.generateUniqueUserName(p2pConfigData.getIntProperty( "localPort"), p2pConfigData.getBooleanProperty( "usingSip"));
      }
    }

    // -  -  -  Overlay Config Data  -  -  -
    Configuration.setProperty( "SIP_USER_AOR", userName);

    // The following are necessary for the SIP component.
    Configuration.setProperty( "sipServerPortPublic", p2pConfigData.getProperty("sipServerPortPublic"));
    Configuration.setProperty( "sipServerPortLocal", p2pConfigData.getProperty("sipServerPortLocal"));
    Configuration.setProperty( "sipTimerT1", "500");
    Configuration.setProperty( "sipTimerT2", "4000");
    Configuration.setProperty( "sipTimerT4", "5000");

    // Change the transport protocol name to fit the parser:
    String transport = p2pConfigData.getProperty( "transportProtocol");

    // Any value other than udp or tcp, including an empty one, is mapped to "stun"; a missing
    // property throws on equalsIgnoreCase.
    if (transport.equalsIgnoreCase( "udp")) {
      transport = "udp";
    } else if (transport.equalsIgnoreCase( "tcp")) {
      transport = "tcp";
    } else {
      transport = "stun";
    }
    p2pConfigData.updateProperty( "transportProtocol", transport);

    // Create the bootstrap peer's IPEndpoint object. Also, some of the
    // other variables are set for easier access.
    IPEndpoint bootstrapServerAddress = new IPEndpoint(p2pConfigData.getProperty( "bootstrapPeerIP"),
    		p2pConfigData.getIntProperty( "bootstrapPeerPort"), transport);
    Peer bootstrapPeer = new Peer(bootstrapServerAddress);

    // Create a P2PP Peer object for the bootstrap peer.
    p2pConfigData.setBootstrapPeer(bootstrapPeer);

    // Create the own IP endpoint:
    int localServerPort = p2pConfigData.getIntProperty("localPort");
    IPEndpoint ipaddress = new IPEndpoint(p2pConfigData.getProperty("localIPStr"),localServerPort, transport);        
    p2pConfigData.setLocalIP(ipaddress);

    // The log file name includes the local endpoint, so several nodes on one host write to
    // separate logs.
    p2pConfigData.setProperty("logFile","Logfile_"+ipaddress.toStringWithoutTransport()+".txt");

  }

}
