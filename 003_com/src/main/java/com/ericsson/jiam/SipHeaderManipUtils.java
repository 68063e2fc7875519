package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipConstants;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.CallIDHeader;
import com.ericsson.jiam.sip.header.Contact;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.Header;
import com.ericsson.jiam.sip.header.MaxForwardsHeader;
import com.ericsson.jiam.sip.header.RecordRouteHeader;
import com.ericsson.jiam.sip.header.RouteHeader;
import com.ericsson.jiam.sip.header.ViaHeader;
import com.ericsson.jiam.sip.header.ViaHop;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

public class SipHeaderManipUtils {

    protected SipHeaderManipUtils()
    {
    }


    /**
     * Retrieves the top route, as given in the Route header field
     * @param request the request that contains the Route header field
     * @return A Contact header field value that represents the top route.
     */
    public static Contact getTopRoute(SipRequest request)
    {
        Header[] routeHeaders = request.getHeaders("Route");
        if (routeHeaders == null || routeHeaders.length == 0)
            return null;
        // Only the first Route header field is looked at; a request with several Route fields
        // still yields the first value of the first one.
        RouteHeader rh = (RouteHeader) routeHeaders[0];
        Contact topRoute = null;
        if (rh != null && rh.getNumberOfRoutes() > 0)
            topRoute = rh.getRoute(0);

        return topRoute;
    }


    /**
     * Determines if the given request contains Route headers.
     * @param request A SIP Request that contains Route header fields.
     * @return true if Route header fields exist, false if not
     */
    public static boolean hasRoutes(SipRequest request)
    {
        Header[] routeHeaders = request.getHeaders("Route");
        if (routeHeaders != null && routeHeaders.length > 0)
            return true;
        else
            return false;
    }


    /**
     * Finds the number of routes given in the Route header field(s).
     * @param request the request that contains the Route header field(s)
     * @return the number of routes given in the Route header field(s).
     */
    public static int numberOfRoutes(SipRequest request)
    {
        Header[] routeHeaders = request.getHeaders("Route");
        if (routeHeaders == null || routeHeaders.length == 0)
            return 0;

        // A single Route field may hold a comma-separated list, so its value count is used; with
        // several fields each is counted as one route, even if a field holds more than one value.
        if (routeHeaders.length == 1)
            return ((RouteHeader) routeHeaders[0]).getNumberOfRoutes();
        else
            return routeHeaders.length;
    }


    /**
     * Removes the top route from the Route header.
     */
    public static void removeTopRoute(SipRequest request)
    {
        P2pSipLogger logger = P2pSipLogger.getInstance();
        // Get all of the Route header fields
        Header[] routeHeaders = request.getHeaders("Route");
        RouteHeader rh;

        // An empty array is not caught here; with zero fields the else branch runs and removes
        // nothing but the header name.
        if (routeHeaders == null) {
            logger.debug("SipHeaderManipUtils.removeTopRoute( ): There are no route "
                        + "headers present in the request.");
            return;
        }

        if (routeHeaders.length == 1) {
            // Get the RouteHeader field value
            rh = (RouteHeader) routeHeaders[0];

            // Print out the header value for debugging 
            int numberOfRoutes = rh.getNumberOfRoutes();
            for (int i = 0; i < numberOfRoutes; i++) {
                Contact contact = rh.getRoute(i);
                logger.debug("SipHeaderManipUtils.UAS.removeTopRoute( ): Route hop[" + i
                        + "]: '" + contact.getAddress().getURIWithoutParams() + "'.");
            }

            // Dropping the last value would leave an empty Route field, so the whole header is
            // removed instead.
            if (numberOfRoutes <= 1) {
                // There are no header field values left so remove the header field
                request.removeHeader("Route");
            } else {
                // There are still header field values left
                rh.removeTopRoute();
            }
        } else {
            // Go through all of the Route header field values and print them
            // out just for debugging purposes
            for (int i = 0; i < routeHeaders.length; i++) {
                // Get the value of that header
                rh = (RouteHeader) routeHeaders[i];
                // getRoute(0) assumes each separate Route field holds at least one value.
                logger.debug("SipHeaderManipUtils.UAS.removeTopRoute: Route[" + i
                           + "]: '" + rh.getRoute(0).getAddress().getURIWithoutParams()
                           + " (" + rh.getNumberOfRoutes() + " contacts)");
                if (i == 0 && rh.getNumberOfRoutes() > 1) {
                    logger.warning("SipHeaderManipUtils.UAS.removeTopRoute( ): WARNING: Multiple "
                            + "Route header fields, and the top route has many header field values!");
                }
            }
            // Only the first Route field is removed; if that field held several values, all of
            // them go, which is why the warning above is logged.
            request.removeHeader("Route");
        }
    }

