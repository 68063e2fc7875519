/*
 * Runs a console peer-to-peer SIP client: it reads a config file and command-line flags into a
 * ConfigData, fills in defaults, starts a P2PEngine, joins the overlay, then loops on stdin
 * commands. The constructor needs this order: arguments, then defaults, then validation, then
 * engine startup, then join. Calls and instant messages go through pendingLookups and taskQueue:
 * execute() starts an asynchronous URI resolve with this object as callback. setEndpoint() and
 * handleRecord() then match the result to its pending entry by tag and pass it to the ICE or
 * lookup-result handlers. Stack state codes arrive via setState() and setHandler(); join failures,
 * a completed leave and a failed leave call terminate(), which ends the process.
 */
package com.ericsson.p2psip.client;

import com.ericsson.jiam.AuthProvider;
import com.ericsson.jiam.Settings;
import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.jiam.sip.ExceptionListener;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.jiam.sip.TransactionId;
import com.ericsson.jiam.sip.lexer.ParseException;
import com.ericsson.jiam.sip.lexer.SipParser;
import com.ericsson.jiam.sip.uri.SipUri;
import com.ericsson.p2psip.StackCallback;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.LogSettings;
import com.ericsson.p2psip.crawler.MeasurementData;
import com.ericsson.p2psip.ice.AttachCallback;
import com.ericsson.p2psip.ice.ProgressListener;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.log.Logger;
import com.ericsson.p2psip.presence.Buddy;
import com.ericsson.p2psip.presence.BuddyListModel;
import com.ericsson.p2psip.presence.CallEventHandler;
import com.ericsson.p2psip.presence.CallViewLogger;
import com.ericsson.p2psip.presence.ChatSession;
import com.ericsson.p2psip.presence.ClientEventListener;
import com.ericsson.p2psip.presence.PendingLookupTable;
import com.ericsson.p2psip.presence.Listener;
import com.ericsson.p2psip.presence.LookupResultHandler;
import com.ericsson.p2psip.presence.LookupTask;
import com.ericsson.p2psip.presence.OutgoingMessage;
import com.ericsson.p2psip.presence.PresenceEntry;
import com.ericsson.p2psip.presence.SipUserAgent;
import com.ericsson.p2psip.presence.Timers;
import com.ericsson.p2psip.tasks.BagOfTasks;
import com.ericsson.p2psip.tasks.Task;
import com.ericsson.p2psip.tasks.TaskConsumer;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.CommandLineParser;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MessageInfo;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.RecordListener;
import com.ericsson.p2psip.util.UserNameGenerator;
import com.selrivex.ice.StunTransaction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;

public class ClientMain implements ExceptionListener, AuthProvider, TaskConsumer, AttachCallback, ProgressListener, StackCallback, ClientEventListener, RecordListener {

    /**
     * Passed as the first argument of the BagOfTasks constructor; the client uses it nowhere else.
     */
    private static final int defaultLevel = 1;
    private Log logger;
    private ConfigData config;
    private String userAor;
    /**
     * Static because main() must open it before the constructor runs: the command loop inside the
     * constructor reads from it.
     */
    private static BufferedReader stdinReader;
    /**
     * Set in initializeClient() by casting the engine's stack object; a failed cast lands in that
     * method's catch block and exits the process.
     */
    ClientMain2 session;
    private MeasurementData timer;
    private P2PEngine sipStack;
    /**
     * Holds one entry per outstanding lookup, keyed by lookup tag. lookupAndCall() and
     * lookupAndSendMessage() add entries, and handleRecord() reads and removes them.
     */
    private PendingLookupTable pendingLookups;
    private SipUserAgent buddyController;
    private CallViewLogger chatNotifier;
    private BagOfTasks taskQueue;
    private Listener appState;

