package com.ericsson.jiam;

import com.ericsson.jiam.header.CallIdHeader;
import com.ericsson.jiam.header.ContactHeader;
import com.ericsson.jiam.header.ContentLengthHeader;
import com.ericsson.jiam.header.MaxForwardsHeader;
import com.ericsson.jiam.header.RecordRouteHeader;
import com.ericsson.jiam.header.RouteHeader;
import com.ericsson.jiam.header.SipHeader;
import com.ericsson.jiam.header.ViaHeader;
import com.ericsson.jiam.header.ViaHeaderValue;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.uri.HostPort;
import com.ericsson.jiam.sip.uri.SipUri;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

/**
 * A couple of useful utility methods for header manipulation.
 */
public class SipHeaderManipUtils {

  /**
   * Protected constructor; this class only has static methods.
   */
  protected SipHeaderManipUtils() {
  }

  /**
   * Returns the top route from a request, or null if there is no top route
   * that could be identified (a request may have no route headers, and even
   * route headers with no route values!). But if there is a route header
   * with a route value, that one is assumed to be the top route.
   *
   * @param request the SIP request (INVITE, ACK etc.)
   *
   * @return the top route, or null if there is none
   */
  public static ContactHeader getTopRoute(SipRequest request) {
    // getHeaders returns every Route header field; only the first field is looked at, and within
    // it only its first value.
    SipHeader[] rh = request.getHeaders("Route");
    if (rh == null || rh.length == 0) return null;
    RouteHeader r = (RouteHeader)rh[0];
    // A Route header field may be present with no values, so a zero count also yields null rather
    // than an index error.
    if (r != null && r.getRouteCount() > 0) return r.getRoute(0);
    else return null;
  }

  /**
   * Returns true if there is at least one Route header field in the request,
   * false otherwise.
   */
  public static boolean hasRouteHeader(SipRequest request) {
    SipHeader[] headers = request.getHeaders("Route");
    // A null array and an empty array both mean the request carries no Route header field.
    if (headers == null || headers.length <= 0) return false;
    else return true;
  }

  /**
   * Determines the number of involved routes in the Route header field(s).
   * A request can contain multiple header fields and each field can contain
   * multiple contacts.
   *
   * @param r the route
   *
   * @return the number of involved routes
   */
  public static int countRouteHops(SipRequest r) {
    SipHeader[] headers = r.getHeaders("Route");
    if (headers == null || headers.length == 0) return 0;
    // With a single header field every value counts as a hop, so one field holding three values
    // gives 3.
    if (headers.length == 1) {
      return ((RouteHeader)headers[0]).getRouteCount();
    }
    else {
      // We'll count each header field as one route hop.
      return headers.length;
    }
  }

