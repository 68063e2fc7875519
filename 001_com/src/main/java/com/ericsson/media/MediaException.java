package com.ericsson.media;

/**
 * Indicates that an exception occurred during the processing of the signalling
 * for streaming media in the P2PP system. The exceptions that can be represented
 * by such instances are related to the Session Description Protocol (SDP).
 */
public class MediaException extends Exception {


    /**
     * Constructor taking a string describing the exception.
     * @param details Textual description of the exception.
     */
    public MediaException( String details ) {
        // Passes the description on unchanged as the exception message, so callers can read it
        // back through getMessage( ).
        super( details );
    }

}
