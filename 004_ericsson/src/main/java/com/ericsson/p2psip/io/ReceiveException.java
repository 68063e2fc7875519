package com.ericsson.p2psip.io;

/**
 * This class is used to notify when a message couldn't be
 * received.
 */
public class ReceiveException extends Exception {

    public ReceiveException(String msg) {
        super( msg );
    }
}