  /**
   * Removes the first route when a request is forwarded. Intermediate
   * endpoints have to strip off the top Route header.<p>
   *
   * If the request has a single Route header field with several values, only
   * the top value is removed. If it has several Route header fields, all of
   * them are removed.
   *
   * @param r the request
   */
  public static void removeTopRoute(SipRequest r) {
    int i,j,rc;
    Log me = Log.createDefault();
    SipHeader[] headers = r.getHeaders("Route");
    // Only a null array is treated as "no Route headers"; an empty array falls through to the
    // multi-field branch, whose removal then finds nothing to remove.
    if (headers == null) {
      me.debug("SipHeaderManipUtils.removeTopRoute( ): There are no route "
	  + "headers present in the request.");
      return;
    }
    if (headers.length == 1) {
      // This request contains a Route header field. It may contain one or
      // more Contact values, which normally represent the top Route hop.
      RouteHeader hdr = (RouteHeader)headers[0];
      rc = hdr.getRouteCount();
      // Dump the routes.
      for (j = 0; j < rc; j++) {
        ContactHeader h = hdr.getRoute(j);
        me.debug("SipHeaderManipUtils.UAS.removeTopRoute( ): Route hop["
            + j + "]: '" + h.getAddress().getUriString() + "'.");
      }
      // A count of zero or one drops the whole field, so no empty Route header field is left
      // behind in the request.
      if (rc <= 1) {
        // There is no need for this Route header field any more.
        r.removeHeader("Route");
      }
      else {
        // This was the top hop. Use removeFirst( ).
        hdr.removeFirst();
      }
    }
    else {
      // There are multiple Route header fields in the message. All of them
      // are removed; issue a warning if the top one has several values.
      for (i = 0; i < headers.length; i++) {
        RouteHeader hdr = (RouteHeader)headers[i];
        // getRoute(0) is called on each field before its count is known, so every field here must
        // hold at least one value.
        me.debug("SipHeaderManipUtils.UAS.removeTopRoute: "
            + "Route[" + i + "]: '"
            + hdr.getRoute(0).getAddress().getUriString()
            + " (" + hdr.getRouteCount() + " contacts)");
        if (i == 0 && hdr.getRouteCount() > 1) {
          me.warning("SipHeaderManipUtils.UAS.removeTopRoute( ): "
              + "WARNING: Multiple Route header fields, and the top "
              + "route has many header field values!");
        }
      }
      // Every Route field is removed at once, not just the top one, as the class comment on this
      // method states.
      r.removeHeader("Route");
    }
  }

  /**
   * Adds a Record-Route header with the lr parameter in the specified request
   * for the specified endpoint.
   *
   * @param   r the request
   * @param   a the address and port number
   */
  public static void addRouteWithLr(SipRequest r, IPEndpoint a) {
    int p = a.getPort();
    String addr = a.getAddress();

    HostPort h1 = new HostPort(addr, p);
    SipUri u1 = new SipUri("sip", h1);
    // The lr parameter takes no value; it is set with null so the URI carries a bare ";lr".
    u1.setParam("lr", null);
    ContactHeader c1 = new ContactHeader(u1);
    c1.setAngleBrackets(true);
    // The true flag is passed with the header when it is added to the request.
    r.addHeader(new RecordRouteHeader(c1), true);
  }

  /**
   * Adds a local or public route to a message.
   *
   * @param request the request
   * @param networkSide the network side (1 is public, anything else local)
   * @param config reference to the configuration database
   */
  public static void addLocalOrPublicRoute(SipRequest request, int networkSide, ConfigData config) {
    int serverPort;
    String host;

    // Only side 1 is public; every other value, including negative ones, takes the local port and
    // host.
    if (networkSide == 1) {
      // The local and public sides are separate.
      serverPort = config.getIntProperty("sipServerPortPublic");
      host = config.getEndpoint().getBracketedAddress();
    }
    else {
      serverPort = config.getIntProperty("sipServerPortLocal");
      // The local host may be the loopback address, so it comes from getSipHost and not straight
      // from the endpoint.
      host = getSipHost(networkSide, config);
    }
	    
    HostPort h1 = new HostPort(host, serverPort);
    SipUri u1 = new SipUri("sip", h1);
    u1.setParam("lr", null);
    ContactHeader c1 = new ContactHeader(u1);
    c1.setAngleBrackets(true);
    request.addHeader(new RecordRouteHeader(c1), true);
  }

  /**
   * Obtains a local adddress the application is binding the SIP server to. The
   * address is either the loopback or the public address, depending on the
   * settings in the configuration data.
   * <p>
   * The format is suitable for inserting in URIs.
   *
   * @param networkSide the network side (1 is public, anything else local)
   * @param config reference to the configuration database
   *
   * @return the address in an URI-friendly format
   */
  public static String getSipHost(int networkSide, ConfigData config) {
    String host;

    if (networkSide == 1) {
      host = config.getEndpoint().getBracketedAddress();
    }
    else {
      // Loopback literals are written ready for a URI, with the IPv6 form in brackets to match
      // getBracketedAddress.
      if (config.getBooleanProperty("useLoopbackOnLocalSide")) {
	if (config.getBooleanProperty("useIPv6")) host = "[::1]";
	else host = "127.0.0.1";
      }
      else host = config.getEndpoint().getBracketedAddress();
    }
    return host;
  }

