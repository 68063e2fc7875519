package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.log.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the ordered fields of one media section, starting with its m-line when built by the
 * parser; serialization keeps insertion order.
 */
public class MediaDescription 
{
    private Vector fields;
    private Log    logger;
    
    public MediaDescription( Vector fields )
    {
        this.fields = fields;
        this.logger = Log.create("MediaDesc");
    }

    /**
     * Copies each field through copy(), so edits to the new description never reach the source's
     * fields.
     */
    public MediaDescription( MediaDescription mediaDescription )
    {
        this.fields = new Vector();
        this.logger = Log.create("MediaDesc");
        
        for( int i = 0; i < mediaDescription.fields.size(); i++ )
        {
            SdpField field = (SdpField)mediaDescription.fields.elementAt( i );
            fields.addElement( field.copy() );
        }
    }
    
    public MediaDescription()
    {
        this.logger = Log.create("MediaDesc");
        this.fields = new Vector();
    }
    
    /**
     * Returns the first m-line field, or null when none was added; setPort and getPort then fail
     * on that null.
     */
    public MediaAttr getMedia()
    {
        for( int i = 0 ; i < fields.size(); i++ )
        {
            SdpField field = (SdpField)fields.elementAt( i );
            
            if( field.getType() == SdpConstants.TYPE_MEDIA )
                return (MediaAttr)field;
        }
        
        return null;
    }
    
    public void addField( SdpField field )
    {
        fields.addElement( field );
    }
    
    public void setPort( int port )
    {
        getMedia().setPort( port );
    }
    
    public int getPort()
    {
        return getMedia().getPort();
    }
    
    /**
     * Matches by class rather than by type letter, because a candidate is an 'a' field like any
     * other attribute.
     */
    private int findCandidateIndex()
    {
        for( int i = 0; i < fields.size(); i++ )
        {
            SdpField field = (SdpField)fields.elementAt( i );
            
            if( field instanceof CandidateAttr )
            {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Removes only the first candidate so that repeated calls drain them in their original order.
     */
    private CandidateAttr removeFirstCandidate()
    {
        int index = findCandidateIndex();
        
        // Candidate was not found:
        if( index < 0 )
            return null;
        
        // Candidate was found, extract it and remove from fields:
        CandidateAttr candidate = (CandidateAttr)fields.elementAt( index );

        fields.removeElementAt( index );
        
        return candidate;
    }

    
    /**
     *  Gets all the ICE candidates in this media description and removes them from the internal collection.
     * 
     * @return A collection of ICE candidates. Any ICE candidates that were in this media description are 
     *         removed and will be then returned as the result of this method.  If there were no ICE candidates found, 
     *         then an empty collection is returned.
     */
    public Vector removeICECandidates()
    {
        Vector candidates = new Vector();        
        boolean findAnotherCandidate = true;
        
        // Extract all candidates
        while( findAnotherCandidate )
        {
            // Each pass rescans from index zero, so draining n candidates costs about n full scans
            // of the fields.
            CandidateAttr candidate = removeFirstCandidate();
            
            if( candidate == null )
                findAnotherCandidate = false;
            else
                candidates.addElement( candidate );
        }
        
        // Check if there were any candidates found.
        if( candidates.isEmpty() )
        {
            logger.warning( "MediaDescription.removeICECandidates( ): Returning 0 candidates." );
        }
        
        return candidates;
    }
    
    /**
     *  Produces a String representation of this class.
     */
    public String serialize()
    {
        // Joins fields with CRLF but adds none after the last one; the caller supplies the
        // separator between sections.
        Enumeration  i = fields.elements();
        SdpField     field;
        String       ret = "";
        
        while( i.hasMoreElements() )
        {
            field = (SdpField)i.nextElement();
            ret += field.toString();
            
            if( i.hasMoreElements() )
                ret += SdpConstants.CRLF;
        }
        
        return ret;
    }
}
