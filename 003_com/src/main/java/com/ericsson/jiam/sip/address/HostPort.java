/*
 * Holds a SIP host and optional port and renders them as "host:port". UNDEFINED_PORT (-1) marks an
 * absent port, and toStringBuffer omits such a port. Equality ignores the host's case but requires
 * the ports to match exactly. isIPAddress runs the host through the SIP grammar parser's IPv4
 * rule.
 */
package com.ericsson.jiam.sip.address;

import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.parser.SipParser;
import com.ericsson.jiam.sip.util.Printable;
import com.ericsson.p2psip.util.IPEndpoint;

public class HostPort implements Printable {

	//***************************************************************
	//                        Class Constants
	//***************************************************************
	public static final int UNDEFINED_PORT = -1;

	//***************************************************************
    //                        Instance Variables
	//***************************************************************

	private String host;
	/**
	 * A new HostPort has no port until one is set, so toStringBuffer prints only the host and
	 * URI.getSchemedPort can substitute the scheme's default.
	 */
	private int port = UNDEFINED_PORT;

	//***************************************************************
    //                        Public Methods
	//***************************************************************

	/**
     * Creates an 'empty' instance of a HostPort object
     */
	public HostPort() {
	}

	public HostPort(String host) {
		this.host = host;
	}

	public HostPort(String host, int port) {
		this(host);
		this.port = port;
	}

	/**
	 * Host names compare case-insensitively, so "Example.COM" equals "example.com". An undefined
	 * port (-1) only equals another undefined port, so "host" and "host:5060" differ.
	 */
	public boolean equals(Object o) {
		if (o instanceof HostPort) {
			HostPort hp = (HostPort)o;
			if (((host == null && hp.host == null) || (host != null && host.equalsIgnoreCase(hp.host))) &&
				port == hp.port) {
				return true;
			}
			return false;
		}
		return false;
	}

	public Object clone() {
		HostPort hp = new HostPort();
		hp.host = this.host;
		hp.port = this.port;
		return hp;
	}

	/**
	 * Returns true when the parser's IPv4 address rule accepts the host without throwing
	 * ParseException. A parse failure on any other host form returns false.
	 */
	public boolean isIPAddress() {
		try {
			SipParser.getParser(host)._ipv4address();
		} catch(ParseException e) {
			return false;
		}
		return true;
	}

	/**
	 * Host "example.com" with port 5060 gives "example.com:5060". With a null host the port is
	 * written without a colon, as "5060". With port -1 only the host is written.
	 */
	public void toStringBuffer(StringBuffer sb) {
		if (host != null)
			sb.append(host);
		if (port != UNDEFINED_PORT) {
			if (host != null)
				sb.append(":");
			sb.append(port);
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		toStringBuffer(sb);
		return sb.toString();
	}

	//***************************************************************
	//                        Getters/Setters
	//***************************************************************

	public String getHost() {
		return host;
	}
	
	/**
	 * Passes the stored host through IPEndpoint.removeFormatting and leaves the stored field as it
	 * is.
	 */
	public String getHostUnformatted(){
		return IPEndpoint.removeFormatting(host);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
}
