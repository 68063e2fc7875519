/*
 * Stand-alone SIP registrar process that runs in proxy mode. main builds one instance. The
 * constructor reads the config file named on the command line and fixes SIP settings in the static
 * Configuration. It then sets up logging, builds server and client handlers for registration and
 * unregistration, and starts a QuitKeyWatcher thread. sendRequest forwards a request through a
 * client handler and turns the outcome into a SIP status code. handleException separates SIP-layer
 * errors that are expected in normal operation from real ones.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DelayGenerator;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.UserNameGenerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A registrar that runs in proxy mode and forwards SIP requests to the
 * overlay.
 */
public class ProxyRegistrar implements SipExceptionHandler{
    
    // General variables
    ConfigData config;
    P2pSipLogger log;
    ProxyUas registerTask;
    ProxyUac registerHandler;
    ProxyUas unregisterTask;
    ProxyUac unregisterHandler;
    RegistrationDatabase state;
    static BufferedReader stdin;
    P2PEngine     transport;
    
    private String aor = null;
    UserNameGenerator proxyServer;
    
    int retryCount;
    int timeoutCount;
    
    DelayGenerator locator;
    
    /**
     * Constructor.
     */
    public ProxyRegistrar( String[] args ) {
        this.config      = new ConfigData();
        state = new RegistrationDatabase();
        transport        = new P2PEngine( config );
        
        // Order matters: the arguments must be processed before loadConfiguration. That method
        // reads localPort, sipServerPortLocal and other values that only the config file supplies.
        this.processArguments( args );
        this.loadConfiguration();
        
        boolean writeToLogFile = config.getBooleanProperty( "writeToLogFile" );
        // Logging starts only after the file is read, because writeToLogFile comes from it. Until
        // then log is null, so processArguments reports errors on System.err.
        LogWriter.getInstance().initialize( 7, writeToLogFile, null, "proxy", 2 );
        log = P2pSipLogger.getInstance( "Proxy" );
        
        proxyServer = new UserNameGenerator( config );
        // Both counters start at zero here.
        retryCount = 0;
        timeoutCount = 0;
        
        locator = new DelayGenerator( config );
        
        try {
            // Create the server and client handlers for both request types
            registerTask  = new ProxyUas( this, this, 1 );
            registerHandler  = new ProxyUac( this, this, 1 );
            unregisterTask  = new ProxyUas( this, this, 0 );
            unregisterHandler  = new ProxyUac( this, this, 0 );
        }
        catch( SipException e ) {
            // If a handler fails to build, construction goes on, and that handler and those after
            // it stay null.
            log.log( "Constructor of ProxyRegistrar caught an exception: " +
                e.toString(), 1 );
            e.printStackTrace();
        }
        
        // The watcher starts only after every field is set, so it is handed a fully built
        // registrar.
        QuitKeyWatcher k = new QuitKeyWatcher( this );
        k.start();
    }
    
    /**
     * Writes the same text at level 2 twice, once with a timestamp and once without.
     */
    public void logInfo( String text ) {
        this.log.log( text, 2 );
        this.log.logWithoutTimestamp( text, 2 );
    }
    
    /**
     * Same as logInfo, but at detail level 5.
     */
    public void logDetail( String text ) {
        this.log.log( text, 5 );
        this.log.logWithoutTimestamp( text, 5 );
    }
    
