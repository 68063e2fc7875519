package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.log.Log;

import java.util.Vector;

public class SdpParser 
{
    private Log logger;

    public SdpParser()
    {
        this.logger = Log.create("SDPParser");
    }
    
    /**
     * Returns a vector of row strings; to be used by lower level parsing
     * functions. It is not required that the SDP have a CRLF to end
     * the stream. All well-formed SDP shall have a CRLF between all lines.
     * 
     * This Java implementation supports both new line formats to make parsing 
     * easier on the JRE: "\r\n" and "\n".
     * 
     * @param sdp The SDP string to be parsed.  The string does not need to
     * 			  have a CRLF at the end.
     * 
     * @return the vector of rows to be parsed into session and media descriptions.
     */
    private Vector splitRows( String sdp )
    {
        boolean hasMoreRows = true;
        int     rowStart    = 0;
        int     delimEnd = 0; // CRLF = 2, LF = 1
        int     rowEnd;
        String    row;
        Vector    rows = new Vector();

        // Example: "v=0\r\no=x" gives "v=0" then "o=x"; a trailing CRLF adds no empty row.
        while(( hasMoreRows ) && ( rowStart < sdp.length() ))
        {
            // Row end is to be calculated, look for "CRLF" first:
            delimEnd = 2;  // assume CRLF:
            
            // CRLF is searched first per row; a bare LF found later is used only when no CRLF
            // follows anywhere in the rest of the text.
            rowEnd = sdp.indexOf( SdpConstants.CRLF, rowStart );
            
            if( rowEnd < 0 )
            {
                 // no CRLF was found, look for linefeed only:
                 rowEnd    = sdp.indexOf( (int)'\n', rowStart );
                 delimEnd  = 1;
            }
    
            // neither \r\n or \n was found, end of stream:
            if( rowEnd < 0 )
            {
                // Special case if this is end of file with no required
                // ending CRLF.  Parse the row and end the loop while
                // returning the result anyway.
                if( rowStart < sdp.length() ) 
                    rowEnd = sdp.length();
                else
                    break;
            }
            
            // Parse row:
            row = sdp.substring( rowStart, rowEnd );
            
            logger.dev( "SDPParser.splitRows( ): Row: " + row );
            rows.addElement( row );
            
            // Skips 2 characters after CRLF and 1 after LF, so the next row never begins with a
            // delimiter.
            rowStart = rowEnd + delimEnd;  // next row starts after the CRLF or LF.
        }

        return rows;
    }
    
    /**
     * Parses a SDP document and returns its session description.
     * 
     * @param sdp
     * @return the parsed session description
     */
    public SessionDescription parse( byte[] sdp )
    				   throws SDPParseException
    {
        // Decodes with the platform default charset, so non-ASCII bytes may come out differently
        // on other systems.
        return parse( new String( sdp ));
    }
    
    // Parses one media section starting at its m-line and returns it with the index of the row after it.
    private MediaParseResult parseMediaSection( int startLine, Vector rows )
                             throws SDPParseException
    {
        MediaDescription mediaDescription;
        SDPLine         field;
        int              currentRow;
        boolean          moreMedia;
        
        mediaDescription = new MediaDescription();        
        
        // process subsequent media:
        moreMedia  = true;
        currentRow = startLine;
            
        // First line of media section must define it:
        field      = parseRow( (String)rows.elementAt( currentRow ));
        mediaDescription.addLine( field );
        currentRow++;
        
        while( moreMedia )
        {
            // Check if there are more rows to process on this section before
            // the next media section shows up:
            if( currentRow == rows.size() )
            {
                break;
            }
            
            // A row that starts the next section is parsed here and parsed again by the next call;
            // this costs work but keeps index handling simple.
            field = parseRow( (String)rows.elementAt( currentRow ));
        
            if( field.getType() == SdpConstants.TYPE_MEDIA )
            {
                // done
                moreMedia = false;
            }
            else
            {
                // parse row as normal:
                mediaDescription.addLine( field );
                currentRow++;
            }
        } //end while moreMedia
    
        // The returned index is either rows.size() or the index of the next m-line, never past it.
        return new MediaParseResult( this, mediaDescription, currentRow );
    }
    
