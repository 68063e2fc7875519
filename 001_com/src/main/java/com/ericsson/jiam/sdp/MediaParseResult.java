/*
 * Pairs a parsed media section with the row where parsing resumes, so SdpParser.parse can walk
 * section after section.
 */
package com.ericsson.jiam.sdp;

public class MediaParseResult
{
    private MediaDescription  description;
    /**
     * The first row not consumed: either the next m-line or rows.size().
     */
    private int               index;
    final SdpParser           parser;
    
    public MediaParseResult( SdpParser parser, MediaDescription descr, int index )
    {
        this.parser       = parser;
        this.description = descr;
        this.index       = index;
    }
    
    public int getIndex()
    {
        return index;
    }
    
    public MediaDescription getDescription()
    {
        return description;
    }
}
