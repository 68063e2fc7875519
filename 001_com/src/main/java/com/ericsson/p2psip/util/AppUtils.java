package com.ericsson.p2psip.util;

import com.ericsson.p2psip.log.Log;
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

/**
 * Contains utility methods that are used by several programs, e.g. the peer and
 * the simulator. Loads several often needed values from a configuration file.
 */
public abstract class AppUtils {
	public static final String separator = ";";

	/**
	 * If this word occurs in the configuration file instead of an interface
	 * name, then it means that the IP address of any interface should be used
	 * as long as it is not a loopback address.
	 */
	public static final String anyInterface = "any";

	/**
	 * Read a line of data. If reading fails, the exception is printed and an
	 * empty string is returned.
	 * 
	 * @param input The buffered reader to read from.
	 * @return The line that was read
	 */
	public static String readLine(BufferedReader input) {
		String line = "";
		try {
			// On end of stream this returns null, not the empty string; the empty string is
			// returned only if reading throws.
			line = input.readLine();
		} catch (Exception e) {
			System.out.println( "An exception was caught:" );
			e.printStackTrace();
		}
		return line;
	}

	/**
	 * Read a line of data and parse it as an integer. If reading or parsing
	 * fails, the exception is printed and -1 is returned.
	 * 
	 * @param input The buffered reader to read from.
	 * @return The parsed value
	 */
	public static int readInt(BufferedReader input) {
		int value = -1;
		try {
			// A null line from end of stream makes parseInt throw, so end of input also yields -1.
			value = Integer.parseInt( input.readLine() );
		} catch (Exception e) {
			System.out.println( "An exception was caught: " + e.toString() );
			e.printStackTrace();
		}
		return value;
	}

	/*
	 * Sets the value of the named variable in the configuration data.
	 */
	public static void setVariable(String name,
	                               String value,
	                               ConfigData configData,
	                               boolean silent) {
		name = name.trim();
		value = value.trim();

		// The value read from the config file is saved first, then the local
		// IP address is set according to it.
		if (name.equals( "useLocalLoopbackAddr" )) {
			configData.setProperty( name, value );

			if (CommandLineParser.isLoopbackValue( value )) {
				// useIPv6 must already be set when this line is read, so it has to come earlier in
				// the config file for the IPv6 loopback to be chosen.
				if (configData.getBooleanProperty( "useIPv6" )) {
					configData.setProperty( "localIPStr", "::1" );
				} else {
					configData.setProperty( "localIPStr", "127.0.0.1" );
				}
			}
			// Otherwise the configured interface name is used, or with the
			// string "any" the address of any non-loopback interface
			else {
				// The interface property must be set before this entry; if it is missing the
				// equalsIgnoreCase call fails on null.
				String interfaceName = configData.getProperty( "interface" );

				if (!silent) {
					System.out.println( "Searching for interface '" + interfaceName
					                    + "...'" );
				}

				if (interfaceName.equalsIgnoreCase( AppUtils.anyInterface )) {
					value = getMyIP( configData );
				} else {
					value = getInterfaceAddress( interfaceName, configData );
				}

				// getInterfaceAddress() can return null when no matching address is found, and
				// that null is stored as is.
				configData.setProperty( "localIPStr", value );
			}
		} else if (name.equals( "logMode" )) {
			if (!silent) {
				System.out.println( "Logging mode: " + value );
			}

			configData.setLogMode( value );
		} else {
			// Set all the other variables.
			configData.setProperty( name, value );

			if (!silent) {
				System.out.println( "AppUtils.setVariable( ): Setting property "
				                    + name + " to value '" + value + "'." );
			}
		}
	}

