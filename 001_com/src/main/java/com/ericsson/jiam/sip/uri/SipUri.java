package com.ericsson.jiam.sip.uri;

import com.ericsson.jiam.sip.util.ParamElement;
import com.ericsson.jiam.sip.util.SipElement;
import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.parser.SipParser;

/**
 * A SIP or SIPS URI: scheme, user info, host/port and URI parameters.
 */
public class SipUri extends ParamElement implements SipElement {
	private String scheme;
	private UserInfo userInfo = new UserInfo();
	private HostPort hostPort = new HostPort();

	public SipUri() {
	}

	/**
	 * Constructs a SIP URI from its string representation.
	 * 
	 * @param uri
	 *            the sip uri
	 * @throws IllegalArgumentException
	 *             if the string cannot be parsed
	 */
	public SipUri(String uri) {
		// Parsed by the SIP stack's parser into its URI, whose parts are copied here.
		URI parsed = new URI();
		try {
			SipParser.getParser(uri).SipURI(parsed);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		this.scheme = parsed.getScheme();
		if (parsed.getUserInfo() != null && parsed.getUserInfo().getUser() != null)
			this.userInfo = new UserInfo(parsed.getUserInfo().getUser(), parsed.getUserInfo().getPassword());
		this.hostPort = new HostPort(parsed.getHostPort().getHost(), parsed.getHostPort().getPort());
		String[] names = parsed.getParameterNames();
		for (int i = 0; names != null && i < names.length; i++)
			setValue(names[i], parsed.getParameter(names[i]));
	}

	public SipUri(String scheme, HostPort hostPort) {
		this.scheme = scheme;
		this.hostPort = hostPort;
	}

	public SipUri(String scheme, UserInfo userInfo, HostPort hostPort) {
		this(scheme, hostPort);
		this.userInfo = userInfo;
	}

	/**
	 * Checks only u1's parameters against u2; equals calls it in both directions so that it is
	 * symmetric.
	 */
	private boolean paramsMatch(SipUri u1, SipUri u2) {
		String[] names = u1.getNames();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				String n1 = u1.getValue(names[i]);
				String n2 = u2.getValue(names[i]);

				// Any parameter present in both must have the same value. A missing one is
				// tolerated except user, ttl, method and maddr.
				if (n2 != null && !n2.equals(n1)) {
					return false;
				} else if (n2 == null
						&& ("user".equals(names[i]) || "ttl".equals(names[i])
								|| "method".equals(names[i]) || "maddr".equals(names[i]))) {
					return false;
				}
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Determines whether the SIP URI is equal to another object. Schemes and
	 * hosts are compared case-insensitively, user info and ports exactly.
	 * Every uri parameter present in both URIs must have the same value, and a
	 * user, ttl, method or maddr parameter present in only one of them makes
	 * the URIs unequal.
	 * 
	 * @param obj
	 *            the other sip uri
	 * @return boolean true if the URIs are equivalent, false if not
	 */ 
	public boolean equals(Object obj) {
		if (obj instanceof SipUri) {
			SipUri other = (SipUri) obj;

			if (!paramsMatch(this, other) || !paramsMatch(other, this)) {
				return false;
			}

			if (((scheme == null && other.scheme == null) || (scheme != null && scheme
					.equalsIgnoreCase(other.scheme)))
					&& (userInfo == null && other.userInfo == null || userInfo != null
							&& userInfo.equals(other.userInfo))
					&& (hostPort == null && other.hostPort == null || hostPort != null
							&& hostPort.equals(other.hostPort)))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * Deep copy of the parameters, host/port and user info.
	 */
	public Object clone() {
		SipUri clned = new SipUri();

		clned.assignFrom(this);
		clned.scheme = this.scheme;
		clned.hostPort = (HostPort) this.hostPort.clone();
		clned.userInfo = (UserInfo) this.userInfo.clone();

		return clned;
	}

	/**
	 * With no explicit port, sip defaults to 5060 and sips to 5061; other schemes return NO_PORT.
	 */
	public int getPort() {
		if (hostPort.getPort() == HostPort.NO_PORT) {
			if ("sip".equalsIgnoreCase(scheme)) {
				return 5060;
			} else if ("sips".equalsIgnoreCase(scheme)) {
				return 5061;
			}
		}

		return hostPort.getPort();
	}

	/**
	 * sip defaults to udp unless a transport parameter is present; sips is always tls. Any other
	 * scheme gives null.
	 */
	public String getTransport() {
		if ("sip".equalsIgnoreCase(scheme)) {
			return getValueOrDefault("transport", "udp");
		} else if ("sips".equalsIgnoreCase(scheme)) {
			return "tls";
		} else {
			return null;
		}
	}

	public boolean isWildcard() {
		return "*".equals(hostPort.getHost());
	}

	public boolean isValid() {
		return isTypedWildcard() || isSchemeOnly() ? true : false;
	}

	public boolean isTypedWildcard() {
		return scheme != null && isWildcard()
				&& hostPort.getPort() == HostPort.NO_PORT
				&& getValue("type") != null ? true : false;
	}

	public boolean isSchemeOnly() {
		return scheme != null && !isWildcard() && hostPort.getHost() == null ? true
				: false;
	}

	/**
	 * Without a scheme only the parameters are written.
	 */
	public void appendTo(StringBuffer buffer) {
		if (scheme != null) {
			buffer.append(scheme);
			buffer.append(":");
			userInfo.appendTo(buffer);
			hostPort.appendTo(buffer);
		}

		appendParams(buffer);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		appendTo(buffer);
		return buffer.toString();
	}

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
