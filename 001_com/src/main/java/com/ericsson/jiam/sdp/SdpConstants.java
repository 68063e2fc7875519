/*
 * Shared separators and line-type characters. The parser switches on the TYPE_ characters, and
 * attribute parsing compares the text before the first colon with CANDIDATE_TOKEN.
 */
package com.ericsson.jiam.sdp;

/**
 * General SDP constants.
 *
 */
public abstract class SdpConstants 
{
    public static final String    SPACE  = " ";
    public static final String    EQUALS = "=";
    /**
     * Placed only between lines on output, never after the last one.
     */
    public static final String    CRLF   = "\r\n";
    public static final String    COLON  = ":";
    public static final String    SLASH  = "/";
    
    // SDP line types:
    public static final char      TYPE_ORIGIN     = 'o';
    public static final char      TYPE_VERSION    = 'v';
    public static final char      TYPE_CONNECTION = 'c';
    public static final char      TYPE_ATTRIBUTE  = 'a';
    public static final char      TYPE_MEDIA      = 'm';

    // Attributes:
    public static final String    CANDIDATE_TOKEN = "candidate";
}
