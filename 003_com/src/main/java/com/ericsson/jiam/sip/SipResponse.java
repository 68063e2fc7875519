package com.ericsson.jiam.sip;

import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.Header;
import com.ericsson.jiam.sip.header.MaxForwardsHeader;
import com.ericsson.jiam.sip.header.ViaHeader;
import com.ericsson.jiam.sip.util.TagUtil;

/**
 * This class provides a representation of a SIP response.
 */
public class SipResponse extends SipMessage {

  /** The status code of the status line. */
  private int statusCode;

  /** The reason phrase of the status line. */
  private String reasonPhrase;

  /**
   * The request this response answers: set when the response is created from the request, and by
   * the client transaction for received responses.
   */
  private SipRequest request;

  /** Creates an empty response; used by the parser. */
  public SipResponse() {
  }

  /** Creates a response to the given request with the default reason phrase of the status code. */
  protected SipResponse(SipRequest request, int statusCode) {
    this.request = request;
    setStatusCode(statusCode);
    setReasonPhrase(getDefaultReasonPhrase(statusCode));
    // The response belongs to the session and dialog of its request.
    setSession(request.getSession());
    setDialog(request.getDialog());
  }

  /**
   * Creates the ACK for a 2xx response to an INVITE. The ACK is a new transaction (new Via branch)
   * sent to the remote target of the dialog, with the CSeq number of the INVITE.
   */
  public SipRequest createAck() {
    URI target = null;
    SipDialog dialog = getDialog();
    if (dialog != null && dialog.getRemoteTarget() != null) {
      target = (URI) dialog.getRemoteTarget().clone();
    } else {
      ContactHeader contact = (ContactHeader) getHeader("Contact");
      if (contact != null && contact.getNumberOfContacts() > 0)
        target = (URI) contact.getContact(0).getAddress().getURI().clone();
      else
        target = (URI) request.getRequestURI().clone();
    }

    SipRequest ack = new SipRequest("ACK", target);
    ack.setHeader(new ViaHeader(TagUtil.createBranch()));
    ack.setHeader(request.getHeader("From"));
    ack.setHeader(getHeader("To"));
    ack.setHeader(request.getHeader("Call-ID"));
    CSeqHeader cseq = (CSeqHeader) request.getHeader("CSeq");
    ack.setHeader(new CSeqHeader(cseq.getNumber(), "ACK"));
    if (dialog != null) {
      dialog.fillInRouteSet(ack);
    } else {
      Header routes[] = request.getHeaders("Route");
      if (routes != null && routes.length > 0)
        ack.setHeaders(routes);
    }
    ack.setHeader(new MaxForwardsHeader(70));
    ack.setHeader(new ContentLengthHeader(0));
    ack.setCore(getCore());
    ack.setDialog(dialog);
    ack.setSession(getSession());
    return ack;
  }

  /** Stringifies this SIP Response. */
  public void toStringBuffer(StringBuffer sb) {
    // Status line
    sb.append(getProtocolName());
    sb.append("/");
    sb.append(getProtocolVersion());
    sb.append(" ");
    sb.append(statusCode);
    sb.append(" ");
    if (reasonPhrase != null)
      sb.append(reasonPhrase);
    sb.append("\r\n");

    // Headers and body
    super.toStringBuffer(sb);
  }

  /**
   * Returns a short view of the SIP Response.
   */
  public String toShortString() {
    CSeqHeader cseq = (CSeqHeader) getHeader("CSeq");
    return "Response [" + statusCode + " " + reasonPhrase
        + (cseq != null ? " (" + cseq.getMethod() + ")" : "") + "]";
  }

  /**
   * Gets the sip core instance of this response, which is the core of its request.
   */
  public SipCore getCore() {
    return request != null ? request.getCore() : null;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public String getReasonPhrase() {
    return reasonPhrase;
  }

  public void setReasonPhrase(String reasonPhrase) {
    this.reasonPhrase = reasonPhrase;
  }

  public SipRequest getRequest() {
    return request;
  }

  public void setRequest(SipRequest request) {
    this.request = request;
  }

  public Object clone() {
    // The request is shared, not cloned.
    SipResponse copy = new SipResponse();
    copy.statusCode = statusCode;
    copy.reasonPhrase = reasonPhrase;
    copy.request = request;
    copy.setProtocolName(getProtocolName());
    copy.setProtocolVersion(getProtocolVersion());
    super.copyTo(copy);
    return copy;
  }

  /** Returns the reason phrase of RFC 3261 (section 21) and RFC 3265 for a status code. */
  public static String getDefaultReasonPhrase(int statusCode) {
    switch (statusCode) {
      case 100: return "Trying";
      case 180: return "Ringing";
      case 181: return "Call Is Being Forwarded";
      case 182: return "Queued";
      case 183: return "Session Progress";
      case 200: return "OK";
      case 202: return "Accepted";
      case 300: return "Multiple Choices";
      case 301: return "Moved Permanently";
      case 302: return "Moved Temporarily";
      case 305: return "Use Proxy";
      case 380: return "Alternative Service";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 402: return "Payment Required";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 406: return "Not Acceptable";
      case 407: return "Proxy Authentication Required";
      case 408: return "Request Timeout";
      case 410: return "Gone";
      case 413: return "Request Entity Too Large";
      case 414: return "Request-URI Too Long";
      case 415: return "Unsupported Media Type";
      case 416: return "Unsupported URI Scheme";
      case 420: return "Bad Extension";
      case 421: return "Extension Required";
      case 423: return "Interval Too Brief";
      case 480: return "Temporarily Unavailable";
      case 481: return "Call/Transaction Does Not Exist";
      case 482: return "Loop Detected";
      case 483: return "Too Many Hops";
      case 484: return "Address Incomplete";
      case 485: return "Ambiguous";
      case 486: return "Busy Here";
      case 487: return "Request Terminated";
      case 488: return "Not Acceptable Here";
      case 489: return "Bad Event";
      case 491: return "Request Pending";
      case 493: return "Undecipherable";
      case 500: return "Server Internal Error";
      case 501: return "Not Implemented";
      case 502: return "Bad Gateway";
      case 503: return "Service Unavailable";
      case 504: return "Server Time-out";
      case 505: return "Version Not Supported";
      case 513: return "Message Too Large";
      case 600: return "Busy Everywhere";
      case 603: return "Decline";
      case 604: return "Does Not Exist Anywhere";
      case 606: return "Not Acceptable";
    }
    // Unknown codes get the phrase of their class.
    if (statusCode >= 100 && statusCode < 200) return "Provisional";
    if (statusCode >= 200 && statusCode < 300) return "Success";
    if (statusCode >= 300 && statusCode < 400) return "Redirection";
    if (statusCode >= 400 && statusCode < 500) return "Client Error";
    if (statusCode >= 500 && statusCode < 600) return "Server Error";
    return "Global Failure";
  }
}