  /**
   * Returns the SIP port number appropriate for the network side.
   *
   * @param networkSide the network side
   * @param config reference to the configuration database
   *
   * @return the port number
   */
  private static int getSipServerPort(int networkSide, ConfigData config) {
    if (networkSide == 1) {
      return config.getIntProperty("sipServerPortPublic");
    }
    else {
      return config.getIntProperty("sipServerPortLocal");
    }
  }

  /**
   * Match and replace a single contact in a Via or Route header. Checks if the
   * host and port number match the local peer (in the original side) and then
   * updates the host and port properties, so that after this method has been
   * invoked, they refer to the other side.
   *
   * @param c the contact to check
   * @param networkSide the network side (local of public) that is to be matched
   * @param newNetworkSide the new network side
   * @param config reference to the configuration database
   *
   * @return true if a match was found and replaced, false otherwise
   */
  private static boolean matchAndReplaceRouteAddress(ContactHeader c,
      int  networkSide, int newNetworkSide, ConfigData config) {
    // The host and port this peer would have written for the original side; both must match for
    // the value to count as this peer's own.
    String host = getSipHost(networkSide, config);
    int    port = getSipServerPort(networkSide, config);
    HostPort hp = c.getAddress().getUri().getHostPort();
    // The host is compared as a plain string, so bracketed and unbracketed forms of one address do
    // not match.
    if (hp.getHost().equals(host) && hp.getPort() == port) {
      // The HostPort is changed in place, so the contact inside the message itself is rewritten,
      // not a copy.
      hp.setHost(getSipHost(newNetworkSide, config));
      hp.setPort(getSipServerPort(newNetworkSide, config));
      return true;
    }
    else return false;
  }

  /**
   * Replaces the route address in the given Record-Route header field value.
   *
   * @param c the contact to update
   * @param networkSide what network the originating node is from
   * @param newNetworkSide what network the new Edge node is from
   * @param config refernce to the configuration database
   */
  public static void replaceRouteAddress(ContactHeader c, int  networkSide,
      int newNetworkSide, ConfigData config) {
    // Unlike matchAndReplaceRouteAddress, this overwrites without checking, and networkSide is not
    // used.
    HostPort hp = c.getAddress().getUri().getHostPort();
    hp.setHost(getSipHost(newNetworkSide, config));
    hp.setPort(getSipServerPort(newNetworkSide, config));
  }

  /**
   * Returns the SIP connection determined by the given message. This method
   * uses the top Via received parameter (otherwise its host), port number
   * and transport.
   *
   * @param m the message whose top Via is looked at
   *
   * @return the connection, or null if it couldn't be found
   */
  public static SipIPConnection getConnectionFromTopVia(SipResponse m) {
    Log log = Log.create("SipHdrMnpUtils");
    SipIPConnection c = null;
    // Only the first value of the first Via field is used; a response without a Via header fails
    // here.
    ViaHeaderValue hop = ((ViaHeader)m.getHeader("Via")).getValue(0);
    String transport = hop.getTransport();
    int port = hop.getParams().getPort();
    // A Via with no port is given the SIP default port 5060.
    if (port == -1) port = 5060;
    // Use the received parameter if there is one, otherwise the Via host.
    String remoteAddress = hop.getParam("received");
    // The received parameter holds the address the request actually came from, which can differ
    // from the host the sender wrote.
    if (remoteAddress == null) remoteAddress = hop.getParams().getDecodedHost();
    log.debug("SipHeaderManipUtils.getConnectionBasedOnTopVia( ): Getting "
	+ "conn with " + remoteAddress + ":" + port + " (" + transport + ")");
    c = SipIPConnection.findConnection(remoteAddress, port, transport);
    return c;
  }