    /**
     * Rows before the first m-line form the session header; each m-line and its following rows
     * form one media description.
     */
    public SessionDescription parse( String sdp )
           throws SDPParseException
    {
        Vector              rows;
        SDPLine            field;
        SessionLevel        sessionHeader;
        int                 currentRow;
        boolean             moreTTT;
        boolean             moreMedia;
        Vector              mediaDescriptions;
        MediaParseResult    mediaResults;
        
        // Split rows and parse them separately
        rows = splitRows( sdp );
        
        // Session header is mandatory in SDP, so create a header now:
        sessionHeader      = new SessionLevel();
        mediaDescriptions  = new Vector();
        
        moreTTT    = true;
        currentRow = 0;
        
        // Parse all session fields:
        while( moreTTT && ( currentRow < rows.size() ))
        {
            // Any row that fails to parse aborts the whole document with SdpException.
            field = parseRow( (String)rows.elementAt( currentRow ));

            if( field.getType() == SdpConstants.TYPE_MEDIA )
            {
                // Done parsing all mandatory session stuff:
                moreTTT = false;
            }
            else
            {
                sessionHeader.addLine( field );
                currentRow++;
            }
        } /* end while moreTTT*/
        
        
        // Process media:
        moreMedia = ( currentRow < rows.size() );
        
        while( moreMedia )
        {
            mediaResults = parseMediaSection( currentRow, rows );
            mediaDescriptions.addElement( mediaResults.getDescription() );
            
            // check if we are done yet:
            currentRow = mediaResults.getIndex();
            
            if( currentRow == rows.size() )
                moreMedia = false;
        }
    
        return new SessionDescription( sessionHeader, mediaDescriptions );
    }

    /**
     *  
     * @param row sdp string value to parse
     * @return An object implementing SDPLine
     * @throws SdpException
     */
    public SDPLine parseRow( String row )
           throws SDPParseException
    {
        int       delim;
        char      type;
        String    value;
        SDPLine  field = null;

        // This line should have a type, get that next
        delim = row.indexOf( (int)'=' );
        
        // Rejects rows with no '=' and rows starting with '=', since both lack a type letter.
        if( delim < 1 )
        {
            throw new SdpException( "SDPParser.parseRow( ): Invalid row: " + row );
        }
        
        String attribute = row.substring( 0, delim );
        
        // Type names longer than one character are rejected, so "ab=x" fails rather than being
        // treated as 'a'.
        if( attribute.length() > 1 )
        {
            throw new SdpException( "SDPParser.parseRow( ): Invalid attribute: " + attribute );
        }
        
        type = attribute.charAt( 0 );
        value = row.substring( delim + 1 );
        
        switch( type )
        {
            // Origin:
        case SdpConstants.TYPE_ORIGIN:

            field = new Origin( value );
        
            break;
        
        // Connection:
        case SdpConstants.TYPE_CONNECTION:

            field = new ConnectionData( value );
        
            break;
            
        // Version:
        case SdpConstants.TYPE_VERSION:

            field = new ProtocolVersion( value );
            
            break;

        // Media Field:
        case SdpConstants.TYPE_MEDIA:
            
            field = new MediaAttr( value );
            
            break;
            
        // Attribute types:
        case SdpConstants.TYPE_ATTRIBUTE:
            
            field = parseAttribute( type, value );
            
            break;
            
        // Unknown letters are kept verbatim as GenericField so they reappear on serialization.
        default:
            
            // Generically handle all unknown SDP fields
            field = new GenericField( type, value );
            
            break;
        }

        return field;
    }
    
    /**
     * Parses an SDP "attribute" row and returns the parsed instance of an appropriate object.
     * The returned object type can be up to the observer to cast the object into a usable
     * type such as CandidateAttr, etc.
     * 
     * @param type The SDP type that this attribute was contained within.
     * @param row The SDP string value of an attribute row (not including the 'a=' portion).
     * @return The parsed field.
     * @throws SdpException
     */
    public SDPLine parseAttribute( char type, String row )
    		   throws SDPParseException
    {
        SDPLine field = null;
        // Only the text before the first colon is the attribute name; the rest stays inside the
        // value.
        int idxColon  = row.indexOf( SdpConstants.COLON );
        String tag    = null;
        
        // Attribute has no value or additional tags, return now
        if( idxColon < 0 )
        {
            // Flag attributes without a colon keep their whole text as the value.
            field = new GenericField( type, row );
        }
        else // Attribute has one or more tags
        {
            tag = row.substring( 0, idxColon );
        
            // Create attribute per ICE tag
            if( tag.equals( SdpConstants.CANDIDATE_TOKEN ))
            {
                field = new CandidateAttr( row );
            }
            else
            {
                field = new GenericField( type, row );
            }
        }
        
        return field;

    }
}
