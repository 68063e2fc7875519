/*
 * Represents the SDP origin line ('o=') with a user name, session id, session version, address
 * type and address. It parses the text after 'o=' into those fields, reusing ConnectionData's
 * network-type constant and IP-version check, and toString writes them back in the same order. The
 * copy constructor makes deep copies.
 */
package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.StringUtils;

import java.util.Vector;

/**
 * This class implements the "Origin" SDP field ("o=").
 * <p>
 * Example:
 * 
 * <pre>
 * o=- 0 0 IN IP4 203.0.113.11
 * </pre>
 * 
 */
public class Origin extends SdpLine
{

    private String     username;

    private long       sessionId;

    private long       sessionVersion;

    private String     addressType;

    private IPEndpoint address;

    public Origin(String username, long sessionId, long sessionVersion,
            String addressType, IPEndpoint address)
    {
        this.username = username;
        this.sessionId = sessionId;
        this.sessionVersion = sessionVersion;
        this.addressType = addressType;
        this.address = address;
    }

    public Origin(Origin origin)
    {
        username = new String(origin.username);
        sessionId = origin.sessionId;
        sessionVersion = origin.sessionVersion;
        addressType = new String(origin.addressType);
        // The endpoint is copied, so a later setAddress call or a change to the copy does not
        // affect the original.
        address = new IPEndpoint(origin.address);
    }

    public Origin(String line) throws SdpParseException
    {
        Vector values = StringUtils.split(line, ' ');
        if (values == null || values.isEmpty())
        {
            throw new SdpParseException("Origin.<init>: " + "No values on a 'o=' line!");
        }
        if (values.size() != 6)
        {
            throw new SdpParseException("Origin.<init>: "
                    + "Invalid number of values on a 'o=' line: " + values.size());
        }

        username = (String) values.elementAt(0);
        sessionId = Long.parseLong((String) values.elementAt(1));
        sessionVersion = Long.parseLong((String) values.elementAt(2));

        String networkType = (String) values.elementAt(3);
        if (!networkType.equals(ConnectionData.IN_NETWORK))
        {
            throw new SdpParseException("Origin.<init>: " + "Invalid network type: "
                    + networkType);
        }

        addressType = ConnectionData.normalizeIpVersion((String) values.elementAt(4));
        // This local variable hides the field of the same name, which is why the next lines use
        // this.address.
        String address = (String) values.elementAt(5);
        this.address = new IPEndpoint(address, -1);
        this.address.removeZoneId();
    }

    @Override
    public char getType()
    {
        return 'o';
    }

    @Override
    public String toString()
    {
        String addressStr = address.getIpAddress();

        return getType() + "=" + username + " " + sessionId + " " + sessionVersion + " "
                + ConnectionData.IN_NETWORK + " " + addressType + " " + addressStr;
    }

    @Override
    public SdpLine copy()
    {
        return new Origin(this);
    }

    /**
     * Stores the given endpoint by reference, without copying it.
     */
    public void setAddress(IPEndpoint address)
    {
        this.address = address;
    }
}
