package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.StringUtils;

import java.util.Vector;

/**
 * An "o=" line with six tokens; the network type must be IN.
 */
public class Origin extends SDPLine {
    private String username;           // string username
    private long sessionID;            // session id
    private long sessionVersion;       // session version
    private String addrType;           // address type, "IP4" or "IP6"
    private IPEndpoint unicastAddr;    // unicast address

    public Origin(String un, long sid, long sVer, String at, IPEndpoint uca) {
        username = un;
        sessionID = sid;
        sessionVersion = sVer;
        addrType = at;
        unicastAddr = uca;
    }

    /**
     * Copy constructor.
     *
     * @param another: another Origin object to be cloned.
     */
    public Origin(Origin another) {
        username = new String(another.username);
        sessionID = another.sessionID;
        sessionVersion = another.sessionVersion;
        addrType = new String(another.addrType);
        unicastAddr = new IPEndpoint(another.unicastAddr);
    }

    /**
     * Constructor
     *
     * @param value: origin line, excluding the "o="
     */
    public Origin(String value) throws SDPParseException {
        Vector values = StringUtils.split(value, SDPConstants.SEPARATOR.charAt(0));

        if( (values == null) || values.isEmpty() ) {
            throw new SDPParseException("Origin.<init>: No values on a '" + 
                SDPConstants.ORIGIN + SDPConstants.EQUALS + "' line!");
        }
        
        // Exactly six tokens: username, id, version, network, address type and address.
        if ( values.size() != 6 ) {
            throw new SDPParseException("Origin.<init>: Invalid number of " +
                "values on a '" + SDPConstants.ORIGIN + SDPConstants.EQUALS + 
                "' line: " + values.size());
        }

        username = (String)values.elementAt(0);
        // A session id or version outside the range of long throws NumberFormatException.
        sessionID = Long.parseLong( (String)values.elementAt(1) );
        sessionVersion = Long.parseLong( (String)values.elementAt(2) );

        String network = (String)values.elementAt(3);
        if( !network.equals(ConnectionData.INTERNET) ) {
            throw new SDPParseException("Origin.<init>: Invalid network type: " +
                network);
        }

        String temp = (String)values.elementAt(4);
        addrType = ConnectionData.getIPVersion(temp);

        String addr = (String) values.elementAt(5);
        // The port is -1 because o= carries none; unlike the c= parser, the address version is not
        // checked.
        unicastAddr = new IPEndpoint(addr, -1);
        unicastAddr.removeZoneId();
    }

    /**
     * Returns the type of the line.
     *
     * @return the type
     */
    public char getType() {
        return SDPConstants.ORIGIN;
    }

    /**
     * toString() method.
     *
     * @return the line as a string
     */
    public String toString() {
        String addr = unicastAddr.getIpAddress();

        return getType() + SDPConstants.EQUALS + username + SDPConstants.SEPARATOR +
            sessionID + SDPConstants.SEPARATOR + sessionVersion + 
            SDPConstants.SEPARATOR + ConnectionData.INTERNET + SDPConstants.SEPARATOR +
            addrType + SDPConstants.SEPARATOR + addr;
    }

    /**
     * clone  method.
     *
     * @return the line as an Origin object
     */
    public SDPLine clone() {
        return new Origin(this);
    }

    /**
     * Sets the unicastAddr field.
     *
     * @param ipe
     */
    public void setUnicastAddr(IPEndpoint ipe) {
        unicastAddr = ipe;
    }

}
