package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipDialog;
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
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.parser.SipParser;
import com.ericsson.mediaproxy.IRtpCallbackReceiver;
import com.ericsson.mediaproxy.MediaHandler;
import com.ericsson.mediaproxy.SDPHandler;
import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.chord.ChordConstants;
import com.ericsson.p2psip.chord.ChordUtils;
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
 * Test application for SIP-based P2P communication.
 */
public class JIAMMidlet implements SipExceptionHandler, MIDlet, IAppAttachCallbackReceiver, IIncomingAppAttachHandler, ICallbackReceiver
{
    // Constants for the P2P SIP application menu.
    private static final int MENU_REGISTER = 1;
    private static final int MENU_SEND_IM = 2;
    private static final int MENU_DEREGISTER = 3;
    
    private static final int PING_PAYLOAD_SIZE = 500;
    
    private static boolean CALLS_TO_BOGUS_RECORDS = true;
    
    private static final boolean TEST_SERVICE_DISCOVERY = false;

    private static final boolean MEDIA_NAT_TRAVERSAL_ENABLED = false;
    
    private SipSession session;
    private SipDialog dialog;
    private boolean registered;
    private boolean isP2pCall;
    
    /** Object for storing the configuration settings */
    private ConfigData p2pConfigData;
        
    private static BufferedReader stdin;    // Standard input stream
    
    public static final String defaultBootstrapPeerIP = "127.0.0.1";
    public static final int defaultBootstrapPeerPort = 7080;
    private String userName = null;
    private boolean userCommandMode;
    
    private long querySendTime = 0L;
    
    private int bogusLookupCounter;
    private Vector bogusRecords;
    private static boolean PERFORM_BOGUS_QUERIES_INSTEAD_OF_NORMAL_QUERIES = true;
    
    private boolean bootstrapMode;
    
    // Timestamp of a call attempt.
    private long callTimestamp;
    
    // Timestamp of sending the INVITE request.
    private long inviteSendTime;
    
    // Logger object for SIP-specific logging. 
    private P2pSipLogger logger = P2pSipLogger.getInstance();
    
    // Reference to the P2P Engine instance, which does all the P2P-related stuff, e.g. resolving SIP URIs.
    private P2PEngine p2pEngine;

    // Object for measuring the performance of the implementation.
    private MeasurementData measurementData;
    
    private UAS uas;
    private UAC uac;
    
    // Timers for generating calls and IM messages and for leaving the P2P overlay. 
    MyTimerTask lookupTimer, leaveTimer, leaveSupervisionTimer, makeCallsTimer;
    
    // Contains information about the SIP requests that have been sent to the P2P network.
    // The SIP messages are saved to a table when sending them to P2P overlay, after which they
    // can be fetched from the table after receiving a callback from the P2P engine.
    private PendingRequestTable pendingRequests;
    
    private SDPHandler sdpHandler;
    private MediaHandler mediaHandler;    
    
    /**
     * Constructor. Reads the settings, starts P2P components, creates the SIP user agents
     * and registers to the P2P overlay or starts processing user commands.
     * @param args
     */
    public JIAMMidlet( String[] args )
    {    	
    	bogusLookupCounter = 0;
    	isP2pCall = false;
    	registered = false;
        
        Configuration.init(this);
        
    	p2pConfigData = new ConfigData();
    	    	
    	bootstrapMode = false;
    	
        callTimestamp = -1L;
        inviteSendTime = -1L;
        
        measurementData = new FullMeasurementData();
        pendingRequests = new PendingRequestTable();
        
        sdpHandler = new SDPHandler();
        mediaHandler = new MediaHandler();
        
        // Arguments must be processed before setConfiguration, which reads the user name and ports
        // from p2pConfigData.
        processArguments( args );
        
        setConfiguration();
        
        // Exit if the configuration data was not valid.
        if( p2pConfigData.validate() == false )
        {
        	System.out.println("ERROR: Exiting due to invalid config settings.");
        	System.exit( 0 );
        }
        
        try
        {
            p2pEngine = new P2PEngine( p2pConfigData );
            p2pEngine.initialize( this,
            		              p2pConfigData.getIntProperty( "localPort" ),
            		              p2pConfigData.getBooleanProperty( "bootstrapMode" ),
            		              userName,
            		              measurementData,
            		              null,
            		              false,
            		              null );
            
            String hostname = getMyHostname( );
            System.out.println("HOSTNAME: " + hostname);
            p2pEngine.getDht( ).getData( ).getCrawlerHandler( ).setHostname( hostname );
        }
        catch( Exception e )
        {
            System.out.println( "Constructor of JIAMMidlet caught an exception when calling P2PEngine.initialize( ): " + e.toString( ) );
            e.printStackTrace( );
            System.exit( 0 );
        }

        try
        {
        	// UAS and UAC need p2pEngine, so they are created after initialization.
        	uas = new UAS( this );
        	uac = new UAC( this );
        }
        catch( SipException e )
        {
        	System.out.println( "Constructor of JIAMMidlet caught an exception: " + e.toString( ) );
        	e.printStackTrace( );
        	System.exit( 0 );
        }
        
        if( p2pConfigData.getBooleanProperty( "bootstrapMode" ) )
        {
        	bootstrapMode = true;
        	registered = true;
        }
        
        // These static flags are reassigned on every construction from the config, which overrides
        // their initial values.
        if( p2pConfigData.getBooleanProperty( "useBogusRecordLookups" ) )
        {
        	CALLS_TO_BOGUS_RECORDS = true;
        	PERFORM_BOGUS_QUERIES_INSTEAD_OF_NORMAL_QUERIES = true;
        }
        else
        {
        	CALLS_TO_BOGUS_RECORDS = false;
        	PERFORM_BOGUS_QUERIES_INSTEAD_OF_NORMAL_QUERIES = false;
        }
        
        if( p2pConfigData.getBooleanProperty( "userCommandMode" ) )
        {        
	        // Process user menu selections.
	        processUserCommands( );
        }
        else
        {
        	// The bogus records are added to the resource table only on a bootstrap peer. Every
        	// peer keeps the list to use as lookup and call targets.
        	bogusRecords = addBogusRecords( );
        	
        	if( bootstrapMode )
        	{
        		// querySendTime marks the start of the bootstrap peer's network uptime, which is
        		// used for name selection and logging.
        		querySendTime = (new Date( )).getTime( );
        		
        		if( PERFORM_BOGUS_QUERIES_INSTEAD_OF_NORMAL_QUERIES )
        			generateLookupsForBogusRecords( );
        		else
        			generateLookups( );
        		
	        	// The bootstrap peer stays here until 'q' is entered. It counts the bogus records
	        	// that are still stored and prints the measurements before exiting.
	        	while( true )
	        	{
		            System.out.println( "Press 'q' to quit." );
		        	
		            String command = AppUtils.readLine( stdin );
		        	
		            if( command.equalsIgnoreCase( "q" ) )
		            {
		            	if( measurementData.getUptime( ) < 0 )
		            		ChordUtils.calculateUptime( p2pEngine.getDht( ).getData( ) );
		            	
		            	checkForBogusRecords( bogusRecords );
		            	
		            	p2pEngine.getDht( ).printMeasurementData( );
		            	
		            	LogWriter.getInstance( ).close( );
		            	System.exit( 0 );
		            }
	        	}
        	}
        	else
        	{
        		register( );
        	} 	
        }
    }
    
    private Vector addBogusRecords( )
    {
    	ResourceRecordTable rrt = p2pEngine.getDht( ).getData( ).getResourceObjectTable( );
    	Vector store = new Vector( );
    	
    	// Add some bogus records just for testing and debugging purposes.
    	IPEndpoint ipA = new IPEndpoint( "255.255.255.255", 255, "udp" );
    	Peer peerA = new Peer( ipA );
    	ContactRecord userRecordA = new ContactRecord( "sip:bogus1@p2psip.net", peerA, 0 );
    	if( bootstrapMode )
    		rrt.addElement( userRecordA );
    	store.addElement( userRecordA );
		
    	IPEndpoint ipB = new IPEndpoint( "128.128.128.128", 128, "udp" );
    	Peer peerB = new Peer( ipB );
    	ContactRecord userRecordB = new ContactRecord( "sip:foo2@overlay.com", peerB, 0 );
    	if( bootstrapMode )
    		rrt.addElement( userRecordB );
    	store.addElement( userRecordB );
    			
    	IPEndpoint ipC = new IPEndpoint( "64.64.64.64", 64, "udp" );
    	Peer peerC = new Peer( ipC );
    	ContactRecord userRecordC = new ContactRecord( "sip:bar3@network.fi", peerC, 0 );
    	if( bootstrapMode )
    		rrt.addElement( userRecordC );
    	store.addElement( userRecordC );

    	IPEndpoint ipD = new IPEndpoint( "32.32.32.32", 32, "udp" );
    	Peer peerD = new Peer( ipD );
    	ContactRecord userRecordD = new ContactRecord( "sip:test4@foobar.org", peerD, 0 );
    	if( bootstrapMode )
    		rrt.addElement( userRecordD );
    	store.addElement( userRecordD );

    	IPEndpoint ipE = new IPEndpoint( "16.16.16.16", 16, "udp" );
    	Peer peerE = new Peer( ipE );
    	ContactRecord userRecordE = new ContactRecord( "sip:invalid5@bogus.se", peerE, 0 );
    	if( bootstrapMode )
    		rrt.addElement( userRecordE );
    	store.addElement( userRecordE );

    	IPEndpoint ipF = new IPEndpoint( "8.8.8.8", 8, "udp" );
    	Peer peerF = new Peer( ipF );
    	ContactRecord userRecordF = new ContactRecord( "sip:bogus6@overlay.com", peerF, 0 );
    	if( bootstrapMode )
    		rrt.addElement( userRecordF );
    	store.addElement( userRecordF );
    	
    	IPEndpoint ipG = new IPEndpoint( "111.111.111.111", 111, "udp" );
    	Peer peerG = new Peer( ipG );
    	ContactRecord userRecordG = new ContactRecord( "sip:foo7@network.fi", peerG, 0 );
    	if( bootstrapMode )
    		rrt.addElement( userRecordG );
    	store.addElement( userRecordG );

    	IPEndpoint ipH = new IPEndpoint( "222.222.222.222", 222, "udp" );
    	Peer peerH = new Peer( ipH );
    	ContactRecord userRecordH = new ContactRecord( "sip:bar8@foobar.org", peerH, 0 );
    	if( bootstrapMode )
    		rrt.addElement( userRecordH );
    	store.addElement( userRecordH );

    	IPEndpoint ipI = new IPEndpoint( "123.123.123.123", 123, "udp" );
    	Peer peerI = new Peer( ipI );
    	ContactRecord userRecordI = new ContactRecord( "sip:test9@bogus.se", peerI, 0 );
    	if( bootstrapMode )
    		rrt.addElement( userRecordI );
    	store.addElement( userRecordI );
    	
    	IPEndpoint ipJ = new IPEndpoint( "33.33.33.33", 33, "udp" );
    	Peer peerJ = new Peer( ipJ );
    	ContactRecord userRecordJ = new ContactRecord( "sip:invalid10@p2psip.net", peerJ, 0 );
    	if( bootstrapMode )
    		rrt.addElement( userRecordJ );
    	store.addElement( userRecordJ );
    	
    	return store;
    }
    