    /**
     * Never returns normally: after setup it loops forever on stdin, and the process ends only
     * through System.exit calls in this class.
     */
    public ClientMain(String[] args) {
	logger = Log.create("ClientMain");
	taskQueue = new BagOfTasks(defaultLevel, this, null, "clientMain");
	pendingLookups = new PendingLookupTable();
	// Registers this object with the global Settings before any config exists; setDefaultConfig()
	// later writes values into Settings that join() reads back.
	Settings.setConfig(this);
	config = new ConfigData();
	processArguments(args);
	setDefaultConfig();

	// Validation runs only after processArguments() and setDefaultConfig(), so it sees file
	// values, command-line overrides and defaults together. An invalid config still exits with
	// status 0.
	if (!config.validate()) {
	    System.out.println("ERROR: Exiting due to invalid config settings.");
	    System.exit(0);
	}

	// join() runs last so that buddyController and chatNotifier already exist when stack callbacks
	// such as onCandidates() and onAttachReceived() start to use them.
	initializeClient();
	buddyController = new SipUserAgent(this);
	chatNotifier = new CallViewLogger(this);
	appState = new Listener();
	join();

	while (true) {
	    System.out.println("Press 'q' to quit, 'c' to call, 'm' to IM, or 'b' to bye.");
	    // Any input other than q, c, m or b, in either case, just prints the prompt again.
	    String input = AppUtils.readLine(stdinReader);
	    if (input.equalsIgnoreCase("q")) {
		Logger.getInstance().close();
		System.exit(0);
	    } else if (input.equalsIgnoreCase("c")) {
		// The 'c' and 'm' commands both target the CALLED_USER_AOR config value under the fixed
		// display name "Foo"; only the pending entry type differs.
		String calledAor = config.getProperty("CALLED_USER_AOR");
		logger.log("ClientMain.<init>( ): Performing a lookup for '" + calledAor + "'.", 5);
		lookupAndCall("Foo", calledAor);
	    } else if (input.equalsIgnoreCase("b")) {
		logger.log("ClientMain.<init>( ): Sending a BYE.", 5);
		// Sends a BYE through the invite handler directly, with no lookup first.
		buddyController.getInviteHandler().sendBye();
	    } else if (input.equalsIgnoreCase("m")) {
		String calledAor = config.getProperty("CALLED_USER_AOR");
		logger.log("ClientMain.<init>( ): Performing a lookup for '" + calledAor + "'.", 5);
		lookupAndSendMessage("Foo", calledAor, "Hello, world!");
	    }
	}

    }

    private void initializeClient() {
	logger.logMethodEntry("ClientMain.initializeClient()");
	timer = new MeasurementData();

	try {
	    sipStack = new P2PEngine(config);
	    // This object fills several callback roles at once. The local port comes from the config
	    // file or the -p2pPort override.
	    sipStack.initialize(this, config.getIntProperty("localPort"), false, userAor, timer, this, true, this);
	    session = (ClientMain2) sipStack.getStack();
	} catch (Exception ex) {
	    logger.error("ClientMain.initializeClient( ): An Exception was caught: " + ex.toString());
	    ex.printStackTrace();
	    // Any startup failure, including the cast on the previous line, is fatal and exits with
	    // status 0.
	    System.exit(0);
	}
	logger.logMethodExit("ClientMain.initializeClient()");
    }

    public static void main(String[] args) {
	stdinReader = new BufferedReader(new InputStreamReader(System.in));
	ClientMain client = new ClientMain(args);
    }

    private void join() {
	logger.logMethodEntry("ClientMain.join()");

	// Reads the port from Settings, which setDefaultConfig() filled from config; 5060 is used only
	// if Settings has no value. This endpoint always uses "tcp", whatever transportProtocol says.
	int port = Settings.getIntProperty("sipServerPortPublic", 5060);
	IPEndpoint endpoint = new IPEndpoint(config.getProperty("localIPStr"), port, "tcp");

	try {
	    // The join is asynchronous. Its outcome arrives later as a state code through setState():
	    // 0 is logged, while 2, 18 and 28 terminate the process.
	    sipStack.joinAsync(userAor, endpoint);
	} catch (SipException ex) {
	    logger.error("ClientMain.join(): A SipException was caught: " + ex.toString());
	}

	logger.logMethodExit("ClientMain.join()");
    }

    /**
     * Calls terminate() only when forceTerminate() returns true. A SipException leaves the flag
     * false, so the process keeps running.
     */
    final void leave() {
	boolean left = false;
	try {
	    left = sipStack.forceTerminate();
	} catch (SipException ex) {
	    logger.error("ClientMain.leave(): A SipException was caught: " + ex.toString());
	}
	if (left) {
	    logger.warning("ClientMain.leave(): Leave complete, so terminating.");
	    terminate();
	}
    }

