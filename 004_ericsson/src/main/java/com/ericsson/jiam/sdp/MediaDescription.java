/*
 * Represents an SDP media line ('m=') as a media type, a port, an optional port count, a protocol
 * and a Vector of Integer format numbers. An instance is built from values, parsed from the text
 * after 'm=', or deep-copied, and toString writes the line back. Only the port can be changed
 * afterwards.
 */
package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.util.StringUtils;

import java.util.Vector;

/**
 * This class implements the "Media Description" SDP field ("m=").
 * <p>
 * Example:
 * 
 * <pre>
 * m=audio 41885 RTP/AVP 0 97
 * </pre>
 * 
 */
public class MediaDescription extends SdpLine
{

    private String  mediaType;

    private int     port;

    private int     portCount;

    private String  protocol;

    private Vector  formats;

    public MediaDescription(String mediaType, int port, int portCount, String protocol,
            Vector formats)
    {
        this.mediaType = mediaType;
        this.port = port;
        this.portCount = portCount;
        this.protocol = protocol;
        // The Vector is kept by reference and must hold Integer objects, because the copy
        // constructor casts each element to Integer.
        this.formats = formats;
    }

    public MediaDescription(MediaDescription m)
    {
        mediaType = new String(m.mediaType);
        port = m.port;
        portCount = m.portCount;
        protocol = new String(m.protocol);
        formats = new Vector();

        for (int i = 0; i < m.formats.size(); i++)
        {
            Integer fmt = (Integer) m.formats.elementAt(i);
            formats.addElement(new Integer(fmt.intValue()));
        }
    }

    public MediaDescription(String line) throws SdpParseException
    {
        Vector values = StringUtils.split(line, ' ');
        if (values == null || values.isEmpty())
        {
            throw new SdpParseException("Media.<init>: " + "No values on a 'm=' line!");
        }
        // At least four tokens are needed: media type, port, protocol and one format.
        if (values.size() < 4)
        {
            throw new SdpParseException("Origin.<init>: "
                    + "Invalid number of values on a 'm=' line: " + values.size());
        }

        mediaType = (String) values.elementAt(0);

        String portStr = (String) values.elementAt(1);
        try
        {
        int slashPos = portStr.indexOf("/");

        // '41885/2' splits into port 41885 and count 2. Without a slash the count is 1. A slash at
        // position 0 goes to the plain branch, where parseInt fails.
        if (slashPos > 0)
        {
            String portStr1 = portStr.substring(0, slashPos);
            String portCnt = portStr.substring(slashPos + 1);
            this.port = Integer.parseInt(portStr1);
            this.portCount = Integer.parseInt(portCnt);
        }
        else
        {
            this.portCount = 1;
            this.port = Integer.parseInt((String) values.elementAt(1));
        }

        protocol = (String) values.elementAt(2);

        formats = new Vector();
        // Every format must be an integer; a non-numeric format token throws
        // SdpParseException.
        for (int i = 3; i < values.size(); i++)
        {
            int j = Integer.parseInt((String) values.elementAt(i));
            Integer format = new Integer(j);
            formats.addElement(format);
        }
        }
        catch (NumberFormatException e)
        {
            // Any bad number in the port or the formats becomes an SdpParseException that carries
            // the whole line.
            throw new SdpParseException("Media.<init>: Invalid number on a 'm=' line: " + line);
        }
    }

    @Override
    public char getType()
    {
        return 'm';
    }

    @Override
    public String toString()
    {

        String line = "m=" + mediaType + " " + port;

        // A count of 1 or less is not written, so '41885/1' parses and is written back as '41885'.
        if (portCount > 1)
        {
            line += "/" + portCount;
        }

        line += " " + protocol + " ";
        // The formats are joined by single spaces; with no formats, the line ends with the space
        // after the protocol.
        for (int i = 0; i < formats.size(); i++)
        {

            line += formats.elementAt(i).toString();
            if (i < formats.size() - 1)
                line += " ";
        }

        return line;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public int getPort()
    {
        return port;
    }

    @Override
    public SdpLine copy()
    {
        return new MediaDescription(this);
    }

    public String getMediaType()
    {
        return mediaType;
    }
}
