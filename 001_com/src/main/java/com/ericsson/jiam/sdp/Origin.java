/*
 * Represents the SDP origin line. The string constructor splits the value on spaces, requires
 * exactly six tokens, parses session id and version as longs, and accepts only the IN network
 * type. It keeps the address type as returned by ConnectionData.parseIpVersion and the host as an
 * IPEndpoint with port -1. toString rebuilds the line from these fields, and copy goes through the
 * copy constructor, which makes new String and IPEndpoint instances.
 */
package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.StringUtil;

import java.util.Vector;

public class Origin extends SdpField 
{
    private String      username;
    private long        sessionId;
    private long        sessionVersion;
    private String      address;
    /**
     * The host is parsed with port -1 because the o-line carries no port, and setConnection can
     * replace it later.
     */
    private IPEndpoint  connection;
    
    public Origin( String username,
                   long   sessionId, 
                   long   sessionVersion,
                   String address,
                   IPEndpoint  connection )
    {
        this.username         = username;
        this.sessionId        = sessionId;
        this.sessionVersion   = sessionVersion;
        this.address          = address;
        this.connection       = connection;
    }
    
    public Origin( Origin origin )
    {
        // Username and address must be non-null here, since new String throws NullPointerException
        // on a null argument.
        this.username       = new String( origin.username );
        this.sessionId      = origin.sessionId;
        this.sessionVersion = origin.sessionVersion;
        this.address        = new String( origin.address );
        this.connection     = new IPEndpoint( origin.connection );
    }

    public Origin( String line )
           throws SdpException
    {
        Vector  v   = StringUtil.split( line, ' ');
        
        if(( v == null ) || v.isEmpty())
            throw new SdpException( "Origin.<init>: No values on a '" + 
                                    SdpConstants.TYPE_ORIGIN + 
                                    "=' line!" );

        // The six tokens are username, session id, session version, network type, address type and
        // host, as in "user 123 1 IN IP4 host".
        if( v.size() != 6 )
            throw new SdpException( "Origin.<init>: Invalid number of values on a '" + 
                                    SdpConstants.TYPE_ORIGIN +
                                    "=' line: " +
                                    v.size() );
        
        this.username       = (String)v.elementAt(0);
        try
        {
            // Non-numeric text, or a number beyond the long range, raises NumberFormatException,
            // which is rethrown as SdpException carrying the whole line.
            this.sessionId      = Long.parseLong( (String)v.elementAt(1) );
            this.sessionVersion = Long.parseLong( (String)v.elementAt(2) );
        }
        catch( NumberFormatException e )
        {
            throw new SdpException( "Origin.<init>: Invalid session id or version: " + line );
        }
        
        // Net type (only "IN" is accepted):
        String  netType     = (String)v.elementAt(3);
        
        if( !netType.equals("IN") )
            throw new SdpException( "Origin.<init>: Invalid network type: " + netType );
            
        // This field holds the address-type token as returned by parseIpVersion, not the host.
        this.address        = ConnectionData.parseIpVersion( (String)v.elementAt(4) );
        String  addressValue = (String)v.elementAt(5);
        
        this.connection     = new IPEndpoint( addressValue, -1 );
        this.connection.removeScope();
    }

    @Override
    public char getType()
    {
        return SdpConstants.TYPE_ORIGIN;
    }
    
    @Override
    public String toString()
    {
        // Address can be IPv4 or IPv6
        String address;
        
        // Output uses the endpoint address without brackets; the parsed text of the sixth
        // value is not kept.
        address = this.connection.getAddress();
        
        // Tokens are written in the same order they were parsed, and the network type is always
        // written as IN.
        return new String( this.getType() +
                           SdpConstants.EQUALS +
                           this.username +
                           SdpConstants.SPACE +
                           this.sessionId +
                           SdpConstants.SPACE +
                           this.sessionVersion +
                           SdpConstants.SPACE +
                           "IN" +
                           SdpConstants.SPACE +
                           this.address +
                           SdpConstants.SPACE +
                           address );
    }

    @Override
    public SdpField copy()
    {
        return new Origin( this );
    }
    
    /**
     * No null check is made; toString reads getAddress from whatever endpoint is set here.
     */
    public void setConnection( IPEndpoint connection )
    {
        this.connection  = connection;
    }
}
