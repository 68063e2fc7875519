/*
 * Exposes the constant 28 both as a static field and through an instance getter.
 */
package com.ericsson.p2psip.stats;

public class HeaderSize {

    public static final int HEADER_LENGTH = 28;

    public int getHeaderLength ( ) {
        return HEADER_LENGTH;
    }

}
