/*
 * Holds and encodes the P2P-options element, a TLV object of type 1 that gives the hash algorithm,
 * hash length, overlay algorithm and overlay ID. The body is one packed 4-byte word followed by
 * overlayIDLen bytes of overlay ID, so objectLength is 4 + overlayIDLen. The public and copy
 * constructors each take their own copy of the overlay ID, while setOverlayID stores the given
 * array directly.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.P2ppUtils;

public class P2pOptions extends TlvObject {

	private boolean rBit;
	private byte hashAlgorithm;
	private short hashAlgLength;
	private short p2pAlgorithm;
	private short overlayIDLen;
	private byte[] overlayID;

	/**
	 * Private constructor, the information about the attributs length must be
	 * set before data can be put.
	 */
	private P2pOptions() {
		super(0, (byte) 0, 0);
	}

	/**
	 * This constructor sets the desired parameters to the given values.
	 */
	public P2pOptions(int padding, boolean rBit, int hashAlgorithm,
			int hashAlgLength, int p2pAlgorithm, int overlayIDLen,
			byte[] overlayID) {
		super(padding, (byte) 1, 0);

		// For an 8-byte overlay ID this gives 12.
		objectLength = (short) (4 + overlayIDLen);

		this.rBit = rBit;
		this.hashAlgorithm = (byte) hashAlgorithm;
		this.hashAlgLength = (short) hashAlgLength;
		this.p2pAlgorithm = (short) p2pAlgorithm;
		this.overlayIDLen = (short) overlayIDLen;
		this.overlayID = new byte[overlayIDLen];
		// overlayID must hold at least overlayIDLen bytes, and only that many are copied.
		System.arraycopy(overlayID, 0, this.overlayID, 0, overlayIDLen);
	}

	/**
	 * Copy Constructor
	 * 
	 * @param original
	 *            the original P2pOptions
	 */
	public P2pOptions(P2pOptions original) {
		super(original);

		this.rBit = original.rBit;
		this.hashAlgorithm = original.hashAlgorithm;
		this.hashAlgLength = original.hashAlgLength;
		this.p2pAlgorithm = original.p2pAlgorithm;
		this.overlayIDLen = original.overlayIDLen;
		this.overlayID = new byte[original.overlayID.length];
		System.arraycopy(original.overlayID, 0, this.overlayID, 0,
				original.overlayID.length);
	}

	@Override
	public byte[] getBytes() {
		byte[] b = new byte[this.tlvSize()];
		int pos = 0;

		byte[] tlvPart = super.getBytes();
		System.arraycopy(tlvPart, 0, b, pos, 6);
		pos += 6;

		int toByte = 0;
		// Packs the word from bit 0 upward: overlayIDLen, p2pAlgorithm and hashAlgLength take 8
		// bits each, hashAlgorithm takes 6 bits at 24, bit 30 is cleared and rBit sits in bit 31.
		toByte = BitOperations.setBitsInInt(toByte, 0, 8, overlayIDLen);
		toByte = BitOperations.setBitsInInt(toByte, 8, 8, p2pAlgorithm);
		toByte = BitOperations.setBitsInInt(toByte, 16, 8, hashAlgLength);
		toByte = BitOperations.setBitsInInt(toByte, 24, 6, hashAlgorithm);
		toByte = BitOperations.setBitInInt(toByte, 30, false);
		toByte = BitOperations.setBitInInt(toByte, 31, rBit);

		tlvPart = BitOperations.splitIntToBytes(toByte);
		System.arraycopy(tlvPart, 0, b, pos, 4);
		pos += 4;

		// objectLength is fixed at construction, so an overlayIDLen or overlayID set later must
		// keep the same length for this copy to fit the buffer.
		System.arraycopy(overlayID, 0, b, pos, overlayIDLen);
		pos += overlayIDLen;

		return b;
	}

	@Override
	public String toString() {
		String s = new String("");
		s = s.concat("<P2P-Options>\n");
		s = s.concat(super.toString());
		s = s.concat("  R-bit: " + rBit + "\n");

		s = s.concat("  Algorithm: " + hashAlgorithm + " ("
				+ P2ppUtils.hashAlgorithmToString(hashAlgorithm) + ")\n");
		s = s.concat("  Algorithm-Len: " + hashAlgLength + "\n");

		s = s.concat("  P2P-Algorithm: " + p2pAlgorithm + " ("
				+ P2ppUtils.p2pAlgorithmToString(p2pAlgorithm) + ")\n");

		s = s.concat("  OverlayID-Len: " + overlayIDLen + "\n");
		s = s.concat("  OverlayID: ");
		// Bytes are printed as signed decimal numbers with no separator between them.
		for (int i = 0; i < overlayIDLen; i++) {
			s = s.concat(overlayID[i] + "");
		}
		s = s.concat("\n");
		s = s.concat("</P2P-Options>\n");
		return s;
	}

	public byte getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(byte hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public short getHashAlgLength() {
		return hashAlgLength;
	}

	public void setHashAlgLength(short hashAlgLength) {
		this.hashAlgLength = hashAlgLength;
	}

	public short getP2pAlgorithm() {
		return p2pAlgorithm;
	}

	public void setP2pAlgorithm(short p2pAlgorithm) {
		this.p2pAlgorithm = p2pAlgorithm;
	}

	public short getOverlayIDLen() {
		return overlayIDLen;
	}

	public void setOverlayIDLen(short overlayIDLen) {
		this.overlayIDLen = overlayIDLen;
	}

	public byte[] getOverlayID() {
		return overlayID;
	}

	public void setOverlayID(byte[] overlayID) {
		this.overlayID = overlayID;
	}

}