    /**
     * Same as addRecordRoute, but the host and port come from the selected local ICE candidate
     * instead of the configuration.
     */
    public static void addICERecordRoute(SipRequest request,
            IPEndpoint selectedLocalCand)
    {
        // Determine the port and IP address to use
        int mySipPort = selectedLocalCand.getPort();
        String myIP = selectedLocalCand.getIpAddress();

        // Create a URI with my host:port in it
        HostPort hp = new HostPort(myIP, mySipPort);
        com.ericsson.jiam.sip.address.URI uri
            = new com.ericsson.jiam.sip.address.URI("sip", hp);
        // The "lr" flag is set with no value, marking this hop as a loose router.
        uri.setParameter("lr", null);
        // Create a Contact header with my URI in it
        Contact contact = new Contact(uri);
        // Separators are turned on so the URI is written inside angle brackets, which is needed
        // once it has parameters.
        contact.setSeparators(true);
        // Create the Record-Route header
        RecordRouteHeader rrh = new RecordRouteHeader(contact);
        // Insert the record route into the request
        request.addHeader((Header) rrh, true);
    }


    /**
     * Adds a Record-Route header.
     */
    public static void addRecordRoute(SipRequest request, int requestDestinedTo,
            ConfigData cfgData)
    {
        int mySipPort;
        String myIP;

        // Determine the port and IP address to use
        if (requestDestinedTo == 1) {
            mySipPort = cfgData.getIntProperty("sipServerPortPublic");
            myIP = cfgData.getLocalIP().getFormattedIpAddress();
        } else {
            mySipPort = cfgData.getIntProperty("sipServerPortLocal");
            // getLocalIP is used on the local side so that the loopback setting applies there too.
            myIP = getLocalIP(0, cfgData);
        }

        // Create a URI with my host:port in it
        HostPort hp = new HostPort(myIP, mySipPort);
        com.ericsson.jiam.sip.address.URI uri
            = new com.ericsson.jiam.sip.address.URI("sip", hp);
        uri.setParameter("lr", null);
        // Create a Contact header with my URI in it
        Contact contact = new Contact(uri);
        contact.setSeparators(true);
        // Create the Record-Route header
        RecordRouteHeader rrh = new RecordRouteHeader(contact);
        // Insert the record route into the request
        request.addHeader((Header) rrh, true);
    }

    public static String getLocalIP(int side, ConfigData cfgData)
    {
        // Side 1 is the SIP network side; any other side is the local side
        if (side == 1) {
            return cfgData.getLocalIP().getFormattedIpAddress();
        } else {
            // With useLoopbackOnLocalSide set, the local side gets the loopback address in the
            // form matching useIPv6; IPv6 is bracketed for use in a host:port.
            if (cfgData.getBooleanProperty("useLoopbackOnLocalSide")) {
                if (cfgData.getBooleanProperty("useIPv6"))
                    return "[::1]";
                else
                    return "127.0.0.1";
            } else {
                return cfgData.getLocalIP().getFormattedIpAddress();
            }
        }
    }


    /**
     * Must pick the side the same way getLocalIP does, so that host and port always come from the
     * same side.
     */
    private static int getLocalPort(int side, ConfigData cfgData)
    {
        if (side == 1)
            return cfgData.getIntProperty("sipServerPortPublic");
        else
            return cfgData.getIntProperty("sipServerPortLocal");
    }


    /**
     * Replaces a contact with another if it contains this host's address.
     * @param contact
     * @return A boolean value saying if the contact was replaced.
     */
    private static boolean replaceContactIfLocal(Contact contact, int respComingFrom,
            int respDestinedTo, ConfigData cfgData)
    {
        // Matching uses the address this host advertises on the side the response came from; a
        // host given in another textual form, such as a hostname, will not match.
        String myHost = getLocalIP(respComingFrom, cfgData);
        int myPort = getLocalPort(respComingFrom, cfgData);
        // Get the host and port in the top Record-Route header
        HostPort hp = contact.getAddress().getURI().getHostPort();
        // If the host and port of the RR is mine then replace it
        if (hp.getHost().equals(myHost) && hp.getPort() == myPort) {
            // Replace it with this host's address on the side the response goes to
            hp.setHost(getLocalIP(respDestinedTo, cfgData));
            // The HostPort is changed in place, so the change shows up in the response that owns
            // the contact.
            hp.setPort(getLocalPort(respDestinedTo, cfgData));
            return true;
        } else {
            return false;
        }
    }


