/*
 * Holds the SDP v-line value. The string constructor accepts only text that parses to 0 and throws
 * SdpException otherwise, while the int constructor stores any value without checking it.
 */
package com.ericsson.jiam.sdp;

public class ProtocolVersion extends SdpField
{
    private int version;
    
    public ProtocolVersion( String line )
           throws SdpException
    {
        try
        {
            this.version = Integer.parseInt( line );
        }
        catch( NumberFormatException e )
        {
            throw new SdpException( "Version.<init>: Invalid SDP version: " + 
                                    line );
        }
        
        // Text such as "00" passes because it parses to 0, but "1" is rejected with the same
        // message as non-numeric text.
        if( this.version != 0 )
            throw new SdpException( "Version.<init>: Invalid SDP version: " + 
                                    line );
    }
    
    public ProtocolVersion( int version )
    {
        this.version = version;
    }
    
    public ProtocolVersion( ProtocolVersion v )
    {
        this.version = v.version;
    }

    @Override
    public char getType()
    {
        return SdpConstants.TYPE_VERSION;
    }
    
    @Override
    public String toString()
    {
        // For version 0 this yields "v=0".
        return new String( getType() +
                           SdpConstants.EQUALS +
                           version
        );
    }

    @Override
    public SdpField copy()
    {
        return new ProtocolVersion( this );
    }
}
