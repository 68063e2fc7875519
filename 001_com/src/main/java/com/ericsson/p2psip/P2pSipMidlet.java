package com.ericsson.p2psip;

import com.ericsson.p2psip.chord.Chord;
import com.ericsson.p2psip.crawler.MeasurementData;
import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.log.Logger;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.CommandLineParser;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MessageInfo;
import com.ericsson.p2psip.util.OverlayMessage;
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
 * The Chord Peer main class
 *
 */
public class P2pSipMidlet {

    private String overlayName;
    private MeasurementData uptime;        // The peer's measured uptime.
    private boolean initialized = false;
    private String userName = null;
    private boolean userCommandMode;
    

    private static final int 
        JOIN_ACTION = 1, 
        LOOKUP_ACTION = 2, 
        LEAVE_ACTION = 3,
        EXIT_ACTION = 4;

    /** Proxy connecting the P2PSip application to Chord */
    private ApplicationProxy applicationProxy;

    /** Input stream converter */
    private static BufferedReader stdinReader;

    /** The local loopback address */
    public static final String LOOPBACK_ADDRESS = "127.0.0.1";

    /** The default bootstrap peer port value */
    public static final int DEFAULT_BOOTSTRAP_PORT = 7080;

    /** IP address and port separator */
    public static final String ADDRESS_SEPARATOR = ":";

    /** Transport protocol of the server port */
    private static final String TCP_PROTOCOL = "tcp";


    /** The P2P-Sip peer object */
    static Chord peer;


    // For unhashed ID input in lookup
    static String unhashedId;

    /** Configuration parameters */
    ConfigData config;

    Log logger = Log.createDefault();

    com.ericsson.p2psip.timer.ScheduledTask lookupTask;
    com.ericsson.p2psip.timer.ScheduledTask leaveTask;
    com.ericsson.p2psip.timer.ScheduledTask leaveSupervisionTask;


    /**
     * The Chord main class constructor
     */
    public P2pSipMidlet(final String[] args) {


        applicationProxy = new ApplicationProxy(this);

        // Init parameters from a config file and/or the command line.
        config = new ConfigData();
        uptime = new MeasurementData();

        // Arguments are processed before validation and logger setup, because both read the values
        // set here.
        processArguments(args);

        // Invalid settings end the process before any network resource is opened.
        if (!config.validate()) {
            System.out.println("Exiting due to invalid config settings.");
            System.exit(0);
        }

        // The logger is initialized before the user name is filled in, so it receives the
        // command-line name, which may be null.
        Logger.getInstance().initialize(
                        config.getIntProperty("logMode"),
                        config.getBooleanProperty("writeToLogFile"),
                        config.getProperty("logFile"),
                        P2ppUtils.extractUser(userName),
                        config.getIntProperty("consoleOutputLevel"));

        overlayName = config.getProperty("p2pOverlay");

        // If no user name was given in the command line, either use the name
        // assigned by the central name service (central name assignment in
        // bootstrap mode) or generate one.
        if (userName == null || userName.length() == 0) {
            // The central name service is used only when this peer is itself the bootstrap node
            // and central assignment is on. Otherwise a name is generated from the local port.
            if (config.getBooleanProperty("centralNameAssignment") &&
                config.getBooleanProperty("bootstrapMode")) {
                userName = config.getListener().getUniqueName();
            }
            else {
                userName = AppUtils.generateUniqueUserName( config.getIntProperty("localPort"),
                                                            config.getBooleanProperty("usingSip"));
            }
        }

        // Local endpoint of this peer.
        IPEndpoint localEndpoint = new IPEndpoint(config.getProperty("localIPStr"),
                                                  config.getIntProperty("localPort"),
                                                  TCP_PROTOCOL);

        // overlay parameters
        byte[] data = overlayName.getBytes();
        // The overlay name bytes are passed with their exact length, so a name in a multi-byte
        // encoding counts bytes rather than characters.
        OverlayMessage overlayMessage = new OverlayMessage(data, data.length, (byte) 1, 20, (byte) 0);

        // Endpoint of the bootstrap peer.
        IPEndpoint bootstrapPeerEndpoint = new IPEndpoint(config.getProperty("bootstrapPeerIP"),
                                                          config.getIntProperty("bootstrapPeerPort"),
                                                          TCP_PROTOCOL);
        // Create the peer data to be used in connection initialization.
        Peer peerData = new Peer();
        peerData.setEndpoint(bootstrapPeerEndpoint);

        // Set the local endpoint information to the configuration data.
        config.setEndpoint(localEndpoint);

        // The peer data carries only the bootstrap endpoint. The stack takes the joining target
        // from here.
        config.setPeerData(peerData);

        //// Start the P2P-SIP stack

        IPEndpoint nodeEndpoint = new IPEndpoint(localEndpoint.getAddress(), 5060, "udp");

        peer = new Chord(config, userName, overlayMessage, applicationProxy, nodeEndpoint, 
                        uptime, null);

        // The server port is opened after Chord exists, because listen goes through the node's
        // transport. If this fails, terminate ends the process.
        openServerPort();
        

        System.out.println("Creating user '" + peer.getNode().getSelf().toHexString() +
            "', local server port: " + config.getProperty("localPort") + ".");

        if (userCommandMode) {
                runCommandLoop();
        }
        else {

            // A bootstrap node is the first member of the overlay, so it skips the join and starts
            // lookups at once.
            if (!config.getBooleanProperty("bootstrapMode")) {
                // Send the JOIN request
                peer.join();
            }
            else {
                // Start generating look-ups as a bootstrap node immediately
                generateLookups();
            }

            if (config.getBooleanProperty("bootstrapMode")) {
                // In bootstrap mode, wait for the user to quit.
                while (true) {
                    System.out.println("Press 'q' to quit.");

                    // The loop repeats until the input is q, in any case. Other input reprints the
                    // prompt.
                    if ((AppUtils.readLine(stdinReader)).equalsIgnoreCase("q")) {
                        // Measure the peer's uptime, if this has not been done already.
                        if (uptime.getMeasuredUptime() < 0) {
                            long lifeTimeUntilClosing = peer.getNode().getStartTime();
                            long stoppingTime = new Date().getTime();
                            // Uptime is the current wall-clock time minus the node start time, in
                            // milliseconds. With a start of 1000 and a current time of 61000, the
                            // uptime is 60000.
                            stoppingTime -= lifeTimeUntilClosing;

                            uptime.setMeasuredUptime((int) stoppingTime);
                        }

                        peer.stop();

                        // Make sure the logging frame work is closed before
                        // JVM is closed, in order to write all the logs to the
                        // log file
                        Logger.getInstance().close();

                        System.exit(0);
                    }
                }
            }
        }
}