    /**
     * Receives exceptions from the SIP layer.
     */
    @Override
    public void handleException( SipException e ) {
        // Parse the message inside the exception
        String ms = e.toString();
        // Three known messages are matched by substring and logged only at debug level. Any other
        // error is logged at info level with its stack trace.
        if( ms.indexOf( "Socket closed" ) >= 0 )
            log.debug( "Socket was closed." );
        else if( ms.indexOf( "Timeout in Client Transaction" ) >= 0 )
            log.debug( "ProxyRegistrar.handleException( ): Timeout in client " +
                "transaction (normal)." );
        else if( ms.indexOf( "ICMP Port Unreachable" ) >= 0 )
            log.debug( "ProxyRegistrar.handleException( ): ICMP Port " +
                "Unreachable (normal)." );
        else {
            logInfo( "ProxyRegistrar.handleException( ): ERROR: " + ms );
            e.printStackTrace();
        }
    }
    
    
    /**
     * Sends a request through the given UAC and returns a SIP status code.
     */
    public int sendRequest( SipRequest req, ProxyUac ph ) {
        // Returns 200 once the forwarded request has been handed over. No answer from the far end
        // is awaited here.
        try {
            logDetail( "Sending " + req.toShortString() );
            SipRequest r = SipSession.createSessionForForwardedRequest( ph, req );
            if( r == null )
                log.warning( "ProxyRegistrar.sendInitialRequest( ): " +
                    "WARNING: The request is NULL!" );
            else
                r.send();
            return 200;
        }
        catch( SipException e ) {
            // Retryable errors are logged as failed P2P lookups. Only event types 11 and 21 give
            // 404. A null event or any other type falls through to 500. A non-retryable error also
            // gives 500, after handleException.
            if( e.isRetryable() ) {
                logInfo( "ProxyRegistrar.forwardSIPRequest(): WARNING: " +
                    "P2P Lookup failed: " + e.toString() );
                DHTEvent ce = e.getResponse();
                if( ce != null ) {
                    // These lookup results are answered with a 404.
                    int type = ce.getType();
                    if( type == 11 ||
                        type == 21 )
                        return 404;
                }
            }
            else
                handleException( e );
            return 500;
        }
        catch( Exception e ) {
            // Any other exception also yields 500.
            logInfo( "ProxyRegistrar.forwardSIPRequest(): WARNING: " +
                "An exception was caught: " + e.toString() );
            e.printStackTrace();
            return 500;
        }
    }
    
    /**
     * Processes command line arguments.
     */
    public void processArguments(String[] args)
    {
        // If there are no arguments, print usage instructions
        if(args.length == 0)
        {
            // With no arguments, usage is printed and the process exits with status 0.
            System.err.println("ProxyRegistrar.processArguments( ): " +
                "ERROR: No arguments specified!");
            System.err.println("Example: ProxyRegistrar -cfgFile < file>");
            System.exit(0);
        }
        
        // Process arguments
        if( args[0].equalsIgnoreCase( "-cfgFile" ) ) {
            String configFileName = args[1];
            try {
                AppUtils.readConfigFile( configFileName, config, false );
            }
            catch( Exception e ) {
                // A failure to read the file also ends the process with status 0.
                System.err.println("ERROR while reading the config file:");
                e.printStackTrace();
                System.exit(0);
            }
        }
        
    }
    
    /**
     * Loads the configuration.
     */
    private void loadConfiguration()
    {
        // Console output
        config.setProperty("consoleOutputLevel", 1);
        config.setProperty("usingSip", true); // force SIP!
        
        // usingSip has just been forced to true, so the user name is generated in SIP form from
        // localPort.
        this.aor = AppUtils.generateUniqueUserName(
            config.getIntProperty( "localPort" ),
            config.getBooleanProperty( "usingSip" ) );
        
        // Settings
        Configuration.setProperty("SIP_USER_AOR", aor);
        int sipPortLocal = config.getIntProperty("sipServerPortLocal");
        Configuration.setProperty("SIP_USER_AOR", aor );
        // The int port is turned into a string with String.valueOf before it is stored in
        // Configuration.
        Configuration.setProperty("sipServerPortLocal", String.valueOf( sipPortLocal ) );
        Configuration.setProperty("sipServerPortPublic",
            config.getProperty("sipServerPortPublic") );
        // SIP transaction timers in milliseconds: T1 = 500, T2 = 4000, T4 = 5000.
        Configuration.setProperty("sipTimerT1", "500");
        Configuration.setProperty("sipTimerT2", "4000");
        Configuration.setProperty("sipTimerT4", "5000");
        Configuration.setProperty("SIP_PROXY_URI", "foo");
        Configuration.setProperty("PROXY_MODE", "yes");
        Configuration.setProperty("sipInactivityTimer",
            config.getProperty("sipInactivityTimer") );
        
        //Create the local endpoint
        IPEndpoint ep = new IPEndpoint(
            config.getProperty("localIPStr"), sipPortLocal, "udp" );
        // The stored local endpoint pairs localIPStr with sipServerPortLocal over UDP, not with
        // localPort.
        config.setLocalIP(ep);
    }
    
    /**
     * Main method.
     */
    static public void main(String[] args)
    {
        // The static reader on System.in exists before the constructor runs and before the watcher
        // thread starts.
        stdin = new BufferedReader(new InputStreamReader(System.in));
        new ProxyRegistrar( args );
    }
}
