/*
 * Represents a SIP-style URI built from a scheme, user info, host/port and inherited parameters.
 * It is filled either by the SIP grammar parser or by direct setters. It derives default ports and
 * transports from the scheme and classifies wildcard and host-less URIs. Equality follows a
 * parameter rule set: parameters present on both sides must match, and certain parameters must be
 * on both sides. The user info and host/port parts start non-null, and clone and toStringBuffer
 * dereference them unguarded.
 */
package com.ericsson.jiam.sip.address;

import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.parser.SipParser;
import com.ericsson.jiam.sip.util.Parameterable;
import com.ericsson.jiam.sip.uri.UserInfo;
import com.ericsson.jiam.sip.util.Printable;

public class URI extends Parameterable implements Printable {

	//***************************************************************
    //                        Instance Variables
	//***************************************************************

	private String scheme;
	/**
	 * Defaults to empty instances so that printing and cloning a fresh URI do not fail on a null
	 * part.
	 */
	private UserInfo userInfo = new UserInfo();
	private HostPort hostPort = new HostPort();

	//***************************************************************
    //                        Public Methods
	//***************************************************************

	/**
     * Creates an 'empty' instance of an URI object
     */
	public URI() {
	}

	/**
	 * The parser fills this instance in place. Any ParseException is rethrown as an
	 * IllegalArgumentException, so callers passing bad text get an unchecked exception.
	 */
	public URI(String str) {
		try {
			SipParser.getParser(str).SipURI(this);
		} catch(ParseException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	public URI(String sc, HostPort hp) {
		scheme = sc;
		hostPort = hp;
	}
	
	public URI(String sc, UserInfo ui, HostPort hp) {
		this(sc, hp);
		userInfo = ui;
	}
	
	/**
	 * Checks one direction only: each parameter of uri1 that uri2 also has must have the same
	 * value. A parameter missing from uri2 fails only when it is user, ttl, method or maddr. For
	 * example, transport=tcp on uri1 alone still passes, but maddr on uri1 alone fails.
	 */
	private boolean equalsHelper(URI uri1, URI uri2) {
		String[] pn = uri1.getParameterNames();
		if (pn != null) {
			String p1, p2;
			for(int i = 0; i < pn.length; i++) {
				p1 = uri1.getParameter(pn[i]);
				p2 = uri2.getParameter(pn[i]);
				if (p2 != null && !p2.equals(p1))
					return false;
				else if (p2 == null && 
						 (("user".equals(pn[i])) ||
						  ("ttl".equals(pn[i])) ||
						  ("method".equals(pn[i])) ||
						  ("maddr".equals(pn[i]))))
					return false;
			}
		}
		return true;
	}

	/**
	 * Runs equalsHelper both ways, so a parameter missing from either side is judged by the same
	 * rules. The scheme compares case-insensitively, and user info and host/port use their own
	 * equals.
	 */
	public boolean equals(Object o) {
		if (o instanceof URI) {
			URI u = (URI)o;
			if (equalsHelper(this, u) && equalsHelper(u, this) &&
				((scheme == null && u.scheme == null) || (scheme != null && scheme.equalsIgnoreCase(u.scheme))) &&
				((userInfo == null && u.userInfo == null) || (userInfo != null && userInfo.equals(u.userInfo))) &&
				((hostPort == null && u.hostPort == null) || (hostPort != null && hostPort.equals(u.hostPort)))
				) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Copies parameters, then clones host/port and user info, so the copy shares no mutable parts
	 * with this URI.
	 */
	public Object clone() {
		URI u = new URI();
		u.copyParameters(this);
		u.scheme = scheme;
		u.hostPort = (HostPort)hostPort.clone();
		u.userInfo = (UserInfo)userInfo.clone();
		return u;
	}

	/**
	 * Only an undefined port is replaced by a default: "sip" gives 5060 and "sips" gives 5061. Any
	 * other scheme with no port returns -1 (UNDEFINED_PORT).
	 */
	public int getSchemedPort() {
		if (hostPort.getPort() == HostPort.UNDEFINED_PORT) {
			if ("sip".equalsIgnoreCase(scheme))
				return 5060;
			else if ("sips".equalsIgnoreCase(scheme))
				return 5061;
		}
		return hostPort.getPort();
	}

	/**
	 * For "sip" the transport parameter wins, else "udp", so sip:h;transport=tcp gives "tcp".
	 * "sips" always gives "tls", and any other scheme, including null, gives null.
	 */
	public String getSchemedTransport() {
		if ("sip".equalsIgnoreCase(scheme)) {
			return getParameter("transport", "udp");
		} else if ("sips".equalsIgnoreCase(scheme)) {
			return "tls";
		}
		return null;
	}

	public boolean isWildcard() {
		return "*".equals(hostPort.getHost());
	}

	/**
	 * True when either isShared or isDedicated holds.
	 */
	public boolean isServer() {
		if (isShared() || isDedicated())
			return true;
		return false;
	}

	/**
	 * Requires a scheme, the host "*", no port and a "type" parameter, so a wildcard with a port
	 * or without "type" is not shared.
	 */
	public boolean isShared() {
		if (scheme != null && isWildcard() && hostPort.getPort() == HostPort.UNDEFINED_PORT && getParameter("type") != null)
			return true;
		return false;
	}
	
	/**
	 * Requires a scheme and a null host; such a URI can never be a wildcard.
	 */
	public boolean isDedicated() {
		if (scheme != null && !isWildcard() && hostPort.getHost() == null)
			return true;
		return false;
	}

	/**
	 * User info and host/port are written only after a non-null scheme, but parameters are written
	 * in every case. A URI with no scheme therefore prints just its parameters.
	 */
	public void toStringBuffer(StringBuffer sb) {
		if (scheme != null) {
			sb.append(scheme);
			sb.append(":");
			userInfo.toStringBuffer(sb);
			hostPort.toStringBuffer(sb);
		}
		printParameters(sb);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		toStringBuffer(sb);
		return sb.toString();
	}

	//***************************************************************
	//                        Getters/Setters
	//***************************************************************
	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public HostPort getHostPort() {
		return hostPort;
	}

	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}

}
