package com.ericsson.jiam.sip;

import com.ericsson.jiam.sip.header.Header;
import com.ericsson.jiam.sip.util.Printable;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This abstract class provides a unified implementation of SipRequest and
 * SipResponse.
 *
 */
public abstract class SipMessage extends Hashtable implements Printable {

  private String protocolName = "SIP";

  private String protocolVersion = "2.0";

  private byte[] body;

  private ByteArrayOutputStream outputStream;

  private ByteArrayInputStream inputStream;

  private SipSession session;

  private SipDialog dialog;

  private String transport;
  
  //Used to identify the connection used for sending/receiving this message.
  private SipIPConnection conn;
  
  /**Local port on which this message was received. Used to pick the local
   * connection when a response has to be sent back to the source of the request.
  **/
  private int receivedOnPort;
  
  private boolean isP2p = false;
  
  private IPEndpoint sourceIP;

  	/**
   * Sends this SipMessage through the core that created it. Does nothing if
   * the message has no core.
   *
   * @throws SipException
   */
  public void send() throws SipException {
	 // getCore() is abstract and is called twice here, so a subclass should return the same core
	 // both times.
	 if(getCore() != null)
	     getCore().send(this);
  }

  
  /**
	 * Returns the SipSession of this SipMessage.
	 *
	 * @return <code>null</code> if there is no associated SipSession
	 */
  public SipSession getSession() {
	 return session;
  }

  
  //Stores the session to which the SipMessage belongs.
  protected void setSession(SipSession session) {
	 this.session = session;
  }

  
  /**
	 * Returns the SipDialog of this SipMessage.
	 *
	 * @return <code>null</code> if there is no associated SipDialog
	 */
  public SipDialog getDialog() {
	 return dialog;
  }
  

  //Stores the dialog to which the SipMessage belongs.
  protected void setDialog(SipDialog dialog) {
    this.dialog = dialog;
  }
	  
	  
  /**
	 * Returns the transport of this SipMessage, or <code>null</code> if it was
	 * not set.
	 *
	 * @return the transport
	 */
  public String getTransport() {
	 return transport;
  }
  

  /**
	 * Stores the transport of the message. Should be one of the following
	 * values: "udp", "tcp", "tls" (or "UDP", "TCP", "TLS")
	 */
  protected void setTransport(String transport) {
	 this.transport = transport;
  }
  

  //Returns the core used by this message.
  public abstract SipCore getCore();

  
  /** Adds a new SIP Header. */
  public void addHeader(Header h, boolean head) {

	 // Get the currently stored Header associated with this name (if any).
	 Object o = get(h.getName());

	 // A missing name is stored as a single Header rather than a one-element Vector. The readers
	 // below accept either form.
	 if (o == null) {

		// There is no entry so add it.
		setHeader(h);

	 } else {

		// There is already an entry. Could be a single Header, or it could be
		// a set of Header stored in a Vector.
		Vector v = null;

		// On the second header of a name the single entry is promoted to a Vector. The Vector
		// starts with capacity 2 and grows by 1.
		if (o instanceof Header) {

		  // Create a new Vector to store multiple headers.
		  v = new Vector(2, 1);

		  // Extract the current Header.
		  v.addElement(o);

		} else if (o instanceof Vector) {

		  // Extract the current vector of headers.
		  v = (Vector) o;
		}

		// v stays null only if the stored value is neither Header nor Vector. In that case the new
		// header is silently dropped.
		if (v != null) {

		  // Add the header to the set.
		  if (head)
			 v.insertElementAt(h, 0);
		  else
			 v.addElement(h);

		  // Put it back.
		  put(h.getName(), v);
		}
	 }
  }

  
  /** Adds a new SIP Header. */
  public void setHeader(Header h) {
    put(h.getName(), h);
  }
  