  /**
   * Returns the ICE connection determined by the first hop (highest route) of
   * the request. This method can only return an ICE connection, unlike the
   * getConnectionFromTopVia( ) method, which returns any connection determined
   * by the top Via header.
   *
   * @param r the request whose top route is looked at
   *
   * @return the connection, or null if it couldn't be found
   */
  public static SipICEConnection getIceConnectionFromTopRoute(SipRequest r) {
    Log log = Log.create("HdrManip");
    log.logMethodEntry("SipHeaderManipUtils.getICEConnectionBasedOnTopRoute( )");
    ContactHeader hop;
    SipIPConnection c = null;

    RouteHeader h = (RouteHeader)r.getHeader("Route");
    // A request with no Route field, or with an empty one, gives null with a warning rather than
    // an exception.
    if (h == null || h.getRouteCount() <= 0) {
      log.warning("SipHeaderManipUtils.getICEConnectionBasedOnTopRoute( )"
          + ": No Route header field values in the request!");
      return null;
    }
    hop = h.getRoute(0);
    String remoteAddress = hop.getAddress().getUri().getHostPort().getHost();
    int port = hop.getAddress().getUri().getHostPort().getPort();
    // The Route carries no transport, so UDP is assumed for the lookup; a connection kept under
    // another transport is not found.
    String transport = "udp";   // Not specified in the route.
    c = SipIPConnection.findConnection(remoteAddress, port, transport);
    // A plain IP connection at that address is also refused, so callers only ever get an ICE
    // connection or null.
    if (c instanceof SipICEConnection) {
      log.logMethodExit("SipHeaderManipUtils.getICEConnectionBasedOnTopRoute( )");
      return (SipICEConnection)c;
    }
    else {
      log.warning("SipHeaderManipUtils.getICEConnectionBasedOnTopRoute( )"
          + ": The connection is of the wrong type!");
      return null;
    }
  }

  /**
   * Replaces the given Record-Route header field value with the source
   * endpoint of the ICE connection found from the top Via of the message.<p>
   *
   * Implementation detail: This method is somewhat untyped, since it takes a
   * ContactHeader input argument.
   *
   * @param h the Contact header
   * @param m the message
   *
   * @throws NullPointerException if no connection was found
   * @throws RuntimeException if the connection is not an ICE connection
   */
  public static void replaceRecordRouteWithIceCandidate(ContactHeader h, SipResponse m) {
    SipIPConnection c=null;
    c = getConnectionFromTopVia(m);
    // No connection for the top Via is reported as an exception, not as a quiet no-op.
    if (c == null) {
      throw new NullPointerException("SipHeaderManipUtils.replaceRecordRouteWithSelectedICECand( ): A NULL"
	  + " connection was returned!");
    }
    else if (c instanceof SipICEConnection) {
      IPEndpoint ep = ((SipICEConnection)c).getSourceIp();
      HostPort hp = h.getAddress().getUri().getHostPort();
      // The Record-Route value given is rewritten in place with the ICE connection's own source
      // address and port.
      hp.setHost(ep.getAddress());
      hp.setPort(ep.getPort());
    }
    else {
      throw new RuntimeException("SipHeaderManipUtils.replaceRecordRouteWithSelectedICECand( ): A connection of wrong type was returned: "
	  + c.getClass().getName());
    }
  }

