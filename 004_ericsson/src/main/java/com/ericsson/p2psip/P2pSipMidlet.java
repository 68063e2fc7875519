package com.ericsson.p2psip;

import com.ericsson.p2psip.chord.Chord;
import com.ericsson.p2psip.crawler.CrawlerListener;
import com.ericsson.p2psip.crawler.UptimeStatsImpl;
import com.ericsson.p2psip.logging.LogManager;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ConfigUtils;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

/**
 * This class is the main class of the application. The P2P (Peer-to-Peer) overlay is described in the configuration
 * file assigned as a parameter to the midlet.
 */
public class P2pSipMidlet {
	/**
	 * Lifecycle state values. No code in this class reads them; the join and leave flow is driven
	 * by DHT events and scheduled tasks.
	 */
	private static final int STATE_IDLE = 1;
	private static final int STATE_JOINING = 2;
	private static final int STATE_JOINED = 3;
	private static final int STATE_LEAVING = 4;

	public static final String LOOPBACK_ADDRESS = "127.0.0.1";
	public static final int DEFAULT_BOOTSTRAP_PORT = 7080;
	public static final String PORT_SEPARATOR = ":";

	private static final String TRANSPORT_TCP = "tcp";
	private String overlayName;
	private CrawlerListener uptimeStats;
	/**
	 * This reader is shared by the command loop, the quit prompt and the search-id prompt. main()
	 * creates it before the constructor runs.
	 */
	private static BufferedReader consoleReader;
	/**
	 * Static, so the task classes and other code can reach the single overlay session without
	 * holding this instance.
	 */
	static Chord peerSession;
	private boolean initialized = false;
	private String userName = null;
	private boolean userCommandMode;
	/**
	 * This is the last id typed in command mode. ObjectLookupTask is started right after it is
	 * set, so the value must be in place before start().
	 */
	static String searchId;
	ConfigData config;

	private ApplicationProxy applicationProxy;
	Logger logger = Logger.getDefault();

	ScheduledTask lookupTask;
	ScheduledTask leaveTask;
	ScheduledTask leaveSupervisionTask;

