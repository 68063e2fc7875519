package com.ericsson.p2psip.client;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.MIDlet;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.jiam.sip.SipTransactionID;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.parser.SipParser;
import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.IChordCallbackReceiver;
import com.ericsson.p2psip.bagoftasks.BagOfTasks;
import com.ericsson.p2psip.bagoftasks.ITaskProcessor;
import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.chord.ChordConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.ice.IAppAttachCallbackReceiver;
import com.ericsson.p2psip.ice.IIncomingAppAttachHandler;
import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.FullMeasurementData;
import com.ericsson.p2psip.ui.Buddy;
import com.ericsson.p2psip.ui.BuddyListModel;
import com.ericsson.p2psip.ui.CallStatistics;
import com.ericsson.p2psip.ui.CallView;
import com.ericsson.p2psip.ui.ChatSession;
import com.ericsson.p2psip.ui.ConnUtils;
import com.ericsson.p2psip.ui.IUIController;
import com.ericsson.p2psip.ui.LookupTask;
import com.ericsson.p2psip.ui.LookupUtils;
import com.ericsson.p2psip.ui.PendingLookupTable;
import com.ericsson.p2psip.ui.PendingLookupTask;
import com.ericsson.p2psip.ui.SendSipMessageTask;
import com.ericsson.p2psip.ui.SipUserAgent;
import com.ericsson.p2psip.ui.TabbedView;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ConfigUtils;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.ICallbackReceiver;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.UserNameGenerator;
import com.selrivex.ice.StunTransaction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * This class implements the test client for standalone DHT testing and 
 * 3rd party SIP client testing!
 */