  /**
   * Replaces my local Record-Route header field value with the appropriate
   * network part, depending on the address space an Edge node belongs to, and
   * whether it is using ICE or not.<p>
   *
   * With ICE and a new network side of 0, the last Record-Route value is
   * replaced; with ICE and any other new network side, the first value is
   * replaced by the ICE candidate. Without ICE, the first value that matches
   * the local address is replaced.
   *
   * @param m the message to update
   * @param networkSide what network the originating node is from
   * @param newNetworkSide what network the new Edge node is from
   * @param config refernce to the configuration database
   */
  public static void replaceMyRecordRoute(SipResponse m, int networkSide, int newNetworkSide, ConfigData config) {
    int i,n;
    Log log = Log.create("SipHeaderManipUtils");
    SipHeader[] headers = m.getHeaders("Record-Route");
    // Only a null array returns here; an empty array goes to the multi-field branch.
    if (headers == null) return;  // There are no values to update!
    RecordRouteHeader hdr;
    // A single field may hold several values; with ICE on, a field with no values fails on
    // getRoute.
    if (headers.length == 1) {
      hdr = (RecordRouteHeader)headers[0];
      n = hdr.getRouteCount();
      if (config.getBooleanProperty("useICE")) {
	// With ICE and the new side not 0, the top value is given the ICE candidate of the connection
	// for the top Via.
	if (newNetworkSide != 0) {
	  replaceRecordRouteWithIceCandidate(hdr.getRoute(0), m);
	}
	else {
	  // With ICE and new side 0, the last value is overwritten without a match test.
	  replaceRouteAddress(hdr.getRoute(n-1), networkSide, newNetworkSide, config);
	}
      }
      else {
	for (i = 0; i < n; i++) {
	  // Test according to the local rules. If there is a match, this peer
	  // inserted this Record-Route value. Then, replace the Route address
	  // portion. Here we have to use the network side of the other peer,
	  // since we update the Route to that peer.
	  if (matchAndReplaceRouteAddress(hdr.getRoute(i), networkSide,
	      newNetworkSide, config)) {
	    log.debug("SipHeaderManipUtils.replaceMyRecordRoute( ): A "
		+ "Record-Route header field value was replaced.");
	    // Only the first value that matches is replaced; any later values are left alone.
	    return;
	  }
	}
      }
    }
    else { // Multiple header fields.
      if (config.getBooleanProperty("useICE")) {
	if (newNetworkSide != 0) {
	  replaceRecordRouteWithIceCandidate(((RecordRouteHeader)headers[0]).getRoute(0), m);
	}
	else {
	  hdr = (RecordRouteHeader)headers[headers.length-1];
	  // With several fields, the first value of the last field is the one replaced.
	  replaceRouteAddress(hdr.getRoute(0), networkSide, newNetworkSide, config);
	}
      }
      else {
	// Only the first value of each field is tested here.
	for (i = 0; i < headers.length; i++) {
	  hdr = (RecordRouteHeader)headers[i];
	  // As above: Test with local the rules, update using the other peer.
	  if (matchAndReplaceRouteAddress(hdr.getRoute(0), networkSide,
	      newNetworkSide, config)) {
	    log.debug("SipHeaderManipUtils.replaceMyRecordRoute( ): A "
		+ "Record-Route header field value was replaced.");
	    return;
	  }
	}
      }
    }
  }

