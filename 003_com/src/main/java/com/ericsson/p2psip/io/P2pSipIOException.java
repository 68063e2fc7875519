/*
 * Checked exception carrying only a message; P2ppIceIO.receive throws it on null datagrams.
 */
package com.ericsson.p2psip.io;

public class P2pSipIOException extends Exception{

    public P2pSipIOException(String msg) {
        super(msg);
    }
}
