package com.ericsson.jiam;

import com.ericsson.jiam.transport.Connection;
import com.ericsson.jiam.transport.IceException;
import com.ericsson.jiam.transport.IceSession;
import com.ericsson.jiam.transport.ServerTransaction;
import com.ericsson.jiam.transport.SipMessageHandler;
import com.ericsson.jiam.transport.SipRequest;
import com.ericsson.jiam.transport.SipStack;
import com.ericsson.jiam.transport.TransportListener;
import com.ericsson.jiam.transport.address.SipAddress;
import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.jiam.transport.header.ContentLengthHeader;
import com.ericsson.jiam.transport.header.ContentTypeHeader;
import com.ericsson.jiam.transport.uri.UriParseException;
import com.ericsson.jiam.transport.uri.UriParser;
import com.ericsson.media.MediaHandler;
import com.ericsson.media.SdpHandler;
import com.ericsson.p2psip.chord.ChordFlags;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.crawler.CrawlerListener;
import com.ericsson.p2psip.crawler.UptimeStatsImpl;
import com.ericsson.p2psip.ice.IncomingAttachListener;
import com.ericsson.p2psip.ice.PeerAddress;
import com.ericsson.p2psip.logging.LogManager;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ConfigUtils;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.ExpRand;
import com.ericsson.p2psip.util.ICallbackReceiver;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.MySocket;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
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
 * <p>
 * PC-based test client that runs as a stand-alone Java SE application. It joins
 * a P2PSIP overlay, sends SIP requests through it and generates lookups.
 * </p>
 */
public class JIAMMidlet implements TransportListener, ApplicationMidlet, PeerAddress, IncomingAttachListener, ICallbackReceiver {

    final private static int MENU_REGISTER = 1;
    final private static int MENU_SEND_MESSAGE = 2;
    final private static int MENU_DEREGISTER = 3;

    final private static int PING_PAD_LENGTH = 500;

    static boolean useBogusRecords = true;

    private static final boolean verboseLogging = false;
    private static final boolean debugMode = false;

    SipStack sipStack;

    SipMessageHandler sipMessageHandler;

    boolean registered;

    boolean messageSent;

    ConfigData config;

    private static BufferedReader consoleReader;

    public static final String LOOPBACK_ADDRESS = "127.0.0.1";
    public static final int DEFAULT_PORT = 7080;

    private String userAor = null;

    private boolean userCommandMode;

    long startTime = 0;

    int pendingCount;

    Vector bogusRecords;

    private static boolean bogusLookupsEnabled = true;

    private boolean bootstrapMode;

    long lastLookupTime;
    long lastMessageTime;

    Logger logger = Logger.getInstance();

    P2PEngine p2pEngine;
    CrawlerListener measurements;

    SipServer sipServer;
    SipClient sipClient;

    ScheduledTask lookupTimer;
    ScheduledTask leaveTimer;
    ScheduledTask leaveSupervisionTimer;
    ScheduledTask callTimer;

    private PendingRequestTable pendingRequests;
    private SdpHandler appAttachTable;
    private MediaHandler sipTransactions;

    /**
     * Creates the client, processes the arguments and starts the configured mode of operation.
     */
    public JIAMMidlet(String args[]) {
        pendingCount = 0;
        messageSent = false;
        registered = false;

        //Set this class as logging listener

        Config.setListener(this);

        // Create the config object
        this.config = new ConfigData();

        this.bootstrapMode = false;

        this.lastLookupTime = -1;
        this.lastMessageTime = -1;

        this.measurements = new UptimeStatsImpl();

        this.pendingRequests = new PendingRequestTable();
        this.appAttachTable = new SdpHandler();

        this.sipTransactions = new MediaHandler();

        // ---------------------------------------------------------------------------------------
        // Process the command-line parameters and read the configuration file.
        // ---------------------------------------------------------------------------------------

        this.processArguments(args);

        this.initConfiguration();

        // Validate the config and exit if it isn't valid.

        if (!this.config.validate()) {
            System.out.println("ERROR: Exiting due to invalid config settings.");
            System.exit(0);
        }

        // -------------------------------------------------------------------------------------------
        // Create P2P engine.
        // -------------------------------------------------------------------------------------------

        try {
            this.p2pEngine = new P2PEngine(this.config);

            this.p2pEngine.initialize(this, this.config.getIntProperty("localPort"), this.config
                    .getBooleanProperty("bootstrapMode"), this.userAor, this.measurements, null, false,
                    null);

            final String localHost = getLocalHostName();
            System.out.println("HOSTNAME: " + localHost);
            this.p2pEngine.getClient().getChord().getLocalPeer().setHostName(localHost);

        } catch (final Exception e) {
            System.out
                    .println( "Constructor of JIAMMidlet caught an exception when calling P2PEngine.initialize( ): " + e.toString( ) );
            e.printStackTrace();
            System.exit(0);
        }

        try {
            this.sipServer = new SipServer(this, this);
            this.sipClient = new SipClient(this, this);
        } catch (final IceException e1) {
            System.out.println("Constructor of JIAMMidlet caught an exception: " + e1.toString());
            e1.printStackTrace();
            System.exit(0);
        }

        // Should this client act only as a bootstrap peer.

        if (this.config.getBooleanProperty("bootstrapMode")) {
            this.bootstrapMode = true;
            this.registered = true;
        }

        // Should bogus lookups be generated.

        if (this.config.getBooleanProperty("useBogusRecordLookups")) {
            useBogusRecords = true;
            bogusLookupsEnabled = true;
        } else {
            useBogusRecords = false;
            bogusLookupsEnabled = false;
        }

        if (this.config.getBooleanProperty("userCommandMode")) {
            this.processUserCommands();
        } else {
            // The bogus records must be created after bootstrapMode is set, because only a
            // bootstrap peer stores them in its own resource record table.
            this.bogusRecords = this.createBogusRecords();

            if (this.bootstrapMode) {
                this.startTime = new Date().getTime();

                if (bogusLookupsEnabled) {
                    this.generateLookupsForBogusRecords();
                } else {
                    this.generateLookups();
                }

                while (true) {
                    System.out.println("Press 'q' to quit.");
                    final String line = AppUtils.readLine(JIAMMidlet.consoleReader);

                    if (line.equalsIgnoreCase("q")) {
                        // Local peer info is created if no uptime has been recorded yet. This
                        // happens before the measurements are printed.
                        if (this.measurements.getUptime() < 0) {
                            ChordUtils.createLocalPeerInfo(this.p2pEngine.getClient().getChord());
                        }

                        // Check that the bogus records are there and inform about it.

                        this.checkForBogusRecords(this.bogusRecords);

                        this.p2pEngine.getClient().printMeasurements();
                        LogManager.getInstance().close();
                        System.exit(0);
                    }
                }

            } else {
                this.register();
            }
        }
    }

