package com.ericsson.p2psip.util;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Random;
import java.util.StringTokenizer;

public abstract class AppUtils {
    public static final String DELIM = ";";
    public static final String INTERFACE_ANY = "any";

    public static String readLine( BufferedReader stdin ) {
        String result = "";

        try {
            // At end of stream readLine returns null, not "", so callers must handle null. The ""
            // default is only returned when reading throws.
            result = stdin.readLine( );
        } catch ( final Exception e ) {
            System.out.println("An exception was caught:");
            e.printStackTrace( );
        }

        return result;
    }

    /**
     *  Reads an integer from the given reader. Requires an initialized BufferedReader pointing to the appropriate input.
     *
     *  @return         Input parameter as an int. In case of an exception, returns a value of -1.
     */
    public static int readInteger( final BufferedReader stdin ) {

        int result = -1;

        try {
           final String temp_str = stdin.readLine( );
           // Both parse failures and a null line at end of input (parseInt(null) throws) end up as
           // -1, so a real input of -1 cannot be told apart from an error.
           result = Integer.parseInt( temp_str );

        } catch ( final Exception e ) {
          System.out.println("An exception was caught: " + e.toString( ));
           e.printStackTrace( );
               
        }

        return result;
    }
    
    /**
     * Reads a configuration string from an application config file and stores it to a field corresponding
     * to that particular parameter.
     * 
     * @param varName       Name of the application parameter to be stored.
     * @param value         Value of the application parameter to be stored.
     * @param configData    The ConfigData object where the variables are stored. 
     * @param silent        When set to true, does not print status messages to the console.
     */    
    public static void setVariable(String varName, 
                                    String value, 
                                    final ConfigData configData, 
                                    final boolean silent ) {
        varName = varName.trim( );
        value = value.trim( );
        
        // Order matters: the address is looked up when this key is read, using the "useIPv6" and
        // "interface" properties as set at that moment. Those keys must come earlier in the config
        // file, or the defaults already in configData are used.
        if ( varName.equals( "useLocalLoopbackAddr" ) ) {
            configData.setProperty( varName, value );
            
            // Any value other than one ConfigUtils treats as "yes" falls to the interface lookup
            // below.
            final boolean useLoopback = ConfigUtils.stringContainsValueYes( value );
        
            if ( useLoopback ) {
                final boolean useIPv6 = configData.getBooleanProperty( "useIPv6" );
            
                if ( useIPv6 ) {
                    configData.setProperty( "localIPStr", "::1" );
                } else { // using IPv4
                    configData.setProperty( "localIPStr", "127.0.0.1" );
                }
            } else {
                String interfaceName = configData.getProperty( "interface" );
            
                if ( ! silent )
                    System.out.println( "Searching for interface '" + interfaceName + "...'" );
            
                String myIP;
                
                // interfaceName comes straight from configData; if "interface" was never set and
                // getProperty returns null, this call throws NullPointerException.
                if ( interfaceName.equalsIgnoreCase( INTERFACE_ANY ) ) {
                    myIP = getMyIP( configData );
                } else {
                    // getInterface returns null when the interface is missing or has no matching
                    // address, and that null is stored as "localIPStr" without a check.
                    myIP = getInterface( interfaceName, configData );
                }
            
                configData.setProperty( "localIPStr", myIP );
            }
        } else if ( varName.equals( "logMode" ) ) {
            if ( ! silent )
                System.out.println( "Logging mode: " + value );
            configData.setLogMode( value );
        } else { 
            configData.setProperty( varName, value );
            if ( ! silent )
                System.out.println( "AppUtils.setVariable( ): Setting property " + varName + " to " +
                                             "value '" + value + "'." );
        }
        
    } // end of setVariable()
    
    /** Reads in configuration variables from the configuration file.
     *  The _'EOF'_ encountered check is by no means complete - if there are some lines that
     *  contain empty strings, the file is useless anyway.
     * 
     * @param configFileName                Name of the configuration file.
     * @param configData                    The ConfigData object where the variables are stored.
     * @param silent                        When set to true, does not print status messages to the console.
     * @throws IOException                  Thrown when an error occurs when reading the file.
     */    
    public static void readConfigFile( final String configFileName,
                                       final ConfigData configData,
                                       final boolean silent ) throws IOException {
           
        if ( !silent )
            System.out.println( "\nAppUtils.readConfigFile( ): Reading the config file\n" );
            
        BufferedReader inStream = null;
        
        // let's see whether the config file exists
        try {
            inStream = new BufferedReader( new FileReader( configFileName ) );
        } catch ( final Exception e ) {
            System.out.println( "AppUtils.readConfigFile( ): ERROR: Could not open input file:" );
            e.printStackTrace( );
            // Exits with status 0 even though the file could not be opened, so callers and scripts
            // see a normal exit. Without the exit, inStream would stay null and readLine below
            // would throw.
            System.exit( 0 );
        }
            
        String temp_str = "";
            
        while( temp_str != null ) {
            temp_str = inStream.readLine( );
            if ( temp_str != null && temp_str.trim( ).length( ) != 0 ) {
                temp_str = temp_str.trim( );
                // The length check above ignores surrounding whitespace, so the trimmed line
                // tested here is never empty.
                if ( temp_str.charAt( 0 ) != '#' ) {
                    final StringTokenizer stringTok = new StringTokenizer( temp_str, 
                                                                     DELIM );
                    // Each line must hold at least two ';'-separated tokens; a line with no ';'
                    // makes the second nextToken() throw NoSuchElementException, which is outside
                    // the try below and leaves readConfigFile. Tokens past the second are ignored.
                    final String varName = stringTok.nextToken( );
                    final String value = stringTok.nextToken( );
                    try {
                        setVariable( varName, value, configData, silent );
                    } catch ( final Exception e ) {
                        System.out.println( "AppUtils.readConfigFile( ): " +
                                          "ERROR while setting variables based on config file!" );
                        e.printStackTrace( );
                        System.exit( 0 );
                    }
                } else {
                    if ( ! silent )
                        System.out.println( "AppUtils.readConfigFile( ): Ignoring a comment line." );
                }
            } else {
                // The loop ends at the first empty line as well as at end of file, so any settings
                // after a blank line are never read.
                break;
            }
        } // end of while
            
        // The reader is not closed if an exception leaves the loop early.
        inStream.close( );
    } // end of readConfigFile( )
    
