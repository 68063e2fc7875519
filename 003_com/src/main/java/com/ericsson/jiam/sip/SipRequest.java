package com.ericsson.jiam.sip;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.Contact;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.RouteHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.util.TagUtil;

/**
 * This class provides a representation of a SIP request.
 */
public class SipRequest extends SipMessage {

  private SipCore core;

  /**
   * The method that this SIPRequest is representing.
   */
  private String method;

  /**
   * The requestURI that this SipRequest will be sent to.
   */
  private URI requestURI;

  private boolean initial = true;

  public SipRequest() {
    setRequestURI(new URI());
  }

  public SipRequest(String method, URI requestURI) {
    setMethod(method);
    setRequestURI(requestURI);
  }

  /** Creates a new response to this request message. */
  public SipResponse createResponse(int statusCode) throws SipException {
    int port = -1;

    // Create the response
    SipResponse response = new SipResponse(this, statusCode);

    // Copy headers From, Call-ID, CSeq, Via to the response message
    // Copy To header, and generate a random tag for it as well
    response.setHeader(getHeader("From"));
    response.setHeader(getHeader("Call-ID"));
    response.setHeader(getHeader("CSeq"));
    response.setHeaders(getHeaders("Via"));

    ToHeader to = (ToHeader) getHeader("To");

    // A 100 Trying never gets a tag. Note that the tag is set on this request's own To header
    // object, which the response then shares.
    if (to.getParameter("tag") == null && statusCode != 100) {
      to.setParameter("tag", TagUtil.generateTag());
    }

    response.setHeader(to);

    // Only a 200 to a dialog-initiating method gets Record-Route and Contact. The port is omitted
    // from Contact when the property is unset (-1).
    if ((statusCode == 200) && (SipCore.isDialogInitiatingRequest(getMethod()))) {

      // Copy Record-Route headers to the response message
      response.setHeaders(getHeaders("Record-Route"));

      // Example: for core type 1 with sipServerPortPublic=5070, the Contact becomes "sip:<local
      // ip>:5070;transport=...".
      if (core.getCoreType() == 1) {
        port = Configuration.getProperty("sipServerPortPublic", -1);
      } else {
        port = Configuration.getProperty("sipServerPortLocal", -1);
      }

      // Set Contact header
      response.setHeader(new ContactHeader(new URI(
    	getRequestURI().getScheme() + ":" +
        SipIPConnection.getFormattedLocalIPAddress(core.getP2PConfig()) + (port != -1 ? (":" + port) : "") +
        ";transport=" + getRequestURI().getSchemedTransport())));
    }

    // set content length = 0
    response.setHeader(new ContentLengthHeader(0));

    return response;
  }

  /** Pushes the specified URI as the topmost Route header of this request. */
  public void pushRoute(URI uri) {
    Contact c = new Contact(uri);
    c.getAddress().setSeparators(true); // set "<" and ">"
    // head=true puts the new Route before existing ones, so the most recently pushed route is
    // topmost.
    addHeader(new RouteHeader(c), true); // insert Route header as first header
  }

  /** Stringifies this SIP Request. */
  public void toStringBuffer(StringBuffer sb) {
    // Request line
    sb.append(method);
    sb.append(" ");
    requestURI.toStringBuffer(sb);
    sb.append(" ");
    sb.append(getProtocolName());
    sb.append("/");
    sb.append(getProtocolVersion());
    sb.append("\r\n");

    // Headers and body
    super.toStringBuffer(sb);
  }

  /**
   * Returns a short view of the SIP Request.
   */
  public String toShortString() {
    return "Request [" + method + " " + requestURI + "]";
  }

  /**
   * Gets the sip core instance of this request
   */
  public SipCore getCore() {
    return core;
  }

  public void setCore(SipCore core) {
    this.core = core;
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public URI getRequestURI() {
    return requestURI;
  }

  public void setRequestURI(URI requestURI) {
    this.requestURI = requestURI;
  }

  public boolean isInitial() {
    return initial;
  }

  protected void setInitial(boolean initial) {
    this.initial = initial;
  }

  public Object clone() {
    // The request URI is cloned, but the core and the initial flag are not copied to the clone.
    SipRequest copy = new SipRequest(method, (URI) requestURI.clone());
    super.copyTo(copy);
    return copy;
  }

  /**
   * Sends the SIP request to the specified IP address and port, using the
   * core of this request. Does nothing if the request has no core.
   * 
   * @param destIP
   *            the destination IP address
   * @param destPort
   *            the destination port number
   * 
   * @throws SipException
   */
  public void send(String destIP, int destPort) throws SipException {
    if (getCore() != null)
      getCore().send(this, destIP, destPort);
  }
}