  /** Adds a new array of SIP Headers for the same Header. */
  public void setHeaders(Header[] h) {
	 // A null or empty array leaves any existing entry untouched. It does not clear it.
	 if (h == null)
		return;
	 if (h.length == 1)
		put(h[0].getName(), h[0]);
	 if (h.length > 1) {
		Vector v = new Vector(h.length);
		for (int i = 0; i < h.length; i++)
		  v.addElement(h[i]);
		// The whole array is filed under the first element's name, so all elements are assumed to
		// share that name.
		put(h[0].getName(), v);
	 }
  }
  

  /**
	 * Returns a SIP Header object.
	 * <p>
	 * This returns just one of any matching header that may have been set.
	 */
  public Header getHeader(String headerName) {

	 // Try to get the header entry.
	 Object o = get(headerName);

	 // Returns null both for an absent name and for a stored value of unknown type.
	 if (o != null && !(o instanceof Header)) {

		if (o instanceof Vector) {

		  // There may be 1 or more, just return the first one.
		  return (Header) ((Vector) o).firstElement();
		} else {
		  return null;
		}
	 } else {
		// Cast the result back to a header (it might be null).
		return (Header) o;
	 }
  }

  
  /** Returns an array of SIP Headers from the SIP message. */
  public Header[] getHeaders(String headerName) {

	 // Try to get the header entry.
	 Object o = get(headerName);

	 // The returned array is a fresh copy, so callers can modify it without touching the stored
	 // entry. The Header objects themselves are shared.
	 if (o instanceof Header) {

		// One header.
		return new Header[] { (Header) o };

	 } else if (o instanceof Vector) {

		// Extract a copy of the headers contained in the Vector.
		Header[] out = new Header[((Vector) o).size()];
		((Vector) o).copyInto(out);
		return out;

	 } else {
		// Returns null rather than an empty array, so callers must check for it.
		return null;
	 }
  }
  

  /** Returns the values of the SIP Headers with the given name. */
  public String[] getHeaderValues(String headerName) {

	 // Try to get the header entry.
	 Object o = get(headerName);

	 if (o instanceof Header) {

		// One header.
		return new String[] { ((Header) o).getValue() };

	 } else if (o instanceof Vector) {

		// Extract a copy of the headers contained in the Vector.
		String[] out = new String[((Vector) o).size()];
		for (int i = 0; i < ((Vector) o).size(); i++)
		  out[i] = ((Header) ((Vector) o).elementAt(i)).getValue();
		return out;

	 } else {
		return null;
	 }
  }
  

  /** Removes a SIP Header. */
  public void removeHeader(String headerName) {

	 // Try to get the header entry.
	 Object o = get(headerName);

	 // A single header removes the whole entry.
	 if (o instanceof Header)

		remove(headerName);

	 // For a Vector only the first (topmost) header is removed. An emptied Vector is removed
	 // from the table.
	 if (o instanceof Vector) {

		((Vector) o).removeElementAt(0);
		if (((Vector) o).isEmpty())
		  remove(headerName);
	 }
  }

  
  /**
	 * Gets an output stream which can be used to write bytes into a SIP Message
	 * body. The contents of this stream do not get transmitted until the SIP
	 * message is sent. This can be called as many times as you like. Each call
	 * returns the same output stream.
	 */
  public OutputStream openOutputStream() {
	 // Bytes written here are copied into body by toStringBuffer; the stream is kept, so later
	 // writes still reach the body.
	 if (outputStream != null)
		return outputStream;
	 outputStream = new ByteArrayOutputStream();
	 return outputStream;
  }
  

  /**
	 * Gets an input stream which can be used to read bytes from the body of
	 * this SIP message. This can be called as many times as you like. Each call
	 * returns the same input stream.
	 */
  public InputStream openInputStream() {
	 if (inputStream != null)
		return inputStream;
	 // Built from whatever body holds on the first call. A later setBody is not seen by this
	 // cached stream, and a null body gives an empty stream.
	 inputStream = new ByteArrayInputStream(body != null ? body : new byte[0]);
	 return inputStream;
  }


