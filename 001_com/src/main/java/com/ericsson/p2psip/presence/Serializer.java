/*
 * Declares writes of strings, ints and Serializable2 objects, and toByteArray to obtain the bytes
 * written.
 */
package com.ericsson.p2psip.presence;

import java.io.IOException;

//
// interface Serializer
//

public interface Serializer{

	public void writeString(String what) throws IOException;

	public void writeInt(int what) throws IOException;

	public void writeObject(Serializable2 what) throws IOException;

	public byte[] toByteArray();
}
