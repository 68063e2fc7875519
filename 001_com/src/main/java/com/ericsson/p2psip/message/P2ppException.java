package com.ericsson.p2psip.message;

/**
 * The P2ppException class provides an exception that is thrown when a P2PP
 * protocol related error occurs.
 * 
 */
public class P2ppException extends Exception {

    // ///////////////////////////////////////////
    /**
     * The P2ppException constructor takes an explanation message as a
     * parameter.
     * 
     * @param str
     */
    public P2ppException(String str) {
        // Carries only a message text; no cause is attached.
        super(str);
    }
}