    private void checkForBogusRecords( Vector bogusRecords )
    {
		ResourceRecordTable rrt = p2pEngine.getDht( ).getData( ).getResourceObjectTable( );
		
		int found = 0;
		for( int i = 0; i < bogusRecords.size( ); i++ )
		{
			ResourceRecord rr = (ResourceRecord) bogusRecords.elementAt( i );
			// A record counts as found when its resource ID is present in the local table.
			int pos = rrt.indexOf( rr.getResourceID( ), measurementData, 0 );
			
			if( pos >= 0 )
				found++;
		}
		
		logger.log( "JIAMMidlet.checkForBogusRecords( ): " + found + " out of " + bogusRecords.size( ) + " bogus records were found.", 2 );
	}

    private void setConfiguration( )
    {    	
    	ChordConstants chordSettings = ChordConstants.getInstance( );
    	
    	// Set values for Chord protocol constants.
    	chordSettings.setProperty( 0, false );
    	chordSettings.setProperty( 1, true );
    	chordSettings.setProperty( 2, false );
    	chordSettings.setProperty( 3, true );    	
    	chordSettings.setProperty( 4, false );
    	    
        // Set some values for SIP-related configuration settings.
        p2pConfigData.setProperty( "usingSip", true );
    	
    	// Set the log level for console output.
    	p2pConfigData.setProperty( "consoleOutputLevel", 2 );
    	
        // Name of the log file.
        p2pConfigData.setProperty( "logFile", "p2psipLogfile.txt" );

        // Set as the peer's user name the SIP user name specified in the settings file.
    	String sipUserAoR = p2pConfigData.getProperty( "SIP_USER_AOR" );
    
    	try
		{
			// Parse the AoR.
			// A user name given on the command line takes precedence over the configured AoR.
			if( userName == null )
			{
				Address addr = (Address) SipParser.getParser( sipUserAoR ).SipAddress( );
				userName = addr.getURI( ).toString( );
			}
		}
		catch( ParseException e )
		{    		
			throw new RuntimeException( e.getMessage( ) );
		}
		
		if( p2pConfigData.getBooleanProperty( "randomUserName" ) )
			userName = null;

		p2pConfigData.setUserNameGenerator( new UserNameGenerator( p2pConfigData ) );
		
		// A random or empty name is replaced. The first generated name is used only on a bootstrap
		// peer with central assignment.
		if( userName == null || userName.length( ) == 0 )
			if( p2pConfigData.getBooleanProperty( "centralNameAssignment" ) && p2pConfigData.getBooleanProperty( "bootstrapMode" ) )
				userName = p2pConfigData.getUserNameGenerator( ).getFirstName( );
			else
				userName = AppUtils.generateUniqueUserName( p2pConfigData.getIntProperty( "localPort" ), p2pConfigData.getBooleanProperty( "usingSip" ) );
		Configuration.setProperty( "SIP_USER_AOR", userName );		
        
        Configuration.setProperty( "sipServerPortPublic", p2pConfigData.getProperty( "sipServerPortPublic" ) );
        Configuration.setProperty( "sipServerPortLocal", p2pConfigData.getProperty( "sipServerPortLocal" ) );
                
        Configuration.setProperty( "sipTimerT1", "500" );
        Configuration.setProperty( "sipTimerT2", "4000" );
        Configuration.setProperty( "sipTimerT4", "5000" );
               
        // Generate an IPEndpoint object for the bootstrap server.
        String transport = p2pConfigData.getProperty( "transportProtocol" );
        
        // Any transport other than udp or tcp, ignoring case, is stored as stun.
        if( transport.equalsIgnoreCase( "udp" ) )        	
        	transport = "udp";
        else if( transport.equalsIgnoreCase( "tcp" ) )        	
        	transport = "tcp";
        else
        	transport = "stun";
        
        p2pConfigData.updateProperty( "transportProtocol", transport );
        
        IPEndpoint bootstrapServerAddress = new IPEndpoint( p2pConfigData.getProperty( "bootstrapPeerIP" ),
        		                                            p2pConfigData.getIntProperty( "bootstrapPeerPort" ),
                                                            transport );
        Peer bootstrapPeer = new Peer( bootstrapServerAddress );
        p2pConfigData.setBootstrapPeer( bootstrapPeer );
    }
    
    /**
     * Prompts the user to make some selection and sends the corresponding SIP message.
     *
     */
    private void processUserCommands( )
    {
    	boolean quit = false;
    	
    	while( !quit )
    	{
	        printMenu( );
	        
	        int menuChoice = AppUtils.readInteger( stdin );
	
	        switch( menuChoice )
	        {
	        	case MENU_REGISTER:
	        	{
	        		if( !registered )
	        			register( );
	        		else
	        			System.out.println( "JIAMMidlet.processUserCommands(): The user is already registered." );
	        		break;
	        	}
	        	case MENU_SEND_IM:
	        	{
	        		if( registered )
	        			sendInstantMessage( null, null );
	        		else
	        			System.out.println( "JIAMMidlet.processUserCommands(): The user is not registered." );
	        		break;
	        	}
	        	case MENU_DEREGISTER:
	        	{
	        		if( registered )
	        			deRegister( );	
	        		else
	        			System.out.println( "JIAMMidlet.processUserCommands(): The user is not registered." );
	        		break;
	        	}
	        	default:
	        	{
	        		System.out.println( "Invalid menu choice." );
	        	}
	        }
    	}
    }
    
    /**
     * Prints the application menu.
     *
     */
    private void printMenu( )
    {
        System.out.println( "Available actions: " );
        System.out.println("  " + MENU_REGISTER + ". Register" );
        System.out.println("  " + MENU_SEND_IM + ". Send instant message" );
        System.out.println("  " + MENU_DEREGISTER + ". De-register" );
    }
    
    /**
     * Sends a ping request to the ping server and waits for its reply. Calculates
     * the round-trip time based on the timestamp in the reply message. If the ping
     * server is not available (or does not send a reply for some reason), this
     * method returns -1.
     * @return The ping delay in milliseconds, or -1 the ping failed.
     */
    private long ping( )
    {
    	logger.log( "Entering method JIAMMidlet.ping( ).", 5 );
    	
    	String pingServerIP = p2pConfigData.getProperty( "pingServerIP" );
    	int pingServerPort = p2pConfigData.getIntProperty( "pingServerPort" );
    	
    	// First, create the string containing the timestamp and thereafter a payload of fixed size.
    	String message = (new Date( )).getTime( ) + ";";
    	for( int i = 0; i < PING_PAYLOAD_SIZE; i++ )
    		message += "j";
    	
    	String pingServerReply = null;
    	
		try
		{
			System.out.println( "Sending a ping to the ping server." );
			MySocket clientSocket = new MySocket( "socket://", pingServerIP, pingServerPort );
			
			OutputStream os = clientSocket.openOutputStream( );
		    InputStream is = clientSocket.openInputStream( );
	
		    // Send the message to the host.
	        byte[] bytes = message.getBytes( );	        
	        
	        os.write( bytes );
	        os.flush( );
	        
        	// Receive data.
            // Read the response from the input stream
        	int c = 0;
    		int bytesToRead = 0;
    		// The first read blocks until a reply byte arrives. The loop body runs at most once.
    		// It sizes the buffer from that byte plus whatever is already available.
    		while( ( c = is.read( ) ) != -1 )
    		{
    			bytesToRead = is.available( ) + 1;
    			logger.log( "JIAMMidlet.ping(): Received a PING reply from the ping server. Bytes to read: " + bytesToRead + ".", 5 );
    			break;
    		}
    		
    		// If the stream ends before any byte arrives, bytesToRead stays 0 and the zero-length
    		// array fails at the next line. The catch below then leaves the reply null, which
    		// gives an RTT of -1.
    		byte[] receivedData = new byte[ bytesToRead ];
    		receivedData[ 0 ] = (byte) c;

    		for( int i = 1; i < bytesToRead; i++ )
   			{
    			receivedData[ i ] = (byte) is.read( );
    		}
	        
	        is.close( );
	        os.close( );
			clientSocket.close( );
			
			pingServerReply = new String( receivedData );
		} 
		catch( Exception e )
		{
			System.out.println( "JIAMMidlet.ping( ): WARNING: Sending failed due to an exception: " + e.toString( ) );
			e.printStackTrace( );
		}
		
		long rtt = -1L;
		if( pingServerReply != null )
			rtt = processPingServerReply( pingServerReply );
		
		logger.log( "Exiting method JIAMMidlet.ping( ).", 5 );
		return rtt;
    }

