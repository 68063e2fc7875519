package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * The P2P-Options header represents the compatible set of configurations 
 * or options of the connecting peer.
 *    
 */
public class P2pOptions extends TlvObject {

    /** 1 bit, the R flag */
    private boolean rBit;
    /** 6 bits, determines the hash algorithm (<hash-algorithm>)
     *                   used to compute Resource-IDs and Node-IDs. */
    private byte hashAlgorithm;
    /** Specifies the hash algorithm (<hash-algorithm>) length */
    private short hashAlgLength;
    /** determines the Peer-to-Peer protocol (<p2p-algorithm>) for the overlay */
    private short p2pAlgorithm;
    /** indicates the length of the overlayID */
    private short overlayIDLen;
    /** identifier of the overlay */
    private byte[] overlayID;
    
    /**
     * The class constructor.
     */
    private P2pOptions() {
        super(0, (byte) 0, 0);
    }
    /**
     * The class constructor.
     */
    public P2pOptions(int AB, boolean rBit, int hashAlg, int hashAlgLen, int p2pAlg, int overlayIDLen, byte[] overlayID) {
        super(AB, P2ppConstants.P2P_OPTIONS, 0);
        // The declared length counts the 4-byte options word plus the overlay ID; the 6-byte TLV
        // header written by the superclass is not included. Example: a 20-byte overlay ID gives
        // objectLength 24.
        this.objectLength = (short)(4+overlayIDLen);
        this.rBit = rBit;
        this.hashAlgorithm = (byte) hashAlg;
        this.hashAlgLength = (short) hashAlgLen;
        this.p2pAlgorithm = (short) p2pAlg;
        this.overlayIDLen = (short) overlayIDLen;
        this.overlayID = new byte[overlayIDLen];
        // Copies only the first overlayIDLen bytes, so the array passed in must hold at least that
        // many or arraycopy throws; later changes to the caller's array do not reach this object.
        System.arraycopy(overlayID, 0, this.overlayID, 0, overlayIDLen);
    }


    /**
     * The copy constructor.
     */
    public P2pOptions(P2pOptions another) {
        super(another);
        this.rBit = another.rBit;
        this.hashAlgorithm = another.hashAlgorithm;
        this.hashAlgLength = another.hashAlgLength;
        this.p2pAlgorithm = another.p2pAlgorithm;
        this.overlayIDLen = another.overlayIDLen;
        // Sized from the source array rather than from overlayIDLen, so a copy keeps whatever
        // mismatch the setters left between the two.
        this.overlayID = new byte[another.overlayID.length];
        System.arraycopy(another.overlayID, 0, this.overlayID, 0, another.overlayID.length);
    }
    /** Return the object converted to bytes */
    public byte[] getBytes() {
        byte[] b = new byte[this.tlvSize()];
        byte[] superBytes = super.getBytes();
        int index = 0;
        // The first 6 bytes of the superclass encoding are the TLV header; everything after it is
        // laid out here.
        System.arraycopy(superBytes, 0, b, 0, 6);
        index += 6;
        int row = 0;
        // Packs the 32-bit options word, with offsets counted by BitOperations: overlay ID length,
        // P2P algorithm and hash length take 8 bits each, the hash algorithm 6 bits, then one bit
        // forced to 0 and the R flag. Values wider than their field are cut to that width by the
        // packing.
        row = BitOperations.setBitsInInt(row, 0, 8, this.overlayIDLen);
        row = BitOperations.setBitsInInt(row, 8, 8, this.p2pAlgorithm);
        row = BitOperations.setBitsInInt(row, 16, 8, this.hashAlgLength);
        row = BitOperations.setBitsInInt(row, 24, 6, this.hashAlgorithm);
        row = BitOperations.setBitInInt(row, 30, 0);
        row = BitOperations.setBitInInt(row, 31, this.rBit);
        byte[] bytes = BitOperations.splitIntToBytes(row);
        System.arraycopy(bytes, 0, b, index, 4);
        index += 4;

        
        // Writes overlayIDLen bytes, so overlayIDLen, the overlayID array and the size from
        // tlvSize() must agree, or this copy throws or leaves trailing zero bytes.
        System.arraycopy(this.overlayID, 0, b, index, this.overlayIDLen);
        index += this.overlayIDLen;
        return b;
        
    }
    
    /**
     * Return the object in a string form.
     */
    public String toString() {
        String contents = new String("");
        contents += "<P2P-Options>\n";
        contents += super.toString();
        contents += "  R-bit: " + this.rBit + "\n";
        contents += "  Algorithm: " + this.hashAlgorithm + " (" + P2ppUtils.hashAlgorithmToString(this.hashAlgorithm)+ ")\n";
        contents += "  Algorithm-Len: " + this.hashAlgLength + "\n";
        contents += "  P2P-Algorithm: " + this.p2pAlgorithm + " (" + P2ppUtils.p2pAlgorithmToString(this.p2pAlgorithm) +")\n";
        contents += "  OverlayID-Len: " + this.overlayIDLen + "\n";
        contents += "  OverlayID: ";
        // Prints each byte as a signed decimal with no separator between bytes.
        for (int i = 0; i < this.overlayIDLen; i++) {
            contents += this.overlayID[i];
        }
        contents += "\n";
        contents += "</P2P-Options>\n";
        return contents;
    }
    /**
     * @return Returns the hash_alg.
     */
    public byte getHashAlgorithm() {
        return hashAlgorithm;
    }
    /**
     * @param hash_alg The hash_alg to set.
     */
    public void setHashAlgorithm(byte hash_alg) {
        this.hashAlgorithm = hash_alg;
    }
    /**
     * @return Returns the hashAlgLength.
     */
    public short getHashAlgLength() {
        return hashAlgLength;
    }
    /**
     * @param hashAlgLength The hashAlgLength to set.
     */
    public void setHashAlgLength(short hashAlgLength) {
        this.hashAlgLength = hashAlgLength;
    }

    /**
     * @return Returns the algorithm.
     */
    public short getP2pAlgorithm() {
        return p2pAlgorithm;
    }
    /**
     * @param algorithm The algorithm to set.
     */
    public void setP2pAlgorithm(short algorithm) {
        this.p2pAlgorithm = algorithm;
    }
    /**
     * @return Returns the overlayIDLen.
     */
    public short getOverlayIDLen() {
        return overlayIDLen;
    }
    /**
     * @param overlayIDLen The overlayIDLen to set.
     */
    public void setOverlayIDLen(short overlayIDLen) {
        this.overlayIDLen = overlayIDLen;
    }
    /**
     * @return Returns the overlayID.
     */
    public byte[] getOverlayID() {
        // Returns the internal array itself, so a change made by the caller alters what getBytes()
        // writes.
        return overlayID;
    }
    /**
     * @param overlayID The overlayID to set.
     */
    public void setOverlayID(byte[] overlayID) {
        // Keeps the given array without copying and leaves overlayIDLen as it was; set both
        // together so that encoding stays consistent.
        this.overlayID = overlayID;
    }

}
