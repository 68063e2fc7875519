package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.PeerID;

/**
 * Type-4 TLV that asks for peer info by one Peer-ID, or by a range of two IDs when the R-bit is
 * set.
 */
public class PLookup extends TlvObject {

    /* The R-bit indicates, if one numeric Peer-ID is interpreted as the range end */
    /* of the Peer-ID before */
    private boolean rBit;

    /* Num indicates the maximum number of Peer-Info structures in the answer. */
    private byte    num;

    /* This is the Peer-ID (e.g. 128 bits). Interpreted as a number */
    private byte[] firstPeerID;

    /* if non-null, this is the second Peer-ID of the range */
    private byte[] secondPeerID;

    /* This is the length of the peerID (in number of bytes) */
    private short peerIDLength;

    /* if false: no length field is needed, peer-ids have the given fixed length */
    /* if true: a length field precedes each peer-id */
    private boolean useLengthFieldBeforePeerIDs;

    /* Length of this field in PLookup  (while size of peer not included) */
    private static final byte lengthFieldSize = 2;

    protected PLookup() {
        super(0, (byte) 0, 0);
    }

    /**
     * Deep copy of both ID arrays. Throws if another.firstPeerID is null, as it is after the
     * protected constructor.
     */
    public PLookup(PLookup another) {
        super(another);
        this.num = another.num;
        this.rBit = another.rBit;
        this.firstPeerID = new byte[another.firstPeerID.length];
        System.arraycopy(another.firstPeerID, 0, this.firstPeerID, 0, another.firstPeerID.length);
        if (another.secondPeerID != null) {
            this.secondPeerID = new byte[another.secondPeerID.length];
            System.arraycopy(another.secondPeerID, 0, this.secondPeerID, 0, another.secondPeerID.length);
        }
        else {
            this.secondPeerID = null;
        }
        this.peerIDLength = another.peerIDLength;
        this.useLengthFieldBeforePeerIDs = another.useLengthFieldBeforePeerIDs;
    }

    /**
     * A peerIDLength of 0 selects variable-length encoding: the length is taken from firstPeerID
     * and a 2-byte length field is written before each ID. Both arrays must hold at least
     * peerIDLength bytes or arraycopy throws.
     */
    public PLookup(int AB, int num, boolean rBit, byte[] firstPeerID, byte[] secondPeerID, int peerIDLength) {
        super(AB, P2ppConstants.PLOOKUP, 0);

        this.rBit = rBit;
        this.num = (byte) num;

        if (peerIDLength == 0) {
            /* peerID has a variable length: take it from the given id and add length fields */
            peerIDLength = firstPeerID.length;
            this.useLengthFieldBeforePeerIDs = true;
            // Adds the 2-byte length field for the first ID; the second ID adds its own field
            // below.
            this.objectLength += 2;
        } else {
            this.useLengthFieldBeforePeerIDs = false;
        }
        this.peerIDLength = (short) peerIDLength;

        /* allocate correct amount of bytes for the peerid */
        this.firstPeerID = new byte[this.peerIDLength];
        System.arraycopy(firstPeerID, 0, this.firstPeerID, 0, this.peerIDLength);
        // The 1 is the byte holding the R-bit, reserved bits and num. Example: a fixed 16-byte ID
        // alone gives 1 + 16 = 17; with a second ID it gives 33.
        this.objectLength += 1 + peerIDLength;

        if (secondPeerID != null) {
            if (this.useLengthFieldBeforePeerIDs) {
                this.objectLength += 2;
            }
            this.secondPeerID = new byte[this.peerIDLength];
            System.arraycopy(secondPeerID, 0, this.secondPeerID, 0, this.peerIDLength);
            this.objectLength += peerIDLength;
        } else {
            this.secondPeerID = null;
        }

    }

