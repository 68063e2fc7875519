package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.ProtocolConstants;
import com.ericsson.p2psip.util.BitUtils;

/**
 * Implements the Request-Options TLV object.
 */

public class RequestOptions extends TlvObject implements ProtocolConstants {

    boolean iBit = false;
    boolean pBit = false;
    boolean rBit = false;
    boolean nBit = false;
    boolean eBit = false;
    boolean aBit = false;
    boolean sBit = false;

    /**
     * Payload is one 32-bit word holding the option flags.
     */
    private static final int LENGTH = 4;

    private RequestOptions(){
	super(0, (byte)0, 0);
    }

/**
 * Copy constructor.
 * Creates an identical copy of the given value. 
 * <p>
 * @param d value to be copied.
 */
    public RequestOptions(RequestOptions d){
        super(d);
    
        this.iBit = d.iBit;
        this.pBit = d.pBit;
        this.rBit = d.rBit;
        this.nBit = d.nBit;
        this.eBit = d.eBit;
        this.aBit = d.aBit;
        this.sBit = d.sBit;
    }

/**
 * Constructor.
 * <p>
 * @param access The access value of this TLV, bypass this value to the parent.
 */
    public RequestOptions(int access, 
			  boolean iBit,
			  boolean pBit,
			  boolean rBit, 
			  boolean nBit,
			  boolean eBit,
			  boolean aBit,
			  boolean sBit){
	// Type 7 with a fixed 4-byte payload.
	super(access, P2ppConstants.REQUEST_OPTIONS, LENGTH);

	this.iBit = iBit;
	this.pBit = pBit;
	this.rBit = rBit;
	this.nBit = nBit;
	this.eBit = eBit;
	this.aBit = aBit;
	this.sBit = sBit;
    }


    public byte []getBytes(){

	// The seven flags leave bits 0..24 of the word zero.
	byte []bytes = new byte[getTotalLength()];
	byte []tlv = super.getBytes();
	System.arraycopy(tlv, 0, bytes, 0, 6);
	int pos = 6;

	// Option flags occupy bits 25..31 of the 32-bit value
	int opt = BitUtils.setBit(0, 25, sBit);
	opt = BitUtils.setBit(opt, 26, aBit);
	opt = BitUtils.setBit(opt, 27, eBit);
	opt = BitUtils.setBit(opt, 28, nBit);
	opt = BitUtils.setBit(opt, 29, rBit);
	opt = BitUtils.setBit(opt, 30, pBit);
	opt = BitUtils.setBit(opt, 31, iBit);

	System.arraycopy(BitUtils.toBytes(opt), 0, bytes, pos, 4);
	pos += 4;

	return bytes;
    }

    public String toString(){

	String str = new String("<Request-Options>\n");
	str += super.toString();
	str += "  I-bit: "+ iBit + "\n";
	str += "  P-bit: "+ pBit + "\n";
	str += "  R-bit: "+ rBit + "\n";
	str += "  N-bit: "+ nBit + "\n";
	str += "  E-bit: "+ eBit + "\n";
	str += "  A-bit: "+ aBit + "\n";
	str += "  S-bit: "+ sBit + "\n";
	str += "</Request-Options>\n";

	return str;
    }

}
