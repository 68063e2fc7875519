/*
 * Runs one console peer of a P2PSIP overlay. Start-up merges a config file, command-line overrides
 * and fixed settings into ConfigData and the static Config store, builds the P2PEngine, and starts
 * an asynchronous overlay join before looping on console commands. A call or message command
 * registers the callee in pendingLookups and queues a ContextHolder, which processTask turns into
 * an asynchronous URI resolution. The result comes back through eventOccurred(LookupResult) and
 * receiveCallback, which may set up ICE, hand the endpoint to LookupUtils and clear the pending
 * entry. Overlay join and leave events arrive in eventOccurred(DHTEvent), where join failures and
 * both leave outcomes end the process through terminate. The current call's CallTiming is shared
 * by the lookup, ICE and AppAttach callbacks to measure delays.
 */
package com.ericsson.p2psip.client;

import com.ericsson.jiam.ApplicationMidlet;
import com.ericsson.jiam.Config;
import com.ericsson.jiam.transport.ExceptionHandler;
import com.ericsson.jiam.transport.IceException;
import com.ericsson.jiam.transport.IceSession;
import com.ericsson.jiam.transport.ServerTransaction;
import com.ericsson.jiam.transport.SipMessage;
import com.ericsson.jiam.transport.address.AddressParseException;
import com.ericsson.jiam.transport.address.AddressParser;
import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.jiam.transport.uri.SipUri;
import com.ericsson.p2psip.ApplicationListener;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordFlags;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.connection.BuddyContact;
import com.ericsson.p2psip.connection.CallController;
import com.ericsson.p2psip.connection.CallHistory;
import com.ericsson.p2psip.connection.CallTiming;
import com.ericsson.p2psip.connection.CallViewAdapter;
import com.ericsson.p2psip.connection.ConnContext;
import com.ericsson.p2psip.connection.ConnUtils;
import com.ericsson.p2psip.connection.ConnectionHandler;
import com.ericsson.p2psip.connection.ContextHolder;
import com.ericsson.p2psip.connection.LookupInfo;
import com.ericsson.p2psip.connection.LookupUtils;
import com.ericsson.p2psip.connection.OutgoingMessage;
import com.ericsson.p2psip.connection.PendingLookupTable;
import com.ericsson.p2psip.connection.SessionManager;
import com.ericsson.p2psip.events.AppAttachListener;
import com.ericsson.p2psip.events.P2ClientEventReceiver;
import com.ericsson.p2psip.logging.LogManager;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.crawler.UptimeStatsImpl;
import com.ericsson.p2psip.task.BagOfTasks;
import com.ericsson.p2psip.tasks.Task;
import com.ericsson.p2psip.tasks.TaskProcessor;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ConfigUtils;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.ICallbackReceiver;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.UserNameGenerator;
import com.selrivex.ice.IceStatistics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Serves as the engine's exception handler, midlet, task processor and event and callback receiver
 * at once, so the engine callbacks and queued tasks shown here all land on this one object and its
 * shared fields.
 */
