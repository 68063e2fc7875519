package com.ericsson.p2psip.p2ppparser;

/**
 * This Exception is thrown when the P2PP parser tries to parse a packet which is not a P2PP message.
 */
public class NotP2ppMessageException extends P2ppParseException {

    /**
     * A subtype of P2ppParseException, so callers can handle non-P2PP input apart from malformed
     * P2PP.
     */
    public NotP2ppMessageException(String text) {
        super(text);
    }

}
