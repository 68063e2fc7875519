package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitUtils;

/**
 * The Payload class represents a payload object carrying raw data in P2PP
 * messages.
 * 
 */

public class Payload extends TlvObject {

    private byte[] data;

    // ///////////////////////////////////////////
    /**
     * The default constructor, which is protected.
     */
    protected Payload() {
        super(0, (byte) 0, 0);
    }

    // ///////////////////////////////////////////
    /**
     * The constructor, which takes the optional TLV object type and the data.
     */
    public Payload(int pOt, byte data[]) {
        // The length counts the 2-byte length field and the data bytes.
        super(pOt, P2ppConstants.PAYLOAD, data.length + 2);
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    // ///////////////////////////////////////////
    /**
     * The constructor parses the payload from the given buffer: a length
     * followed by that many data bytes.
     */
    public Payload(ByteReader bufReader, int ot) {
        super(ot, (byte) 6, 4);
        // Reads a 16-bit length as unsigned, from 0 to 65535, and then exactly that many data
        // bytes.
        int len = bufReader.readShort() & 0xFFFF;
        this.data = bufReader.readBytes(len);
        setLength(len + 2);
    }

    // ///////////////////////////////////////////
    /**
     * The clone constructor
     */
    public Payload(Payload orig) {
        super(orig);
        this.data = new byte[orig.data.length];
        System.arraycopy(orig.data, 0, this.data, 0, orig.data.length);
    }

    // ///////////////////////////////////////////
    /**
     * Method getBytes returns the byte array containing the whole message,
     * including the T, L and V.
     * 
     * @return byte[] The byte array with the complete payload object.
     */
    public byte[] getBytes() {
        byte[] bytes = new byte[getTotalLength()];
        byte[] array = super.getBytes();
        int indexOffset = 0;
        System.arraycopy(array, 0, bytes, 0, 6);
        indexOffset += 6;
        // The length is written as a 16-bit value, so data longer than 65535 bytes wraps around.
        array = BitUtils.toBytes((short) data.length);
        System.arraycopy(array, 0, bytes, indexOffset, 2);
        indexOffset += 2;
        // Data is copied at indexOffset, after the header and length field.
        System.arraycopy(data, 0, bytes, indexOffset, data.length);
        return bytes;
    }

    // ///////////////////////////////////////////
    /**
     * Method getData returns the payload data.
     * 
     * @return byte[] The payload bytes.
     */

    public byte[] getData() {
        return data;
    }

    // ///////////////////////////////////////////
    /**
     * Method toString creates a human-readable string of this object.
     */
    public String toString() {
        String result = new String("<Payload>\n");
        result += super.toString();
        result += "  Length: " + data.length + "\n";
        String peerRes = "";

        for (int i = 0; i < data.length; i++) {
            // Bytes are masked with 0xff and printed as unsigned values from 0 to 255.
            peerRes += (data[i] & 0xff) + " ";
        }

        result += "  Payload: " + peerRes + "\n";
        result += "</Payload>\n";
        return (result);
    }
}
