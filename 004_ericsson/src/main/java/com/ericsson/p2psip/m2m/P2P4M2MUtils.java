/*
 * Fills a ConfigData from the config file and derives the settings the engine needs before it
 * builds its Chord instance. The file is read first because every later step reads properties from
 * it. The method then sets the global Chord flags, switches SIP off and picks a user name. It also
 * copies SIP values into the global Config, normalises the transport name and builds the bootstrap
 * and local endpoints from it. The engine constructor calls it and afterwards reads
 * sipServerPortPublic back from Config.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.jiam.Config;
import com.ericsson.jiam.transport.address.AddressParseException;
import com.ericsson.jiam.transport.address.AddressParser;
import com.ericsson.p2psip.chord.ChordFlags;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.UserNameGenerator;

public abstract class P2P4M2MUtils {
	
	public static void setConfiguration(ConfigData cfg){
		// On any failure the stack trace is printed and the process exits with status 0, so
		// callers never receive a partly filled cfg.
		try {
            AppUtils.readConfigFile(P2P4M2MCE.CONFIG_FILE, cfg ,true);
        } catch (Exception e) {
            System.out.println("ERROR while reading the config file:");
            e.printStackTrace();
            System.exit(0);
        }
        
        // Chord flags 0 to 4
        ChordFlags flags = ChordFlags.getInstance();
        flags.setFlag(0 , false  );
        flags.setFlag(1 , true );
        flags.setFlag(2 , false  );
        flags.setFlag(3 , true );
        flags.setFlag(4 , false );
        
        // This is set before the name generation below, so generateUniqueUserName always receives
        // false here.
        cfg.setProperty("usingSip", false);
        
        cfg.setProperty( "consoleOutputLevel", 2);
        
        // SIP configuration
        String userName = null;
        String ident = cfg.getProperty("SIP_USER_AOR");
        try {
            userName = AddressParser.parse(ident).getUri().getAddress().toString();
        } catch (AddressParseException e) {
            throw new RuntimeException(e.getMessage());
        }
        // With randomUserName on, the parsed address is dropped and a generated name is used
        // instead.
        if(cfg.getBooleanProperty("randomUserName")) userName = null;
        // The generator must be installed here, before getFirstName may be called on it below.
        cfg.setUserNameGenerator(new UserNameGenerator(cfg));
        if (userName == null || userName.length() == 0) {
            if(cfg.getBooleanProperty("centralNameAssignment") && cfg.getBooleanProperty("bootstrapMode")){
                userName = cfg.getUserNameGenerator().getFirstName();
            }else{
                userName = AppUtils.generateUniqueUserName(cfg.getIntProperty("localPort"), cfg.getBooleanProperty("usingSip"));
            }
        }

        Config.setValue("SIP_USER_AOR", userName);
        Config.setValue("sipServerPortPublic", cfg.getProperty("sipServerPortPublic"));
        Config.setValue("sipServerPortLocal", cfg.getProperty("sipServerPortLocal"));
        Config.setValue("sipTimerT1", "500");
        Config.setValue("sipTimerT2", "4000");
        Config.setValue("sipTimerT4", "5000");

        // end of SIP configuration

        String transportProtocol;
        String configProtocol = cfg.getProperty("transportProtocol");
        // Any value other than udp or tcp, in any letter case, becomes stun; the result is written
        // back and used for both endpoints.
        if(configProtocol.equalsIgnoreCase("udp")){
            transportProtocol = "udp";
        }else if(configProtocol.equalsIgnoreCase("tcp")){
            transportProtocol = "tcp";
        }else{
            transportProtocol = "stun";
        }

        // Reset transportProtocol...
        cfg.updateProperty("transportProtocol", transportProtocol);

        IPEndpoint bootstrap = new IPEndpoint(cfg.getProperty("bootstrapPeerIP"), cfg.getIntProperty("bootstrapPeerPort"), transportProtocol);
        cfg.setBootstrapPeer(new Peer(bootstrap));
        
        int localport = cfg.getIntProperty("localPort");
        IPEndpoint myID = new IPEndpoint(cfg.getProperty("localIPStr"), localport, transportProtocol);
        cfg.setLocalIP(myID);
        // The log file name embeds the local endpoint without its transport.
        cfg.setProperty("logFile" ,"Logfile_" + myID.toStringWithoutTransport() + ".txt");
	}
}
