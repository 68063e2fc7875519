package com.ericsson.p2psip.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A class that implements the ISerializer interface.
 */
public class Serializer implements ISerializer{
	
	/** Holds the byte array output stream */
	private ByteArrayOutputStream bos=null;
	
	/** Holds the data output stream */
	private DataOutputStream dos = null;
	
	/**
	 * Default constructor.
	 * Initialize byte array output and data output streams.
	 */
	public Serializer(){
		bos = new ByteArrayOutputStream();
		dos = new DataOutputStream(bos);
	}
	
	/**
	 * @see ISerializer#writeUTF(String)
	 */
	public void writeUTF(String str) throws IOException{		
		// A presence byte precedes the string: 0 for null, 1 followed by the UTF data.
		if (str == null){
			dos.writeByte(0);
		}else{
			dos.writeByte(1);
			dos.writeUTF(str);
		}
	}
	
	/**
	 * @see ISerializer#writeInt(int)
	 */
	public void writeInt(int val) throws IOException{
		dos.writeInt(val);
	}
	
	/**
	 * @see ISerializer#writeSerializable(ISerializable)
	 */
	public void writeSerializable(ISerializable serializable) throws IOException{
		// Writes a 0 marker for null; otherwise 1, the class name, then the object's own fields,
		// in that order.
		if (serializable == null){
			dos.writeByte(0);
		}else{
			dos.writeByte(1);
			writeUTF(serializable.getClass().getName());
			serializable.serialize(this);
		}
	}
	
	/**
	 * @see ISerializer#toByteArray()
	 * Returns an array of bytes from ByteArrayOutputStream even the stream
	 * is closed. Does not throw exception. Null pointer has to be checked
	 * by the caller.
	 */
	public byte [] toByteArray(){
    // bos is set in the constructor, so the null branch is not taken by this class itself.
    if (bos != null){
    	return bos.toByteArray();
    }
    return null;
	}
}
