/*
 * Holds the session-level SDP lines in parse order and finds the first connection or origin line
 * by its type character. serialize joins each line's toString output with CRLF and adds none at
 * the end. The copy constructor clones each line one by one.
 */
package com.ericsson.jiam.sdp;

import java.util.Enumeration;
import java.util.Vector;

public class SessionHeader 
{
    private Vector fields;
    
    public SessionHeader()
    {
        fields = new Vector();
    }
    
    /**
     * The caller's Vector is stored directly, so changes the caller makes later show up here.
     */
    public SessionHeader( Vector fields )
    {
        this.fields = fields;
    }
    
    public SessionHeader( SessionHeader session )
    {
        fields = new Vector();

        // Copy all of the fields by calling element.copy() for each vector item:
        for( int i = 0; i < session.fields.size(); i++ )
        {
            SDPLine field = (SDPLine)session.fields.elementAt( i );
            // For SdpField lines, clone delegates to copy().
            fields.addElement( field.clone() );
        }
    }
    
    public void setConnection( String connection )
    {
        // getConnection returns null when there is no c-line, so this call then throws
        // NullPointerException.
        getConnection().setConnectionAddr( connection );
    }
    
    public ConnectionData getConnection()
    {
        for( int i = 0 ; i < fields.size(); i++ )
        {
            SDPLine field = (SDPLine)fields.elementAt( i );
            
            // The first match is returned, so later duplicate c-lines are ignored; getOrigin
            // follows the same rule.
            if( field.getType() == SdpConstants.TYPE_CONNECTION )
            {
                return (ConnectionData)field;
            }
        }
        
        return null;
    }
    
    public Origin getOrigin()
    {
        for( int i = 0; i < fields.size(); i++ )
        {
            SDPLine field = (SDPLine)fields.elementAt( i );
        
            if( field.getType() == SdpConstants.TYPE_ORIGIN )
            {
                return (Origin)field;
            }
        }
        
        return null;
    }
    
    public void addField( SDPLine field )
    {
        fields.addElement( field );
    }
    
    /**
     *  Produces a String representation of this class.
     */
    public String serialize()
    {
        Enumeration  i = fields.elements();
        SDPLine     field;
        String       ret = "";
        
        while( i.hasMoreElements() )
        {
            field = (SDPLine)i.nextElement();
            ret += field.toString();
            
            // Two lines give "v=0" CRLF "o=...", with no trailing CRLF, and an empty header gives
            // an empty string.
            if( i.hasMoreElements() )
                ret += SdpConstants.CRLF;
        }
        
        return ret;
    }
}
