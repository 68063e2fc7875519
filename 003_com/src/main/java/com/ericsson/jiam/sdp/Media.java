package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.util.StringUtils;

import java.util.Vector;

/**
 * An "m=" line: media, port[/count], proto and a list of integer formats.
 */
public class Media extends SDPLine {
	private String mediaType; // "audio", "video", or "application"
    private int port;
    private int numberOfPorts; // its default value is always 1
    private String proto; // e.g. "RTP/AVP"
    private Vector fmt; // a list of media formats

    /**
     * Constructor.
     *
     * @param mt: media type
     * @param prt: port
     * @param numOfPorts: number of ports
     * @param protocol: RTP/AVP
     * @param fm: format list
     */
    public Media(String mt, int prt, int numOfPorts, String protocol, 
                Vector fm) {
        mediaType = mt;
        port = prt;
        numberOfPorts = numOfPorts;
        proto = protocol;
        fmt = fm;
    }

    /**
     * Copy constructor.
     *
     * @param another: media object to be cloned
     */
    public Media(Media another) {
        mediaType = new String(another.mediaType);
        port = another.port;
        numberOfPorts = another.numberOfPorts;
        proto = new String(another.proto);

        fmt = new Vector();

        // fmt must hold only Integers; any other element type throws ClassCastException here.
        for (int i = 0; i < another.fmt.size(); i ++) {
            Integer n = (Integer)another.fmt.elementAt(i);
            fmt.addElement(new Integer(n.intValue()));
        }
    }

    /**
     * Constructor.
     *
     * @param value: media line, excluding "m="
     */
    public Media(String value) throws SDPParseException {
        Vector values = StringUtils.split(value, SDPConstants.SEPARATOR.charAt(0));

        if( (values == null) || values.isEmpty() ) {
            throw new SDPParseException("Media.<init>: No values on a " +
                "'" + SDPConstants.MEDIA + SDPConstants.EQUALS + "' line!");
        }
        
        // At least media, port, proto and one format; the error message names Origin even though
        // this is a Media line.
        if( values.size() < 4 ) {
            throw new SDPParseException("Origin.<init>: Invalid number of " +
                "values on a '" + SDPConstants.MEDIA + SDPConstants.EQUALS + "' " +
                "line: " + values.size());
        }

        mediaType = (String)values.elementAt(0);
        String temp = (String)values.elementAt(1);

        try {

        int pos = temp.indexOf(SDPConstants.SLASH);
        // "49170/2" gives port 49170 and 2 ports; a slash at index 0 falls through to the
        // plain-number parse.
        if (pos > 0) {
            String portTemp = temp.substring(0, pos);
            String numOfPortsTemp = temp.substring(pos+1);

            port = Integer.parseInt(portTemp);
            numberOfPorts = Integer.parseInt(numOfPortsTemp);
        } else {
            numberOfPorts = 1; // default value must be 1
            port = Integer.parseInt( (String)values.elementAt(1) );
        }

        proto = (String)values.elementAt(2);
        int tempInt;
        Integer fmtNumber;

        fmt = new Vector();

        // Every format must be numeric, so a non-numeric format such as "*" throws
        // SDPParseException.
        for (int i = 3; i < values.size(); i ++) {
            tempInt = Integer.parseInt((String)values.elementAt(i));
            fmtNumber = new Integer(tempInt);
            fmt.addElement(fmtNumber);
        }
        } catch (NumberFormatException e) {
            throw new SDPParseException("Media.<init>: Invalid number on a " +
                "'" + SDPConstants.MEDIA + SDPConstants.EQUALS + "' line: " + value);
        }
    }

    /**
     * Returns the type of the line.
     *
     * @return the type
     */
    public char getType() {
        return SDPConstants.MEDIA;
    }

    /**
     * toString() method.
     *
     * @return the line as a string
     */
    public String toString() {
        String result = SDPConstants.MEDIA + SDPConstants.EQUALS + mediaType +
            SDPConstants.SEPARATOR + port;

        // A count of 1 or less is left out on output, which is the same as the default.
        if (numberOfPorts > 1) {
            result += (SDPConstants.SLASH + numberOfPorts);
        }

        // The trailing separator is written even when fmt is empty.
        result += (SDPConstants.SEPARATOR + proto + SDPConstants.SEPARATOR);

        for (int i = 0; i < fmt.size(); i ++) {
            result += fmt.elementAt(i).toString();
            if (i < (fmt.size() - 1)) {
                result += SDPConstants.SEPARATOR;
            }
        }

        return result;
    }

    /**
     * Sets the port field.
     *
     * @param p is a newport number
     */
    public void setPort(int p) {
        port = p;
    }

    /**
     * Gets the port field.
     *
     * @return port number
     */
    public int getPort() {
        return port;
    }

    public SDPLine clone() {
        return new Media(this);
    }
	
	public String getMediaType(){
		return mediaType;
	}	

}
