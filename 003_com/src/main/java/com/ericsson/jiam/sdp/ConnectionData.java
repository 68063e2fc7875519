package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.StringUtils;

import java.util.Vector;

public class ConnectionData extends SDPLine {
	// Network type
	public static final String INTERNET = "IN";

    // IP Versions
    public static final String IPV4 = "IP4";
    public static final String IPV6 = "IP6";

    /**
     * Holds the canonical "IP4" or "IP6" when set by parsing; the field constructor stores its
     * argument without checking it.
     */
    private String addrType;
    private IPEndpoint connectionAddr;

    /**
     * Copy constructor.
     *
     * @param another
     */
    public ConnectionData(ConnectionData another) {
        addrType = new String(another.addrType);
        connectionAddr = new IPEndpoint(another.connectionAddr);
    }

    public ConnectionData(String addrType, IPEndpoint ipe) {
        this.addrType = addrType;

        // The replacement is made on the caller's own IPEndpoint, which is then stored, so the
        // caller also sees 127.0.0.1.
        if (ipe.getIpAddress().equalsIgnoreCase("0.0.0.0")) {
            ipe.setIpAddress("127.0.0.1");
        }

        connectionAddr = ipe;
    }

    /**
     * Constructor
     *
     * @param value the line, excluding "c="
     */
    public ConnectionData(String value) throws SDPParseException {
        Vector values = StringUtils.split(value, SDPConstants.SEPARATOR.charAt(0));

        if( (values == null) || values.isEmpty() ) {
            throw new SDPParseException("ConnectionData.<init>: No values in " +
                "a '" + SDPConstants.CONNECTION + SDPConstants.EQUALS + "' " +
                "line!");
        }
        
        if( values.size() != 3 ) {
            throw new SDPParseException("ConnectionData.<init>: Invalid " +
                "number of values on a " +
                "'" + SDPConstants.CONNECTION + SDPConstants.EQUALS + "' line: " +
                values.size());
        }

        String network = (String) values.elementAt(0);
        if( !network.equals(INTERNET) ) {
            throw new SDPParseException("ConnectionData.<init>: Invalid " +
                "network type: " + network);
        }

        String temp = (String) values.elementAt(1);
        // getIPVersion matches case-insensitively, so "ip6" is stored as "IP6".
        addrType = getIPVersion(temp);

        String ipAddr = (String) values.elementAt(2);
        if (ipAddr.equalsIgnoreCase("0.0.0.0")) {
            ipAddr = "127.0.0.1";
        }

        // A c= line carries no port, so -1 fills the port slot.
        connectionAddr = new IPEndpoint(ipAddr, -1);
        connectionAddr.removeZoneId();

        // Only the parsed address is checked for version 4 or 6; it is not compared with addrType,
        // so "IP4" with an IPv6 address is accepted.
        if ( connectionAddr.getVersion() != 4 && 
             connectionAddr.getVersion() != 6 ) {
            throw new SDPParseException("ConnectionData.<init>: Not an " +
                "IPaddress: " + ipAddr);
        }
    }

    static public String getIPVersion(String ipVer) throws SDPParseException {
        if( ipVer.equalsIgnoreCase(IPV4) ) {
            return IPV4;
        }

        if( ipVer.equalsIgnoreCase(IPV6) ) {
            return IPV6;
        }

        throw new SDPParseException("ConnectionData.<init>: Invalid IP " +
            "version: " + ipVer);
    }

    /**
     * Returns the type of the line.
     *
     * @return the type
     */
    public char getType() {
        return SDPConstants.CONNECTION;
    }

    /**
     * toString() method.
     *
     * @return the line as a string
     */
    public String toString() {
        String addr = connectionAddr.getIpAddress();

        return getType() + SDPConstants.EQUALS + INTERNET + SDPConstants.SEPARATOR +
            addrType + SDPConstants.SEPARATOR + addr;
    }

    /**
     * Gets the connectionAddr field.
     *
     * @return connectionAddr field.
     */
    public IPEndpoint getConnectionAddr() {
        return connectionAddr;
    }

    /**
     * Sets the connectionAddr field.
     *
     * @param addr
     */
    public void setConnectionAddr(String addr) {
        // Changes the shared endpoint in place, so references obtained from getConnectionAddr see
        // the new address.
        connectionAddr.setIpAddress(addr);
    }

    public SDPLine clone() {
        return new ConnectionData(this);
    }

}
