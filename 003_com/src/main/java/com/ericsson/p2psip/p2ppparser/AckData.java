/*
 * Models an Ack-Data TLV whose 4-byte body holds one request-or-response flag byte followed by
 * three zero bytes. getBytes places that body after the first 6 bytes produced by the TlvObject
 * base, and toString shows the flag both as a number and as a word.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;

/**
 * This class implements the Ack-Data type TLV object specified in P2PP
 * specification.
 * 
 */
public class AckData extends TlvObject{

	public static final byte REQUEST = 0;
	public static final byte RESPONSE = 1;
	
	private byte reqOrResp;

	public AckData(int AB, byte reqOrResp){
		super(AB, P2ppConstants.ACK_DATA, 4);
		
		this.reqOrResp = reqOrResp;
	}

	public AckData(AckData another) {
		super(another);
		
		reqOrResp = another.reqOrResp;
	}

	@Override
	public byte[] getBytes( ) {
		int index = 0;
		// The writes below reach index 9 (6 header bytes plus 4 body bytes), so tlvSize() must
		// give at least 10 for the body length of 4 passed to super.
		byte [] b = new byte[tlvSize()];
		byte [] bytes = null;

		bytes = super.getBytes();
		System.arraycopy(bytes, 0, b, index, 6);
		index += 6;
		// The flag is written as given, so values other than REQUEST or RESPONSE are serialized
		// unchanged.
		b[index] = reqOrResp;
		index++;
		b[index] = 0;   // empty
		index++;
		b[index] = 0;   // empty
		index++;
		b[index] = 0;   // empty
		
		return b;
	}

	public byte getReqOrResp() { return reqOrResp; }
	public String getReqOrRespAsString() {
		// Any flag other than 0 or 1 falls through to "unknown", for example 5 yields "unknown".
		String result = "unknown";
		if (reqOrResp == REQUEST) {
			result = "request";
		}
		else if (reqOrResp == RESPONSE) {
			result = "response";
		}
		return result;
	}

	@Override
	public String toString() {
		String contents = new String( "<AckData>\n" );
		contents += super.toString();
		contents += "  Req or resp: " + reqOrResp + " (" + getReqOrRespAsString() + ")\n";
		contents += "</AckData>\n";
		return contents;
	}
}
