package com.ericsson.p2psip.m2m;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.parser.SipParser;
import com.ericsson.p2psip.chord.ChordConstants;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.UserNameGenerator;

/**
 * Utility class responsible for reading the config file
 * and merging the settings into the configured objects.
 */
public abstract class ConfigLoader
{
  /**
   * Read the configuration file to apply the settings to the configurable objects
   * everywhere in the application. Also, configure the logging and SIP support.
   */
  public static void applyConfig(ConfigData cd)
  {
    // Read the configuration file into the object
    try
    {
      // A failed read ends the JVM with exit status 0.
      AppUtils.readConfigFile(P2P4M2MMain.configFile, cd, true);     
    }
    catch (Exception ex)
    {
      System.out.println("ERROR while reading the config file:");
      ex.printStackTrace();
      System.exit(0);
    }

    // Enable or disable the individual output flags
    ChordConstants log = ChordConstants.getInstance();
    // Output flags are fixed here and override anything in the config file.
    log.setProperty(0, false);
    log.setProperty(1, true);
    log.setProperty(2, false);
    log.setProperty(3, true);
    log.setProperty(4, false);
    
    // Configure the application logging
    cd.setProperty("usingSip", false);
    cd.setProperty("consoleOutputLevel", 2);

    // Generate the username ( try first with SIP )
    String userName = null;
    try
    {
      // A missing or malformed SIP_USER_AOR throws, even when randomUserName is set later.
      userName = SipParser.getParser(cd.getProperty("SIP_USER_AOR")).SipAddress().getURI().toString();
    }
    catch (ParseException pe)
    {
      throw new RuntimeException(pe.getMessage());
    }
    
    // Discard the parsed name when a random user name is requested
    if(cd.getBooleanProperty("randomUserName"))
    {
      userName = null;
    }
    
    cd.setUserNameGenerator(new UserNameGenerator(cd));
    
    // A fallback name is generated when the parsed name is discarded or empty.
    if (userName == null || userName.length() == 0)
    {
      // Using a device generated username
      if( cd.getBooleanProperty("centralNameAssignment") && cd.getBooleanProperty("bootstrapMode"))
      {
        userName = cd.getUserNameGenerator().getFirstName();
      }
      else
      {
        userName = AppUtils.generateUniqueUserName(cd.getIntProperty("localPort"),cd.getBooleanProperty("usingSip") );
      }
    }
    
    // Publishes values to the global Configuration that the engine constructor later reads.
    Configuration.setProperty("SIP_USER_AOR", userName);
    Configuration.setProperty("sipServerPortPublic", cd.getProperty("sipServerPortPublic"));
    Configuration.setProperty("sipServerPortLocal", cd.getProperty("sipServerPortLocal"));
    Configuration.setProperty("sipTimerT1","500");
    Configuration.setProperty("sipTimerT2","4000");
    Configuration.setProperty("sipTimerT4","5000");    

    // Normalize the transportProtocol parameter of the configuration file
    String TP = cd.getProperty("transportProtocol");
    String protocol = null; 
    // Any value other than udp or tcp becomes "stun"; a missing property throws here.
    if(TP.equalsIgnoreCase("udp"))
      protocol = "udp";
    else if (TP.equalsIgnoreCase("tcp"))
      protocol = "tcp";
    else
      protocol = "stun";

    // Set the properties into the *config* object
    cd.updateProperty("transportProtocol", protocol);
    // Both endpoints use the normalized protocol.
    IPEndpoint peer=new IPEndpoint(cd.getProperty("bootstrapPeerIP"), cd.getIntProperty("bootstrapPeerPort"),protocol);
    Peer p=new Peer(peer);
    cd.setBootstrapPeer(p);
    int UDP = cd.getIntProperty("localPort");
    IPEndpoint ipe = new IPEndpoint(cd.getProperty("localIPStr"), UDP, protocol);
    cd.setLocalIP(ipe);

    // Write the log file name
    cd.setProperty("logFile", "Logfile_" + ipe.toStringWithoutTransport() + ".txt");

  }
}