    /**
     * Runs the user command loop.
     */
    public void runCommandLoop() {
        int action;
        boolean running = true;

        while (running) {
            printMenu();
            // Each menu choice starts its own worker thread, so the loop returns to the menu
            // before that operation ends.
            action = AppUtils.readInt(stdinReader);

            switch (action) {
                case JOIN_ACTION :
                    // Joining is refused on the bootstrap node, which already forms the overlay.
                    if (config.getBooleanProperty("bootstrapMode")) {
                         System.out.println("The bootstrap peer cannot perform a join operation.");
                    } else {
                        JoinWorker joiner = new JoinWorker(this);
                        joiner.start();
                    }

                    break;

                case LOOKUP_ACTION:
                    System.out.println("Give the Unhashed-ID that should be searched:");
                    // The ID is stored in a static field before the worker starts, so the worker
                    // can read the value just entered.
                    unhashedId = AppUtils.readLine(stdinReader);
                    LookupWorker lookupWorker = new LookupWorker(this);
                    lookupWorker.start();

                    break;

                case LEAVE_ACTION:
                    LeaveWorker worker = new LeaveWorker(this);
                    worker.start();

                    break;

                case EXIT_ACTION:
                    // Measure the peer's uptime
                    if (uptime.getMeasuredUptime() < 0) {
                        long lifeTimeUntilClosing = peer.getNode().getStartTime();
                        long stoppingTime = new Date().getTime();
                        // Uptime is the current wall-clock time minus the node start time, in
                        // milliseconds. With a start of 1000 and a current time of 61000, the
                        // uptime is 60000.
                        stoppingTime -= lifeTimeUntilClosing;

                        uptime.setMeasuredUptime((int) stoppingTime);
                    }

                    peer.stop();

                    // Make sure the logging frame work is closed before
                    // JVM is closed, in order to write all the logs to the
                    // log file
                    Logger.getInstance().close();

                    running = false;
                    // System.exit does not return, so the running flag and the break are never
                    // used after this point.
                    System.exit(0);
                    break;

                default:
                    System.out.println("Unknown action!");
            }
        }
    }