    /**
     * Reads the ping server's reply and calculates the RTT.
     * @param message The ping server's reply.
     * @return The round-trip time (RTT), or -1 if the reply was invalid.
     */
    private long processPingServerReply( String message )
    {
    	System.out.println( "Ping server reply: " + message );
    	
    	Vector contents = StringUtils.split( message, ';' );
    	
    	// A reply is accepted only with at least three semicolon-separated fields: the echoed
    	// timestamp, the IP address and the port.
    	if( contents == null || contents.size( ) < 3 )
    	{
    		System.out.println( "Received an invalid reply from the ping server." );
    		return -1L;
    	}
    	
    	// The reply contains three components delimited by a semicolon:
    	// 1: Timestamp when sending the ping request
    	// 2: IP address of the sender's computer (as seen from the ping server).
    	// 3: Port number of the sender's computer (as seen from the ping server).
    	String myIP = (String) contents.elementAt( 1 );
    	String myPort = (String) contents.elementAt( 2 );
    	
    	// A non-numeric first field throws NumberFormatException. This is not caught here, so it
    	// reaches ping()'s caller.
    	long sendTime = Long.parseLong( (String) contents.elementAt( 0 ) );
    	
    	long recvTime = (new Date( )).getTime( );
    	
    	// The RTT uses the timestamp echoed back in the reply. For example, a send at 1000 and a
    	// receipt at 1045 give 45 ms. It depends only on the local clock.
    	long rtt = recvTime - sendTime;
    	
    	return rtt;    	
    }

    /**
     * Returns the hostname of this node.
     * @return The hostname of this node.
     */
    private String getMyHostname( )
    {
    	try
    	{
			InetAddress me = InetAddress.getLocalHost( );
			return me.getHostName( );			
		}
    	catch( UnknownHostException e )
		{
			return "unknown";
		}
    }

    /**
     * Registers to the P2P overlay by joining it through the bootstrap peer.
     *
     */
    private void register( )
    {
    	try
    	{
            // First make sure that the ping check passes if this option is enabled.
    		if( p2pConfigData.getBooleanProperty( "usePingServer" ) )
    		{
    			long rtt1 = ping( );
    			long rtt2 = ping( );
    			long rtt3 = ping( );
    			// This is the integer mean of three pings. Any failed ping adds -1 to the sum. For
    			// example, 40, 50 and -1 give 29. An average below zero means that most or all of
    			// the pings failed.
    			long rtt = ( rtt1 + rtt2 + rtt3 ) / 3;
    			int maxRTT = p2pConfigData.getIntProperty( "maxPingRtt" );
    			
    			// terminate() calls System.exit, so the too-large check that follows is never
    			// reached after a failed ping.
    			if( rtt < 0 )
    			{
    				System.out.println( "Ping failed, terminating." );
    				terminate( );
    			}
    			
    			// maxPingRtt is in milliseconds, the same unit as the RTT.
    			if( rtt > maxRTT )
    			{
    				System.out.println( "Ping RTT was too large: " + rtt + ", so this peer is not allowed to join." );
    				terminate( );
    			}
    			else
    			{
    				System.out.println( "Ping RTT is acceptable: " + rtt + ". This peer is allowed to join." );
    				// A successful RTT is stored for the measurement data, narrowed to int.
    				measurementData.setPingRTT( (int) rtt );
    			}
    		}
    		
            System.out.println( "JIAMMidlet.register(): Registering..." );
            
            querySendTime = (new Date( )).getTime( );
            
            // Send a join request to the P2P overlay.
            DHTEvent result = p2pEngine.join( null, null );
            System.out.println( "JIAMMidlet.register(): P2P Join completed successfully." );
            
            registered = true;
            
            // Automatic lookups, calls and the leave timer run only when there is no interactive
            // menu.
            if( p2pConfigData.getBooleanProperty( "userCommandMode" ) == false )
            {            
	            // With fast start-up, buddy list lookups are made only if this peer
	            // does not participate in the fast start-up phase.
	            if( p2pConfigData.getBooleanProperty( "useFastStartUp" ) )
	            {
	            	// Check whether our peer participates in fast start-up.
	            	int timerValue = p2pEngine.getDht( ).getData( ).getFastStartPhaseTimerValue( );
	            	
	            	// A negative timer value means that this peer is not in the fast start-up
	            	// phase.
	            	if( timerValue < 0 )
	            	{
		            	System.out.println( "JIAMMidlet.register(): Starting buddy list lookups." );
		            	BuddyLookupWorker blw = new BuddyLookupWorker( );
		            	blw.start( );
	            	}
	            	else
	            		System.out.println( "JIAMMidlet.register(): This peer participates in fast start-up, so no buddy list lookups will be made." );

	        		// Start the random call timers.
	        		makeCalls( );
	            }
	            else
	            {        	
		            generateLookups( );
	            }
	           
	            // Assumes that the join result holds an Integer. A null value would throw on
	            // unboxing and go to the generic catch, which terminates.
	            int uptime = (Integer) result.getValue( );
	            System.out.println( "JIAMMidlet.register(): uptime returned by the bootstrap peer: " + uptime + "." );
	            
	            // Start the leave timer.
	            leaveOverlay( uptime );
            }
            
   			// If central name assignment is used, set in Configuration the peer's user name (received from the bootstrap peer).
           	if( p2pConfigData.getBooleanProperty( "centralNameAssignment" ) )
           		Configuration.setProperty( "SIP_USER_AOR", p2pEngine.getDht( ).getData( ).getUserData( ).getUserName( ) );           
        }
    	catch( SipException e )
    	{
    		handleException( e );
    		terminate( );
    	}
        catch( Exception e )
        {
        	System.out.println( "JIAMMidlet.register(): An exception was caught " + e.toString( ) );
            e.printStackTrace( );   
            terminate( );
        }
    }
    
    /**
     * Creates a SIP request with method "MESSAGE" and the given content, addressed to the given AoR.
     * @param receiver AoR of the recipient of the request.
     * @param message The content of the SIP message.
     * @return
     * @throws SipException
     */
	public SipRequest createSipMessageRequest(String receiver, String message) throws SipException
	{
		SipRequest request = null;

		request = SipSession.createInitialRequest( uac, "MESSAGE", receiver);
		
		request.getRequestURI().setParameter("p2p", null);

		request.setHeader(new ContentTypeHeader("text",
				"plain"));
		
		ContentLengthHeader clh = (ContentLengthHeader) request.getHeader( "Content-Length");
				
		String body = message;
		clh.setNumber(body.getBytes().length);		
		request.setBody(body.getBytes());
		
		return request;
	}
    
    /**
     * Creates a SIP INVITE request with given parameters.
     * @param receiver
     * @param sessionDescription
     * @return
     * @throws SipException
     */
	public SipRequest createSipInviteRequest(String receiver, String sessionDescription) throws SipException
	{
		SipRequest request = null;

		request = SipSession.createInitialRequest(uac, "INVITE", receiver);
		
		request.setHeader(new ContentTypeHeader("application",
				"sdp"));
		
		ContentLengthHeader clh = (ContentLengthHeader) request.getHeader( "Content-Length");
				
		String body = sessionDescription;
		clh.setNumber(body.getBytes().length);		
		request.setBody(body.getBytes());
		
		return request;
	}
    
    public void sendSipInviteToSuccessor( String sessionDescription ) throws SipException
    {
    	// Create a SIP request such that no P2P resolution needs to be made.
       	Peer successor = p2pEngine.getDht( ).getData( ).getRoutingTable( ).getSuccessor( );
       	
       	// Before the overlay has a successor, nothing is sent.
       	if( successor == null )
       	{
       		System.out.println( "WARNING: Can't send an INVITE to the successor because the successor is NULL." );
       		return;
       	}
       	
       	IPEndpoint successorIP = successor.getIpEndpoint( );

       	int successorPort = successorIP.getPort( );
    	// The SIP port is taken as the successor's P2P port minus 2000. For example, P2P port 7080
    	// gives sip:successor@<ip>:5080. No P2P resolution is needed, because the address is
    	// already known.
    	String requestURI = "sip:successor@" + successorIP.getIpAddress( ) + ":" + ( successorPort - 2000 );
		
		try
		{
			SipRequest request = createSipInviteRequest( requestURI, sessionDescription );
			sendSipMessage( requestURI, request, false );				
		}
		catch( SipException e )
		{
			System.out.println( "JIAMMidlet.sendSipInvite( ): An exception was caught: " + e.toString( ) );
			e.printStackTrace( );
		}    	
    }
    
