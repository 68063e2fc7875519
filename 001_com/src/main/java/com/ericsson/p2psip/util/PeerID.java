package com.ericsson.p2psip.util;

import com.ericsson.p2psip.bits.ByteArray;
import com.ericsson.p2psip.bits.MathUtils;
import com.ericsson.p2psip.bits.MultiplyResult;
import com.ericsson.p2psip.hip.HostIdentityTag;
import com.ericsson.p2psip.log.Log;

public class PeerID {
    private ByteArray key;

    /**
     * A null array is rejected. The length is passed through to ByteArray unchanged.
     */
    public PeerID(byte[] id, int length) {
        if (id == null) {
            throw new IllegalArgumentException("PeerID.PeerID( ): ERROR: argument 'id' is NULL!");
        }

        this.key = new ByteArray(id, length);
    }

    public PeerID(byte id, int length) {
        this.key = new ByteArray(id, length);
    }

    /**
     * A null array throws NullPointerException from id.length before the null check in the
     * delegated constructor is reached.
     */
    public PeerID(byte[] id) {
        this(id, id.length);
    }

    public PeerID(int id, int length) {
        this.key = new ByteArray(id, length);
    }

    public PeerID(PeerID id) {
        this.key = new ByteArray(id.getKey());
    }

    /**
     * The ByteArray is shared, not copied, so later changes to it are visible through this PeerID.
     */
    public PeerID(ByteArray id) {
        this.key = id;
    }

    /** Builds a new Peer-ID from a Host Identity Tag.
     * The bits following the tag's prefix are copied, shifted by half a byte; the remaining bytes are zero.
     *
     * @param hit the input HIT.
     * @param size the length of the new Peer-ID in bytes.
     */
    public PeerID(HostIdentityTag hit, int size) {
        byte[] tmpHit = hit.toBytes();
        byte[] rfcHit = new byte[size];
        int k = 0;
        byte tmpByte1, tmpByte2;

        // Reads HIT bytes 3 to 15, so the HIT must have at least 16 bytes. Each output byte joins
        // a 4-bit field of byte i with a 4-bit field of byte i+1.
        for (int i = 3; i < 15; i++) {
            tmpByte1 = BitUtils.getBitFieldByte(tmpHit[i], 0, 4);
            tmpByte2 = BitUtils.getBitFieldByte(tmpHit[i + 1], 4, 4);

            rfcHit[k] = BitUtils.setBitFieldByte(BitUtils.setBitFieldByte(0, 4, 4, tmpByte1), 0, 4, tmpByte2);
            k++;
        }

        // Output index 12 is written here, so size must be at least 13 or the array index goes out
        // of bounds.
        tmpByte1 = BitUtils.getBitFieldByte(tmpHit[15], 0, 4);
        rfcHit[k] = BitUtils.setBitFieldByte(BitUtils.setBitFieldByte(0, 4, 4, tmpByte1), 0, 4, 0);

        // Initializes the rest of the Peer-ID with 0s
        for (int i = k + 1; i < size; i++) {
            rfcHit[i] = 0;
        }

        this.key = new ByteArray(rfcHit, rfcHit.length);
    }

    public byte[] getBytes() {
        if (this.key == null) {
            return null;
        } else {
            return this.key.getBytes();
        }
    }

    public ByteArray getKey() {
        return key;
    }

    /**
     * This replaces the bytes inside the ByteArray, which may be shared with another PeerID built
     * by PeerID(ByteArray).
     */
    public void setBytes(byte[] keyIn) {
        this.key.setBytes(keyIn);
    }

    public int getBitLength() {
        return key.getLength();
    }


    @Override
    public String toString() {
        return key.toString();
    }

    public String toBitString() {
        return key.toSpacedHex();
    }

    public String toHexString() {
        return key.toShortHexString();
    }

    public String toOctalString() {
        return key.toHex();
    }

    public String toStringAt(int base) {
        return key.toStringOfBytes(base);
    }

    public String toStringWithBase(int count) {
        return key.toBitString(count);
    }


    public int getBitAt(int count) {
        return key.getBitAt(count);
    }


    /** PeerID (byte array) xor operator.
     *
     * @param b the other Peer-ID used in the xor operation.
     * @return a new PeerID object with the newly calculated xor value.
     */
    public PeerID xorWith(PeerID b) {
        byte[] xored = new byte[key.getLength()];
        int mask = 255;

        byte[] p1 = key.getBytes();
        for (int i = 0; i < key.getLength(); i++) {
            xored[i] = (byte) ((p1[i] & mask) ^ (b.getKey().getBytes()[i] & mask));
        }

        return new PeerID(xored, key.getLength());
    }

    public int compareTo(PeerID b) {
        return key.compareTo(b.getKey());
    }