    /**
     * Generates a unique username for the user from a random number, the local host address
     * and the given port.
     *
     * @param port                  Port to generate the username from.
     * @param forSIP                The username may be generated either for SIP (with "sip:" prefixed
     *                              to it) or for p2psip (without the "sip:" part)..
     */
    public static String generateUniqueUserName( final int port, 
                                                 final boolean forSIP ) {
        Random rnd;
        String userName = "";
    
        rnd = new Random( );
    
        // Math.abs(Integer.MIN_VALUE) is still negative, so on that one draw the name starts with
        // '-'.
        userName += Math.abs( rnd.nextInt( ) );
    
        try {
            // If getLocalHost fails it returns null, and string concatenation appends the text
            // "null" rather than throwing. The catch only covers exceptions raised while building
            // the name.
            userName += getLocalHost( );
            userName += ":" + port;
        } catch ( final Exception e ) {
            P2pSipLogger.getInstance().log("AppUtils.generateUniqueUserName( ): An exception was caught:",
                                           2);
            e.printStackTrace( );
        }
    
        // don't use a sip: type identifier for p2psip mode
        if ( forSIP ) {
            userName = "sip:" + userName + "@p2psip.net";
        }
    
        return userName;
    } // end of generateUniqueUserName
    
    /**
     * Uses java InetAddress to determine the local host. If a problem occurs, returns null.
     */
    public static String getLocalHost( ) {
        String localHost = null;
        
        try {
            localHost = InetAddress.getLocalHost( ).getHostAddress( );
        } catch ( final UnknownHostException e ) {
            P2pSipLogger.getInstance().log("AppUtils.getLocalHost(): An exception was caught:",
                                           2);
            e.printStackTrace( );
        }
    
        return localHost;
    } // end of getLocalHost()
    
    /**
     * This method is intended for autodetection of the IP address. e.g. to find a local host or
     * local ip address.
     * 
     * The behaviour is to return only one address if there are more than one.
     *
     * In simulation mode always returns an address - either via loopback or statically generated address
     * in case determination fails.
     *
     * @param cfgData            The configuration data object containing the application parameters.
     */
    public static String getMyIP( ConfigData cfgData ) {
        String ipAddress;
        InetAddress addr = null;
        final P2pSipLogger mLogger = P2pSipLogger.getInstance("AppUtils");
        final String APP_LOG_MODULE = "AppUtils";
    
        // Do not use IPv6 unless explicitly requested via a flag
        final boolean useIPv6 = cfgData.getBooleanProperty( "useIPv6" );
        
        try {
            // getLocalHost is tried first; its answer is used as is unless it is a loopback
            // address, so useIPv6 filtering only applies in the interface scan below.
            addr = InetAddress.getLocalHost( );
        } catch ( final UnknownHostException e ) {
            throw new RuntimeException( "AppUtils.getMyIP( ): An exception was caught: " + e.toString( ) );
        }
        
        if ( addr.isLoopbackAddress( ) ) {
            mLogger.debug( "AppUtils.getMyIP( ): Loopback returned, looping through all interfaces." );
            
            // Iterate through network interfaces looking for a non-loopback address.
            try {
                for ( final Enumeration interfaces = NetworkInterface.getNetworkInterfaces( );
                      interfaces.hasMoreElements( ); ) {
                    final NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement( );
                    
                    // Interfaces whose name contains "vmnet" are skipped, so their addresses are
                    // never picked even when they are the only non-loopback ones.
                    if ( networkInterface.getName( ).indexOf( "vmnet" ) >= 0 ) {
                        mLogger.debug( "AppUtils.getMyIP( ): Ignoring interface " + 
                                                             networkInterface.getName( ) );
                        continue;
                    }
                    
                    for ( final Enumeration iAddrs = networkInterface.getInetAddresses( );
                          iAddrs.hasMoreElements( ); ) {
                        final InetAddress addressOfIface = (InetAddress) iAddrs.nextElement( );
                    
                        // Without useIPv6, IPv6 addresses are skipped. With it set, both families
                        // are accepted and whichever comes first in enumeration order wins.
                        if ( ! useIPv6 && addressOfIface instanceof Inet6Address ) {
                            mLogger.debug( "AppUtils.getMyIP( ): Ignoring an IPv6 address." );
                            continue;
                        }
                    
                        // The first non-loopback address found is returned; enumeration order
                        // comes from the platform and can differ between runs.
                        if ( ! addressOfIface.isLoopbackAddress( ) ) {
                            ipAddress = addressOfIface.getHostAddress( );
                            final String message = "AppUtils.getMyIP( ): Returning " + ipAddress;
                            mLogger.logToConsole( message, 
                                                  4, 
                                                  APP_LOG_MODULE );
                            return ipAddress;                                            
                        }
                    } // end of for
                } // end of for
            } catch ( final Exception e ) {
                // Any failure during the scan, including a checked SocketException, is rethrown
                // unchecked, so callers such as setVariable see a RuntimeException.
                throw new RuntimeException( "AppUtils.getMyIP( ): An exception was caught: " + e.toString( ) );
            }
                
            // Only in simulation mode is the fixed address used as a fallback; outside it, the
            // lack of any usable address is an error.
            if ( cfgData.isSimulation( ) ) {
                return "203.0.113.190";
            } 
           
            throw new RuntimeException("AppUtils.getMyIP( ): Could not determine the local " +
                                                           "host's IP address!");
        } // end of if.
            
        ipAddress = addr.getHostAddress( );
        final String message = "AppUtils.getMyIP( ): Returning " + ipAddress;
        mLogger.logToConsole( message, 4, APP_LOG_MODULE );
        return ipAddress;                                            
    } // end of getMyIP( )
    
