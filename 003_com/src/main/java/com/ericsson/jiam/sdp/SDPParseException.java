/*
 * Checked exception the SDP line parsers throw for malformed lines.
 */
package com.ericsson.jiam.sdp;

public class SDPParseException extends Exception {
    public SDPParseException(String message) {
        super(message);
    }

}