    /**
     * Creates a Vector of bogus resource records. 
     * In bootstrap mode, also adds the records to the local resource record table.
     * 
     * @return    A Vector of created ResourceRecord objects.
     */
    private Vector createBogusRecords() {
        // The bogus records are added to the local table only on the bootstrap peer. Other peers
        // keep the same records in the returned Vector, to look them up or check for them.
        final ResourceRecordTable resourceRecordTable = this.p2pEngine.getClient().getChord().getResourceRecordTable();

        final Vector records = new Vector();
        ResourceRecord record;
        IPEndpoint ip;
        Peer peer;

        ip = new IPEndpoint("255.255.255.255", 255, "udp");
        peer = new Peer(ip);
        record = new ContactRecord("sip:bogus1@p2psip.net", peer, 0);

        if (this.bootstrapMode) {
            resourceRecordTable.addElement(record);
        }

        records.addElement(record);

        ip = new IPEndpoint("128.128.128.128", 128, "udp");
        peer = new Peer(ip);
        record = new ContactRecord("sip:foo2@overlay.com", peer, 0);

        if (this.bootstrapMode) {
            resourceRecordTable.addElement(record);
        }

        records.addElement(record);

        ip = new IPEndpoint("64.64.64.64", 64, "udp");
        peer = new Peer(ip);
        record = new ContactRecord("sip:bar3@network.fi", peer, 0);

        if (this.bootstrapMode) {
            resourceRecordTable.addElement(record);
        }

        records.addElement(record);

        ip = new IPEndpoint("32.32.32.32", 32, "udp");
        peer = new Peer(ip);
        record = new ContactRecord("sip:test4@foobar.org", peer, 0);

        if (this.bootstrapMode) {
            resourceRecordTable.addElement(record);
        }

        records.addElement(record);

        ip = new IPEndpoint("16.16.16.16", 16, "udp");
        peer = new Peer(ip);
        record = new ContactRecord("sip:invalid5@bogus.se", peer, 0);

        if (this.bootstrapMode) {
            resourceRecordTable.addElement(record);
        }

        records.addElement(record);

        ip = new IPEndpoint("8.8.8.8", 8, "udp");
        peer = new Peer(ip);
        record = new ContactRecord("sip:bogus6@overlay.com", peer, 0);

        if (this.bootstrapMode) {
            resourceRecordTable.addElement(record);
        }

        records.addElement(record);

        ip = new IPEndpoint("111.111.111.111", 111, "udp");
        peer = new Peer(ip);
        record = new ContactRecord("sip:foo7@network.fi", peer, 0);

        if (this.bootstrapMode) {
            resourceRecordTable.addElement(record);
        }

        records.addElement(record);

        ip = new IPEndpoint("222.222.222.222", 222, "udp");
        peer = new Peer(ip);
        record = new ContactRecord("sip:bar8@foobar.org", peer, 0);

        if (this.bootstrapMode) {
            resourceRecordTable.addElement(record);
        }

        records.addElement(record);

        ip = new IPEndpoint("123.123.123.123", 123, "udp");
        peer = new Peer(ip);
        record = new ContactRecord("sip:test9@bogus.se", peer, 0);

        if (this.bootstrapMode) {
            resourceRecordTable.addElement(record);
        }

        records.addElement(record);

        ip = new IPEndpoint("33.33.33.33", 33, "udp");
        peer = new Peer(ip);
        record = new ContactRecord("sip:invalid10@p2psip.net", peer, 0);

        if (this.bootstrapMode) {
            resourceRecordTable.addElement(record);
        }

        records.addElement(record);

        return records;
    }

    /**
     * Checks whether the bogus records can be found in the local Resource Record Table.
     * 
     * @param bogusRecords  A Vector of ResourceRecord objects.
     */
    private void checkForBogusRecords(Vector bogusRecords) {
        final ResourceRecordTable resourceRecordTable = this.p2pEngine.getClient().getChord().getResourceRecordTable();
        int found = 0;

        // Each record is looked up by its resource ID. A non-negative index counts as present.
        for (int i = 0; i < bogusRecords.size(); i++) {
            if (resourceRecordTable.indexOf(((ResourceRecord) bogusRecords.elementAt(i)).getResourceID(),
                    this.measurements, 0) >= 0) {
                found++;
            }
        }

        this.logger.logToFile("JIAMMidlet.checkForBogusRecords( ): " + found + " out of " + bogusRecords.size()
                + " bogus records were found.", 2);
    }

    /**
     * Initializes some config data to sensible values in order to facilitate easy testing.
     */
    private void initConfiguration() {
        // Set some default values for the flags.

        final ChordFlags flags = ChordFlags.getInstance();
        flags.setFlag(0, false);
        flags.setFlag(1, true);
        flags.setFlag(2, false);
        flags.setFlag(3, true);
        flags.setFlag(4, false);

        this.config.setProperty("usingSip", true);

        this.config.setProperty("consoleOutputLevel", 2);
        this.config.setProperty("logFile", "p2psipLogfile.txt");

        final String userAor = this.config.getProperty("SIP_USER_AOR");

        try {
            // A user name given on the command line takes precedence over the configured AoR.
            if (this.userAor == null) {
                this.userAor = UriParser.parse(userAor).getUser().getAddress().toString();
            }
        } catch (final UriParseException e) {
            throw new RuntimeException(e.getMessage());
        }

        final boolean useRandomUserNames = this.config.getBooleanProperty("randomUserName");

        // When random user names are enabled, any AOR from the config or the command line is
        // discarded, so a generated name is always used.
        if (useRandomUserNames) {
            this.userAor = null;
        }

        // Initialize the random user name generator

        this.config.setUserNameGenerator(new UserNameGenerator(this.config));

        // If no user name was specified, generate a unique user name.

        if (this.userAor == null || this.userAor.length() == 0) {
            if (this.config.getBooleanProperty("centralNameAssignment")
                    && this.config.getBooleanProperty("bootstrapMode")) {
                this.userAor = this.config.getUserNameGenerator().getFirstName();
            } else {
                this.userAor = AppUtils.generateUniqueUserName(this.config.getIntProperty("localPort"), this.config
                        .getBooleanProperty("usingSip"));
            }
        }

        // The AOR is published to Config so the SIP layer uses the same user. After a centrally
        // assigned name is received, register() overwrites it.
        Config.setValue("SIP_USER_AOR", this.userAor);

        // Set some SIP-related parameters

        Config.setValue("sipServerPortPublic", this.config.getProperty("sipServerPortPublic"));
        Config.setValue("sipServerPortLocal", this.config.getProperty("sipServerPortLocal"));

        Config.setValue("sipTimerT1", "500");
        Config.setValue("sipTimerT2", "4000");
        Config.setValue("sipTimerT4", "5000");

        // Set the transport protocol.

        final String transportProto = this.config.getProperty("transportProtocol");
        String protoStr;

        // Any value other than udp or tcp, in any letter case, falls back to stun.
        if (transportProto.equalsIgnoreCase("udp")) {
            protoStr = "udp";
        } else if (transportProto.equalsIgnoreCase("tcp")) {
            protoStr = "tcp";
        } else {
            protoStr = "stun";
        }

        this.config.updateProperty("transportProtocol", protoStr);

        // Set the address of the bootstrap peer.

        IPEndpoint ip;

        // The bootstrap endpoint uses the normalised transport, so a stun setting also applies to
        // the bootstrap peer.
        ip = new IPEndpoint(this.config.getProperty("bootstrapPeerIP"),
                this.config.getIntProperty("bootstrapPeerPort"), protoStr);

        final Peer peer = new Peer(ip);
        this.config.setBootstrapPeer(peer);
    }