	/*
	 * Goes through the text lines in the configuration file and calls
	 * setVariable( ) to assign the values to their instance variables.
	 */
	public static void readConfigFile(String configFile,
	                                  ConfigData configData,
	                                  boolean silent)
	                                                 throws IOException {
		if (!silent) {
			System.out.println( "\nAppUtils.readConfigFile( ): Reading the config file\n" );
		}

		// Start by opening the config file
		BufferedReader configBuf = null;
		try {
			configBuf = new BufferedReader( new FileReader( configFile ) );
		} catch (Exception e1) {
			System.out.println( "AppUtils.readConfigFile( ): ERROR: Could not open input file:" );
			e1.printStackTrace();
			System.exit( 0 );
		}

		String tmpString = "";

		while (tmpString != null) {
			// Read a line by line
			tmpString = configBuf.readLine();
			// An empty line ends reading, so entries after a blank line are ignored. A line
			// holding only white space counts as empty.
			if (tmpString == null||tmpString.trim().length()==0) // No more lines
			{
				break;
			}

			// Remove the unnecessary white space
			tmpString = tmpString.trim();

			// Ignore comment lines
			if (tmpString.charAt( 0 ) == '#') {
				if (!silent) {
					System.out.println( "AppUtils.readConfigFile( ): Ignoring a comment line." );
				}
				continue;
			}

			// Each line must be "name;value"; a line with no separator makes the second
			// nextToken() throw NoSuchElementException, which is not caught here.
			StringTokenizer st = new StringTokenizer( tmpString, separator );

			String name = st.nextToken();
			String value = st.nextToken();

			// Set the variables
			try {
				setVariable( name, value, configData, silent );
			} catch (Exception e2) {
				System.out.println( "AppUtils.readConfigFile( ): ERROR while setting variables based on config file!" );
				e2.printStackTrace();
				System.exit( 0 );
			}
		}

		// Close the config file
		configBuf.close();
	}

	/**
	 * Creates a user name from a random number, the local host address and
	 * the given port, optionally in the form of a SIP address.
	 */
	public static String generateUniqueUserName(int port, boolean likeASipAddress) {
		String prefix = "";
		Random random = new Random( );
		// Math.abs of Integer.MIN_VALUE stays negative, so the number can carry a minus sign.
		String gid = prefix + Math.abs( random.nextInt( ) );

		try {
			String localHost = getLocalHostAddress();
			gid += localHost;
			gid += ":";
			gid += port;
		} catch (Exception e) {
			Log.createDefault().logMessage( "AppUtils.generateUniqueUserName( ): An exception was caught:",
			                                 2 );
			e.printStackTrace();
		}

		if (likeASipAddress) {
			gid = "sip:" + gid + "@p2psip.net";
		}

		return gid;
	}

