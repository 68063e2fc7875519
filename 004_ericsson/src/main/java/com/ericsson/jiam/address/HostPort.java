/*
 * Holds a host string and an optional port, where UNSET_PORT marks that no port is given, and
 * prints them as "host:port". Two instances are equal when their hosts match ignoring case and
 * their ports are identical. isResolvable only checks whether the host parses as an IPv4 address.
 */
package com.ericsson.jiam.address;

import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.parser.SipParser;
import com.ericsson.jiam.sip.util.Printable;
import com.ericsson.p2psip.util.IPEndpoint;

public class HostPort implements Printable {

    private String host;

    /**
     * Starts unset, so the no-argument and host-only constructors print just the host.
     */
    private int port = UNSET_PORT;

    /** By convention, -1 is unset port */
    public static final int UNSET_PORT = -1;

    public HostPort() {
    }

    public HostPort(String hostIp) {
        host = hostIp;
    }

    public HostPort(String hostName, int portNumber) {
        this(hostName);
        port = portNumber;
    }

    public boolean equals(Object obj) {
        if (obj instanceof HostPort) {
            HostPort otherHostPort = (HostPort) obj;
            // Two null hosts match, while a non-null host never matches a null one. Example:
            // "Example.com" with port 5060 equals "example.com" with port 5060.
            if ((host == null && otherHostPort.host == null)
                    || (host != null && host.equalsIgnoreCase(otherHostPort.host))) {
                if (port == otherHostPort.port) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public Object clone() {
        HostPort retval = new HostPort();
        retval.host = host;
        retval.port = port;
        return retval;
    }

    public boolean isResolvable() {
        try {
            // Resolvable only when the host parses as an IPv4 address; any ParseException means
            // false.
            SipParser.getParser(host)._ipv4address();
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    @Override
    public void toStringBuffer(StringBuffer buffer) {
        if (host != null) {
            buffer.append(host);
        }
        if (port != -1) {
            if (host != null) {
                buffer.append(":");
            }
            buffer.append(port);
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        toStringBuffer(buffer);
        return buffer.toString();
    }

    public String getHost() {
        return host;
    }
    
	public String getCleanHost() {
		return IPEndpoint.removeFormatting(host);
	}

    public void setHost(String h) {
        host = h;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int p) {
        port = p;
    }
}