  /** Stringifies this SIP Message. */
  public void toStringBuffer(StringBuffer sb) {

	 // Stringify all the headers.
	 Enumeration e = keys();

	 // Hashtable key order is unspecified, so header order in the output is not stable.
	 while (e.hasMoreElements()) {

		// Stringify headers of this type.
		Header[] headers = getHeaders((String) e.nextElement());

		// getHeaders returns null for any key whose value is neither Header nor Vector, which
		// would throw here.
		for (int i = 0; i < headers.length; i++)
		  sb.append(headers[i]);
	 }

	 sb.append("\r\n"); // Blank line before body

	 // If the application is still writing to the output stream then we
	 // have to flush it to a new body.
	 if (outputStream != null) {
		// The stream's contents replace any body set earlier with setBody. The stream is kept, so
		// bytes written after this toString still reach the body of the message sent.
		this.body = outputStream.toByteArray();
	 }

	 // Stringify the body.
	 if (body != null) {
		// Uses the platform default charset.
		sb.append(new String(body));
	 }
  }

  
  /** Returns a string representation of this SIP Message. */
  public String toString() {
	 StringBuffer sb = new StringBuffer();
	 toStringBuffer(sb);
	 return sb.toString();
  }
  
  
  /**
  * Returns a short view of the SIP Message.
  * */
  public abstract String toShortString();

  
  public SipMessage() {
	 super();
  }

  public String getProtocolName() {
	 return protocolName;
  }

  public void setProtocolName(String protocolName) {
	 this.protocolName = protocolName;
  }

  public String getProtocolVersion() {
	 return protocolVersion;
  }

  public void setProtocolVersion(String protocolVersion) {
	 this.protocolVersion = protocolVersion;
  }

  public byte[] getBody() {
	 return this.body;
  }

  public void setBody(byte[] body) {
	 this.body = body;
  }
  
  public void setIsP2P(boolean value){
	  isP2p = value;
  }
  
  public boolean isP2P(){
	  return isP2p;
  }
  
  public void setSourceIP(IPEndpoint ipe)
  {
  	this.sourceIP = ipe;
  }
  
  public IPEndpoint getSourceIP()
  {
  	return this.sourceIP;
  }

  
  /** Creates a clone of this SIP Message. */
  public abstract Object clone();

  /**
   * Copies the body of this SipMessage to the received parameter, and
   * copies all the headers to the received parameter.
   *
   * @param target
   */
  public void copyTo(SipMessage target) {

	 // The body is copied deeply. A null body leaves the target's body as it was.
	 if (this.body != null) {
		target.body = new byte[body.length];
		System.arraycopy(body, 0, target.body, 0, body.length);
	 }

	 Enumeration e = elements();
	 while (e.hasMoreElements()) {
		Object o = e.nextElement();
		if (o instanceof Header) {
		  Header h = (Header) o;
		  // Each header is cloned so later edits to either message do not affect the other.
		  Header headerCopy = (Header) h.clone();
		  target.setHeader(headerCopy);
		} else if (o instanceof Vector) {
		  Vector v = (Vector) o;
		  Header vectorCopy[] = new Header[v.size()];
		  for (int i = 0; i < v.size(); i++) {
			 Header headerCopy = (Header) ((Header) v.elementAt(i)).clone();
			 vectorCopy[i] = headerCopy;
		  }
		  target.setHeaders(vectorCopy);
		} else {
		  // error
		  throw new RuntimeException("SipRequest.clone(): ERROR: " +
			 "SipMessage's hash table contains an object of invalid type!");
		}
	 }
  }
  
  
  public void setConn(SipIPConnection conn) {
  	this.conn = conn;
  }
  
  
  public SipIPConnection getConn() {
  	return conn;
  }
  
  public void setReceivedOnPort(int value)
  {
  	receivedOnPort = value;
  }
  
  public int getReceivedOnPort()
  {
  	return receivedOnPort;
  }
}
