package com.ericsson.jiam.address;

import com.ericsson.jiam.transport.encoding.Encodable;
import com.ericsson.jiam.transport.net.AddressException;
import com.ericsson.jiam.transport.net.IpAddress;
import com.ericsson.p2psip.util.IPEndpoint;

/**
 * Host and port pair; port -1 (UNSET_PORT) means no port, and host may be null.
 */
public class HostPort implements Encodable {

    private String host;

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
            // Hosts compare case-insensitively; two null hosts are equal, and a null host never
            // equals a non-null one.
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

    /**
     * Shallow copy: the host string is shared, which is harmless because strings are immutable.
     */
    public Object clone() {
        HostPort retval = new HostPort();
        retval.host = host;
        retval.port = port;
        return retval;
    }

    public boolean isResolvable() {
        try {
            // Resolvable only when parsing and resolving both succeed; any AddressException means
            // false.
            IpAddress.parse(host).resolve();
            return true;
        } catch (AddressException e) {
            return false;
        }
    }

    @Override
    public void appendTo(StringBuffer buffer) {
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
        appendTo(buffer);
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
