package com.ericsson.jiam;

import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.jiam.transport.EngineListener;
import com.ericsson.jiam.transport.IceException;
import com.ericsson.jiam.transport.IceSession;
import com.ericsson.jiam.transport.SipRequest;
import com.ericsson.jiam.transport.SipRequestFactory;
import com.ericsson.media.MediaProxy;
import com.ericsson.media.SdpHandler;
import com.ericsson.p2psip.chord.ChordFlags;
import com.ericsson.p2psip.crawler.CrawlerListener;
import com.ericsson.p2psip.crawler.UptimeStatsImpl;
import com.ericsson.p2psip.logging.LogManager;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.ice.IncomingAttachListener;
import com.ericsson.p2psip.ice.PeerAddress;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ConfigUtils;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.ICallbackReceiver;
import com.ericsson.p2psip.util.IPAddrUtils;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.UserNameGenerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Entry point for the proxy; the constructor does all setup and starts the join, so creating an
 * instance has process-wide effects including System.exit on bad input.
 */
public class OutboundProxy implements EngineListener, ApplicationMidlet, PeerAddress, IncomingAttachListener, ICallbackReceiver {
	
	// State variables of the Outbound Proxy
	public static int STATE_RUNNING = 0;
	/**
	 * Checked by handleException, which downgrades unexpected exceptions to info logging while
	 * leaving.
	 */
	public static int STATE_JOINING = 1;
	public static int STATE_LEAVING = 2;
	
	public static final boolean DEBUG_MODE = false;

	public static final String DEFAULT_IPV4_ADDRESS ="203.0.113.10"; 
	boolean useMediaProxy = true;

	/** Config data for the P2P engine */
	ConfigData config;

	/**
	 * Created in main before the constructor runs; nothing in this class reads from it.
	 */
	static BufferedReader stdinReader;
	
	/** Default address of the local loopback interface */
	public static final String LOOPBACK_ADDRESS = "127.0.0.1";

	/** Default port for bootstrap peer */
	public static final int DEFAULT_PORT = 7080;

	/** SIP user AOR of the proxy */
	private String userName = null;
	
	/**
	 * The terminating flag and this field are only initialised here; termination itself ends in
	 * System.exit.
	 */
	private boolean terminated;

	private long startTime = 0;

	Object joinLock; // Used to synchronize the join process.
	/**
	 * Written under joinLock and signalled with notify, so any reader must also hold joinLock and
	 * re-check the flag in a loop.
	 */
	boolean bootstrapReady; // True if the P2P overlay join process has completed. Used also by a bootstrap peer to signal that the overlay is ready.
	boolean terminating;
	
	/** Logger for logging */
	Logger log;
	
	/** Private state of the proxy */
	int state;

	/** Statistics related to P2P Overlay */
	CrawlerListener engineConfig;

	ProxyListener listener;
	
	/** Proxy's SIP endpoints */
	UserAgentServer publicUas;
	ForwardTarget publicUac;
	UserAgentServer localUas;
	ForwardTarget localUac;
	
	ScheduledTask bootstrapTimer;
	
	ScheduledTask peerTimer;
	
	ScheduledTask leaveTimerTask;

	P2PEngine engine;
	
	SdpHandler sdpHandler;
	MediaProxy mediaProxy;
	
