package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.StringUtils;

import java.util.Vector;

/**
 * This class implements the "Connection Data" SDP field ("c=").
 * <p>
 * Example:
 * 
 * <pre>
 * c=IN IP4 203.0.113.11
 * </pre>
 * 
 */
public class ConnectionData extends SdpLine
{
    public static final String  IN_NETWORK      = "IN";

    public static final String  IP4_VERSION     = "IP4";

    public static final String  IP6_VERSION     = "IP6";

    private String              addressType;

    private IPEndpoint          address;

    public ConnectionData(ConnectionData connectionData)
    {
        addressType = new String(connectionData.addressType);
        address = new IPEndpoint(connectionData.address);
    }

    public ConnectionData(String addressType, IPEndpoint address)
    {
        this.addressType = addressType;
        if (address.getIpAddress().equalsIgnoreCase("0.0.0.0"))
        {
            address.setIpAddress("127.0.0.1");
        }
        this.address = address;
    }

    public ConnectionData(String line) throws SdpParseException
    {
        Vector values = StringUtils.split(line, ' ');
        if (values == null || values.isEmpty())
        {
            throw new SdpParseException("ConnectionData.<init>: "
                    + "No values in a 'c=' line!");
        }
        if (values.size() != 3)
        {
            throw new SdpParseException("ConnectionData.<init>: "
                    + "Invalid number of values on a 'c=' line: " + values.size());
        }

        String networkType = (String) values.elementAt(0);
        if (!networkType.equals(IN_NETWORK))
        {
            throw new SdpParseException("ConnectionData.<init>: "
                    + "Invalid network type: " + networkType);
        }

        addressType = normalizeIpVersion((String) values.elementAt(1));
        String ipAddress = (String) values.elementAt(2);
        if (ipAddress.equalsIgnoreCase("0.0.0.0"))
        {
            ipAddress = "127.0.0.1";
        }

        // Port -1 is used because the c= line carries no port; an address that IPEndpoint does not
        // report as version 4 or 6 is rejected below.
        address = new IPEndpoint(ipAddress, -1);
        address.removeZoneId();

        if (address.getVersion() != 4 && address.getVersion() != 6)
        {
            throw new SdpParseException("ConnectionData.<init>: Not an IP"
                    + "address: " + ipAddress);
        }
    }

    public static String normalizeIpVersion(String version) throws SdpParseException
    {
        // Matching ignores case and returns the upper-case constant, so 'ip6' becomes 'IP6'; any
        // other value throws.
        if (version.equalsIgnoreCase(IP4_VERSION))
        {
            return IP4_VERSION;
        }
        else if (version.equalsIgnoreCase(IP6_VERSION))
        {
            return IP6_VERSION;
        }
        else
        {
            throw new SdpParseException("ConnectionData.<init>: Invalid IP version: "
                    + version);
        }
    }

    @Override
    public char getType()
    {
        return 'c';
    }

    @Override
    public String toString()
    {
        // The address is written without brackets, also an IPv6 one
        String addressStr = address.getIpAddress();

        return getType() + "=" + IN_NETWORK + " " + addressType + " " + addressStr;
    }

    public IPEndpoint getAddress()
    {
        return address;
    }

    public void setIpAddress(String ipAddress)
    {
        address.setIpAddress(ipAddress);
    }

    @Override
    public SdpLine copy()
    {
        return new ConnectionData(this);
    }
}