public class ClientMain 
		implements SipExceptionHandler, IChordCallbackReceiver, IIncomingAppAttachHandler, 
		           ICallbackReceiver, IAppAttachCallbackReceiver, 	MIDlet, IUIController,
		           ITaskProcessor 
{
	/** Size of the thread pool for the outgoing task queue. */
    private static final int THREAD_POOL_SIZE = 1;

	/** The logger object for this class. */
	P2pSipLogger logger = P2pSipLogger.getInstance("ClientMain");
	
	/** The configuration data of the application. */
	private ConfigData p2pConfigData;
	
	/** The user name of the peer. */
	private String userName;
	
    /** Reader for user commands typed on the console. */
	private static BufferedReader stdin; 
	
	Client client;
	
	private FullMeasurementData measurementData;
	
	/** The P2PEngine instance to be used. */
	private P2PEngine p2pEngine;
	
	/** Stores the pending lookups. */
	private PendingLookupTable pendingLookupTable;
	
	/** The SIP user agent instance. */
	private SipUserAgent sipUA;
	
	/** The call view for displaying call info. */
	private CallView callView;

	/** The outgoing queue for tasks. */
	private BagOfTasks outgoingEventQueue = 	new BagOfTasks(THREAD_POOL_SIZE, this, null, "clientMain");
	
	/** The tabbed view. */
	private TabbedView tabbedView;
	
	/**
	 * The constructor never returns: after setup and the asynchronous join it stays in the console
	 * command loop until 'q' is typed or a termination path calls System.exit. The order of setup
	 * matters. Arguments are read before setConfiguration, which derives the user name and the
	 * transport. The engine needs the validated config and user name. The SIP user agent and call
	 * view are created before join, because callbacks from the join can reach them.
	 */
	public ClientMain(String[] args) {
		pendingLookupTable = new PendingLookupTable();
		
		// Initializing the JIAM library:
		Configuration.init(this);
		
		p2pConfigData = new ConfigData();
		
		// Processing command line arguments:
		processArguments(args);
		
		setConfiguration();
		
		if (p2pConfigData.validate() == false)
		{
			System.out.println("ERROR: Exiting due to invalid config settings.");
			System.exit(0);
		}
		
		initializeClient();
		
		sipUA = new SipUserAgent(this);
		
		callView = new CallView(this);
		
		tabbedView = new TabbedView();
		
		// Joining to the overlay:
		join();
		
		// Waiting for user commands:
		for(;;) {
			System.out.println("Press 'q' to quit, 'c' to call, 'm' to IM, or 'b' to bye.");
			String command = AppUtils.readLine(stdin);
			
			// AppUtils.readLine may return null at end of input; this call would then throw a
			// NullPointerException, since the command is not checked first.
			if(command.equalsIgnoreCase("q") == true) {
				LogWriter.getInstance().close();
				System.exit(0);
			}
			else if(command.equalsIgnoreCase("c") == true) {
				String calledUser = p2pConfigData.getProperty(
						"CALLED_USER_AOR");
				logger.logToConsole("ClientMain.<init>( ): Performing a " +
						"lookup for '" + calledUser + "'.", 5);
				// The "Foo" display name is only a label for the Buddy. The lookup key is the
				// called user's AoR, which receiveCallback later finds again through the result's
				// lookup-ID.
				doLookup("Foo", calledUser);
			}
			else if(command.equalsIgnoreCase("b") == true) {
				logger.logToConsole("ClientMain.<init>( ): Sending a BYE.", 
						5);
				sipUA.getCallUA().sendBye();
			}
			else if(command.equalsIgnoreCase("m") == true) {
				String calledUser = p2pConfigData.getProperty(
						"CALLED_USER_AOR");
				
				logger.logToConsole("ClientMain.<init>( ): Performing a " +
						"lookup for '" + calledUser + "'.", 5);
				// An IM lookup stores the message text with the pending entry, using type 0, so
				// the text can be sent once the peer is resolved. A call lookup uses type 2
				// instead.
				doLookupIM("Foo", calledUser, "Hello, world!");
			}
		}
	}

	
	/**
	 * Initializes the client.
	 */
	private void initializeClient()
	{
		logger.enter("ClientMain.initializeClient()");
		
		measurementData = new FullMeasurementData();
		
		try
		{
			p2pEngine = new P2PEngine(p2pConfigData);
			
			p2pEngine.initialize(this, 
					p2pConfigData.getIntProperty("localPort"),
					false, userName, measurementData, this, true, this);
			
			// The cast assumes the engine's DHT instance is a Client; any other DHT type would
			// throw a ClassCastException here. That exception is caught below and ends the
			// process.
			client = (Client)p2pEngine.getDht();
		}
		catch(Exception e)
		{
			logger.error("ClientMain.initializeClient( ): An Exception was " +
					"caught: " + e.toString());
			e.printStackTrace();
			// Exit status 0 is used even on failure, as on every exit path in this class.
			System.exit(0);
		}
		
		logger.exit("ClientMain.initializeClient()");
	}
	
	/**
	 * Entry point for command line usage.
	 * 
	 * @param args      Command line arguments.
	 */
	public static void main(String args[]) {
		stdin = new BufferedReader(new InputStreamReader(System.in));
		new ClientMain(args);
	}

	/**
	 * Joins the P2P-SIP system.
	 */
	private void join()
	{
		logger.enter("ClientMain.join()");
		
		// Configuration has already received sipServerPortPublic from setConfiguration, so 5060 is
		// used only if that value was never set.
		int sipPort = Configuration.getProperty(
				"sipServerPortPublic",
				5060);
		
		IPEndpoint sipIP = new IPEndpoint(p2pConfigData.getProperty(
				"localIPStr"), sipPort,
				"tcp");
		
		try
		{
			// The join is asynchronous. Its completion or failure comes back through
			// eventOccurred: type 0 means the join completed; types 2, 18 and 28 end the process.
			this.p2pEngine.asyncJoin(this.userName, sipIP);
		}
		catch(SipException e)
		{
			logger.error("ClientMain.join(): A SipException was caught: " + e.toString());
		}
		
		logger.exit("ClientMain.join()");
	}
	
	void leave()
	{
		// The result stays false if asyncTerminate throws, so a failed request never reaches
		// terminate here.
		boolean result = false;
				
		try
		{
			result = p2pEngine.asyncTerminate();
		}
		catch(SipException e)
		{
			logger.error("ClientMain.leave(): A SipException was caught: " + e.toString());
		}
		
		if(result)
		{
			logger.warning("ClientMain.leave(): Leave complete, so terminating.");
			
			// terminate also runs when event type 1 (leave completed) arrives, so it can be
			// reached twice. System.exit in the first call ends the process.
			terminate();
		}
	}
	
	/**
	 * Terminates the application.
	 */
	private void terminate()
	{
		logger.enter("ClientMain.terminate().");
		
		// Getting the data instance:
		ChordData data = p2pEngine.getDht().getData();
		
		// The uptime is calculated only if it has not been recorded yet, which is signalled by a
		// negative value.
		if(measurementData.getUptime() < 0)
			ChordUtils.calculateUptime(data);
		
		// Closing the P2P connections.
		try
		{
			logger.log("ClientMain.terminate(): Closing all P2PP connections.",
					5);
			
			ConnectionManager cm = data.getConnectionManager();
			
			cm.closeAllConnections();
		}
		catch(Exception e)
		{
			logger.log("ClientMain.terminate( ): WARNING: An exception was " +
					"caught: " + e.toString(), 2);
			e.printStackTrace();
		}
		
		// Closing the logger:
		logger.log("ClientMain.terminate(): Closing P2pSipLogger.", 
				5);
		
		// The log writer is closed only after the last log call above, so that message is still
		// written.
		LogWriter.getInstance().close();

		// Printing out some message to the user:
		System.out.println("Exiting from the application.");
		
		// Terminates the application
		System.exit(0);
	}
	
	/**
	 * Method for processing user's command line arguments. Opens and reads
	 * command line arguments.
	 * 
	 * @param args      An array containing command line arguments. 
	 */
	public void processArguments(String[] args) {
		// Every error path here exits with status 0. The help text spells one option
		// "-bootsrapPeerPort", but the parser looks for "-bootstrapPeerPort".
		if(args.length == 0) {
			System.out.println("ClientMain.processArguments( ): " +
					"ERROR: No arguments specified!");
			System.out.println("Example: ClientMain " +
					"-cfgFile " +
					"filename " +
					"-p2pPort " +
					"7080 " + 
					"-sipPort " +
					"5060 " +
					"-bootstrapMode " +
					"yes " +
					"-user sip:alice@overlay.example " +
					"-userCommandMode yes " +
					"-bootstrapPeerIP " + 
					"127.0.0.1 " +
					"-bootsrapPeerPort " + 
					"7080");
			System.exit(0);
		}
		
		// Checking, whether config file name is given:
		if(args[0].equalsIgnoreCase("-cfgFile")){
			String configFile = args[1];
			try {
				AppUtils.readConfigFile(configFile, p2pConfigData, false);
			} catch(Exception e) {
				System.err.println("ERROR while reading the config file:");
				e.printStackTrace();
				System.exit(0);
			}
			
			// Command line values are applied after the file is read, so they override the file's
			// settings.
			processCommandLineParameters(args);
		} else {
			System.err.println("No config file specified in command line parameters.");
			System.exit(0);
		}
	}
	
	/**
	 * Processes command line parameters given to the application.
	 * 
	 * @param args   Command line parameters.
	 */
	private void processCommandLineParameters(String[] args) {
		System.out.println("\nClientMain.processCommandLineParameters( ): " +
				"Processing command line parameters:\n");
		
		// Locating local P2P server port among command line parameters:
		int tempInt = ConfigUtils.findIntArg(
				"-p2pPort", args);
		
		// findIntArg is treated as returning a negative value when the option is absent. In that
		// case the value from the config file stays.
		if(tempInt >= 0) {
			System.out.println("Local server port was set to: " + tempInt);
			p2pConfigData.setProperty("localPort", tempInt);
		} else {
			System.out.println("No port specified in command line parameters," +
					" using value: " +
					p2pConfigData.getProperty("localPort"));
		}
		
		// Checking the validity of local port:
		if(p2pConfigData.getIntProperty("localPort") == -1) {
			System.out.println("JIAMMidlet.processCommandLineParameters( ): " +
					"ERROR: No port specified.");
			System.exit(0);
		}
		
		// Locating SIP server port among command line parameters:
		tempInt = ConfigUtils.findIntArg("-sipPort",
				args);
		
		if(tempInt >= 0) {
			System.out.println("Local SIP server port was set to: " + tempInt);
			
			p2pConfigData.setProperty("sipServerPortPublic",
					tempInt);
		} else {
			// When -sipPort is absent, this message prints localPort rather than the SIP port.
			System.out.println("No port specified in command line parameters," +
					" using value: " +
					p2pConfigData.getProperty("localPort"));
		}
		
		// Locating user name among command line parameters:
		String temp = ConfigUtils.findStringArg(
				"-user", args);
		
		if(temp != null) {
			// setConfiguration, which runs next, parses this value in place of SIP_USER_AOR.
			this.userName = temp;
			System.out.println("User name was set to: " + userName);
		} else {
			System.out.println("No user name specified in command line " +
					"parameters. User name: " + userName);
		}
		
		// Locating bootstrap peer's IP address among command line parameters:
		temp = ConfigUtils.findStringArg(
				"-bootstrapPeerIP", args);
		
		if(temp != null) {
			System.out.println("Bootstrap peer's IP address: " + temp);
			
			p2pConfigData.setProperty(
					"bootstrapPeerIP", temp);
		}
		
		// Locating bootstrap peer's port among command line parameters:
		tempInt = ConfigUtils.findIntArg(
				"-bootstrapPeerPort", args);
		
		if(tempInt >= 0) {
			System.out.println("Bootstrap peer's port: " + tempInt);
			
			p2pConfigData.setProperty(
					"bootstrapPeerPort", tempInt);
		}
	}
	
	/**
	 * Method for setting configuration parameters to session controller. 
	 */
	private void setConfiguration() {
		
		// Creating the ChordSettings instance for chord configuration data:
		ChordConstants chordSettings = ChordConstants.getInstance();
		
		// The five Chord settings are set by index. Their meaning is defined by ChordConstants.
		chordSettings.setProperty(0, false);
		
		chordSettings.setProperty(1, true);
		
		chordSettings.setProperty(2, false);
			
		chordSettings.setProperty(3, true);

		chordSettings.setProperty(4, false);
		
		// consoleOutputLevel is set again below with the same value.
		p2pConfigData.setProperty(
				"consoleOutputLevel", 2);
		
		// The min and max pairs differ by 1, e.g. a lookup interval of 10 to 11.
		p2pConfigData.setProperty("autoLookupNameRange", 
				10);
		p2pConfigData.setProperty("minLookupInterval", 
				10);
		p2pConfigData.setProperty("maxLookupInterval", 
				11);
		
		p2pConfigData.setProperty("minUptime", 
				10);
		p2pConfigData.setProperty("maxUptime", 
				11);
		
		p2pConfigData.setProperty(
				"sipInactivityTimer", 0);
		
		p2pConfigData.setProperty(
				"useFastStartUp", "no");
		
		p2pConfigData.setProperty(
				"useUnhashedIdInPeerIds", "no");
		
		p2pConfigData.setProperty(
				"usingSip", true);
		
		// Setting logging levels:
		p2pConfigData.setProperty(
				"consoleOutputLevel", 2);
		
		p2pConfigData.setProperty(
				"logFile", "p2psipLogfile.txt");
		
		// Overriding user name provided in config file with correct syntax user
		// name:
		String sipUserAoR = (userName != null) ? userName : p2pConfigData.getProperty(
				"SIP_USER_AOR");
		
		// Obtaining user name with correct syntax:
		try
		{
			// SIP_USER_AOR must parse as a SIP address. A missing or malformed value turns into an
			// unchecked RuntimeException, which aborts construction. Only the URI part is kept,
			// dropping any display name.
			Address addr = SipParser.getParser(sipUserAoR).SipAddress();
			
			userName = addr.getURI().toString();
		}
		catch(ParseException e)
		{
			throw new RuntimeException(e.getMessage());
		}
				
		// Creating the user name generator:
		p2pConfigData.setUserNameGenerator(new UserNameGenerator(p2pConfigData));
		
		// Obtaining a suitable user name (or modifying the configured one if
		// necessary):
		if(userName == null || userName.length() == 0) 
			userName = AppUtils.generateUniqueUserName(p2pConfigData.getIntProperty(
					"localPort"),
					p2pConfigData.getBooleanProperty(
							"usingSip"));
		
		// The JIAM stack receives the final user name and SIP timers here, before the engine is
		// created in initializeClient.
		Configuration.setProperty(
				"SIP_USER_AOR", userName);

		Configuration.setProperty(
		        "sipServerPortPublic",
		        p2pConfigData.getProperty("sipServerPortPublic"));
		Configuration.setProperty(
		        "sipServerPortLocal",
		        p2pConfigData.getProperty("sipServerPortLocal"));
		// Timer values are in milliseconds: T1 is 500, T2 is 4000, T4 is 5000.
		Configuration.setProperty(
		        "sipTimerT1", "500");
		
		Configuration.setProperty(
		        "sipTimerT2", "4000");
		
		Configuration.setProperty(
				"sipTimerT4", "5000");
		

        // A missing transportProtocol would throw a NullPointerException. Any value other than udp
        // or tcp, matched case-insensitively, is normalised to "stun"; for example, "UDP" becomes
        // "udp" and "ice" becomes "stun".
        String transport = p2pConfigData.getProperty(
        		"transportProtocol");
        
        // Checking the validity of transport protocol parameter:
        if(transport.equalsIgnoreCase("udp") == true)
        	transport = "udp";
        
        // Checking the validity of transport protocol parameter:
        else if(transport.equalsIgnoreCase("tcp") == true)
        	transport = "tcp";
        
        // Anything else falls back to STUN:
        else
        	transport = "stun";
        
        p2pConfigData.updateProperty(
        		"transportProtocol", transport);
        
        // Generating the bootstrap peer:
		IPEndpoint bootstrapServerAddress = new IPEndpoint(
				p2pConfigData.getProperty("bootstrapPeerIP"), 
				p2pConfigData.getIntProperty("bootstrapPeerPort"), 
				transport);
        
        Peer bootstrapPeer = new Peer(bootstrapServerAddress);
        
        // Sets bootstrap peer settings:
        p2pConfigData.setBootstrapPeer(bootstrapPeer);
	}
	
		
	/** Implementation of SipExceptionHandler interface.
	 * This method can be used by user objects that receive asynchronous
	 * calls from the JIAM to provide some debug info regarding the
	 * exceptions they have thrown.
	 */
	public void handleException(SipException e)
	{
		System.err.println("ClientMain.handleException( ): ERROR: " + e.toString());
		e.printStackTrace();
	}

	/**
	 * Receives events generated by the DHT layer.
	 */
	public void receiveEvent(DHTEvent event)
	{
		logger.debug("ClientMain.receiveEvent( ): A DHTEvent was " +
				"received: " + event.toString());
	}
	
	/**
	 * This method returns an application property from the app Config Data.
	 * @return String Requested Property.
	 */
	public String getAppProperty(String propertyID)
	{
		return p2pConfigData.getProperty(propertyID);
	}
	
	/**
	 * This method is responsible for writing messages to the user interface.
	 */
	public void showText(String text, int logLevel, String caller)
	{
		System.out.println("ClientMain.showText( ): " + text);
	}
	
	/**
	 * Gets the P2P-SIP library logger instance.
	 * @return P2pSipLogger.	Logger instance.
	 */
	public P2pSipLogger getLogger() {
		return logger;
	}

	/**
	 * The URI string itself serves as the transaction and lookup ID. Two lookups for the same URI
	 * therefore share one key.
	 */
	void sendLookup(String uri) 
	{
		String lookupID = uri;
		
		SipTransactionID key = new SipTransactionID(String.valueOf(lookupID));
		
		URI sipUri = new URI(uri);
		
		p2pEngine.asyncResolveURI(sipUri, key, this);
	}
	

	/**
	 * Performs a call lookup for the given buddy.
	 * 
	 * @param name      Name of the buddy.
	 * @param sipUri    SIP URI of the buddy.
	 */
	private void doLookup(String name, String sipUri)
	{
		Buddy buddy = new Buddy(name, sipUri);
		
		logger.debug("BuddyListController.handleEventFromInitCallView( ): " +
				"Performing a lookup.");
		
		sipUA.getCallUA().getCallStats().setLookupSendTime(
				new Date().getTime());
		
		// First - adding the buddy to the pending lookups table:
		if(pendingLookupTable.put(buddy, 2))
		{
			// Adding the lookup-task to the outgoing queue:
			outgoingEventQueue.put(new LookupTask(buddy));
		}
		}
	
	/**
	 * Performs a lookup for the given buddy to send it a chat message.
	 * 
	 * @param name      Name of the buddy.
	 * @param sipUri    SIP URI of the buddy.
	 * @param text      The message text.
	 */
	private void doLookupIM(String name, String sipUri, String text)
	{
		Buddy buddy = new Buddy(name, sipUri);
		
		logger.debug("BuddyListController.handleEventFromInitCallView( ): " +
				"Performing a lookup.");
		
		sipUA.getCallUA().getCallStats().setLookupSendTime(
				new Date().getTime());
		
		// First - adding the buddy to the pending lookups table:
		if(pendingLookupTable.put(buddy, text, 0))
		{
			// Adding the lookup-task to the outgoing queue:
			outgoingEventQueue.put(new LookupTask(buddy));
		}
	}
	
	
	/**
	 * These workers run on their own threads after the given delay in milliseconds. Exceptions are
	 * only logged.
	 */
	class LeaveWorker extends Thread {
		private int delay = 0;
		
		public LeaveWorker(int delay) {
			this.delay = delay;
		}
		
		public void run() {
			try {
				logger.debug("ClientMain.LeaveWorker.run(): " +
						"Sleeping for " + delay + "ms.");
				
				sleep(delay);
				leave();
			} catch(Exception e) {
				logger.error("ClientMain.LeaveWorker.run(): An Exception was " +
						"caught: " + e.toString());
				e.printStackTrace();
			}
		}
	}			
	
	class SendLookupWorker extends Thread {
	    private String sipUri = null;
	    private int delay = 0;
	    
	    
	    public SendLookupWorker(String sipUri, int delay) {
	        this.sipUri = sipUri;
	        this.delay = delay;
	    }
	    
	    public void run() {
	        logger.debug(
	                "Entering method ClientMain.SendLookupWorker.run(): sleeping for " +
	                delay + "ms.");
	        
	        try {
	            sleep(delay);
	            sendLookup(sipUri);
	            
	        } catch(Exception e) {
	            logger.warning(
	                    "ClientStatePublishSent.PublishResendWorker.run(): " +
	                    "WARNING: caught an Exception: " + e.toString());
	            e.printStackTrace();
	        }
	        
	        logger.debug(
	                "Exiting method ClientMain.SendLookupWorker.run()");
	    }
	}
	
	class DataLookupWorker extends Thread {
	    private String id = null;
	    private int delay = 0;
	    
	    public DataLookupWorker(String id, int delay) {
	        this.id = id;
	        this.delay = delay;
	    }
	    
	    public void run() {
	        logger.debug(
	                "Entering method ClientMain.DataLookupWorker.run(): " +
	                "sleeping for " + delay + "ms.");
	        
	        try {
	            sleep(delay);
	            // The lookup uses kind-ID 3; its result is printed by the kind-ID 3 branch of
	            // eventOccurred(LookupResult).
	            client.lookup(id, "blaah", 3);
	            
	        } catch(Exception e) {
	            logger.warning("ClientMain.DataLookupWorker.run(): " +
	                    "WARNING: caught an Exception: " + e.toString());
	            e.printStackTrace();
	        }
	        
	        logger.debug(
	                "Exiting method ClientMain.DataLookupWorker.run()");
	    }
	}
	
	/**
	 * Receives and handles a single event from the DHT layer.
	 * 
	 * @param event     Event change from Chord layer.
	 */
	public void eventOccurred(DHTEvent event) {
		logger.enter("ClientMain.eventOccurred( ): " + event.toString());
		String text = "";
		
		// The event codes are the DHT event types. Every join failure, and every leave outcome
		// except a leave that was never started, ends the process through terminate. Lookup
		// failures are only logged.
		switch(event.getType()) {
		case 0:
			text = "ClientMain.eventOccurred( ): Join was completed.";
			
			logger.debug(text);
			logger.logToConsole(text, 4);
			
			// These locals are not read anywhere.
			String temp = "012345678901234567890123456789";
			String key = "flash-server";
			
			break;
		case 1:
			text = "ClientMain.eventOccurred( ): Leave was completed.";
			logger.debug(text);
			logger.logToConsole(text, 4);

            terminate();
			
			break;
		case 2:
			text = "ClientMain.eventOccurred( ): Join failed due to a timeout.";
			logger.debug(text);
			logger.logToConsole(text, 1);
			
			terminate();
			break;
            
		case 7:
			text = "ClientMain.eventOccurred( ): Lookup failed due to a timeout.";
			logger.debug(text);
			logger.logToConsole(text, 4);
			break;
            
		case 8:
			text = "ClientMain.eventOccurred( ): Lookup failed due to a send error.";
			logger.debug(text);
			logger.logToConsole(text, 4);
			
			break;
		case 13:
			text = "ClientMain.eventOccurred( ): Leave failed due to a send error.";
			logger.debug(text);
			logger.logToConsole(text, 4);

			terminate();
			
			break;
		case 18:
			text = "ClientMain.eventOccurred( ): Join failed due to a send error.";
			logger.debug(text);
			logger.logToConsole(text, 1);
			
			terminate();
			break;
		
        case 28:
            text = "ClientMain.eventOccurred( ): Join failed due to a Attach/LookupPeer error.";
            logger.debug(text);
            logger.logToConsole(text, 1);
            
            terminate();
            break;
        
		default:
			logger.debug("ClientMain.eventOccurred( ): The event is ignored." );
		}
		
		logger.exit("ClientMain.eventOccurred( )");
	}
	
	/**
	 * Receives and handles a single int -type event from the DHT layer.
	 * 
	 * @param event     Event change from the DHT layer.
	 */
	public void eventOccurred(int event) {
		eventOccurred(new DHTEvent(event));
	}

	public void eventOccurred(LookupResult lookupEvent)
	{
		// A failed result has no kind-ID and is handed on below. TunneledData lookup (kind-ID 3):
		if(lookupEvent.isSuccessful() && lookupEvent.getKindID() == 3)
		{
			String temp = new String(lookupEvent.getData());
			
			String text = "ClientMain.eventOccurred( ): Result of the lookup: " +
				temp + ", lookup-ID: " + lookupEvent.getLookupID();
			
			logger.logToConsole(text,
					5);
			
			logger.debug(text);
			
			return;
		}
		
		// Any kind-ID other than 0 is invalid:
		else if(lookupEvent.isSuccessful() && lookupEvent.getKindID() != 0)
		{
			String text = "ClientMain.eventOccurred( ): An invalid kind-ID in "+
				"a LookupResult: " + lookupEvent.getKindID();
			
			logger.logToConsole(text, 1);
			logger.error(text);
			
			return;
		}
		
		// Convenience block for message-logging:
		{
			// Getting IP endpoint as string:
			IPEndpoint result = lookupEvent.getIpEndpoint();

			String ip = "null";
			
			if(result != null)
				ip = result.toString();
			
			logger.debug("ClientMain.eventOccurred(LookupResult): A lookup finished. " +
					"LookupResult: " + lookupEvent.toString() + ", " +
					"lookup-ID: " + lookupEvent.getLookupID() + ", " +
					"IP endpoint: " + ip);
		}
		
		// Handing the result over to the callback:
		receiveCallback(lookupEvent);
	}
	
	/** 
	 * This method prints given message to application's user interface. 
	 */
	public void infoToApplication(String message)
	{
		System.out.println("ClientMain.infoToApplication( ): " + message);
	}
	
	/**
	 * Implementation of the IIncomingAppAttachHandler interface.
	 * Hands the incoming AppAttach connection over to ConnUtils.
	 */
	public void incomingAppAttach(SipICEConnection conn)
	{
		ConnUtils.incomingAppAttach(conn, sipUA, callView);
	}

	public MIDlet getMidlet() {
		return this;
	}

	/**
	 * Debug method that is for experimental and testing purposes only!
	 * 
	 * @param text      Text to be shown to the user or logged.
	 */
	public void debug(String text) {
		logger.debug(text);
		System.out.println(text);
	}

	/**
	 * Implementation of ICallbackReceiver interface.
	 * 
	 * @param result      The lookup result.
	 */
	public void receiveCallback(LookupResult result) {
		logger.info("ClientMain.receiveCallback(LookupResult)");
		String key = result.getLookupID();
		
		// Both null checks throw rather than ignore the result. A result whose key has no pending
		// entry, such as a duplicate or late response, raises an exception in the caller's thread.
		if(key == null) {
			throw new NullPointerException("ClientMain.receiveCallback( ): " +
					"result.getLookupID( ) returned NULL!");
		}
		
		// Obtaining the pending lookup task instance:
		PendingLookupTask plt = pendingLookupTable.get(key);
		
		if(plt == null) {
			if(logger.checkLevel() >= 5) {
				logger.debug("ClientMain.receiveCallbak( ): Contents of " +
						"pendingLookupTable: " + pendingLookupTable.toString());
			}
			
			throw new NullPointerException("ClientMain.receiveCallback( ): " +
					"No Buddy with key '" + result.getLookupID() + "' was " +
					"present in the pending lookups table! Size of the table: " +
					pendingLookupTable.size());
		}
		
		IPEndpoint destIpe = result.getIpEndpoint();
		
		// If the lookup has failed:
		if(!result.isSuccessful()) {
			logger.info("ClientMain.receiveCallback( ): The lookup for key '" + 
					key + "' failed.");
			
			// A failed lookup drops every pending entry for the key, so queued IMs for that user
			// are discarded too.
			pendingLookupTable.removeAll(key);
		} else {
		
		    IPEndpoint selectedLocalCand = null;
		    
		    // Current timestamp:
		    long now = new Date().getTime();
		    
		    boolean useIce = p2pConfigData.getBooleanProperty(
		            "useICE");
		    
		    CallStatistics callStats =  sipUA.getCallUA().getCallStats();
		    
		    // Marking as lookup result received:
		    if(plt.getType() == 2) {
		        callStats.lookupRespReceived(now);
		        
		        String myHost = p2pConfigData.getProperty(
		                "myHostname");
		        
		        debug("Lookup done. Delay: " + callStats.getLookupDelay() + 
		                "ms, hostname: " + myHost);
		    }
		    
		    // If ICE is being used:
		    if(useIce) {
		        // With ICE on, the connection is set up asynchronously. A null candidate means no
		        // local candidate was selected yet. The method then returns and leaves the pending
		        // entry in place for the ICE callback in receiveCallback(int, ...). Logging the
		        // exit is skipped on that path.
		        selectedLocalCand = ConnUtils.establishICEConnection(result, 
		                destIpe, p2pEngine, this, pendingLookupTable);
		        
		        callStats.setAppAttachSendTime(now);

		        // If the selected local candidate is not found:
		        if(selectedLocalCand == null)
		            return;
		    }
	        
		    // selectedLocalCand is null whenever ICE is disabled.
		    LookupUtils.handleSuccessfulLookup(key, selectedLocalCand, destIpe, 
		            null, pendingLookupTable, sipUA);
			
			// Removing the task from the pending lookups table:
			pendingLookupTable.removeAll(key);
		}
		
		logger.exit("ClientMain.receiveCallback( )");
	}
	
	/**
	 * Implementation of ICallbackReceiver.
	 * This method logs all the messages received via this interface.
	 * 
	 * @param info        Information to be logged.
	 */
	public void receiveCallback(String info) {
		logger.debug(info);
	}
	

	/**
	 * Implementation of ICallbackReceiver interface.
	 * This method is called in response to a ICE connectivity check being 
	 * completed.
	 * 
	 * @param result           Result of the connectivity check.
	 * @param conn             The ICE object.
	 * @param key              Key of the related pending lookup.
	 */
	public void receiveCallback(int result, SipICEConnection conn, 
			String key) {
	    ConnUtils.receiveCallback(result, conn, key, sipUA, 
	            pendingLookupTable, callView);
	}
	
	public void appAttachRespReceived() {
	    long now = new Date().getTime();
	    
	    CallStatistics callStats =  sipUA.getCallUA().getCallStats();
	    
	    callStats.appAttachRespReceived(now);

	    // Now starting the timer for SIP over ICE events:
	    callStats.setIceForSipStartTime(now);
	    
	        
	    if(callView != null) {
	        callView.addText("AppAttach response received. Delay: " + 
	                callStats.getAppAttachDelay() + "ms");
	    }
	}
	
    /**
     * Called when candidate gathering for an outgoing AppAttach has finished.
     * 
     * @param delay    The delay for gathering candidates.
     */
    public void candGatheringForAppAttachFinished(long delay) {
        
        if(callView != null) {
            String stunMessages = ", messages: " +
                    StunTransaction.getNroOfMessagesSent() + 
                    ", retransmissions: " +
                    StunTransaction.getRetransmissionsSent();

            callView.addText("Candidate gathering for AppAttach finished. " +
                    "Delay: " + delay + "ms" + stunMessages);
        }
    }
    
    public void candidateGatheringForIncomingAppAttachFinished(int delay) {
        
        if(callView != null) {
            String stunMessages = ", messages: " +
                    StunTransaction.getNroOfMessagesSent() + 
                    ", retransmissions: " +
                    StunTransaction.getRetransmissionsSent();

            callView.addText("Candidate gathering for incoming AppAttach " +
                    "finished. Delay: " + delay + "ms" + stunMessages);
        }
    }
    
    public String getTempIncomingAppAttachInfoText() {
        return "null";
    }
	

    /* (non-Javadoc)
     * @see com.ericsson.p2psip.ui.IUIController#addTaskToQueue(
     * com.ericsson.p2psip.bagoftasks.Task)
     */
    public void addTaskToQueue(Task task)
    {
        outgoingEventQueue.put(task);
    }
    
//  ==========================================================================
//  ===========     Methods of the TaskProcessor interface:    ===============
//  ==========================================================================
    
    /**
     * Implementation of the ITaskProcessor interface.
     * This method processes all the tasks in the outgoing event queue one
     * by one.
     * 
     * @param task        The task to be processed.
     */
    public void processTask(Task task)
    {
        logger.enter("ClientMain.processTask( )");
        
        // Tasks arrive on the single BagOfTasks worker thread (pool size 1), so lookups and sends
        // are processed one at a time in queue order.
        if(task == null)
            throw new IllegalArgumentException("BuddyListConroller." +
                    "processTask( ): The task is NULL!");
        
        if((task instanceof LookupTask) == true)
        {
            LookupTask lt = (LookupTask)task;
            
            Buddy target = lt.getTarget();
            
            logger.enter("ClientMain.processTask( ): A lookup will be " +
                    "done for URI '" + target.getUri() + "'.");
            
            URI uri = new URI(target.getUri());
            
            // The target URI is used as the transaction ID, matching the key that doLookup stored
            // in the pending table.
            p2pEngine.asyncResolveURI(uri, 
                    new SipTransactionID(target.getUri()), this);
        }
        
        else if((task instanceof SendSipMessageTask) == true)
        {
            // If the task to-be-processed is of proper type:
            SendSipMessageTask ssmt = (SendSipMessageTask)task;
            
            // Extracting the SIP message:
            SipMessage message = ssmt.getMessage();
            
            if(message == null)
                throw new NullPointerException("ClientMain.processTask( ): SIP " +
                        "message to be sent is null!");
            
            try
            {
                logger.debug("ClientMain.processTask( ): Sending a SIP message: " +
                        message.toShortString());
                
                // Finally actually sending the message:
                message.send();
            }
            catch(Exception e)
            {
                logger.error("ClientMain.processTask( ): Failed to send " +
                        "SIP message '" + message.toShortString() + "'" + ":" + 
                        e.toString());
                
                e.printStackTrace();
            }
        }
        
        else
            throw new IllegalArgumentException("ClientMain.processTask()" +
                    ": Invalid task type!");
        
        logger.exit("ClientMain.processTask( )");
    }
    
	public BuddyListModel getBuddyList() {
		return null;
	}
	
	public Buddy getLocalUser() {
		return null;
	}


	public void showCallView() {
	}
	
	public P2PEngine getP2pEngine() {
		return p2pEngine;
	}
	
	public ConfigData getConfigData() {
		return p2pConfigData;
	}
	
	public PendingLookupTable getPendingLookupTable() {
		return pendingLookupTable;
	}

	public BagOfTasks getOutgoingEventQueue() {
		return outgoingEventQueue;
	}
	
	public void showInfoDialog(String title, String text)
    {
	    // Not implemented.
    }

    public CallView getCallView()
    {
        return callView;
    }

    public void setIsDnsUpdated(boolean value)
    {
        // Not implemented.
    }

    public void chatMessageReceived(ChatSession session, String message,
            String sourceURI)
    {
        // This assumes callView is set, which the constructor does before join. Other CallView
        // users in this class check for null first.
        callView.addText("ClientMain.chatMessageReceived( ): Incoming SIP " +
                "MESSAGE request from: " + sourceURI + ": " + message);
    }

    public byte[] tunneledDataReceived(byte[] data, byte[] senderID, byte[] targetID)
    {
        // Not used by this client.
        return null;
    }

    public byte[] receiveTunneledData(byte[] data, byte[] senderID,
            byte[] targetID)
    {
        // Not used by this client.
        return null;
    }
    
    public TabbedView getTabbedView()
    {
        return tabbedView;
    }
}
