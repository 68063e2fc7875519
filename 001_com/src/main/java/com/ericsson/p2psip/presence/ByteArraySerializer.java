/*
 * Writes strings, ints and objects in binary form into an in-memory buffer through a
 * DataOutputStream; toByteArray returns all bytes written so far.
 */
package com.ericsson.p2psip.presence;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ByteArraySerializer implements Serializer {
	
	private ByteArrayOutputStream buffer = null;
	private DataOutputStream output = null;
	
	public ByteArraySerializer()
	{
		buffer = new ByteArrayOutputStream();
		output = new DataOutputStream(buffer);
	}

	@Override
	public void writeString(String aString) throws IOException {
		
		// A null string becomes a single 0 byte; otherwise a 1 byte comes before the string's
		// modified UTF-8 form.
		if (aString == null)
			output.writeByte(0);
		else
		{
			output.writeByte(1);
			output.writeUTF(aString);
		}
	}

	@Override
	public void writeInt(int anInt) throws IOException {
		output.writeInt(anInt);
	}

	@Override
	public void writeObject(Serializable2 anObject) throws IOException {
		
		if (anObject == null)
			output.writeByte(0);
		else
		{
			output.writeByte(1);
			// The class name comes before the object's own fields, which the object then writes
			// through this same serializer.
			writeString(anObject.getClass().getName());
			anObject.serialize(this);
		}
	}
	
	@Override
	public byte[] toByteArray()
	{
		if (buffer != null)
			return buffer.toByteArray();
		
		return null;
	}

}
