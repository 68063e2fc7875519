/*
 * Contract for message parts that produce their own encoded bytes.
 */
package com.ericsson.p2psip.message;

public interface Encodable
{
        byte[] getBytes();
}
