/*
 * Runs a SIP proxy as a peer in a P2P overlay. main builds the proxy, and its constructor merges a
 * config file and command-line flags into ConfigData, adds derived settings, validates them and
 * exits on any gap. It then initializes the P2PEngine and two UAS/UAC handler pairs, one local and
 * one public. The proxy is handed to the engine as its callback receiver, so lookup and app-attach
 * results reach the local UAS and incoming attaches reach the public UAS. Joining sets the shared
 * joined flag under lock and notifies a waiter, either in joinOverlay or later in receiveEvent.
 * Leaving arms a supervision timer and starts a LeaveWorker2, and leave() always ends in
 * terminate, which closes connections and handlers and exits the process.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.mediaproxy.MediaProxy;
import com.ericsson.mediaproxy.SDPHandler;
import com.ericsson.p2psip.chord.ChordConstants;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.measurement.FullMeasurementData;
import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.hip.Hit;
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
import com.ericsson.p2psip.util.UserNameGenerator;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.IPAddrUtils;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.ICallbackReceiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class OutboundProxy implements SipExceptionHandler, MIDlet, IAppAttachCallbackReceiver,
                                      IIncomingAppAttachHandler, ICallbackReceiver {
    /**
     * State for this Proxy.
     */
    public static int STATE_STOPPED = 0;
    public static int STATE_RUNNING = 1;
    public static int STATE_LEAVING = 2;

    /** Verbose flag. */
    public static final boolean VERBOSE = false;

	public static final String DEFAULT_BOOTSTRAP_IPV4    = "203.0.113.10";

    /**
     * Local flag for enabling or disabling the use of a Media Proxy.
     * It is cleared when ICE is disabled.
    **/
    boolean useMediaProxy = true;

    /**
     * Holds every setting for the run: filled from the config file and command line in
     * processArguments, extended and overwritten in configureSettings, then read by
     * validateConfig, the engine and the handlers.
     */
    ConfigData configData;

    /**
     * This BufferedReader can be used to receive String commands from the user.
     */
    static BufferedReader stdinReader;


    /** Default IP address of the local computer. */
    public static final String DEFAULT_LOCAL_IP = "127.0.0.1";

    public static final int DEFAULT_PORT = 7080;

    private String userName    = null;

    private boolean ready;

   /** Time at which the joining of the overlay was started. */
    private long joinStartTime = 0;

    /**
     * Monitor for the joined flag: after construction, joined is only set inside
     * synchronized(lock) followed by notify, which wakes one thread waiting on lock.
     */
    Object lock;

    /**
     * A boolean indicating whether the local peer has successfully joined the overlay.
     * This flag is used in bootstrap mode as well!
    **/
    boolean joined;

    /** A boolean indicating whether the initialization of the application has been successfully completed. */
    boolean initialized;

    P2pSipLogger logger;

    /**
     * Current state of the Proxy.
     * One of the values STATE_STOPPED, STATE_RUNNING or STATE_LEAVING.
    **/
    int state;

    /**
     * MeasurementData-object where measurement results
     * are stored.
     */
    MeasurementData statistics;

    RegistrationDatabase registrationDatabase;

    /**
     * The public pair is built with the argument 1, and incomingAppAttach forwards incoming
     * attaches to its UAS.
     */
    OutboundProxyUas publicUas;
    UacHandler2 publicUac;

    /**
     * The local pair is built with 0, and lookup results and app-attach results reach localUas
     * through the receiveCallback methods.
     */
    OutboundProxyUas localUas;
    UacHandler2 localUac;

    /**
     * Created and initialized in the constructor; terminate reaches the connection manager and the
     * join time through its DHT data.
     */
    P2PEngine p2pEngine;

    ScheduledTask keepAliveTimer;

    ScheduledTask retryTimer;

    /** This timer is started to catch Leave procedures that are stuck in some state. */
    ScheduledTask leaveSupervisionTimer;

    SDPHandler sdpHandler;
    MediaProxy mediaProxy;

    /** Set when the local user's subscription was terminated for probation (user went offline). */
    boolean localUserOffline;

    /**
     * Constructor.
     * @param args The command line arguments.
     */
    public OutboundProxy( String[] args )
    {
       // Print the version.
        System.out.println( "OutboundProxy Version: " +
            OutboundProxy.class.getPackage( ).getImplementationVersion( ) );

       // Built first because the same object is passed to P2PEngine.initialize below and its
       // uptime is read again in terminate.
       this.statistics = new FullMeasurementData( );
       this.state = STATE_STOPPED;
       this.logger = P2pSipLogger.getInstance( "Proxy" );
       this.lock = new Object( );
       this.joined   = false;
       this.initialized = false;

       // Configuration is initialized with this proxy before PROXY_MODE here and the SIP
       // properties in configureSettings are written to it.
       Configuration.init( this );

       this.configData = new ConfigData();

       this.registrationDatabase = new RegistrationDatabase();

       Configuration.setProperty( "PROXY_MODE", "yes" );

       this.sdpHandler = new SDPHandler();
       this.mediaProxy = new MediaProxy();

       // Process the parameters.
       this.processArguments( args );

       // Set further parameters for the use of this application.
       this.configureSettings();

       // Check for missing configuration settings.
       boolean configOk = this.validateConfig();
       // Validation runs only after processArguments and configureSettings, so it checks the
       // merged values of the config file, the flags and the derived settings; any failure exits
       // with status 0 before the engine exists.
       if( !configOk )
       {
          logger.log( "Exiting due to invalid config settings.", 1 );
          System.exit( 0 );
       }

       // The media proxy is not used when ICE is disabled.
       if( !this.configData.getBooleanProperty( "useICE" ) )
       {
          logger.debug( "OutboundProxy.UAS.handleSuccessfulLookup( ): ICE is disabled so not using media proxy." );
          // The flag is cleared once, after configuration is final; nothing in this class sets it
          // back to true.
          this.useMediaProxy = false;
       }

       try
       {
          // The engine is built from the completed configData, and initialize receives this proxy
          // twice as callback receiver, along with the local port, the bootstrap flag, the
          // possibly generated user name and statistics; any exception exits.
          p2pEngine = new P2PEngine( configData );

          this.p2pEngine.initialize(
             this,
             this.configData.getIntProperty( "localPort" ),
             this.configData.getBooleanProperty( "bootstrapMode" ),
             this.userName,
             this.statistics,
             this,
             false, null
          );
       }
       catch( Exception e )
       {
          logger.log( "Constructor of OutboundProxy caught an exception when calling P2PEngine.initialize( ): " + e.toString( ), 1 );
          e.printStackTrace( );
          System.exit( 0 );
       }

       try
       {
          // Handlers are built only after the engine is initialized, and the callbacks below route
          // to them by the public and local split.
          this.publicUas = new OutboundProxyUas( this, this, 1 );
          this.publicUac = new UacHandler2( this, this, 1 );

          this.localUas = new OutboundProxyUas( this, this, 0 );
          this.localUac = new UacHandler2( this, this, 0 );
       }
       catch( SipException sipExc )
       {
          logger.log( "Constructor of OutboundProxy caught an exception: " + sipExc.toString( ), 1 );
          // A failure here is logged and the process exits, since the proxy cannot run without
          // all of its handlers.
          sipExc.printStackTrace( );
          System.exit( 0 );
       }

       // In bootstrap mode the worker thread is started right away.
       if( this.configData.getBooleanProperty( "bootstrapMode" ) )
       {
          // Here the join clock starts at construction time; joinOverlay restamps the same field
          // whenever it is called.
          this.joinStartTime = ( new Date( ) ).getTime( );
          new InputListenerWorker( this ).start( );
       }

   }// end of Constructor


   /**
    * Checks keys in a fixed order and returns false at the first problem, printing only that key;
    * the caller does the exit. Besides presence, replicationFactor must be below predecessors and
    * not above successors.
    */
   public boolean validateConfig( ) {
      if( this.configData.getProperty( "leaveSupervisionTimer" ) == null ) {
         System.out.println( "ConfigData.validate(): ERROR: leaveSupervisionTimer" );
         return false;
      }

      if( this.configData.getProperty( "fingers" ) == null ) {
         System.out.println( "ConfigData.validate(): ERROR: fingers" );
         return false;
      }
      if( this.configData.getProperty( "successors" ) == null ) {
         System.out.println( "ConfigData.validate(): ERROR: successors" );
         return false;
      }
      if( this.configData.getProperty( "predecessors" ) == null ) {
         System.out.println( "ConfigData.validate(): ERROR: predecessors" );
         return false;
      }
      if( this.configData.getProperty( "replicationFactor" ) == null ) {
         System.out.println( "ConfigData.validate(): ERROR: replicationFactor" );
         return false;
      }
      // Example: predecessors 3 with replicationFactor 3 fails here since 3 >= 3; predecessors 4,
      // successors 3 and replicationFactor 3 pass both checks, but successors 2 would fail the
      // next one.
      if( this.configData.getIntProperty( "replicationFactor" ) >=
         this.configData.getIntProperty( "predecessors" ) ) {
         System.out.println( "ConfigData.validate(): ERROR: replicationFactor is larger"
            + " than or equal to the amount of predecessors." );
         return false;
      }
      if( this.configData.getIntProperty( "replicationFactor" ) >
         this.configData.getIntProperty( "successors" ) ) {
         System.out.println( "ConfigData.validate(): ERROR: replicationFactor is larger"
            + " than the amount of successors." );
         return false;
      }

      if( this.configData.getProperty( "logMode" ) == null ) {
         System.out.println( "ConfigData.validate(): ERROR: logMode" );
         return false;
      }

      if( this.configData.getProperty( "useDhtCrawler" ) == null ) {
         System.out.println( "ConfigData.validate(): ERROR: useDhtCrawler" );
         return false;
      }
      if( this.configData.getProperty( "dhtCrawlerTimeout" ) == null ) {
         System.out.println( "ConfigData.validate(): ERROR: dhtCrawlerTimeout" );
         return false;
      }
      if( this.configData.getProperty( "dhtCrawlerTtl" ) == null ) {
         System.out.println( "ConfigData.validate(): ERROR: dhtCrawlerTtl" );
         return false;
      }

      return true;
   }


   /**
    * Sets some configuration parameters required by the OutboundProxy.
   **/
   private void configureSettings( )
   {
      // This runs after processArguments, so each value written below overrides the same key from
      // the config file or the command line.
      ChordConstants logSettings = ChordConstants.getInstance( );
      logSettings.setProperty( 0, false );
      logSettings.setProperty( 1, true );
      logSettings.setProperty( 2,  false );
      logSettings.setProperty( 3, true );
      logSettings.setProperty( 4, false );

      this.configData.setProperty( "consoleOutputLevel", 1 );

      // Resolve the local HIT, if HIP is used.
      if( this.configData.getBooleanProperty( "useHIP" ) )
      {
         // The HIT from Hip's singleton is stored in configData and also replaces any earlier
         // localIPStr with its IPv6 text, with any zone id removed.
         Hit hit = Hip.getInstance().getHostIdentityTag( );
         this.logger.debug( "OutboundProxy.setConfiguration( ): Local HIT: " + hit.toString( ) );
         this.configData.setLocalHIT( hit );

         this.configData.setProperty( "localIPStr", IPAddrUtils.removeZoneId( hit.toInet6Address( ).getHostAddress( ) ) );
      }

      // Common settings.
      this.configData.setProperty( "usingSip", true );
      this.configData.setProperty( "centralNameAssignment", false );
      this.configData.setProperty( "autoLookupNameRange", 10 );
      this.configData.setProperty( "useFastStartUp", false );

      // Generate the SIP user AOR.
      if( this.userName == null )
      {
         // usingSip was forced to true just above, so the name is always generated with that flag
         // set; localPort has already been checked not to be -1.
         this.userName = AppUtils.generateUniqueUserName(
            this.configData.getIntProperty( "localPort" ),
            this.configData.getBooleanProperty( "usingSip" ) );
      }
      // A user name is generated here only when no -user value was given, because
      // processArguments has already run by this point.
      Configuration.setProperty( "SIP_USER_AOR", this.userName );
      Configuration.setProperty( "SIP_USER_AOR", this.userName );
      Configuration.setProperty( "sipServerPortLocal", this.configData.getProperty( "sipServerPortLocal" ) );
      Configuration.setProperty( "sipServerPortPublic", this.configData.getProperty( "sipServerPortPublic" ) );
      Configuration.setProperty( "sipTimerT1", "500" );
      Configuration.setProperty( "sipTimerT2", "4000" );
      Configuration.setProperty( "sipTimerT4", "5000" );
      // Copied only when present, so a missing URI never writes null into Configuration.
      String sipProxyUri = this.configData.getProperty( "SIP_PROXY_URI" );
      if( sipProxyUri != null )
      {
         Configuration.setProperty( "SIP_PROXY_URI", sipProxyUri );
      }

      String transportProtocol = this.configData.getProperty( "transportProtocol" );
      String bootstrapPeerIp = this.configData.getProperty( "bootstrapPeerIP" );

      // Resolve the bootstrap peer's host name, if no IP address was given.
      if( !IPEndpoint.isIPAddress( bootstrapPeerIp ) )
      {
         // A name that is not an address literal is resolved by DNS here, so the IPEndpoint below
         // is always built from a literal address.
         InetAddress bootstrapAddress;
         try
         {
            bootstrapAddress = InetAddress.getByName( bootstrapPeerIp );
         }
         catch( UnknownHostException e )
         {
            // Nothing in the constructor catches this RuntimeException, so an unresolvable
            // bootstrap host aborts startup with an exception instead of a System.exit.
            throw new RuntimeException( "OutboundProxy.setConfiguration ( ): Could not resolve the BP's IP. BP: " + bootstrapPeerIp );
         }
         this.logger.logToConsole( "OutboundProxy.setConfiguration( ): BP's  address (" + bootstrapPeerIp +
            ") was resolved to IP " + bootstrapAddress.getHostAddress( ), 4, "OutboundProxy" );
         bootstrapPeerIp = bootstrapAddress.getHostAddress( );
      }

      IPEndpoint bootstrapEndpoint = new IPEndpoint( bootstrapPeerIp,
         this.configData.getIntProperty( "bootstrapPeerPort" ), transportProtocol );
      Peer bootstrapPeer;
      // With HIP the bootstrap peer also carries its HIT; otherwise it is known by endpoint alone.
      if( this.configData.getBooleanProperty( "useHIP" ) )
      {
         bootstrapPeer = this.resolveBootstrapHit( bootstrapEndpoint );
      }
      else
      {
         bootstrapPeer = new Peer( bootstrapEndpoint );
      }
      this.configData.setBootstrapPeer( bootstrapPeer );
      // Built last, from configData that already holds the bootstrap peer and the fixed naming
      // settings above.
      this.configData.setUserNameGenerator( new UserNameGenerator( this.configData ) );
   }

   /**
    * Registers the configured bootstrap HIT against the given endpoint in Hip's resolver, then
    * returns a Peer holding both.
    */
   private Peer resolveBootstrapHit( IPEndpoint ipEndpoint ) {
      Hit hit = null;

      try {
         // bootstrapPeerHIT must resolve to an IPv6 address, because the getByName result is cast
         // to Inet6Address.
         hit = new Hit( (Inet6Address)InetAddress.getByName( this.configData.getProperty( "bootstrapPeerHIT" ) ) );
         this.logger.debug( "OutboundProxy.setConfiguration( ): Bootstrap peer's HIT: " + hit.toString( ) );
         Hip.getInstance().setResolverEntry( hit, ipEndpoint );
      }
      catch( UnknownHostException e ) {
         this.logger.error( "OutboundProxy.setConfiguration( ): An UnknownHostException was caught: " + e.toString( ) );
         // Exits with status 1, unlike the status 0 exits elsewhere in this class; because the
         // process ends, the return below never sees a null hit from this path.
         e.printStackTrace( ); System.exit( 1 );
      }

      return new Peer( hit, ipEndpoint );
   }

   /**
    * Blocks on p2pEngine.join and returns true only for event types 0 and 24; any other type, or
    * any exception, returns false after logging.
    */
   boolean joinOverlay( String localUserName, IPEndpoint bootstrapEndpoint )
   {
      boolean result = false;

      try
      {
         this.logInfo( "Joining the overlay." );
         this.joinStartTime = ( new Date( ) ).getTime( );
         DHTEvent cEvent = this.p2pEngine.join( localUserName, bootstrapEndpoint );
         if( cEvent.getType( ) == 0 )
         {
            this.logger.log( "P2P Join completed successfully.", 5 );
            result = true;
         }
         else if( cEvent.getType( ) == 24 )
         {
            this.logger.log( "No other peers found. The local peer became the bootstrap peer.", 5 );
            result = true;
            // Only the type 24 path marks the peer as joined here; the other place that sets
            // joined is receiveEvent, on type 20.
            synchronized( this.lock )
            {
               this.joined = true;
               this.lock.notify( );
            }
         }
      }
      catch( SipException ex )
      {
         this.logger.log( "OutboundProxy.join(): A SipException was caught " + ex.toString( ), 1 );
         ex.printStackTrace( );
      }
      catch( Exception e )
      {
         this.logger.log( "OutboundProxy.join(): An exception was caught " + e.toString( ), 1 );
         e.printStackTrace( );
      }

      return result;
   }

   // Each message is written both to the log and as a log message.

   public void logError( String error )
   {
      // Errors use level 1, logWarning uses level 2 and logInfo uses level 5, the same levels the
      // direct logger.log calls in this class use.
      this.logger.log( error, 1 );
      this.logger.logWithoutTimestamp( error, 1 );
   }

   public void logWarning( String warning )
   {
      this.logger.log( warning, 2 );
      this.logger.logWithoutTimestamp( warning, 2 );
   }

   public void logInfo( String info )
   {
      this.logger.log( info, 5 );
      this.logger.logWithoutTimestamp( info, 5 );
   }

   /**
    * Forwards the request in a session created for the given UAC and returns a status code: 200
    * when no exception is raised, 404 for a retryable failure whose response has type 11 or 21,
    * and 500 otherwise.
    */
   public int sendRequest( SipRequest request, UacHandler2 owner )
   {
      // 500 is kept for a non-retryable SipException, for any other exception, and for a retryable
      // one whose response is null or of another type.
      int responseCode = 500;

      try
      {
         this.logInfo( "Sending " + request.toShortString( ) );

         SipRequest requestWithResponse = SipSession.createSessionForForwardedRequest( owner, request );
         if( requestWithResponse == null )
         {
            this.logger.warning( "OutboundProxy.sendInitialRequest( ): WARNING: " +
               "The request is NULL!" );
            responseCode = 200;
         }
         else
         {
            requestWithResponse.send( );
            responseCode = 200;
         }
      }
      catch( SipException sipExc ) {
         // Retryable failures are only logged and nothing is resent; the response event then
         // decides between 404 and the fallback.
         if( sipExc.isRetryable( ) ) {
            this.logWarning( "OutboundProxy.forwardSIPRequest(): WARNING: P2P Lookup failed: " + sipExc.toString( ) );

            DHTEvent resp = sipExc.getResponse( );
            if( resp != null && ( resp.getType() == 11
               || resp.getType() == 21 ) ) {
               responseCode = 404;
            }
         }
         else {
            // Exceptions that cannot be retried go to handleException, which classifies and logs them.
            handleException( sipExc );
         }
      }
      catch( Exception e )
      {
         this.logWarning( "OutboundProxy.forwardSIPRequest(): WARNING: An exception was caught: " + e.toString( ) );
         e.printStackTrace( );
      }

      return responseCode;
   }

   /**
    * Leaves the overlay and terminates the application.
   **/
   public void leave ( )
   {
      // terminate() follows whether p2pEngine.terminate succeeds or throws; since terminate ends
      // in System.exit, nothing after a catch block runs on a failure path.
      try
      {
         this.logInfo( "OutboundProxy.leave(): Leaving the overlay..." );

         this.p2pEngine.terminate();
      }
      catch( SipException ex )
      {
         this.logWarning( "OutboundProxy.leave( ): WARNING: " + ex.toString( ) );
         ex.printStackTrace( );
         terminate( );
      }
      catch( Exception e )
      {
         this.logWarning( "OutboundProxy.leave( ): WARNING: An exception was caught: " + e.toString( ) );
         e.printStackTrace( );
         terminate( );
      }

      this.logInfo( "OutboundProxy.leave( ): P2PEngine was terminated." );
      terminate( );
   }


   /**
    * Main function for starting the Proxy.
    * @param args The command line arguments.
    */
   public static void main( String[] args )
   {
       // The shared stdin reader is created before the proxy, so it already exists when the
       // constructor starts any worker thread.
       OutboundProxy.stdinReader = new BufferedReader( new InputStreamReader( System.in ) );

       new OutboundProxy( args );
   }

   /**
    * Runs after any config file has been read, so each flag present on the command line overrides
    * the config value for its key.
    */
   private void processCommandLineParameters( String[] args )
   {
      this.logger.log( "OutboundProxy.processCommandLineParameters( ): Processing command line parameters:\n", 5 );

      // Check for the parameters and set the appropriate configuration values.
      // Setting the bootstrapMode value.
      String bootstrapModeStr = ConfigUtils.findStringArg( "-bootstrapMode", args );
      if( bootstrapModeStr != null )
      {
         // Any given value that stringContainsValueYes rejects sets bootstrap mode to false rather
         // than leaving the config value.
         boolean bootstrapMode = ConfigUtils.stringContainsValueYes( bootstrapModeStr );
         this.logger.log( "Bootstrap mode was set to: " + bootstrapMode, 5 );
         this.configData.setProperty( "bootstrapMode", bootstrapMode );
      }
      else
      {
         this.logger.log( "No bootstrap mode specified in command line parameters, so bootstrap mode: " +
            this.configData.getBooleanProperty( "bootstrapMode" ), 5 );
      }

      // Setting the log file name.
      String logFileName = ConfigUtils.findStringArg( "-logFile", args );
      if( logFileName != null )
      {
         this.logger.log( "Setting log file name to: " + logFileName, 5 );
         this.configData.setProperty( "logFile", logFileName );
      }
      else
      {
         this.logger.log( "No log file name specified in command line parameters.", 5 );
      }

      // Setting the own listening port.
      int localPort = ConfigUtils.findIntArg( "-p2pPort", args );
      // Only a non-negative value counts as given: -p2pPort 7081 sets localPort to 7081, while an
      // absent flag keeps the value from the config.
      if( localPort >= 0 )
      {
         this.logger.log( "Local server port was set to: " + localPort, 5 );
         this.configData.setProperty( "localPort", localPort );
      }
      else
      {
         this.logger.log( "No port specified in command line parameters, using value: " + this.configData.getProperty( "localPort" ), 5 );
      }
      // A localPort still at -1 after the flag and the config file ends the process with status 0,
      // before any engine or handler exists.
      if( this.configData.getIntProperty( "localPort" ) == -1 )
      {
         this.logger.log( "OutboundProxy.processCommandLineParameters( ): ERROR: No port specified.", 1 );
         System.exit( 0 );
      }

      // Using a different listening port on the local side of the SIP ALG.
      int sipServerPortLocal = ConfigUtils.findIntArg( "-sipPortLocal", args );
      // The same non-negative rule applies; configureSettings later copies both SIP ports into
      // Configuration.
      if( sipServerPortLocal >= 0 )
      {
         this.logger.log( "Local side SIP server port was set to: " + sipServerPortLocal, 5 );
         this.configData.setProperty( "sipServerPortLocal", sipServerPortLocal );
      }
      else
      {
         this.logger.log( "No local side SIP port specified in command line parameters, using value: " + this.configData.getProperty( "sipServerPortLocal" ), 5 );
      }
      // Using a different listening port on the public side of the SIP ALG.
      int sipServerPortPublic = ConfigUtils.findIntArg( "-sipPortPublic", args );
      if( sipServerPortPublic >= 0 )
      {
         this.logger.log( "Public side SIP server port was set to: " + sipServerPortPublic, 5 );
         this.configData.setProperty( "sipServerPortPublic", sipServerPortPublic );
      }
      else
      {
         this.logger.log( "No public side SIP port specified in command line parameters, using value: " + this.configData.getProperty( "sipServerPortPublic" ), 5 );
      }

      // Setting the user name.
      String userNameCommand = ConfigUtils.findStringArg( "-user", args );
      // A -user value keeps configureSettings from generating a name.
      if( userNameCommand != null )
      {
         this.userName = userNameCommand;
         this.logger.log( "User name was set to: " + this.userName, 5 );
      }
      else
      {
         this.logger.log( "No user name specified in command line parameters. User name: " + this.userName, 5 );
      }

      // Setting the bootstrap peer's IP address.
      String bootstrapPeerIp = ConfigUtils.findStringArg( "-bootstrapPeerIP", args );
      // The IP and the port are applied independently and only when given, with no log when
      // absent.
      if( bootstrapPeerIp != null )
      {
         this.logger.log( "Bootstrap peer's IP address: " + bootstrapPeerIp, 5 );
         this.configData.setProperty( "bootstrapPeerIP", bootstrapPeerIp );
      }
      // Setting the bootstrap peer's port.
      int bootstrapPeerPort = ConfigUtils.findIntArg( "-bootstrapPeerPort", args );
      if( bootstrapPeerPort >= 0 )
      {
         this.logger.log( "Bootstrap peer's port: " + bootstrapPeerPort, 5 );
         this.configData.setProperty( "bootstrapPeerPort", bootstrapPeerPort );
      }
   }

   /**
    * Processes the arguments provided to this program.
    *
    * First checks for the cfg-file provided as the first argument,
    * after which the command line parameters are processed.
    *
    * -p2pPort (Local P2P Port of this Proxy.)
    * -sipPortLocal (Local side SIP port.)
    * -sipPortPublic (Public side SIP port.)
    * -user (User name.)
    * -bootstrapMode (Bootstrap mode.)
    * -logFile (Log file name.)
    * -bootstrapPeerIP (Bootstrap peer's IP address.)
    * -bootstrapPeerPort (Bootstrap peer's port.)
    *
    * @param args The command line parameters given to the JIAM Proxy.
   **/
   public void processArguments( String[] args )
   {
      if( args.length == 0 )
      {
         this.logger.log( "OutboundProxy.processArguments( ): ERROR: No arguments specified!", 1 );
         this.logger.log( "Example: OutboundProxy -cfgFile filename -p2pPort 7080 -sipPort 5060 -bootstrapMode yes -user sip:alice@voip.example -bootstrapPeerIP 127.0.0.1 -bootsrapPeerPort 7080", 5 );
         System.exit( 0 );
      }

      // -cfgFile must be the first argument with the file name right after it; the file is read
      // before the flags so that the flags win.
      if ( args[0].equalsIgnoreCase( "-cfgFile" ) )
      {
         String fileName = args[1];
         try
         {
            AppUtils.readConfigFile( fileName, this.configData, false );
         }
         catch( Exception e )
         {
            this.logger.log( "ERROR while reading the config file:", 1 );
            e.printStackTrace( );
            System.exit( 0 );
         }
         // Process command line arguments and set the corresponding configuration data.
         this.processCommandLineParameters( args );
      } // End of if( args[0].equalsIgnoreCase( "-cfgFile" ) )
      else
      {
         // Without a config file, localIPStr is forced to loopback after the flags are read, so no
         // flag can change it.
         this.processCommandLineParameters( args );

         // Without a config file the loopback address is used.
         this.logger.log( "OutboundProxy.processArguments( ): The local loopback address will be used as this Peer's IP address.", 5 );
         this.configData.setProperty( "localIPStr", DEFAULT_LOCAL_IP );
         if( this.configData.getProperty( "bootstrapPeerIP" ) == null )
         {
            this.logger.log( "OutboundProxy.processArguments( ): Using default bootstrap peer address: " +
               DEFAULT_LOCAL_IP + ":" + DEFAULT_PORT, 5 );
            this.configData.setProperty( "bootstrapPeerIP", DEFAULT_LOCAL_IP );
		      this.configData.setProperty( "bootstrapPeerPort", DEFAULT_PORT );
         }
      } // End of else( args[0].equalsIgnoreCase( "-cfgFile" ) ) block.
   }


   /**
    * Termination processing: records the leave duration if needed,
    * closes the connections and SIP handlers, and exits the application.
    */
   final void terminate( )
   {
      // Never returns, since it always ends in System.exit(0) after best-effort cleanup.
      this.logger.logWithoutTimestamp( "Entering method OutboundProxy.terminate().", 5 );

      // A negative uptime is taken as not yet recorded and is set to the time from the DHT join
      // time to now, cast to int.
      if( this.statistics.getUptime( ) < 0 )
      {
         long startTime = p2pEngine.getDht().getData( ).getJoinTime( );
         long leaveEndTime   = ( new Date( ) ).getTime( );
         long leaveDuration  = leaveEndTime - startTime;
         this.statistics.setUptime( (int)leaveDuration );
      }

      try
      {
         this.logger.logWithoutTimestamp( "OutboundProxy.terminate(): Closing all P2PP connections.", 5 );
         // All closes share one try block, so an exception from one skips the remaining closes,
         // while the LogWriter close and the exit below still run.
         this.p2pEngine.getDht().getData( ).getConnectionManager().closeAllConnections();

         this.logger.logWithoutTimestamp( "OutboundProxy.terminate(): Closing local SIP UAC.", 5 );
         this.localUac.close( );
         this.logger.logWithoutTimestamp( "OutboundProxy.terminate(): Closing local SIP UAS.", 5 );
         this.localUas.close( );
         this.logger.logWithoutTimestamp( "OutboundProxy.terminate(): Closing public SIP UAC.", 5 );
         this.publicUac.close( );
         this.logger.logWithoutTimestamp( "OutboundProxy.terminate(): Closing public SIP UAS.", 5 );
         this.publicUas.close( );
      }
      catch( Exception e )
      {
         this.logger.logWithoutTimestamp( "OutboundProxy.terminate( ): WARNING: An exception was caught: " + e.toString( ), 2 );
         e.printStackTrace( );
      }

      this.logger.logWithoutTimestamp( "OutboundProxy.terminate(): Closing P2pSipLogger.", 5 );
      LogWriter.getInstance().close();

      this.logger.log( "Exiting from the application.", 5 );
      System.exit( 0 );

   } // end terminate(_)

   @Override
   public void receiveEvent( DHTEvent event )
   {
      // Only type 20 matters: it marks the overlay as joined and wakes one thread waiting on lock,
      // the same signal joinOverlay gives for type 24.
      if( event.getType( ) == 20 )
      {
         synchronized( this.lock )
         {
            this.joined = true;
            this.lock.notify( );
         }
      }
   }

   public void startLeave( )
   {
      try
      {
         // The timer is armed before the worker starts, so it is running even if starting the
         // worker throws; such an exception is only logged.
         this.startLeaveSupervision( );
         new LeaveWorker2( this ).start( );
      }
      catch( Exception e )
      {
         this.logWarning( "OutboundProxy.leaveProcedure( ): WARNING: An exception was caught: " + e.toString( ) );
         e.printStackTrace( );
      }
   }

   public void startLeaveSupervision( )
   {
      this.leaveSupervisionTimer = new LeaveSupervisionTask2( this );
      // The config value is in seconds and is turned into milliseconds, so 30 schedules the task
      // after 30000 ms; validateConfig has already required the key.
      int timerValue = 1000 * this.configData.getIntProperty( "leaveSupervisionTimer" );
      (new TimerFacade( ) ).schedule2( this.leaveSupervisionTimer, timerValue );
      this.logger.logWithoutTimestamp( "OutboundProxy.leaveSupervision(): Leave supervision timer (" + timerValue +
         " ms) was started.", 5 );
      this.logger.log( "Leave supervision timer (" + timerValue + " ms) was started.", 5 );
    }

   @Override
   public void handleException( SipException ex )
   {
      String message = ex.toString( );
      // Matching is done on the toString text in a fixed order and the first match wins, so a
      // closed socket during a leave is still only a debug line. Only unmatched exceptions in
      // STATE_LEAVING are logged at info level; every other exception gets a warning and a stack
      // trace.
      if( message.indexOf( "Socket closed" ) >= 0 )
      {
         this.logger.debug( "Socket was closed." );
      }

      else if( message.indexOf( "Timeout in Client Transaction" ) >= 0 )
      {
         this.logger.debug( "OutboundProxy.handleException( ): Timeout in client transaction (normal)." );
      }

      else if( message.indexOf( "ICMP Port Unreachable" ) >= 0 )
      {
         this.logger.debug( "OutboundProxy.handleException( ): ICMP Port Unreachable (normal)." );
      }

      else if( this.state == STATE_LEAVING )
      {
         this.logInfo( "OutboundProxy.handleException( ): Exception while leaving the overlay: " +
            ex.getMessage( ) );
      }

      else
      {
         this.logWarning( "OutboundProxy.handleException( ): ERROR: " + message );
         ex.printStackTrace( );
      }
   }

   // ---------------------------------------------------------------------
   // Interface callbacks.
   @Override
   public void receiveCallback( String loggerMessage ) { }

   @Override
   public void receiveCallback( LookupResult mi )
   {
      // Lookup results go to the local UAS, as do app-attach results below; only incoming attaches
      // are routed to the public UAS.
      this.localUas.receiveCallback( mi );
   }

   @Override
   public void receiveCallback( int attachID, SipICEConnection iceConnection, String msg )
   {
      this.localUas.receiveAppAttachCallback( attachID, iceConnection, msg );
   }

   @Override
   public void incomingAppAttach( SipICEConnection iceConnection )
   {
      this.publicUas.incomingAppAttach( iceConnection );
   }

   @Override
   public void appAttachRespReceived( )
   {

   }

   @Override
   public void candGatheringForAppAttachFinished( long delay )
   {

   }

   @Override
   public void candidateGatheringForIncomingAppAttachFinished( int status )
   {

   }

   @Override
   public String getAppProperty(String user) {
      // Properties are served straight from configData by key, returning whatever getProperty
      // gives for an unknown key.
      return this.configData.getProperty(user);
   }

   @Override
   public byte[] receiveTunneledData( byte[] userBytes, byte[] salt, byte[] hashedCredential )
   {
      return null;
   }

}// end Proxy class
