package com.ericsson.jiam.sdp;

/**
 * A generic container to provide basic support for unknown or unsupported SDP fields.
 *
 */
public class GenericField extends SdpField
{
    private char    type;
    private String  value;
    
    public GenericField( char type, String value )
    {
        this.type         = type;
        this.value        = value;
    }
    
    public GenericField( GenericField genericField )
    {
        this.type         = genericField.type;
        this.value        = new String( genericField.value );  // deep copy not necessary as Strings are immutable in Java
    }

    @Override
    public char getType()
    {
        return this.type;
    }
    
    @Override
    public String toString()
    {
        // Rebuilds "type=value" exactly, so for example 's=-' serializes unchanged.
        return new String( this.type + 
                           SdpConstants.EQUALS + 
                           value );
    }
    
    @Override
    public SdpField copy()
    {
        return new GenericField( this );
    }
}