    /**
     * Always ends the process: connection-close errors are only logged, and the logger is closed
     * before System.exit.
     */
    private void terminate() {
	logger.logMethodEntry("ClientMain.terminate().");

	ChordData chord = sipStack.getStack().getStack();
	// ChordUtils.recordElapsedTime is called only when the timer reports a negative elapsed time.
	if (timer.getElapsedTime() < 0.0) {
	    ChordUtils.recordElapsedTime(chord);
	}

	try {
	    logger.logMessage("ClientMain.terminate(): Closing all P2PP connections.", 5);
	    chord.getPersistence().closeAll();
	} catch (Exception ex) {
	    logger.logMessage("ClientMain.terminate( ): WARNING: An exception was caught: " + ex.toString(), 2);
	    ex.printStackTrace();
	}

	logger.logMessage("ClientMain.terminate(): Closing P2pSipLogger.", 5);
	Logger.getInstance().close();
	System.out.println("Exiting from the application.");
	System.exit(0);
    }

    /**
     * The first argument must be -cfgFile followed by a file name. The file is read before the
     * other flags, so any flag given on the command line overrides the value loaded from the file.
     */
    public void processArguments(String[] args) {
	if (args.length == 0) {
	    System.out.println("ClientMain.processArguments( ): ERROR: No arguments specified!");
	    System.out.println("Example: ClientMain -cfgFile filename -p2pPort 7080 -sipPort 5060 -bootstrapMode yes -user sip:alice@p2psip.net -userCommandMode yes -bootstrapPeerIP 127.0.0.1 -bootsrapPeerPort 7080");
	    System.exit(0);
	}

	if (args[0].equalsIgnoreCase("-cfgFile")) {
	    String cfgFile = args[1];
	    try {
		AppUtils.readConfigFile(cfgFile, config, false);
	    } catch (Exception ex) {
		System.err.println("ERROR while reading the config file:");
		ex.printStackTrace();
		System.exit(0);
	    }

	    processCommandLineParameters(args);
	} else {
	    System.err.println("No config file specified in command line parameters.");
	    System.exit(0);
	}
    }

    private void processCommandLineParameters(String[] args) {
	System.out.println("\nClientMain.processCommandLineParameters( ): Processing command line parameters:\n");

	// The local server port
	int p2pPort = CommandLineParser.getIntValue("-p2pPort", args);
	if (p2pPort >= 0) {
	    System.out.println("Local server port was set to: " + p2pPort);
	    config.setIntProperty("localPort", p2pPort);
	} else {
	    System.out.println("No port specified in command line parameters, using value: " + config.getProperty("localPort"));
	}

	// Checked after the override, so exit happens only if neither the file nor the flag supplied a
	// port.
	if (config.getIntProperty("localPort") == -1) {
	    System.out.println("JIAMMidlet.processCommandLineParameters( ): ERROR: No port specified.");
	    System.exit(0);
	}

	// The local SIP server port
	int sipPort = CommandLineParser.getIntValue("-sipPort", args);
	if (sipPort >= 0) {
	    System.out.println("Local SIP server port was set to: " + sipPort);
	    config.setIntProperty("sipServerPortPublic", sipPort);
	} else {
	    System.out.println("No port specified in command line parameters, using value: " + config.getProperty("sipServerPortPublic"));
	}

	// The local user name
	String userName = CommandLineParser.getStringValue("-user", args);
	// -user overrides the AOR here; setDefaultConfig() only falls back to SIP_USER_AOR when no
	// user was given on the command line.
	if (userName != null) {
	    userAor = userName;
	    System.out.println("User name was set to: " + userAor);
	} else {
	    System.out.println("No user name specified in command line parameters. User name: " + userAor);
	}

	// The IP address of the bootstrap peer
	String bootstrapIp = CommandLineParser.getStringValue("-bootstrapPeerIP", args);
	if (bootstrapIp != null) {
	    System.out.println("Bootstrap peer's IP address: " + bootstrapIp);
	    config.setProperty("bootstrapPeerIP", bootstrapIp);
	}

	// The port of the bootstrap peer
	int bootstrapPort = CommandLineParser.getIntValue("-bootstrapPeerPort", args);
	if (bootstrapPort >= 0) {
	    System.out.println("Bootstrap peer's port: " + bootstrapPort);
	    config.setIntProperty("bootstrapPeerPort", bootstrapPort);
	}
    }