    /**
     * This method creates a SIP MESSAGE request from the given parameters
     * and calls the P2PEngine to resolve the SIP URI contained in the request.
     * If the receiver is null, the receiver and the message are asked from the user.
     * @param receiver
     * @param message contents of the SIP MESSAGE.
     */
    public void sendInstantMessage( String receiver, String message )
    {    	
    	if( receiver == null )
    	{
	    	System.out.println( "Receiver of the SIP message:" );	    	
	    	receiver = AppUtils.readLine( stdin );
	    	System.out.println( "Contents of the SIP message:" );
	    	message = AppUtils.readLine( stdin );
    	}
    	
    	try
		{
			SipRequest request = createSipMessageRequest(receiver, message);			
			sendSipMessage(receiver, request, false);				
		}
		catch( SipException e )
		{
			System.out.println( "JIAMMidlet.sendInstantMessage( ): An exception was caught: " + e.toString( ) );
			e.printStackTrace( );
		}
    }
    
    /**
     * Creates a SIP INVITE message with the given parameters and sends it to the P2P overlay.
     * @param receiver AoR of the received of the request.
     * @param sdp SDP contained in the message body.
     */
    public void sendSipInvite( String receiver, String sdp )
    {    	
    	try
		{
			SipRequest request = createSipInviteRequest(receiver, sdp);
			
			// Set the 'p2p' parameter in the outgoing request.
			request.getRequestURI( ).setParameter( "p2p", null );
			
			sendSipMessage( receiver, request, true );				
		}
		catch( SipException e )
		{
			System.out.println( "JIAMMidlet.sendSipInvite( ): An exception was caught: " + e.toString( ) );
			e.printStackTrace( );
		}
    }
    
    /**
     * Sends the given SIP request to the P2P overlay and stores it to a table from
     * which it can be found later when a callback is received after the resolution
     * of the recipient's address.
     * @param receiver
     * @param request
     */
    public void sendSipMessageAsync( String receiver, SipRequest request )
    {
    	// The request is stored under its transaction ID before resolution starts. The callback
    	// looks it up by this same key, so the put has to come before the worker starts.
    	URI uri = request.getRequestURI( );
    	SipTransactionID key = new SipTransactionID( request );
    	pendingRequests.put( key.getValue( ), request );
    	
        // Start the UriResolverWorker in a separate thread.
    	UriResolverWorker resolver = new UriResolverWorker( key, uri );
    	resolver.start( );
    }
    
    /**
     * Sends the given SIP request.
     * @param receiver
     * @param request
     * @param isCall
     */
    public void sendSipMessage( String receiver, SipRequest request, boolean isCall )
    {
    	String method = request.getMethod( );

        try 
        {
	        if( bootstrapMode )
	        {
				long currentTime = (new Date( )).getTime( );
				long uptime = currentTime - querySendTime;            	
	        	System.out.println( "JIAMMidlet.sendSipMessage(): Sending a SIP " + method + " to " + receiver + ", uptime: " + (int) ( uptime / 1000L ) + "s.");
	    	}
	        else
			{ 
		    	System.out.println( "JIAMMidlet.sendSipMessage(): Sending a SIP " + method + " to " + receiver + "." );
			}

	        isP2pCall = true;

	        long start = (new Date( )).getTime( );
			request.send( );
            long end = (new Date( )).getTime( );
	        // Records how long request.send() blocked, in ms.
	        measurementData.updateAverage( 28, (int) ( end - start ) );  
            
            if( isCall )
            	measurementData.incrementCallResultCounters( 6 );            
	    }
		catch( SipException e )
		{
			// P2P lookup failures are only logged and counted. Other SIP errors go to
			// handleException.
			if( e.wasCausedByP2P( ) )
			{
				System.out.println( "JIAMMidlet.sendSipMessage(): P2P Lookup failed: " + e.toString( ) );
				logger.log( "JIAMMidlet.sendSipMessage(): WARNING: P2P Lookup failed: " + e.toString( ), 2 );
				
				if( isCall )
					updateCallResultCounters( e );
			}
			else
				handleException( e );
		}
	    catch( Exception e )
	    {
	    	System.out.println( "JIAMMidlet.sendSipMessage(): An exception was caught: " + e.toString( ) );
	    	logger.log( "JIAMMidlet.sendSipMessage(): WARNING: An exception was caught: " + e.toString( ), 2 );
	    	e.printStackTrace( );
	    }
    }
    
    /**
     * Updates the call result counters according to the reason of a failed call.
     * @param e
     */
    private void updateCallResultCounters( SipException e )
    {
		// Check the reason code of the exception if available.
		if( e.getEvent( ) != null )
		{									
			switch( e.getEvent( ).getType( ) )
			{
				case 7:						
				{
					measurementData.incrementCallResultCounters( 0 );
					break;
				}
				case 8:
				{
					measurementData.incrementCallResultCounters( 2 );
					break;
				}
				case 9:
				{
					// The counter depends on the response code of the failed lookup.
					LookupResult lr = (LookupResult) e.getEvent( ).getValue( );
					// A null lookup result, or a response code of -1, adds no reason-specific
					// counter.
					if( lr != null )
					{
						switch( lr.getResponseCode( ) )
						{									
							case -1:
							{
								break;
							}									
							case 404:
							{
								measurementData.incrementCallResultCounters( 1 );
								break;
							}
							default:
							{
								measurementData.incrementCallResultCounters( 3 );
								break;
							}
						}
					}
					break;
				}
				case 11:
				{
					measurementData.incrementCallResultCounters( 1 );
					break;
				}
				default:
				{
					measurementData.incrementCallResultCounters( 4 );
					break;
				}
			}
		}
		// Every failed call increments counter 5, in addition to any reason-specific counter set
		// above.
		measurementData.incrementCallResultCounters( 5 );
    }
    
    /**
     * De-registers from the P2P overlay by sending a leave request.
     * 
     */
    public void deRegister( )
    {    	
    	try
        {
    		System.out.println("De-registering...");
    		p2pEngine.terminate( );
    	}
    	catch( SipException e )
    	{
    		// We can't do anything recovering from this, so just print it, write a note to log file and terminate.
    		System.out.println( "JIAMMidlet.deRegister( ): ERROR: " + e );
    		e.printStackTrace( );
    		logger.log( "JIAMMidlet.deRegister( ): ERROR: " + e, 2 );        		
    		terminate( );
    	}
        catch( Exception e )
        {
        	System.out.println( "JIAMMidlet.deRegister(): An exception was caught: " + e.toString( ) );
            e.printStackTrace( );
            terminate( );
        }    
        logger.log( "JIAMMidlet.deRegister( ): P2PEngine was terminated.", 5 );
        
        // terminate() runs after the P2P engine stops, whether or not an exception occurred. It
        // exits the JVM.
        terminate( );
    }
    
    public static void main( String[] args )
    {
        stdin = new BufferedReader( new InputStreamReader( System.in ) );
        new JIAMMidlet( args );
    }
    
    /**
     * Reads the command line parameters from the given String array and stores
     * them in the p2pConfigData object.
     * @param args
     */
    private void processCommandLineParameters( String[] args )
    {
        System.out.println("\nJIAMMidlet.processCommandLineParameters( ): Processing command line parameters:\n");
        
        // Bootstrap mode.
        String temp = ConfigUtils.findStringArg("-bootstrapMode", args );
        if( temp != null )
        {
        	boolean bsMode = ConfigUtils.stringContainsValueYes( temp );
        	System.out.println("Bootstrap mode was set to: " + bsMode );
        	p2pConfigData.setProperty( "bootstrapMode", bsMode );
        }
        else
        	System.out.println("No bootstrap mode specified in command line parameters, so bootstrap mode: " + p2pConfigData.getBooleanProperty( "bootstrapMode" ) );
        
        // Local P2P port.
		int tempInt = ConfigUtils.findIntArg( "-p2pPort", args );
        if( tempInt >= 0 )
        {
        	System.out.println("Local server port was set to: " + tempInt );
        	p2pConfigData.setProperty( "localPort", tempInt );
        }
        else
        	System.out.println("No port specified in command line parameters, using value: " + p2pConfigData.getProperty( "localPort" ) );
		
		// A port of -1 means that neither the config file nor -p2pPort supplied one.
		if (p2pConfigData.getIntProperty("localPort") == -1) 
		{
			System.out.println("JIAMMidlet.processCommandLineParameters( ): ERROR: No port specified.");
			System.exit(0);
		}
		
		// Local SIP port.
		tempInt = ConfigUtils.findIntArg("-sipPort", args );
        if( tempInt >= 0 )
        {
        	System.out.println("Local SIP server port was set to: " + tempInt );
        	p2pConfigData.setProperty( "sipServerPortPublic", tempInt );
        }
        else
        	System.out.println("No port specified in command line parameters, using value: " + p2pConfigData.getProperty( "localPort" ) );		

        // User name.
		temp = ConfigUtils.findStringArg("-user", args );
        if( temp != null )
        {
        	userName = temp;
        	System.out.println("User name was set to: " + userName );
        }
        else
        	System.out.println("No user name specified in command line parameters. User name: " + userName );
        
        // User command mode
		temp = ConfigUtils.findStringArg("-userCommandMode", args );
        if( temp != null )
        {
        	userCommandMode = ConfigUtils.stringContainsValueYes( temp );
        	p2pConfigData.setProperty( "userCommandMode", userCommandMode );
        	System.out.println("User command mode was set to: " + userCommandMode );
        }
        else
        	System.out.println("No user command mode specified in command line parameters, using mode: " + userCommandMode );

        // Address of the bootstrap peer.
        temp = ConfigUtils.findStringArg("-bootstrapPeerIP", args );
        if( temp != null )
        {
        	System.out.println("Bootstrap peer's IP address: " + temp );    
    	    p2pConfigData.setProperty( "bootstrapPeerIP", temp );
        }
        
        // Bootstrap peer port.
        tempInt = ConfigUtils.findIntArg("-bootstrapPeerPort", args );
        if( tempInt >= 0 )
        {
        	System.out.println("Bootstrap peer's port: " + tempInt );
        	p2pConfigData.setProperty( "bootstrapPeerPort", tempInt );
        }
    }
    