    /**
     * Replaces the host and port of the given contact with this host's
     * address on the side the response is destined to.
     * @param contact
     */
    public static void replaceRecordRoute(Contact contact, int respComingFrom,
            int respDestinedTo, ConfigData cfgData)
    {
        // Replace the host and port in the RR with the PA's local address
        HostPort hp = contact.getAddress().getURI().getHostPort();
        // Unlike replaceContactIfLocal, this overwrites the host and port without checking whether
        // they were this host's address.
        hp.setHost(getLocalIP(respDestinedTo, cfgData));
        hp.setPort(getLocalPort(respDestinedTo, cfgData));
    }


    public static SipIPConnection getConnectionBasedOnTopVia(
            SipResponse response)
    {
        P2pSipLogger logger = P2pSipLogger.getInstance("SipHdrMnpUtils");
        SipIPConnection connection = null;

        // Get the first Via header in the response and the transport in the Via
        ViaHop via = ((ViaHeader) response.getHeader("Via")).getHop(0);
        String transport = via.getTransport();

        // See which port we should send to.  First see if it was given in the
        // Via, and otherwise assume the default SIP port.
        int port = via.getSentBy().getPort();
        // A sent-by with no port reports -1, so the default SIP port 5060 is used, whatever the
        // transport.
        if (port == -1) port = SipConstants.DEFAULT_SIP_PORT;

        // See which IP address to use. See if the received parameter was
        // present, and if so use that address, otherwise use the value given
        // in the host portion of the "sent-by" parameter.
        String ipaddr = via.getParameter("received");
        if (ipaddr == null) {
            ipaddr = via.getSentBy().getHostUnformatted();
        }

        logger.debug("SipHeaderManipUtils.getConnectionBasedOnTopVia( ): "
                + "Getting conn with " + ipaddr + ":" + port + " (" + transport + ")");
        // Only looks up an existing connection and never opens one; null means none matched
        // ipaddr, port and transport.
        connection = SipIPConnection.getExistingConnection(
                ipaddr, port, transport);
        return connection;

    }

    /**
     * Returns the ICE connection that matches the top Route value.  If the
     * Route header is not present, or the matching connection is not an ICE
     * connection, then null is returned.
     * @param request
     * @return SipICEConnection
     */
    public static SipICEConnection getICEConnectionBasedOnTopRoute(
            SipRequest request)
    {
        P2pSipLogger logger = P2pSipLogger.getInstance("HdrManip");
        logger.enter("SipHeaderManipUtils.getICEConnectionBasedOnTopRoute( )");
        SipIPConnection conn;

        // Get the Route header field
        RouteHeader route = (RouteHeader) request.getHeader("Route");

        // Make sure that there is at least one Route field value
        if (route != null && route.getNumberOfRoutes() > 0)
        {
            // Get the URI from the Route header
            Contact contact = route.getRoute(0);
            HostPort hp = contact.getAddress().getURI().getHostPort();
            String ip = hp.getHost();
            int port = hp.getPort();

            // Get the ICE connection corresponding to the local candidate
            conn = SipIPConnection.getExistingConnection(ip, port, "udp");
            // instanceof is false for null as well, so a missing connection also leads to the
            // wrong-type warning and a null return.
            if (conn instanceof SipICEConnection) {
                logger.exit("SipHeaderManipUtils.getICEConnectionBasedOnTopRoute( )");
                return (SipICEConnection) conn;
            } else {
                logger.warning("SipHeaderManipUtils.getICEConnectionBasedOnTopRoute( ): " +
                        "The connection is of the wrong type!");
                return null;
            }
        }
        // Return null, if there was no such Route
        logger.warning("SipHeaderManipUtils.getICEConnectionBasedOnTopRoute( ): No Route header "
                + "field values in the request!");
        return null;
    }


    public static void replaceRecordRouteWithSelectedICECand(Contact contact,
            SipResponse response)
    {
        // Get the connection on which the response was received.  The
        // connection's selected local candidate is used to replace the
        // Record-Route host:port.
        SipIPConnection conn = null;
        // If ICE was used then the received parameter in the via will be set
        // to point at the selected remote candidate corresponding to the
        // selected local candidate.
        conn = SipHeaderManipUtils.getConnectionBasedOnTopVia(response);
        // Neither a missing connection nor a non-ICE one can be handled, so both are thrown to the
        // caller rather than leaving the Record-Route unchanged.
        if (conn == null) {
            throw new NullPointerException("SipHeaderManipUtils.replaceRecordRouteWithSelectedICECand( ): "
                    + "A NULL connection was returned!");
        } else if (conn instanceof SipICEConnection) {
            SipICEConnection iceConn = (SipICEConnection) conn;
            IPEndpoint selectedCand = iceConn.getIPEOfSelectedLocalCandidate();

            // Replace the host and port in the RR with the selected local
            // candidate
            HostPort hp = contact.getAddress().getURI().getHostPort();
            hp.setHost(selectedCand.getIpAddress());
            hp.setPort(selectedCand.getPort());
        } else {
            throw new RuntimeException("SipHeaderManipUtils.replaceRecordRouteWithSelectedICECand( ): "
                    + "A connection of wrong type was returned: " + conn.getClass().getName());
        }
    }


