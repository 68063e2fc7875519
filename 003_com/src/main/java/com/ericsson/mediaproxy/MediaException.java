/*
 * Checked exception holding only a message, thrown when SDP media handling fails.
 */
package com.ericsson.mediaproxy;

public class MediaException extends Exception {
    public MediaException(String msg) {
        super(msg);
    }
}