	/**
	 * Order matters: processArguments must fill config before configure, validation must pass
	 * before the engine is built, and the SIP endpoints need the engine initialised.
	 */
	public OutboundProxy(String[] args) {

		// Show the version
		System.out.println("OutboundProxy Version: "
				+ OutboundProxy.class.getPackage().getImplementationVersion());

		// Must exist before P2PEngine.initialize, which receives it, and before terminate, which
		// reads its uptime.
		this.engineConfig = new UptimeStatsImpl();

		// Set the state of the application
		this.state = STATE_RUNNING;

		// Initialize local variables
		this.log = Logger.getLogger("Proxy");
		this.joinLock = new Object();
		this.bootstrapReady = false;
		this.terminating = false;

		// Register this proxy with the global config
		Config.setListener(this);

		// Initialize the config storage
		this.config = new ConfigData();

		// The username is generated in configure only when processArguments found no -user value.
		this.listener = new ProxyListener();

		// Enable proxy mode
		Config.setProperty("PROXY_MODE", "yes");

		// initialize local variables
		this.sdpHandler = new SdpHandler();
		this.mediaProxy = new MediaProxy();

		// Process command line parameters
		this.processArguments(args);

		// Set all needed data into the config storage
		this.configure();

		// Check that the config data structure has all values it needs
		if( ! validateConfig() ) {
			log.log("Exiting due to invalid config settings.", 1);
			// Exit status 0 is used even for this configuration error.
			System.exit(0);
		}
		
		// If ICE is not used, then it is obviously not needed for media relaying either.
		if( ! config.getBooleanProperty("useICE") ) {
			log.debug("OutboundProxy.UAS.handleSuccessfulLookup( ): ICE is disabled so not using media proxy.");
			// Disabling the relay here must happen before the SIP endpoints are created below.
			useMediaProxy = false;
		}

		// Instantiate the P2P engine
		try {
			engine = new P2PEngine(config);
			// A failure here exits the process, so the endpoints below are only built with a
			// working engine.
			engine.initialize(this, config.getIntProperty("localPort"), config.getBooleanProperty("bootstrapMode"), userName, engineConfig, this, false, null);
		}
		catch( Exception ex ) {
			log.log("Constructor of OutboundProxy caught an exception when calling P2PEngine.initialize( ): " + ex.toString(), 1);
			ex.printStackTrace();
			System.exit(0);
		}
		
		// An IceException here is logged and the process exits, since the proxy cannot run
		// without all of its endpoints.
		try {
			
			// The last argument picks the side: 1 for the public endpoints, 0 for the local ones.
			this.publicUas = new UserAgentServer( this, this, 1 );
			this.publicUac = new ForwardTarget( this, this, 1 );
			this.localUas = new UserAgentServer( this, this, 0 );
			this.localUac = new ForwardTarget( this, this, 0 );
		}
		catch( IceException iceEx ) {
			log.log("Constructor of OutboundProxy caught an exception: " + iceEx.toString(), 1);
			iceEx.printStackTrace();
			System.exit(0);
		}

		// Check whether the application should join the P2P overlay or if it is acting as a bootstrap peer
		if (config.getBooleanProperty("bootstrapMode")) {
			startTime = new Date().getTime();
			OverlayJoinTask t = new OverlayJoinTask(this);
			t.start();
		}
	}
	
	/**
	 * Returns false at the first missing or inconsistent key, so only one problem is reported per
	 * run.
	 */
	public boolean validateConfig() {
		
		if( config.getProperty("leaveSupervisionTimer") == null ) {
			System.out.println("ConfigData.validate(): ERROR: leaveSupervisionTimer");
			return false;			
		}

		if( config.getProperty("fingers") == null ) {
			System.out.println("ConfigData.validate(): ERROR: fingers");
			return false;			
		}

		if( config.getProperty("successors") == null ) {
			System.out.println("ConfigData.validate(): ERROR: successors");
			return false;			
		}

		if( config.getProperty("predecessors") == null ) {
			System.out.println("ConfigData.validate(): ERROR: predecessors");
			return false;			
		}

		if( config.getProperty("replicationFactor") == null ) {
			System.out.println("ConfigData.validate(): ERROR: replicationFactor");
			return false;			
		}
		
		// replicationFactor must be strictly below predecessors but may equal successors; for
		// example 3 predecessors and 3 successors allow at most 2 replicas.
		if( config.getIntProperty("replicationFactor") >= config.getIntProperty("predecessors") ) {
			System.out.println("ConfigData.validate(): ERROR: replicationFactor is larger than or equal to the amount of predecessors.");
			return false;			
		}
		
		if( config.getIntProperty("replicationFactor") > config.getIntProperty("successors") ) {
			System.out.println("ConfigData.validate(): ERROR: replicationFactor is larger than the amount of successors.");
			return false;			
		}
		
		if( config.getProperty("logMode") == null ) {
			System.out.println("ConfigData.validate(): ERROR: logMode");
			return false;			
		}

		if( config.getProperty("useDhtCrawler") == null ) {
			System.out.println("ConfigData.validate(): ERROR: useDhtCrawler");
			return false;			
		}

		if( config.getProperty("dhtCrawlerTimeout") == null ) {
			System.out.println("ConfigData.validate(): ERROR: dhtCrawlerTimeout");
			return false;			
		}

		if( config.getProperty("dhtCrawlerTtl") == null ) {
			System.out.println("ConfigData.validate(): ERROR: dhtCrawlerTtl");
			return false;			
		}

		return true;
	}

