/*
 * Reads ints, strings and nested Serializable2 objects back in written order.
 */
package com.ericsson.p2psip.connection;

import java.io.IOException;

public interface Deserializer
{
	public int readInt()
	throws IOException;
    public String readString()
    throws IOException;
    public Serializable2 readSerializable()
    throws IOException;
}
