package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitOperations;

/**
 * Type-88 TLV asking for a resource by Kind-ID; its value is always 4 bytes.
 */
public class RLookup extends TlvObject implements Encodable {

    private int kindID;

    protected RLookup() {
        super(0, (byte) 0, 0);
    }

    public RLookup(RLookup orig) {
        super(orig);
        this.kindID = orig.kindID;
    }

    public RLookup(int AB, int kindID) {
        super(AB, P2ppConstants.RLOOKUP, 4);
        this.kindID = kindID;
    }

    public byte[] getBytes() {
        byte[] temp;

        /*
         * !!! allocate an array of bytes based on bytes ---> good when bytes may have arbitrary length. This solution do
         * not work directly with bytes containing machine type e.g. int. For machine specific types all incoming data
         * has to be in network byteorder = big endian
         */
        byte[] b = new byte[this.tlvSize()];

        temp = super.getBytes();

        int index = 0;

        System.arraycopy(temp, 0, b, index, 6);
        index += 6;

        // The Kind-ID is written as a 4-byte int in network byte order, which fills the declared
        // length of 4.
        byte[] encodedKind = BitOperations.splitIntToBytes(kindID);

        System.arraycopy(encodedKind, 0, b, index, 4);
        index += 4;

        return b;
    }

    public int getKind() {
        return this.kindID;
    }

    public String toString() {
        String contents = new String("<RLookup>\n");

        contents += super.toString();

        contents += "  Kind-ID: " + kindID + "\n";

        contents += "</RLookup>\n";
        return contents;
    }
}
