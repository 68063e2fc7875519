/*
 * Runs one peer that joins a Chord-based P2P overlay and sends SIP requests over it. main only
 * creates the console reader; the constructor parses arguments, completes and validates the
 * config, starts the P2P engine and then the SIP server and client, and picks a mode: a numbered
 * menu, a bootstrap run that generates lookups until 'q', or a joining peer whose register()
 * schedules calls or lookups and a leave timer. Requests go out synchronously through
 * sendSipMessage, or asynchronously via pendingRequests, the lookup callback and an optional ICE
 * connection, ending on a worker thread. terminate() closes everything and exits.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipDialog;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.SipTransactionID;
import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.parser.SipParser;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.mediaproxy.MediaHandler;
import com.ericsson.mediaproxy.SDPHandler;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.ChordConstants;
import com.ericsson.p2psip.measurement.FullMeasurementData;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.ice.IAppAttachCallbackReceiver;
import com.ericsson.p2psip.ice.IIncomingAppAttachHandler;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.ConfigUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.ExpRand;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.PeerSocket;
import com.ericsson.p2psip.util.ICallbackReceiver;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.ResourceRecordTable;
import com.ericsson.p2psip.util.StringUtils;
import com.ericsson.p2psip.util.UserNameGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

/**
 * The main class for SIP over P2P application.
 *
 */
