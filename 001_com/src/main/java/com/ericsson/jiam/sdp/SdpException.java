/*
 * Parse error thrown by SDP field constructors and SdpParser.parseRow.
 */
package com.ericsson.jiam.sdp;

public class SdpException extends SDPParseException
{
    public SdpException( String description )
    {
        super( description );
    }
}