    /**
     * Processes the arguments obtained when the application was started.
     * If "-cfgFile" is the first argument, the given config file is read first.
     * @param args
     */
    public void processArguments( String[] args )
    {
    	if( args.length == 0 )
    	{
    		System.out.println( "JIAMMidlet.processArguments( ): ERROR: No arguments specified!" );
    		System.out.println( "Example: JIAMMidlet -cfgFile filename -p2pPort 7080 -sipPort 5060 -bootstrapMode yes -user sip:alice@p2psip.net -userCommandMode yes -bootstrapPeerIP 127.0.0.1 -bootstrapPeerPort 7080" );
    		System.exit( 0 );
    	}
    	
        // With -cfgFile, args[1] must exist. Command-line parameters are applied after the file,
        // so they override the file's values.
        if( args[ 0 ].equalsIgnoreCase( "-cfgFile" ) )
        {
            String configFile = args[ 1 ];
            	
            try
            {
                AppUtils.readConfigFile( configFile, p2pConfigData, false );
            }
            catch( Exception e )
            {            	
                System.out.println( "ERROR while reading the config file:" );
                e.printStackTrace( );
                System.exit( 0 );
            }
            
            processCommandLineParameters( args );
        }
        else
        {
        	processCommandLineParameters( args );
        	    	    
            // Without a config file, the peer always uses the loopback address. A default
            // bootstrap peer is used only if none was given.
            System.out.println( "JIAMMidlet.processArguments( ): The local loopback address will be used as this Peer's IP address." );
            p2pConfigData.setProperty( "localIPStr", "127.0.0.1" );
            
            if( p2pConfigData.getProperty( "bootstrapPeerIP" ) == null )
            {
	            System.out.println( "JIAMMidlet.processArguments( ): Using default bootstrap peer address: " + defaultBootstrapPeerIP + ":" + defaultBootstrapPeerPort );
	            p2pConfigData.setProperty( "bootstrapPeerIP", defaultBootstrapPeerIP );
	            p2pConfigData.setProperty( "bootstrapPeerPort", defaultBootstrapPeerPort );
            }        	
        }
    }
    
    /**
     * Closes all P2PP connections and the SIP user agents, prints the measurement data,
     * closes the log writer and terminates the JVM.
     */
    private void terminate( )
    {
    	logger.log( "Entering method JIAMMidlet.terminate().", 5 );
    	
    	// The uptime is computed only if it was not already set. A negative value means it is
    	// unset.
    	if( measurementData.getUptime( ) < 0 )
    		ChordUtils.calculateUptime( p2pEngine.getDht( ).getData( ) );
    	
        try
        {
        	// Closing the connnection manager and thus all P2PP connections.
        	logger.log( "JIAMMidlet.terminate(): Closing all P2PP connections.", 5 );
        	ConnectionManager cm = p2pEngine.getDht( ).getData( ).getConnectionManager( );
        	// Connections are closed before the user agents. Each step is inside one try block, so
        	// a failure skips the steps after it but not the measurement printout.
        	cm.closeAllConnections( );
        	
        	// Terminate the UACs and UASs.
        	logger.log( "JIAMMidlet.terminate(): Closing SIP UAC.", 5 );
        	uac.close( );        	
        	logger.log( "JIAMMidlet.terminate(): Closing SIP UAS.", 5 );
        	uas.close( );
        }
        catch( Exception e )
        {
        	logger.log( "JIAMMidlet.terminate( ): WARNING: An exception was caught: " + e.toString( ), 2 );
        	e.printStackTrace( );
        }
        
    	logger.log( "JIAMMidlet.terminate(): Printing measurement data.", 5 );
    	p2pEngine.getDht( ).printMeasurementData( );

        logger.log( "JIAMMidlet.terminate(): Closing P2pSipLogger.", 5 );
    	LogWriter.getInstance( ).close( );
       	// Every terminate path ends the JVM.
       	System.out.println( "Exiting from the application." );
       	System.exit( 0 );
    }
    
    @Override
    public String getAppProperty( String propertyID )
    {
    	return p2pConfigData.getProperty( propertyID );
    }

    /**
	 * Receives {@link DHTEvent}s from the DHTEngine.
	 */
	@Override
	public void receiveEvent(DHTEvent event) 
	{
	}

	/**
	 * Receives Strings from the DHTEngine
	 */
	@Override
	public void receiveCallback(String info) 
	{
	}
	
    /**
     * Generates timed lookups of randomly picked user names.
     */
    public void generateLookups( )
    {
    	// Set a timer for the next lookup attempt.
        lookupTimer = new MyTimerTask( )
        {
            public void run( )
            {
            	try
            	{
	            	logger.log( "JIAMMidlet.generateLookups( ): The 'generate lookups' timer fired.", 5 );
	
	            	String target;
	            	if( p2pConfigData.getBooleanProperty( "dontQueryNonExistUsers" ) )
	            	{
	            		// Pick only among the users that should already exist in the overlay.
	            		int networkUptime = (int) ( (new Date( )).getTime( ) - querySendTime );
	            		target = p2pConfigData.getUserNameGenerator( ).getRandomUserName( networkUptime );
	            	}
	            	else
	            		target = p2pConfigData.getUserNameGenerator( ).getRandomUserName( );
	        		
	            	System.out.println( "Generate lookups timer fired. A Lookup request will be sent. Lookup string: '" + target + "'." );
	            	sendInstantMessage( target, "Hello, world!" );
            	}
        		catch( Exception e )
        		{
        			logger.log( "JIAMMidlet.generateLookups( ): ERROR: An exception was caught: " + e.toString( ), 1 );
        			e.printStackTrace( );
        		}
        		finally
        		{
        			// Set the new timer, also after a lookup that failed.
        			generateLookups( );
        		}
            }
        };
        
        Random random = new Random( );
        
        int max = p2pConfigData.getIntProperty( "maxLookupInterval" );
        int min = p2pConfigData.getIntProperty( "minLookupInterval" );
        
        // maxLookupInterval must be greater than minLookupInterval, otherwise Random.nextInt
        // throws IllegalArgumentException. The values are in seconds. For example, min 10 and max
        // 30 give a delay of 10000 to 39000 ms.
        int value = random.nextInt( max - min );
        
        int timerValue = 1000 * ( min + value );
        
        // Initiate the regular lookup timer.
        (new MyTimer( )).schedule( lookupTimer, timerValue );
        
        logger.log( "JIAMMidlet.generateLookups( ): Next lookup will be performed in " + timerValue + " ms.", 5 );
        System.out.println( "Next lookup will be performed in " + timerValue + " ms." );    	
    }
	
    /**
     * Generates timed calls to randomly picked peers.
     *
     */
    public void makeCalls( )
    {
    	// Set a timer for the next call attempt.
    	makeCallsTimer = new MyTimerTask( )
        {
            public void run( )
            {
            	try
            	{
	            	logger.log( "JIAMMidlet.makeCalls( ): The 'make calls' timer fired.", 5 );
	
	            	// Start a call to a randomly selected destination.	        	
	        		String target;
	        		if( CALLS_TO_BOGUS_RECORDS == false )
	        			target = p2pConfigData.getUserNameGenerator( ).getRandomUserName( );
	        		else
	        		{
	        			Random random = new Random( );
	        			// bogusRecords must be non-empty. It is filled with ten entries before any
	        			// call timer is set.
	        			int pos = random.nextInt( bogusRecords.size( ) );
	        			
	        			ContactRecord rr = (ContactRecord) bogusRecords.elementAt( pos ); 
	        			target = rr.getUserName( );
	        		}
	        		
	        		logger.log( "JIAMMIDlet.makeCalls(): A call will be made to user " + target + ".", 5 );
	
	            	String sdp = "v=0\n" +
	            		         "o=alice 2890844526 2890844526 IN IP4 client.atlanta.example.com\n" +
	            		         "s=-\n" +
	            		         "c=IN IP4 192.0.2.101\n" +
	            		         "t=0 0\n" +
	            		         "m=audio 49172 RTP/AVP 0\n" +
	            		         "a=rtpmap:0 PCMU/8000\n";            		                                        
	            		
	            	// Set the current time as the beginning of the completion of a call.
	            	callTimestamp = (new Date( )).getTime( );

	            	sendSipInvite( target, sdp );
	
	            	inviteSendTime = (new Date( )).getTime( );
	        	
	            	// A second INVITE with the same SDP goes directly to the successor. It is sent
	            	// after inviteSendTime is taken, so it does not count toward the lookup delay.
	            	sendSipInviteToSuccessor( sdp );
	
	            	measurementData.incrementCounter( 16 );
            	}
        		catch( Exception e )
        		{
        			logger.log( "JIAMMidlet.makeCalls( ): ERROR: An exception was caught: " + e.toString( ), 1 );
        			e.printStackTrace( );
        		}
            }
        };
        
		int callIAT = p2pConfigData.getIntProperty( "callInterarrivalTime" );
		// The call delay is exponentially distributed with a mean of callInterarrivalTime seconds,
		// expressed in ms. Only one call is scheduled. makeCalls does not reschedule itself.
		int delay = (int) ( new ExpRand( ).nextExponential( 1000.0 * callIAT ) );
		
    	// Schedule the call timer.
    	(new MyTimer( )).schedule( makeCallsTimer, delay );    	
    	logger.log( "JIAMMidlet.makeCalls( ): Next call will be initiated in " + delay + " ms.", 5 );
    	System.out.println( "Next call will be initiated in " + delay + " ms." );
    }
    
