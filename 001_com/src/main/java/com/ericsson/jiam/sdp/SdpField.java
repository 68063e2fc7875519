/*
 * Base class for parsed SDP lines; clone returns copy(), so each subclass supplies its own copy.
 */
package com.ericsson.jiam.sdp;

public abstract class SdpField extends SDPLine
{
    public abstract char getType();
    @Override
    public abstract String toString( );
    public abstract SdpField copy();
    
    @Override
    public SDPLine clone()
    {
        return copy();
    }
}