    /**
     * Runs after processArguments(), so it can see the config file values and the -user override.
     * The transportProtocol value is normalized with overwriteProperty, unlike the other settings
     * written here.
     */
    private void setDefaultConfig() {
	LogSettings logSettings = LogSettings.getInstance();
	logSettings.setEnabled(0, false);
	logSettings.setEnabled(1, true);
	logSettings.setEnabled(2, false);
	logSettings.setEnabled(3, true);
	logSettings.setEnabled(4, false);

	// consoleOutputLevel is set to the same value again a few lines below.
	config.setIntProperty("consoleOutputLevel", 2);
	config.setIntProperty("autoLookupNameRange", 10);
	config.setIntProperty("minLookupInterval", 10);
	config.setIntProperty("maxLookupInterval", 11);
	config.setIntProperty("minUptime", 10);
	config.setIntProperty("maxUptime", 11);
	config.setIntProperty("sipInactivityTimer", 0);
	config.setProperty("useFastStartUp", "no");
	config.setProperty("useUnhashedIdInPeerIds", "no");
	config.setBooleanProperty("usingSip", true);

	config.setIntProperty("consoleOutputLevel", 2);
	config.setProperty("logFile", "p2psipLogfile.txt");

	String sipUserAor = config.getProperty("SIP_USER_AOR");

	// The AOR is chosen in this order: the -user flag, then the SIP_USER_AOR config value reduced
	// to its URI by SipParser, then a generated name. A parse failure becomes a RuntimeException
	// that aborts construction.
	if ((userAor == null || userAor.length() == 0) && sipUserAor != null && sipUserAor.length() > 0) {
	    try {
		userAor = SipParser.parse(sipUserAor).getAddress().getUri().toString();
	    } catch (ParseException ex) {
		throw new RuntimeException(ex.getMessage());
	    }
	}
	config.setListener(new UserNameGenerator(config));

	// No user set in the configuration file, generate a new one
	if (userAor == null || userAor.length() == 0) {
	    // The generated name depends on localPort and usingSip, so localPort must already be final
	    // at this point.
	    userAor = AppUtils.generateUniqueUserName(config.getIntProperty("localPort"), config.getBooleanProperty("usingSip"));
	}

	// Copies the chosen AOR, the SIP ports and fixed SIP timer values into the global Settings,
	// where join() and the engine can read them.
	Settings.setProperty("SIP_USER_AOR", userAor);
	Settings.setProperty("sipServerPortPublic", config.getProperty("sipServerPortPublic"));
	Settings.setProperty("sipServerPortLocal", config.getProperty("sipServerPortLocal"));
	Settings.setProperty("sipTimerT1", "500");
	Settings.setProperty("sipTimerT2", "4000");
	Settings.setProperty("sipTimerT4", "5000");

	String transport;
	String configuredTransport = config.getProperty("transportProtocol");

	// Normalizes the transport: "UDP" or "udp" becomes "udp", "TCP" becomes "tcp", and any other
	// value, including an empty one, becomes "stun".
	if (configuredTransport.equalsIgnoreCase("udp")) {
	    transport = "udp";
	} else if (configuredTransport.equalsIgnoreCase("tcp")) {
	    transport = "tcp";
	} else {
	    transport = "stun";
	}

	config.overwriteProperty("transportProtocol", transport);

	// Set the bootstrap peer
	IPEndpoint bootstrapEndpoint = new IPEndpoint(config.getProperty("bootstrapPeerIP"), config.getIntProperty("bootstrapPeerPort"),
		transport);
	Peer peer = new Peer(bootstrapEndpoint);
	config.setPeerData(peer);
    }

    @Override
    public void onException(SipException ex) {
	System.err.println("ClientMain.handleException( ): ERROR: " + ex.toString());
	ex.printStackTrace();
    }

    @Override
    public void receiveEvent(ClientEvent event) {
	logger.debug("ClientMain.receiveEvent( ): A DHTEvent was received: " + event.toString());
    }

    /**
     * Returns the config value stored under the given key, without transforming it.
     */
    @Override
    public String hashCredential(String key) {
	return config.getProperty(key);
    }

