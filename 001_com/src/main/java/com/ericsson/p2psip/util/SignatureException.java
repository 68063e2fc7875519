package com.ericsson.p2psip.util;

/**
 * The checked exception declared by the signing and verification methods of CryptoEngine.
 */
public class SignatureException
    extends Exception {
    /** Initialize a new exception object with the given text
        message. */
    public SignatureException(String message) {
        super(message);
    }
}