    /**
     * respComingFrom and respDestinedTo use the side numbering of getLocalIP: 1 for the SIP
     * network side, anything else for the local side.
     */
    public static void replaceMyRecordRoute(SipResponse response,
            int respComingFrom, int respDestinedTo, ConfigData cfgData)
    {
        P2pSipLogger logger = P2pSipLogger.getInstance("SipHeaderManipUtils");
        // Get all of the Record-Route header fields
        Header[] recordRoutes = response.getHeaders("Record-Route");
        // A response with no Record-Route fields is left as it is.
        if (recordRoutes == null)
            return;

        // The entries that contain this PA's address on the side the response
        // came from are replaced with its address on the side the response
        // goes to.

        if (recordRoutes.length == 1) {
            // A single Record-Route header that may contain many values
            RecordRouteHeader rrh = (RecordRouteHeader) recordRoutes[0];
            int numberOfRecordRoutes = rrh.getNumberOfRoutes();

            if (cfgData.getBooleanProperty("useICE")) {
                // With ICE, the entry is picked by position and not by address: the last value
                // belongs to this host's local side and the first to its ICE side.
                if (respDestinedTo == 0) {
                    // If the response goes to the local side then the last
                    // Record-Route value is replaced with this host's local
                    // address.
                    replaceRecordRoute(rrh.getRoute(numberOfRecordRoutes - 1),
                            respComingFrom, respDestinedTo, cfgData);
                } else {
                    // Otherwise the first Record-Route value is replaced with
                    // the selected local ICE candidate.
                    SipHeaderManipUtils.replaceRecordRouteWithSelectedICECand(
                            rrh.getRoute(0), response);
                }
            } else {
                // ICE is not used, so just replace it with the local address.
                for (int i = 0; i < numberOfRecordRoutes; i++) {
                    Contact contact = rrh.getRoute(i);
                    if (SipHeaderManipUtils.replaceContactIfLocal(contact, respComingFrom,
                            respDestinedTo, cfgData)) {
                        logger.debug("SipHeaderManipUtils.replaceMyRecordRoute( ): "
                                + "A Record-Route header field value was replaced.");
                        // Only the first matching value is replaced; a second occurrence of this
                        // host's address stays unchanged.
                        break;
                    }
                }
            }
        } else {
            // There are more than one Record-Route header fields.
            if (cfgData.getBooleanProperty("useICE")) {

                if (respDestinedTo == 0) {
                    // If the response goes to the local side then the last
                    // Record-Route header is replaced with this host's local
                    // address.
                    RecordRouteHeader lastRrh = (RecordRouteHeader) recordRoutes[recordRoutes.length - 1];
                    replaceRecordRoute(lastRrh.getRoute(0), respComingFrom, respDestinedTo, cfgData);
                } else {
                    // Otherwise the first Record-Route header is replaced with
                    // the selected local ICE candidate.
                    RecordRouteHeader firstRrh = (RecordRouteHeader) recordRoutes[0];
                    SipHeaderManipUtils.replaceRecordRouteWithSelectedICECand(
                            firstRrh.getRoute(0), response);
                }
            } else {
                // With several fields only each field's first value is compared; later values
                // inside one field are never checked.
                for (int i = 0; i < recordRoutes.length; i++) {
                    RecordRouteHeader rrh = (RecordRouteHeader) recordRoutes[i];

                    // Compare and potientially replace the record-route contents
                    Contact contact = rrh.getRoute(0);
                    if (replaceContactIfLocal(contact, respComingFrom,
                            respDestinedTo, cfgData)) {
                        logger.debug("SipHeaderManipUtils.replaceMyRecordRoute( ): "
                                + "A Record-Route header field value was replaced.");
                        break;
                    }
                }
            }
        }
    }


