package com.ericsson.jiam.sdp;

import java.util.Vector;

/**
 * SessionDescription is a Java representation of a session's SDP. The SessionDescription
 * has all of the session information and media descriptions accessible for getting and setting.  
 *
 */
public class SessionDescription
{
    private SessionHeader   header;
    private Vector          mediaDescriptions;
    
    /**
     * Stores the given header and vector directly without copying, so later changes to them show
     * through.
     */
    public SessionDescription( SessionHeader  header,
    						   Vector         mediaDescriptions )
    {
        this.header            = header;
        this.mediaDescriptions = mediaDescriptions;
    }
     
    /**
     * Deep copy: the header and every media description copy their fields.
     */
    public SessionDescription( SessionDescription session )
    {
        this.header            = new SessionHeader( session.header );
        this.mediaDescriptions = new Vector();

        for( int i = 0; i < session.mediaDescriptions.size(); i++ )
        {
            MediaDescription description; 
            description = (MediaDescription)session.mediaDescriptions.elementAt( i );
            
            this.mediaDescriptions.addElement( new MediaDescription( description ));
        }
    }
    
    /**
     *  Serialize the contents of this SessionDescription to a String. 
     * 
     * @return An SDP string of the contents of this SDP.
     */
    public String toSdpString()
    {
        // Output is header, CRLF, then sections joined by CRLF, with no trailing CRLF; with no
        // media there is one trailing CRLF after the header.
        MediaDescription description;
        
        // Serialize session header:
        String ret = header.serialize();
        
        // Add header/media delim:
        ret+= SdpConstants.CRLF;
        
        for( int i = 0 ; i < mediaDescriptions.size(); i++ )
        {
            description = (MediaDescription)mediaDescriptions.elementAt( i );
            ret+= description.serialize();
            
			if( i < mediaDescriptions.size()-1 ) {
				ret+= SdpConstants.CRLF;
			}
        }
        
        return ret;
    }
    
	public SessionHeader getHeader() {
		return header;
	}

	/**
	 * Gets all of the media descriptions (m-line, attributes, etc) that are included 
	 * within this SDP.
	 *
	 * @return A collection that holds zero or more instances of MediaDescription objects.
	 */
	public Vector getMediaDescriptions() {
		// Returns the live vector, so callers can add or remove sections directly.
		return mediaDescriptions;
	}

	/**
	 * Gets the count of media descriptions (m-lines) found within this SDP.  This value 
	 * represents a summary of the MediaDescription collection that is retrieved with a call 
	 * to getMediaDescriptions().
	 * 
	 * @return An integer value greater than or equal to zero.
	 */
	public int getMediaCount() {
		return mediaDescriptions.size();
	}
}
