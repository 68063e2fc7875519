package com.ericsson.p2psip.util;

import com.ericsson.p2psip.logging.Logger;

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
 * This utility class contains basic application-specific operations.
 * 
 */
public abstract class AppUtils {

    /** The delimiter used in the configuration file. */
    public static final String DELIM = ";";
    /** The 'any' keyword for all interfaces. */
    public static final String INTERFACE_ANY = "any";

    /**
     * Reads a string from the console.
     * 
     * @param br
     *            the buffered reader.
     * @return the string.
     */
    public static String readLine(BufferedReader br) {
        // If reading fails, the error is printed and the empty string is returned; at end of
        // stream null is returned.
        String str = "";

        try {
            str = br.readLine();
        } catch (Exception e) {
            System.out.println("An exception was caught:");
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Reads an integer from the console.
     * 
     * @param br
     *            the buffered reader.
     * @return the integer value.
     */
    public static int readInteger(BufferedReader br) {
        // -1 is returned on any failure, including non-numeric input, so a real -1 cannot be told
        // apart from an error.
        int retval = -1;

        try {
            retval = Integer.parseInt(br.readLine());
        } catch (Exception e) {
            System.out.println("An exception was caught: " + e.toString());
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Set the specified variable name with the specified value. First, trim the tokens (i.e. remove the surrounding
     * whitespace).
     * 
     * @param key
     *            the name of the variable.
     * @param value
     *            the value of the variable.
     * @param dp
     *            the parent object for storing the variables.
     * @param quiet
     *            true if no output to the user is produced
     */
    public static void setVariable(String key,
                                   String value,
                                   ConfigData dp,
                                   boolean quiet) {
        key = key.trim();
        value = value.trim();

        // This key also sets localIPStr, so useIPv6 and interface must already be set, or the
        // loopback choice and lookup see old or missing values.
        if (key.equals("useLocalLoopbackAddr")) {
            dp.setProperty(key, value);
            if (ConfigUtils.stringContainsValueYes(value)) {
                if (dp.getBooleanProperty("useIPv6")) {
                    dp.setProperty("localIPStr", "::1");
                } else {
                    dp.setProperty("localIPStr", "127.0.0.1");
                }
            } else { // useLocalLoopbackAddr == false, so search for the
                     // interface
                String desiredInterface = dp.getProperty("interface");
                if (!quiet) {
                    System.out.println("Searching for interface '"
                            + desiredInterface + "...'");
                }
                String myIP;
                if (desiredInterface.equalsIgnoreCase("any")) {
                    myIP = getMyIP(dp);
                } else {
                    // getInterface can return null, which is then stored as the local IP.
                    myIP = getInterface(desiredInterface, dp);
                }
                dp.setProperty("localIPStr", myIP);
            }
        } else if (key.equals("logMode")) {
            if (!quiet) {
                System.out.println("Logging mode: " + value);
            }
            // logMode is handed to setLogMode instead of being stored as a plain property.
            dp.setLogMode(value);
        } else {
            dp.setProperty(key, value);
            if (!quiet) {
                System.out.println("AppUtils.setVariable( ): Setting property "
                        + key + " to value '" + value + "'.");
            }
        }
    }

    /**
     * Reads a P2PP system parameter configuration file and sets the variables accordingly. Stores the variables in the
     * specified parent object.
     * 
     * @param p_fileName
     *            the name of the config file.
     * @param dp
     *            the parent object for storing the variables.
     * @param quiet
     *            true if no output to the user is produced
     * @throws IOException
     *             if there is a problem when reading the file.
     */
    public static void readConfigFile(String p_fileName,
                                      ConfigData dp,
                                      boolean quiet) throws IOException {
        String line = "";
        String paramName, paramVal;
        if (!quiet) {
            System.out.println("\nAppUtils.readConfigFile( ): Reading the "
                    + "config file\n");
        }
        BufferedReader bf = null;

        try {
            bf = new BufferedReader(new FileReader(p_fileName));
        } catch (Exception e) {
            System.out.println("AppUtils.readConfigFile( ): ERROR: Could not "
                    + "open input file:");
            e.printStackTrace();
            // A missing or unreadable file ends the whole process with status 0 instead of
            // throwing.
            System.exit(0);
        }

        while (line != null) {
            line = bf.readLine();
            // Reading stops at the first empty line, so any lines after it are never read. A line
            // holding only white space counts as empty.
            if (line == null || line.trim().length() == 0) {
                break;
            }
            line = line.trim();
            // Only lines whose first non-blank character is '#' are skipped as comments.
            if (line.charAt(0) == '#') {
                if (!quiet) {
                    System.out.println("AppUtils.readConfigFile( ): Ignoring "
                            + "a comment line.");
                }
                continue;
            }
            StringTokenizer st = new StringTokenizer(line, DELIM);
            // Each line must hold "name;value"; a line without a value throws
            // NoSuchElementException out of this method, and any text after a second ';' is
            // ignored.
            paramName = st.nextToken();
            paramVal = st.nextToken();

            try {
                setVariable(paramName, paramVal, dp, quiet);
            } catch (Exception e) {
                System.out.println("AppUtils.readConfigFile( ): ERROR while "
                        + "setting variables based on config file!");
                e.printStackTrace();
                System.exit(0);
            }
        }
        // The reader is not closed if an exception leaves the loop early.
        bf.close();
    }

    /**
     * A procedure that generates a unique peer identifier. Identifier consists of a random number, the local host's
     * IP-address and the peer's serial number. Used as the user-name by the peer.
     * 
     * @param sn
     *            the serial-number of the peer.
     * @param sipEnabled
     *            true if SIP enabled, false otherwise.
     * @return the peer identifier as a string.
     */
    public static String generateUniqueUserName(int sn, boolean sipEnabled) {
        String retval = "";
        Random random = new Random();

        // Math.abs for generating numbers>=0.
        retval += Math.abs(random.nextInt());

        try {
            // getLocalHost can return null, and then the text "null" becomes part of the name.
            retval += (getLocalHost());
            retval += (":" + sn);
        } catch (Exception e) {
            Logger.getInstance().log("AppUtils.generateUniqueUserName( ): " +
                                 "An exception "
                    + "was caught:", 2);
            e.printStackTrace();
        }
        if (sipEnabled) {
            retval = "sip:" + retval + "@overlay.example";
        }
        return retval;
    }

    /**
     * A method that gets the IP address of the local host.
     * 
     * @return the host address.
     */
    public static String getLocalHost() {
        String retval = null;

        try {
            retval = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            Logger.getInstance().log("AppUtils.getLocalHost(): An exception was caught:",
                         2);
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * A method that tries to find a (non-localhost) IP address from the local host. This is required as the
     * <code>InetAddress.getLocalHost( )</code> is not always reliable.
     * 
     * @return the local host's IP address.
     * @throws RuntimeException
     *             if there is a problem obtaining the address.
     */
    public static String getMyIP(ConfigData dp) {
        String retval = null;
        Logger logger = Logger.getLogger("AppUtils");
        InetAddress nextIP = null;
        boolean ipv6 = dp.getBooleanProperty("useIPv6");

        // First, get the localhost by calling
        // InetAddress.getLocalHost( ).getHostAddress( ).
        // If the returned hostIP is other than the loopback address, then
        // return
        // the result.
        try {
            nextIP = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new RuntimeException("AppUtils.getMyIP( ): "
                    + "An exception was caught: " + e.toString());
        }
        // The interface search runs only when getLocalHost gives a loopback address; any other
        // address is returned as it is.
        if (nextIP.isLoopbackAddress()) {
            logger.debug("AppUtils.getMyIP( ): "
                    + "Loopback returned, looping through all interfaces.");

            // The loopback address was returned, so we search for the
            // local address manually.
            try {
                Enumeration e = NetworkInterface.getNetworkInterfaces();
                NetworkInterface ni;
                Enumeration eInner;
                String str;

                while (e.hasMoreElements()) {
                    ni = (NetworkInterface) e.nextElement();
                    str = ni.getName();
                    // Any interface whose name contains "vmnet" is skipped.
                    if (str.indexOf("vmnet") >= 0) {
                        // Skip over the VMware interfaces
                        logger.debug("AppUtils.getMyIP( ): Ignoring interface "
                                + ni.getName());
                    } else {
                        eInner = ni.getInetAddresses();
                        while (eInner.hasMoreElements()) {
                            nextIP = (InetAddress) eInner.nextElement();
                            // Unless useIPv6 is set, IPv6 addresses are skipped; the first
                            // non-loopback address found wins, in enumeration order.
                            if (!ipv6 && nextIP instanceof Inet6Address) {
                                logger.debug("AppUtils.getMyIP( ): "
                                        + "Ignoring an IPv6 address.");
                                continue;
                            } else if (!nextIP.isLoopbackAddress()) {
                                retval = nextIP.getHostAddress();
                                logger.logTagged("AppUtils.getMyIP( ): " + "Returning "
                                        + retval, 4, "AppUtils");
                                return retval;
                            }
                        } // END loop: all addresses of an interface
                    } // END ELSE
                } // END loop: all interfaces
            } catch (Exception e2) {
                throw new RuntimeException("AppUtils.getMyIP( ): "
                        + "An exception was caught: " + e2.toString());
            }
            // In simulation mode, a fixed address is returned instead of failing.
            if (dp.isSimulation()) {
                // Here, we must run in simulation mode, i.e., simply return
                // some
                // IP address.
                return "203.0.113.10";
            }
            throw new RuntimeException("AppUtils.getMyIP( ): "
                    + "Could not determine the local host's IP address!");
        }
        retval = nextIP.getHostAddress();

        logger.logTagged("AppUtils.getMyIP( ): " + "Returning " + retval,
                 4, "AppUtils");
        return retval;
    }

    /**
     * Returns the IP address of a given interface.
     * 
     * @param desiredInterface
     *            the interface whose IP address is searched.
     * @param dp
     *            the config data object.
     * @return the IP address as a string.
     */
    public static String getInterface(String desiredInterface, ConfigData dp) {
        Logger logger = Logger.getLogger("AppUtils");

        try {
            // getByName returns null for an unknown name; the NullPointerException is caught below
            // and null is returned.
            NetworkInterface ni = NetworkInterface.getByName(desiredInterface);
            Enumeration e = ni.getInetAddresses();
            while (e.hasMoreElements()) {
                InetAddress nextIP = (InetAddress) e.nextElement();
                // With useIPv6, only global IPv6 addresses are accepted, and the zone id is
                // removed; otherwise the first IPv4 address is returned.
                if (dp.getBooleanProperty("useIPv6")) {
                    if (nextIP instanceof Inet6Address) {
                        Inet6Address address = (Inet6Address) nextIP;
                        if (address.isLinkLocalAddress()
                                || address.isSiteLocalAddress()) {
                            logger.debug("AppUtils.getInterface( ): "
                                    + "'"
                                    + nextIP.getHostAddress()
                                    + "'"
                                    + " is a link-local "
                                    + "or site-local IPv6 address.");
                        } else {
                            String retval = nextIP.getHostAddress();
                            logger.debug("AppUtils.getInterface( ): "
                                    + "IPv6 address: '" + retval + "'");
                            retval = IPAddrUtils.removeZoneId(retval);
                            logger.debug("AppUtils.getInterface( ): "
                                    + "The IPv6 address without zone_id: "
                                    + retval);
                            return retval;
                        }
                    }
                } else if (nextIP instanceof Inet4Address) {
                    return nextIP.getHostAddress();
                }
            }

        } catch (Exception e) {
            System.out.println("AppUtils.getInterface(): An exception was "
                    + "caught:");
            e.printStackTrace();
        }
        // Null means no matching address was found or the lookup failed.
        return null;
    }

    /**
     * Method for getting the host name of the current host.
     * 
     * @return the host name.
     */
    public static String getLocalHostName() {
        String retval = "unknown";
        try {
            retval = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
        }
        return retval;
    }
}
