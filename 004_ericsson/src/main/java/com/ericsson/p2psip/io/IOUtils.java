package com.ericsson.p2psip.io;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.IPEndpoint;

/**
 * This class contains miscellaneous helper methods that are used by different
 * classes in this package.
 */
public class IOUtils {

    /**
     * Protected so this helper class is not created directly, while subclasses can still extend
     * it.
     */
    protected IOUtils() {
    }

    /**
     * Parses an address to extract separate fields of IP address and port.
     * Examples of valid address are: "203.0.113.10", "203.0.113.10:9900",
     * "udp://203.0.113.10", "udp://203.0.113.10:9900".
     *
     * @param address The source URI
     * @return The IP address and port parsed from the source URI as an
     * IPEndpoint (without the transport field as there is no info about the
     * transport mechanism available)
     */
    public static IPEndpoint parseDatagramSourceUri(String address) {
        final Logger logger = Logger.getInstance();
        logger.log("IOUtils.parseDatagramSourceUri( ): address: '" + address
                + "'", 5);

        String host = null;
        int port = -2;
        if (address != null) {
            int index = address.indexOf("://");
            if (index > -1) {
                // Found expected parts
                host = address.substring(index + 3);
                // After the scheme is removed, the first colon separates host from port, so an
                // IPv6 literal would be split at its first colon.
                index = host.indexOf(":");
                if (index > -1) {
                    String tmpPort = host.substring(index + 1);
                    host = host.substring(0, index);
                    try {
                        port = Integer.valueOf(tmpPort).intValue();
                    } catch (NumberFormatException e) {
                        port = -2;
                    }
                }
            } else {
                index = address.indexOf(":");
                if (index > -1) {
                    String tmp = address.substring(0, index);
                    String tmpPort = address.substring(index + 1);

                    host = tmp;
                    try {
                        port = Integer.valueOf(tmpPort).intValue();
                    } catch (NumberFormatException e) {
                        port = -2;
                    }
                } else {
                    host = address;
                }
            }
            if (host.equalsIgnoreCase("localhost")) {
                logger.info("StunIO.getRemoteAddress(): remote host is "
                        + host + ", so replacing it with "
                        + "127.0.0.1.");
                host = "127.0.0.1";
            }
        } else {
            // A null address is rejected here, so the host is never null at the localhost check
            // above.
            throw new NullPointerException(
                    "IOUtils.parseDatagramSourceUri( ): 'address' is null!");
        }
        // The transport is null because a raw source URI does not say which transport was used.
        return new IPEndpoint(host, port, null);
    }
}