    /**
     * Worker class for sending lookup requests for buddy lists.
     *
     */
    class BuddyLookupWorker extends Thread
    {
    	public void run( )
    	{    		
    		try
    		{
    			doLookupsForBuddies( );
    		}
    		catch( Exception e )
    		{
    			System.out.println( "BuddyLookupWorker.run( ): An exception was caught: " + e.toString( ) );
    			e.printStackTrace( );
    		}
    	}
    }
    
    /**
     * Sends a SIP MESSAGE to each of a number of randomly picked buddies,
     * which makes the overlay look up their records.
     *
     */
    public void doLookupsForBuddies( )
    {
    	int numberOfBuddies = p2pConfigData.getIntProperty( "buddyListSize" );
    	
    	for( int i = 0; i < numberOfBuddies; i++ )
    	{
    		String buddy = p2pConfigData.getUserNameGenerator( ).getRandomUserName( );
    		
    		logger.log( "JIAMMIDlet.doLookupsForBuddies(): Searching for buddy number " + ( i + 1 ) + ": " + buddy + ".", 5 );
    		
    		// Now retrieve the record for the buddy.
        	sendInstantMessage( buddy, "foobar" );
    		
			try
			{
				Thread.sleep( 100 );
			} 
			catch( InterruptedException e )
			{
				logger.log( "JIAMMIDlet.doLookupsForBuddies(): WARNING: An exception was caught: " + e.toString( ), 2 );
				e.printStackTrace( );
			}
    	}
    }

    /**
     * Generates random lookups of bogus records for testing purposes.
     */
    public void generateLookupsForBogusRecords( )
    {
    	// Set a timer for the next lookup attempt.
        lookupTimer = new MyTimerTask( )
        {
            public void run( )
            {
            	try
            	{
	            	logger.log( "JIAMMidlet.generateLookupsForBogusRecords( ): The 'generate lookups' timer fired.", 5 );
	
	            	// Perform another lookup attempt for a bogus record.
	        		ContactRecord bogusRecord = (ContactRecord) bogusRecords.elementAt( bogusLookupCounter % bogusRecords.size( ) );
	        		bogusLookupCounter++;
	        		
	        		String target = bogusRecord.getUserName( );    			           
	        		
	            	System.out.println( "Generate bogus lookups timer fired. A Lookup request will be sent. Lookup string: '" + target + "'." );
	            	sendInstantMessage( target, "Bogus lookup!!!" );
	
	            	// Set the new timer.
	            	generateLookupsForBogusRecords( );	            	
            	}
        		catch( Exception e )
        		{
        			logger.log( "JIAMMidlet.generateLookupsForBogusRecords( ): ERROR: An exception was caught: " + e.toString( ), 1 );
        			e.printStackTrace( );
        		}
            }
        };
        
        Random random = new Random( );
        
        int max = p2pConfigData.getIntProperty( "maxLookupInterval" );
        int min = p2pConfigData.getIntProperty( "minLookupInterval" );
        
        int value = random.nextInt( max - min );
        
        int timerValue = 1000 * ( min + value );
        
        // Initiate the regular lookup timer.
        (new MyTimer( )).schedule( lookupTimer, timerValue );
        
        logger.log( "JIAMMidlet.generateLookupsForBogusRecords( ): Next lookup will be performed in " + timerValue + " ms.", 5 );
        System.out.println( "Next bogus lookup will be performed in " + timerValue + " ms." );    	
    }
    
    /**
     * Stops the lookups, starts the leave supervision timer and leaves the overlay. 
     *
     */
    public void leaveProcedure( )
    {
        try
        {
	    	// Stop generating lookups.
	        if( lookupTimer != null )
	        {
	        	System.out.println("JIAMMidlet.leaveProcedure(): lookup timer will be cancelled." );
	        	lookupTimer.cancel( );
	        }
	        
           	// The supervision timer starts before the leave itself. If deRegister hangs, the peer
           	// is still terminated after leaveSupervisionTimer seconds.
           	leaveSupervision( );
        	
        	LeaveWorker leaveWorker = new LeaveWorker( );
        	leaveWorker.start( );
        }
        catch( Exception e )
        {
        	logger.log( "JIAMMidlet.leaveOverlay( ): ERROR: An exception was caught: " + e.toString( ), 1 );
        	e.printStackTrace( );
        }  
    }
    
    /**
     * Generates delayed leave requests for the P2P overlay. The actual leave request is generated
     * in the leaveProcedure( ) when the timer fires.
     * @param uptime Uptime returned by the bootstrap peer in the fast start-up phase.
     *
     */
    public void leaveOverlay( int uptime )
    {    	
    	// Set a timer for the leave message.
        leaveTimer = new MyTimerTask( )
        {
            public void run( )
            {
            	logger.log( "JIAMMidlet.leaveOverlay( ): The 'leave overlay' timer fired.", 5 );
            	System.out.println( "'Leave overlay' timer fired, so starting the leave procedure." );
            	leaveProcedure( );
            }
        };

        Random random = new Random( );                
        int timerValue;
        
        // If uptime is -1, the peer will itself decide how long it will participate
        // in the overlay. Otherwise, the value returned by the bootstrap peer is used
        // as the uptime of this peer.
        if( uptime == -1 ) 
        {
        	// maxUptime must be greater than minUptime, both in seconds. For example, 60 and 120
        	// give 60000 to 119000 ms.
        	int max = p2pConfigData.getIntProperty( "maxUptime" );
	        int min = p2pConfigData.getIntProperty( "minUptime" );
	        
	        int value = random.nextInt( max - min );
	        
	        timerValue = 1000 * ( min + value );	        
        }
        else
        	timerValue = uptime;
            	  
        // Schedule the leave timer.
        (new MyTimer( )).schedule( leaveTimer, timerValue );
        
        logger.log( "JIAMMidlet.leaveOverlay( ): Leave will be performed after " + timerValue + " ms.", 5 );
        System.out.println( "Leave will be performed after " + timerValue + " ms." );        
    }  

    /** 
     * Worker thread that sends the de-register/leave request to the P2P overlay.
     *
     */
    class LeaveWorker extends Thread
    {
    	public void run( )
    	{    		
    		try
    		{
    			deRegister( );
    		}
    		catch( Exception e )
    		{
    			System.out.println( "leaveWorker.run( ): An exception was caught:" );
    			e.printStackTrace( );
    		}
    	}
    }
    
    /**
     * Set a "supervision" timer that fires a certain amount of time after the actual
     * leave timer and terminates the peer in case the leave does not complete.
     *
     */
    public void leaveSupervision( )
    {
    	// Set a timer for the leave message.
    	leaveSupervisionTimer = new MyTimerTask( )
        {
            public void run( )
            {
            	try
            	{
	            	logger.log( "JIAMMidlet.leaveSupervision( ): WARNING: The 'leave supervision' timer fired.", 2 );
	            	System.out.println( "Leave supervision timer fired. Terminating." );	
	            	
	            	terminate( );
            	}
            	catch( Exception e )
            	{
            		logger.log( "JIAMMidlet.leaveSupervision( ): ERROR: An exception was caught: " + e.toString( ), 1 );
                	e.printStackTrace( );

                	LogWriter.getInstance( ).close( );
                   	System.exit( 0 );
            	}
            }
        };
        
    	// leaveSupervisionTimer is configured in seconds.
    	int timerValue = 1000 * p2pConfigData.getIntProperty( "leaveSupervisionTimer" );
        
        // Schedule the leave supervision timer.
        (new MyTimer( )).schedule( leaveSupervisionTimer, timerValue );
        
        logger.log( "JIAMMidlet.leaveSupervision(): Leave supervision timer (" + timerValue + " ms) was started.", 5 );
        System.out.println( "Leave supervision timer (" + timerValue + " ms) was started." );
    }
    
    /**
     * Prints and logs error information of the given exception. Exceptions about
     * closed sockets are only logged.
     * @param e
     */
    @Override
    public void handleException( SipException e )
    {
    	String expStr = e.toString( );
    	// Errors containing "Socket closed" are written only to the log, not to the console.
    	if( expStr.indexOf( "Socket closed" ) < 0 )
    	{
	    	System.out.println( "JIAMMidlet.handleException( ): ERROR: " + expStr );
	    	e.printStackTrace( );
    	}
    	
    	logger.log( "JIAMMidlet.handleException( ): ERROR: " + expStr, 2 );        		
    }

    public class UAS extends SipUAS implements IRtpCallbackReceiver
    {
        protected UAS(SipExceptionHandler exceptionHandler) throws SipException 
        {
            super(exceptionHandler, p2pEngine);
        }

        public void doResponse(SipResponse response) 
        {
            System.err.println("ERROR: UAS received a SIP response!");
        }