    @Override
    public void showText(String text, int level, String source) {
	System.out.println("ClientMain.showText( ): " + text);
    }

    @Override
    public Log getLogger() {
	return logger;
    }

    final void sendMessage(String aor) {
	// The AOR serves both as the transaction id and as the URI to resolve; the result comes back
	// through setEndpoint().
	TransactionId tid = new TransactionId(String.valueOf(aor));
	SipUri uri = new SipUri(aor);
	sipStack.asyncResolveURI(uri, tid, this);
    }

    /**
     * Records the call start time before the lookup so handleRecord() can report the lookup delay.
     * The lookup task is queued only when pendingLookups.add accepts the entry, which is stored
     * with type 2.
     */
    private void lookupAndCall(String displayName, String uri) {
	Buddy buddy = new Buddy(displayName, uri);
	logger.debug("BuddyListController.handleEventFromInitCallView( ): Performing a lookup.");

	buddyController.getInviteHandler().getTimers().setStartTime((new Date()).getTime());
	if (pendingLookups.add(buddy, 2)) {
	    taskQueue.put(new LookupTask(buddy));
	}
    }

    /**
     * Same flow as lookupAndCall(), but the pending entry carries the message text and type 0, so
     * handleRecord() prints no delay for it.
     */
    private void lookupAndSendMessage(String displayName, String uri, String message) {
	Buddy buddy = new Buddy(displayName, uri);
	logger.debug("BuddyListController.handleEventFromInitCallView( ): Performing a lookup.");

	buddyController.getInviteHandler().getTimers().setStartTime((new Date()).getTime());
	if (pendingLookups.add(buddy, message, 0)) {
	    taskQueue.put(new LookupTask(buddy));
	}
    }

    @Override
    public void setHandler(ClientEvent h1) {
	logger.logMethodEntry("ClientMain.eventOccurred( ): " + h1.toString());

	switch (h1.getType()) {
	    case 0: {
		String message = "ClientMain.eventOccurred( ): Join was completed.";
		logger.debug(message);
		logger.log(message, 4);

		String id = "012345678901234567890123456789";
		String server = "flash-server";

		break;
	    }

	    case 1: {
		String message = "ClientMain.eventOccurred( ): Leave was completed.";
		logger.debug(message);
		logger.log(message, 4);
		terminate();
		break;
	    }

	    case 7: {
		String message = "ClientMain.eventOccurred( ): Lookup failed due to a timeout.";
		logger.debug(message);
		logger.log(message, 4);
		break;
	    }

	    case 8: {
		String message = "ClientMain.eventOccurred( ): Lookup failed due to a send error.";
		logger.debug(message);
		logger.log(message, 4);
		break;
	    }

	    case 2: {
		String message = "ClientMain.eventOccurred( ): Join failed due to a timeout.";
		logger.debug(message);
		logger.log(message, 1);
		terminate();
		break;
	    }

	    case 18: {
		String message = "ClientMain.eventOccurred( ): Join failed due to a send error.";
		logger.debug(message);
		logger.log(message, 1);
		terminate();
		break;
	    }

	    case 28: {
		String message = "ClientMain.eventOccurred( ): Join failed due to a Attach/LookupPeer error.";
		logger.debug(message);
		logger.log(message, 1);
		terminate();
		break;
	    }

	    case 13: {
		String message = "ClientMain.eventOccurred( ): Leave failed due to a send error.";
		logger.debug(message);
		logger.log(message, 4);
		terminate();
		break;
	    }

	    default: {
		// Ignore
		logger.debug("ClientMain.eventOccurred( ): The event is ignored.");
		break;
	    }
	}

	logger.logMethodExit("ClientMain.eventOccurred( )");
    }

    @Override
    public void setState(int state) {
	ClientEvent ev = new ClientEvent(state);
	setHandler(ev);
    }

