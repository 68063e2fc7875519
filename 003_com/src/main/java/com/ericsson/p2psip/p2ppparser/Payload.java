/*
 * Holds a copy of opaque application bytes as a TLV object whose body is a 2-byte length followed
 * by the data. It is built either from a caller's array or by reading the next length and bytes
 * from an EncodedMsg. getBytes writes the inherited 6-byte header, then the length, then the data,
 * into a buffer sized by tlvSize().
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitOperations;

/**
 * Wraps opaque application data: a 2-byte length, then the data.
 */
public class Payload extends TlvObject {

    /* implements the variable length generic pointer field */
    /* application data (plain text or binary data) */
    private byte[] data;

    protected Payload() {
        super(0, (byte) 0, 0);
    }

    public Payload(int AB, byte[] pData) {
        // The body length counts the 2 length bytes plus the data, so 5 data bytes give an object
        // length of 7.
        super(AB, P2ppConstants.PAYLOAD, 2 + pData.length);

        this.data = new byte[pData.length];
        System.arraycopy(pData, 0, this.data, 0, pData.length);
    }

    /**
     * Reads a 2-byte length and then that many bytes from the message.
     */
    public Payload(EncodedMsg encodedMsg, int AB) {
        // The length starts at 0 because the body size is not known until the length field is read
        // below.
        super(AB, P2ppConstants.PAYLOAD, 0);

        short length = encodedMsg.getNextShort();
        // The length is read as a signed short, so a value above 32767 arrives negative.
        objectLength(2 + length);

        this.data = encodedMsg.getNextNBytes(length);
    }

    public Payload(Payload another) {
        super(another);
        this.data = new byte[another.data.length];
        System.arraycopy(another.data, 0, this.data, 0, another.data.length);
    }

    public byte[] getBytes() {

        byte[] temp;

        byte[] b = new byte[this.tlvSize()];

        temp = super.getBytes();

        int index = 0;

        // The first six bytes of the TlvObject encoding are the header that precedes this body.
        System.arraycopy(temp, 0, b, index, 6);
        index += 6;

        // The length field is taken from the stored array, not from objectLength.
        byte[] encodedLength2 = BitOperations.splitShortToBytes((short) this.data.length);
        System.arraycopy(encodedLength2, 0, b, index, 2);
        index += 2;

        System.arraycopy(this.data, 0, b, index, this.data.length);
        return b;
    }

    public byte[] getData() {
        return this.data;
    }

    public String toString() {
        String contents = new String("<Payload>\n");

        contents += super.toString();
        contents += "  Length: " + this.data.length + "\n";
        String dataStr = "";
        for (int i = 0; i < data.length; i++) {
            dataStr += (0xff & data[i]) + " ";
        }
        contents += "  Payload: " + dataStr + "\n";
        contents += "</Payload>\n";
        return contents;
    }
}
