package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.SipTransactionID;
import com.ericsson.jiam.sip.SipUAC;
import com.ericsson.jiam.sip.SipUAS;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ExtensionHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.mediaproxy.IRtpCallbackReceiver;
import com.ericsson.mediaproxy.MediaProxy;
import com.ericsson.mediaproxy.SDPHandler;
import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.chord.ChordConstants;
import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.ice.IAppAttachCallbackReceiver;
import com.ericsson.p2psip.ice.IIncomingAppAttachHandler;
import com.ericsson.p2psip.ice.IceCandidatePair;
import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.FullMeasurementData;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ConfigUtils;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.ICallbackReceiver;
import com.ericsson.p2psip.util.IPAddrUtils;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.UserNameGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * This is an outbound proxy for SIP.
 * 
 */
public class OutboundProxy 
   implements SipExceptionHandler, MIDlet, ICallbackReceiver, IAppAttachCallbackReceiver, IIncomingAppAttachHandler {
   
   public static int STATE_NONE = 0;
   public static int STATE_ACTIVE = 1;
   public static int STATE_LEAVING = 2;
   
   /** 
    * Whether to use a hard-coded bootstrap peer. 
    */
   public static final boolean USE_HARDCODED_BOOTSTRAP_PEER = false;
   /**
    * Hard-coded IP address of the bootstrap peer. Used only when USE_HARDCODED_BOOTSTRAP_PEER is set to true.
    */
   public static final String HARDCODED_BOOTSTRAP_PEER_IP = "203.0.113.10";

   /** Whether media proxy is used or not. */  
   private boolean mediaProxyEnabled = true;
   
   /** Config data that is needed by the P2P layer. */
   private ConfigData p2pConfigData;

   /** A BufferedReader for reading the user input. */
   private static BufferedReader stdin;
   /** Default IP address for the bootstrap peer. */
   public static final String defaultBootstrapPeerIP = "127.0.0.1";
   /** Default port for the bootstrap peer. */
   public static final int defaultBootstrapPeerPort = 7080;   
   /** The user name. */
   private String userName = null;
   /** Whether the user is allowed to enter commands. */
   private boolean userCommandMode;
   /** Time when the Query was sent to the P2PSIP overlay. Used for performance measurements. */
   private long  querySendTime = 0;
   /** Used for determining when the initial join operation can proceed. */
   private Object waitForPublishComplete;
   /** Whether the P2P Join has completed (successfully or unsuccessfully). */
   private boolean publishReady;
   /** A flag that is used to indicate to the foreign side's UAS that the local side's subscriptions are terminated. */
   private boolean subscriptionsTerminated;
   
   /** The P2PSIP logger. */
   private P2pSipLogger logger;

   /** 
    * State of this instance. 
    */
   private int state;
   
   /** An object for storing measurement data. */
   private MeasurementData measurementData;

   /** The registration database for storing registration information. */
   private RegistrationDatabase registrationDatabase;
   /** UAS that is connected to the public side SIP entity. */
   private UAS publicUas;
   /** UAC that is connected to the public side SIP entity. */
   private UAC publicUac;
   /** UAS that is connected to the local side SIP entity. */
   private UAS localUas;
   /** UAC that is connected to the local side SIP entity. */
   private UAC localUac; 
   
   MyTimerTask lookupTimer;
   MyTimerTask leaveTimer;
   MyTimerTask leaveSupervisionTimer;
   
   /** The P2P engine that provides an API for sending lookup requests to the P2PSIP overlay etc. */
   private P2PEngine p2pEngine;
   
   private SDPHandler sdpHandler;
   private MediaProxy mediaProxy;
   
   /**
    * The OutboundProxy constructor.
    * 
    * @param arguments
    */
   public OutboundProxy(String[] arguments) {
	  System.out.println("OutboundProxy Version: "+ OutboundProxy.class.getPackage().getImplementationVersion());
      measurementData = new FullMeasurementData();
      state = STATE_NONE;
      logger = P2pSipLogger.getInstance("Proxy");
      waitForPublishComplete = new Object();
      publishReady = false;
      subscriptionsTerminated = false;
   
      // Configuration.init must come before the Configuration.setProperty calls that follow.
      Configuration.init(this);
      p2pConfigData = new ConfigData();
      registrationDatabase = new RegistrationDatabase();
      
      // Set this instance to work in proxy mode.
      Configuration.setProperty("PROXY_MODE", "yes");
      sdpHandler = new SDPHandler();
      mediaProxy = new MediaProxy();

      // Read the command line arguments.
      processArguments(arguments);
   
      // setConfiguration uses the user name, ports and bootstrap address read from the arguments,
      // so it must run after processArguments.
      setConfiguration();
      // Invalid settings end the process with status 0.
      if (!validateConfigData()) {
         logger.logToConsole("Exiting due to invalid config settings.", 1);
         System.exit(0);
      }
      // The media proxy is used only together with ICE.
      if (!p2pConfigData.getBooleanProperty("useICE")) {
    	 logger.debug("OutboundProxy.UAS.handleSuccessfulLookup( ): ICE is disabled so not using media proxy.");
    	 mediaProxyEnabled = false;
      }
      
      // Initialize the P2P engine.
      try {
         // The engine must exist before the SIP entities, whose constructors pass p2pEngine to
         // their superclass.
         p2pEngine = new P2PEngine(p2pConfigData);
         p2pEngine.initialize(this, p2pConfigData.getIntProperty("localPort"),
               p2pConfigData.getBooleanProperty("bootstrapMode"), userName, measurementData, this, 
               false, null);
      }
      catch(Exception e) {
         logger.logToConsole("Constructor of OutboundProxy caught an exception when calling P2PEngine.initialize( ): " +
               e.toString(), 1);
         e.printStackTrace();
         System.exit(0);
      }
      
      // Set up the SIP entities.
      try {
         // Public side.
         publicUas = new OutboundProxy.UAS(this, 1);
         publicUac = new OutboundProxy.UAC(this, 1);
         // Local side.
         localUas = new OutboundProxy.UAS(this, 0);
         localUac = new OutboundProxy.UAC(this, 0);
      }
      catch(SipException e) {
         logger.logToConsole("Constructor of OutboundProxy caught an exception: " + e.toString(), 1);
         e.printStackTrace();
         System.exit(0);
      }
      
      // A bootstrap peer gets its input listener at once. Other peers get one after their first
      // successful REGISTER.
      if (p2pConfigData.getBooleanProperty("bootstrapMode") == true) {
         // Bootstrap peer should be up and running immediately.
         querySendTime = (new Date()).getTime();
         InputListenerWorker inputListener = new InputListenerWorker();
         inputListener.start();
      }

   }
   
   
   /**
    * A worker thread for reading the user input.
    */
   public class InputListenerWorker extends Thread {
      /**
       * Waits for the user to enter 'q' and then exits.
       */
      public void run() {
         // Any exception ends only this thread; the proxy keeps running.
         try {
            while (true) {
               logger.logToConsole("Press 'q' to quit.", 5);
               String s = AppUtils.readLine(stdin);
               if (s.equalsIgnoreCase("q") == true) {
                  if (p2pConfigData.getBooleanProperty("bootstrapMode") == false) {
                	  leaveProcedure();
                  }
                  else {
                     // A bootstrap peer does not leave the overlay on quit; only its uptime is
                     // recorded.
                     if (measurementData.getUptime() < 0) {
                        // Need to record the uptime.                       
                        long startTime = p2pEngine.getDht().getData().getJoinTime();
                        long endTime = (new Date()).getTime();
                        long uptime = endTime - startTime;
                        measurementData.setUptime((int)uptime);
                     }
                  }
                  LogWriter.getInstance().close();
                  System.exit(0);
               }
               
            }
         } catch(Exception e) { logger.logToConsole("Not using the InputListenerWorker.", 5); }
         
      }
   }

   /**
    * Validates the configuration parameters that are used by the P2P layer.
    */
   public boolean validateConfigData() {
            
      if ( p2pConfigData.getProperty("leaveSupervisionTimer") == null) {
         System.out.println("ConfigData.validate(): ERROR: leaveSupervisionTimer");
         return false;
      }
      if ( p2pConfigData.getProperty("fingers") == null) {
         System.out.println("ConfigData.validate(): ERROR: fingers");
         return false;
      }
      if ( p2pConfigData.getProperty("successors") == null) {
         System.out.println("ConfigData.validate(): ERROR: successors");
         return false;
      }
      if ( p2pConfigData.getProperty("predecessors") == null) {
         System.out.println("ConfigData.validate(): ERROR: predecessors");
         return false;
      }
      if ( p2pConfigData.getProperty("replicationFactor") == null) {
         System.out.println("ConfigData.validate(): ERROR: replicationFactor");
         return false;
      }
      // replicationFactor must be below predecessors and not above successors. With 3 predecessors
      // and 3 successors the largest allowed factor is 2. With 5 predecessors and 2 successors it
      // is also 2.
      if (p2pConfigData.getIntProperty("replicationFactor") >= p2pConfigData.getIntProperty("predecessors")) {
         System.out.println("ConfigData.validate(): ERROR: replicationFactor is larger than or equal to the amount of predecessors.");
         return false;
      }
      if (p2pConfigData.getIntProperty("replicationFactor") > p2pConfigData.getIntProperty("successors")) {
         System.out.println("ConfigData.validate(): ERROR: replicationFactor is larger than the amount of successors.");
         return false;
      }
      
      if ( p2pConfigData.getProperty("logMode") == null) {
         System.out.println("ConfigData.validate(): ERROR: logMode");
         return false;
      }
      if ( p2pConfigData.getProperty("useDhtCrawler") == null) {
         System.out.println("ConfigData.validate(): ERROR: useDhtCrawler");
         return false;
      }
      if ( p2pConfigData.getProperty("dhtCrawlerTimeout") == null) {
         System.out.println("ConfigData.validate(): ERROR: dhtCrawlerTimeout");
         return false;
      }
      if ( p2pConfigData.getProperty("dhtCrawlerTtl") == null) {
         System.out.println("ConfigData.validate(): ERROR: dhtCrawlerTtl");
         return false;
      }
         
      return true;
   }
   
   /**
    * Sets the P2P protocol configuration parameters.
    */
   private void setConfiguration() {
      // Allows configuration changes to be done programmatically.
      ChordConstants chordSettings = ChordConstants.getInstance();
      
      chordSettings.setProperty(0, false);
      chordSettings.setProperty(1, true);
      chordSettings.setProperty(2, false);
      chordSettings.setProperty(3, true);
      chordSettings.setProperty(4, false);
      
      // Set the console output level.
      p2pConfigData.setProperty("consoleOutputLevel", 1);

      if (p2pConfigData.getBooleanProperty("useHIP")) {
         Hip hip = Hip.getInstance();
         // Get ourselves a Host Identity Tag and write it to the config data.
         Hit ownHit = hip.getHostIdentityTag();
         logger.debug("OutboundProxy.setConfiguration( ): Local HIT: " + ownHit.toString());
         p2pConfigData.setLocalHIT(ownHit);
         // With HIP, the local IP becomes the HIT in IPv6 text form with any zone ID removed.
         p2pConfigData.setProperty("localIPStr", IPAddrUtils.removeZoneId(ownHit.toInet6Address().getHostAddress()));
      }
      
      p2pConfigData.setProperty("usingSip", true);
      p2pConfigData.setProperty("centralNameAssignment", false);
      p2pConfigData.setProperty("autoLookupNameRange", 10);
      p2pConfigData.setProperty("useFastStartUp", false);

      // A user name is generated only when none was given with -user.
      if (userName == null) {
         // The generated name depends on localPort and usingSip, so usingSip must already be set,
         // as it is just above.
         userName = AppUtils.generateUniqueUserName(
               p2pConfigData.getIntProperty("localPort"),p2pConfigData.getBooleanProperty("usingSip"));
      }
      
      Configuration.setProperty("SIP_USER_AOR", userName);
      Configuration.setProperty("SIP_USER_AOR", userName);
      
      Configuration.setProperty("sipServerPortLocal", 
            p2pConfigData.getProperty("sipServerPortLocal"));
      Configuration.setProperty("sipServerPortPublic", 
            p2pConfigData.getProperty("sipServerPortPublic"));
      
      // Set SIP base timers.
      Configuration.setProperty("sipTimerT1", "500");
      Configuration.setProperty("sipTimerT2", "4000");
      Configuration.setProperty("sipTimerT4", "5000");

      //outbound proxy to localUas/localUac
      String outboundProxyUri = (String) p2pConfigData.getProperty("SIP_PROXY_URI");
      if (outboundProxyUri != null) {
    	  Configuration.setProperty("SIP_PROXY_URI", outboundProxyUri);
      }

      String transport = p2pConfigData.getProperty("transportProtocol");

      String bpAddr = p2pConfigData.getProperty("bootstrapPeerIP");
      // A host name is resolved once, at startup. If resolution fails, a RuntimeException aborts
      // the constructor.
      if (!IPEndpoint.isIPAddress( bpAddr )) {
         InetAddress  bpip = null;
         try {
            bpip = InetAddress.getByName(bpAddr); // Get Inet4Address or Inet6Address, depending on the BP's address.
         } catch (UnknownHostException e) {
            throw new RuntimeException("OutboundProxy.setConfiguration ( ): Could not resolve the BP's IP. BP: " + bpAddr);
         }
         logger.logToConsole("OutboundProxy.setConfiguration( ): BP's  address (" + bpAddr + ") was resolved to IP " + bpip.getHostAddress(), 4,"OutboundProxy");
         bpAddr = bpip.getHostAddress();
      }
      IPEndpoint bootstrapServerAddress = new IPEndpoint(bpAddr, 
            p2pConfigData.getIntProperty("bootstrapPeerPort"), transport);
      Peer bootstrapPeer = null;
      if (p2pConfigData.getBooleanProperty("useHIP")) {
         // With HIP, the bootstrap peer is identified by its HIT, and a resolver entry maps that
         // HIT to the configured address.
         bootstrapPeer = setBootstrapPeersHit(bootstrapServerAddress);
      }
      else { // Resolving Bootstrap peer's IP from IP address.
         bootstrapPeer = 
            new Peer( bootstrapServerAddress );
      }
      p2pConfigData.setBootstrapPeer(bootstrapPeer);
      p2pConfigData.setUserNameGenerator( new UserNameGenerator(p2pConfigData) );
      
   }
   
   /**
    * Resolves the IP address of the bootstrap peer from its HIT.
    * 
    * @param bootstrapServerAddress The bootstrap peer's IP address.
    * @return A Peer that represents the bootstrap peer.
    */
   private Peer setBootstrapPeersHit(IPEndpoint bootstrapServerAddress) {
      // Resolving the Bootstrap peer's IP from HIT -> IP mapping.
      Hit bpHit = null;
      try {
         // bootstrapPeerHIT must resolve to an IPv6 address; an IPv4 result fails the cast. An
         // unresolvable value exits with status 1.
         bpHit = new Hit((Inet6Address)Inet6Address.getByName(p2pConfigData.getProperty("bootstrapPeerHIT")));
         logger.debug("OutboundProxy.setConfiguration( ): Bootstrap peer's HIT: " + bpHit.toString());
         Hip.getInstance().setResolverEntry(bpHit, bootstrapServerAddress);
      }
      catch(UnknownHostException e) {
         logger.error("OutboundProxy.setConfiguration( ): An UnknownHostException was caught: " + e.toString());
         e.printStackTrace();
         System.exit(1);      
      }
      return new Peer(bpHit,bootstrapServerAddress);
   }

   
   /**
    * Joins the P2PSIP overlay.
    * 
    * @param aor The user's AoR.
    * @param contact The user's contact address.
    * @return true if the operation succeeded, false otherwise.
    */
   private boolean join(String aor, IPEndpoint contact) {
      
      boolean result = false;
      try {   
         printDebug("Joining the overlay.");
         querySendTime = (new Date()).getTime();
         
         DHTEvent joinResult = p2pEngine.join(aor,contact);
         
         // Type 0 succeeds without releasing waiting requests; receiveEvent releases them later.
         // Type 24 releases them here. Any other type, or an exception, returns false.
         if (joinResult.getType() == 0) {
            logger.logToConsole("P2P Join completed successfully.", 5);
            result = true;
         }
         else if (joinResult.getType() == 24) {
            logger.logToConsole("No other peers found. The local peer became the bootstrap peer.", 5);
            result = true;

            synchronized(waitForPublishComplete) {
               publishReady = true;
               waitForPublishComplete.notify();
            }
         }
         
      } 
      catch(SipException e) {
         logger.logToConsole("OutboundProxy.join(): A SipException was caught " + e.toString(), 1);
         e.printStackTrace();
      }
      catch(Exception e) {
         logger.logToConsole("OutboundProxy.join(): An exception was caught " + e.toString(), 1);
         e.printStackTrace();
      }
      return result;
   }
   
   /**
    * Writes an error message to the console and also to the log file.
    * 
    * @param text A message to output.
    */
   public void printError(String text) {
      logger.logToConsole(text, 1);
      logger.log(text,1);
   }
   /**
    * Writes a warning message to the console and also to the log file.
    * 
    * @param text A message to output.
    */
   public void printWarning(String text) {
      logger.logToConsole(text, 2);
      logger.log(text,2);
   }
   /**
    * Writes a debug message to the console and also to the log file.
    * 
    * @param text A message to output.
    */
   public void printDebug(String text) {
      logger.logToConsole(text, 5);
      logger.log(text,5);
   }
   
   /**
    * Creates a new session using the SIP request and the UAC and then sends the request.
    * 
    * @param request A SIP request to send.
    * @param uac A UAC from which to send the request.
    * @return 200 if the create or sending operation was successful, 404 if the P2P lookup found nothing, 500 otherwise.
    */
   public int forwardSIPRequest(SipRequest request, UAC uac) {
      try {
         printDebug("Sending " + request.toShortString());
         
         request = SipSession.createSessionForForwardedRequest(uac, request);
         if (request == null) {
            logger.warning("OutboundProxy.sendInitialRequest( ): WARNING: The request is NULL!");
            return 200;
         }
         request.send();

         return 200;
      } 
      catch(SipException e) {
          if (e.wasCausedByP2P()) {
             // P2P Lookup failed.
             printWarning("OutboundProxy.forwardSIPRequest(): WARNING: P2P Lookup failed: " + e.toString());
             DHTEvent cause = e.getEvent();
             // Only causes 11 and 21 map to 404. Other P2P failures give 500 without going through
             // handleException.
             if (cause != null && (cause.getType() == 11 ||
                   cause.getType() == 21)) {
                // Data retrieval failed or there are currently no peers to query.
                return 404;
             }
          }
          else { // The exception was not caused by P2P Lookup failing.
             handleException(e);
          }
          return 500;
      }
      catch(Exception e) {
         printWarning("OutboundProxy.forwardSIPRequest(): WARNING: An exception was caught: " + e.toString());
         e.printStackTrace();
      }
      return 500;
   }

   /**
    * Performs some peer leave-related operations and then
    * tells the P2P layer to leave the P2PSIP overlay.
    */
   public void leave() {
      try {
         printDebug("OutboundProxy.leave(): Leaving the overlay...");
         // terminate() ends the process with System.exit. The lines after this try therefore run
         // only when p2pEngine.terminate() returned normally.
         p2pEngine.terminate();
      }
      catch(SipException e) {
         printWarning("OutboundProxy.leave( ): WARNING: " + e.toString());
         e.printStackTrace();
         terminate();
     
      } 
      catch(Exception e) {
         printWarning("OutboundProxy.leave( ): WARNING: An exception was caught: " + e.toString());
         e.printStackTrace();
         terminate();
      }
      printDebug("OutboundProxy.leave( ): P2PEngine was terminated.");
      terminate();
   }
   
   /**
    * The application's main method.
    * 
    * @param arguments The command line arguments.
    */

   public static void main(final String[] arguments) {
      stdin = new BufferedReader(new InputStreamReader(System.in));
      new OutboundProxy(arguments);
   }
   
   /**
    * Reads application related command line parameters and stores those parameters in the p2pConfigData object.
    * 
    * @param args The command line parameters.
    */
   private void processCommandLineParameters(String[] args) {
      logger.logToConsole("OutboundProxy.processCommandLineParameters( ): Processing command line parameters:\n", 5);
      String temp;
      
      temp = ConfigUtils.findStringArg("-bootstrapMode", args);
      if (temp != null) {
         boolean bsMode = ConfigUtils.stringContainsValueYes(temp);
         logger.logToConsole("Bootstrap mode was set to: " + bsMode, 5);
         p2pConfigData.setProperty("bootstrapMode", bsMode);
      }
      else {
         logger.logToConsole("No bootstrap mode specified in command line parameters, so bootstrap mode: " +
                  p2pConfigData.getBooleanProperty("bootstrapMode"), 5);
      }
     
      temp = ConfigUtils.findStringArg("-logFile", args);
      if (temp != null) {
         logger.logToConsole("Setting log file name to: " + temp, 5);
         p2pConfigData.setProperty("logFile", temp);
      }
      else {
         logger.logToConsole("No log file name specified in command line parameters.", 5);
      }
      
      int tempInt = ConfigUtils.findIntArg("-p2pPort", args);
      // A negative value from findIntArg means the option was not given, and the config file value
      // is kept.
      if (tempInt >= 0) {
         logger.logToConsole("Local server port was set to: " + tempInt, 5);
         p2pConfigData.setProperty("localPort", tempInt);
      }
      else {
         logger.logToConsole("No port specified in command line parameters, using value: " +
                  p2pConfigData.getProperty("localPort"), 5);
      }
      // -1 after both the config file and the arguments means no port was given anywhere.
      if (p2pConfigData.getIntProperty("localPort") == -1) {
    	  logger.logToConsole("OutboundProxy.processCommandLineParameters( ): ERROR: No port specified.", 1);
         System.exit(0);
      }
      
      tempInt = ConfigUtils.findIntArg("-sipPortLocal", args);
      if (tempInt >= 0) {
         logger.logToConsole("Local side SIP server port was set to: " + tempInt, 5);
         p2pConfigData.setProperty("sipServerPortLocal", tempInt);
      }
      else {
         logger.logToConsole("No local side SIP port specified in command line parameters, using value: " +
                  p2pConfigData.getProperty("sipServerPortLocal"), 5);
      }
      
      tempInt = ConfigUtils.findIntArg("-sipPortPublic", args);
      if (tempInt >= 0) {
         logger.logToConsole("Public side SIP server port was set to: " + tempInt, 5);
         p2pConfigData.setProperty("sipServerPortPublic", tempInt);
      }
      else {
         logger.logToConsole("No public side SIP port specified in command line parameters, using value: " +
                  p2pConfigData.getProperty("sipServerPortPublic"), 5);
      }
      
      temp = ConfigUtils.findStringArg("-user", args);
      if (temp != null) {
    	  userName = temp;
         logger.logToConsole("User name was set to: " + userName, 5);
      }
      else {
         logger.logToConsole("No user name specified in command line parameters. User name: " +
                  userName, 5);
      }
   
      temp = ConfigUtils.findStringArg("-bootstrapPeerIP", args);
      if (temp != null) {
         logger.logToConsole("Bootstrap peer's IP address: " + temp, 5);
         p2pConfigData.setProperty("bootstrapPeerIP", temp);
      }
      
      tempInt = ConfigUtils.findIntArg("-bootstrapPeerPort", args);
      if (tempInt >= 0) {
       logger.logToConsole("Bootstrap peer's port: " + tempInt, 5);
       p2pConfigData.setProperty("bootstrapPeerPort", tempInt);
      }

   }
   
   /**
    * Processes the command line parameters and configuration files.
    * 
    * @param arguments
    */
   public void processArguments(String[] arguments) {
      
      // Read the Config file and the program parameters.
      if (arguments.length == 0) {
         logger.logToConsole("OutboundProxy.processArguments( ): ERROR: No arguments specified!", 1);
         logger.logToConsole("Example: OutboundProxy -cfgFile filename -p2pPort 7080 -sipPort 5060 -bootstrapMode yes " +
               "-user sip:alice@overlay.example -bootstrapPeerIP 127.0.0.1 -bootsrapPeerPort 7080", 5);
         System.exit(0);
      }
      
      // -cfgFile must be the first argument and must be followed by the file name. The file is
      // read first, so the other options override it.
      if (arguments[0].equalsIgnoreCase("-cfgFile")) {
         String configFile = arguments[1];
      
         try {
            AppUtils.readConfigFile(configFile, p2pConfigData,false);
         } catch (final Exception e) {
            logger.logToConsole("ERROR while reading the config file:", 1);
            e.printStackTrace();
            System.exit(0);
         }
         
         // Invocation parameters override the config file.
         processCommandLineParameters(arguments);
         
      }
      else {
             
         processCommandLineParameters(arguments);
         
         logger.logToConsole("OutboundProxy.processArguments( ): The local loopback address will be used as this Peer's IP address.", 5);
         p2pConfigData.setProperty("localIPStr", "127.0.0.1");
         
         if (p2pConfigData.getProperty("bootstrapPeerIP") == null) {
            // Use the local address if no bootstrap peer's IP was passed as a parameter. 
            logger.logToConsole("OutboundProxy.processArguments( ): Using default bootstrap peer address: 127.0.0.1:7080", 
                  5);
            p2pConfigData.setProperty("bootstrapPeerIP", "127.0.0.1");
            p2pConfigData.setProperty("bootstrapPeerPort", 7080);
         }
      }
      
   }

   /**
    * Performs clean up procedures and exits.
    */

   private void terminate() {
      logger.log("Entering method OutboundProxy.terminate().", 5);
      
      // A negative uptime means none has been recorded yet. The value is milliseconds from join to
      // now, and the int cast wraps after about 24.8 days.
      if (measurementData.getUptime() < 0) {
         // Need to record the uptime.       
         long startTime = p2pEngine.getDht().getData().getJoinTime();
         long endTime = (new Date()).getTime();
         long uptime = endTime - startTime;
         measurementData.setUptime((int)uptime);
      }
    
      // One failing close skips the remaining closes. The log writer is closed regardless.
      try {
         logger.log("OutboundProxy.terminate(): Closing all P2PP connections.", 5);
         ConnectionManager cm = p2pEngine.getDht().getData().getConnectionManager();
         cm.closeAllConnections();
         logger.log("OutboundProxy.terminate(): Closing local SIP UAC.", 5);
         localUac.close();
         logger.log("OutboundProxy.terminate(): Closing local SIP UAS.", 5);
         localUas.close();
         logger.log("OutboundProxy.terminate(): Closing public SIP UAC.", 5);
         publicUac.close();
         logger.log("OutboundProxy.terminate(): Closing public SIP UAS.", 5);
         publicUas.close();
      }
      catch(Exception e) {
         logger.log("OutboundProxy.terminate( ): WARNING: An exception was caught: " + e.toString(), 2);
         e.printStackTrace();
      }
     
      logger.log("OutboundProxy.terminate(): Closing P2pSipLogger.", 5);
      LogWriter.getInstance().close();

      logger.logToConsole("Exiting from the application.", 5);
      System.exit(0);
   }
  
   /**
    * Receives callbacks from the P2P layer.
    */
   public void receiveEvent(final DHTEvent event) { 
      if (event.getType() == 20) {
         synchronized(waitForPublishComplete) {
            publishReady = true;
            waitForPublishComplete.notify();
         }
      }
   }

   public void leaveProcedure() {
      // The supervision timer starts before the worker, so the process still exits if leave()
      // hangs.
      try {
         // Create a timer, in case the leave procedure takes too long.
         leaveSupervision();
         // Start the leave procedure in a separate thread.
         LeaveWorker worker = new LeaveWorker();
         worker.start();
      }
      catch(Exception e) {
         printWarning("OutboundProxy.leaveProcedure( ): WARNING: An exception was caught: " + e.toString());
         e.printStackTrace();
      }
   }
   /**
    * Creates a timer, in case the leave procedure takes too long.
    */
   public void leaveSupervision() {
      leaveSupervisionTimer = new MyTimerTask() {
         public void run() {
            try {
         	   logger.log("OutboundProxy.leaveSupervision( ): WARNING: The 'leave supervision' timer fired.", 2);
         	   logger.logToConsole("Leave supervision timer fired. Terminating.", 2);
               terminate();
            } catch (Exception e) {
               printWarning("OutboundProxy.leaveSupervision( ): WARNING: An exception was caught: " + e.toString());
               e.printStackTrace();
               LogWriter.getInstance().close();
               System.exit(0);
            }
         }
      };
      
      // The setting is in seconds, so 30 becomes 30000 ms. Values above 2147483 overflow int.
      int timerValue = 1000*p2pConfigData.getIntProperty("leaveSupervisionTimer");
      
      (new MyTimer()).schedule(leaveSupervisionTimer, timerValue);
      logger.log("OutboundProxy.leaveSupervision(): Leave supervision timer (" +
            timerValue + " ms) was started.", 5);
      logger.logToConsole("Leave supervision timer (" +
            timerValue + " ms) was started.", 5);
   }

   public void handleException(SipException e ) {
      String expStr = e.toString();
      
      // Exceptions are classified by substrings of their text. The matched kinds are logged at
      // debug level only.
      if (expStr.indexOf("Socket closed") >= 0) {
         logger.debug("Socket was closed.");
      }
      else if (expStr.indexOf("Timeout in Client Transaction") >= 0) {
    	  logger.debug("OutboundProxy.handleException( ): Timeout in client transaction (normal).");
      }
      else if (expStr.indexOf("ICMP Port Unreachable") >= 0) {
    	  logger.debug("OutboundProxy.handleException( ): ICMP Port Unreachable (normal).");
      }
      else if (state == STATE_LEAVING) {
   	      // Leaving the overlay => exceptions can be ignored.
   	      printDebug("OutboundProxy.handleException( ): Exception while leaving the overlay: " + e.getMessage());
      }
      else {
         printWarning("OutboundProxy.handleException( ): ERROR: " + expStr);
         e.printStackTrace();
      }
   }   
   
   /**
    * Runs the leave procedure in its own worker thread.
    */
   class LeaveWorker extends Thread {
      public void run() {
         try {
            leave();
         }
         catch(Exception e) {
            logger.logToConsole("leaveWorker.run( ): An exception was caught:", 1);
            e.printStackTrace();
         }
      }
   }
   
   @Override
   public void receiveCallback(String info) { }
   
   /**
    * Passes a lookup result to the local side UAS.
    */
   @Override
   public void receiveCallback(LookupResult result) {
      // Lookups are started by the local side UAS, so their results go back to it.
      localUas.receiveCallback(result);
   }
   
   /**
    * Passes the result of an AppAttach procedure to the local side UAS.
    */
   @Override
   public void receiveCallback(int result, SipICEConnection conn, String key) {
      localUas.receiveCallback(result, conn, key);
   }
   
   /**
    * Passes an incoming AppAttach connection to the public side UAS.
    */
   @Override
   public void incomingAppAttach(SipICEConnection conn) {
      // Connections opened by remote peers carry requests from the public side.
      publicUas.incomingAppAttach(conn);
   }
   

   /**
    * The UAS class for SIP.
    * 
    */
   public class UAS extends SipUAS implements ICallbackReceiver {
      
      /** A table that is used for keeping track of SIP requests that are waiting for a lookup or AppAttach result. */
      private PendingRequestTable pendingRequests = new PendingRequestTable();
      
      /**
       * UAS constructor.
       * 
        * @param exceptionHandler Whom to contact in case of exceptions.
       * @param type Type of the new instance. 0 == local side, 1 == public side.
       * @throws SipException
       */
      protected UAS(SipExceptionHandler exceptionHandler, int type) throws SipException {
         super(exceptionHandler, type, p2pEngine);
      }
   
      /**
       * A method that is called when the SIP layer has received a SIP response.
       * Not used.
       * 
       * @param response A SIP response.
       */
      public void doResponse(SipResponse response) {
          System.err.println("OutboundProxy.UAS.doResponse( ): ERROR: UAS received a SIP response!");
      }
   
      /**
       * Returns the other side.
       * 
       * @return The other side.
       */
      public UAC getOppositeSide() {
         // A public side UAS (type 1) hands over to the local side UAC, and a local side one to
         // the public side UAC.
         if (getCoreType() == 1) {
            return localUac;
         }
         return publicUac;
      }

      /**
       * Creates a new response based on the request and the response code and sends it to the sender of the request.
       * 
       * @param request Used for creating the response.
       * @param respCode The response code.
       * @throws SipException
       */
      public void sendResponse(SipRequest request, int respCode) throws SipException {
         SipResponse response = request.createResponse(respCode);
         response.send();
         
         // Logging here expects a From header whose URI has a user part.
         Address address = ((FromHeader)request.getHeader("From")).getAddress();
         printDebug("Sending a SIP " + respCode + " response to " + address.getURI().getUserInfo().getUser() );
      }
   
      /**
       * Forwards a SIP response.
       * 
       * @param response A SIP response.
       * @throws SipException
       */
      public void forwardResponse(SipResponse response) throws SipException {
         
         response.send();
         
         printDebug("Forwarding a SIP " + response.getStatusCode() + " " + response.getReasonPhrase() + 
               " (" + response.getRequest().getMethod() + ") response.");
         
      }
      
      /**
       * Tries to send a response to the sender, but just logs any exceptions that would be thrown since nothing can be done in those cases.
       * 
       * @param request The caller sends this SIP request.
       * @param responseCode A SIP response code.
       */
      private void trySendResponse(SipRequest request, int responseCode) {
         try {
            sendResponse(request,responseCode);
         }
         catch(SipException e) {
            printWarning("UAS.sendErrorResponse( ): An exception was caught: " + e.toString() );
         }
      }
 
      /**
       * Handles a SIP deregistration request.
       * 
       * @param register The deregistration request.
       */
      public void doDeregister( SipRequest register ) {
         int responseCode = 0;
         String domain = register.getRequestURI().getHostPort().getHost();
         String overlayID = p2pConfigData.getProperty("p2pOverlay");
      
         // A REGISTER for a domain other than the configured overlay is answered with 404 and
         // nothing else is done.
         if (domain.equalsIgnoreCase(overlayID) == false) {
            printWarning("OutboundProxy.doDeregister( ): WARNING: registration domain ('" + domain +
                  "') does not " + "equal the configured overlay identifier ('" + overlayID + "')");
            responseCode = 404;
            trySendResponse(register,responseCode);
            return;
         }
      
         // Get the user name.
         Address from = ((FromHeader)register.getHeader("From")).getAddress();
         IPEndpoint sourceIP = register.getSourceIP();
         String sourceIPStr = "unknown";
         if (sourceIP != null) {
            sourceIPStr = sourceIP.toString();
         }
      
         printDebug("A SIP deregistration request was received from " + from.getURI().getUserInfo().getUser());
      
         String toAor;
         Address addr = ((ToHeader)register.getHeader("To")).getAddress();
         toAor = addr.getURIWithoutParams();
         
         boolean red5AsSipClient = p2pConfigData.getBooleanProperty("red5AsSipClient");
         
         // With red5AsSipClient set, the database is left untouched and 200 is always sent.
         if( red5AsSipClient == false ) {
            boolean result = registrationDatabase.remove(toAor);
         
            if (result == true) {
               printDebug("AoR " + toAor + " was found and removed.");
               responseCode = 200;
            }
            else {
               printDebug("UAS.doDeregister( ): The AoR " + toAor + " was not found.");
               responseCode = 404;
            }
         }
         else {
            // Red5 used as SIP client.
            responseCode = 200;
         }
         
         trySendResponse(register,responseCode);
         
         // Deregistering makes the whole proxy leave the overlay and exit, unless red5AsSipClient
         // or usePidginHacks is set. The response is sent first so the client receives it. The
         // state is set to LEAVING before the leave, so exceptions raised while leaving are only
         // logged at debug level.
         if (!red5AsSipClient && !p2pConfigData.getBooleanProperty("usePidginHacks")) {
            state = STATE_LEAVING;
            leaveProcedure();
         }
      }

      /**
       * Handles a SIP registration request.
       * 
       * @param register The registration request.
       */
      public void doRegister( SipRequest register, int expiresValue ) {
         int responseCode = 0;
         String domain = register.getRequestURI().getHostPort().getHost();
         String overlayID = p2pConfigData.getProperty("p2pOverlay");
      
         // A domain mismatch still falls through to the common response code below, answering 404.
         if (domain.equalsIgnoreCase(overlayID) == false) {
            printWarning("OutboundProxy.doRegister( ): WARNING: registration domain ('" + domain +
                  "') does not " + "equal the configured overlay identifier ('" + overlayID + "')");
            responseCode = 404;
         }
         else {
           
            // Get the user name.
            Address from = ((FromHeader)register.getHeader("From")).getAddress();
            IPEndpoint sourceIP = register.getSourceIP();
            String sourceIPStr = "unknown";
            if (sourceIP != null) {
               sourceIPStr = sourceIP.toString();
            }
            
            printDebug("Received a SIP REGISTER request from " + from.getURI().getUserInfo().getUser() + 
                  ", source IP: " + sourceIPStr);
            
            // Get the address from the Contact header.
            Address contactAddr = ((ContactHeader)register.getHeader("Contact")).getContact(0).getAddress();
            HostPort hostPort = contactAddr.getURI().getHostPort();
            
            int port = hostPort.getPort();
            // A Contact without a port, or with zero or a negative port, is taken as port 5060.
            if (port <= 0) {
               port = 5060;
            }
            String contactIPStr = hostPort.getHost();
            if (contactIPStr.equalsIgnoreCase("0.0.0.0")) {
               // Use the loopback address in place of the unspecified address.
               logger.debug("OutboundProxy.doRegister( ): Replacing the address 0.0.0.0 with 127.0.0.1");
               contactIPStr = "127.0.0.1";
            }
            IPEndpoint clientContactIP = new IPEndpoint(contactIPStr, port, 
                     contactAddr.getURI().getSchemedTransport());
            
            int mySipPort = p2pConfigData.getIntProperty("sipServerPortPublic");

            // Get this proxy's address. Incoming calls should be sent to this address.
            IPEndpoint localSipIP = null;  
            // The address published for the user is this proxy's public SIP port, not the client's
            // contact, so incoming calls reach the proxy. The HIP branch needs the hipRelayIP
            // property to be set.
            if (p2pConfigData.getBooleanProperty("useHIP")) {
               // Using the configured HIP relay address.
               String hipRelayIP = p2pConfigData.getProperty("hipRelayIP");
               localSipIP = new IPEndpoint(hipRelayIP, mySipPort, "udp");
            }
            else {
               // Not using HIP. Use the ordinary IPv4 (or IPv6) address.
               String myIP = p2pConfigData.getLocalIP().getIpAddress();
               localSipIP = new IPEndpoint(myIP, mySipPort, "udp");
            }
            
            // Get the user AoR from the To header.
            Address addr = ((ToHeader)register.getHeader("To")).getAddress();
            String toAor = addr.getURIWithoutParams();
            // Every REGISTER overwrites the global SIP_USER_AOR, so it holds the most recently
            // registered AoR.
            Configuration.setProperty("SIP_USER_AOR", toAor);
            
            // Register the user in the P2P overlay.
            printDebug("Registering AoR: " + toAor + ", contact IP: " + 
                  clientContactIP.toStringWithoutTransport());
             
            // A repeated REGISTER for a known AoR only refreshes its contact record. The overlay
            // join happens once per AoR.
            if (registrationDatabase.get(toAor) != null) {
               // AoR has already been registered; its contact is refreshed.
               registrationDatabase.add( new RegistrationRecord(toAor, clientContactIP,
                     register.getReceivedOnPort()), toAor);
               responseCode = 200;
               printDebug("OutboundProxy.doRegister( ): The user has already registered previously.");
            }
            else {
               printDebug("Joining the overlay, user: " + toAor + 
                  ", IP: " + localSipIP.toStringWithoutTransport());
      
               boolean result = true;
               boolean isBootstrapNode = p2pConfigData.getBooleanProperty("bootstrapMode");
               // Only a non-bootstrap peer joins. The bootstrap peer publishes the user's contact
               // itself, and result stays true on that path.
               if (! isBootstrapNode) {
                  result = join(toAor,localSipIP);
               }
               else {
                  // The bootstrap peer publishes the user's contact information itself.
            	  logger.debug("The bootstrap peer receiveda SIP REGISTER request. Publishing the user's contact information.");
                  p2pEngine.getDht().registerUser(localSipIP, toAor);
               }
                
               if (result == true) {
                  registrationDatabase.add( new RegistrationRecord(toAor, clientContactIP, 
                        register.getReceivedOnPort()), toAor);
                  responseCode = 200;
                  state = STATE_ACTIVE;
                  
                  // A listener is started after each first-time registration. In bootstrap mode
                  // the constructor has already started one.
                  InputListenerWorker inputListener = new InputListenerWorker();
                  inputListener.start();
               }
               else {
                  printWarning("OutboundProxy.doRegister( ): Could not join the P2PSIP overlay.");
                  responseCode = 500;
               }
            }
         }
      
         try {
            printDebug("Sending a SIP " + responseCode + " response to REGISTER.");
            
            final SipResponse response = register.createResponse(responseCode);
            
            int myLocalSipPort = p2pConfigData.getIntProperty("sipServerPortLocal");
            String localIP = SipHeaderManipUtils.getLocalIP(0, p2pConfigData);
            logger.debug("UAS.doRegister( ): Registrar IP address and port: " + localIP + ":" + myLocalSipPort);
            
            // The Service-Route points the client at the proxy's local side address and port, with
            // lr. The client's later requests are therefore routed through this proxy.
            response.setHeader(new ExtensionHeader("Service-Route", 
                                  "<sip:" + localIP + ":" + myLocalSipPort + ";lr>"));  
            
            response.send();
            
            // The session created for the REGISTER transaction is released only after the response
            // has been sent.
            SipSession tempSession = register.getSession();
            if (tempSession != null) {
                logger.debug("UAS.doRegister( ): Invalidating the session that was created for a REGISTER transaction.");
                tempSession.invalidate();
            }

         } 
         catch(SipException e) {
            handleException(e);
          }
      }
      
      /**
       * Handles a SIP registration request. Reads the Expires header 
       * and decides whether to register or deregister.
       * 
       * @param register A SIP REGISTER request.
       */
      private void handleRegister(SipRequest register) {
         // A missing Expires header is treated as 3600, which means a registration. A value that
         // is not an integer makes parseInt throw NumberFormatException out of this method.
         ExtensionHeader expires = (ExtensionHeader)register.getHeader("Expires");
         int expiresValue = 3600;
         if (expires == null) {
            logger.error("UAS.handleRegister: No Expires header included in the REGISTER request!");
         }
         else {
            expiresValue = Integer.parseInt( expires.getValue() );
            logger.debug("UAS.handleRegister( ): Expires header field value of the REGISTER request: " + expiresValue);
         }
         
         // Only 0 means deregistration; any other value, negative ones included, registers.
         if (expiresValue == 0) {
            doDeregister(register);
         }
         else {
            doRegister(register,expiresValue);
         }
      }
      
      /**
       * Handles an OPTIONS request.
       * 
       *  @param options A SIP OPTIONS request to handle.
       */
      private void handleOptions(SipRequest options) {
         printDebug("Received a SIP OPTIONS request. A 200 OK will be sent.");
         try {
            sendResponse(options,200);
            SipSession tempSession = options.getSession();
            if (tempSession != null) {
               logger.debug("UAS.doRegister( ): Invalidating the session that was created for an OPTIONS transaction.");
               tempSession.invalidate();
            }
            else {
            	logger.debug("UAS.doRegister( ): Cannot invalidate the session since it is NULL.");
            }
         }
         catch(SipException e) {
            handleException(e);
         }
      }
      
      /**
       * Handles incoming SIP requests that were sent by the local side SIP entity.
       * 
       * @param incomingRequest An incoming SIP request that was sent by the local side SIP entity.
       */
      public void handleIncomingRequestFromLocalSide(SipRequest incomingRequest) {
         // Body and Max-Forwards checks run before any routing decision.
         SipHeaderManipUtils.checkBody(incomingRequest);
         SipHeaderManipUtils.checkMaxForwards(incomingRequest);
              
         String fromAor = ((FromHeader)incomingRequest.getHeader("From")).getAddress().getURIWithoutParams();
         printDebug("Received a SIP " + incomingRequest.getMethod() + " request from " + fromAor);
         
         if ("SUBSCRIBE".equals(incomingRequest.getMethod()) && p2pConfigData.getBooleanProperty("usePidginHacks")) {
            // Pidgin workaround: the SUBSCRIBE is answered directly with a 200.
            try {
               sendResponse(incomingRequest,200);
            }
            catch(SipException e) {
               handleException(e);
            }
            return;
         }
         
         if ("INVITE".equals(incomingRequest.getMethod())) {
            // Send a SIP Trying response immediately.
            try {
               // The 100 goes out before the overlay lookup, which may take time.
               sendResponse(incomingRequest,100);
            }
            catch(SipException e) {
               handleException(e);
            }
         }
         
         RegistrationRecord registrationRecord = null;
         // Only an AoR registered through this proxy may send. Any other sender gets 403 at the
         // end of this method.
         registrationRecord = registrationDatabase.get(fromAor);
         
         if (registrationRecord != null) {
         
            logger.debug("UAS.handleIncomingRequestFromLocalSide( ): The sender's registration record was found.");
            
            int numberOfRoutes = SipHeaderManipUtils.numberOfRoutes(incomingRequest);
            // With zero or one Route header, the Request-URI decides the destination. With two or
            // more, the request follows its routes and no overlay lookup is made.
            if (numberOfRoutes == 0 || numberOfRoutes == 1) {
               logger.debug("UAS.handleIncomingRequestFromLocalSide( ): Number of routes is " + numberOfRoutes + ", so " +
                     "routing using Request-URI.");
               URI uri = incomingRequest.getRequestURI();
               
               // The overlay lookup is skipped when the Request-URI already holds an IP address.
               // With red5AsSipClient set, the request is resolved through the overlay even then.
               if ( ! SipHeaderManipUtils.uriContainsIPAddress(uri)  || p2pConfigData.getBooleanProperty("red5AsSipClient")) {
                  SipTransactionID key = new SipTransactionID(incomingRequest);
                  // The request must be in the table before the resolver thread starts. The lookup
                  // callback fetches it by this same key and throws if it is absent. The entry is
                  // removed by whichever callback finally answers or forwards the request.
                  pendingRequests.put(key.getValue(), incomingRequest);
                  UriResolverWorker worker = new UriResolverWorker(key, uri);
                  worker.start();
                  return;
               }
               logger.debug("UAS.handleIncomingRequestFromLocalSide( ): Request-URI contains an IP: " + uri.toString());
            }
            // The clone is rewritten and forwarded. The original keeps its headers, so responses
            // to the sender are still built from it.
            SipRequest outgoingRequest = (SipRequest)incomingRequest.clone();            
            if (mediaProxyEnabled && (MediaUtils.handleSDPOfferFromLocalSide(incomingRequest, outgoingRequest, 
            		sdpHandler, mediaProxy, p2pEngine, p2pConfigData) == false)) {
               try {
                  sendResponse(incomingRequest,500);
                  SipSession tempSession = outgoingRequest.getSession();
                  if (tempSession != null) {
                      logger.debug("UAS.doIncomingRequestFromLocalSide( ): Invalidating the session that was created for a " +
                            outgoingRequest.getMethod() + " transaction.");
                      tempSession.invalidate();
                  }
               }
               catch(SipException e) {
                  handleException(e);
               }
               return;
            }
            
            // Removing the top route header before forwarding the request.
            SipHeaderManipUtils.removeTopRoute(outgoingRequest);
            
            // Add our address into the Record-Route to make sure the response to this request comes back to
            // the same destination.
            if (p2pConfigData.getBooleanProperty("useICE")) {
               // This must follow removeTopRoute. The ICE connection is taken from whichever route
               // is on top after that removal.
               SipICEConnection conn = SipHeaderManipUtils.getICEConnectionBasedOnTopRoute(outgoingRequest);
               IPEndpoint selectedLocalCand = conn.getIPEOfSelectedLocalCandidate();
               SipHeaderManipUtils.addICERecordRoute(outgoingRequest, selectedLocalCand);
            }
            else {
               SipHeaderManipUtils.addRecordRoute(outgoingRequest, 1, p2pConfigData);
            }
         
            // Send the request to the remote peer. 
            int fwdResult = OutboundProxy.this.forwardSIPRequest(outgoingRequest, getOppositeSide());
            // On failure forwardSIPRequest gives 404 or 500, and that code is passed straight back
            // to the local sender.
            if (fwdResult != 200) {
               try {
                  sendResponse(incomingRequest,fwdResult);
                  SipSession tempSession = outgoingRequest.getSession();
                  if (tempSession != null) {
                      logger.debug("UAS.doIncomingRequestFromLocalSide( ): Invalidating the session that was created for a " +
                            outgoingRequest.getMethod() + " transaction.");
                      tempSession.invalidate();
                  }
               }
               catch(SipException e) {
                  handleException(e);
               }
            }
            
            // A NOTIFY is inspected whether or not forwarding succeeded.
            if (incomingRequest.getMethod().equals("NOTIFY")) {
               processNotify(incomingRequest);
            }
            return;
         }
         
         // The sender is not registered, so the request is rejected.
         printWarning("UAS.handleIncomingRequestFromLocalSide( ): The sender is not registered, so rejecting the " + 
               incomingRequest.getMethod() + " request.");
         try {
            sendResponse(incomingRequest,403);
         }
         catch(SipException e) {
            handleException(e);
         }
         
      }
      
      /**
       * Processes a SIP NOTIFY request by handling the Subscription-State.
       * 
       * @param incomingRequest The SIP NOTIFY request.
       */
      public void processNotify(SipRequest incomingRequest) {
         // Without a Subscription-State header, a NOTIFY leaves subscriptionsTerminated unchanged.
         ExtensionHeader extHeader = (ExtensionHeader) incomingRequest.getHeader("Subscription-State");
         if (extHeader != null) {
            String status = extHeader.getValue();
            // Only these two spellings are matched; other casings such as all capitals are not.
            if (status.indexOf("Terminated") >= 0 || status.indexOf("terminated") >= 0) {
               printDebug("The local user's Subscription-State has become 'Terminated'");
               if (status.indexOf("Probation") >= 0 || status.indexOf("probation") >= 0) {
                  printDebug("Reason for terminating is probation. Considering that the local user goes offline.");
                  // Nothing in this class clears the flag again. From now on, SUBSCRIBE requests
                  // from the public side get a 480.
                  subscriptionsTerminated = true;
               }
               else
            	  printDebug("UAS.doIncomingRequestFromLocalSide( ): reason for terminating is not 'probation'.");
            }
         }
      }
      
      /**
       * A worker for resolving a SIP URI other than an IP address.
       */
      public class UriResolverWorker extends Thread {
         
         /** The SIP transaction ID of the request whose Request-URI we are resolving. */
         private SipTransactionID key;
         /** The URI that we are resolving. */
         private URI uri;
         
         /**
          * UriResolverWorker constructor.
          * 
          * @param key The SIP transaction ID of the request whose URI we are resolving.
          * @param uri The URI. Would typically be of type sip: or sips:.
          */
         public UriResolverWorker(SipTransactionID key, URI uri) { 
            this.key = key;
            this.uri = uri;
         }
         
         /**
          * Asynchronously starts a lookup for the requested URI and thereafter returns.
          */
         public void run() {
        	 logger.enter("UriResolverWorker.run()");
        	 p2pEngine.asyncResolveURI(uri, key, UAS.this);
        	 logger.exit("UriResolverWorker.run()");
         }
      }
      
      /**
       * Handles incoming SIP requests that were sent by the local side SIP entity.
       * 
       * @param request An incoming SIP request that was sent by the local side SIP entity.
       */
      public void doIncomingRequestLocalSide(SipRequest request) {
         if ("REGISTER".equals(request.getMethod())) {  
            handleRegister(request);
         }
         else if ("OPTIONS".equals(request.getMethod())) {
            handleOptions(request);
         }
         else {
            // Every request from the local client other than REGISTER and OPTIONS blocks here
            // until the first join has published. An interrupt ends the wait, and the request is
            // handled anyway.
            if (publishReady == false) {
               // We have received a SIP request from the SIP client, but the P2P join has not completed yet.
               try {
                  // Wait for the insertion to complete before doing the lookup.
                  printDebug("Join not ready yet. Waiting before processing the " + request.getMethod() + " request.");
                  // Re-checking publishReady while holding the lock closes the gap between the
                  // unlocked check and wait(). A notify sent in that gap would otherwise be
                  // missed, and this thread would wait for good. Both setters, join() and
                  // receiveEvent(), set the flag and notify under this same lock.
                  synchronized(waitForPublishComplete) {
                     if (publishReady == false) {
                        waitForPublishComplete.wait();
                     }
                  }
               }
               catch(InterruptedException e) {
               }
            }
            handleIncomingRequestFromLocalSide(request);
         }
      }

      /**
       * Handles a SIP request that was received from the public side.
       * 
       * @param incomingRequest The request.
       */
      public void doIncomingRequestPublicSide(SipRequest incomingRequest) {
         SipRequest outgoingRequest = (SipRequest)incomingRequest.clone();
         String toAor = ((ToHeader)incomingRequest.getHeader("To")).getAddress().getURIWithoutParams();
         RegistrationRecord registrationRecord = registrationDatabase.get(toAor);
         printDebug("Received an incoming " + incomingRequest.getMethod() + " request from the public side.");
         if (registrationRecord == null) {
            printWarning("UAS.doIncomingRequestPublicSide( ): The destination UA (" + toAor + 
                  ") is not registered");
            try {
            	// No 404 is sent for SUBSCRIBE.
            	if (!incomingRequest.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
                   sendResponse(incomingRequest,404);
            	}
            }
            catch(SipException e) {
               handleException(e);
            }
         }
         else {
            // Once the local user's subscription has ended with probation, new watchers are
            // refused with 480.
            if (subscriptionsTerminated && incomingRequest.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
               printWarning("UAS.doIncomingRequestPublicSide( ): Another user is trying to subscribe to the presence " +
                     "status of the local user although the local user has terminated the subscription.");
               try {
                  sendResponse(incomingRequest,480);
               }
               catch(SipException e) {
                  handleException(e);
               }               
               return;
            }
            
            if (incomingRequest.getMethod().equalsIgnoreCase("INVITE") && mediaProxyEnabled &&
            (MediaUtils.handleSDPOfferFromPublicSide(incomingRequest, outgoingRequest, 
            sdpHandler, mediaProxy, p2pEngine, p2pConfigData) == false)) {
               try {
                  sendResponse(incomingRequest,500);
                  SipSession tempSession = outgoingRequest.getSession();
                  if (tempSession != null) {
                  	logger.debug("UAS.doIncomingRequestFromLocalSide( ): Invalidating the session that was created for a " +
                        outgoingRequest.getMethod() + " transaction.");
                  	tempSession.invalidate();
                  }
               }
               catch(SipException e) {
                  handleException(e);
               }
               return;
            }
         
            // Replacing the Request-URI with the address at which the destination peer can be found.
            outgoingRequest.getRequestURI().removeParameter("p2p");
            
            outgoingRequest.setIsP2P( true );
            // The request is retargeted to the contact address the local client registered with.
            // The p2p parameter used on the overlay side is dropped first.
            IPEndpoint targetIP = registrationRecord.getASideIP();
            HostPort hostPort = new HostPort(targetIP.getFormattedIpAddress(), targetIP.getPort());
            outgoingRequest.getRequestURI().setHostPort( hostPort );
            
            SipHeaderManipUtils.removeTopRoute(outgoingRequest);
            
            // Add our address into the Record-Route to make sure the response to this request comes back to
            // the same destination, i.e., through the overlay.
            SipHeaderManipUtils.addRecordRoute(outgoingRequest, 0, p2pConfigData);
            int fwdResult = OutboundProxy.this.forwardSIPRequest(outgoingRequest, getOppositeSide());
            if (fwdResult != 200) {
               try {
                  // On this path every forwarding failure is answered with 500, whatever code
                  // forwardSIPRequest returned.
                  sendResponse(incomingRequest,500);
                  SipSession tempSession = outgoingRequest.getSession();
                  if (tempSession != null) {
                  	logger.debug("UAS.doIncomingRequestPublicSide( ): Invalidating the session that was created for a " +
                        outgoingRequest.getMethod() + " transaction.");
                  	tempSession.invalidate();
                  }
               }
               catch(SipException e) {
                  handleException(e);
               }
            }
         }
      }
      
      /** Handles an incoming SIP request.
       * 
       * @param request The received SIP request.
       */
      public void doRequest( SipRequest request ) {
    	 logger.enter("OutboundProxy.UAS.doRequest( )");
         if (getCoreType() == 0) {
            doIncomingRequestLocalSide(request);
         }
         else {
            doIncomingRequestPublicSide(request);
         }
    	 logger.exit("OutboundProxy.UAS.doRequest( ): "+ request.toShortString());
      }

      /**
       * Creates a new session using the SIP request and the UAC and then sends the request.
       * 
       * @param request A SIP request to send.
       * @param uac A UAC from which to send the request.
       * @param destIP Destination IP
       * @param destPort Destination port
       * @return 200 if the create or sending operation was successful, 500 otherwise.
       */
      public int forwardSIPRequest(SipRequest request, UAC uac, String destIP, int destPort) {
         try {
            printDebug("Forwarding " + request.toShortString());
            
            request = SipSession.createSessionForForwardedRequest(uac, request);
            if (request == null) {
               logger.warning("OutboundProxy.UAS.forwardSIPRequest( ): WARNING: The request is NULL!");
               return 200;
            }
            
            // The request is sent to the given address instead of being routed by its Request-URI.
            request.send(destIP, destPort);
            
            return 200;
         } 
         catch(SipException e) {
            handleException(e);
            return 500;
         }
         catch(Exception e) {
            printWarning("OutboundProxy.UAS.forwardSIPRequest( ): WARNING: An exception was caught: " + e.toString());
            e.printStackTrace();
         }
         return 500;
      }
      
      /**
       * A worker thread for forwarding SIP requests to the public side peer.
       *
       */
      public class SipForwarderWorker extends Thread {
         
         SipRequest outgoingRequest;
         SipRequest incomingRequest;
         UAC uac;
         String destIP;
         int destPort;
         
         /**
          * SipForwarderWorker constructor.
          * 
		  * @param inReq The incoming SIP request.
		  * @param outReq the outgoing SIP request.
		  * @param uac The SIP entity to which the request is being forwarded.
		  * @param destIP Destination IP address.
		  * @param destPort Destination port.
		  */
         public SipForwarderWorker(SipRequest inReq, SipRequest outReq, UAC uac, String destIP, int destPort) {
            this.outgoingRequest = outReq;
            this.incomingRequest = inReq;
            this.uac = uac;
            this.destIP = destIP;
            this.destPort = destPort;
         }
         
         public void run() {
        	 logger.enter("SipForwarderWorker.run()");
            int fwdResult = forwardSIPRequest(outgoingRequest, uac, destIP, destPort);
            if (fwdResult != 200) {
               try {
                  // The failure code, always 500 from forwardSIPRequest, is sent back to the
                  // original sender.
                  sendResponse(incomingRequest,fwdResult);
               }
               catch(SipException e) {
                  OutboundProxy.this.handleException(e);
               }
            }
            logger.exit("SipForwarderWorker.run()");
         }
      }
      
      /**
       * Handles an unsuccessful lookup.
       * 
       * @param result The LookupResult that was returned by the overlay.
       * @param incomingRequest The incoming SIP request.
       */
      private void handleUnsuccessfulLookup(LookupResult result, SipRequest incomingRequest) {
		   int cause = result.getStatus();
		   logger.debug("OutboundProxy.UAS.handleUnsuccessfulLookup( ): The lookup failed.");
		   int respCode;
		   
		   // SUBSCRIBE always gets 480, whatever the cause. Other methods get 404 for causes 11
		   // and 21, as in forwardSIPRequest, and 500 otherwise.
		   if (incomingRequest.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
			   respCode = 480;
		   }
		   else { // The caller wants to establish a session.
		      switch(cause) {
		         case 11:
		         case 21:
		            respCode = 404;
		            break;
		         default:
		            respCode = 500; // Server error.
		            break; 
		      }
		   }
		   try {
		      sendResponse(incomingRequest,respCode);
		   }
		   catch(SipException e) {
		      handleException(e);
		   }
      }
      
      /**
       * Not used.
       */
      public void receiveCallback(String result) { }
      
      /**
       * Receive a callback about a completed lookup. 
       * 
       * @param result The LookupResult object that contains all the relevant information.
       */
      public void receiveCallback(LookupResult result) {
    	 
    	 // Lookups are started only by the local side UAS, so a lookup callback arriving at the
    	 // public side is thrown as an error.
    	 if (getCoreType() != 0) {
            throw new RuntimeException("ERROR: A non-local-side UAS received a callback!");
         }
    	 
         if (result.getLookupID() == null) {
            throw new NullPointerException("OutboundProxy.UAS.receiveCallback( ): result.getLookupID( ) returned NULL!");
         }
         
    	 logger.enter("OutboundProxy.UAS.receiveCallback(LookupResult): A callback was received. Lookup result: " + result.toString());
    	 SipRequest incomingRequest = pendingRequests.get(result.getLookupID());
    	 
    	 IPEndpoint destIpe = result.getIpEndpoint();
         // An unknown lookup ID throws after the table contents have been logged.
         if (incomingRequest == null) {
        	 logger.debug("Contents of pendingRequests table: " + pendingRequests.toString());
        	 throw new NullPointerException("OutboundProxy.UAS.receiveCallback( ): No SIP request with key '" + result.getLookupID() + 
                  "' was present in the pending " +
                  "requests table! Size of the table: " + pendingRequests.size());
         }
         
         // Resolving the request URI using the P2P lookup.
         URI uri = incomingRequest.getRequestURI();
         logger.debug("OutboundProxy.receiveCallback(LookupResult): The lookup was sent to resolve URI '" + uri.toString() + "'.");
         
         if (result.isSuccessful() == false) { // The lookup failed.  
            handleUnsuccessfulLookup(result,incomingRequest);
            // On failure the request is answered first, then its entry is removed.
            pendingRequests.remove(result.getLookupID());
            return;
         }
         
         IPEndpoint selectedLocalCand = null;
         if (p2pConfigData.getBooleanProperty("useICE")) {
        	 logger.debug("OutboundProxy.UAS.receiveCallback( ): ICE is being used.");
            // Null means nothing can be forwarded yet. Either a 500 has already been sent, or an
            // AppAttach is in progress and receiveCallback(int, SipICEConnection, String) will
            // finish the request under the same key. In neither case may the table entry be
            // removed here.
            selectedLocalCand = establishICEConnection(result,incomingRequest,destIpe);
            if (selectedLocalCand == null) {
            	// No ICE connection yet: the request was either answered or waits for the AppAttach callback.
            	return;
            }
         }

         // destIpe may have been overwritten by establishICEConnection with the remote address of
         // an existing ICE connection.
         handleSuccessfulLookup(result, destIpe, incomingRequest, selectedLocalCand);
         pendingRequests.remove(result.getLookupID());
         
         logger.exit("OutboundProxy.UAS.receiveCallback( ): size of pending requests table: " + pendingRequests.size());
      }
      
      /**
       * Sets up a SIP ICE connection to the public side peer.
       * 
       * @param result The result of the lookup.
       * @param incomingRequest The SIP request (e.g., INVITE) that resulted in this resolve operation.
       * @param destIpe Updated with the remote address of an existing connection.
       * @return IPEndpoint of the selected local ICE candidate, or null if no connection is available yet or an error occurred.
       */
      public IPEndpoint establishICEConnection(LookupResult result, SipRequest incomingRequest, IPEndpoint destIpe) {
         logger.enter("OutboundProxy.establishICEConnection( )");
         
         String reqID = result.getLookupID();
         if (result.getFetchedPeerID() == null) {
            throw new NullPointerException("OutboundProxy.establishICEConnection( ): Peer-ID in the LookupResult is null!");
         }
         PeerID remotePeerID = new PeerID(result.getFetchedPeerID());
         
         // Setup or reuse a SIP ICE connection with this peer.
         if (SipIPConnection.connectionExists( remotePeerID ) == false) {
            // We do not already have a connection to the peer.
        	 logger.debug("OutboundProxy.establishICEConnection( ): Using an AppAttach to establish a connection for SIP.");
            // reqID is the lookup ID, which is also the pendingRequests key. The AppAttach result
            // comes back with it as the key argument.
            boolean setupResult = setupSipICEConnection(remotePeerID, reqID);
            if (setupResult == false) {
               try {
                  sendResponse(incomingRequest,500); // Server Internal Error.
                  pendingRequests.remove(result.getLookupID());
                  return null;
               }
               catch(SipException e) {
                  handleException(e);
                  return null;
               }
            }
            // An AppAttach was started, so the pending request stays in the table until the
            // AppAttach callback arrives.
            return null;
         }
         else {
        	 if (logger.checkLevel() >= 5) {
               logger.debug("OutboundProxy.establishICEConnection( ): We already have a SipIPConnection with this peer: " + 
                    remotePeerID.toShortHexString());
        	 }
            // We already have a connection with the peer and can forward the request immediately.
            SipICEConnection conn = (SipICEConnection)(SipIPConnection.getConnection( remotePeerID ));
            String ip;
			int port;
			try {
				ip = conn.getRemoteAddress();
            	port = conn.getRemotePort();
			} catch (final SipException e) {
				logger.error("OutboundProxy.establishICEConnection( ): An exception was caught: " + e.toString());
            	try {
					sendResponse(incomingRequest,500);
					pendingRequests.remove(result.getLookupID());
				} catch (final SipException e2) {
					logger.error("OutboundProxy.establishICEConnection( ): An exception was caught: " + e2.toString());
					
				}
            	return null;
			}
            // The caller's endpoint object is updated in place. The caller therefore forwards to
            // the live connection's remote address, not to the address returned by the lookup.
            destIpe.setIpAddress( ip );
            destIpe.setPort( port );
            destIpe.setTransport( conn.getTransport() );
            return conn.getIPEOfSelectedLocalCandidate();
         }
      }
      
      /**
       * Sets up a SIP ICE connection to the public side peer.
       * 
       * @param remotePeerID The P2P ID of the destination peer.
       * @param reqID The ID of the pending request.
       * @return true if AppAttach procedure was successfully initiated, false if the request to trigger an AppAttach could not be sent out.
       */
      private boolean setupSipICEConnection(PeerID remotePeerID, String reqID) {
    	 logger.enter("OutboundProxy.setupSipICEConnection( )");
         try {
        	 p2pEngine.getDht().setupAppConnection(remotePeerID, OutboundProxy.this, reqID);
         }
         catch(IOException e) {
        	 logger.error("OutboundProxy.setupSipICEConnection( ): An exception was caught: " + e.toString());
        	 e.printStackTrace();
        	 return false;
         }
         logger.exit("OutboundProxy.setupSipICEConnection( )");
         return true;
      }

      /**
       * Receives the result of an AppAttach procedure and forwards or rejects the pending request.
       */
      public void receiveCallback(int result, SipICEConnection conn, String key) {
    	 logger.enter("OutboundProxy.receiveCallback(int, SipICEConnection, String)");
         SipRequest incomingRequest = pendingRequests.get(key);
         
         if (incomingRequest == null) {
        	 if (logger.checkLevel() >= 5) {
				logger.debug("OutboundProxy.receiveCallback(AppAttach): Contents of the pendingRequests table: "
						+ pendingRequests.toString());
        	 }
        	 throw new NullPointerException("OutboundProxy.UAS.receiveCallback(AppAttach): No SIP request with key '" + key + 
                  "' was present in the pending " +
                  "requests table! Size of the table: " + pendingRequests.size());
         }
         
         URI uri = incomingRequest.getRequestURI();
         logger.debug("OutboundProxy.receiveCallback(AppAttach): The AppAttach procedure was initiated to send a " + incomingRequest.getMethod() +
        		 " request to '" + uri.toString() + "'.");
         
         if (result == 0) { // The connection was established.
            String destIP;
            int destPort;
            // The outgoing connection is bound to the public side UAS, as connections opened by
            // the remote side are in incomingAppAttach.
            conn.setCore(publicUas);
            try {
               destIP = conn.getRemoteAddress();
               destPort = conn.getRemotePort();
            }
            catch(SipException e) {
            	logger.error("OutboundProxy.UAS.receiveCallback( ): A SipException was caught: " + e.toString());
            	pendingRequests.remove(key);
            	try {
            		int respCode = 500; // Internal server error
            		if (incomingRequest.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
            			respCode = 480;
            		}
            		sendResponse(incomingRequest, respCode); 
            	}
            	catch(final SipException e2) { handleException(e2); }
               return;
            }
            
            IPEndpoint destIpe = new IPEndpoint(destIP,destPort,"udp");
        
            // The connection is registered under its remote address with UDP transport.
            SipIPConnection.addConnection(conn, destIP, destPort, "udp");
            
            IPEndpoint selectedLocalCand = conn.getIPEOfSelectedLocalCandidate();
                
            // No LookupResult exists on this path, so null is passed.
            handleSuccessfulLookup(null, destIpe, incomingRequest, selectedLocalCand);
         }
         else {
            // A failed AppAttach is answered with 480 for SUBSCRIBE and 500 otherwise, and its
            // connection is terminated.
            try {
         	   int respCode = 500; // Internal server error
         	   if (incomingRequest.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
         		   respCode = 480;
         	   }
        	   logger.warning("OutboundProxy.receiveCallback(AppAttach): The AppAttach request failed. Sending a SIP " + 
        			   respCode + " (" + incomingRequest.getMethod() +  ") response.");
         	   sendResponse(incomingRequest, respCode); 
            }
            catch(final SipException e2) { handleException(e2); }
            
            try {
               conn.terminate();
            }
            catch(SipException e) {
            	logger.warning("OutboundProxy.receiveCallback( ): A SipException was caught while closing a SipICEConnection( ): " + e.toString());
            }
         }
         
         // Reached after both success and failure of the AppAttach. The early return above clears
         // the entry itself.
         pendingRequests.remove(key);
         logger.exit("OutboundProxy.receiveCallback(int, SipICEConnection, String)");
      }
      
      /**
       * Handles a successful lookup by forwarding the pending SIP request to the destination peer.
       * 
       * @param result The LookupResult that was returned by the overlay.
       * @param destIpe The address of the destination peer.
       * @param incomingRequest The original SIP request that started everything.
       * @param selectedLocalCand The selected local ICE candidate.
       */
      private void handleSuccessfulLookup(LookupResult result, IPEndpoint destIpe, SipRequest incomingRequest, IPEndpoint selectedLocalCand) {
    	 logger.debug("OutboundProxy.UAS.handleSuccessfulLookup( ): The lookup was successful.");
    	 
         SipRequest outgoingRequest = (SipRequest)incomingRequest.clone();
         // If the SDP offer cannot be rewritten, forwarding stops. The sender gets 500, and the
         // session created on the clone is invalidated.
         if ( mediaProxyEnabled && (MediaUtils.handleSDPOfferFromLocalSide(incomingRequest, outgoingRequest,
        		sdpHandler, mediaProxy, p2pEngine, p2pConfigData) == false)) {
            try {
               sendResponse(incomingRequest,500);
               SipSession tempSession = outgoingRequest.getSession();
               if (tempSession != null) {
            	  logger.debug("UAS.handleSuccessfulLookup( ): Invalidating the session that was created for a " +
                     outgoingRequest.getMethod() + " transaction.");
                  tempSession.invalidate();
               }
            }
            catch(SipException e) {
               handleException(e);
            }
            return;
         }
         
         // Removing the top route header before forwarding the request.
         SipHeaderManipUtils.removeTopRoute(outgoingRequest);
            
         // Add our address into the Record-Route to make sure the response to this request comes back to
         // the same destination, i.e., through the overlay.
         if (selectedLocalCand == null) {
        	// Without a selected candidate, as when ICE is off, the ordinary Record-Route is
        	// added.
        	logger.debug("OutboundProxy.UAS.handleSuccessfulLookup( ): Adding a regular Record-Route");
        	SipHeaderManipUtils.addRecordRoute(outgoingRequest, 1, p2pConfigData);
         } 
         else {
        	 logger.debug("OutboundProxy.UAS.handleSuccessfulLookup( ): Adding an ICE Record-Route");
        	 SipHeaderManipUtils.addICERecordRoute(outgoingRequest, selectedLocalCand);
         }
         
         final String targetIP;
         if (p2pConfigData.getBooleanProperty("useHIP")) {
        	 // Need to set up a HIP mapping that maps the destination HIT to the destination IPEndpoint.
        	 try {
        		 // With HIP, the request is addressed to the peer's HIT in IPv6 form. The resolver
        		 // entry maps that HIT to the endpoint the lookup found.
        		 Inet6Address ipv6Address = (Inet6Address) Inet6Address.getByAddress(result.getHit());
        		 targetIP = ipv6Address.getHostAddress();

        		 // Tell HIP to associate the HIT with the IPEndpoint.
        		 Hit hit = new Hit(ipv6Address);
        		 logger.debug("OutboundProxy.UAS.handleSuccessfulLookup( ): Setting a HIP resolver entry: " +
        				 hit.toString() + " -> " + destIpe.toStringWithoutTransport());
        		 
        		 Hip.getInstance().setResolverEntry(hit, destIpe);
        	 	 
        	 } catch (final UnknownHostException e) {
        		 throw new IllegalArgumentException("OutboundProxy.UAS.handleSuccessfulLookup( ): Unknown host exception was caught!");
        	 }
         }
         else {
           	targetIP = destIpe.getIpAddress();
         }
         
         // Forwarding the request to the destination peer in a different thread so that this method can return.
         SipForwarderWorker forwarder = new SipForwarderWorker(incomingRequest,outgoingRequest,getOppositeSide(),targetIP, destIpe.getPort());
         forwarder.start();
      }
      
      /**
       * Inbound SIP connection from the public side peer was established. This AppAttach has 
       * been initiated by the remote side and is being set up for sending SIP over it. 
       */
      public void incomingAppAttach(final SipICEConnection conn) {
         logger.enter("OutboundProxy.UAS.incomingAppAttach( )");
         
         String ipaddr;
         int port;
         try {
            ipaddr = conn.getRemoteAddress();
            port = conn.getRemotePort();
         } 
         catch(SipException e) {
        	 // If the remote address cannot be read, the connection is neither bound to this UAS
        	 // nor registered.
        	 logger.error("AppAttachConnCheckWorker.run( ): Failed to read the remote transport address: " + e.toString());
        	 return;
         }
         
         // Binding to this public side UAS happens before registration, so traffic on the
         // connection is handled as public side traffic.
         conn.setCore( this );
         
         SipIPConnection.addConnection(conn, ipaddr, port, conn.getTransport());
         logger.exit("OutboundProxy.UAS.incomingAppAttach( )");
      }

   }
   
   /**
    * The UAC class for SIP.
    * 
    */
   public class UAC extends SipUAC implements IRtpCallbackReceiver {
      /**
       * UAC constructor.
       * 
       * @param exceptionHandler Whom to contact in case of exceptions.
       * @param type Type of the new instance. 0 == local side, 1 == public side.
       */
      protected UAC(SipExceptionHandler exceptionHandler, int type) {
         super(exceptionHandler,type,p2pEngine);
      }
   
      /**
       * A method that is called when the SIP layer has received a SIP request.
       * Not used.
       * 
       * @param request A SIP request.
       */
      public void doRequest(SipRequest request) {
         System.err.println("OutboundProxy.UAC.doRequest( ): ERROR: UAC received a SIP request!");
      }
      
      /**
       * Returns the other side.
       * 
       * @return The other side.
       */
      public UAS getOppositeSide() {
         // A public side UAC (type 1) returns responses to the local side UAS, and a local side
         // one to the public side UAS.
         if (getCoreType() == 1) {
            return localUas;
         }
         return publicUas;
      }
      
      /**
       * A method that is called when the SIP layer has received a SIP response.
       * Forwards the received response.
       * 
       * @param response A SIP response.
       */
      public void doResponse(SipResponse response) {
    	  
    	 Logger.log("doResponse("+  response.toShortString() + ")", 1);
         try {
            int respCode = response.getStatusCode();
            String method = response.getRequest().getMethod();
            String reasonPhrase = response.getReasonPhrase();
            
            Address address = ((ToHeader)response.getHeader("To")).getAddress();
            
            printDebug("Received a SIP " + method + " '" + respCode + " " + reasonPhrase + "' response from " + 
                  address.getURI().getUserInfo().getUser() );
            
            // Only a 200 to an INVITE carries the SDP answer that the media proxy rewrites.
            if (method.equalsIgnoreCase("INVITE") && respCode == 200 && mediaProxyEnabled) {
               if (getCoreType() == 0) {
               MediaUtils.handleSDPAnswerFromLocalSide(response, sdpHandler,  mediaProxy,  p2pEngine,  p2pConfigData, this);
               }
               else {
            	   // True means forwarding waits until ICE for the media has finished.
            	   // receiveCallback then forwards the response and invalidates the session.
            	   boolean result = MediaUtils.handleSDPAnswerFromPublicSide(response, sdpHandler,  mediaProxy,  p2pEngine,  p2pConfigData, this);
            	   if (result) {
            		   // The response is forwarded later from the ICE callback.
            		   return;
            	   }
               }
            }
            
            if (respCode != 100) {
               // Not forwarding SIP Trying responses.
               SipHeaderManipUtils.removeTopVia(response);
               // The top Via is removed and this side's Record-Route is replaced before the
               // response crosses to the opposite side.
               SipHeaderManipUtils.replaceMyRecordRoute(response, getCoreType(), getOppositeSide().getCoreType(), p2pConfigData);
               getOppositeSide().forwardResponse(response);
            }
            else {
               printDebug("Not forwarding a SIP 100 Trying response.");
            }
            
            // Provisional responses keep the session for the final response. From 200 upward, the
            // session is invalidated.
            if (respCode < 200) return;
            
            logger.debug("UAC.doResponse( ): Invalidating a 'session' that was created for a " + method +
            		" transaction.");
            
            SipSession sessionOfResp = matchSipSession(response);
            if (sessionOfResp != null) {
            	sessionOfResp.invalidate();
            }
            else {
            	logger.debug("UAC.doResponse( ): Cannot invalidate the session since the session is NULL.");
            }
         }
         catch(SipException e) {
            handleException(e);
         }
      }

      /**
       * A method that is called when RTP connections have been checked.
       * Forwards the received response.
       * 
	   * @param result Check result code.
	   * @param response The SIP response to this SIP request.
	   * @param cp Candidate pair that has been chosen for connecting the RTP session.
       */
      public void receiveCallback( 
    		  int result, 
    		  SipResponse response,
    		  IceCandidatePair cp){
    	  
          String method = response.getRequest().getMethod();
    	  logger.debug("OutboundProxy.UAC.receiveCallback( ): ICE has finished.");

    	  // Only public side responses are held back in doResponse, so the local side has nothing
    	  // to forward here. The result and candidate pair arguments are not used.
    	  if (getCoreType() == 0)
    		  return;
    	  
    	  SipHeaderManipUtils.removeTopVia(response);
    	  SipHeaderManipUtils.replaceMyRecordRoute(response, getCoreType(), 
    			  getOppositeSide().getCoreType(), p2pConfigData);
            try {
    	    	  getOppositeSide().forwardResponse(response);
    	          logger.debug("UAC.receiveCallback( ): Invalidating a 'session' that was created for a " + method +
                 		" transaction.");
    	            
    	          SipSession sessionOfResp = matchSipSession(response);
    	          if (sessionOfResp != null) 
    	        	  sessionOfResp.invalidate();
    	          else
    	        	  logger.debug("UAC.receiveCallback( ): Cannot invalidate the session since the session is NULL.");
    	    
    	      }
    	      catch(SipException e) {
    	          handleException(e);
    	      }
    	      catch(Exception e) {
    	         logger.error("OutboundProxy.UAC.receiveCallback( ): An Exception was caught: " + e.toString());
    	      }
           return;
      }
   }

@Override
public void appAttachRespReceived() {
}

@Override
public void candGatheringForAppAttachFinished(long delay) {
}

@Override
public void candidateGatheringForIncomingAppAttachFinished(int result) {
}

@Override
public byte[] receiveTunneledData(byte[] data, byte[] senderID, byte[] receiverID) {
	return null;
}

@Override
public String getAppProperty(String propID) {
	return p2pConfigData.getProperty(propID);
}
}
