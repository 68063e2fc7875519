/*
 * Holds the host and optional port of a SIP URI, with NO_PORT (-1) marking an absent port.
 * appendTo writes "host:port", or just the part that is present; equals compares hosts
 * case-insensitively and ports exactly. isValidHost checks the host by running it through the SIP
 * stack's parser as a sip: URI.
 */
package com.ericsson.jiam.sip.uri;

import com.ericsson.jiam.sip.util.SipElement;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.parser.SipParser;
import com.ericsson.p2psip.util.IPEndpoint;

public class HostPort implements SipElement {
    public static final int NO_PORT = -1;
    private String host;

    private int port = NO_PORT;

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
     * Determines if this SIP HostPort equals to another.
     * 
     * @param obj
     *            the other HostPort object
     * @return true if equal else false
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HostPort) {
            HostPort other = (HostPort) obj;

            // Two null hosts match, but a null host never equals a non-null one. For example
            // "Example.COM" with 5060 equals "example.com" with 5060, but not "example.com" with
            // NO_PORT.
            if (((host == null && other.host == null) || (host != null && host
                    .equalsIgnoreCase(other.host))) && port == other.port)
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    @Override
    public Object clone() {
        HostPort clned = new HostPort();

        clned.host = this.host;
        clned.port = this.port;

        return clned;
    }

    public boolean isValidHost() {
        try {
            // The host is checked by the SIP stack's parser as the host part of a SIP URI.
            SipParser.getParser("sip:" + host).SipURI(new URI());
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public void appendTo(StringBuffer buf) {
        if (host != null) {
            buf.append(host);
        }

        // With a port but no host, only the digits are written, so the result is "5060" rather
        // than ":5060".
        if (port != NO_PORT) {
            if (host != null) {
                buf.append(":");
            }

            buf.append(port);
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        appendTo(buffer);
        return buffer.toString();
    }

    public String getHost() {
        return host;
    }

    public String getDecodedHost() {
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
