package com.ericsson.p2psip.connection;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads values from a byte array in the format that DataDeserializer expects: strings and objects
 * each carry a leading presence byte.
 */
public class DataDeserializer implements Deserializer {
    private ByteArrayInputStream byteStream = null;
    private DataInputStream dataStream = null;
    private byte[] data = null;

    public DataDeserializer(byte[] data) {
        this.byteStream = new ByteArrayInputStream(data);
        this.dataStream = new DataInputStream(byteStream);
        this.data = data;
    }

    @Override
    public int readInt()
    throws IOException {
    	return dataStream.readInt();
    }

    @Override
    public String readString()
    throws IOException {
        // A zero marker byte encodes null; any other value is followed by a modified-UTF-8 string.
        if (dataStream.readByte() == 0)
            return null;
        return dataStream.readUTF();
    }

    @Override
    public Serializable2 readSerializable()
    throws IOException {
        // Layout is a marker byte, then the class name as a string, then the object's own fields.
        // The class needs a public no-argument constructor, and any failure throws IOException.
        if (dataStream.readByte() == 0)
            return null;
        String className = readString();
        P2pSipLogger logger = P2pSipLogger.getInstance();
        logger.info("Deserializer.readSerializable(): class name: " + className);
        try {
            Class cls = Class.forName(className, false,
                    DataDeserializer.class.getClassLoader());
            // Only Serializable2 types are instantiated from the name read off the stream.
            if (!Serializable2.class.isAssignableFrom(cls)) {
                return null;
            }
            Object obj = cls.newInstance();
            if (obj instanceof Serializable2) {
                Serializable2 serializable = (Serializable2) obj;
                serializable.deserialize(this);
                return serializable;
            }
            return null;
        }
        catch (Exception e) {
            logger.warning("Deserializer.readSerializable(): An exception was " +
                    "caught: " + e.toString());
            e.printStackTrace();
            // The stream is left at an undefined position, so the failure is passed to the caller.
            if (e instanceof IOException)
                throw (IOException) e;
            throw new IOException("Deserializer.readSerializable(): " + e.toString());
        }
    }
}