    /**
     * Processes the user's requests to register, deregister, or send a message.
     * 
     */
    private void processUserCommands() {
        boolean terminate = false;

        while (!terminate) {
            this.printMenu();

            final int choice = AppUtils.readInteger(JIAMMidlet.consoleReader);

            switch (choice) {
                case JIAMMidlet.MENU_REGISTER:
                    if (!this.registered) {
                        this.register();
                    } else {
                        System.out.println("JIAMMidlet.processUserCommands(): The user is already registered.");
                    }
                    break;
                case JIAMMidlet.MENU_SEND_MESSAGE:
                    if (this.registered) {
                        this.sendInstantMessage(null, null);
                    } else {
                        System.out.println("JIAMMidlet.processUserCommands(): The user is not registered.");
                    }
                    break;
                case JIAMMidlet.MENU_DEREGISTER:
                    if (this.registered) {
                        this.deRegister();
                    } else {
                        System.out.println("JIAMMidlet.processUserCommands(): The user is not registered.");
                    }
                    break;
                default:
                    System.out.println("Invalid menu choice.");
                    break;
            }
        }
    }

    /**
     * Prints out a menu of operations that the user can currently perform.
     */
    private void printMenu() {
        System.out.println("Available actions: ");
        System.out.println("  1. Register");
        System.out.println("  2. Send instant message");
        System.out.println("  3. De-register");
    }

    /**
     * Sends a padded, time-stamped ping to the ping server and waits for the reply.
     * 
     * @return    The round-trip time in milliseconds, or -1 if the ping failed.
     */
    private long pingServer() {
        this.logger.logToFile("Entering method JIAMMidlet.ping( ).", 5);

        final String serverIp = this.config.getProperty("pingServerIP");
        final int serverPort = this.config.getIntProperty("pingServerPort");

        long now = new Date().getTime();

        // The ping payload is the send time in milliseconds, then ';', then PING_PAD_LENGTH 'j'
        // characters. The server is expected to echo the timestamp back as the first ';'-separated
        // field.
        String msg = now + ";";

        // This adds 500 padding characters, so the payload is the timestamp digits plus ';' plus
        // 500 bytes.
        for (int i = 0; i < JIAMMidlet.PING_PAD_LENGTH; i++) {
            msg += "j";
        }

        String reply = null;

        try {
            System.out.println("Sending a ping to the ping server.");

            final MySocket connection = new MySocket("socket://", serverIp, serverPort);

            final OutputStream os = connection.openOutputStream();
            final InputStream is = connection.openInputStream();

            os.write(msg.getBytes());
            os.flush();

            int i = 0;
            int bytesToRead = 0;
            int c;

            // The first read blocks until the reply starts. The bytes already buffered behind it
            // are then counted, plus one for the byte just read.
            if ((c = is.read( )) != -1) {
                bytesToRead = is.available() + 1;

                this.logger.logToFile( "JIAMMidlet.ping(): Received a PING reply from the ping server. Bytes to read: "
                        + bytesToRead + ".",
                        5);

            }

            final byte[] byteMessage = new byte[bytesToRead];

            byteMessage[0] = (byte) c;

            // Only the bytes counted as available after the first byte are read. Anything that
            // arrives later is not part of the reply.
            for (i = 1; i < bytesToRead; i++) {
                byteMessage[i] = (byte) is.read();
            }

            is.close();
            os.close();
            connection.close();

            reply = new String(byteMessage);
        } catch (final Exception e) {
            System.out.println("JIAMMidlet.ping( ): WARNING: Sending failed due to an exception: " + e.toString());
            e.printStackTrace();
        }

        long rtt = -1;

        if (reply != null) {

            rtt = this.parsePingReply(reply);
        }

        this.logger.logToFile("Exiting method JIAMMidlet.ping( ).", 5);
        return rtt;
    }

    /**
     * Parses the reply received from the ping server.
     * 
     * @param msg    The reply message
     * @return        -1 if the reply could not be parsed. Otherwise, round-trip-time in milliseconds is returned.
     */
    private long parsePingReply(String msg) {
        System.out.println("Ping server reply: " + msg);

        final Vector items = StringUtils.split(msg, ';');

        // A reply needs at least three ';'-separated fields: the echoed timestamp, an IP address
        // and a port. Anything shorter counts as a parse failure and yields -1.
        if (items == null || items.size() < 3) {
            System.out.println("Received an invalid reply from the ping server.");
            return -1;
        }

        final String ip = (String) items.elementAt(1);
        final String port = (String) items.elementAt(2);

        // The round-trip time is measured against the echoed timestamp. For example, if 1000 was
        // sent and the reply is parsed at 1045, the RTT is 45 ms. A non-numeric first field makes
        // Long.parseLong throw NumberFormatException.
        final long timestamp = Long.parseLong((String) items.elementAt(0));

        final long now = new Date().getTime();

        return now - timestamp;
    }

    /**
     * Returns the hostname of the local host.
     * 
     * @return    The local hostname.
     */
    private String getLocalHostName() {
        String hostname = "unknown";

        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (final UnknownHostException e) {
            hostname = "unknown";
        }

        return hostname;
    }

    /**
     * Joins the peer-to-peer system and, unless in user command mode, starts the
     * automatic lookups or calls and schedules a leave.
     *
     */
    private void register() {
        try {
            if (this.config.getBooleanProperty("usePingServer")) {
                long rtt = this.pingServer();
                rtt += this.pingServer();
                rtt += this.pingServer();

                // The three round-trip times are summed and divided by three. For example, 40 + 50
                // + 60 gives 150, and 150 / 3 is an average of 50 ms. Integer division drops any
                // remainder.
                rtt = rtt / 3;

                final int maxRtt = this.config.getIntProperty("maxPingRtt");

                // If the ping failed, terminate

                if (rtt < 0) {
                    System.out.println("Ping failed, terminating.");
                    this.terminate();
                }

                if (rtt > maxRtt) {
                    System.out.println("Ping RTT was too large: " + rtt + ", so this peer is not allowed to join.");
                    this.terminate();
                } else {
                    System.out.println("Ping RTT is acceptable: " + rtt + ". This peer is allowed to join.");

                    // The averaged RTT is narrowed to int for the latency measurement.
                    this.measurements.setLatency((int) rtt);

                }
            }

            System.out.println("JIAMMidlet.register(): Registering...");

            this.startTime = new Date().getTime();

            DHTEvent dhtEvent = this.p2pEngine.joinOverlay(null, null);

            System.out.println("JIAMMidlet.register(): P2P Join completed successfully.");

            this.registered = true;

            // In user command mode, joining does not start any automatic lookups, calls or leave
            // timer.
            if (!this.config.getBooleanProperty("userCommandMode")) {
                if (this.config.getBooleanProperty("useFastStartUp")) {
                    int startupMode = this.p2pEngine.getClient().getChord().getStartupMode();

                    // Begin making lookups for buddy list
                    if (startupMode < 0) {
                        System.out.println("JIAMMidlet.register(): Starting buddy list lookups.");
                        BuddyLookupThread buddyLookupThread = new BuddyLookupThread(this);
                        buddyLookupThread.start();
                    } else {
                        System.out
                                .println("JIAMMidlet.register(): This peer participates in fast start-up, so no buddy list lookups will be made.");
                    }

                    this.makeCalls();
                } else {
                    this.generateLookups();
                }

                // The join event's value must be an Integer uptime in milliseconds, or -1, which
                // asks scheduleLeave to draw a random uptime.
                int uptime = ((Integer) dhtEvent.getValue()).intValue();

                System.out.println("JIAMMidlet.register(): uptime returned by the bootstrap peer: " + uptime + ".");

                this.scheduleLeave(uptime);
            }

            // Set the received user name as the AOR

            if (this.config.getBooleanProperty("centralNameAssignment")) {
                Config.setValue("SIP_USER_AOR", this.p2pEngine.getClient().getChord().getLocalUser().getUserName());
            }
        } catch (final IceException e) {
            this.handleException(e);
            this.terminate();
        } catch (final Exception e1) {
            System.out.println("JIAMMidlet.register(): An exception was caught " + e1.toString());
            e1.printStackTrace();
            this.terminate();
        }
    }