        public void doRequest(SipRequest request) 
        {
        	Logger.log( "UAS.doRequest(" + request.toShortString( ) + ")", 1 );
        	
            if ("INVITE".equals(request.getMethod()))
            {
                try 
                {
                    SipResponse resp = request.createResponse(200);                    
                    resp.send();
                    dialog = resp.getDialog();

					Address a = ((FromHeader) request.getHeader("From")).getAddress();
					if (a.getDisplayName() != null) 
					{
						System.out.println( "UAS.doRequest( ): INVITE from: " + a.getDisplayName( ) );
						logger.log( "UAS.doRequest( ): INVITE request from: " + a.getDisplayName( ), 5 );
					} 
					else 
					{
						System.out.println( "UAS.doRequest( ): INVITE from: " + a.getURI().getUserInfo().getUser( ) );
						logger.log( "UAS.doRequest( ): INVITE request from: " + a.getURI().getUserInfo().getUser( ), 5 );
					}
                }
                catch( SipException e ) 
                {
                	this.handleException( e );
                }
            } 
            else if ("BYE".equals(request.getMethod())) 
            {
                try 
                {
                    request.createResponse(200).send();
                    System.out.println( "UAS.doRequest( ): A BYE request was received. A 200 OK response was returned." );
                }
                catch( SipException e ) 
                {
                	this.handleException( e );
                }
            }
            else if( "MESSAGE".equals( request.getMethod( ) ) || "SUBSCRIBE".equals( request.getMethod( ) ) || "NOTIFY".equals( request.getMethod( ) ) )
	        {
	            try 
	            {
	                String method = request.getMethod( );
	                request.createResponse( 200 ).send( );
	                Address a = ((FromHeader) request.getHeader("From")).getAddress();
	                String body = "";
	                // A request without a body is printed with an empty body.
	                if( request.getBody( ) != null )
	                	body = new String( request.getBody( ) );
	                if( a.getDisplayName( ) != null )
	                	System.out.println( "UAS.doRequest( ): A SIP " + method + " from " + a.getDisplayName( ) + " " + a.getURI( ).getUserInfo( ).getUser( ) + ": " + body );
	                else
	                	System.out.println( "UAS.doRequest( ): A SIP " + method + " from " + a.getURI( ).getUserInfo( ).getUser( ) + ": " + body );
	            }
	            catch( SipException e ) 
	            {
	            	this.handleException( e );
	            }
	        }
        }
        
        /**
         * This method is called when a request is received and the ICE procedure
         * is finished.
         */
		public void receiveCallback( int result, SipResponse response, IceCandidatePair cp )
		{
			JIAMMidlet.this.printDebug( "JIAMMidlet.UAS.receiveCallback( ): ICE has finished." );
		}
    }

    public class UAC extends SipUAC implements IRtpCallbackReceiver
    {
        protected UAC(SipExceptionHandler exceptionHandler) 
        {
            super(exceptionHandler, p2pEngine);
        }

        public void doRequest(SipRequest request) 
        {
            System.err.println("ERROR: UAC received a SIP request!");
        }

        public void doResponse(SipResponse response) 
        {            
            Logger.log("doResponse(" + response.toShortString( ) + ")", 1);        

            try
            {
            	if( response.getStatusCode() == 200 && "REGISTER".equals(response.getRequest().getMethod())) 
                {
                    // A REGISTER 200 with no session closes both user agents and wakes any thread
                    // waiting on this UAC.
                    if (session == null) 
                    {
                    	registered = false;
                        uac.close();
                        uas.close();
                        System.out.println( "UAC.doResponse( ): A REGISTER 200 OK response was received, but session is NULL!" );
                        synchronized (this) 
                        {
                            notifyAll();
                        }
                    }
	                else
	                {
	                	registered = true;
	                    System.out.println("UAC.doResponse( ): A REGISTER 200 OK response was received.");
	                }
	            }
                
                if( response.getStatusCode( ) == 180 && "INVITE".equals( response.getRequest( ).getMethod( ) ) )
                {
                    System.out.println( "UAC.doResponse( ): An INVITE 180 Ringing response was received." );
                }
                
                if( "INVITE".equals( response.getRequest( ).getMethod( ) ) )
                {
                	receiveInviteResp( response );
                }
                
                if( "MESSAGE".equals( response.getRequest( ).getMethod( ) ) )
                {
                	System.out.println( "UAC.doResponse( ): A SIP MESSAGE response (" + response.getStatusCode( ) + " " + response.getReasonPhrase( ) + ") was received." );
                }
            }
            catch( SipException e ) 
            {
            	this.handleException( e );
            }
            
            if( response.getStatusCode( ) == 200 && "BYE".equals( response.getRequest( ).getMethod( ) ) )
            {
            	System.out.println( "UAC.doResponse( ): A BYE 200 OK response was received." );
           	}
        }
        
		private void receiveInviteResp(SipResponse response) throws SipException
		{
		    if (response.getStatusCode() == 200) 
		    {
		    	// Measure the delay from placing a call to the time when the last INVITE response is received.
		    	long respRecvTime = (new Date( )).getTime( );
                int postDialingDelay = -1;
            	
                // Measurements are taken only after a call set callTimestamp. Both timestamps are
                // reset below, so a second 200 for the same call is not measured again.
                if( callTimestamp > 0 )
                {
                	int lookupDelay = (int) ( inviteSendTime - callTimestamp );
                	
                	// Lookup delays of a minute or more are left out of all three averages.
                	if( lookupDelay < 60000 )
                	{
	                	// The following measurement is the delay from trying to set up a call till we send an INVITE to the called peer.
	                	// I.e. this contains all the delays happening inside the JIAMMidlet object.
                		measurementData.updateAverage( 17, lookupDelay );
                		
                		// Measure the delay from a local call attempt to the reception of 200 INVITE.
	                	postDialingDelay = (int) (respRecvTime - callTimestamp); 
	                	measurementData.updateAverage( 16, postDialingDelay );
	                	
                		// The following measurement is on how long it takes to send the INVITE and receive a 200 response.
	                	int inviteTransactionDelay = (int) ( respRecvTime - inviteSendTime );
	                	measurementData.updateAverage( 18, inviteTransactionDelay );
                	}
                }
                callTimestamp = -1L;
                inviteSendTime = -1L;
                                
		        dialog = response.getDialog();                
				SipRequest ack = response.createAck();

				// Set a flag to the ACK denoting that it relates to a P2P request.
				ack.setIsP2P( isP2pCall );
				Logger.log( "UAC.doResponse(): isP2pCall: " + isP2pCall, 1 );

                ack.send();
                                
				Address a = ((ToHeader) response.getHeader("To")).getAddress();
				if( a.getDisplayName( ) != null )
				{
					System.out.println( "UAC.doResponse(): An INVITE 200 OK response was received from " + a.getDisplayName( ) + ". An ACK was sent." );
					logger.log( "UAC.doResponse( ): An INVITE 200 OK response was received from " + a.getDisplayName( ) + ", delay: " + postDialingDelay, 5 );
				}
				else
				{
					System.out.println( "UAC.doResponse(): An INVITE 200 OK response was received from " + a.getURI( ).getUserInfo( ).getUser( ) + ". An ACK was sent." );
					logger.log( "UAC.doResponse( ): An INVITE 200 OK response was received from " + a.getURI( ).getUserInfo( ).getUser( ) + ", delay: " + postDialingDelay, 5 );
				}
		    }
			else if( response.getStatusCode( ) >= 300 )
			{
				System.out.println( "UAC.doResponse( ): An error response received to an INVITE request: " + response.getStatusCode( ) + " " + response.getReasonPhrase( ) );
			}
		}
        
        /**
         * This method is called when a response is received and the ICE procedure is finished.
         */
        public void receiveCallback( int result, SipResponse response, IceCandidatePair cp )
		{
        	JIAMMidlet.this.printDebug( "JIAMMidlet.UAC.receiveCallback( ): ICE has finished." );
		}
    }
    
    public class UriResolverWorker extends Thread
    {
    	private SipTransactionID key;
    	private URI uri;
    	
    	public UriResolverWorker( SipTransactionID key, URI uri )
    	{
    		this.key = key;
    		this.uri = uri;
    	}
    	
    	public void run( )
    	{
    		logger.enter( "UriResolverWorker.run()" );
        	// The callback comes back to this object through receiveCallback(LookupResult) or
        	// through the AppAttach callback.
        	p2pEngine.asyncResolveURI( uri, key, JIAMMidlet.this );
        	logger.exit( "UriResolverWorker.run()" );
    	}
    }

	@Override
	public void receiveCallback(int result, SipICEConnection conn, String key)
	{
		logger.enter( "JIAMMidlet.receiveCallback(int, SipICEConnection, String)" );
		
		// Retrieve the prepared SIP request from the pending requests table.
		SipRequest requestToSend = (SipRequest) pendingRequests.get( key );
		                
		// This should never happen, but just in case check it...
		if( requestToSend == null )
		{
			if( logger.checkLevel() >= 5 )
			{
				logger.debug( "OutboundProxy.receiveCallback(AppAttach): Contents of the pendingRequests table: " + pendingRequests.toString( ) );
			}
			// A missing entry is reported as a NullPointerException carrying the key and the table
			// size. The key and the size are what tell which request was never stored or was
			// already removed.
			throw new NullPointerException( "JIAMMidlet.receiveCallback(AppAttach): No SIP request with key '" + key + "' was present in the pending " +
					"requests table! Size of the table: " + pendingRequests.size( ) );
		}
		URI uri = requestToSend.getRequestURI( );
		
		logger.debug( "JIAMMidlet.receiveCallback(AppAttach): The AppAttach procedure was initiated to send a " + requestToSend.getMethod( ) + 
				" request to '" + uri.toString( ) + "'." );

		// Zero means the AppAttach succeeded. Any other value drops the request and terminates the
		// connection.
		if( result == 0 )
		{
			// The connection is bound to the UAS so that requests arriving over it reach
			// UAS.doRequest.
			conn.setCore( uas );
			
			String destIP;
			int destPort;
			
			try
			{
				destIP = conn.getRemoteAddress( );
				destPort = conn.getRemotePort( );
			} 
			catch( SipException e )
			{
				String errStr = "JIAMMidlet.receiveCallback( ): A SipException was caught: " + e.toString( );
				printError( errStr );
				// The entry is removed before the early return. Without this, the request would
				// stay in the table for good.
				pendingRequests.remove( key );
				return;
			}
			
			IPEndpoint destIpe = new IPEndpoint( destIP, destPort, "udp" );
			
			// First store it to a hash table from which it can be later retrieved if necessary.
			SipIPConnection.addConnection( conn, destIP, destPort, "udp" );			
			
			IPEndpoint selectedLocalCand = conn.getIPEOfSelectedLocalCandidate( );
			
			// Do the actual sending, null refers to result of resolveAddress (that has been bypassed in ICE case).
			handleSuccessfulLookup( null, destIpe, requestToSend, selectedLocalCand );
		}
		else
		{
			logger.warning( "JIAMMidlet.receiveCallback(AppAttach): The AppAttach request failed. The SIP request won't be sent." );
			
			try
			{
				conn.terminate( );
			} 
			catch( SipException e )
			{
				logger.warning( "JIAMMidlet.receiveCallback( ): A SipException was caught while closing a SipICEConnection( ): " + e.toString( ) );
			}
		}
		pendingRequests.remove( key );
		logger.exit( "JIAMMidlet.receiveCallback(int, SipICEConnection, String)" );
	}