  /**
   * Remove the top Via header entry. This is done when a response is received
   * or forwarded.
   * <p>
   *
   * Notice that this method is not to be invoked during the general message
   * processing, because it may affect transaction matching. It applies to
   * responses only, and should be left until last when handling an incoming
   * response.
   *
   * @param response the response message
   */
  public static void removeTopVia(SipResponse response) {
    Log log = Log.createDefault();
    // A response is taken to carry Via; with none, viaHeaders.length fails before the try is
    // reached.
    SipHeader[] viaHeaders = response.getHeaders("Via");

    log.debug("SipHeaderManipUtils.removeTopVia( ): Number of Via headers: "
	+ viaHeaders.length);
    try {
      // Several Via fields are all removed together, not just the top one.
      if (viaHeaders.length > 1) {
        // Multiple Via header fields.
	response.removeHeader("Via");
      }
      else {
	// Single Via header field, get it.
	ViaHeader hdr = (ViaHeader)response.getHeader("Via");
	log.debug("SipHeaderManipUtils.removeTopVia( ): Number of Via hops: "
	    + hdr.size());

	// Remove the top Via hop.
	if (hdr.size() > 1) hdr.removeFirst();

	log.debug("SipHeaderManipUtils.removeTopVia( ): Number of Via hops: "
	    + hdr.size());
      }

      // Logging, debugging:
      viaHeaders = response.getHeaders("Via");
      log.debug("SipHeaderManipUtils.removeTopVia( ): Number of Via headers: "
	  + viaHeaders.length);
    }
    catch (Exception e) {
      log.warning("SipHeaderManipUtils.removeTopVia( ): An exception "
	  + "was caught: " + e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Checks the Max-Forwards header field. Adds a Max-Forwards header field if
   * it doesn't exist. Outputs a warning if the number of hops has reached
   * zero!<p>
   *
   * This method modifies the input parameter.
   *
   * @param r the request
   */
  public static void checkMaxForwards(SipRequest r) {
    Log log = Log.create("SipHeaderManipUtils");

    MaxForwardsHeader maxf =(MaxForwardsHeader)r.getHeader("Max-Forwards");
    if (maxf == null) {
      // The header field is missing, so add it with the default value 70.
      log.debug("SipHeaderManipUtils.checkMaxForwards( ): The Max-Forwards "
	  + "header is missing, so adding a new one.");
      // A missing Max-Forwards is added with 70.
      r.addHeader(new MaxForwardsHeader(70));
    }
    else if (maxf.getMaxForwards() == 0) {
      log.warning("SipHeaderManipUtils.checkMaxForwards( ): The number of"
	  + " hops in Max-Forwards has reached zero!");
    }
  }

  /**
   * Tries to determine from a URI whether it contains an IP address (without
   * trying to resolve DNS names).
   *
   * @param u the Uri to parse
   *
   * @return true if the URI appears to contain the IP address, false otherwise
   */
  public static boolean uriContainsIpAddress(SipUri u) {
    Log log = Log.create("SipHeaderManipUtils");
    String host = u.getHostPort().getHost();
    log.debug("SipHeaderManipUtils.uriConstainsIPAddress( ): host in URI: '"
	+ host + "'");
    // No DNS lookup takes place; a hostname simply gives false.
    return IPEndpoint.isValidAddress(host);
  }

  /**
   * Checks the body for some illegal, or at least annoying, characters.
   *
   * @param request the SIP request
   */
  public static void checkBody(SipRequest request) {
    Log log = Log.create("SipHeaderManipUtils");

    // First check if there is a Content-Length header.
    ContentLengthHeader lengthHeader;
    lengthHeader = (ContentLengthHeader)request.getHeader("Content-Length");
    // A Content-Length of zero ends the check even if a body is present.
    if (lengthHeader != null && lengthHeader.getLength() == 0) return;

    // Then check if there is a non-empty body.
    byte[] body = request.getBody();
    if (body == null || body.length == 0) return;

    // There is a non-empty body.
    // This is a logging method, it is OK to access its body directly.
    for (int i = 0; i < body.length; i++) {
      // Each byte is cast to char on its own, so multi-byte characters are judged byte by byte,
      // and negative bytes widen to high char values.
      if (!Character.isDefined((char)body[i])) {
	log.warning("OutboundProxy.checkBody( ): The body of a "
	    + request.getMethod() + " request contains an invalid "
	    + "character: " + ((char)body[i]));
      }
    }
  }

  /**
   * Sets the content of the body of the message, and modifies the Content-Length
   * header field to match the body's size.
   *
   * @param m the SIP message to be modified
   * @param body the new body content
   */
  public static void setContentBody(SipMessage m, byte[] body) {
    m.setBody(body);
    ContentLengthHeader hdr = (ContentLengthHeader)m.getHeader("Content-Length");
    // The length is set from the byte count; a message without a Content-Length header, or a null
    // body, fails here.
    hdr.setLength(body.length);
  }

  /**
   * Get the Call-ID from a message. This is a convenience method for getting
   * the SIP message Call-ID.
   *
   * @return the Call-ID
   */
  public static String getCallId(SipMessage m) {
    // A message without a Call-ID header fails here rather than returning null.
    return ((CallIdHeader)m.getHeader("Call-ID")).getCallId();
  }
}