    /**
     * Creates a SIP MESSAGE request.
     * 
     * @param receiver	The Request-URI for the request.
     * @param body  	The contents of the message.
     * 
     * @return	A SIP MESSAGE request.
     */
    public SipRequest createMessageRequest(String receiver, String body) throws IceException {
        // Create a new SIP request

        SipRequest request;

        final String message = body;

        request = SipStack.createRequest(this.sipClient, "MESSAGE", receiver);

        // The p2p URI parameter is added with no value. sendSipInvite adds it separately, because
        // createInviteRequest does not.
        request.getUri().addParameter("p2p", null);

        // Set the correct content type

        final ContentTypeHeader contentType = new ContentTypeHeader("text", "plain");

        request.addHeader(contentType);

        // Set the correct length

        final ContentLengthHeader contentLength = (ContentLengthHeader) request.getHeader("Content-Length");

        // The length is the byte count in the platform default charset. It matches the body only
        // because the same getBytes() call produces both.
        contentLength.setLength(message.getBytes().length);

        // Add the body

        request.setBody(message.getBytes());

        return request;
    }

    /**
     * Creates a SIP INVITE request.
     * 
     * @param receiver	The Request-URI for the request.
     * @param sdp  		SDP payload for the INVITE request.
     * 
     * @return	A SIP INVITE request.
     */
    public SipRequest createInviteRequest(String receiver, String sdp) throws IceException {
        // Create a new SIP request

        SipRequest request;

        final String message = sdp;

        request = SipStack.createRequest(this.sipClient, "INVITE", receiver);

        // Set the correct content type

        final ContentTypeHeader contentType = new ContentTypeHeader("application", "sdp");

        request.addHeader(contentType);

        // Set the correct length

        final ContentLengthHeader contentLength = (ContentLengthHeader) request.getHeader("Content-Length");

        contentLength.setLength(message.getBytes().length);

        // Add the body

        request.setBody(message.getBytes());

        return request;
    }

