/*
 * Writes strings, ints and nested Serializable2 objects, then returns all written bytes through
 * toByteArray.
 */
package com.ericsson.p2psip.connection;

import java.io.IOException;

public interface Serializer
{
	public void writeString(String s)
	throws IOException;
	public void writeInt(int i)
	throws IOException;
	public void writeSerializable(Serializable2 serializable)
	throws IOException;
	public byte[] toByteArray();
}