public class JIAMMidlet implements SipExceptionHandler, MIDlet,
    IAppAttachCallbackReceiver, IIncomingAppAttachHandler, ICallbackReceiver {
    SipSession sipRequestFactory;
    SipDialog sipListener;
    /**
     * Set true after a successful P2P join in register(), or from the start in bootstrap mode; the
     * menu uses it to allow or refuse the register, message and de-register choices.
     */
    boolean registered;
    /**
     * Set by sendSipMessage just before each send attempt, so it is true even when that send then
     * fails.
     */
    boolean messageSent;
    private static final int STATE_ONE = 1;
    private static final int STATE_TWO = 2;
    private static final int STATE_THREE = 3;
    /**
     * Number of 'j' characters appended after the timestamp and ';' in each ping message, so every
     * ping carries 500 padding bytes on top of the timestamp.
     */
    private static final int PING_PADDING_COUNT = 500;
    /**
     * Static, so shared by every instance; the constructor overwrites it, together with
     * bogusLookupMode, from the useBogusRecordLookups property.
     */
    static boolean bogusRecordsEnabled = true;
    private final static boolean debugTracing = false;
    final static private boolean verboseLogging = false;
    ConfigData config;
    /**
     * Static reader over standard input, created in main before the constructor runs, because the
     * constructor may read menu choices, the quit key or message text from it.
     */
    private static BufferedReader consoleInput;
    /* Constants */
    public static final String LOOPBACK_ADDRESS = "127.0.0.1";
    /**
     * Used with LOOPBACK_ADDRESS as the bootstrap peer when no -cfgFile is given and no bootstrap
     * IP was set on the command line.
     */
    public static final int DEFAULT_BOOTSTRAP_PORT = 7080;

    /* Program data */
    private String userAor = null; // The application lets the user provide
    // the user name (SIP AOR) for login purposes.
    // In case user does not give a name, a
    // default name will be generated later.

    private boolean userCommandMode;


    // Time when the registration was started.
    long registerTimeMillis = 0;


    int counter;
    /**
     * Built in the constructor whenever user command mode is off; checkForBogusRecords later
     * counts how many of these records are still present in the local resource table.
     */
    Vector bogusRecords; // The artificial bogus records that are created for
    // measurement purpose

    private static boolean bogusLookupMode = true;

    /**
     * Mirrors the bootstrapMode config property once the constructor has checked it; in this mode
     * createBogusRecords also stores its records locally, and sendSipMessage logs the uptime since
     * registerTimeMillis.
     */
    private boolean bootstrapMode;
    long joinStartMillis; // Time when P2P join was started.
    long lookupStartMillis; // Time when P2P lookup was started.
    P2pSipLogger logger = P2pSipLogger.getInstance();
    P2PEngine p2pEngine;
    /**
     * Shared measurement sink: sendSipMessage feeds the RTT average and call counters,
     * handleLookupFailure adds failure counters, register() stores the ping RTT, and P2PEngine
     * receives the same object in initialize.
     */
    MeasurementData statistics; // local measurements
    UasHandler sipServer; // The SIP server part of the application
    UacHandler sipClient; // The SIP client part of the application
    /**
     * Holds SIP requests waiting for an overlay lookup or ICE setup, stored by sendRequestAsync
     * under the transaction ID value; both receiveCallback variants fetch by key and remove the
     * entry when they finish.
     */
    private PendingRequestTable pendingRequests;
    SDPHandler sessionRegistry;
    MediaHandler dialogTable;
    /**
     * Replaced on each call to generateLookups or generateBogusLookups; leaveProcedure cancels
     * whichever task it holds at that moment.
     */
    ScheduledTask lookupTimer; // Event generator for lookups
    ScheduledTask leaveTimer; // Event generator for Leave procedure
    ScheduledTask leaveSupervisionTimer; // For forcing a Leave if something
                                         // goes wrong.
    ScheduledTask callTimer; // Generates calls

    /**
     * Creates a new instance of JIAMMidlet
     * @param args program arguments
     */
    public JIAMMidlet(String args[]) {

        this.counter = 0;
        this.messageSent = false;
        this.registered = false;

        // Configuration receives this object before anything else; initConfig later writes the
        // AOR, SIP ports and SIP timers into it.
        Configuration.init(this);

        // Starts empty; processArguments fills it from the config file and the command line, and
        // initConfig completes it before validation.
        config = new ConfigData();
        this.bootstrapMode = false;

        this.joinStartMillis = -1;
        this.lookupStartMillis = -1;

        // Initialize local statistics counter:
        this.statistics = new FullMeasurementData();

        pendingRequests = new PendingRequestTable();
        sessionRegistry = new SDPHandler();
        dialogTable = new MediaHandler();

        // Arguments must be processed before initConfig, which reads SIP_USER_AOR, localPort,
        // transportProtocol and the bootstrap peer address that argument parsing sets.
        processArguments(args);

        // Set all desired configuration parameters before calling
        // P2PEngine.initialize( ):

        initConfig();

        // Validation runs on the completed configuration; an invalid one ends the process before
        // any network setup starts.
        if (!config.validate()) {

            System.out.println("ERROR: Exiting due to invalid config settings.");
            // Exit status is 0 here as at every other System.exit call in this class, error or
            // not.
            System.exit(0);
        }

        /* Initialize the P2P part of the application */

        try {

            this.p2pEngine = new P2PEngine(config);
            // initialize receives the local P2P port, the bootstrap flag, the AOR chosen by
            // initConfig and the shared statistics object; every later getDht() call in this class
            // relies on this having succeeded.
            this.p2pEngine.initialize(this, config.getIntProperty("localPort"), config.getBooleanProperty("bootstrapMode"), this.userAor, this.statistics, null, false, null);
            String hostName = getLocalHostName();
            System.out.println("HOSTNAME: " + hostName);
            // The host name is handed to the crawler handler; getLocalHostName yields 'unknown'
            // rather than failing when the host cannot be resolved.
            this.p2pEngine.getDht().getData().getCrawlerHandler().setHostname(hostName);


        } catch (Exception ex) {

            // Any failure during engine setup or the host-name step ends the process, so no later
            // code runs against a partly built engine.
            System.out
                .println("Constructor of JIAMMidlet caught an exception when calling P2PEngine.initialize( ): "
                + ex.toString());
            ex.printStackTrace();
            System.exit(0);

        }

        /* Initialize the SIP part of the application */

        try {

            // The SIP server and client are created only after the P2P engine exists; a
            // SipException from either ends the process.
            sipServer = new UasHandler(this, this);

            sipClient = new UacHandler(this, this);

        } catch (SipException ex) {

            System.out
                .println("Constructor of JIAMMidlet caught an exception: "
                + ex.toString());
            ex.printStackTrace();
            System.exit(0);

        }

        // A bootstrap peer never goes through register(), so it is marked registered here.
        if (config.getBooleanProperty("bootstrapMode")) {
            // Just in case:
            this.bootstrapMode = true;
            this.registered = true;
        }

        // Both static mode flags always follow the same property, so bogus records and bogus
        // lookups are switched on or off together.
        if (config.getBooleanProperty("useBogusRecordLookups")) {

            bogusRecordsEnabled = true;
            bogusLookupMode = true;

        } else {

            bogusRecordsEnabled = false;
            bogusLookupMode = false;
        }

        // Three start modes: the interactive menu, a bootstrap run that only serves and generates
        // lookups until 'q', and a normal peer that joins through register().
        if (config.getBooleanProperty("userCommandMode")) {

            this.processUserCommands();

        } else {

            // Built for both bootstrap and normal peers; only in bootstrap mode are the records
            // also inserted into the local resource table.
            this.bogusRecords = this.createBogusRecords();

            if (this.bootstrapMode) {
                // Bootstrap uptime is counted from this moment; sendSipMessage subtracts it when
                // logging in bootstrap mode.
                this.registerTimeMillis = (new Date()).getTime();
                // Which lookup generator runs follows useBogusRecordLookups.
                if (bogusLookupMode) {
                    this.generateBogusLookups();
                } else {
                    this.generateLookups();
                }
                // Blocks the constructor thread while the scheduled lookup tasks keep running;
                // only the input q, in either case, leaves the loop and any other line repeats the
                // prompt.
                while (true) {
                    System.out.println("Press 'q' to quit.");
                    String s = AppUtils.readLine(consoleInput);
                    if (s.equalsIgnoreCase("q")) {
                        break;
                    }
                }
                // Uptime is computed only while it is still negative, the same rule terminate()
                // uses, before the final record check and measurement print.
                if (this.p2pEngine.getDht().getData().getMeasurementData().getUptime() < 0) {
                    ChordUtils.calculateUptime(
                        this.p2pEngine.getDht().getData());
                }
                // Reports how many of the ten fixed records are still in the local table just
                // before the process exits.
                checkForBogusRecords(this.bogusRecords);
                this.p2pEngine.getDht().printMeasurementData();
                LogWriter.getInstance().close();
                System.exit(0);
            }

            // Normal peers join here; register() may itself end the process through terminate().
            register();
        }

    } // JIAMMidlet( )

    private Vector createBogusRecords() {
        // Here the records with fixed data are created, which can be used to
        // verify correctness during laboratory tests:

        ResourceRecordTable recordTable = this.p2pEngine.getDht().
            getData().getResourceObjectTable();
        Vector records = new Vector();
        /* 1. */
        IPEndpoint endpoint = new IPEndpoint("255.255.255.255", 255, "udp");
        Peer peer = new Peer(endpoint);
        ContactRecord rec = new ContactRecord("sip:bogus1@p2psip.net",
                                             peer, 0);
        // The records are stored locally only on the bootstrap peer; on other peers the Vector
        // serves only as the list that checkForBogusRecords searches for.
        if (this.bootstrapMode) {
            recordTable.addElement(rec);
        }
        records.addElement(rec);
        /* 2. */
        endpoint = new IPEndpoint("128.128.128.128", 128, "udp");
        peer = new Peer(endpoint);
        rec = new ContactRecord("sip:foo2@overlay.com", peer, 0);
        if (this.bootstrapMode) {
            recordTable.addElement(rec);
        }
        records.addElement(rec);
        /* 3. */
        endpoint = new IPEndpoint("64.64.64.64", 64, "udp");
        peer = new Peer(endpoint);
        rec = new ContactRecord("sip:bar3@network.fi", peer, 0);
        if (this.bootstrapMode) {
            recordTable.addElement(rec);
        }
        records.addElement(rec);
        /* 4. */
        endpoint = new IPEndpoint("32.32.32.32", 32, "udp");
        peer = new Peer(endpoint);
        rec = new ContactRecord("sip:test4@foobar.org", peer, 0);
        if (this.bootstrapMode) {
            recordTable.addElement(rec);
        }
        records.addElement(rec);
        /* 5. */
        endpoint = new IPEndpoint("16.16.16.16", 16, "udp");
        peer = new Peer(endpoint);
        rec = new ContactRecord("sip:invalid5@bogus.se", peer, 0);
        if (this.bootstrapMode) {
            recordTable.addElement(rec);
        }
        records.addElement(rec);
        /* 6. */
        endpoint = new IPEndpoint("8.8.8.8", 8, "udp");
        peer = new Peer(endpoint);
        rec = new ContactRecord("sip:bogus6@overlay.com", peer, 0);
        if (this.bootstrapMode) {
            recordTable.addElement(rec);
        }
        records.addElement(rec);
        /* 7. */
        endpoint = new IPEndpoint("111.111.111.111", 111, "udp");
        peer = new Peer(endpoint);
        rec = new ContactRecord("sip:foo7@network.fi", peer, 0);
        if (this.bootstrapMode) {
            recordTable.addElement(rec);
        }
        records.addElement(rec);
        /* 8. */
        endpoint = new IPEndpoint("222.222.222.222", 222, "udp");
        peer = new Peer(endpoint);
        rec = new ContactRecord("sip:bar8@foobar.org", peer, 0);
        if (this.bootstrapMode) {
            recordTable.addElement(rec);
        }
        records.addElement(rec);
        /* 9. */
        endpoint = new IPEndpoint("123.123.123.123", 123, "udp");
        peer = new Peer(endpoint);
        rec = new ContactRecord("sip:test9@bogus.se", peer, 0);
        if (this.bootstrapMode) {
            recordTable.addElement(rec);
        }
        records.addElement(rec);
        /* 10. */
        endpoint = new IPEndpoint("33.33.33.33", 33, "udp");
        peer = new Peer(endpoint);
        rec = new ContactRecord("sip:invalid10@p2psip.net", peer, 0);
        if (this.bootstrapMode) {
            recordTable.addElement(rec);
        }
        records.addElement(rec);

        return records;

    }


    /**
     * Looks up each record's resource ID in the local table and counts a non-negative index as
     * found, logging the total at level 2, e.g. '7 out of 10'. The cast requires every element to
     * be a ResourceRecord.
     */
    private void checkForBogusRecords(Vector bogusRecords) {
        // This method searches for the bogus records that were inserted in
        // into the system, in order to verify results on a controlled,
        // test lab environment.

        ResourceRecordTable recordTable = this.p2pEngine.getDht().
            getData().getResourceObjectTable();
        int foundRecords = 0;
        for (int i = 0; i < bogusRecords.size(); i++) {
            ResourceRecord rec = (ResourceRecord) bogusRecords.elementAt(i);
            int index = recordTable.indexOf(rec.getResourceID(), this.statistics, 0);
            if (index >= 0) {
                foundRecords++;
            }
        }
        this.logger.logWithoutTimestamp("JIAMMidlet.checkForBogusRecords( ): " +
                               foundRecords + " out of " + bogusRecords.size() +
                               " bogus records were found.", 2);
    }

    /**
     * Completes the configuration after argument parsing: fixes the SIP options, decides the user
     * AOR, copies SIP settings into Configuration, normalizes the transport name and builds the
     * bootstrap Peer. It must run before P2PEngine.initialize, which uses the AOR decided here.
     */
    private void initConfig() {

        ChordConstants logSettings = ChordConstants.getInstance();
        logSettings.setProperty(0, false);
        logSettings.setProperty(1, true);
        logSettings.setProperty(2, false);
        logSettings.setProperty(3, true);
        logSettings.setProperty(4, false);

        // Set all possible configuration options.

        this.config.setProperty("usingSip", true);

        this.config.setProperty("consoleOutputLevel",
                                  2);
        this.config.setProperty("logFile",
                               "p2psipLogfile.txt");

        // Read the user's SIP AOR from the configuration:
        String userAorStr = this.config.getProperty("SIP_USER_AOR");

        try {

            // The configured AOR is parsed as a SIP address and only its URI string is kept; a
            // parse error becomes a RuntimeException that escapes the constructor.
            this.userAor = SipParser.getParser(userAorStr).SipAddress().getURI().toString();

        } catch (ParseException ex) {

            throw new RuntimeException(ex.getMessage());

        }

        // randomUserName discards any configured or command-line AOR so that a generated name is
        // chosen below.
        if (this.config.getBooleanProperty("randomUserName")) {
            this.userAor = null;
        }

        // Because the user may not have given any user name, we use
        // a default:

        this.config.setUserNameGenerator(new UserNameGenerator(this.config));

        if (this.userAor == null || this.userAor.length() == 0) {

            // A bootstrap peer with central name assignment takes the generator's first name;
            // every other peer without an AOR derives a unique name from its local port and the
            // usingSip flag.
            if (this.config.getBooleanProperty("centralNameAssignment") &&
                this.config.getBooleanProperty("bootstrapMode")) {

                this.userAor = this.config.getUserNameGenerator().getFirstName();

            } else {

                this.userAor = AppUtils.generateUniqueUserName(this.config.
                    getIntProperty("localPort"),
                    this.config.getBooleanProperty("usingSip"));

            }
        }

        // The final AOR and both SIP ports are copied into Configuration; register() may overwrite
        // the AOR later with a centrally assigned name.
        Configuration.setProperty("SIP_USER_AOR", this.userAor);
        Configuration.setProperty("sipServerPortPublic",
                             this.config.getProperty("sipServerPortPublic"));
        Configuration.setProperty("sipServerPortLocal",
                             this.config.getProperty("sipServerPortLocal"));
        // SIP retransmission timers T1, T2 and T4, given in milliseconds.
        Configuration.setProperty("sipTimerT1", "500");
        Configuration.setProperty("sipTimerT2", "4000");
        Configuration.setProperty("sipTimerT4", "5000");

        String transport = config.getProperty("transportProtocol");
        String transportProt;

        // The transport name is matched case-insensitively and stored lowercase; any other value,
        // e.g. 'tls', is stored as 'stun'.
        if (transport.equalsIgnoreCase("udp")) {
            transportProt = "udp";
        } else if (transport.equalsIgnoreCase("tcp")) {
            transportProt = "tcp";
        } else {
            transportProt = "stun";
        }

        this.config.updateProperty("transportProtocol",
                                      transportProt);
        String bootstrapPeerIp = config.getProperty("bootstrapPeerIP");
        int bootstrapPeerPort = config.getIntProperty("bootstrapPeerPort");

        // The bootstrap endpoint uses the normalized transport, so a 'UDP' setting yields a 'udp'
        // endpoint.
        IPEndpoint endpoint = new IPEndpoint(bootstrapPeerIp, bootstrapPeerPort,
                                             transportProt);

        Peer bootstrapPeer = new Peer(endpoint);
        this.config.setBootstrapPeer(bootstrapPeer);

    } // initConfig( )


    /**
     * Menu loop: each pass prints the menu and reads an integer; choices 1 to 3 are checked
     * against the registered flag, and any other number prints an error and shows the menu again.
     */
    private void processUserCommands() {
        // The following menu is used if the application was started in the
        // user command mode.
        boolean userExit = false;
        while (! userExit) {
            printMenu();
            int s = AppUtils.readInteger(consoleInput);
            switch (s) {
                case 1:
                    if (! this.registered) {
                        // In user command mode register() skips traffic generation and leave
                        // scheduling and only joins.
                        this.register();
                    } else {
                        System.out.println("JIAMMidlet.processUserCommands(): " +
                        "The user is already registered.");
                    }
                    break;
                case 2:
                    if (this.registered) {
                        // Null arguments make sendInstantMessage prompt for the receiver and the
                        // text on the console.
                        this.sendInstantMessage(null, null);
                    } else {
                        System.out.println("JIAMMidlet.processUserCommands(): " +
                                "The user is not registered.");
                    }
                    break;
                case 3:
                    if (this.registered) {
                        // deRegister ends in terminate(), which exits the process, so this choice
                        // ends the session.
                        this.deRegister();
                    } else {
                        System.out.println("JIAMMidlet.processUserCommands(): " +
                                "The user is not registered.");
                    }
                    break;
                default:
                    System.out.println("Invalid menu choice.");
                    break;
            }
        }
    } // processUserCommands( )

    private void printMenu() {
        System.out.println("Available actions: ");
        System.out.println("  1. Register");
        System.out.println("  2. Send instant message");
        System.out.println("  3. De-register");
    }

    /**
     * Sends one timestamped ping to the configured ping server over a PeerSocket and returns the
     * round-trip time in milliseconds, or -1 when connecting, sending, reading or parsing fails.
     */
    private long measurePingRtt() {

        this.logger.logWithoutTimestamp("Entering method JIAMMidlet.ping( ).",
            5);

        String pingServerIp = this.config.getProperty("pingServerIP");
        int pingServerPort =
            this.config.getIntProperty("pingServerPort");

        // The send time goes into the message itself; computeRttFromReply reads it back from the
        // first field of the reply.
        long startTime = (new Date()).getTime();

        // Compose the message to be sent:
        String message = "" + startTime + ";";

        // Put as many 'j' characters as the desired padding length is:

        for (int i = 0; i < PING_PADDING_COUNT; i++) {

            // The message ends up as the timestamp digits, ';' and 500 padding bytes, e.g. 13 + 1
            // + 500 = 514 characters for a 13-digit millisecond time.
            message += "j";
        }

        String reply = null;

        try {

            System.out.println("Sending a ping to the ping server.");
            PeerSocket socket = new PeerSocket("socket://", pingServerIp,
                                        pingServerPort);

            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();

            os.write(message.getBytes());
            os.flush();

            // availableBytes stays 0 if the server closes without replying; the write to buffer[0]
            // then throws, the catch leaves reply null, and the method returns -1.
            int availableBytes = 0;
            int firstByte = 0;

            // The first read blocks until the server answers; available() then gives the count
            // already buffered, so the reply length is that count plus the byte just read.
            if ((firstByte = is.read()) != -1) {

                availableBytes = is.available() + 1;

                this.logger.logWithoutTimestamp("JIAMMidlet.ping(): Received a PING " +
                        "reply from the ping server. Bytes to read: " + availableBytes
                        + ".", 5);

            }

            // Create a byte array with correct length:

            byte[] buffer = new byte[availableBytes];

            // Store the first byte that was read earlier:

            buffer[0] = (byte) firstByte;

            // Read the rest of data:

            for (int i = 1; i < availableBytes; i++) {

                // The remaining bytes are read one at a time after the first one stored above.
                buffer[i] = (byte)is.read();

            }

            is.close();
            os.close();
            socket.close();

            reply = new String(buffer);

        } catch (Exception ex) {

            System.out.println("JIAMMidlet.ping( ): WARNING: " +
                               "Sending failed due to an exception: " +
                               ex.toString());
            ex.printStackTrace();
        }

        // -1 is the failure value that register() tests for.
        long rtt = -1;

        if (reply != null) {

            rtt = this.computeRttFromReply(reply);

        }
        this.logger.logWithoutTimestamp("Exiting method JIAMMidlet.ping( ).",
            5);
        return rtt;

    } // measurePingRtt( )

    private long computeRttFromReply(String reply) {

        System.out.println("Ping server reply: " + reply);

        Vector tokens = StringUtils.split(reply, ';');

        int numberOfTokens = 3;

        if (tokens == null || tokens.size() < numberOfTokens) {

            System.out.println("Received an invalid reply from the ping server.");
            return -1;

        } else {

            String requesterIP = (String) tokens.elementAt(1);
            String requesterPort = (String) tokens.elementAt(2);

            long requestTime = Long.parseLong((String)tokens.elementAt(0)) ;
            long replyTime = (new Date()).getTime();
            return replyTime - requestTime;
        }
    } // computeRttFromReply( )

    /**
     * Falls back to 'unknown' instead of throwing when the local host cannot be resolved.
     */
    private String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "unknown";
        }
    }

    /**
     * Joins the overlay, optionally after a ping check, and then, unless in user command mode,
     * schedules traffic and the leave. Every failure ends the process through terminate().
     */
    private void register() {

        try {

            // Before proceeding to further action, measure the RTT by sending
            // three pings to the ping server.

            if (this.config.getBooleanProperty("usePingServer")) {

                // Three consecutive pings are averaged with integer division, e.g. 40, 50 and 61
                // ms give 151 / 3 = 50.
                long rtt1 = this.measurePingRtt();
                long rtt2 = this.measurePingRtt();
                long rtt3 = this.measurePingRtt();
                long averageRtt = (rtt1 + rtt2 + rtt3) / 3;


                // Retrieve the maximum allowed RTT value:
                int maxRtt = this.config.getIntProperty("maxPingRtt");

                // terminate() calls System.exit, so neither the comparison below nor the join runs
                // after this branch.
                if (averageRtt < 0) {

                    System.out.println("Ping failed, terminating.");
                    terminate();


                }

                // The average must not exceed maxPingRtt; a value equal to it is still accepted
                // and stored as an int.
                if (averageRtt > maxRtt) {

                    System.out.println("Ping RTT was too large: " + averageRtt
                                + ", so this peer is not allowed to join.");

                    terminate();

                } else {

                    System.out.println("Ping RTT is acceptable: " + averageRtt +
                                       ". This peer is allowed to join.");

                    this.statistics.setPingRTT((int)averageRtt);
                }

            } // if using ping server

            // Execute the P2P Join.

            System.out.println("JIAMMidlet.register(): Registering...");

            // registerTimeMillis is reset right before the join starts.
            this.registerTimeMillis = (new Date()).getTime();

            // The returned event's value is read below as the uptime in milliseconds assigned by
            // the bootstrap peer.
            DHTEvent event = this.p2pEngine.join(null, null);

            System.out.println("JIAMMidlet.register(): P2P Join completed successfully.");

            this.registered = true;

            if (!this.config.getBooleanProperty("userCommandMode")) {

                // With fast start-up, buddy lookups start only when the fast start phase timer
                // value is negative; calls are scheduled in both cases.
                if (this.config.getBooleanProperty("useFastStartUp")) {

                    if (this.p2pEngine.getDht().getData().
                        getFastStartPhaseTimerValue() < 0) {

                        System.out.println("JIAMMidlet.register(): Starting buddy list lookups.");
                        // BuddyLookupWorker runs on its own thread, so register() goes on to
                        // schedule calls without waiting for it.
                        BuddyLookupWorker bl = new BuddyLookupWorker(this);
                        bl.start();

                    } else {

                        System.out.println("JIAMMidlet.register(): This peer participates in " +
                            "fast start-up, so no buddy list lookups will be made.");

                    }

                    this.makeCalls();

                } else {

                  // Generate periodic lookups:

                  this.generateLookups();

                }

                    // The uptime returned by the bootstrap peer decides when
                    // this peer leaves the overlay.

                    int uptimeInMillis = ( (Integer) event.getValue()).intValue();

                    System.out.println("JIAMMidlet.register(): uptime returned by the bootstrap peer: " +
                                       uptimeInMillis + ".");
                    // The leave is scheduled for every peer outside user command mode, whichever
                    // traffic generator was chosen; leaveOverlay treats -1 as a request for a
                    // random uptime from config.
                    this.leaveOverlay(uptimeInMillis);

            } // if not userCommandMode


            // With central name assignment, the name the engine holds after the join replaces the
            // AOR in Configuration.
            if (config.getBooleanProperty("centralNameAssignment")) {

                // Update the JIAMMidlet's local Settings object with the
                // name that was assigned by the central User Name server:

                Configuration.setProperty("SIP_USER_AOR",
                        this.p2pEngine.getDht().getData().
                        getUserData().getUserName());
            }

        } catch (SipException ex) {

            // A SipException is reported through handleException before exiting; any other
            // exception is printed.
            this.handleException(ex);

            terminate();

        } catch (Exception ex) {

            System.out.println("JIAMMidlet.register(): An exception was caught " +
                                ex.toString());

            ex.printStackTrace();

            terminate();
        }
    } // register( )

    /**
     * Builds a MESSAGE with a text/plain body. The request URI gets a 'p2p' parameter with no
     * value, and Content-Length is the byte length of the text in the platform default charset,
     * e.g. 'hi' gives 2; the body uses the same conversion, so length and body agree.
     */
    public SipRequest buildMessageRequest(String uri, String text) throws SipException {

        // Construct the SIP request:

        SipRequest request = SipSession.createInitialRequest(sipClient,
                "MESSAGE", uri);

        URI clientInfo = request.getRequestURI();
        clientInfo.setParameter("p2p", null);

        // Content-Type
        request.setHeader(new ContentTypeHeader("text", "plain"));

        // Content-Length
        ContentLengthHeader clHeader = ((ContentLengthHeader) request.getHeader("Content-Length"));

        final String message = text;

        clHeader.setNumber(message.getBytes().length);

        // Body
        request.setBody(message.getBytes());

        return request;
    }

    /**
     * Same construction as buildMessageRequest but with method INVITE and an application/sdp body;
     * no 'p2p' parameter is added here, sendInvite adds it itself.
     */
    public SipRequest buildInviteRequest(String uri, String text) throws SipException {

        // Construct the SIP request:

        SipRequest request = SipSession.createInitialRequest(sipClient,
                "INVITE", uri);

        // Content-Type
        request.setHeader(new ContentTypeHeader("application", "sdp"));

        // Content-Length
        ContentLengthHeader clHeader = ((ContentLengthHeader) request.getHeader("Content-Length"));

        final String message = text;

        clHeader.setNumber(message.getBytes().length);

        // Body
        request.setBody(message.getBytes());

        return request;
    }

    public void sendInviteToSuccessor(String text) throws SipException {

        Peer place = this.p2pEngine.getDht().getData().getRoutingTable().getSuccessor();

        // Without a successor nothing is sent and only a warning is printed.
        if (place == null) {

          System.out.println("WARNING: Can't send an INVITE to the successor because the successor is NULL.");
          return;

        } else {

          IPEndpoint endpoint = place.getIpEndpoint();

          int sipPort = endpoint.getPort() - 2000;
          String uri = "sip:successor@" + endpoint.getIpAddress() + ":" + sipPort;

          try {

              SipRequest request = buildInviteRequest(uri, text);
              this.sendSipMessage(uri, request, false);

          } catch (SipException se) {

              System.out.println("JIAMMidlet.sendSipInvite( ): An exception was caught: " + se.toString());
              se.printStackTrace();

          }
        }
    }

    /**
     * With a null uri both the receiver and the text are read from the console and any text
     * argument is ignored; otherwise the given values are used. Build failures are printed here,
     * send failures are handled in sendSipMessage.
     */
    public void sendInstantMessage(String uri, String text) {

        if (uri == null) {

            System.out.println("Receiver of the SIP message:");
            uri = AppUtils.readLine(consoleInput);
            System.out.println("Contents of the SIP message:");
            text = AppUtils.readLine(consoleInput);

        }

        try {

            SipRequest request = buildMessageRequest(uri, text);
            // isInvite is false, so a retryable failure is only logged and no call counters
            // change.
            this.sendSipMessage(uri, request, false);

        } catch (SipException se) {

            System.out.println("JIAMMidlet.sendInstantMessage( ): An exception was caught: " + se.toString());
            se.printStackTrace();

        }


    }


    /**
     * Builds an INVITE, marks its request URI with the 'p2p' parameter and sends it synchronously
     * with isInvite true, so success and lookup failures update the call counters.
     */
    public void sendInvite(String uri, String text) {
        
        try {

            SipRequest request = buildInviteRequest(uri, text);

            URI clientInfo = request.getRequestURI();
            clientInfo.setParameter("p2p", null);


            this.sendSipMessage(uri, request, true);

        } catch (SipException se) {

            System.out.println("JIAMMidlet.sendSipInvite( ): An exception was caught: " + se.toString());
            se.printStackTrace();

        }
    }


    /**
     * Asynchronous path: the request is stored under its transaction ID value before the resolver
     * thread starts, and the caller returns at once. The resolver receives the ID and the request
     * URI; the lookup result comes back through receiveCallback(LookupResult).
     */
    public void sendRequestAsync(String resolver, SipRequest request) {
        URI clientInfo = request.getRequestURI();

        SipTransactionID tid = new SipTransactionID(request);

        this.pendingRequests.storeRequest(tid.getValue(), request);

        UriResolverWorker rw = new UriResolverWorker(this, tid, clientInfo);
        rw.start();
    }

    
    /**
     * Sends the request synchronously and records the RTT under stat 28. For an INVITE that
     * succeeds, error counter 6 is also incremented. Retryable failures count as lookup failures;
     * other failures go to handleException().
     */
    public void sendSipMessage(String uri, SipRequest request, boolean isInvite) {

        /* Send the request (synchronous):  */

        String method = request.getMethod();

        try {

            // In bootstrap mode the log line also shows whole seconds since registerTimeMillis,
            // e.g. 125400 ms prints as 125s.
            if (this.bootstrapMode) {

                long currentTime = (new Date()).getTime();
                long uptimeMillis = currentTime - this.registerTimeMillis;
                System.out.println("JIAMMidlet.sendSipMessage(): Sending a SIP " + method +
                                   " to " + uri + ", uptime: " + (int)(uptimeMillis/1000) + "s.");

            } else {

               System.out.println("JIAMMidlet.sendSipMessage(): Sending a SIP " + method
                                   + " to " + uri + ".");
            }

            // Set before sending, so a failed attempt also counts.
            this.messageSent = true;

            long startTime = (new Date()).getTime();

            request.send(); // throws SipException

            // Elapsed time of the blocking send() call, truncated to int when added to the
            // average.
            long roundTripTime = (new Date()).getTime() - startTime;
            
            this.statistics.updateAverage(28, (int)roundTripTime);


            if (isInvite) {

                this.statistics.incrementCallResultCounters(6);

            }

        } catch (SipException ex) {


            // Retryable exceptions are treated as lookup failures; only for an INVITE is the cause
            // classified into call result counters.
            if (ex.isRetryable()) {
                System.out.println("JIAMMidlet.sendSipMessage(): P2P Lookup failed: " + ex.toString());
                this.logger.logWithoutTimestamp("JIAMMidlet.sendSipMessage(): WARNING: " +
                                       "P2P Lookup failed: " + ex.toString(), 2);
                if (isInvite) {
                    handleLookupFailure(ex);
                }
            } else {
                handleException(ex);
            }

        } catch (Exception e) {

            // Non-SIP exceptions are printed and logged at level 2 but leave the counters
            // untouched.
            System.out.println("JIAMMidlet.sendSipMessage(): An exception was caught: " +
                                e.toString());
            this.logger.logWithoutTimestamp("JIAMMidlet.sendSipMessage(): WARNING: " +
                           "An exception was caught: " + e.toString(), 2);
            e.printStackTrace();

        } // try / catch


    } // sendSipMessage( )


    /**
     * Classifies a failed INVITE lookup into call result counters by the response type, then
     * increments counter 5 in every case. Example: type 9 carrying a LookupResult with code 404
     * increments counters 1 and 5; code -1 increments only 5; a null response also increments only
     * 5.
     */
    private void handleLookupFailure(SipException ex) {
        
        if (ex.getResponse() != null) {

            switch (ex.getResponse().getType()) {

                case 7:

                    this.statistics.incrementCallResultCounters(0);
                    break;

                case 8:

                    this.statistics.incrementCallResultCounters(2);
                    break;

                case 9:

                    // Read the number of lookup attempts from the
                    // MessageInfo:

                    LookupResult mInfo = (LookupResult)ex.getResponse().getValue();

                    // A type 9 response without a LookupResult value adds nothing here besides
                    // counter 5.
                    if (mInfo != null) {

                        switch (mInfo.getResponseCode()) {

                            case -1:

                                // Here we don't have to record anything.

                                break;

                            case 404:

                                this.statistics.incrementCallResultCounters(1);
                                break;

                            default:

                                this.statistics.incrementCallResultCounters(3);
                                break;

                        } // switch

                    } // if

                    break;

                // Type 11 shares counter 1 with a type 9 lookup that returned 404.
                case 11:

                    this.statistics.incrementCallResultCounters(1);
                    break;

                default:
                    this.statistics.incrementCallResultCounters(4);
                    break;

            } // switch


        } // if

        // Counted for every failure, with or without a response.
        this.statistics.incrementCallResultCounters(5);

    } // handleLookupFailure( )

    /**
     * Terminates the P2P engine and then the application; every path, including failures, ends in
     * terminate(), which exits the process.
     */
    public void deRegister() {

        try {

            System.out.println("De-registering...");
            this.p2pEngine.terminate();

        } catch (SipException ex) {

            System.out.println("JIAMMidlet.deRegister( ): ERROR: " +
                               ex.toString());
            ex.printStackTrace();
            this.logger.logWithoutTimestamp("JIAMMidlet.deRegister( ): ERROR: " +
                                   ex.toString(), 2);

            this.terminate(); // Exit and terminate the whole application.

        } catch (Exception e) {

            System.out.println("JIAMMidlet.deRegister(): An exception was caught: " +
                        e.toString());
            e.printStackTrace();
            this.terminate();
        }

        this.logger.logWithoutTimestamp("JIAMMidlet.deRegister( ): P2PEngine " +
                               "was terminated.", 5);

        this.terminate();

    } // deRegister( )

    
    /**
     * JIAMMidlet main method.
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // The reader must exist before the constructor, which may read from it; all program work
        // happens inside the constructor.
        consoleInput = new BufferedReader(new InputStreamReader(System.in));
        new JIAMMidlet(args);
    }


    /**
     * Overrides config values with command-line options. An absent option leaves the existing
     * value: per the checks below, string lookups give null and numeric lookups a negative number.
     */
    private void processCommandLineParameters(String[] args) {

        System.out.println("\nJIAMMidlet.processCommandLineParameters( ): Processing command line parameters:\n");

        // Parameters allowed on the command line:
        // -bootstrapMode [yes|no]
        // -bootstrapPeerIP <ip-address>
        // -bootstrapPeerPort <port>
        // -p2pPort <port>
        // -sipPort <port>
        // -user <user-AOR>
        // -userCommandMode [yes|no]

        // The parameter '-bootstrapMode'
        String bootstrapMode = ConfigUtils.findStringArg("-bootstrapMode", args);

        if (bootstrapMode != null) {

            boolean useBootstrapMode = ConfigUtils.stringContainsValueYes(bootstrapMode);

            System.out.println("Bootstrap mode was set to: " + useBootstrapMode);
            this.config.setProperty("bootstrapMode", useBootstrapMode);

        } else {

            System.out.println("No bootstrap mode specified in command line parameters, so " +
                               "bootstrap mode: " + this.config.getBooleanProperty("bootstrapMode"));
        }

        // The parameter '-p2pPort'
        int p2pPort = ConfigUtils.findIntArg("-p2pPort", args);

        // Zero passes the >= 0 test and is stored as the port.
        if (p2pPort >= 0) {

            System.out.println("Local server port was set to: " + p2pPort);
            this.config.setProperty("localPort", p2pPort);

        } else {

            System.out.println("No port specified in command line parameters, using value: " +
                               this.config.getProperty("localPort"));
        }

        // Check that a local port was set.
        if (this.config.getIntProperty("localPort") == -1) {

            // Checked after the override, so a port from either the config file or -p2pPort
            // satisfies it; a value of -1 ends the process.
            System.out.println("JIAMMidlet.processCommandLineParameters( ): ERROR: No port specified.");
            System.exit(0);

        }

        // The parameter '-sipPort'
        int sipPort = ConfigUtils.findIntArg("-sipPort", args);

        if (sipPort >= 0) {

            System.out.println("Local SIP server port was set to: " + sipPort);
            // -sipPort sets the public SIP port, which initConfig later copies into Configuration.
            this.config.setProperty("sipServerPortPublic", sipPort);

        } else {

            System.out.println("No port specified in command line parameters, using value: " +
                               this.config.getProperty("sipServerPortPublic"));
        }

        // The parameter '-user'
        String userAor = ConfigUtils.findStringArg("-user", args);

        if (userAor != null) {

            this.userAor = userAor;
            // initConfig() takes the AOR from SIP_USER_AOR, so the argument is stored there too.
            this.config.setProperty("SIP_USER_AOR", userAor);
            System.out.println("User name was set to: " + this.userAor);

        } else {

            System.out.println("No user name specified in command line parameters. " +
                               "User name: " + this.userAor);
        }

        // The parameter '-userCommandMode'
        String userCommandMode = ConfigUtils.findStringArg("-userCommandMode", args);

        if (userCommandMode != null) {

            // The constructor and register() read the config property userCommandMode, so the
            // argument is stored there as well as in the field.
            this.userCommandMode = ConfigUtils.stringContainsValueYes(userCommandMode);
            this.config.setProperty("userCommandMode", this.userCommandMode);

            System.out.println("User command mode was set to: " + this.userCommandMode);

        } else {

            System.out.println("No user command mode specified in command line parameters, " +
                               "using mode: " + this.userCommandMode);
        }

        // The parameter '-bootstrapPeerIP'
        String bootstrapPeerIpStr = ConfigUtils.findStringArg("-bootstrapPeerIP", args);

        if (bootstrapPeerIpStr != null) {

            System.out.println("Bootstrap peer's IP address: " + bootstrapPeerIpStr);
            // The bootstrap IP and port have no fallback here; processArguments supplies loopback
            // defaults when no config file is used.
            this.config.setProperty("bootstrapPeerIP", bootstrapPeerIpStr);

        }

        // The parameter '-bootstrapPeerPort'
        int bootstrapPeerPort = ConfigUtils.findIntArg("-bootstrapPeerPort", args);

        if (bootstrapPeerPort >= 0) {

            System.out.println("Bootstrap peer's port: " + bootstrapPeerPort);
            this.config.setProperty("bootstrapPeerPort", bootstrapPeerPort);

        }


    } // processCommandLineParameters( )


    public void processArguments(String[] args) {

        // Let's read values passed to this application in
        // command line.
        // JIAMMidlet
        // Command line parameters:
        //   -cfgFile <filename>
        //   -p2pPort <port>
        //   -sipPort <port>
        //   -bootstrapMode [yes, no]
        //   -user <user-AOR>
        //   -userCommandMode [yes,no]
        //   -bootstrapPeerIP <ipAddress>
        //   -bootstrapPeerPort <port>

        if (args.length == 0) {

            // Without arguments the process prints an example command line and exits.
            System.out.println("JIAMMidlet.processArguments( ): ERROR: No arguments specified!");
            System.out.println("Example: JIAMMidlet -cfgFile filename -p2pPort 7080 -sipPort 5060 " +
                               "-bootstrapMode yes -user sip:alice@p2psip.net " +
                               "-userCommandMode yes -bootstrapPeerIP 127.0.0.1 " +
                               "-bootsrapPeerPort 7080");
            System.exit(0);

        }

        // -cfgFile is recognised only as the first argument, with args[1] as the file name;
        // command-line parsing runs in both branches, after the file when one is given.
        if (args[0].equalsIgnoreCase("-cfgFile")) {

            // The '-cfgFile' option was present in the command line, so it
            // creates this Peer's initial configuration:

            String cfgFileStr = args[1];

            try {

                AppUtils.readConfigFile(cfgFileStr, this.config, false);

            } catch (Exception ex) {

                System.out.println("ERROR while reading the config file:");
                ex.printStackTrace();
                System.exit(0);

            }

            // After reading the initial configuration, override any possible
            // values with values specified in the command line parameters:

            this.processCommandLineParameters(args);

        } else {

            // The parameter '-cfgFile' was not present.
            this.processCommandLineParameters(args);

            System.out.println("JIAMMidlet.processArguments( ): The local loopback " +
                               "address will be used as this Peer's IP address.");

            // Without a config file the peer always uses the loopback address as its IP.
            this.config.setProperty("localIPStr", LOOPBACK_ADDRESS);

            // Perform other modifications specific to cases where the '-cfgFile'
            // option is not used:

            if (this.config.getProperty("bootstrapPeerIP") == null) {

                // When no bootstrap IP was set, both IP and port are replaced, so a
                // -bootstrapPeerPort given alone is overwritten by 7080.
                System.out.println("JIAMMidlet.processArguments( ): Using default bootstrap peer address: " +
                                   LOOPBACK_ADDRESS + ":" + DEFAULT_BOOTSTRAP_PORT);
                this.config.setProperty("bootstrapPeerIP", LOOPBACK_ADDRESS);
                this.config.setProperty("bootstrapPeerPort", DEFAULT_BOOTSTRAP_PORT);

            }

        }

    } // processArguments( )

    /**
     * Shuts down in a fixed order: computes uptime if still negative, closes P2P connections, then
     * the SIP client and server, prints measurements, closes the log writer and exits with status
     * 0, so it never returns to its caller. A failure while closing is logged, the remaining
     * closes in that try block are skipped, and measurements are still printed.
     */
    final void terminate( ) {

        this.logger.logWithoutTimestamp("Entering method JIAMMidlet.terminate().", 5);

        if (this.statistics.getUptime() < 0) {

            ChordUtils.calculateUptime(

                this.p2pEngine.getDht().getData());

        }

        // Close all connections:

        try {

            this.logger.logWithoutTimestamp("JIAMMidlet.terminate(): Closing all P2PP connections.", 5);
            this.p2pEngine.getDht().getData().getConnectionManager().closeAllConnections();

            this.logger.logWithoutTimestamp("JIAMMidlet.terminate(): Closing SIP UAC.", 5);
            this.sipClient.close();

            this.logger.logWithoutTimestamp("JIAMMidlet.terminate(): Closing SIP UAS.", 5);
            this.sipServer.close();


        } catch (Exception ex) {

            this.logger.logWithoutTimestamp("JIAMMidlet.terminate( ): WARNING: An " +
                                   "exception was caught: " + ex.toString(), 2);
            ex.printStackTrace();

        }

        this.logger.logWithoutTimestamp("JIAMMidlet.terminate(): Printing " +
                               "measurement data.", 5);

        // Print local measurements before exiting.

        this.p2pEngine.getDht().printMeasurementData();
        this.logger.logWithoutTimestamp("JIAMMidlet.terminate(): Closing P2pSipLogger.", 5);
        LogWriter.getInstance().close();
        System.out.println("Exiting from the application.");

        System.exit(0);
    }


    @Override
    public void receiveEvent(DHTEvent event) {


    }

    /**
     * Schedules a GenerateLookupsTimerTask after a random whole-second delay in
     * [minLookupInterval, maxLookupInterval). Example: min 5 and max 15 give nextInt(10) in 0..9,
     * so 5000 to 14000 ms. max must be greater than min, since nextInt rejects a bound that is not
     * positive.
     */
    public void generateLookups() {
        // Let's start event generation, to resolve random addresses
        // using the P2P overlay:

        this.lookupTimer = new GenerateLookupsTimerTask(this);

        Random random = new Random();
        int maxTime = this.config.getIntProperty("maxLookupInterval");
        int minTime = this.config.getIntProperty("minLookupInterval");

        int delayMillis = 1000 * (minTime + random.nextInt(maxTime - minTime));

        (new TimerFacade()).schedule2(this.lookupTimer, delayMillis);

        this.logger.logWithoutTimestamp("JIAMMidlet.generateLookups( ): Next lookup will " +
                               "be performed in " + delayMillis + " ms.", 5);

        System.out.println("Next lookup will be performed in " + delayMillis + " ms.");
    }

    /**
     * Schedules the next MakeCallsTimerTask after a random delay drawn by ExpRand.nextExponential
     * from callInterarrivalTime multiplied by 1000, truncated to whole milliseconds.
     */
    public void makeCalls() {

       this.callTimer = new MakeCallsTimerTask(this);
       int interarrivalTime = this.config.getIntProperty("callInterarrivalTime");
       int delayMillis = (int)
                (new ExpRand()).nextExponential(1000.0 * interarrivalTime);
       (new TimerFacade()).schedule2(this.callTimer, delayMillis);
       this.logger.logWithoutTimestamp("JIAMMidlet.makeCalls( ): Next call will " +
                              "be initiated in " + delayMillis + " ms.", 5);
       System.out.println("Next call will be initiated in " + delayMillis + " ms.");

    } // makeCalls( )

    
    /**
     * Sends buddyListSize MESSAGE requests with body 'foobar' to random names from the user name
     * generator, one after another on the calling thread with a 100 ms pause after each. Each send
     * is synchronous, so the loop takes at least buddyListSize times 100 ms; an interrupted sleep
     * is logged and the loop continues.
     */
    public void doLookupsForBuddies() {

        int buddyListSize = this.config.getIntProperty("buddyListSize");

        for (int i = 0; i < buddyListSize; i++) {

            String userName = this.config.getUserNameGenerator().getRandomUserName();

            this.logger.logWithoutTimestamp("JIAMMIDlet.doLookupsForBuddies(): Searching for " +
                        "buddy number " + (i + 1) + ": " + userName + ".", 5);
                 this.sendInstantMessage(userName, "foobar");


               try {

                 Thread.sleep(100);

               } catch (InterruptedException ex) {

                 this.logger.logWithoutTimestamp("JIAMMIDlet.doLookupsForBuddies(): WARNING: " +
                                        "An exception was caught: " + ex.toString(), 2);
                 ex.printStackTrace();
               }


            }

    } // doLookupsForBuddies( )

    /**
     * Uses the same random delay rule as generateLookups, but schedules a
     * GenerateBogusLookupsTimerTask, which replaces lookupTimer in the same way.
     */
    public void generateBogusLookups( ) {

        // Let's start event generation, to periodically resolve the bogus
        // records from the bogusRecords vector (for testing purpose):

        this.lookupTimer = new GenerateBogusLookupsTimerTask(this);

        Random random = new Random();
        int maxTime = this.config.getIntProperty("maxLookupInterval");
        int minTime = this.config.getIntProperty("minLookupInterval");

        int delayMillis = 1000 * (minTime + random.nextInt(maxTime - minTime));

        (new TimerFacade()).schedule2(this.lookupTimer, delayMillis);

        this.logger.logWithoutTimestamp("JIAMMidlet.generateLookupsForBogusRecords( ): " +
                    "Next lookup will be performed in " + delayMillis + " ms.", 5);
        System.out.println("Next bogus lookup will be performed in " + delayMillis +  " ms.");

    } // generateBogusLookups( )


    /**
     * Stops further lookups, starts the supervision timer and then runs the leave on a LeaveWorker
     * thread, so the timer is already running while the worker leaves. callTimer is not touched
     * here. Exceptions are logged at level 1 and not rethrown.
     */
    public void leaveProcedure() {

        try {

            // Cancel lookup timer:

            if (this.lookupTimer != null) {

                System.out.println("JIAMMidlet.leaveProcedure(): " +
                                   "lookup timer will be cancelled.");
                this.lookupTimer.cancel();

            }
            this.startLeaveSupervision();

            LeaveWorker worker = new LeaveWorker(this);
            worker.start();

        } catch (Exception ex) {

            this.logger.logWithoutTimestamp("JIAMMidlet.leaveOverlay( ): ERROR: " +
                               "An exception was caught: " + ex.toString(), 1);
            ex.printStackTrace();

        }

    } // leaveProcedure( )


    /**
     * Schedules a LeaveOverlayTimerTask. An uptime of -1 picks a random whole-second delay in
     * [minUptime, maxUptime), e.g. 60 and 120 give 60000 to 119000 ms; any other value is used
     * directly as milliseconds, e.g. 300000 leaves after five minutes.
     */
    public void leaveOverlay(int uptime) {

        this.leaveTimer = new LeaveOverlayTimerTask(this);

        Random random = new Random();
        int delayMillis;
        if (uptime == -1) {
            int maxUptime = this.config.getIntProperty("maxUptime");
            int minUptime = this.config.getIntProperty("minUptime");
            delayMillis = 1000 * (minUptime + random.nextInt(maxUptime - minUptime));
        } else {
            delayMillis = uptime;
        }
        
        (new TimerFacade()).schedule2(this.leaveTimer, delayMillis);

        this.logger.logWithoutTimestamp("JIAMMidlet.leaveOverlay( ): Leave " +
                    "will be performed after " + delayMillis + " ms.", 5);

        System.out.println("Leave will be performed after " + delayMillis + " ms.");

    } // leaveOverlay( )
    


    public void startLeaveSupervision() {

        // This method starts a background timer, which will force
        // this peer leave the overlay if the peer is not de-assigned
        // from Chord within a pre-defined period.

        this.leaveSupervisionTimer = new LeaveSupervisionTimerTask(this);
        // The configured value is multiplied by 1000 into milliseconds, e.g. 30 gives 30000 ms.
        int delayMillis =  1000 * this.config.getIntProperty("leaveSupervisionTimer");
        (new TimerFacade()).schedule2(this.leaveSupervisionTimer, delayMillis);

        this.logger.logWithoutTimestamp("JIAMMidlet.leaveSupervision(): Leave " +
                    "supervision timer (" + delayMillis + " ms) was started.", 5);

        System.out.println("Leave supervision timer (" + delayMillis + " ms) "
                           + "was started.");

    } // startLeaveSupervision( )

    /**
     * Implementation of SipExceptionHandler
     *
     * @param sipException SipException that occurs
     * @see SipExceptionHandler
     */
    @Override
    public void handleException(SipException sipException) {

        // Messages containing 'Socket closed' are kept off the console, but every message, those
        // included, is logged at level 2.
        String msg = sipException.toString();

        if (msg.indexOf("Socket closed") < 0) {

            System.out.println("JIAMMidlet.handleException( ): ERROR: " + msg);
            sipException.printStackTrace();

        }

        this.logger.logWithoutTimestamp("JIAMMidlet.handleException( ): ERROR: "
            + msg, 2);
    }

    /**
     * Completes an outgoing ICE connection started by setupSipICEConnection. The key selects the
     * pending SIP request; a missing entry throws a NullPointerException after the table is dumped
     * at debug level 5. Status 0 means success: the connection is bound to the SIP server,
     * registered by remote address and used to send the request; any other status discards the
     * connection. The pending entry is removed on every path that does not throw.
     */
    @Override
    public void receiveCallback(int statusCode, final SipICEConnection conn, String key) {

        this.logger.enter(
                "JIAMMidlet.receiveCallback(int, SipICEConnection, String)");


        SipRequest request = pendingRequests.getRequest(key);

        if (request == null) {

            if (this.logger.checkLevel() >= 5) {
                this.logger.debug("OutboundProxy.receiveCallback(AppAttach): " +
                           "Contents of the pendingRequests table: " +
                           this.pendingRequests.toString());
            }

            throw new NullPointerException("JIAMMidlet.receiveCallback(AppAttach): " +
                         "No SIP request with key '" + key + "' was present in the pending " +
                         "requests table! Size of the table: " + this.pendingRequests.size());

        }

        URI clientInfo = request.getRequestURI();

        this.logger.debug("JIAMMidlet.receiveCallback(AppAttach): " +
                "The AppAttach procedure was initiated to send a " +
                request.getMethod() + " request to '" +
                clientInfo.toString() + "'.");
        
        if (statusCode == 0) {

            // The SIP server is set as the connection's core before the connection is registered
            // or used.
            conn.setCore(this.sipServer);

            // A SipICEConnection was established. Add that to the
            // list of connection possibilities:
            
            String remoteAddress = null;
            int remotePort = -1;

            try {

                remoteAddress = conn.getRemoteAddress();
                remotePort = conn.getRemotePort();

            } catch (SipException ex) {
                
                logError("JIAMMidlet.receiveCallback( ): A SipException was caught: "
                                    + ex.toString());
                this.pendingRequests.removeRequest(key);
                return;
                
            }
          
            // Registered with transport 'udp', while incomingAppAttach uses the connection's own
            // transport; handleSuccessfulLookup then gets a null LookupResult and sends to this
            // endpoint's address and port.
            IPEndpoint endpoint = new IPEndpoint(remoteAddress, remotePort,
                                                 "udp");

            // Add the new SipICEConnection to the table:
            SipIPConnection.addConnection(conn, remoteAddress, remotePort, "udp");

            // Send the pending request over the new connection:

            this.handleSuccessfulLookup(null, endpoint, request, conn.getIPEOfSelectedLocalCandidate());

        } else {

            // The AppAttach did not succeed, so the SIP request cannot be sent.

            this.logger.warning(
                    "JIAMMidlet.receiveCallback(AppAttach): The AppAttach request failed. " +
                    "The SIP request won't be sent.");

            // Let's destroy the generated (but unused) SipICEConnection.

            try {

                // A failure to terminate the connection is only logged; the pending request is
                // still removed below.
                conn.terminate();
            } catch (SipException sipex) {

                this.logger.warning("JIAMMidlet.receiveCallback( ): A SipException was caught " +
                                    "while closing a SipICEConnection( ): " + sipex.toString());
            }
        }

        this.pendingRequests.removeRequest(key);

        this.logger.exit(
                "JIAMMidlet.receiveCallback(int, SipICEConnection, String)");

    } // receiveCallback(int, SipICEConnection, String)


    @Override
    public void appAttachRespReceived() {

    }

    @Override
    public void candGatheringForAppAttachFinished(long delay) {

    }

    /**
     * Handles a connection opened by a remote peer: it is bound to the SIP server and registered
     * under its remote address, port and own transport, with no pending request involved. If the
     * remote address cannot be read, the connection is neither bound nor registered.
     */
    @Override
    public void incomingAppAttach(SipICEConnection iceConnection) {

       this.logger.enter("JIAMMidlet.incomingAppAttach( )");

       String remoteAddress;
       int remotePort;

       try {

         remoteAddress = iceConnection.getRemoteAddress();
         remotePort = iceConnection.getRemotePort();

       } catch (SipException sipex) {

           this.logger.error("JIAMMidlet.incomingAppAttach( ): Failed to read " +
                             "the remote transport address: " + sipex.toString());
           return;

       }

       iceConnection.setCore(this.sipServer);

       SipIPConnection.addConnection(iceConnection, remoteAddress,
                                     remotePort, iceConnection.getTransport());

       this.logger.exit("JIAMMidlet.incomingAppAttach( )");
    }

    @Override
    public void receiveCallback(String s) {

    } // receiveCallback(String)

    /**
     * Finishes the asynchronous path started by sendRequestAsync. The lookup ID must be non-null
     * and must match a pending request, otherwise a NullPointerException is thrown. A failed
     * lookup drops the request; with useICE the send may use an existing ICE connection's address
     * or wait for the ICE callback; otherwise the request goes to the resolved endpoint and the
     * entry is removed.
     */
    @Override
    public void receiveCallback(LookupResult result) {

        if (result.getLookupID() == null) {

            throw new NullPointerException("JIAMMidlet.receiveCallback( ): " +
                                           "result.getLookupID( ) returned NULL!");
        }

        this.logger.enter("JIAMMidlet.receiveCallback(LookupResult): A callback " +
                             "was received. Lookup result: " + result.toString());

        SipRequest request =
                this.pendingRequests.getRequest(
                result.getLookupID());

        // This endpoint object may be overwritten in place by establishICEConnection before it is
        // used for sending.
        IPEndpoint p2pPeer = result.getIpEndpoint();

        if (request == null) {

            if (this.logger.checkLevel() >= 5) {
                this.logger.debug("Contents of pendingRequests table: " + this.pendingRequests.toString());
            }

            throw new NullPointerException("JIAMMidlet.receiveCallback( ): " +
                        "No SIP request with key '" + result.getLookupID() + "' was present in the pending " +
                        "requests table! Size of the table: " + this.pendingRequests.size());
        }

        // Get the destination URI from the SIP request:

        URI clientInfo = request.getRequestURI();

        this.logger.debug("JIAMMidlet.receiveCallback(LookupResult): The lookup " +
                          "was sent to resolve URI '" + clientInfo.toString() + "'.");

        // A failed lookup only logs and removes the entry; no call counters change on this path.
        if (!result.isSuccessful()) {

            // The lookup failed.

            this.logError("JIAMMidlet.receiveCallback( ): The lookup failed.");
            this.pendingRequests.removeRequest(result.getLookupID());
            return;

        }

        result.getLookupID();
        IPEndpoint icePeerEndpoint = null;

        // Without useICE, icePeerEndpoint stays null and the request goes directly to the endpoint
        // from the lookup.
        if (this.config.getBooleanProperty("useICE")) {

            icePeerEndpoint = this.establishICEConnection(result, request, p2pPeer);

            // On null, establishISEConnection() has either already removed the request or left it
            // pending for receiveCallback(int, SipICEConnection, String), which removes it later.
            if (icePeerEndpoint == null) {

                // ICE connection failed or is in progress.
                return;

            }
        }

        // If a successful lookup was made without executing an ICE procedure,
        // icePeerEndpoint will be null:
       
        this.handleSuccessfulLookup(result, p2pPeer, request, icePeerEndpoint);

        // Remove the pending SIP request from the pending requests table

        this.pendingRequests.removeRequest(result.getLookupID());

        this.logger.exit("JIAMMidlet.receiveCallback( ): size of pending requests table: " +
                            this.pendingRequests.size());

    } // receiveCallback(LookupResult)


    /**
     * Starts a SendSipMessageWorker thread that sends the request to p2pPeer's IP and port, so the
     * caller does not wait for the send; both callers remove the pending entry right after this
     * returns.
     */
    private void handleSuccessfulLookup(LookupResult result,
                           IPEndpoint p2pPeer, SipRequest request, IPEndpoint icePeerEndpoint) {

        this.logger.debug("JIAMMidlet.handleSuccessfulLookup( ): The lookup was successful.");

        String destIp = p2pPeer.getIpAddress();

        // Send the SIP message using a separate worker thread.

        SendSipMessageWorker worker = new SendSipMessageWorker(this, request,
                                                               destIp, p2pPeer.getPort());
        worker.start();

        
    } // handleSuccessfulLookup( )

    
    /**
     * Decides how an ICE-enabled request reaches the resolved peer; a null fetched peer ID throws.
     * With no connection for that peer it starts an AppAttach and returns null, leaving the
     * request pending for the ICE callback, or removes the request and returns null if the start
     * fails. With an existing connection it rewrites p2pPeer and returns the local candidate
     * endpoint so the caller sends at once.
     */
    public IPEndpoint establishICEConnection(LookupResult result,
                                            SipRequest request, IPEndpoint p2pPeer) {

        String lookupId = result.getLookupID();

        if (result.getFetchedPeerID() == null) {
            
            throw new NullPointerException("JIAMMidlet.establishICEConnection( ): " +
                                           "Peer-ID in the LookupResult is null!");
        }
        
        PeerID peerId = new PeerID(result.getFetchedPeerID());


        // Try to find a connection that was already established for this peer.

        if (!SipIPConnection.connectionExists(peerId)) {

            this.logger.debug("JIAMMidlet.establishICEConnection( ): Using an " +
                    "AppAttach to establish a connection for SIP.");

            if (!this.setupSipICEConnection(peerId, lookupId)) {

                this.logError("JIAMMidlet.establishICEConnection( ): Failed to set up an ICE connection for SIP.");

                // Remove the pending SIP request from the pending requests table:

                this.pendingRequests.removeRequest(result.getLookupID());
                return null;
            }

            // The ICE procedure was used. The rest will be continued later, once
            // we get a callback from the ICE procedure.

            return null;


        } else {

            // An existing ICE connection will be re-used for sending
            // this request.

            if (this.logger.checkLevel() >= 5) {
                    logger.debug(
                            "JIAMMidlet.establishICEConnection( ): We already have a SipIPConnection " +
                            "with this peer: " + peerId.toShortHexString());
            }
            // Re-fetch the addresses from the existing connection:

            String remoteAddress;
            int remotePort;

            // The connection table is queried by peer ID here, while addConnection registers
            // connections by address, port and transport.
            SipICEConnection conn = SipIPConnection.getConnection(peerId);
            
            try {

                remoteAddress = conn.getRemoteAddress();
                remotePort = conn.getRemotePort();

            } catch (SipException ex) {

                // Reading the existing connection's address can fail; the request is then dropped
                // and null returned.
                this.logger.error("JIAMMidlet.establishICEConnection( ): An exception was caught: " + ex.toString());

                // Remove the pending SIP request from the pending requests table:

                this.pendingRequests.removeRequest(result.getLookupID());
                return null;
                
            }
            
            // p2pPeer is modified in place; the caller passes this same object to
            // handleSuccessfulLookup.
            p2pPeer.setIpAddress(remoteAddress);
            p2pPeer.setPort(remotePort);
            p2pPeer.setTransport(conn.getTransport());

            return conn.getIPEOfSelectedLocalCandidate();

        }

    } // establishICEConnection( )

    /**
     * Returns true once the ICE setup has started, not once it has finished; the result arrives
     * later through receiveCallback(int, SipICEConnection, String).
     */
    private boolean setupSipICEConnection(PeerID peerId, String uri) {

        this.logger.enter("JIAMMidlet.setupSipICEConnection( )");

        try {

            // This object is given as the receiver of the later callback, and
            // establishICEConnection passes the lookup ID as uri. An IOException means the setup
            // did not start, so false is returned and the caller drops the request.
            this.p2pEngine.getDht().setupAppConnection(peerId, this, uri);

        } catch (IOException ex) {

            this.logger.error("JIAMMidlet.setupSipICEConnection( ): An " +
                            "exception was caught: " + ex.toString());
            ex.printStackTrace();
            return false;
        }

        this.logger.exit("JIAMMidlet.setupSipICEConnection( )");
        
        return true;
        
    } // setupSipICEConnection( )

        

    /**
     * Each message is written twice, once with and once without a timestamp, at level 5; logError
     * does the same at level 1.
     */
    public void logInfo(String message) {

        this.logger.log(message, 5);
        this.logger.logWithoutTimestamp(message, 5);

    } // logInfo( )

    public void logError(String message) {

        this.logger.log(message, 1);
        this.logger.logWithoutTimestamp(message, 1);

    } // logError( )

    /**
     * Property names are passed unchanged to ConfigData and its value is returned as is.
     */
    @Override
    public String getAppProperty(String realm) {

        return this.config.getProperty(realm);


    }

    @Override
    public void candidateGatheringForIncomingAppAttachFinished(int status) {

       // Do nothing.

    } // candidateGatheringForIncomingAppAttachFinished( )
    
    @Override
    public byte[] receiveTunneledData(byte[] key1, byte[] key2, byte[] salt1) {

        return null;

    }

} // class JIAMMidlet
