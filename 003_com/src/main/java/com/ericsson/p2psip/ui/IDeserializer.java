package com.ericsson.p2psip.ui;

import java.io.IOException;

/**
 * This interface defines the methods that must be implemented in order to make it possible for
 * an object to be deserialized (restored from a byte array)
 * 
 */
public interface IDeserializer {
    /**
     * Reads must come in the same order and with the same types as the matching writes in
     * ISerializer.
     */
    public int  readInt() throws IOException;
    public String readUTF() throws IOException;
    public ISerializable readSerializable() throws IOException;
}
