package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.PeerID;

/**
 * The PLookup class represents the Peer-ID Lookup object used in various object
 * types.
 * 
 */
public class PLookup extends TlvObject {

    /** This is the number of PeerID's */
    private byte number;

    /**
     * Written as bit 0 of the flag byte in getBytes.
     */
    private boolean rangeFlag;

    private byte[] peerId1, peerId2;

    /**
     * Every stored peer id is exactly this many bytes, and the same length is used for both ids.
     */
    private short peerIdLength;

    /**
     * When true, a 2-byte length field is written before each peer id.
     */
    private boolean hasLengthField;

    private static final byte typeCode = 0x02;

    // //////////////////////////////////////////
    /**
     * The default constructor, which is protected.
     */
    protected PLookup() {
        super(0, (byte) 0, 0);
    }

    // //////////////////////////////////////////
    /**
     * The clone constructor
     */
    public PLookup(PLookup orig) {
        super(orig);

        this.number = orig.number;
        this.rangeFlag = orig.rangeFlag;
        // This requires orig.peerId1 to be non-null; only peerId2 is optional.
        this.peerId1 = new byte[orig.peerId1.length];
        System.arraycopy(orig.peerId1, 0, peerId1, 0, orig.peerId1.length);

        if (orig.peerId2 != null) {
            this.peerId2 = new byte[orig.peerId2.length];
            System.arraycopy(orig.peerId2, 0, peerId2, 0, orig.peerId2.length);
        } else {
            peerId2 = null;
        }
        this.peerIdLength = orig.peerIdLength;
        this.hasLengthField = orig.hasLengthField;
    }

    // //////////////////////////////////////////
    /**
     * The constructor, which takes the optional TLV object type, the number,
     * the range flag, initial peer id, optional final peer id and the peer id
     * length (zero to use the length of the initial peer id and write explicit
     * length fields).
     */
    public PLookup(int pOt, int aNumber, boolean fflag, byte[] pId1,
            byte[] pId2, int pIdLen) {
        // The header value starts at 0 and grows as fields are added below.
        super(pOt, P2ppConstants.PLOOKUP, 0);
        rangeFlag = fflag;
        number = (byte) aNumber;

        // A zero pIdLen means the length of pId1 is used and explicit length fields are written,
        // which adds 2 bytes per id.
        if (pIdLen == 0) {
            pIdLen = pId1.length;
            hasLengthField = true;
            length += 2;
        } else {
            hasLengthField = false;
        }

        peerIdLength = (short) pIdLen;
        this.peerId1 = new byte[peerIdLength];
        System.arraycopy(pId1, 0, peerId1, 0, peerIdLength);
        // One byte for the flag and number, plus the id. For example, a 20-byte id with length
        // fields gives 2+1+20 = 23.
        length += 1 + pIdLen;

        if (pId2 != null) {
            if (hasLengthField) {
                length += 2;
            }

            // pId2 is copied at peerIdLength, so it must be at least as long as pId1 or the
            // arraycopy throws.
            this.peerId2 = new byte[peerIdLength];
            System.arraycopy(pId2, 0, peerId2, 0, peerIdLength);
            length += pIdLen;
        } else {
            this.peerId2 = null;
        }
    }

    // ///////////////////////////////////////////
    /**
     * Method getBytes returns the byte array containing the whole message,
     * including the T, L and V.
     * 
     * @return byte[] The byte array with the complete data lookup object.
     */
    public byte[] getBytes() {
        byte[] bytes = new byte[getTotalLength()];

        byte[] array = super.getBytes();
        int indexOffset = 0;

        // The first 6 bytes are the TLV header produced by the superclass.
        System.arraycopy(array, 0, bytes, 0, 6);
        indexOffset += 6;

        byte b = 0;

        if (rangeFlag) {
            b = BitUtils.setBit(b, 0, 1);
        } else {
            b = BitUtils.setBit(b, 0, 0);
        }

        // Bits 1 to 2 are zero, and number fills the bit field starting at bit 3, so values wider
        // than that field cannot be represented.
        b = BitUtils.setBitFieldByte(b, 1, 2, 0);
        b = BitUtils.setBitFieldByte(b, 3, 5, number);
        bytes[indexOffset] = b;
        indexOffset++;

        if (hasLengthField) {
            byte[] array2 = BitUtils.toBytes(peerIdLength);

            bytes[indexOffset] = array2[0];
            indexOffset++;
            bytes[indexOffset] = array2[1];
            indexOffset++;
        }

        System.arraycopy(peerId1, 0, bytes, indexOffset, peerIdLength);
        indexOffset += peerIdLength;

        if (peerId2 != null) {
            if (hasLengthField) {
                byte[] array2 = BitUtils.toBytes(peerIdLength);

                bytes[indexOffset] = array2[0];
                indexOffset++;
                bytes[indexOffset] = array2[1];
                indexOffset++;
            }

            System.arraycopy(peerId2, 0, bytes, indexOffset, peerIdLength);
            indexOffset += peerIdLength;
        }

        return bytes;
    }

    // ///////////////////////////////////////////
    /**
     * Method toString creates a human-readable string of this object.
     */
    public String toString() {
        String result = new String("<PLookup>\n");

        result += super.toString();

        result += "  Num: " + number + "\n";

        result += "  R-bit: " + rangeFlag + " ";

        if (rangeFlag) {
            result += "(range lookup)\n";
        } else {
            result += "(not a range lookup)\n";
        }

        if (hasLengthField) {
            result += "  Length of Peer-ID 1: " + peerIdLength + "\n";
        }

        result += "  Peer-ID: ";

        for (int i = 0; i < peerIdLength; i++) {
            result += peerId1[i];
        }

        result += "\n";

        if (peerId2 != null) {
            if (hasLengthField) {
                result += "Length of Peer-ID 2: " + peerIdLength + "\n";
            }

            result += "  Peer-ID: ";

            for (int i = 0; i < peerIdLength; i++) {
                result += Integer.toHexString(peerId2[i] & 0xFF) + " ";
            }
        }

        result += "\n</PLookup>\n";
        return (result);
    }

    // ///////////////////////////////////////////////////
    // Access methods
    // ///////////////////////////////////////////////////

    public byte getNumber() {
        return number;
    }

    public void setNumber(byte number) {
        this.number = number;
    }

    public boolean isRangeLookup() {
        return rangeFlag;
    }

    public void setRangeLookup(boolean rangeFlag) {
        this.rangeFlag = rangeFlag;
    }

    public byte[] getPeerId1() {
        return peerId1;
    }

    public PeerID getPeerIdObject() {
        // The PeerID is built from the array's actual length, not from peerIdLength.
        return new PeerID(peerId1, peerId1.length);
    }

    /**
     * The array is stored as given, without a copy; peerIdLength is not updated, so a shorter
     * array breaks getBytes.
     */
    public void setPeerId1(byte[] peerId1) {
        this.peerId1 = peerId1;
    }
}
