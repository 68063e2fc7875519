package com.ericsson.p2psip.connection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes in the format DataDeserializer reads: strings and serializables carry a leading flag
 * byte (0 for null), and a serializable is written as its class name followed by its fields.
 */
public class DataSerializer implements Serializer {
    private ByteArrayOutputStream byteStream;
    private DataOutputStream dataStream;

    public DataSerializer() {
        this.byteStream = new ByteArrayOutputStream();
        this.dataStream = new DataOutputStream(byteStream);
    }

    @Override
    public void writeString(String s)
    throws IOException {
        if (s == null) {
            dataStream.writeByte(0);
        } else {
            dataStream.writeByte(1);
            dataStream.writeUTF(s);
        }
    }

    @Override
    public void writeInt(int i)
    throws IOException {
        dataStream.writeInt(i);
    }

    @Override
    public void writeSerializable(Serializable2 serializable)
    throws IOException {
        if (serializable == null) {
            dataStream.writeByte(0);
        } else {
            dataStream.writeByte(1);
            writeString(serializable.getClass().getName());
            serializable.serialize(this);
        }
    }

    @Override
    public byte[] toByteArray() {
        return byteStream.toByteArray();
    }
}