    /** Using the network interface name, determines the IP address to be used by the
     *  application. If more than one address happens to be bound to an interface, the
     *  first one in the list (which may vary between system calls!) is returned.
     *  
     * @param interfaceName             Network interface name to be looked for.
     * @param configData                Contains all application parameters.
     * @return                          IP version 4 or version 6 address, as determined by
     *                                  the useIPv6 flag. If the search fails, returns null.
     */
    public static String getInterface( final String interfaceName,
                                       final ConfigData configData ) {
        final P2pSipLogger mLogger = P2pSipLogger.getInstance("AppUtils");
        
        try {
            // getByName returns null for an unknown name. The resulting NullPointerException is
            // caught below, and null is returned.
            final NetworkInterface networkInterface = NetworkInterface.getByName( interfaceName );
                
            for ( final Enumeration inetAddresses = networkInterface.getInetAddresses( );
                  inetAddresses.hasMoreElements( ); ) {
                final InetAddress inetAddress = (InetAddress) inetAddresses.nextElement( );
                
                if ( configData.getBooleanProperty( "useIPv6" ) ) {
                    if ( inetAddress instanceof Inet6Address ) {
                        // skip link-local and site-local addresses
                        Inet6Address ipv6Address = (Inet6Address)inetAddress;
                        // With IPv6, only addresses that are neither link-local nor site-local are
                        // accepted, so an interface with only such addresses yields null.
                        if ( ipv6Address.isLinkLocalAddress( ) || 
                             ipv6Address.isSiteLocalAddress( ) ) {
                            mLogger.debug( "AppUtils.getInterface( ): '" + 
                                                       inetAddress.getHostAddress( ) + "' is a link-local " +
                                                       "or site-local IPv6 address." );
                            continue;
                        }
                        String ipv6Addr = inetAddress.getHostAddress( );
                        mLogger.debug("AppUtils.getInterface( ): IPv6 address: '"
                                                     + ipv6Addr + "'");
                        // getHostAddress may append a "%zone" suffix; it is removed before the
                        // address is stored or used.
                        ipv6Addr = IPAddrUtils.removeZoneId( ipv6Addr );
                        mLogger.debug( "AppUtils.getInterface( ): The IPv6 address without zone_id: " 
                                                    + ipv6Addr);
                        return ipv6Addr;                            
                    }
                } else { // do not use IPv6
                    // Without IPv6, the first IPv4 address bound to the interface is returned,
                    // whatever its scope, including loopback.
                    if ( inetAddress instanceof Inet4Address ) {
                        // this address should be IPv4
                        return inetAddress.getHostAddress( );
                    }
                }
                
            } // end of for
        } catch ( final Exception e ) {

              System.out.println("AppUtils.getInterface(): An exception was caught:"); 

              e.printStackTrace( );
        }
            
        return null;            
    } // end of getInterface( ) 
      
    // Returns the local host name, or "unknown" if it cannot be resolved.
    public static String getLocalHostName( ) {
        String hostname = "unknown";
    
        try {
            final InetAddress addr = InetAddress.getLocalHost( );
            
            // Get hostname
            hostname = addr.getHostName( );
        } catch ( final UnknownHostException e ) {}
    
       return hostname;
    }    
}