	/**
	 * Must run after the command line is parsed, since it reads localPort, useHIP and
	 * bootstrapPeerIP from config.
	 */
	private void configure() {

		// Set global P2P Engine flags
		ChordFlags chordFlags = ChordFlags.getInstance();
		// Global singleton flags, so these settings affect every engine in the process.
		chordFlags.setFlag(0, false);
		chordFlags.setFlag(1, true);
		chordFlags.setFlag(2, false);
		chordFlags.setFlag(3, true);
		chordFlags.setFlag(4, false);

		// Set the console output level
		config.setProperty( "consoleOutputLevel", 1 );
		
		// With HIP the local address becomes the HIT with any zone id stripped, overriding the
		// loopback address set for runs without a config file.
		if( config.getBooleanProperty("useHIP") ) {
			Hip hip = Hip.getInstance();
			Hit hit = hip.getHostIdentityTag();

			log.debug("OutboundProxy.setConfiguration( ): Local HIT: " + hit.toString());

			config.setLocalHIT(hit);
			
			String hitStr = hit.getAddress().getHostAddress();
			config.setProperty("localIPStr", IPAddrUtils.removeZoneId(hitStr));
		}
		
		config.setProperty("usingSip", true);
        config.setProperty( "centralNameAssignment", false );
        config.setProperty( "autoLookupNameRange", 10 );
        config.setProperty( "useFastStartUp", false );
        
        // Generated only when no user name was given with -user.
        if (userName == null)
            userName = AppUtils.generateUniqueUserName( config.getIntProperty("localPort"), config.getBooleanProperty("usingSip") );
		Config.setProperty("SIP_USER_AOR", userName);
		Config.setProperty("SIP_USER_AOR", userName);
		
		Config.setProperty("sipServerPortLocal", config.getProperty("sipServerPortLocal") );
		Config.setProperty("sipServerPortPublic", config.getProperty("sipServerPortPublic") );
		
		// Set SIP Timers
		Config.setProperty("sipTimerT1", "500" );
		Config.setProperty("sipTimerT2", "4000" );
		Config.setProperty("sipTimerT4", "5000" );
		
		String proxyUri = config.getProperty("SIP_PROXY_URI");
		if( proxyUri != null ) {
			Config.setProperty("SIP_PROXY_URI", proxyUri );
		}

		String protocol = config.getProperty("transportProtocol");
		
		String bootstrapPeerIP = config.getProperty("bootstrapPeerIP");
		// A host name is resolved once at startup; failure aborts construction with a
		// RuntimeException.
		if( ! IPEndpoint.isIPAddress(bootstrapPeerIP) ) {

			InetAddress inetAddress = null;

			try {
				inetAddress = InetAddress.getByName(bootstrapPeerIP);
			} catch (UnknownHostException ex) {
				throw new RuntimeException("OutboundProxy.setConfiguration ( ): Could not resolve the BP's IP. BP: " + bootstrapPeerIP);
			}

			log.log("OutboundProxy.setConfiguration( ): BP's  address (" + bootstrapPeerIP + ") was resolved to IP " + inetAddress.getHostAddress(), 4, "OutboundProxy");
			bootstrapPeerIP = inetAddress.getHostAddress();
		}

		IPEndpoint bpEndpoint = new IPEndpoint(bootstrapPeerIP, config.getIntProperty("bootstrapPeerPort"), protocol );
		Peer bp = null;
		
		if( config.getBooleanProperty("useHIP") ) {
			bp = this.createBootstrapPeer(bpEndpoint);
		}
		else {
			bp = new Peer(bpEndpoint);
		}
		config.setBootstrapPeer(bp);
		
		// The UserNameGenerator needs to access config data and it also must
		// be created before P2PEngine.initialize( ) is called.
		UserNameGenerator generator = new UserNameGenerator(config);
		config.setUserNameGenerator(generator);
	}
	