    @Override
    public boolean equals(Object b) {
        // A null or non-PeerID argument returns false. hashCode uses the same
        // key that compareTo uses.
        if (b == null) {
            return false;
        }
        if (!(b instanceof PeerID)) {
            return false;
        }
        int result = this.compareTo((PeerID) b);
        if (result == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public int compareKeys(PeerID b) {
        return key.commonPrefixLength(b.getKey());
    }

    /** Increments peer ID by 1
     */
    public void increment() {
        key.increment();
    }

    public void advance(long count) {
        // Calls increment() count times. A zero or negative count leaves the ID unchanged.
        for (int i = 0; i < count; i++) {
            increment();
        }
    }

    public boolean isZero() {
        return key.isZero();
    }


    public int toInt() throws NumberFormatException {
        return key.getValueAsInt();
    }


    /** This method sums an integer to a Peer-ID.
     *
     * @param p the Peer-ID.
     * @param n The integer to be added to the Peer-ID.
     * @return A Peer-ID (in a PeerID object) which has the result of Peer-ID + n.
     */
    public static PeerID addInt(PeerID p, int n) {
        PeerID m = new PeerID(n, p.getBitLength());
        return add(p, m);
    }

    /** This method adds two Peer-IDs.
     *
     * @param p the first Peer-ID.
     * @param m the second Peer-ID.
     * @return a PeerID object which has the result of p + m.
     */
    public static PeerID add(PeerID p, PeerID m) {
        PeerID sum = new PeerID(measure(p, m).getNodeId());
        return sum;
    }


    /** This method adds an int to the current peer ID and returns it
     *
     * @param n The integer to be added to the current peer ID.
     * @return A peer ID
     */
    public PeerID plusInt(int n) {
        return addInt(this, n);
    }

    /** This method adds a Peer-ID to the current peer ID and returns it
     *
     * @param m The Peer-ID to be added to the current peer ID.
     * @return A PeerID object which has the result of this + m.
     */
    public PeerID plus(PeerID m) {
        return add(this, m);
    }


    /** Combines a Peer-ID with an integer through <code>measure()</code>.
     * The integer is placed in the last four bytes of a vector as long as the Peer-ID.
     *
     * @param p the Peer-ID.
     * @param n the integer.
     * @return the resulting Peer-ID.
     */
    public static PeerID minusInt(PeerID p, int n) {
        byte[] nodeIdBytes = BitUtils.toBytes(n);
        // The value returned by getBitLength() is used here as a byte count. It must be at least
        // 4, so the four bytes of n fit at the end.
        int startBit = p.getBitLength() - 4;
        byte[] vectorBytes = new byte[p.getBitLength()];
        vectorBytes[startBit] = nodeIdBytes[0];
        vectorBytes[startBit + 1] = nodeIdBytes[1];
        vectorBytes[startBit + 2] = nodeIdBytes[2];
        vectorBytes[startBit + 3] = nodeIdBytes[3];
        // This loop writes zeros to bytes that a new Java array already holds as zero.
        for (int i = startBit - 1; i >= 0; i--) {
            vectorBytes[i] = 0;
        }
        PeerID m = new PeerID(vectorBytes, vectorBytes.length);
        NodeEndpoint result = measure(p, m);
        return new PeerID(result.getNodeId());
    }


    public static NodeEndpoint measure(PeerID p, PeerID q) {
        MultiplyResult result = MathUtils.add(p.getKey(), q.getKey());
        NodeEndpoint node = new NodeEndpoint(result);
        return node;
    }


    /** Sets one bit of the buffer from a bit difference and returns the borrow for the next bit.
     *
     * @param borrow the bit difference:<br>
     * 	 0: the bit is cleared.<br>
     * 	 1: the bit is set.<br>
     *  -1: the bit is set and a borrow is produced.<br>
     *   Any other value is reported as an error.
     * @param value the given buffer of bytes.
     * @param pos the position in the given byte array that is being processed.
     * @param currentBit the index of the bit being processed in the current byte.
     * @return 1 if a borrow was produced, 0 otherwise.
     */
    private static int subtractBit(int borrow, byte[] value, int pos, int currentBit) {
        int newBorrow = 0;
        if (borrow == 0) {
            value[pos] = BitUtils.setBit(value[pos], currentBit, 0);
        } else if (borrow == 1) {
            value[pos] = BitUtils.setBit(value[pos], currentBit, 1);
        } else if (borrow == -1) {
            value[pos] = BitUtils.setBit(value[pos], currentBit, 1);
            newBorrow = 1;
        } else {
            throw new RuntimeException("PeerID.subtract( ): Subtraction of two bits produced an invalid value: " + borrow);
        }

        return newBorrow;
    }

    /** This method subtracts one Peer-ID from another.
     *
     * @param p the first Peer-ID.
     * @param q the second Peer-ID.
     * @return a PeerID object which has the result of p - q.
     */
    public static PeerID subtract(PeerID p, PeerID q) {
        ByteArray sub = MathUtils.subtract(p.getKey(), q.getKey());
        return new PeerID(sub);
    }



    public void normalize() {
        key.shiftLeftBitsCarry();
    }


    /** This method finds the distance between two PeerIDs on the ring.
     * If q is larger than p, the distance wraps around the largest Peer-ID.
     *
     * @param p the first Peer-ID.
     * @param q the second Peer-ID.
     * @return a PeerID object representing the distance.
     */
    public static PeerID distance(PeerID p, PeerID q) {
        PeerID dist;
        int comp = p.compareTo(q);

        // Only the values -1, 0 and 1 from compareTo are handled. Any other value throws.
        switch (comp) {
        case 1:
            Log.createDefault().dev("PeerID.distance( ): first argument is larger than the second one.");
            dist = subtract(p, q);
            break;
        case 0:
            Log.createDefault().dev("PeerID.distance( ): the two Peer-IDs are equal!");
            // Equal IDs give an all-zero distance of the same length.
            dist = new PeerID(new byte[p.getBitLength()]);
            break;
        case -1:
            Log.createDefault().dev("PeerID.distance( ): second argument is larger than the first one.");
            // An array filled with 0xFF is the largest ID of this length, which is the value used
            // for wrapping around the ring.
            byte[] piBytes = new byte[p.getBitLength()];
            for (int i = 0; i < p.getBitLength(); i++) {
                piBytes[i] = (byte) 255;
            }
            PeerID pi = new PeerID(piBytes);
            PeerID piMinusq = subtract(pi, q);
            NodeEndpoint result = measure(p, piMinusq);
            dist = new PeerID(result.getNodeId());
            dist.increment();
            break;
        default:
            throw new RuntimeException("PeerID.distance( ): An invalid return value from PeerID.compare( ): " + comp);
        }

        return dist;
    }

    /** Returns "true" if the key is within the starting and ending ranges, and "false" otherwise.
     * Note that it assumes that the start, end, and key, are all in a ring.
     *
     * @param start the start of the range.
     * @param end the end of the range.
     * @return whether this Peer-ID lies within the range.
     */
    public boolean isWithinRange(PeerID start, PeerID end) {

        PeerID key = this;
        int keyEndComp = end.compareTo(key);
        int endStartComp = end.compareTo(start);
        int startKeyComp = start.compareTo(key);

        // The three cases together accept the range (start, end]. Case 1 covers a range that does
        // not wrap. Cases 2 and 3 cover a range where end < start, with the key either at or below
        // end, or above start. When start equals end, the result is always false.
        if (keyEndComp >= 0 && endStartComp > 0 && startKeyComp < 0) {
            Log.createDefault().logMessage("PeerID.isWithinRange( ): case 1: end => key, end > start and start < key.", 6);
            return true;
        } else if (keyEndComp >= 0 && endStartComp < 0 && startKeyComp > 0) {
            Log.createDefault().logMessage("PeerID.isWithinRange( ): case 2: end => key, end < start and start > key.", 6);
            return true;
        } else if (keyEndComp <= 0 && endStartComp < 0 && startKeyComp < 0) {
            Log.createDefault().logMessage("PeerID.isWithinRange( ): case 3: end < key, end < start and start < key.", 6);
            return true;
        } else {
            return false;
        }
    }

    public HostIdentityTag toPacketData() {
        byte[] nodeBytes = key.getBytes();
        // The HIT is always 16 bytes long. The loop reads nodeBytes up to index 12, so the key
        // needs at least 13 bytes.
        byte[] packetBytes = new byte[16];

        // Sets the prefix in the first four bytes
        packetBytes[0] = (byte) 0x20;
        packetBytes[1] = (byte) 0x01;
        packetBytes[2] = (byte) 0x00;
        packetBytes[3] = (byte) 0x10;
        // A 4-bit field of the first node byte fills the half-byte of byte 3 left after the
        // prefix.
        byte value = BitUtils.getBitFieldByte(nodeBytes[0], 4, 4);
        packetBytes[3] = BitUtils.setBitFieldByte(packetBytes[3], 0, 4, value);

        // Copies node ID octets into hit, offsetting their bits by half a byte
        // since ORCHID prefix ends 4 bits into byte 3 of the address
        for (int i = 4; i < 16; i++) {
            byte third = BitUtils.getBitFieldByte(nodeBytes[i - 4], 0, 4);
            byte fourth = BitUtils.getBitFieldByte(nodeBytes[i - 3], 4, 4);
            value = BitUtils.setBitFieldByte(BitUtils.setBitFieldByte(0, 4, 4, third), 0, 4, fourth);
            packetBytes[i] = value;
        }

        return new HostIdentityTag(packetBytes);
    }

    public int getByteLength() {
        // The returned value comes from the key's leading unsigned short, not from the array
        // length.
        return key.getLeadingUnsignedShort();
    }

}