	/** Return the IP address of the local host in dotted decimal notation. */
	public static String getLocalHostAddress() {
		String address = null;
		try {
			address = InetAddress.getLocalHost( ).getHostAddress();
		} catch (UnknownHostException e) {
			Log.createDefault().logMessage( "AppUtils.getLocalHost(): An exception was caught:",
			                                 2 );
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * Find the local host's IP address. If the InetAddress.getLocalHost
	 * returned address is not a loopback address just return it. Otherwise
	 * return an arbitrary non-vmnet address.
	 * 
	 * @return The IP address of the local host
	 */
	public static String getMyIP(ConfigData configData) {
		Log log = Log.create( "AppUtils" );

		InetAddress addr = null;
		boolean useIPv6 = configData.getBooleanProperty( "useIPv6" );

		try {
			addr = InetAddress.getLocalHost( );
		} catch (UnknownHostException e) {
			throw new RuntimeException( "AppUtils.getMyIP( ): An exception was caught: "
			                            + e.toString() );
		}

		// The local host often resolves to loopback, so only then are the interfaces scanned for a
		// real address.
		if (addr.isLoopbackAddress()) {
			log.debug( "AppUtils.getMyIP( ): Loopback returned, looping through all interfaces." );

			try {
				Enumeration<NetworkInterface> interfaceEnum = NetworkInterface.getNetworkInterfaces( );

				NetworkInterface ni;
				InetAddress interfaceAddr;

				while (interfaceEnum.hasMoreElements()) {
					ni = interfaceEnum.nextElement( );

					// Interfaces whose name contains "vmnet" are skipped so a virtual adapter
					// address is not picked up.
					if (ni.getName().indexOf( "vmnet" ) >= 0) {
						log.debug( "AppUtils.getMyIP( ): Ignoring interface " + ni.getName() );
						continue;
					}

					Enumeration<InetAddress> addressEnum = ni.getInetAddresses( );
					while (addressEnum.hasMoreElements()) {
						interfaceAddr = addressEnum.nextElement( );

						// Ignore IPv6 addresses if we are using IPv4
						if (!useIPv6 && (interfaceAddr instanceof Inet6Address)) {
							log.debug( "AppUtils.getMyIP( ): Ignoring an IPv6 address." );
							continue;
						}

						// The first non-loopback address of a matching family wins; with IPv6
						// enabled this may be an IPv4 or IPv6 address, depending on enumeration
						// order.
						if (!interfaceAddr.isLoopbackAddress()) {
							String hostAddress = interfaceAddr.getHostAddress();
							log.logWithContext( "AppUtils.getMyIP( ): Returning " + hostAddress,
							                    4,
							                    "AppUtils" );
							return hostAddress;
						}
					}
				}
			} catch (Exception e) {
				throw new RuntimeException( "AppUtils.getMyIP( ): An exception was caught: "
				                            + e.toString() );
			}

			// Do not throw an error message for simulated transport, but throw
			// one otherwise.
			if (configData.isSimuTransport()) {
				// With simulated transport a fixed address is returned so a host with no network
				// can still run.
				return "203.0.113.190";
			} else {
				throw new RuntimeException( "AppUtils.getMyIP( ): Could not determine the local host's IP address!" );
			}
		}

		String value = addr.getHostAddress();
		log.logWithContext( "AppUtils.getMyIP( ): Returning " + value, 4, "AppUtils" );
		return value;
	}

	/**
	 * Find the IP address of a Network Interface.
	 * 
	 * @param networkInterface Name of an interface
	 * @return The IP address of the given network interface
	 */
	public static String getInterfaceAddress(String networkInterface,
	                                         ConfigData configData) {
		Log log = Log.create( "AppUtils" );
		String value = null;

		try {
			// getByName returns null for an unknown name; the resulting exception is caught below
			// and null is returned.
			NetworkInterface ni = NetworkInterface.getByName( networkInterface );

			InetAddress interfaceAddr;

			// Loop through each address associated with the given interface
			Enumeration<InetAddress> addressEnum = ni.getInetAddresses( );
			while (addressEnum.hasMoreElements()) {
				interfaceAddr = addressEnum.nextElement( );

				// IPv6 address
				if (configData.getBooleanProperty( "useIPv6" )) {
					// Ignore link-local and site-local IPv6 addresses
					if (interfaceAddr instanceof Inet6Address) {
						Inet6Address v6Addr = (Inet6Address) interfaceAddr;

						if (!v6Addr.isLinkLocalAddress() && !v6Addr.isSiteLocalAddress()) {
							value = interfaceAddr.getHostAddress();
							log.debug( "AppUtils.getInterface( ): IPv6 address: '"
							           + value + "'" );

							// The zone suffix is removed so the address can be used as a plain
							// string.
							value = IpAddressUtil.stripZoneId( value );
							log.debug( "AppUtils.getInterface( ): The IPv6 address without zone_id: "
							           + value );
							return value;
						} else {
							log.debug( "AppUtils.getInterface( ): '"
							           + interfaceAddr.getHostAddress()
							           + "' is a link-local or site-local IPv6 address." );
						}
					}
				}
				// IPv4 address
				else if (interfaceAddr instanceof Inet4Address) {
					return interfaceAddr.getHostAddress();
				}
			}
		} catch (Exception e) {
			System.out.println( "AppUtils.getInterface(): An exception was caught:" );
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Find the local host's name.
	 * 
	 * @return The name of the local host
	 */
	public static String getLocalHostName() {
		String localHostName = "unknown";
		try {
			localHostName = InetAddress.getLocalHost( ).getHostName();
		} catch (UnknownHostException e) {
		}

		return localHostName;

	}

}