    /**
     * Starts listening for incoming events on the local server port.
     * This port is used to handle incoming requests from other peers.
     */
    public void openServerPort() {
        try {
            peer.getNode().getTransport().listen(peer.getLocalAddress(),
                                                 config.getIntProperty("localPort"),
                                                 TCP_PROTOCOL);
        } catch (Exception e) {
            System.out.println("P2pSipMidlet.openServerPort( ): An exception was caught:");
            e.printStackTrace();
            // Without a listening port the peer cannot take requests from other peers, so the
            // process is ended.
            terminate();
        }
    }


    /**
     * Prints the menu.
     *
     */
    public void printMenu() {
        System.out.println("Available actions: ");
        System.out.println("  1. Join");
        System.out.println("  2. Lookup object");
        System.out.println("  3. Leave");
        System.out.println("  4. Exit");
    }

    /**
     * Prints the available network interfaces.
     */
    public static void printNetworkInterfaces() {
        try {
            Enumeration enm = NetworkInterface.getNetworkInterfaces();
            int count = 1;

            while (enm.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) enm.nextElement();
                System.out.println("Interface " + count + ": " + ni.getName());
                count++;

                Enumeration ips = ni.getInetAddresses();

                while (ips.hasMoreElements()) {
                    InetAddress current = (InetAddress) ips.nextElement();
                    System.out.println(current.getHostAddress());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes the command line parameters.
     *
     */
    private void processCommandLineParameters(String[] args) {
        System.out.println("\nP2pSipMidlet.processCommandLineParameters( ): Processing command line parameters:\n");

        String value = CommandLineParser.getArgumentValue("-bootstrapMode", args);

        if (value != null) {
            boolean bootstrapMode = CommandLineParser.parseBoolean(value);
            System.out.println("Bootstrap mode was set to: " + bootstrapMode);
            config.setBooleanProperty("bootstrapMode", bootstrapMode);
        }
        else {
            System.out.println("No bootstrap mode specified in command line parameters, so bootstrap mode: " +
                                config.getBooleanProperty("bootstrapMode"));
        }

        int port = CommandLineParser.getIntArgument("-port", args);

        // A negative value means that no port was given.
        if (port >= 0) {
            System.out.println("Local server port was set to: " + port);
            config.setIntProperty("localPort", port);
        }
        else {
            System.out.println("No port specified in command line parameters, using value: " +
                                config.getProperty("localPort"));
        }

        // -1 here means neither the config file nor the command line supplied a port, and the peer
        // cannot listen without one.
        if (config.getIntProperty("localPort") == -1 ) {
            System.out.println("P2pSipMidlet.processCommandLineParameters( ): ERROR: No port specified.");
            System.exit(0);
        }

        String userParameterValue = CommandLineParser.getArgumentValue("-user", args);

        // If no user name is given, one will be generated in the constructor.
        if (userParameterValue != null) {
            // A user name given here is kept as is. The constructor only generates a name when
            // this is still null or empty.
            userName = userParameterValue;
            System.out.println("User name was set to: " + userName);
        }
        else {
            System.out.println("No user name specified in command line parameters. User name: " + userName);
        }

        value = CommandLineParser.getArgumentValue("-userCommandMode", args);

        if (value != null) {
            userCommandMode = CommandLineParser.parseBoolean(value);
            System.out.println("User command mode was set to: " + userCommandMode);
        }
        else {
            System.out.println("No user command mode specified in command line parameters, using mode: " +
                                userCommandMode);
        }

        value = CommandLineParser.getArgumentValue("-bootstrapPeerIP", args);

        if (value != null) {
            System.out.println("Bootstrap peer's IP address: " + value);
            config.setProperty("bootstrapPeerIP", value);
        }

        int bsPort = CommandLineParser.getIntArgument("-bootstrapPeerPort", args);

        if (bsPort >= 0) {
            System.out.println("Bootstrap peer's port: " + bsPort);
            config.setIntProperty("bootstrapPeerPort", bsPort);
        }
    }

    /**
     * Processes the arguments given via a command line or via a configuration file.
     * Also note, that the command line parameters have a priority higher
     * than the values in  configuration file.
     *
     * @param args array of arguments
     */
    public void processArguments(String[] args) {
        // Without arguments there is nothing to configure, so the process exits at once.
        if (args.length == 0) {
            System.out.println("P2pSipMidlet.processArguments( ): ERROR: No arguments specified!");
            System.out.println("Example: P2pSipMidlet -cfgFile filename -port 1234 -bootstrapMode yes " +
                                "-user alice -userCommandMode yes -bootstrapPeerIP 127.0.0.1 -bootsrapPeerPort 4321");

            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("-cfgFile")) {
            // The config file name must directly follow -cfgFile as the second argument. If
            // nothing follows, indexing args[1] throws.
            String configFileName = args[1]; // -cfgFile 'configFileName'

            try {
                // Read the config file
                AppUtils.readConfigFile(configFileName, config, false);
            } catch (Exception e) {
                System.out.println("ERROR while reading the config file:");
                e.printStackTrace();

                System.exit(0);
            }

            // Check if there are some configuration parameters given
            // in the command line. These parameters have higher priority
            // and overwrite the values in configuration file.
            processCommandLineParameters(args);
        }
        else {
            // No config file location was specified => use the values given in command line
            processCommandLineParameters(args);

            System.out.println("P2pSipMidlet.processArguments( ): The local loopback address " +
                                "will be used as this Peer's IP address.");

            // Without a config file, the local address is always the loopback address, whatever
            // the command line says.
            config.setProperty("localIPStr", LOOPBACK_ADDRESS);

            // If bootstrap peer information was not set through command line arguments, use the default.
            if (config.getProperty("bootstrapPeerIP") == null) {
                System.out.println("P2pSipMidlet.processArguments( ): Using default bootstrap peer address: " +
                                LOOPBACK_ADDRESS + ":" + DEFAULT_BOOTSTRAP_PORT);

                config.setProperty("bootstrapPeerIP", LOOPBACK_ADDRESS);
                if (CommandLineParser.getIntArgument("-bootstrapPeerPort", args) < 0)
                    config.setIntProperty("bootstrapPeerPort", DEFAULT_BOOTSTRAP_PORT);
            }
        }
    }

    /**
     * The main method.
     *
     * @param args Program arguments
     */
    public static void main(String[] args) {
        // The reader must exist before the constructor runs, because the constructor may block on
        // standard input.
        stdinReader = new BufferedReader(new InputStreamReader(System.in));

        new P2pSipMidlet(args);
    }

    /**
     * Log a message.
     *
     * @param message The message to print
     */
    public synchronized void logMessage(final String message) {
        System.out.println(message);
    }

    /**
     * Handles an event by its type.
     *
     * @param event The event
     */
    public synchronized void logEvent(ClientEvent event) {
        eventOccurred(event.getEventType());
    }

    /**
     * Determines what to do when some event has occurred.
     *
     * @param eventType
     */
    public synchronized void eventOccurred(final int eventType) {
        switch (eventType) {

        // Only in automatic mode does a completed join drive the random lookup and leave timers.
        // In command mode the user starts each action from the menu.
        case 0:
            logMessage("Join done");

            if (!userCommandMode) {
                // Start generating look-ups
                generateLookups();

                // Activate leave timer
                scheduleLeave();
            }

            break;

        case 2:
            // Do a termination of the peer's operation
            logMessage("ERROR: Join failed due to transaction timeout. Terminating.");
            // terminate always ends in System.exit, so control never reaches the next case label.
            terminate();

        case 3:
            // Do a termination of the peer's operation
            logMessage("ERROR: Join failed due to error response. Terminating.");
            terminate();

        case 4:
            // Do a termination of the peer's operation
            logMessage("ERROR: Query failed due to send error. Terminating.");
            terminate();

        case 5:
            // Do a termination of the peer's operation
            logMessage("ERROR: Query timed out. Terminating.");
            terminate();

        case 16:
            System.out.println("P2pSipMidlet.eventOccurred( ): Chord has terminated." );

            // Cancel the leave supervision timer.
            if (leaveSupervisionTask != null) {
                // Chord ended on its own, so the supervision timer is cancelled. This keeps it
                // from firing during shutdown.
                leaveSupervisionTask.cancel();
            }

            terminate();

            break;

        default:
            System.out.println("P2pSipMidlet.eventOccurred( ): " +
                                "An unknown event type: " + eventType);
        }
    }

    /**
     * Launched when look-up result is found.
     *
     * @param result The result for which the event is reported.
     */
    public synchronized void onLookupResult(final MessageInfo result) {
    }

    /**
     * Terminate the instance and stop its activities.
     */
    final void terminate() {
        // Measure the peer's uptime
        if (uptime.getMeasuredUptime() < 0) {
            long lifeTimeUntilClosing = peer.getNode().getStartTime();
            long stoppingTime = new Date().getTime();
            // Uptime is the current wall-clock time minus the node start time, in milliseconds.
            // With a start of 1000 and a current time of 61000, the uptime is 60000.
            stoppingTime -= lifeTimeUntilClosing;

            // The long difference is narrowed to int, so only spans up to Integer.MAX_VALUE ms
            // (about 24.8 days) keep their value.
            uptime.setMeasuredUptime((int) stoppingTime);
        }

        try {
            peer.getNode().getTransport().getSharedHandle();
        } catch (Exception e) {
            logger.logMessage("P2pSipMidlet.terminate( ): WARNING: An exception was caught: " + e.toString(), 2);
            e.printStackTrace();
        }

        // The peer is stopped before the logger is closed, so messages produced while stopping
        // still reach the log.
        peer.stop();

        // Make sure the logging frame work is closed before JVM is closed,
        // in order to write all the logs to the log file
        Logger.getInstance().close();

        System.out.println("Exiting from the application.");

        // This exit ends the process from any thread that calls terminate, including timer and
        // worker threads.
        System.exit(0);
    }

    /**
     * Generates lookup events with configured intervals to random IDs
     *
     */
    public void generateLookups() {
        lookupTask = new GenerateLookupsTask(this);

        Random gen = new Random();

        int max = config.getIntProperty("maxLookupInterval");
        int min = config.getIntProperty("minLookupInterval");
        int delta = (max - min);

        // nextInt requires a positive bound, so maxLookupInterval must be greater than
        // minLookupInterval. The result lies in [min, max - 1] seconds; with min 10 and max 30 it
        // is 10 to 29 seconds.
        int lookupInterval = min + gen.nextInt(delta);

        // The timer takes milliseconds, so 10 to 29 seconds becomes 10000 to 29000 ms.
        lookupInterval *= 1000;         // to ms

        new com.ericsson.p2psip.timer.TimerFacade().schedule(lookupTask, lookupInterval);

        logger.logMessage("P2pSipMidlet.generateLookups( ): Next lookup will be performed in " +
                           lookupInterval + " ms.", 5);

        logMessage("Next lookup will be performed in " + lookupInterval + " ms.");
    }

    /**
     * Initiates the peer leave operation forcefully.
     */
    public void leaveOverlay() {
        try {

            // Cancel the lookup generation
            if (lookupTask != null) {
                // Lookups are stopped first so that no new lookup is scheduled while the leave is
                // in progress.
                lookupTask.cancel();
            }

            // Start leave timer to terminate peer in supervised manner.
            startLeaveSupervision();

            // Start leave operation
            LeaveWorker worker = new LeaveWorker(this);
            worker.start();

        } catch (Exception e) {
            logger.logMessage("P2pSipMidlet.leaveOverlay( ): ERROR: An exception was caught: "
                              + e.toString(), 1);

            e.printStackTrace();
        }
    }

    /**
     * Schedules a timer to generate a leave from the overlay.
     */
    public void scheduleLeave() {
        leaveTask = new LeaveOverlayTask(this);

        Random gen = new Random();

        int max = config.getIntProperty("maxUptime");
        int min = config.getIntProperty("minUptime");
        int delta = (max - min);

        // As with the lookup interval, maxUptime must exceed minUptime or nextInt rejects the
        // bound. The leave comes after min to max - 1 seconds.
        int leaveTime = min + gen.nextInt(delta);

        // The timer takes milliseconds, so an uptime of 60 seconds schedules the leave after 60000
        // ms.
        leaveTime *= 1000;          // to ms

        new com.ericsson.p2psip.timer.TimerFacade().schedule(leaveTask, leaveTime);

        logger.logMessage("P2pSipMidlet.leaveOverlay( ): Leave will be performed after "
                           + leaveTime + " ms.", 5);

        logMessage("Leave will be performed after " + leaveTime + " ms.");
    }

    /**
     * Starts the leave supervision timer.
     */
    public void startLeaveSupervision() {
        leaveSupervisionTask = new LeaveSupervisionTask(this);

        // The leaveSupervisionTimer setting is in seconds; a value of 5 gives 5000 ms.
        int delta = 1000 * config.getIntProperty("leaveSupervisionTimer");

        new com.ericsson.p2psip.timer.TimerFacade().schedule(leaveSupervisionTask, delta);

        logger.logMessage("P2pSipMidlet.leaveSupervision(): Leave supervision timer (" + delta +
                          " ms) was started.", 5);

        logMessage("Leave supervision timer (" + delta + " ms) was started.");
    }

    } // End P2pSipMidlet
