package com.ericsson.p2psip.ui;

import java.io.IOException;

/**
 * This interface defines the methods that must be implemented by classes that want to provide
 * serialization of objects into a byte array
 * 
 */
public interface ISerializer {
    /**
     * A null string must be writable, since readUTF returns null for one.
     */
    public void writeUTF(String str) throws IOException;
    public void writeInt(int value) throws IOException;
    public void writeSerializable(ISerializable item) throws IOException;
    /**
     * The result is what Deserializer takes as input.
     */
    public byte[] toByteArray( );
}
