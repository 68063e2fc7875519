package com.ericsson.p2psip.ui;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class implements methods for object deserialization (restoring the instance data of objects from a byte
 * array)
 * 
 */
public class Deserializer implements IDeserializer {
    private ByteArrayInputStream bis = null;
    private DataInputStream      dis = null;
    /**
     * The raw bytes are kept but none of the methods shown read them; every read goes through dis.
     */
    private byte[]               serializedData = null;

    public Deserializer(byte[] data) {
        bis = new ByteArrayInputStream(data);
        dis = new DataInputStream(bis);
        serializedData = data;
    }
    
    /**
     * Read an integer from the stream
     * @return Integer value from the stream
     * @throws IOException
     */
    public int readInt() throws IOException {
        return dis.readInt();
    }

    /**
     * Read a string from the stream
     * @return string Read it from the stream, or null if a null string was stored
     * @throws IOException
     */
    public String readUTF() throws IOException {
        // Each string is preceded by a marker byte: 0 means null, and any other value means a
        // modified-UTF-8 string follows.
        byte null_check = dis.readByte();
        
        if (null_check != 0) {
            return dis.readUTF();
        }
        else {
            return null;
        }
    }

    
    /**
     * Restore an instance of type ISerializable from the stream
     * @return The deserialized object instance
     * @throws IOException
     */
    public ISerializable readSerializable() throws IOException {
        // Each object is preceded by a marker byte, and 0 means null; when it is nonzero, a class
        // name string and the object's own fields follow.
        byte null_check = dis.readByte();
        
        if (null_check != 0) {
            // Get the class name
            String className = readUTF();
            P2pSipLogger.getInstance().debug(
                    "Deserializer.readSerializable(): class name: " + className);
            
            try {
                // Only classes implementing ISerializable are instantiated
                Class cls = Class.forName(className);
                
                // The type is checked before instantiation so that no constructor of an unrelated
                // class is run.
                if (!ISerializable.class.isAssignableFrom(cls)) {
                    return null;
                }
                
                // Create an object with the same class name
                Object temp = cls.newInstance( );
                
                if (temp instanceof ISerializable) {
                    // Deserialize the object
                    ISerializable item = (ISerializable) temp;
                    // The object reads its own fields from this same stream, so nested objects
                    // continue at the current position.
                    item.deserialize(this);
                    return item;
                }
                else return null;
            }
            catch(Exception e) {
               P2pSipLogger.getInstance().warning(
                                "Deserializer.readSerializable(): An exception was caught: " + e.toString());
               e.printStackTrace( );
               // The stream is left at an undefined position, so the failure is passed to the caller.
               if (e instanceof IOException) {
                   throw (IOException) e;
               }
               throw new IOException("Deserializer.readSerializable(): " + e.toString());
            }
        }
        else {
            return null;
        }
    }
}