	/** Returns a Peer instance with the bootstrap peer's HIT as its logical ID and registers the HIT for the given endpoint.
	 * @param endpoint IP Endpoint of bootstrap peer.
	 */
	private Peer createBootstrapPeer(IPEndpoint endpoint) {
		Hit hit = null;

		try {
			// The configured HIT must resolve to an IPv6 address; any other address fails this
			// cast.
			hit = new Hit( (Inet6Address)InetAddress.getByName(config.getProperty("bootstrapPeerHIT")) );
			log.debug("OutboundProxy.setConfiguration( ): Bootstrap peer's HIT: " + hit.toString());

			Hip hip = Hip.getInstance();

			// The bootstrap peer is set as a static entry.
			hip.setResolverEntry( hit, endpoint );

		} 
		catch( UnknownHostException ex) {
			log.error("OutboundProxy.setConfiguration( ): An UnknownHostException was caught: " + ex.toString());
			ex.printStackTrace();
			// Unlike the other startup errors, this exits with status 1.
			System.exit(1);
		}
		
		return new Peer(hit, endpoint);
	}
	
	/**
	 * Join the P2P overlay network.
	 * @return True if the local Peer is connected to the P2P overlay or a bootstrap peer that will initialize the overlay. False otherwise.
	 */
	private boolean joinOverlay(String resourceUri, IPEndpoint bootstrapPeer) {
		
		// Stays false for any event type other than 0 or 24 and for any exception.
		boolean result = false;
		
		try {
			logInfo("Joining the overlay.");
			startTime = new Date().getTime();
			
			DHTEvent event = engine.joinOverlay(resourceUri, bootstrapPeer);
			
			// Type 24 means no other peer was found and this node became the bootstrap peer, which
			// also releases waiters on joinLock.
			if( event.getType() == 0 ) {
				log.log("P2P Join completed successfully.", 5);
				result = true;
			}
			else if( event.getType() == 24 ) {
				
				log.log("No other peers found. The local peer became the bootstrap peer.", 5);
				result = true;
				
				// Signal that the P2P join process has completed.
				// Used if this peer is the BP.
				synchronized (joinLock) {
					bootstrapReady = true;
					joinLock.notify();
				}
			}
		} catch (IceException iceEx) {
			log.log("OutboundProxy.join(): A SipException was caught " + iceEx.toString(), 1);
			iceEx.printStackTrace();
		} catch (Exception ex) {
			log.log("OutboundProxy.join(): An exception was caught " + ex.toString(), 1);
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public void logError(String msg) {
		this.log.log(msg, 1);
		this.log.logToFile(msg, 1);
	}
	
	public void logWarning(String msg) {
		this.log.log(msg, 2);
		this.log.logToFile(msg, 2);
	}
	
	public void logInfo( String msg ) {
		
		this.log.log(msg, 5);
		this.log.logToFile(msg, 5);
	}

	/** Returns the SIP status code that indicates whether the processing was successful or not. */
	public int forwardRequest( SipRequest origSipRequest, ForwardTarget fwdTarget ) {
		
		int statusCode = 200; // Success
		
		try {
			logInfo("Sending " + origSipRequest.getMethod() );

			SipRequest newSipRequest = SipRequestFactory.create( fwdTarget, origSipRequest );
			
			// A null request is treated as handled and reported as 200.
			if( newSipRequest == null ) {

				log.warn("OutboundProxy.sendInitialRequest( ): WARNING: The request is NULL!");
				return 200;
			}

			newSipRequest.send();
			statusCode = 200;
		}
		catch( IceException iceEx ) {
			
			statusCode = 500; // Server Error
			if( iceEx.isLookupFailure() ) {
				
				logWarning("OutboundProxy.forwardSIPRequest(): WARNING: P2P Lookup failed: " + iceEx.toString());
				
				DHTEvent e = iceEx.getEvent();
				// Only lookup failures with event type 11 or 21 become 404; every other lookup
				// failure stays 500.
				if( (e != null) && ( (e.getType() == 11) || (e.getType() == 21) ) ) {
					statusCode = 404; // Not Found
				}
			}
			else {
				this.handleException(iceEx);
			}
		}
		catch( Exception ex ) {

			statusCode = 500; // Server Error
			logWarning("OutboundProxy.forwardSIPRequest(): WARNING: An exception was caught: " + ex.toString());
			ex.printStackTrace();
		}
		
		return statusCode;
	}
	
	public void leave() {
		
		/* Leave the P2P overlay and terminate the P2pEngine. */
		try {
			logInfo("OutboundProxy.leave(): Leaving the overlay...");

			// Any failure still ends in terminate, which exits, so the final log lines run only on
			// success.
			engine.terminateAndWait();
		}
		catch( IceException iceEx ) {
			logWarning("OutboundProxy.leave( ): WARNING: " + iceEx.toString());
			iceEx.printStackTrace();
			this.terminate();
		}
		catch(Exception ex) {
			logWarning("OutboundProxy.leave( ): WARNING: An exception was caught: " + ex.toString());
			ex.printStackTrace();
			this.terminate();
		}

		logInfo("OutboundProxy.leave( ): P2PEngine was terminated.");
		
		this.terminate();
	}
	
	public static void main(String[] args) {
		stdinReader = new BufferedReader(new InputStreamReader(System.in));
		new OutboundProxy(args);
	}
	
	/**
	 * Applies the options from the command line to the config data.
	 */
	private void processCommandLineParameters(String[] args) {
		
		log.log("OutboundProxy.processCommandLineParameters( ): Processing command line parameters:\n", 5);
		
		// Find bootstrap mode option and set corresponding config parameter
		String strBootstrapMode = ConfigUtils.findStringArg("-bootstrapMode", args);
		if( strBootstrapMode != null ) {
			
			boolean bootstrapModeEnabled = ConfigUtils.stringContainsValueYes(strBootstrapMode);
			log.log("Bootstrap mode was set to: " + bootstrapModeEnabled, 5);
			config.setProperty("bootstrapMode", bootstrapModeEnabled);
		}
		else {
			log.log("No bootstrap mode specified in command line parameters, so bootstrap mode: " +config.getBooleanProperty("bootstrapMode"), 5);
		}

		String logFileName = ConfigUtils.findStringArg("-logFile", args);
		if( logFileName != null ) {
			log.log("Setting log file name to: " + logFileName, 5);
			config.setProperty("logFile", logFileName);
		}
		else {
			log.log("No log file name specified in command line parameters.", 5);
		}
		
		int p2pPort = ConfigUtils.findIntArg("-p2pPort", args);
		if( p2pPort >= 0 ) {
			log.log("Local server port was set to: " + p2pPort, 5);
			config.setProperty("localPort", p2pPort);
		}
		else {
			log.log("No port specified in command line parameters, using value: " + config.getProperty("localPort"), 5);
		}

		// Exit if no port is set
		if( ( config.getIntProperty("localPort") == -1)  ) {
			log.log("OutboundProxy.processCommandLineParameters( ): ERROR: No port specified.", 1);
			System.exit(0);
		}

		int sipPortLocal = ConfigUtils.findIntArg("-sipPortLocal", args);
		if( sipPortLocal >= 0 ) {
			log.log("Local side SIP server port was set to: " + sipPortLocal, 5);
			config.setProperty("sipServerPortLocal", sipPortLocal);
		}
		else {
			log.log("No local side SIP port specified in command line parameters, using value: " + config.getProperty("sipServerPortLocal"), 5);
		}
		
		int sipPortPublic = ConfigUtils.findIntArg("-sipPortPublic", args);
		if( sipPortPublic >= 0 ) {
			log.log("Public side SIP server port was set to: " + sipPortPublic, 5);
			config.setProperty("sipServerPortPublic", sipPortPublic);
		}
		else {
			log.log("No public side SIP port specified in command line parameters, using value: " + config.getProperty("sipServerPortPublic"), 5);
		}

		String argAor = ConfigUtils.findStringArg("-user", args);
		if( argAor != null ) {
			userName = argAor;
			log.log("User name was set to: " + userName, 5);
		}
		else {
			log.log("No user name specified in command line parameters. User name: " + userName, 5);
		}

		String strBootstrapPeerIP = ConfigUtils.findStringArg("-bootstrapPeerIP", args);
		if( strBootstrapPeerIP != null ) {
			log.log("Bootstrap peer's IP address: " + strBootstrapPeerIP, 5);
			config.setProperty("bootstrapPeerIP", strBootstrapPeerIP);
		}

		int bootstrapPeerPort = ConfigUtils.findIntArg("-bootstrapPeerPort", args);
		if( bootstrapPeerPort >= 0 ) {
			log.log("Bootstrap peer's port: " + bootstrapPeerPort, 5);
			config.setProperty("bootstrapPeerPort", bootstrapPeerPort);
		}
	}
	
	/**
	 * Reads all parameters and settings from the command line.
	 * Instead of command line parameters, the P2P settings can be read from a config file.
	 * @param args
	 */
	public void processArguments(String[] args) {

		// With no arguments the process exits before any config is read.
		if( args.length == 0 ) {
			log.log("OutboundProxy.processArguments( ): ERROR: No arguments specified!", 1);
			log.log("Example: OutboundProxy -cfgFile filename -p2pPort 7080 -sipPort 5060 -bootstrapMode yes -user sip:alice@overlay.example -bootstrapPeerIP 127.0.0.1 -bootsrapPeerPort 7080", 5);
			System.exit(0);
		}
		
		// Config file given with the "-cfgFile" option
		String cfgFileOption = "-cfgFile";
		// "-cfgFile" is only recognised as the first argument, and args[1] must then exist or this
		// throws ArrayIndexOutOfBoundsException.
		if( args[0].equalsIgnoreCase(cfgFileOption) ) {
			
			String fileName = args[1];
			
			try {
				AppUtils.readConfigFile(fileName, config, false);
			}
			catch(Exception ex) {
				log.log("ERROR while reading the config file:", 1);
				ex.printStackTrace();
				System.exit(0);
			}
			
			// Command line parameters override config file settings
			this.processCommandLineParameters(args);
		}
		else {
			// Not using a config file but process command line parameters
			this.processCommandLineParameters(args);

			// This peer's IP address
			log.log("OutboundProxy.processArguments( ): The local loopback address will be used as this Peer's IP address.", 5);
			// Without a config file the proxy always binds to loopback and falls back to a
			// bootstrap peer on loopback port 7080.
			config.setProperty("localIPStr", LOOPBACK_ADDRESS);
			
			String bootstrapIP = config.getProperty("bootstrapPeerIP");
			if( bootstrapIP == null ) {
				log.log("OutboundProxy.processArguments( ): Using default bootstrap peer address: " + LOOPBACK_ADDRESS + ":" + DEFAULT_PORT, 5);
				config.setProperty("bootstrapPeerIP", LOOPBACK_ADDRESS);
				config.setProperty("bootstrapPeerPort", DEFAULT_PORT);
			}
		}
	}
	
	/* Closes the P2P connections and the SIP endpoints and exits the application. */
	final void terminate() {
		
		this.log.logToFile("Entering method OutboundProxy.terminate().", 5);

		// A negative uptime means it was never recorded, so it is computed from the node's start
		// time; the cast to int overflows after about 24.8 days of milliseconds.
		if( engineConfig.getUptime() < 0 ) {
			// Determine uptime
			long startMs = engine.getClient().getNode().getStartTime();
			long uptime = new Date().getTime() - startMs;
			engineConfig.setUptime( (int)uptime );
		}
		
		try {
			// Close all P2P connections.
			log.logToFile("OutboundProxy.terminate(): Closing all P2PP connections.", 5);
			engine.getClient().getNode().getConnectionManager().closeAll();
			
			log.logToFile("OutboundProxy.terminate(): Closing local SIP UAC.", 5);
			this.localUac.close();
			log.logToFile("OutboundProxy.terminate(): Closing local SIP UAS.", 5);
			this.localUas.close();
			log.logToFile("OutboundProxy.terminate(): Closing public SIP UAC.", 5);
			this.publicUac.close();
			log.logToFile("OutboundProxy.terminate(): Closing public SIP UAS.", 5);
			this.publicUas.close();
			
		}
		catch( Exception ex ) {
			this.log.logToFile("OutboundProxy.terminate( ): WARNING: An exception was caught: " + ex.toString(), 2);
			ex.printStackTrace();
		}
		
		this.log.logToFile("OutboundProxy.terminate(): Closing P2pSipLogger.", 5);
		LogManager.getInstance().shutdown();
		
		log.log("Exiting from the application.", 5);
		// Never returns, so callers reaching terminate end the process.
		System.exit(0);
	}

	// Method that receives all events
	@Override
	public void receiveEvent(DHTEvent event) {

		// Event type 20 wakes the thread waiting on joinLock, like type 24 in joinOverlay.
		if( event.getType() == 20 ) {
			
			// Signal that the P2P join process has completed.
			// Used if this peer is the BP.
			synchronized( this.joinLock ) {
				this.bootstrapReady = true;
				this.joinLock.notify();
			}
		}
	}
	
	public void startLeaveProcedure() {
		
		try {
			// Start the leave supervision
			this.startLeaveSupervision();

			// The leave is completed in a separate thread.
			LeaveOverlayThread lt = new LeaveOverlayThread(this);
			lt.start();
		}
		catch( Exception ex ) {
			
			logWarning("OutboundProxy.leaveProcedure( ): WARNING: An exception was caught: " + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Starts the leave supervision timer, which bounds the time the leave procedure may take.
	 */
	public void startLeaveSupervision() {

        leaveTimerTask = new LeaveTimeoutTask(this);
        
        // leaveSupervisionTimer is in seconds; 30 gives a 30000 ms timeout.
        int timeoutMs = 1000 * config.getIntProperty("leaveSupervisionTimer");

        Clock clock = new Clock();
        clock.schedule( leaveTimerTask, timeoutMs );
        log.logToFile("OutboundProxy.leaveSupervision(): Leave supervision timer (" + timeoutMs + " ms) was started.", 5);
        log.log("Leave supervision timer (" + timeoutMs + " ms) was started.", 5);
        
    } // end of startLeaveSupervision( )
	
	/**
	 * Processes an exception that occurred during execution.
	 * 
	 * @param iceEx
	 *            Exception that occurred.
	 */
	@Override
	public void handleException( IceException iceEx ) {
		
		String excStr = iceEx.toString();
		// Matched by substring of the exception text, so changes to those messages alter how they
		// are classified.
		if( excStr.indexOf("Socket closed") >= 0 ) {
			// A locally closed connection is simply ignored.
			log.debug("Socket was closed.");
		}
		else if( excStr.indexOf("Timeout in Client Transaction") >= 0 ) {
			log.debug("OutboundProxy.handleException( ): Timeout in client transaction (normal).");
		}
		else if( excStr.indexOf("ICMP Port Unreachable") >= 0 ) {
			log.debug("OutboundProxy.handleException( ): ICMP Port Unreachable (normal).");
		}
		// There is nothing to do if there is an exception while leaving the overlay
		else if( state == STATE_LEAVING ) {
			logInfo("OutboundProxy.handleException( ): Exception while leaving the overlay: " + iceEx.getMessage());
		}

		else {
			logError("OutboundProxy.handleException( ): ERROR: " + excStr);
			iceEx.printStackTrace();
		}
	}
	
	/* PeerAddress interface methods implemented */
	@Override
	public void receiveCallback(String exceptionMsg) {
		// Not used by the proxy.
	}
	
	/* PeerAddress interface method implemented */
	@Override
	public void receiveCallback(LookupResult r) {
		
		// Delegate to localUas
		localUas.receiveCallback(r);
	}
	
	/* IncomingAttachListener interface methods implemented. */	
	@Override
	public void onAppAttachCallback(int status, IceSession session, String reason) {

		localUas.onAppAttachCallback(status, session, reason);
	}
	
	@Override
	public String getProperty(String name) {
		return this.config.getProperty(name);
	}
	
	/* IncomingAttachListener interface methods implemented. */	
	@Override
	public void incomingAppAttach(IceSession session) {

		publicUas.handleIncomingAppAttach(session);
	}
	
	// The following interface methods are implemented as empty methods.
	@Override
	public void onReady() {
	}

	@Override
	public void onTimeout(long remaining) {
	}

	@Override
	public void candidateGatheringForIncomingAppAttachFinished(int status) {
	}

	/**
	 * Always returns null.
	 */
	@Override
	public byte[] digest(byte[] first, byte[] second, byte[] third) {
		return null;
	}
	
}