	public P2pSipMidlet(String[] a_args) {
		applicationProxy = new ApplicationProxy(this);
		config = new ConfigData();
		uptimeStats = new UptimeStatsImpl();
		// Process command parameters and config file.
		processArguments(a_args);

		// Validation runs after both the config file and the command line overrides are applied,
		// so it checks the merged settings.
		if (!config.validate()) {
			System.out
					.println("Exiting due to invalid config settings.");
			System.exit(0);
		}
		// start logger
		LogManager.getInstance()
				.configure(config.getIntProperty("logMode"),
						config.getBooleanProperty("writeToLogFile"),
						config.getProperty("logFile"),
						P2ppUtils.getShortUserName(userName),
						config.getIntProperty("consoleOutputLevel"));

		overlayName = config.getProperty("p2pOverlay");

		// Without a given user name, the bootstrap peer takes the first name of the
		// generator when central name assignment is used; otherwise a unique user
		// name is generated.
		if ((userName == null) || (userName.length() == 0)) {
			// With central name assignment, only the bootstrap peer takes the generator's first
			// name. Every other peer builds a name from its local port.
			if ((config.getBooleanProperty("centralNameAssignment") == true)
					&& (config.getBooleanProperty("bootstrapMode") == true)) {
				userName = config.getUserNameGenerator().getFirstName();
			} else {
				userName = AppUtils.generateUniqueUserName(config.getIntProperty("localPort"),
						config.getBooleanProperty("usingSip"));
			}
		}

		//<p2p_ipport> -> <localPeer_address> <localPeer_port> <localPeer_transport>
		IPEndpoint localPeerIPEndpoint = new IPEndpoint(config.getProperty("localIPStr"),
				config.getIntProperty("localPort"), TRANSPORT_TCP);

		// The overlay id is the raw bytes of the overlay name in the platform default charset, and
		// its length is passed alongside.
		byte[] overlayId = overlayName.getBytes();
		OverlayData overlayData = new OverlayData(overlayId, overlayId.length, (byte) 1,
				20, (byte) 0);

		IPEndpoint bootstrapPeerIPEndpoint = new IPEndpoint(config.getProperty("bootstrapPeerIP"),
				config.getIntProperty("bootstrapPeerPort"),
				TRANSPORT_TCP);
		Peer bootstrapPeer = new Peer();
		bootstrapPeer.setIpEndpoint(bootstrapPeerIPEndpoint);

		config.setLocalIP(localPeerIPEndpoint);
		config.setBootstrapPeer(bootstrapPeer);

		// The UDP endpoint shares the local IP, but its port is always 5060, whatever localPort is
		// set to.
		IPEndpoint udpEndpoint = new IPEndpoint(localPeerIPEndpoint.getIpAddress(), 5060, "udp");

		peerSession = new Chord(
				config, userName, overlayData, applicationProxy, udpEndpoint, (UptimeStatsImpl) uptimeStats, null);

		// The server port is opened before any join or lookup is started. If it fails, terminate()
		// ends the process here.
		openServerPort();

		System.out.println("Creating user '"
				+ peerSession.getNodeState().getLocalUser().getUserName() + "', local server port: "
				+ config.getProperty("localPort") + ".");

		if (userCommandMode) {
			runCommandLoop();
		} else {
			// Start only the Overlay related actions (join/leave)
			if (!config.getBooleanProperty("bootstrapMode")) {
				// In non-command mode a non-bootstrap peer starts its join here. Join
				// completion arrives later as event 0 in handleEventType.
				new JoinTask(this).start();
			} else {
				// Start lookups
				generateLookups();
			}

			if (config.getBooleanProperty("bootstrapMode")) {
				// Only the bootstrap peer blocks here for the quit key; other peers return from
				// the constructor.
				while (true) {
					System.out.println("Press 'q' to quit.");
					String key = AppUtils.readLine(consoleReader);
					if (key.equalsIgnoreCase("q")) {
						// A negative uptime means none has been recorded yet. Uptime is then taken
						// as the time from the join to now, in milliseconds.
						if (uptimeStats.getUptime() < 0) {
							long jointime = peerSession.getNodeState().getJoinTime();
							long now = new Date().getTime();
							uptimeStats.setUptime((int) (now - jointime));
						}
						peerSession.stop();
						LogManager.getInstance().shutdown();
						System.exit(0);
					}
				}
			}

		}
	}

	/**
	 * Reads actions from the console until exit is chosen.
	 */
	public void runCommandLoop() {
		boolean loop = true;
		while (loop) {
			// Show commands
			printAvailableActions();

			int selectedAction = AppUtils.readInteger(consoleReader);

			// The action numbers must match the menu printed by printAvailableActions().
			switch (selectedAction) {
			// Case 1: Join (not allowed for the bootstrap peer)
			case 1:
				if (config.getBooleanProperty("bootstrapMode")) {
					System.out
							.println("The bootstrap peer cannot perform a join operation.");
				} else {
					new JoinTask(this).start();
				}
				break;

			// Case 2: Query for an object
			case 2:
				System.out.println("Give the Unhashed-ID that should be searched:");
				searchId = AppUtils.readLine(consoleReader);
				new ObjectLookupTask(this).start();
				break;

			// Case 3: Leave
			case 3:
				new LeaveTask(this).start();
				break;

			// Case 4: Exit
			case 4:
				// This uses the same uptime rule as terminate(). The server port is not closed on
				// this path.
				if (uptimeStats.getUptime() < 0) {
					long jointime = peerSession.getNodeState().getJoinTime();
					long now = new Date().getTime();
					uptimeStats.setUptime((int) (now - jointime));
				}
				peerSession.stop();
				LogManager.getInstance().shutdown();
				loop = false;
				System.exit(0);
				break;
			default:
				System.out.println("Unknown action!");
				break;
			}
		}
	}

	/**
	 * Opens the local server port
	 */
	public void openServerPort() {
		try {
			peerSession.getNodeState().getTransport().openServerPort(peerSession.getServerContext(),
					config.getIntProperty("localPort"), "tcp");
		} catch (Exception e) {
			System.out.println("P2pSipMidlet.openServerPort( ): " +
					"An exception was caught:");
			e.printStackTrace();
			// A failure to open the port ends the application, because the peer cannot serve
			// without it.
			terminate();
		}
	}

