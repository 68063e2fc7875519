/*
 * TLV element describing overlay options: hash algorithm, its length, the P2P algorithm and an
 * overlay ID. The public constructor copies overlayIdLen bytes of the ID and sets the body length
 * to 4 plus that count. getBytes packs the numeric fields into one 32-bit word after the six-byte
 * header and then appends the ID. The setters change fields without touching the length, so
 * changing the ID or its length after construction can put getBytes out of step with the buffer
 * size.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.P2ppUtils;

public class P2POptions extends TlvObject
{
	//
	// Encoded as the TLV header, one word holding the R bit (bit 31),
	// a zero bit (bit 30), Algorithm (6 bits from bit 24), Algorithm-Len
	// (8 bits from bit 16), P2P-Algorithm (8 bits from bit 8) and
	// OverlayID-Len (8 bits from bit 0), followed by the Overlay-ID.
	//

	private boolean rBit;
	private byte algorithm;          // 6 bits
	private short algorithmLen;      // 8 bits
	private short p2pAlgorithm;      // 8 bits
	private short overlayIdLen;      // 8 bits
	private byte[] overlayId;

	private P2POptions()
	{
		super(0, (byte)0, 0);
	}

	public P2POptions(int version, boolean id, int algorithm,
			int algorithmLen, int p2pAlgorithm, int overlayIdLen,
			byte[] overlayId) {
		super(version, P2ppConstants.P2P_OPTIONS, 0);
		// Four bytes for the packed word plus the ID, so a 20-byte ID gives 24; the given array
		// must hold at least overlayIdLen bytes, and any extra bytes are ignored.
		length = (short)(4 + overlayIdLen);
		this.rBit = id;
		this.algorithm = (byte)algorithm;
		this.algorithmLen = (short)algorithmLen;
		this.p2pAlgorithm = (short)p2pAlgorithm;
		this.overlayIdLen = (short)overlayIdLen;
		this.overlayId = new byte[overlayIdLen];
		System.arraycopy(overlayId, 0, this.overlayId, 0, overlayIdLen);
	}

	public P2POptions(P2POptions p2pOptions)
	{
		super(p2pOptions);
		this.rBit = p2pOptions.rBit;
		this.algorithm = p2pOptions.algorithm;
		this.algorithmLen = p2pOptions.algorithmLen;
		this.p2pAlgorithm = p2pOptions.p2pAlgorithm;
		this.overlayIdLen = p2pOptions.overlayIdLen;

		// Copies the whole source array rather than overlayIdLen bytes, so the copy's array and
		// its overlayIdLen agree only if they agreed in the source.
		this.overlayId = new byte[p2pOptions.overlayId.length];
		System.arraycopy(p2pOptions.overlayId, 0, this.overlayId, 0, p2pOptions.overlayId.length);
	}

	public byte[] getBytes()
	{		
		byte[] result = new byte[this.getTotalLength()];
		byte[] temp = super.getBytes();
		int pos = 0;

		System.arraycopy(temp, 0, result, 0, 6);
		pos += 6;

		int bits = 0;

		// Overlay ID len
		bits = BitUtils.setBitField(bits, 0, 8, overlayIdLen);

		// P2P Algorithm
		bits = BitUtils.setBitField(bits, 8, 8, p2pAlgorithm);

		// Algorithm length
		bits = BitUtils.setBitField(bits, 16, 8, algorithmLen);

		// Algorithm
		bits = BitUtils.setBitField(bits, 24, 6, algorithm);

		// Bit 30 is cleared explicitly, since the layout keeps it zero.
		bits = BitUtils.setBit(bits, 30, 0);

		// R-Bit
		bits = BitUtils.setBit(bits, 31, rBit);

		temp = BitUtils.toBytes(bits);
		System.arraycopy(temp, 0, result, pos, 4);
		pos += 4;

		// Overlay ID
		System.arraycopy(overlayId, 0, result, pos, overlayIdLen);
		pos += overlayIdLen;

		return result;	
	}

	public String toString()
	{		
		String result = new String();

		result += "<P2P-Options>\n";
		result += super.toString();
		result += "  " + "R-bit: " + rBit + "\n";
		result += "  " + "Algorithm: " + algorithm + " (" + P2ppUtils.hashAlgorithmToString(algorithm) + ")\n";
		result += "  " + "Algorithm-Len: " + algorithmLen + "\n";
		result += "  " + "P2P-Algorithm: " + p2pAlgorithm + " (" + P2ppUtils.p2pAlgorithmToString(p2pAlgorithm) + ")\n";
		result += "  " + "OverlayID-Len: " + overlayIdLen + "\n";
		result += "  " + "OverlayID: ";

		// Bytes print as signed decimals with no separator, so the output cannot be split back
		// into bytes.
		for(int i = 0; i < overlayIdLen; i++) {
			result += overlayId[i];
		}

		result += "\n";
		result += "</P2P-Options>\n";

		return result;
	}

	public byte getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(byte algorithm)
	{
		this.algorithm = algorithm;
	}

	public short getAlgorithmLen()
	{
		return algorithmLen;
	}

	public void setAlgorithmLen(short algorithmLen)
	{
		this.algorithmLen = algorithmLen;
	}

	public short getP2pAlgorithm()
	{
		return p2pAlgorithm;
	}

	public void setP2pAlgorithm(short p2pAlgorithm)
	{
		this.p2pAlgorithm = p2pAlgorithm;
	}

	public short getOverlayIdLen()
	{
		return overlayIdLen;
	}

	public void setOverlayIdLen(short overlayIdLen)
	{
		this.overlayIdLen = overlayIdLen;
	}

	public byte[] getOverlayId()
	{
		return overlayId;
	}

	public void setOverlayId(byte[] overlayId)
	{
		this.overlayId = overlayId;
	}
}