    /**
     * Sends an INVITE request to the successor that was found in the routing table.
     * 
     * @param	callerMedia		SDP payload for the INVITE request.
     * 
     * @throws IceException
     */
    public void sendInviteToSuccessor(String callerMedia) throws IceException {
        // Grab the successor's IP endpoint

        final Peer successor = this.p2pEngine.getClient().getChord().getSuccessorTable().getFirstPeer();

        if (successor == null) {
            System.out.println("WARNING: Can't send an INVITE to the successor because the successor is NULL.");
            return;
        }

        final IPEndpoint ip = successor.getIpEndpoint();

        // The SIP port of the successor is derived by subtracting 2000 from its overlay port. For
        // example, an overlay port of 7080 gives sip:successor@<ip>:5080.
        final int port = ip.getPort() - 2000;

        final String receiver = "sip:successor@" + ip.getIpAddress() + ":" + port;

        // Create a new SIP request

        SipRequest request;

        try {
            request = this.createInviteRequest(receiver, callerMedia);

            // Now we have a valid request. Send it away.

            this.sendSipMessage(receiver, request, false);
        } catch (final IceException e) {
            System.out.println("JIAMMidlet.sendSipInvite( ): An exception was caught: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends a SIP instant message. If no receiver is given, the receiver and the
     * contents are read from the console.
     * 
     * @param	receiver  	The Request-URI for the request.
     * @param	message  	The contents of the message.
     */
    public void sendInstantMessage(String receiver, String message) {
        if (receiver == null) {
            System.out.println("Receiver of the SIP message:");
            receiver = AppUtils.readLine(JIAMMidlet.consoleReader);

            System.out.println("Contents of the SIP message:");
            message = AppUtils.readLine(JIAMMidlet.consoleReader);
        }

        try {
            final SipRequest request = this.createMessageRequest(receiver, message);

            this.sendSipMessage(receiver, request, false);
        } catch (final IceException e) {
            System.out.println("JIAMMidlet.sendInstantMessage( ): An exception was caught: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends a SIP INVITE request.
     * 
     * @param	receiver   		The Request-URI for the request.
     * @param	callerMedia   	Caller's media as an SDP payload.
     */
    public void sendSipInvite(String receiver, String callerMedia) {
        // Create a new SIP request

        SipRequest request;

        try {
            request = this.createInviteRequest(receiver, callerMedia);

            // Now we have a valid request. Add parameter p2p.

            request.getUri().addParameter("p2p", null);

            // Now we have a valid request. Send it away.

            this.sendSipMessage(receiver, request, true);
        } catch (final IceException e) {
            System.out.println("JIAMMidlet.sendSipInvite( ): An exception was caught: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 
     * Creates a transaction object, stores the request in the pending requests table
     * and sends the request in a separate thread.
     * 
     * @param receiver 
     * @param request
     * 
     */
    public void sendRequest(String receiver, SipRequest request) {

        // Create a client transaction and its key

        final SipAddress uri = request.getUri();

        final ServerTransaction serverTransaction = new ServerTransaction(request);

        // First add a new record to the pending requests table and then make an asynchronous lookup

        this.pendingRequests.put(serverTransaction.getKey(), request);

        new SendRequestThread(this, serverTransaction, uri).start();
    }

    /**
     * Sends a SIP request via the overlay.
     * 
     * If sending fails due to an unsuccessful lookup and the request is
     * measured as an INVITE, the failure is recorded in the measurements.
     * Other failures are passed to the exception handler.
     * 
     * @param receiver 	The request URI of the outgoing request.
     * @param request 	The outgoing request.
     * @param inviteRequest		Is this an INVITE request.
     * 
     */
    public void sendSipMessage(String receiver, SipRequest request, boolean inviteRequest) {
        final String requestMethod = request.getMethod();

        try {
            if (this.bootstrapMode) {
                final long now = new Date().getTime();
                final long elapsedTime = now - this.startTime;

                System.out.println("JIAMMidlet.sendSipMessage(): Sending a SIP " + requestMethod + " to " + receiver
                        + ", uptime: " + (int) (elapsedTime / 1000) + "s.");
            } else {
                System.out.println("JIAMMidlet.sendSipMessage(): Sending a SIP " + requestMethod + " to " + receiver + ".");
            }

            this.messageSent = true;

            final long start = new Date().getTime();

            request.send();

            final long end = new Date().getTime();

            // Statistic 28 records how long request.send() took, in milliseconds, truncated to
            // int.
            this.measurements.recordStat(28, (int) (end - start));

            if (inviteRequest) {
                // Event 6 is recorded only when send() returned without an exception.
                this.measurements.recordEvent(6);
            }
        } catch (final IceException e) {
            // Lookup failures are recorded in the measurements only for INVITE requests. Other
            // methods are only logged.
            if (e.isLookupFailure()) {
                System.out.println("JIAMMidlet.sendSipMessage(): P2P Lookup failed: " + e.toString());
                this.logger.logToFile("JIAMMidlet.sendSipMessage(): WARNING: P2P Lookup failed: " + e.toString(),
                        2);

                // Record the lookup failure in the measurements.

                if (inviteRequest) {
                    this.handleLookupFailure(e);
                }
            } else {
                this.handleException(e);
            }
        } catch (final Exception e) {
            System.out.println("JIAMMidlet.sendSipMessage(): An exception was caught: " + e.toString());
            this.logger.logToFile("JIAMMidlet.sendSipMessage(): WARNING: An exception was caught: " + e.toString(),
                    2);
            e.printStackTrace();
        }
    }

    /**
     * Records the kind of a failed lookup in the measurements.
     */
    private void handleLookupFailure(IceException e) {
        // Without a lookup error only the general event 5 is recorded. The breakdown by type is
        // skipped.
        if (e.getLookupError() != null) {
            switch (e.getLookupError().getType()) {
                case 7:
                    this.measurements.recordEvent(0);
                    break;

                case 8:
                    this.measurements.recordEvent(2);
                    break;

                case 9:
                    // Update measurements

                    final LookupResult result = (LookupResult) e.getLookupError().getValue();

                    if (result != null) {
                        switch (result.getResponseCode()) {
                            // A response code of -1 records no specific event, only the general
                            // event 5 below.
                            case -1:
                                break;
                            case 404: // Record does not exist in the overlay
                                this.measurements.recordEvent(1);
                                break;
                            // Any response code other than -1 or 404 means the record exists in
                            // the overlay but is invalid.
                            default: // Record exists in the overlay, but is invalid
                                this.measurements.recordEvent(3);
                                break;
                        }
                    }

                    break;
                case 11:
                    // Record does not exist in the overlay.
                    this.measurements.recordEvent(1);
                    break;
                default: // Some other error
                    this.measurements.recordEvent(4);
                    break;
            }
        }

        // Update measurements

        this.measurements.recordEvent(5);
    }

    /**  
     * De-registers the user by terminating the P2P engine, then terminates the application.
     */
    public void deRegister() {
        try {
            System.out.println("De-registering...");

            // After the engine is terminated, control always reaches terminate(), which calls
            // System.exit. The method never returns normally.
            this.p2pEngine.terminateAndWait();

        } catch (final IceException e) {
            System.out.println("JIAMMidlet.deRegister( ): ERROR: " + e.toString());
            e.printStackTrace();
            this.logger.logToFile("JIAMMidlet.deRegister( ): ERROR: " + e.toString(), 2);
            this.terminate();
        } catch (final Exception e) {
            System.out.println("JIAMMidlet.deRegister(): An exception was caught: " + e.toString());
            e.printStackTrace();
            this.terminate();
        }

        this.logger.logToFile("JIAMMidlet.deRegister( ): P2PEngine was terminated.", 5);

        this.terminate();
    }

    /**
     * Main method that starts this client when the program is run from
     * a command line.
     * 
     * @param args
     * 
     */
    public static void main(String[] args) {
        // Create a console reader

        JIAMMidlet.consoleReader = new BufferedReader(new InputStreamReader(System.in));

        new JIAMMidlet(args);
    }

    private void processCommandLineParameters(String[] args) {
        System.out.println("\nJIAMMidlet.processCommandLineParameters( ): Processing command line parameters:\n");

        // Look for the bootstrap mode parameter. If it was not specified, use the value read from the configuration file.

        final String bootstrapArg = ConfigUtils.findStringArg("-bootstrapMode", args);

        if (bootstrapArg != null) {
            final boolean bootstrap = ConfigUtils.stringContainsValueYes(bootstrapArg);
            System.out.println("Bootstrap mode was set to: " + bootstrap);
            this.config.setProperty("bootstrapMode", bootstrap);
        } else {
            System.out.println("No bootstrap mode specified in command line parameters, so bootstrap mode: "
                    + this.config.getBooleanProperty("bootstrapMode"));
        }

        // Look for the server port parameter. If it was not specified, use the value read from the configuration file.

        final int portArg = ConfigUtils.findIntArg("-p2pPort", args);

        // A negative value from findIntArg is treated as "not given", so the value from the config
        // file stays in force.
        if (portArg >= 0) {
            System.out.println("Local server port was set to: " + portArg);
            this.config.setProperty("localPort", portArg);
        } else {
            System.out.println("No port specified in command line parameters, using value: "
                    + this.config.getProperty("localPort"));
        }

        // Make sure that a port number was given

        if (this.config.getIntProperty("localPort") == -1) {
            System.out.println("JIAMMidlet.processCommandLineParameters( ): ERROR: No port specified.");
            System.exit(0);
        }

        // Look for the SIP server port parameter. If it was not specified, use the value read from the configuration file.

        final int sipPortArg = ConfigUtils.findIntArg("-sipPort", args);

        if (sipPortArg >= 0) {
            System.out.println("Local SIP server port was set to: " + sipPortArg);
            this.config.setProperty("sipServerPortPublic", sipPortArg);
        } else {
            System.out.println("No port specified in command line parameters, using value: "
                    + this.config.getProperty("localPort"));
        }

        // Look for the SIP user AOR parameter.

        final String userArg = ConfigUtils.findStringArg("-user", args);

        if (userArg != null) {
            this.userAor = userArg;
            System.out.println("User name was set to: " + this.userAor);
        } else {
            System.out.println("No user name specified in command line parameters. User name: " + this.userAor);
        }

        // Look for the user command mode parameter.

        final String commandModeArg = ConfigUtils.findStringArg("-userCommandMode", args);

        if (commandModeArg != null) {
            this.userCommandMode = ConfigUtils.stringContainsValueYes(commandModeArg);
            this.config.setProperty("userCommandMode", this.userCommandMode);
            System.out.println("User command mode was set to: " + this.userCommandMode);
        } else {
            System.out.println("No user command mode specified in command line parameters, using mode: " + this.userCommandMode);
        }

        final String bootstrapPeerIP = ConfigUtils.findStringArg("-bootstrapPeerIP", args);

        if (bootstrapPeerIP != null) {
            System.out.println("Bootstrap peer's IP address: " + bootstrapPeerIP);
            this.config.setProperty("bootstrapPeerIP", bootstrapPeerIP);
        }

        final int port = ConfigUtils.findIntArg("-bootstrapPeerPort", args);

        if (port >= 0) {
            System.out.println("Bootstrap peer's port: " + port);
            this.config.setProperty("bootstrapPeerPort", port);
        }
    }

    /**
     * This method processes the arguments given when starting the app from the command line.
     *
     * @param args	The arguments given from the command line when starting the app.
     */
    public void processArguments(String[] args) {
        // If we're not given any arguments, print some help on usage and terminate.

        if (args.length == 0) {
            System.out.println("JIAMMidlet.processArguments( ): ERROR: No arguments specified!");
            System.out
                    .println("Example: JIAMMidlet -cfgFile filename -p2pPort 7080 -sipPort 5060 -bootstrapMode yes -user sip:alice@p2psip.net -userCommandMode yes -bootstrapPeerIP 127.0.0.1 -bootsrapPeerPort 7080");
            System.exit(0);
        }

        // The -cfgFile form requires the file name as the second argument. The config file is read
        // before the command line is processed, so command-line values override those from the
        // file.
        if (args[0].equalsIgnoreCase("-cfgFile")) {
            // Set the filename

            final String filename = args[1];

            // Try to parse the file and update parameter values accordingly

            try {
                AppUtils.readConfigFile(filename, this.config, false);
            } catch (final Exception e) {
                System.out.println("ERROR while reading the config file:");
                e.printStackTrace();
                System.exit(0);
            }

            // Allow command line parameters to override file-based parameters

            this.processCommandLineParameters(args);
        } else {
            // Process the command-line parameters, which could override default parameter values

            this.processCommandLineParameters(args);

            // Use the local loopback address as this peer's IP address

            System.out.println(
                    "JIAMMidlet.processArguments( ): The local loopback address will be used as this Peer's IP address.");
            this.config.setProperty("localIPStr", "127.0.0.1");

            // If no bootstrap peer was specified as a command-line parameter,
            // use localhost:7080 as the bootstrap peer's address.

            if (this.config.getProperty("bootstrapPeerIP") == null) {
                System.out.println("JIAMMidlet.processArguments( ): Using default bootstrap peer address: "
                        + JIAMMidlet.LOOPBACK_ADDRESS + ":" + JIAMMidlet.DEFAULT_PORT);
                this.config.setProperty("bootstrapPeerIP", JIAMMidlet.LOOPBACK_ADDRESS);
                this.config.setProperty("bootstrapPeerPort", JIAMMidlet.DEFAULT_PORT);
            }
        }
    }

    /**
     * Cleans up all of the resources used and then exits.
     */
    final void terminate() {
        this.logger.logToFile("Entering method JIAMMidlet.terminate().", 5);

        // Local peer info is created if no uptime has been recorded yet, so it exists before the
        // measurements are printed.
        if (this.measurements.getUptime() < 0) {
            ChordUtils.createLocalPeerInfo(this.p2pEngine.getClient().getChord());
        }

        try {
            this.logger.logToFile("JIAMMidlet.terminate(): Closing all P2PP connections.", 5);

            // The P2PP connections are closed before the SIP client and server shut down. A
            // failure in any of these steps skips the remaining shutdowns but still prints
            // measurements and exits.
            this.p2pEngine.getClient().getChord().getConnections().closeAll();

            this.logger.logToFile("JIAMMidlet.terminate(): Closing SIP UAC.", 5);
            this.sipClient.shutdown();

            this.logger.logToFile("JIAMMidlet.terminate(): Closing SIP UAS.", 5);
            this.sipServer.shutdown();
        } catch (final Exception e) {
            this.logger.logToFile("JIAMMidlet.terminate( ): WARNING: An exception was caught: " + e.toString(),
                    2);
            e.printStackTrace();
        }

        this.logger.logToFile("JIAMMidlet.terminate(): Printing measurement data.", 5);
        this.p2pEngine.getClient().printMeasurements();

        this.logger.logToFile("JIAMMidlet.terminate(): Closing P2pSipLogger.", 5);
        // The log is closed last, after every message that terminate() writes to it.
        LogManager.getInstance().close();

        System.out.println("Exiting from the application.");

        System.exit(0);
    }

    @Override
    public void receiveEvent(DHTEvent evt) {
    }

    /**
     * Schedules the next lookup after a uniformly distributed random interval.
     */
    public void generateLookups() {
        this.lookupTimer = new GenerateLookupsTask(this);

        final Random rand = new Random();
        final int maxLookupInterval = this.config.getIntProperty("maxLookupInterval");
        final int minLookupInterval = this.config.getIntProperty("minLookupInterval");

        // The delay is drawn uniformly in whole seconds and then converted to milliseconds. With
        // minLookupInterval 10 and maxLookupInterval 30, nextInt(20) gives 0..19, so the delay is
        // 10000..29000 ms. The upper bound itself is never reached. maxLookupInterval must be
        // strictly greater than minLookupInterval, because Random.nextInt throws
        // IllegalArgumentException for a bound of zero or less.
        final int next = 1000 * (minLookupInterval + rand.nextInt(maxLookupInterval - minLookupInterval));

        final Clock timer = new Clock();
        timer.schedule2(this.lookupTimer, next);

        this.logger.logToFile("JIAMMidlet.generateLookups( ): Next lookup will be performed in " + next + " ms.",
                5);
        System.out.println("Next lookup will be performed in " + next + " ms.");
    }

    /**
     * Schedules the next call after an exponentially distributed time.
     *
     */
    public void makeCalls() {
        this.callTimer = new MakeCallsTask(this);
        int callInterArrivalTime = this.config.getIntProperty("callInterarrivalTime");

        // Draw an exponentially distributed time until the next call will be made.

        double callWaitTimer = 1000.0 * callInterArrivalTime;
        final ExpRand er = new ExpRand();
        // The drawn value is truncated to whole milliseconds before it is used as the timer delay.
        int next = (int) er.nextExponential(callWaitTimer);

        Clock timer = new Clock();
        timer.schedule2(this.callTimer, next);

        this.logger.logToFile(
                "JIAMMidlet.makeCalls( ): Next call will be initiated in " + next + " ms.",
                5);
        System.out.println("Next call will be initiated in " + next + " ms.");
    }

    /**
     * Sends a message to each buddy of a randomly chosen buddy list,
     * which makes a lookup for each of them.
     */
    public void doLookupsForBuddies() {
        int buddyListSize = this.config.getIntProperty("buddyListSize");

        for (int i = 0; i < buddyListSize; i++) {
            // Get user name to lookup
            String userName = this.config.getUserNameGenerator().getRandomUserName();

            this.logger.logToFile("JIAMMIDlet.doLookupsForBuddies(): Searching for buddy number " + (i + 1) + ": " + userName
                    + ".", 5);

            String callee = userName;
            String calleeSDP = "foobar";

            // Send a message to the user
            this.sendInstantMessage(callee, calleeSDP);

            try {
                // This adds a 100 ms gap between consecutive buddy messages. An interrupt only
                // cuts one gap short and the loop continues.
                Thread.sleep(100); //lets wait 100 ms between calls
            } catch (InterruptedException ex) {

                this.logger.logToFile("JIAMMIDlet.doLookupsForBuddies(): WARNING: An exception was caught: " + ex.toString(),
                        2);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Generates lookups for intentionally added bogus records.
     */
    public void generateLookupsForBogusRecords() {
        this.lookupTimer = new GenerateBogusLookupsTask(this);

        final Random rand = new Random();
        final int maxLookupInterval = this.config.getIntProperty("maxLookupInterval");
        final int minLookupInterval = this.config.getIntProperty("minLookupInterval");

        // The same uniform whole-second draw as in generateLookups() applies here. With min 5 and
        // max 15 the delay is 5000..14000 ms, and max must exceed min or Random.nextInt throws.
        final int next = 1000 * (minLookupInterval + rand.nextInt(maxLookupInterval - minLookupInterval));

        final Clock timer = new Clock();
        timer.schedule2(this.lookupTimer, next);

        this.logger.logToFile("JIAMMidlet.generateLookupsForBogusRecords( ): Next lookup will be performed in " + next + " ms.",
                5);
        System.out.println("Next bogus lookup will be performed in " + next + " ms.");
    }

    /**
     * Performs a leave.
     */
    public void leaveOverlay() {
        try {
            // Pending lookups are cancelled before the leave, so none fire while the peer is
            // leaving.
            if (this.lookupTimer != null) {
                System.out.println("JIAMMidlet.leaveProcedure(): lookup timer will be cancelled.");
                this.lookupTimer.cancel();
            }

            // Start leave supervision

            this.startLeaveSupervision();

            // Send the leave in a new thread.

            final LeaveThread leaveThread = new LeaveThread(this);
            leaveThread.start();
        } catch (final Exception e) {
            this.logger.logToFile("JIAMMidlet.leaveOverlay( ): ERROR: An exception was caught: " + e.toString(), 1);
            e.printStackTrace();
        }
    }

    /**
     * Schedules a leave after the given time in milliseconds, or after a uniformly
     * distributed random time if the given time is -1.
     */
    public void scheduleLeave(int longPeriod) {
        this.leaveTimer = new LeaveOverlayTask(this);

        final Random rand = new Random();
        int next = longPeriod;

        // If no leave timer was received from the bootstrap peer, generate one

        if (longPeriod == -1) {
            final int maxUptime = this.config.getIntProperty("maxUptime");
            final int minUptime = this.config.getIntProperty("minUptime");

            // The uptime is drawn in whole seconds and converted to milliseconds. With minUptime
            // 60 and maxUptime 120 the leave happens after 60000..119000 ms. maxUptime must be
            // greater than minUptime or Random.nextInt throws.
            next = 1000 * (minUptime + rand.nextInt(maxUptime - minUptime));

        }

        final Clock timer = new Clock();
        timer.schedule2(this.leaveTimer, next);

        this.logger
                .logToFile("JIAMMidlet.leaveOverlay( ): Leave will be performed after " + next + " ms.", 5);

        System.out.println("Leave will be performed after " + next + " ms.");
    }

    /**
     * Starts a timer that supervises whether the leave has been completed.
     * 
     */
    public void startLeaveSupervision() {
        this.leaveSupervisionTimer = new LeaveSupervisionTask(this);

        // leaveSupervisionTimer is configured in seconds. For example, 30 gives 30000 ms.
        int next = 1000 * this.config.getIntProperty("leaveSupervisionTimer");

        final Clock timer = new Clock();
        timer.schedule2(this.leaveSupervisionTimer, next);

        this.logger.logToFile("JIAMMidlet.leaveSupervision(): Leave supervision timer (" + next + " ms) was started.",
                5);

        System.out.println("Leave supervision timer (" + next + " ms) was started.");
    }

    /*****************************************************************************************
     * Exception handling
     *****************************************************************************************/

    @Override
    public void handleException(IceException e) {
        final String msg = e.toString();

        // Don't print the stack trace for exceptions about a closed socket.

        if (msg.indexOf("Socket closed") < 0) {
            System.out.println("JIAMMidlet.handleException( ): ERROR: " + msg);
            e.printStackTrace();
        }

        this.logger.logToFile("JIAMMidlet.handleException( ): ERROR: " + msg, 2);
    }

    @Override
    public void receiveCallback(String lookupID) {
    }

    /**
     * Receives an asynchronous callback with the result of a lookup and sends the
     * pending SIP request that the lookup was made for.
     * 
     * @param result  The result of the lookup operation
     */
    @Override
    public void receiveCallback(LookupResult result) {
        // The lookup ID is the key into pendingRequests, so a result without one cannot be matched
        // to a request.
        if (result.getLookupID() == null) {
            throw new NullPointerException("JIAMMidlet.receiveCallback( ): result.getLookupID( ) returned NULL!");
        }

        this.logger
                .enterMethod("JIAMMidlet.receiveCallback(LookupResult): A callback was received. Lookup result: "
                        + result.toString());

        // Get the request based on the lookup ID

        final SipRequest request = this.pendingRequests.get(result.getLookupID());
        final IPEndpoint ip = result.getIpEndpoint();

        // A missing entry means the request was never stored or was already removed by an earlier
        // callback. This is treated as an error rather than ignored.
        if (request == null) {
            if (this.logger.getLogLevel() >= 5) {
                // Show the hashtable's contents

                this.logger.logInfo("Contents of pendingRequests table: " + this.pendingRequests.toString());
            }

            throw new NullPointerException("JIAMMidlet.receiveCallback( ): No SIP request with key '"
                    + result.getLookupID() + "' was present in the pending "
                    + "requests table! Size of the table: " + this.pendingRequests.size());
        }

        final SipAddress uri = request.getUri();

        this.logger.logInfo("JIAMMidlet.receiveCallback(LookupResult): The lookup was sent to resolve URI '" + uri.toString()
                + "'.");

        // Check whether the lookup succeeded.

        if (!result.isSuccessful()) {
            this.logError("JIAMMidlet.receiveCallback( ): The lookup failed.");

            // This lookup was finished, so remove it from the hashtable

            this.pendingRequests.remove(result.getLookupID());

            return;

        }

        final String lookupID = result.getLookupID();

        IPEndpoint realDestIP = null;

        // If we want to use ICE, check if there's already an outgoing connection with this node or whether one has
        // to be established.

        if (this.config.getBooleanProperty("useICE")) {
            realDestIP = this.establishIceConnection(result, request, ip);

            if (realDestIP == null) {
                return;
            }
        }

        // handleSuccessfulLookup uses ip as the next hop. On the ICE path, establishIceConnection
        // has already overwritten ip with the connection's remote address.
        this.handleSuccessfulLookup(result, ip, request, realDestIP);

        // This lookup was successfully finished, so remove it from the hashtable

        this.pendingRequests.remove(result.getLookupID());

        this.logger.exitMethod("JIAMMidlet.receiveCallback( ): size of pending requests table: " + this.pendingRequests.size());
    }

    private void handleSuccessfulLookup(LookupResult result, IPEndpoint outboundProxyAddress, SipRequest request,
            IPEndpoint ipConnectionReal) {

        this.logger.logInfo("JIAMMidlet.handleSuccessfulLookup( ): The lookup was successful.");

        final String outboundProxyHostName = outboundProxyAddress.getIpAddress();

        new SendSipMessageThread(this, request, outboundProxyHostName, outboundProxyAddress.getPort()).start();
    }

    /**
     * Uses an existing connection to the fetched peer, or starts an AppAttach to set one up.
     * 
     * @return The endpoint of the existing connection, or null if no connection exists yet or it failed.
     */
    public IPEndpoint establishIceConnection(LookupResult result, SipRequest request, IPEndpoint ip) {
        final String lookupID = result.getLookupID();
        IPEndpoint ipConnectionReal;

        // The fetched Peer-ID identifies the connection to reuse or the AppAttach target, so it is
        // mandatory.
        if (result.getFetchedPeerID() == null) {
            throw new NullPointerException("JIAMMidlet.establishICEConnection( ): Peer-ID in the LookupResult is null!");
        }

        final PeerID destPeerID = new PeerID(result.getFetchedPeerID());

        if (!Connection.exists(destPeerID)) {
            this.logger.logInfo("JIAMMidlet.establishICEConnection( ): Using an AppAttach to establish a connection for SIP.");

            // Try to set up an ICE connection with the remote host

            boolean connectionOK = this.setupIceConnection(destPeerID, lookupID);

            // When the AppAttach request could not be sent, the pending request is dropped here,
            // because no AppAttach callback will arrive for it.
            if (!connectionOK) {
                this.logError("JIAMMidlet.establishICEConnection( ): Failed to set up an ICE connection for SIP.");

                // Remove the request from the hashtable.

                this.pendingRequests.remove(result.getLookupID());

                return null;
            }

            // The AppAttach was started. The request stays in pendingRequests under the lookup ID,
            // which serves as the appAttachID. It is sent later by receiveCallback(int,
            // IceSession, String) when the connection is ready, so null stops the caller from
            // sending it now.
            return null;
        } else {
            if (this.logger.getLogLevel() >= 5) {
                this.logger
                        .logInfo("JIAMMidlet.establishICEConnection( ): We already have a SipIPConnection with this peer: "
                                + destPeerID.toShortHexString());
            }

            final IceSession connection = Connection.find(destPeerID);
            String remoteHost;
            int remotePort;

            try {
                remoteHost = connection.getRemoteHost();
                remotePort = connection.getRemotePort();
            } catch (final IceException e) {
                this.logger.logError("JIAMMidlet.establishICEConnection( ): An exception was caught: " + e.toString());

                // Remove the request from the hashtable.

                this.pendingRequests.remove(result.getLookupID());

                return null;
            }

            // Replace IP address and port with those contained in the SipICEConnection

            ip.setIpAddress(remoteHost);
            ip.setPort(remotePort);
            ip.setTransport(connection.getTransport());

            ipConnectionReal = connection.getEndpoint();
        }

        return ipConnectionReal;
    }

    /**
     * Sets up an ICE connection by performing an AppAttach procedure.
     * 
     * @param destPeerID Destination Peer-ID of the AppAttach.
     * @param appAttachID Key of the pending SIP request that will be sent through the connection.
     * @return True if the AppAttach request was successfully sent and false otherwise.
     * 
     */
    private boolean setupIceConnection(PeerID destPeerID, String appAttachID) {
        this.logger.enterMethod("JIAMMidlet.setupSipICEConnection( )");

        try {
            // appAttachID is passed through so the later AppAttach callback can find the pending
            // SIP request under the same key.
            this.p2pEngine.getClient().setupConnection(destPeerID, this, appAttachID);
        } catch (final IOException e) {
            this.logger.logError("JIAMMidlet.setupSipICEConnection( ): An exception was caught: " + e.toString());
            e.printStackTrace();
            return false;
        }

        this.logger.exitMethod("JIAMMidlet.setupSipICEConnection( )");

        return true;
    }

    public void logDebug(String message) {
        this.logger.logToConsole(message, 5);
        this.logger.logToFile(message, 5);
    }

    public void logError(String message) {
        this.logger.logToConsole(message, 1);
        this.logger.logToFile(message, 1);
    }

    @Override
    public String getProperty(String key) {
        return this.config.getProperty(key);
    }

    @Override
    public void receiveCallback(int status, IceSession connection, String appAttachID) {
        this.logger.enterMethod("JIAMMidlet.receiveCallback(int, SipICEConnection, String)");

        // Extract the request from the pending requests Hashtable.

        final SipRequest request = this.pendingRequests.get(appAttachID);

        if (request == null) {
            if (this.logger.getLogLevel() >= 5) {
                // Show the hashtable's contents

                this.logger.logInfo("OutboundProxy.receiveCallback(AppAttach): Contents of the pendingRequests table: "
                        + this.pendingRequests.toString());
            }

            throw new NullPointerException("JIAMMidlet.receiveCallback(AppAttach): No SIP request with key '" + appAttachID
                    + "' was present in the pending "
                    + "requests table! Size of the table: " + this.pendingRequests.size());
        }

        final SipAddress uri = request.getUri();

        this.logger.logInfo("JIAMMidlet.receiveCallback(AppAttach): The AppAttach procedure was initiated to send a "
                + request.getMethod() + " request to '" + uri.toString() + "'.");

        // A status of 0 means the AppAttach succeeded. Any other value is treated as failure and
        // the connection is closed.
        if (status == 0) {
            // Change the listener of the SipICEConnection object

            connection.setListener(this.sipServer);

            // Get the lower layer IP address and port

            String remoteHost;
            int remotePort;

            try {
                remoteHost = connection.getRemoteHost();
                remotePort = connection.getRemotePort();
            } catch (final IceException e) {
                this.logError("JIAMMidlet.receiveCallback( ): A SipException was caught: " + e.toString());
                // The early return skips the common removal below, so the entry is removed here.
                this.pendingRequests.remove(appAttachID);
                return;
            }

            // Get the real IP address and port numbers of the destination

            final IPEndpoint realDestIP = new IPEndpoint(remoteHost, remotePort, "udp");

            // Register the connection for the remote address.

            Connection.open(connection, remoteHost, remotePort, "udp");

            // Send the request that was pending for this appAttach call

            this.handleSuccessfulLookup(null, realDestIP, request, connection.getEndpoint());

        }

        else {
            this.logger.logWarning("JIAMMidlet.receiveCallback(AppAttach): The AppAttach request failed. The SIP request won't be sent.");

            // Close the pending connection.

            try {
                connection.close();
            } catch (final IceException e) {
                this.logger
                        .logWarning("JIAMMidlet.receiveCallback( ): A SipException was caught while closing a SipICEConnection( ): "
                                + e.toString());
            }
        }

        // Remove the requests from the hashtable, because they have been handled (whether success or failure).

        this.pendingRequests.remove(appAttachID);

        this.logger.exitMethod("JIAMMidlet.receiveCallback(int, SipICEConnection, String)");
    }

    @Override
    public void incomingAppAttach(IceSession ice) {
        this.logger.enterMethod("JIAMMidlet.incomingAppAttach( )");

        // Read the remote IP address and port from the SipICEConnection

        String remoteHost;
        int remotePort;

        try {
            remoteHost = ice.getRemoteHost();
            remotePort = ice.getRemotePort();
        } catch (final IceException e) {
            this.logger.logError("JIAMMidlet.incomingAppAttach( ): Failed to read the remote transport address: "
                    + e.toString());
            return;
        }

        // Set the SIP Server as a listener on this connection.

        ice.setListener(this.sipServer);

        // Register the connection for the remote address.

        Connection.open(ice, remoteHost, remotePort, ice.getTransport());

        this.logger.exitMethod("JIAMMidlet.incomingAppAttach( )");
    }

    @Override
    public void onTick() {
    }

    @Override
    public void onStop(long time) {
    }

    @Override
    public void candidateGatheringForIncomingAppAttachFinished(int port) {
    }

    @Override
    public byte[] sign(byte[] message, byte[] userName, byte[] nonce) {
        return null;
    }
}