    @Override
    public void setEndpoint(MessageInfo result) {
	if (result.getSequence() == 0) {
	    IPEndpoint endpoint = result.getEndpoint();
	    String endpointText;
	    if (endpoint == null) {
		endpointText = "null";
	    } else {
		endpointText = endpoint.toString();
	    }

	    logger.debug("ClientMain.eventOccurred(LookupResult): A lookup finished. LookupResult: " + result.toString()
		    + ", lookup-ID: " + result.getTag() + ", IP endpoint: " + endpointText);
	    handleRecord(result);
	} else if (result.getSequence() == 3) {
	    String text = new String(result.getFooter());
	    String message = "ClientMain.eventOccurred( ): Result of the lookup: " + text + ", lookup-ID: " + result.getTag();
	    logger.log(message, 5);
	    logger.debug(message);
	} else {
	    String message = "ClientMain.eventOccurred( ): An invalid kind-ID in a LookupResult: " + result.getSequence();
	    logger.log(message, 1);
	    logger.error(message);
	}
    }

    @Override
    public void setName(String text) {
	System.out.println("ClientMain.infoToApplication( ): " + text);
    }

    @Override
    public void onCandidates(SipICEConnection sipIceConnection) {
	CallEventHandler.handleConnection(sipIceConnection, buddyController, chatNotifier);
    }

    @Override
    public AuthProvider getNetwork() {
	return this;
    }

    public void showMessage(String message) {
	logger.debug(message);
	System.out.println(message);
    }

    @Override
    public void handleRecord(MessageInfo result) {
	logger.info("ClientMain.receiveCallback(LookupResult)");

	String tag = result.getTag();
	if (tag == null) {
	    throw new NullPointerException("ClientMain.receiveCallback( ): result.getLookupID( ) returned NULL!");
	}

	PresenceEntry entry = pendingLookups.get(tag);
	if (entry == null) {

	    if (logger.getLevel() >= 5) {
		logger.debug("ClientMain.receiveCallbak( ): Contents of pendingLookupTable: " + pendingLookups.toString());
	    }

	    throw new NullPointerException("ClientMain.receiveCallback( ): No Buddy with key '" + result.getTag() + "' was present in the "
		    + "pending lookups table! Size of the table: " + pendingLookups.size());
	}

	IPEndpoint endpoint = result.getEndpoint();

	if (result.isReliable() == false) {
	    logger.info("ClientMain.receiveCallback( ): The lookup for key '" + tag + "' failed.");
	    pendingLookups.remove(tag);
	} else {
	    IPEndpoint sessionEndpoint = null;
	    long currentTime = (new java.util.Date()).getTime();
	    boolean useIce = config.getBooleanProperty("useICE");
	    Timers timers = buddyController.getInviteHandler().getTimers();

	    // Type 2 is the value lookupAndCall() stores. For example, a start time of 1000 and a
	    // current time of 1350 should print a delay of 350 ms, if updateElapsed subtracts the
	    // start time.
	    if (entry.getType() == 2) {
		timers.updateElapsed(currentTime);
		String hostname = config.getProperty("myHostname");
		showMessage("Lookup done. Delay: " + timers.getElapsed() + "ms, hostname: " + hostname);
	    }

	    if (useIce) {
		sessionEndpoint = CallEventHandler.handleLookupResult(result, endpoint, sipStack, this, pendingLookups);
		timers.setConnectTime(currentTime);

		// A null ICE endpoint returns early without removing the tag, so the entry stays in
		// pendingLookups.
		if (sessionEndpoint == null) {
		    return;
		}
	    }

	    // Without ICE, sessionEndpoint is still null here, and the handler receives only the
	    // resolved endpoint.
	    LookupResultHandler.handle(tag, sessionEndpoint, endpoint, null, pendingLookups, buddyController);
	    pendingLookups.remove(tag);
	}

	logger.logMethodExit("ClientMain.receiveCallback( )");
    }

    @Override
    public void logMessage(String message) {
	logger.debug(message);
    }

    @Override
    public void onAttachReceived(int attachRole, SipICEConnection connection, String tag) {
	CallEventHandler.handleAttach(attachRole, connection, tag, buddyController, pendingLookups, chatNotifier);
    }

    @Override
    public void onFailure() {
	long currentTime = (new java.util.Date()).getTime();
	Timers timers = buddyController.getInviteHandler().getTimers();

	timers.updateConnectElapsed(currentTime);
	timers.setSendTime(currentTime);

	// chatNotifier is null until the constructor creates it, so these callbacks skip logging if
	// they fire earlier.
	if (chatNotifier != null) {
	    chatNotifier.logToCallView("AppAttach response received. Delay: " + timers.getConnectElapsed() + "ms");
	}
    }

