package com.ericsson.p2psip.presence;

import java.io.IOException;

/**
 * The sole purpose of this class is to be passed as an argument to the
 * deserialize( )-method of a Serializable2-object, so a Serializable2-object can
 * read the contents from the stream.
 */

public interface ObjectReader{

	/**
	 * readInt( ) reads a 32bit integer from the stream.
	 * 
	 */
	public int readInt() throws IOException;

	/**
	 * readString( ) reads a String from the stream. Please note that a string
	 * can have 'null' value. This can be determined by comparing the automatic
	 * return value of this method to 'null'.
	 * 
	 */
	public String readString() throws IOException;

	/**
	 * readSerializable( ) reads a Serializable2-object from the stream.
	 * 
	 */
	public Serializable2 readSerializable() throws IOException;
}
