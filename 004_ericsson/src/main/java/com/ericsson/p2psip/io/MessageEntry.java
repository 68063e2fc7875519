/*
 * Bundles a P2ppMessage with its destination string and a retry count. The fields have no setters
 * but are package-private, so classes in this package can change them directly.
 */
package com.ericsson.p2psip.io;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;

public class MessageEntry {
    P2ppMessage message;
    String destination;
    int retries;

    public MessageEntry(P2ppMessage message, String destination, int retries) {
        this.message = message;
        this.destination = destination;
        this.retries = retries;
    }

    public P2ppMessage getMessage() {
        return message;
    }

    public String getDestination() {
        return destination;
    }

    public int getRetries() {
        return retries;
    }
}