	@Override
	public void receiveCallback( LookupResult result )
	{
		// Check that the LookupID is not null, otherwise we won't be looking at the PendingRequestTable
		// using null keys that would return the SipRequest for which the LookupID is null.
		if( result.getLookupID( ) == null )
			throw new NullPointerException( "JIAMMidlet.receiveCallback( ): result.getLookupID( ) returned NULL!" );
		
		logger.enter( "JIAMMidlet.receiveCallback(LookupResult): A callback was received. Lookup result: " + result.toString( ) );
		
		// Retrieve the prepared SIP request from the pending requests table.
		SipRequest requestToBeSent = (SipRequest) pendingRequests.get( result.getLookupID( ) );
		                
		// These should never happen, but just in case check them...
		IPEndpoint destIpe = result.getIpEndpoint( );
		if( requestToBeSent == null )
		{
			if( logger.checkLevel() >= 5 )
			{
				logger.debug( "Contents of pendingRequests table: " + pendingRequests.toString( ) );
			}
			throw new NullPointerException( "JIAMMidlet.receiveCallback( ): No SIP request with key '" + result.getLookupID( ) + "' was present in the pending " +
					"requests table! Size of the table: " + pendingRequests.size( ) );
		}
		URI uri = requestToBeSent.getRequestURI( );
		
		logger.debug( "JIAMMidlet.receiveCallback(LookupResult): The lookup was sent to resolve URI '" + uri.toString( ) + "'." );

		if( result.isSuccessful( ) == false )
		{
			printError( "JIAMMidlet.receiveCallback( ): The lookup failed." );
			// A failed lookup drops the request, and no SIP message is sent.
			pendingRequests.remove( result.getLookupID( ) );
			return;
		}
		
		String reqID = result.getLookupID( );
		
		IPEndpoint selectedLocalCand = null;
		
		// With ICE enabled, a null candidate means one of two things. Either the request will be
		// sent later from the AppAttach callback, or it was already dropped. In both cases the
		// table entry is left for that path to handle, so this method returns before its own
		// remove.
		if( p2pConfigData.getBooleanProperty( "useICE" ) )
		{
			selectedLocalCand = establishICEConnForSIP( result, requestToBeSent, destIpe );
			if( selectedLocalCand == null )
				return;
		}
		handleSuccessfulLookup( result, destIpe, requestToBeSent, selectedLocalCand );
		
		pendingRequests.remove( result.getLookupID( ) );		
		logger.exit( "JIAMMidlet.receiveCallback( ): size of pending requests table: " + pendingRequests.size( ) );
	}
	
	/**
	 * Sends the given SIP request to the given IP endpoint.
	 * @param result
	 * @param destIpe
	 * @param request
	 * @param selectedLocalCand
	 */
	private void handleSuccessfulLookup( LookupResult result, IPEndpoint destIpe, SipRequest request, IPEndpoint selectedLocalCand )
	{
		logger.debug( "JIAMMidlet.handleSuccessfulLookup( ): The lookup was successful." );
		
		// The send runs on its own thread, so the lookup callback returns without blocking on the
		// network.
		SendSipMessageWorker ssmw = new SendSipMessageWorker( request, destIpe.getIpAddress( ), destIpe.getPort( ) );
		ssmw.start( );
	}


    public class SendSipMessageWorker extends Thread 
    {
    	SipRequest outgoingRequest;
    	UAC uac;
    	String destIP;
    	int destPort;

    	public SendSipMessageWorker( SipRequest request, String destIP, int destPort )
    	{
    		this.outgoingRequest = request;
    		// This assigns the field to itself. The send uses only outgoingRequest, destIP and
    		// destPort.
    		this.uac = uac;
    		this.destIP = destIP;
    		this.destPort = destPort;
    	}
    	
    	public void run( )
    	{
    		logger.enter( "SendSipMessageWorker.run()" );
    		try 
            {
				// The request goes directly to the given address and port, with no further
				// resolution.
				outgoingRequest.send( destIP, destPort );
			}
            catch (SipException e )
            {
            	printError("JIAMMidlet.SendSipMessageWorker.run(): Couldn't send a SIP message.");
			}
    		logger.exit( "SendSipMessageWorker.run()" );
    	}
    }
	
	@Override
	public void appAttachRespReceived()
	{
		// Empty definition is needed by interface.
	}

	@Override
	public void candidateGatheringForIncomingAppAttachFinished( int delay )
	{
	}

	@Override
	public void candGatheringForAppAttachFinished( long delay )
	{
	}

	@Override
	public void incomingAppAttach( SipICEConnection conn )
	{
		logger.enter( "JIAMMidlet.incomingAppAttach( )" );
		String ipaddr;
		int port;
		
		try
		{
			ipaddr = conn.getRemoteAddress( );
			port = conn.getRemotePort( );
		}
		catch( SipException e )
		{
			logger.error( "JIAMMidlet.incomingAppAttach( ): Failed to read the remote transport address: " + e.toString( ) );
			return;
		}
		conn.setCore( uas );
		SipIPConnection.addConnection( conn, ipaddr, port, conn.getTransport( ) );
		logger.exit( "JIAMMidlet.incomingAppAttach( )" );
	}

	public IPEndpoint establishICEConnForSIP(LookupResult result, SipRequest incomingRequest, IPEndpoint destIpe)
	{
		String reqID = result.getLookupID( );
		
		// The fetched Peer-ID is required because ICE connections are looked up by PeerID.
		if( result.getFetchedPeerID( ) == null )
			throw new NullPointerException( "JIAMMidlet.establishICEConnection( ): Peer-ID in the LookupResult is null!" );
		PeerID remotePeerID = new PeerID( result.getFetchedPeerID( ) );
		
		// Check whether there already is an ICE connection from this peer.
		if( SipIPConnection.connectionExists( remotePeerID ) == false )
		{
			logger.debug( "JIAMMidlet.establishICEConnection( ): Using an AppAttach to establish a connection for SIP." );
			if( setupSipICEConnection( remotePeerID, reqID ) == false )
			{
				printError( "JIAMMidlet.establishICEConnection( ): Failed to set up an ICE connection for SIP." );
				// If the AppAttach cannot start, no callback will arrive, so the pending entry is
				// removed here.
				pendingRequests.remove( result.getLookupID( ) );
				return null;
			}
			
			// The request is sent later from the AppAttach callback.
			return null;
		}
		else
		{
			if( logger.checkLevel() >= 5 )
				logger.debug( "JIAMMidlet.establishICEConnection( ): We already have a SipIPConnection with this peer: " + remotePeerID.toShortHexString( ) );
			SipICEConnection conn = SipIPConnection.getConnection( remotePeerID );
			
			String ip;
			int port;
			try
			{
				ip = conn.getRemoteAddress( );
				port = conn.getRemotePort( );
			}
			catch( SipException e )
			{
				logger.error( "JIAMMidlet.establishICEConnection( ): An exception was caught: " + e.toString( ) );
				pendingRequests.remove( result.getLookupID( ) );
				return null;
			}
			
			// The caller's destIpe is changed in place, so the request goes to the remote address
			// and transport of the existing ICE connection rather than to the resolved one.
			destIpe.setIpAddress( ip );
			destIpe.setPort( port );
			destIpe.setTransport( conn.getTransport( ) );
			
			// A non-null return tells receiveCallback(LookupResult) to send at once.
			return conn.getIPEOfSelectedLocalCandidate( );
		}
	}

	private boolean setupSipICEConnection(PeerID remotePeerID, String reqID)
	{
		logger.enter( "JIAMMidlet.setupSipICEConnection( )" );
		
		// Use P2PEngine to initiate the AppAttach procedure to set up an ICE connection to the remote peer.
		try
		{
			p2pEngine.getDht( ).setupAppConnection( remotePeerID, this, reqID );
		} 
		catch( IOException e )
		{
			logger.error( "JIAMMidlet.setupSipICEConnection( ): An exception was caught: " + e.toString( ) );
			e.printStackTrace( );
			// Only an IOException from setupAppConnection counts as failure. On success, the
			// outcome arrives through the callback.
			return false;
		}
		logger.exit( "JIAMMidlet.setupSipICEConnection( )" );
		return true;
	}
	
	/**
     * Logs the given String as debug text.
     */
    public void printDebug( String text )
    {
    	logger.logToConsole( text, 5 );
        logger.log( text, 5 );
    }
    
    /**
     * Logs the given String as error text.
     */
    public void printError( String text )
    {
    	logger.logToConsole( text, 1 );
        logger.log( text, 1 );
    }

	@Override
	public byte[] receiveTunneledData( byte[] data, byte[] senderID,
			byte[] receiverID )
	{
		// For the time being, returns always a null object.
		return null;
	}
}