public class ClientMain implements ExceptionHandler, ApplicationMidlet, TaskProcessor, P2ClientEventReceiver,
    AppAttachListener, ApplicationListener, ConnContext, ICallbackReceiver {

  private static final int defaultLevel = 1;
  Logger logger = Logger.getLogger("ClientMain");

  /** System configuration data. */
  private ConfigData config;

  /**
   * Holds the raw -user value until configureProperties parses it into a SIP URI string, or
   * replaces it with a generated name when that result is empty; initializeClient and join then
   * pass it to the engine.
   */
  private String userName;
  /** The client instance provided by the engine. */
  Client application;
  /** Statistics of the app. */
  private UptimeStatsImpl networkInfo;
  /** The JIAM-Agent, which provides basic functionality of a SIP UA. */
  private P2PEngine sipStack;

  /** A table that holds information of a BuddyContact during a lookup. */
  private PendingLookupTable pendingLookups;

  /**
   * Owns the current call; its CallTiming is written by lookupBuddy, lookupAndSend,
   * receiveCallback and onAppAttachResponse to measure lookup, ICE and AppAttach delays.
   */
  private CallController buddyController;

  /** Handles task-related functionality, such as incoming events, tasks, etc. */
  private BagOfTasks taskProcessor;

  /**
   * Output for call status lines; the ICE and AppAttach callbacks check it for null before using
   * it.
   */
  private CallViewAdapter uiLogger;

  private SessionManager peerState;

  /**
   * Static so main can create it before the constructor runs, because the constructor's command
   * loop reads from it; constructing ClientMain any other way leaves it null.
   */
  private static BufferedReader consoleReader;

  /** Entry point for the P2PSIP system.
   *
   *  @param args Command line arguments to be passed to the constructor of ClientMain.
   */
  public static void main( final String[] args )
  {
    consoleReader = new BufferedReader( new InputStreamReader( System.in ) );
    // The constructor does not return: it ends in the console loop, which is only left through
    // System.exit.
    ClientMain main = new ClientMain( args );
  }

  /** Creates the client, joins the overlay and runs the console command loop. */
  public ClientMain( final String[] args ) {
    // Created first, with this object as its processor, so the lookups the console loop queues
    // later are handed to processTask.
    this.taskProcessor = new BagOfTasks( 1, this, null, "clientMain" );
    this.pendingLookups = new PendingLookupTable();

    // Registers this instance with the static Config store, which configureProperties later writes
    // and join reads.
    Config.init( this );
    // Init the config data
    this.config = new ConfigData();
    // Read property file, command line arguments, etc.
    processArguments( args );
    // Must follow processArguments, because it reads userName from -user and builds the bootstrap
    // peer from the address and port that the file and command line have set.
    configureProperties();

    // Invalid settings end the process before any engine or network work starts.
    if ( this.config.validate() == false )
    {
      System.out.println( "ERROR: Exiting due to invalid config settings." );
      System.exit( 0 );
    }
    // The engine must exist before join(), which calls joinOverlayAsync on it.
    this.initializeClient();

    String answer;
    // Built before join() starts the overlay join; the callbacks below read buddyController,
    // uiLogger and peerState.
    this.buddyController = new CallController( this );
    this.uiLogger = new CallViewAdapter( this );
    this.peerState = new SessionManager();
    this.join();

    while ( true )
    {
      System.out.println( "Press 'q' to quit, 'c' to call, 'm' to IM, or 'b' to bye." );
      answer = AppUtils.readLine( ClientMain.consoleReader );

      // Commands are matched case-insensitively, so 'Q' also quits; any other input just prints
      // the prompt again.
      if ( answer.equalsIgnoreCase( "q" ) )
      {
        // Closes the log manager, as terminate does, before the process exits; leave() is not
        // called on this path.
        LogManager.getInstance().close();
        System.exit( 0 );
      }
      else if ( answer.equalsIgnoreCase( "c" ) )
      {
        // Both 'c' and 'm' target the single callee AOR from CALLED_USER_AOR, and the buddy's
        // display name is always the literal Foo.
        String callee = this.config.getProperty( "CALLED_USER_AOR" );
        this.logger.log( "ClientMain.<init>( ): Performing a lookup for '"
          + callee + "'.", 5 );
        this.lookupBuddy( "Foo", callee );
      }
      else if ( answer.equalsIgnoreCase( "b" ) )
      {
        this.logger.log( "ClientMain.<init>( ): Sending a BYE.", 5 );
        this.buddyController.getCall().sendBye();
      }
      // Send message
      else if ( answer.equalsIgnoreCase( "m" ) )
      {
        String callee = this.config.getProperty( "CALLED_USER_AOR" );
        this.logger.log( "ClientMain.<init>( ): Performing a lookup for '"
          + callee + "'.", 5 );
        // The text is stored with the pending lookup through putMessage instead of being sent at
        // once.
        this.lookupAndSend( "Foo", callee, "Hello, world!" );
      }
    }

  }

  /* ---------------------------------------------------------------------------------
   *  Some private methods.
   * --------------------------------------------------------------------------------- */
  /** Initializes and configures the client (Application and P2PEngine). */
  private void initializeClient() {
    this.logger.enter( "ClientMain.initializeClient()" );
    this.networkInfo = new UptimeStatsImpl();
    // Create a P2PEngine instance (SIP stack, essentially).
    try
    {
      // The engine is built from the same ConfigData; initialize then receives this object in its
      // several callback roles, along with localPort, userName and the stats object.
      this.sipStack = new P2PEngine( this.config );
      this.sipStack.initialize( this, this.config.getIntProperty( "localPort" ),
        false, this.userName, this.networkInfo, this, true, this );
      // A failed cast here is a ClassCastException, which the catch below handles like any other
      // start-up failure by ending the process.
      this.application = (Client)this.sipStack.getClient();
    }
    catch ( Exception ex )
    {
      this.logger.error( "ClientMain.initializeClient( ): An Exception was caught: " + ex.toString() );
      ex.printStackTrace();
      System.exit( 0 );
    }
    this.logger.exit( "ClientMain.initializeClient()" );
  }

  /** Starts joining the overlay with the local SIP endpoint. */
  private void join() {
    this.logger.enter( "ClientMain.join()" );
    // Reads the public SIP port from the static Config store that configureProperties filled from
    // ConfigData; 5060 is used when no value is found. The local endpoint always uses tcp,
    // whatever transportProtocol says.
    int port = Config.getInt( "sipServerPortPublic", 5060 );
    IPEndpoint ipEndpoint = new IPEndpoint(
      this.config.getProperty( "localIPStr" ), port, "tcp" );

    try {
      // The join runs asynchronously: its completion or failure arrives later as a DHTEvent in
      // eventOccurred, where failures terminate the node.
      this.sipStack.joinOverlayAsync( this.userName, ipEndpoint );
    } catch ( IceException ex ) {
      this.logger.error( "ClientMain.join(): A SipException was caught: " + ex.toString() );
    }
    this.logger.exit( "ClientMain.join()" );
  } // join

  /** Leaves the overlay and terminates this node if the leave completed at once. */
  final void leave()
  {
    boolean ok = false;
    try
    {
      // True means the leave finished at once; otherwise, including after an exception, the node
      // keeps running until eventOccurred gets a leave-completed or leave-failed event, and both
      // of those call terminate.
      ok = this.sipStack.terminateWithoutWait();
    }
    catch ( IceException ex )
    {
      this.logger.error( "ClientMain.leave(): A SipException was caught: "
        + ex.toString() );
    }

    if ( ok == true )
    {
      this.logger.info( "ClientMain.leave(): Leave complete, so terminating." );
      this.terminate();
    }
  } // leave

  /** Terminates this node.
      <p>
      Closes the P2PP connections and the logger, then exits the application. */
  private void terminate() {
    this.logger.enter( "ClientMain.terminate()." );
    // Chord state from the engine's client supplies both the elapsed-time update and the user
    // store whose connections are closed.
    ChordData logger = this.sipStack.getClient().getChordData();

    // A negative elapsed time from the stats object triggers ChordUtils.updateElapsedTime before
    // shutdown.
    if ( this.networkInfo.getElapsedTime() < 0 )
      ChordUtils.updateElapsedTime( logger );

    // Errors while closing connections are only logged, so the log manager is still closed and the
    // process still exits.
    try
    {
      this.logger.print( "ClientMain.terminate(): Closing all P2PP connections.", 5 );
      logger.getUserStore().closeAll();
    }
    catch ( Exception ex )
    {
      this.logger.print( "ClientMain.terminate( ): WARNING: An exception was caught: " + ex.toString(),
        2 );
      ex.printStackTrace();
    }

    this.logger.print( "ClientMain.terminate(): Closing P2pSipLogger.", 5 );
    LogManager.getInstance().close();
    System.out.println( "Exiting from the application." );
    System.exit( 0 );
  }

  /** Retrieves command line parameters and properties from a config file.
   *
   *  @param args Command line arguments, e.g. cfg file name and port(s) for JIAM-agent.
   */
  public void processArguments( final String[] args )
  {
    // With no arguments the usage example is printed and the process exits; a config file is
    // required, so args[0] must be -cfgFile followed by the file name.
    if ( args.length == 0 )
    {
      System.out.println( "ClientMain.processArguments( ): ERROR: No arguments specified!" );

      System.out.println( "Example: ClientMain -cfgFile filename -p2pPort 7080 -sipPort 5060 " +
        "-bootstrapMode yes -user sip:alice@p2psip.net -userCommandMode yes " +
        "-bootstrapPeerIP 127.0.0.1 -bootsrapPeerPort 7080" );
      System.exit( 0 );
    }

    if ( args[0].equalsIgnoreCase( "-cfgFile" ) )
    {
      String cfgFileName = args[1];
      // Read configuration file (including what the nodes should do).
      try
      {
        // The file is read into ConfigData first, so the command-line values set afterwards
        // replace its entries.
        AppUtils.readConfigFile( cfgFileName, this.config, false );
      }
      catch ( Exception ex )
      {
        System.err.println( "ERROR while reading the config file:" );
        ex.printStackTrace();
        System.exit( 0 );
      }

      this.processCommandLineParameters( args );
    }
    else
    {
      System.err.println( "No config file specified in command line parameters." );
      System.exit( 0 );
    }
  }

  /** Processes command line parameters and sets corresponding configuration parameters
      in ConfigData instance.
  */
  private void processCommandLineParameters( final String[] args )
  {
    System.out.println( "\nClientMain.processCommandLineParameters( ): " +
      "Processing command line parameters:\n" );
    int port;

    // findIntArg results below zero are treated as absent and the file's value is kept; for
    // example, -p2pPort 7080 stores 7080 as localPort.
    port = ConfigUtils.findIntArg( "-p2pPort", args );
    if ( port >= 0 )
    {
      System.out.println( "Local server port was set to: " + port );
      this.config.setProperty( "localPort", port );
    }
    else
    {
      System.out.println( "No port specified in command line parameters, using value: "
        + this.config.getProperty( "localPort" ) );
    }

    // After the override, a localPort of -1 means neither source gave a port, and the process
    // exits.
    if ( this.config.getIntProperty( "localPort" ) == -1 )
    {
      System.out.println( "JIAMMidlet.processCommandLineParameters( ): ERROR: No port specified." );
      System.exit( 0 );
    }

    // The SIP port has no such check; when it is absent, the value read from the file stays.
    port = ConfigUtils.findIntArg( "-sipPort", args );
    if ( port >= 0 )
    {
      System.out.println( "Local SIP server port was set to: " + port );
      this.config.setProperty( "sipServerPortPublic", port );
    }
    else
    {
      System.out.println( "No port specified in command line parameters, using value: "
        + this.config.getProperty( "sipServerPortPublic" ) );
    }

    // Try to get an user name from the command line parameters.
    String uid = null;
    String key = "-user";
    // A -user value is stored raw here; configureProperties parses it and prefers it over
    // SIP_USER_AOR.
    uid = ConfigUtils.findStringArg( key, args );
    if ( uid != null )
    {
      this.userName = uid;
      System.out.println( "User name was set to: " + this.userName );
    }
    else
    {
      System.out.println( "No user name specified in command line parameters. User name: " +
        this.userName );
    }

    // Check bootstrap peer's IP address...
    key = "-bootstrapPeerIP";
    // The bootstrap IP and port replace the file's values only when given; configureProperties
    // later builds the bootstrap Peer from whatever ConfigData then holds.
    String ipStr = ConfigUtils.findStringArg( key, args );

    if ( ipStr != null )
    {
      System.out.println( "Bootstrap peer's IP address: " + ipStr );
      this.config.setProperty( "bootstrapPeerIP", ipStr );
    }

    // Check for bootstrap peer's port number...
    key = "-bootstrapPeerPort";
    port = ConfigUtils.findIntArg( key, args );
    if ( port >= 0 )
    {
      System.out.println( "Bootstrap peer's port: " + port );
      this.config.setProperty( "bootstrapPeerPort", port );
    }

  } // processCommandLineParameters

  /** Configures all properties needed by both Application and P2PEngine classes.
   */
  private void configureProperties()
  {
    // Creating a ChordFlags to configure Chord protocol.
    ChordFlags cFlags = ChordFlags.getInstance();
    // Sets flags 0 to 4 by index on the instance returned by ChordFlags.getInstance.
    cFlags.set( 0, false );
    cFlags.set( 1, true );
    cFlags.set( 2, false );
    cFlags.set( 3, true );
    cFlags.set( 4, false );
    this.config.setProperty( "consoleOutputLevel", 2 );
    this.config.setProperty( "autoLookupNameRange", 10 );
    this.config.setProperty( "minLookupInterval", 10 );
    this.config.setProperty( "maxLookupInterval", 11 );

    this.config.setProperty( "minUptime", 10 );
    this.config.setProperty( "maxUptime", 11 );
    this.config.setProperty( "sipInactivityTimer", 0 );
    this.config.setProperty( "useFastStartUp", "no" );

    this.config.setProperty( "useUnhashedIdInPeerIds", "no" );
    this.config.setProperty( "usingSip", true );
    this.config.setProperty( "consoleOutputLevel", 2 );
    this.config.setProperty( "logFile", "p2psipLogfile.txt" );

    // A user name from the command line is parsed in place of SIP_USER_AOR.
    String user_aor = ( this.userName != null ) ? this.userName : this.config.getProperty( "SIP_USER_AOR" );
    try
    {
      this.userName = AddressParser.parse( user_aor ).getNameAddress().getUri().toString();
    }
    catch ( AddressParseException ex )
    {
      // A parse failure aborts construction with an unchecked exception that carries only the
      // parser's message.
      throw new RuntimeException( ex.getMessage() );
    }
    this.config.setUserNameGenerator( new UserNameGenerator( this.config ) );
    // Only when parsing yields a null or empty string is a unique name generated from localPort
    // and the usingSip flag.
    if ( this.userName == null || this.userName.length() == 0 )
    {
      this.userName = AppUtils.generateUniqueUserName(
        this.config.getIntProperty( "localPort" ), this.config.getBooleanProperty( "usingSip" ) );
    }

    // Copies the final user AOR and both SIP ports into the static Config store, where join reads
    // sipServerPortPublic.
    Config.set( "SIP_USER_AOR", this.userName );
    Config.set( "sipServerPortPublic", this.config.getProperty( "sipServerPortPublic" ) );
    Config.set( "sipServerPortLocal", this.config.getProperty( "sipServerPortLocal" ) );

    // SIP retransmission timers T1, T2 and T4, stored as strings; 500, 4000 and 5000 match the
    // usual SIP defaults in milliseconds.
    Config.set( "sipTimerT1", "500" );
    Config.set( "sipTimerT2", "4000" );
    Config.set( "sipTimerT4", "5000" );

    // Normalises the protocol to lower case: UDP gives udp, Tcp gives tcp, and any other value,
    // such as tls, falls back to stun.
    String protocol = this.config.getProperty( "transportProtocol" );
    if ( protocol.equalsIgnoreCase( "udp" ) )
    {
      protocol = "udp";
    }
    else if ( protocol.equalsIgnoreCase( "tcp" ) )
    {
      protocol = "tcp";
    }
    else
    {
      protocol = "stun";
    }
    this.config.updateProperty( "transportProtocol", protocol );

    // The bootstrap endpoint uses the normalised protocol, unlike join's local endpoint, which is
    // fixed to tcp.
    IPEndpoint bootstrapIPEndpoint = new IPEndpoint(
      this.config.getProperty( "bootstrapPeerIP" ),
      this.config.getIntProperty( "bootstrapPeerPort" ), protocol );
    Peer bPeer = new Peer( bootstrapIPEndpoint );
    this.config.setBootstrapPeer( bPeer );
  }

  /**
   * Only reports engine exceptions on standard error; no recovery or shutdown follows.
   */
  @Override
  public void handleException( final IceException ex )
  {
    System.err.println( "ClientMain.handleException( ): ERROR: " + ex.toString() );
    ex.printStackTrace();
  }

  @Override
  public void receiveEvent( final DHTEvent event )
  {
    this.logger.debug( "ClientMain.receiveEvent( ): A DHTEvent was received: " + event.toString() );
  }

  /**
   * Exposes any ConfigData property by key to callers through the interface.
   */
  @Override
  public String getConfigValue( final String key )
  {
    return this.config.getProperty( key );
  }

  @Override
  public void showText( final String text, final int msgType, final String peerId )
  {
    System.out.println( "ClientMain.showText( ): " + text );
  }

  @Override
  public Logger getLogger() {
    return this.logger;
  }

  /**
   * Starts an asynchronous resolution of the given URI with this object as callback, as the lookup
   * branch of processTask does, but without adding an entry to pendingLookups.
   */
  private void callUser( final String remoteUri) {
    ServerTransaction st = new ServerTransaction(String.valueOf(remoteUri));

    SipUri fullAddress = new SipUri( remoteUri );
    this.sipStack.resolveUriAsync( fullAddress, st, this );
  }

  /**
   * Records the lookup start time on the current call and registers the buddy as a pending lookup
   * of type 2. A ContextHolder is queued only when the table's put returns true, and processTask
   * later resolves the URI. Type 2 is what makes receiveCallback record the lookup end and print
   * the delay.
   */
  private void lookupBuddy( final String buddyName, final String buddyId ) {

    BuddyContact buddy = new BuddyContact( buddyName, buddyId );
    this.logger.debug( "BuddyListController.handleEventFromInitCallView( ): Performing a lookup." );
    this.buddyController.getCall().getTiming().setLookupStart( new Date().getTime() );
    if ( this.pendingLookups.put( buddy, 2 ) == true )
      this.taskProcessor.put( new ContextHolder( buddy ) );
  }

  /**
   * Follows the same flow as lookupBuddy, but the entry is added with putMessage, which carries
   * the text and type 0, so receiveCallback skips the lookup-delay report for it.
   */
  private void lookupAndSend( final String buddyName, final String buddyId, final String text ) {
    BuddyContact buddy = new BuddyContact( buddyName, buddyId );
    this.logger.debug( "BuddyListController.handleEventFromInitCallView( ): Performing a lookup." );
    this.buddyController.getCall().getTiming().setLookupStart( new Date().getTime() );
    if ( this.pendingLookups.putMessage( buddy, text, 0 ) == true )
      this.taskProcessor.put( new ContextHolder( buddy ) );
  }

  /**
   * Dispatches on the numeric event type, as labelled by each message: join failures (2, 18, 28)
   * and both leave outcomes (1, 13) end the process through terminate, while a completed join (0)
   * and lookup failures (7, 8) are only logged.
   */
  @Override
  public void eventOccurred(DHTEvent dhtEvent )
  {
    this.logger.enter( "ClientMain.eventOccurred( ): " + dhtEvent.toString() );
    String msg;
    switch ( dhtEvent.getType() )
    {
      case 0:
        msg = "ClientMain.eventOccurred( ): Join was completed.";
        this.logger.debug( msg );
        this.logger.log( msg, 4 );
        String digits = "012345678901234567890123456789";
        String fqdn = "flash-server";
        break;

      case 2:
        msg = "ClientMain.eventOccurred( ): Join failed due to a timeout.";
        this.logger.debug( msg );
        this.logger.log( msg, 1 );
        this.terminate();
        break;

      case 18:
        msg = "ClientMain.eventOccurred( ): Join failed due to a send error.";
        this.logger.debug( msg );
        this.logger.log( msg, 1 );
        this.terminate();
        break;

      case 28:
        msg = "ClientMain.eventOccurred( ): Join failed due to a Attach/LookupPeer error.";
        this.logger.debug( msg );
        this.logger.log( msg, 1 );
        this.terminate();
        break;

      case 1:
        msg = "ClientMain.eventOccurred( ): Leave was completed.";
        this.logger.debug( msg );
        this.logger.log( msg, 4 );
        this.terminate();
        break;

      case 13:
        msg = "ClientMain.eventOccurred( ): Leave failed due to a send error.";
        this.logger.debug( msg );
        this.logger.log( msg, 4 );
        this.terminate();
        break;

      case 7:
        msg = "ClientMain.eventOccurred( ): Lookup failed due to a timeout.";
        this.logger.debug( msg );
        this.logger.log( msg, 4 );
        break;

      case 8:
        msg = "ClientMain.eventOccurred( ): Lookup failed due to a send error.";
        this.logger.debug( msg );
        this.logger.log( msg, 4 );
        break;

      default:
        this.logger.debug( "ClientMain.eventOccurred( ): The event is ignored." );
        break;
    }
    this.logger.exit( "ClientMain.eventOccurred( )" );
  }

  @Override
  public void eventOccurred( final int type )
  {
    // Wraps a bare type code in a DHTEvent so that both overloads share one dispatch.
    this.eventOccurred( new DHTEvent( type ) );
  }

  @Override
  public void eventOccurred( final LookupResult result )
  {
    // Kind 0 results carry an address and go through receiveCallback to complete the pending
    // lookup; kind 3 results carry data that is only logged as text; any other kind is reported as
    // an error.
    if ( result.getKindID() == 0 )
    {
      IPEndpoint ipEndpoint = result.getIpEndpoint();
      String tmp;

      // The endpoint can be null, so it is printed as the word null instead of being dereferenced.
      if ( ipEndpoint == null )
        tmp = "null";
      else
        tmp = ipEndpoint.toString();

      this.logger.debug( "ClientMain.eventOccurred(LookupResult): A lookup finished. LookupResult: "
        + result.toString() + ", lookup-ID: " + result.getLookupID()
        + ", IP endpoint: " + tmp );

      this.receiveCallback( result );
    }
    else if ( result.getKindID() == 3 )
    {
      // The bytes are decoded with the platform's default charset.
      String entry = new String( result.getData() );
      String msg = "ClientMain.eventOccurred( ): "
        + "Result of the lookup: " + entry + ", lookup-ID: " + result.getLookupID();
      this.logger.log( msg, 5 );
      this.logger.debug( msg );
    }
    else
    {
      String msg = "ClientMain.eventOccurred( ): "
        + "An invalid kind-ID in a LookupResult: " + result.getKindID();
      this.logger.log( msg, 1 );
      this.logger.error( msg );
    }
  }

  @Override
  public void infoToApplication( final String message )
  {
    System.out.println( "ClientMain.infoToApplication( ): " + message );
  }

  /** Handles an incoming AppAttach request.

      @param session ICE transport session of the incoming AppAttach request.
  */
  @Override
  public void incomingAppAttach( final IceSession session )
  {
    // Delegates incoming AppAttach handling to ConnUtils with the current call controller and call
    // view.
    ConnUtils.incomingAppAttach( session, this.buddyController, this.uiLogger );
  }

  @Override
  public ApplicationMidlet getMidlet()
  {
    return this;
  }

  /** Logs a message in the trace file and in the system output channel.
   */
  public void logMessage( final String text )
  {
    // Writes to both the trace log and standard output, so lookup delays appear on the console.
    this.logger.debug( text );
    System.out.println( text );
  }

  @Override
  public void receiveCallback( final LookupResult result )
  {
    this.logger.verbose( "ClientMain.receiveCallback(LookupResult)" );

    String key;
    // The lookup ID is the key into pendingLookups; a null ID or an unknown key is thrown as an
    // exception instead of being ignored.
    key = result.getLookupID();
    if ( key == null )
    {
      // Without a lookup-ID the pending lookup cannot be found.
      throw new NullPointerException(
        "ClientMain.receiveCallback( ): result.getLookupID( ) returned NULL!" );
    }

    LookupInfo info;

    info = this.pendingLookups.get( key );
    if ( info == null )
    {
      // The table's contents are logged only when the log level is 5 or above.
      if ( this.logger.getLevel() >= 5 )
      {
        this.logger.debug( "ClientMain.receiveCallbak( ): Contents of pendingLookupTable: "
          + this.pendingLookups.toString() );
      }

      throw new NullPointerException( "ClientMain.receiveCallback( ): No Buddy with key '"
        + result.getLookupID() + "' was present in the "
        + "pending lookups table! Size of the table: " + this.pendingLookups.size() );
    }

    IPEndpoint ipEndpoint = result.getIpEndpoint();
    // Ignore LookupResult if it is unsuccessful.
    if ( result.isSuccessful() == false )
    {
      this.logger.verbose( "ClientMain.receiveCallback( ): The lookup for key '" + key
        + "' failed." );
      // A failed lookup removes every pending entry under this key.
      this.pendingLookups.removeAll( key );
    }
    else // was successful.
    {
      IPEndpoint ipEndpointFilled = null;

      // One timestamp serves both the lookup end and the ICE end below.
      long now = new Date().getTime();
      boolean useICE = this.config.getBooleanProperty( "useICE" );
      CallTiming timing = this.buddyController.getCall().getTiming();

      if ( info.getLookupType() == 2 )
      {
        timing.setLookupEnd( now );
        String localHostName = this.config.getProperty( "myHostname" );
        this.logMessage( "Lookup done. Delay: " + timing.getLookupDelay() +
          "ms, hostname: " + localHostName );
      }

      // With ICE enabled, ConnUtils tries to establish a connection first; a null endpoint ends
      // processing here, leaving the pending entry in the table and skipping the exit log.
      if ( useICE == true )
      {
        ipEndpointFilled = ConnUtils.establishICEConnection( result, ipEndpoint,
          this.sipStack, this, this.pendingLookups );
        timing.setIceEnd( now );
        if ( ipEndpointFilled == null )
        {
          return;
        }
      }

      // Without ICE, ipEndpointFilled is still null, so only the raw endpoint from the result
      // reaches handleSuccessfulLookup. The entry is removed after the call, so the handler can
      // still find it in pendingLookups.
      LookupUtils.handleSuccessfulLookup( key, ipEndpointFilled, ipEndpoint,
        null, this.pendingLookups, this.buddyController );
      this.pendingLookups.removeAll( key );

    }

    this.logger.exit( "ClientMain.receiveCallback( )" );
  }

  @Override
  public void receiveCallback( final String append )
  {
    logger.debug( append );
  }

  @Override
  public void handleAppAttach( final int type, final IceSession session,
    final String oppositeUID )
  {
    // Passes the type, session and opposite UID to ConnUtils together with the call controller,
    // the pending lookups and the call view.
    ConnUtils.receiveCallback( type, session, oppositeUID,
      this.buddyController, this.pendingLookups, this.uiLogger );
  }

  @Override
  public void onAppAttachResponse()
  {
    // Attach response and call end share one timestamp, and the shown delay comes from the timing
    // object's own calculation.
    long now = new Date().getTime();
    CallTiming timing = this.buddyController.getCall().getTiming();
    timing.setAttachResponse( now );
    timing.setCallEnd( now );
    if ( this.uiLogger != null )
    {
      this.uiLogger.show( "AppAttach response received. Delay: "
        + timing.getAttachDelay() + "ms" );
    }
  }

  @Override
  public void onCandidateGatheringDone( final long delay )
  {
    if ( this.uiLogger != null )
    {
      // Appends the static ICE message and retransmission counters to the reported delay.
      String append = ", messages: " + IceStatistics.getMessageCount()
                  + ", retransmissions: " + IceStatistics.getRetransmissionCount();
      this.uiLogger.show( "Candidate gathering for AppAttach finished. Delay: "
        + delay + "ms" + append );
    }
  }

  @Override
  public void candidateGatheringForIncomingAppAttachFinished( final int delay )
  {
    if ( this.uiLogger != null )
    {
      String append = ", messages: " + IceStatistics.getMessageCount()
                  + ", retransmissions: " + IceStatistics.getRetransmissionCount();
      this.uiLogger.show( "Candidate gathering for incoming AppAttach finished. Delay: "
        + delay + "ms" + append );
    }
  }

  /**
   * Returns null; this class keeps no ConnectionHandler, and getListener below likewise returns no
   * BuddyContact.
   */
  @Override
  public ConnectionHandler getHandler()
  {
    return null;
  }

  @Override
  public BuddyContact getListener()
  {
    return null;
  }

  @Override
  public P2PEngine getJiamAgent()
  {
    return this.sipStack;
  }

  @Override
  public ConfigData getConfig()
  {
    return this.config;
  }

  @Override
  public PendingLookupTable getPendingLookups()
  {
    return this.pendingLookups;
  }

  /**
   * The task bag is exposed as the overlay adapter, so other components can queue tasks into the
   * same processor.
   */
  @Override
  public BagOfTasks getOverlayAdapter()
  {
    return this.taskProcessor;
  }

  @Override
  public CallViewAdapter getCallHandler()
  {
    return this.uiLogger;
  }

  @Override
  public void setStarted( final boolean started )
  {
  }

  @Override
  public void dispatchEvent( final CallHistory hist, final String type, final String source )
  {
    this.uiLogger.show( "ClientMain.chatMessageReceived( ): Incoming SIP MESSAGE request from: "
      + source + ": " + type );
  }

  @Override
  public SessionManager getSessionManager()
  {
    return this.peerState;
  }

  @Override
  public void shutdown()
  {
  }

  @Override
  public void addMapping( final String localPortString, final String publicPortString )
  {
  }

  @Override
  public void queueEvent( final Task task )
  {
    // External tasks join the same queue as the console lookups and are handled by processTask,
    // which rejects any type other than ContextHolder or OutgoingMessage.
    this.taskProcessor.put( task );
  }

  /** Processes a single task from the BagOfTasks queue: either starts a lookup for a
    * buddy's URI or sends an outgoing SIP message. */
  @Override
  public void processTask( final Task task )
  {
    this.logger.enter( "ClientMain.processTask( )" );
    // A null task is rejected before any dispatch.
    if ( task == null )
    {
      throw new IllegalArgumentException( "BuddyListConroller.processTask( ): " +
        "The task is NULL!" );
    }

    if ( task instanceof ContextHolder )
    {
      BuddyContact buddy = ((ContextHolder)task).getContext();
      this.logger.enter( "ClientMain.processTask( ): A lookup will be done for URI '"
        + buddy.getUri() + "'." );
      // Resolution is asynchronous with this object as callback; the buddy's pending entry, keyed
      // by its lookup ID, must already exist for receiveCallback to accept the result.
      SipUri fullAddress = new SipUri( buddy.getUri() );
      ServerTransaction st = new ServerTransaction( buddy.getUri() );
      this.sipStack.resolveUriAsync( fullAddress, st, this );
    }
    else if ( task instanceof OutgoingMessage )
    {
      SipMessage message = ((OutgoingMessage)task).getMessage();
      if ( message == null )
      {
        throw new NullPointerException( "ClientMain.processTask( ): SIP message to be sent is null!" );
      }

      // Send failures are logged and printed, so the exception does not propagate out of
      // processTask.
      try
      {
        String tmp = message.getSummary();
        this.logger.debug( "ClientMain.processTask( ): Sending a SIP message: " + tmp );
        message.send();
      }
      catch ( Exception ex )
      {
        String tmp = message.getSummary();
        this.logger.error( "ClientMain.processTask( ): Failed to send SIP message '"
          + tmp + "':" + ex.toString() );
        ex.printStackTrace();
      }
    }
    else
    {
      throw new IllegalArgumentException( "ClientMain.processTask(): Invalid task type!" );
    }

    this.logger.exit( "ClientMain.processTask( )" );
  }

  @Override
  public String getLocalPeerId()
  {
    return "null";
  }

  @Override
  public byte[] tunneledDataReceived( final byte[] arg0, final byte[] arg1, final byte[] arg2 ) {
    return null;
  }

  @Override
  public byte[] handleBinaryData( final byte[] arg0, final byte[] arg1, final byte[] arg2 )
  {
    return null;
  }

}