    /**
     * Layout: 6-byte header, then the flag byte, then [length] ID1, then [length] ID2 if present.
     * The buffer is sized by tlvSize(), so objectLength must match what is written here.
     */
    public byte[] getBytes() {

        byte[] temp;
        byte[] lengthTemp;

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
        byte firstByte = 0;

        /* rbit first bit in the first byte following the type and lenght field */
        if (this.rBit) {
            // Bit index 0 is the R-bit; reserved bits 1-2 are then cleared explicitly.
            firstByte = BitOperations.setBitInByte(firstByte, 0, 1);
        } else {
            firstByte = BitOperations.setBitInByte(firstByte, 0, 0);
        }
        /* and two bits reserved for future use */
        firstByte = BitOperations.setBitsInByte(firstByte, 1, 2, 0);

        /* three bits for num */
        firstByte = BitOperations.setBitsInByte(firstByte, 3, 5, this.num);
        b[index] = firstByte;
        index++;

        /* size of variable length field (peer id no 1) */
        if (this.useLengthFieldBeforePeerIDs) {
            lengthTemp = BitOperations.splitShortToBytes(this.peerIDLength);
            b[index] = lengthTemp[0];
            index++;
            b[index] = lengthTemp[1];
            index++;
        }

        /* PeerID 1 (variable length) */
        System.arraycopy(this.firstPeerID, 0, b, index, this.peerIDLength);
        index += this.peerIDLength;

        /* size of variable length field (when a second peer id exists) */
        if (this.secondPeerID != null) {
            /* size of variable length field (peer id no 2) */
            if (this.useLengthFieldBeforePeerIDs) {
                lengthTemp = BitOperations.splitShortToBytes(this.peerIDLength);
                b[index] = lengthTemp[0];
                index++;
                b[index] = lengthTemp[1];
                index++;
            }

            /* PeerID 2 (variable length) */
            System.arraycopy(this.secondPeerID, 0, b, index, this.peerIDLength);
            index += this.peerIDLength;
        }
        return b;
    }

    public String toString() {
        String contents = new String("<PLookup>\n");
        contents += super.toString();
        contents += "  Num: " + num + "\n";
        contents += "  R-bit: " + rBit + " ";
        if (rBit) {
            contents += "(range lookup)\n";
        } else {
            contents += "(not a range lookup)\n";
        }
        if (this.useLengthFieldBeforePeerIDs) {
            contents += "  Length of Peer-ID 1: " + this.peerIDLength + "\n";
        }
        contents += "  Peer-ID: ";
        // Prints the first ID as signed decimal bytes with no separators, while the second ID is
        // printed as hex.
        for (int i = 0; i < this.peerIDLength; i++) {

            contents += this.firstPeerID[i] + "";
        }
        contents += "\n";

        if (this.secondPeerID != null) {
            if (this.useLengthFieldBeforePeerIDs) {
                contents += "Length of Peer-ID 2: " + this.peerIDLength + "\n";
            }
            contents += "  Peer-ID: ";
            for (int i = 0; i < this.peerIDLength; i++) {
                contents += Integer.toHexString(0xff & secondPeerID[i]) + " ";
            }
        }
        contents += "\n</PLookup>\n";
        return contents;
    }

    public byte getNum() {
        return num;
    }

    public void setNum(byte num) {
        this.num = num;
    }

    public boolean getRBit() {
        return rBit;
    }

    public void setRBit(boolean bit) {
        rBit = bit;
    }

    public byte[] getFirstPeerID() {
        return this.firstPeerID;
    }

    /**
     * Uses the array length rather than peerIDLength; the two match for arrays allocated by the
     * constructors.
     */
    public PeerID getFirstPeerIDObj() {
        return new PeerID(this.firstPeerID, this.firstPeerID.length);
    }

    /**
     * Stores the caller's array without copying and leaves peerIDLength and objectLength
     * unchanged, so a different length makes getBytes misencode.
     */
    public void setFirstPeerID(byte[] firstPeerID) {
        this.firstPeerID = firstPeerID;
    }

}
