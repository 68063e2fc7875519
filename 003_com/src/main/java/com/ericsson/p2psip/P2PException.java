package com.ericsson.p2psip;

/**
 * This exception class is used for signaling errors that appear around the DHT algorithm implemented by the P2ppCore class, but not when sending P2pp messages.
 */

public class P2PException extends Exception {
    
    /**
     * Carries only a message, with no wrapped cause; send failures of P2pp messages are reported
     * in other ways.
     */
    public P2PException( String msg )
    {
        super(msg);
    }
}