	/**
	 * Prints the available actions for the user
	 */
	public void printAvailableActions() {
		System.out.println("Available actions: ");
		System.out.println("  1. Join");
		System.out.println("  2. Lookup object");
		System.out.println("  3. Leave");
		System.out.println("  4. Exit");
	}

	/**
	 * Lists every interface with all its addresses. Exceptions are printed and do not stop the
	 * caller.
	 */
	public static void printNetworkInterfaces() {
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			int counter = 1;
			while (e.hasMoreElements()) {
				NetworkInterface ni = e.nextElement();
				System.out.println("Interface " + counter + ": " + ni.getName());
				counter++;
				Enumeration<InetAddress> ee = ni.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress ia = ee.nextElement();
					System.out.println(ia.getHostAddress());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Processes the command line parameters
	 */
	private void processCommandLineParameters(String[] args) {

		System.out
				.println("\nP2pSipMidlet.processCommandLineParameters( ): Processing command line parameters:\n");

		// arg('bootstrapMode' = [yes/no]): bootstrap mode
		// If given, the value overrides the one from the config file
		String bootstrapModeArg = ConfigUtils.findStringArg("-bootstrapMode", args);
		// A flag given on the command line overrides the config file value. If it is absent, the
		// config value stays.
		if (bootstrapModeArg != null) {
			boolean bootstrapMode = ConfigUtils.stringContainsValueYes(bootstrapModeArg);
			System.out.println("Bootstrap mode was set to: " + bootstrapMode);
			config.setProperty("bootstrapMode", bootstrapMode);
		} else {
			System.out.println("No bootstrap mode specified in command line parameters, "
					+ "so bootstrap mode: " + config.getBooleanProperty("bootstrapMode"));
		}

		// param 1 : port number
		int portNumber = ConfigUtils.findIntArg("-port", args);
		// A negative port means the -port flag was not found, so the configured port is kept.
		if (portNumber >= 0) {
			System.out.println("Local server port was set to: " + portNumber);
			config.setProperty("localPort", portNumber);
		} else {
			System.out.println("No port specified in command line parameters, "
					+ "using value: " + config.getProperty("localPort"));
		}

		// There should be local port specified by now
		if (config.getIntProperty("localPort") == -1) {
			System.out
					.println("P2pSipMidlet.processCommandLineParameters( ): "
							+ "ERROR: No port specified.");
			System.exit(0);
		}

		// param 2: user name
		String userNameStr = ConfigUtils.findStringArg("-user", args);
		if (userNameStr != null) {
			userName = userNameStr;
			System.out.println("User name was set to: " + userName);
		} else {
			System.out.println("No user name specified in command line parameters. "
					+ "User name: " + userName);
		}

		// arg('userCommandMode' = [yes/no]): user command mode ~ UI command
		// mode - command mode: user can choose what to do
		// - non-command mode: actions are dictated by the config data
		String userCommandModeArg = ConfigUtils.findStringArg("-userCommandMode", args);
		if (userCommandModeArg != null) {
			userCommandMode = ConfigUtils.stringContainsValueYes(userCommandModeArg);
			System.out.println("User command mode was set to: " + userCommandMode);
		} else {
			System.out.println("No user command mode specified in command line parameters, "
					+ "using mode: " + userCommandMode);
		}

		// param 3: bootstrap peer's IP address
		String bootstrapPeerIP = ConfigUtils.findStringArg("-bootstrapPeerIP", args);
		if (bootstrapPeerIP != null) {
			System.out.println("Bootstrap peer's IP address: " + bootstrapPeerIP);
			config.setProperty("bootstrapPeerIP", bootstrapPeerIP);
		}

		// param 4: bootstrap peer's port
		int bootstrapPeerPort = ConfigUtils.findIntArg("-bootstrapPeerPort", args);
		// A negative value means the flag was absent. The port is then left as it is, or set to
		// the default later.
		if (bootstrapPeerPort >= 0) {
			System.out.println("Bootstrap peer's port: " + bootstrapPeerPort);
			config.setProperty("bootstrapPeerPort", bootstrapPeerPort);
		}
	}

	/**
	 * Processes command line arguments.
	 * <p>
	 * If the first argument is <code>-cfgFile</code>, the configuration file named by the
	 * second argument is read first and the command line parameters override its values.
	 * Otherwise the local loopback address is used as this Peer's IP address.
	 * The application exits if no arguments are given or the configuration file cannot be read.
	 * </p>
	 */
	public void processArguments(String[] arguments) {
		if (arguments.length == 0) {
			System.out.println("P2pSipMidlet.processArguments( ): "
					+ "ERROR: No arguments specified!");
			// Displays an example...
			System.out.println("Example: P2pSipMidlet "
					+ "-cfgFile filename -port 1234 -bootstrapMode yes "
					+ "-user alice -userCommandMode yes -bootstrapPeerIP 127.0.0.1 -bootsrapPeerPort 4321");
			System.exit(0);
		}

		// Check if configuration file exists:
		if (arguments[0].equalsIgnoreCase("-cfgFile")) {
			String configfile = arguments[1];
			try {
				// do read and validate the config file here
				AppUtils.readConfigFile(configfile, config, false);
			} catch (Exception e) {
				System.out.println("ERROR while reading the config file:");
				e.printStackTrace();
				System.exit(0);
			}

			// Process command line parameters after the config parameters,
			// so that they may override the config parameters
			processCommandLineParameters(arguments);

		}
		// Config file not given, so process command line parameters
		else {
			processCommandLineParameters(arguments);
			// The local loopback address will be used as this Peer's IP address.
			System.out.println("P2pSipMidlet.processArguments( ): "
					+ "The local loopback address will be used as this Peer's IP address.");
			// Without a config file, the local IP is always the loopback address.
			config.setProperty("localIPStr", LOOPBACK_ADDRESS);

			// Bootstrap peer address
			if (config.getProperty("bootstrapPeerIP") == null) {
				System.out
						.println("P2pSipMidlet.processArguments( ): "
								+ "Using default bootstrap peer address: 127.0.0.1:7080");
				config.setProperty("bootstrapPeerIP", LOOPBACK_ADDRESS);
				if (ConfigUtils.findIntArg("-bootstrapPeerPort", arguments) < 0) {
					config.setProperty("bootstrapPeerPort", DEFAULT_BOOTSTRAP_PORT);
				}
			}
		}
	}

	/**
	 * The main method of the application.
	 */
	public static void main(String[] args) {
		consoleReader = new BufferedReader(new InputStreamReader(System.in));
		new P2pSipMidlet(args);
	}

	/**
	 * Prints a message to the console.
	 */
	public synchronized void printMessage(String message) {
		System.out.println(message);
	}

	/**
	 * Handles events from DHT.
	 *
	 * @param event Event handled.
	 */
	public synchronized void handleDhtEvent(DHTEvent event) {
		handleEventType(event.getType());
	}

	/**
	 * Event codes: 0 is join done, 2 to 5 are join or query failures, and 16 means Chord
	 * terminated. terminate() exits the process, so no code after it in a case runs.
	 */
	public synchronized void handleEventType(int event) {
		switch (event) {
		case 0:
			printMessage("Join done");
			// Schedule the next lookup and the leave in non-command mode
			if (!userCommandMode) {
				generateLookups();

				scheduleLeave();
			}
			break;
		case 2:
			printMessage("ERROR: Join failed due to transaction timeout. Terminating.");
			terminate();
		case 3:
			printMessage("ERROR: Join failed due to error response. Terminating.");
			terminate();
		case 4:
			printMessage("ERROR: Query failed due to send error. Terminating.");
			terminate();
		case 5:
			printMessage("ERROR: Query timed out. Terminating.");
			terminate();
		case 16:
			System.out.println("P2pSipMidlet.eventOccurred( ): Chord has terminated.");
			// The leave has completed, so the supervision timer must not fire a second
			// termination.
			if (leaveSupervisionTask != null) {
				leaveSupervisionTask.cancel();
			}
			terminate();
			break;
		default:
			System.out.println("P2pSipMidlet.eventOccurred( ): "
					+ "An unknown event type: " + event);
		}
	}

	/**
	 * Handles lookup results from DHT.
	 *
	 * @param lookupResult Lookup result handled.
	 */
	public synchronized void handleLookupResult(LookupResult lookupResult) {
	}

	/**
	 * Records the uptime, releases the server port, stops the overlay and
	 * exits the application.
	 */
	final void terminate() {
		// Calculate uptime if it has not been recorded yet
		if (uptimeStats.getUptime() < 0) {
			long jointime = peerSession.getNodeState().getJoinTime();
			long now = new Date().getTime();
			uptimeStats.setUptime((int) (now - jointime));
		}
		// Release server port
		try {
			// A failure to close the port is only logged, so that the shutdown still completes.
			peerSession.getNodeState().getTransport().closeServerPort();
		} catch (Exception e) {
			logger
					.log("P2pSipMidlet.terminate( ): "
							+ "WARNING: An exception was caught: "
							+ e.toString(), 2);
			e.printStackTrace();
		}

		peerSession.stop();
		LogManager.getInstance().shutdown();
		System.out.println("Exiting from the application.");
		System.exit(0);
	}

	/**
	 * Schedules the next lookup after a random interval
	 */
	public void generateLookups() {
		// Schedule next lookup
		lookupTask = new GenerateLookupsTask(this);

		Random rand = new Random();
		// maxLookupInterval must be greater than minLookupInterval, or nextInt throws. For
		// example, min 10 and max 30 give 10 to 29 s, which is 10000 to 29000 ms.
		int maxInterval = config.getIntProperty("maxLookupInterval");
		int minInterval = config.getIntProperty("minLookupInterval");
		// seconds
		int randomInterval = minInterval
				+ rand.nextInt(maxInterval - minInterval);
		// milliseconds
		randomInterval *= 1000;
		// Each call schedules a single lookup. The task is expected to call this again to keep
		// lookups going.
		new Clock().schedule2(lookupTask, randomInterval);

		logger.log("P2pSipMidlet.generateLookups( ): "
				+ "Next lookup will be performed in " + randomInterval + " ms.", 5);

		printMessage("Next lookup will be performed in " + randomInterval + " ms.");
	}

	/**
	 * Leave operation
	 */
	public void leaveOverlay() {
		try {
			// Cancel lookups
			if (lookupTask != null) {
				lookupTask.cancel();
			}

			// Start the leave supervision (in case of timeouts and errors)
			startLeaveSupervision();

			// Perform leave
			new LeaveTask(this).start();
		} catch (Exception e) {
			logger.log("P2pSipMidlet.leaveOverlay( ): "
					+ "ERROR: An exception was caught: " + e.toString(), 1);
			e.printStackTrace();
		}
	}

	/**
	 * Schedules the leave task
	 */
	public void scheduleLeave() {
		// Schedule the leave
		leaveTask = new LeaveOverlayTask(this);

		Random rand = new Random();
		int maxUptime = config.getIntProperty("maxUptime");
		int minUptime = config.getIntProperty("minUptime");
		// seconds
		int randomInterval = minUptime + rand.nextInt(maxUptime - minUptime);
		// milliseconds
		randomInterval *= 1000;
		new Clock().schedule2(leaveTask, randomInterval);
		
		logger.log("P2pSipMidlet.leaveOverlay( ): "
				+ "Leave will be performed after " + randomInterval + " ms.", 5);
		printMessage("Leave will be performed after " + randomInterval + " ms.");
	}

	/**
	 * Starts the leave supervision timer.
	 */
	public void startLeaveSupervision() {
		// Schedule the supervision timer
		leaveSupervisionTask = new LeaveSupervisionTask(this);

		// The config value is in seconds; 30 becomes 30000 ms.
		int supervisionInterval = config.getIntProperty("leaveSupervisionTimer") * 1000;
		new Clock().schedule2(leaveSupervisionTask, supervisionInterval);

		logger.log("P2pSipMidlet.leaveSupervision(): Leave supervision timer (" + supervisionInterval + " ms) was started.", 5);
		printMessage("Leave supervision timer (" + supervisionInterval + " ms) was started.");
	}
}