    public static void removeTopVia(SipResponse response)
    {
        P2pSipLogger logger = P2pSipLogger.getInstance();
        // Assumes at least one Via field; with none this throws NullPointerException outside the
        // try block.
        Header[] viaHeaders = response.getHeaders("Via");
        logger.debug("SipHeaderManipUtils.removeTopVia( ): Number of Via headers: "
                + viaHeaders.length);
        try {
            // With several Via fields the whole top field is removed, including all of its hops.
            if (viaHeaders.length > 1) {
                response.removeHeader("Via");
            } else {
                ViaHeader via = (ViaHeader) response.getHeader("Via");
                logger.debug("SipHeaderManipUtils.removeTopVia( ): Number of Via hops: "
                    + via.getNumberOfHops());
                // The last remaining hop is never removed, so a response always keeps at least one
                // Via.
                if (via.getNumberOfHops() > 1) {
                    via.removeTopViaHop();
                }
                logger.debug("SipHeaderManipUtils.removeTopVia( ): Number of Via hops: "
                    + via.getNumberOfHops());
            }
            
            // Re-read only to log the count after removal; any failure during removal is logged
            // and the response is left as far as it got.
            viaHeaders = response.getHeaders("Via");
            logger.debug("SipHeaderManipUtils.removeTopVia( ): Number of Via headers: "
                + viaHeaders.length);
        } catch (Exception e) {
            logger.warning("SipHeaderManipUtils.removeTopVia( ): An exception was caught: "
                + e.toString());
            e.printStackTrace();
        }
        
    }


    /**
     * Checks that the Max-Forwards header exists and warns if its number of
     * hops has reached zero.
     */
    public static void checkMaxForwards(SipRequest request)
    {
        P2pSipLogger logger = P2pSipLogger.getInstance("SipHeaderManipUtils");
        MaxForwardsHeader mfh = (MaxForwardsHeader)
                                  request.getHeader("Max-Forwards");
        if (mfh == null) {
            logger.debug("SipHeaderManipUtils.checkMaxForwards( ): The Max-Forwards "
                      + "header is missing, so adding a new one.");
            // A missing Max-Forwards is added with 70, the usual initial value for SIP; a value of
            // zero only gets a warning and is not rejected.
            request.setHeader(new MaxForwardsHeader(70));
        } else {
            if (mfh.getNumber() == 0) {
                logger.warning("SipHeaderManipUtils.checkMaxForwards( ): The number of hops in "
                        + "Max-Forwards has reached zero!");
            }
        }
    }


    /**
     * Determines if the given URI contains an IP address in the host portion.
     * @param uri
     * @return true if the host portion is an IP address
     */
    public static boolean uriContainsIPAddress(URI uri)
    {
        P2pSipLogger logger = P2pSipLogger.getInstance("SipHeaderManipUtils");
        HostPort hp = uri.getHostPort();
        String host = hp.getHost();
        logger.debug("SipHeaderManipUtils.uriConstainsIPAddress( ): host in URI: '"
                + host + "'");
        return IPEndpoint.isIPAddress(host);
    }

    /**
     * Performs basic checks on the body of a request.
     */
    public static void checkBody(SipRequest request)
    {
        P2pSipLogger logger = P2pSipLogger.getInstance("SipHeaderManipUtils");

        // Determine if the body shall be there or not
        ContentLengthHeader clh = (ContentLengthHeader)
                                   request.getHeader("Content-Length");
        // The body is checked when Content-Length is missing or nonzero; a declared length of zero
        // skips the check.
        if (clh == null || clh.getNumber() != 0) {
            byte[] body = request.getBody();
            if (body == null || body.length == 0) {
                return;
            } else {
                for (int i = 0; i < body.length; i++) {
                    // Each byte is widened to a char one at a time, so multi-byte encodings are
                    // not decoded; a negative byte sign-extends to a char in the range
                    // 0xFF80..0xFFFF.
                    if (!Character.isDefined((char) body[i])) {
                        logger.warning("OutboundProxy.checkBody( ): The body of a "
                                    + request.getMethod() + " request contains an "
                                    + "invalid character: " + (char) body[i]);
                    }
                }
            }
        }
    }


    /**
     * Sets the message body and the correct length.
     */
    public static void setBodyAndLength(SipMessage message, byte[] body)
    {
        message.setBody(body);
        ContentLengthHeader clh = (ContentLengthHeader)
                                    message.getHeader("Content-Length");
        // Assumes a Content-Length header already exists; a null body fails here after setBody has
        // already run.
        clh.setNumber(body.length);
    }


    public static String getCallID(SipMessage message)
    {
        CallIDHeader cidh = (CallIDHeader) message.getHeader("Call-ID");
        // Assumes the message has a Call-ID header.
        return cidh.getCallId();
    }
}