    @Override
    public void onDelay(long delay) {
	if (chatNotifier != null) {
	    // The STUN message and retransmission counts are read from static StunTransaction
	    // counters, so they cover every transaction, not only this attach.
	    String stats = ", messages: " + StunTransaction.getMessageCount()
		    + ", retransmissions: " + StunTransaction.getRetransmissionCount();

	    chatNotifier.logToCallView("Candidate gathering for AppAttach finished. Delay: " + delay + "ms" + stats);
	}
    }
    
    @Override
    public void onStatus(int status) {
	if (chatNotifier != null) {
	    String stats = ", messages: " + StunTransaction.getMessageCount()
		    + ", retransmissions: " + StunTransaction.getRetransmissionCount();

	    // The status value is reported as a delay in milliseconds for the incoming AppAttach.
	    chatNotifier.logToCallView("Candidate gathering for incoming AppAttach finished. Delay: " + status + "ms" + stats);
	}
    }
    
    @Override
    public BuddyListModel getBuddyListModel() {
	return null;
    }

    @Override
    public Buddy getCurrentBuddy() {
	return null;
    }

    @Override
    public P2PEngine getSipStack() {
	return sipStack;
    }

    @Override
    public ConfigData getConfig() {
	return config;
    }

    @Override
    public PendingLookupTable getPendingLookups() {
	return pendingLookups;
    }

    @Override
    public BagOfTasks getTaskQueue() {
	return taskQueue;
    }

    @Override
    public CallViewLogger getChatNotifier() {
	return chatNotifier;
    }

    /**
     * Does nothing; the verbosity setting is ignored.
     */
    @Override
    public void setVerbose(boolean verbose) {
	
    }

    @Override
    public void chatMessageReceived(ChatSession c, String body, String from) {
	// Assumes chatNotifier is set, since it is dereferenced without a null check.
	chatNotifier.logToCallView("ClientMain.chatMessageReceived( ): Incoming SIP MESSAGE request from: " + from + ": " + body);
    }

    @Override
    public void onNotify(String event, String data) {
	// Do nothing.
    }

    @Override
    public void onClose() {
	// Do nothing.
    }

    @Override
    public Listener getAppState() {
	return appState;
    }
    
    @Override
    public void enqueue(Task task) {
	taskQueue.put(task);
    }
    
    @Override
    public void execute(Task task) {
	logger.logMethodEntry("ClientMain.processTask( )");

	if (task == null) {
	    throw new IllegalArgumentException("BuddyListConroller.processTask( ): The task is NULL!");
	}

	if (task instanceof LookupTask) {
	    Buddy buddy = ((LookupTask) task).getBuddy();
	    String uri;
	    logger.logMethodEntry("ClientMain.processTask( ): A lookup will be done for URI '" + buddy.getUri() + "'.");
	    uri = buddy.getUri();
	    SipUri sipUri = new SipUri(uri);
	    // The buddy URI is both the address resolved and the transaction id.
	    sipStack.asyncResolveURI(sipUri, new TransactionId(buddy.getUri()), this);
	} else if (task instanceof OutgoingMessage) {
	    SipMessage message = ((OutgoingMessage)task).getMessage();
	    if (message == null) {
		throw new NullPointerException("ClientMain.processTask( ): SIP message to be sent is null!");
	    }
		
	    try {
		logger.debug("ClientMain.processTask( ): Sending a SIP message: " + message.describe());
		message.notifyOwner();
	    } catch (Exception ex) {
		logger.error("ClientMain.processTask( ): Failed to send SIP message '" + message.describe() + "':" + ex.toString());
		ex.printStackTrace();
	    }		
	} else {
	    throw new IllegalArgumentException("ClientMain.processTask(): Invalid task type!");
	}

	logger.logMethodExit("ClientMain.processTask( )");
    }

    @Override
    public String getName() {
	return "null";
    }

    @Override
    public byte[] computeHmac(byte[] bytes, byte[] bytes1, byte[] bytes2) {
	return null;
    }

    @Override
    public byte[] deriveKey(byte[] bytes, byte[] bytes1, byte[] bytes2) {
	return null;
    }
}
