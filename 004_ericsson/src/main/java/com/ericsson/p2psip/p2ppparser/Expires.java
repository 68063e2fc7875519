package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;

/**
 * Message element that is used to set the time that an certain action may be
 * performed.
 *
 */
public class Expires extends TlvObject {
	
	/**
	 * Time to live left in seconds.
	 */
	private int expiryTime;
	
	/**
	 * Protected constructor, the information about the attributs length must be
	 * set before data can be put.
	 */
	protected Expires(){
		super(0,(byte) 0,0);
	}
	
	/**
	 * Constructor to set the time to live left in seconds.
	 * 
	 * @param padding padding of this TLV object.
	 * @param expiryTime time to live left in seconds.
	 */
	public Expires(int padding, int expiryTime){
		// Type 6 with a fixed 4-byte value, the expiry time.
		super(padding,(byte) 6,4);
		this.expiryTime = expiryTime;
	}

	/**
	 * Decodes the expires time and copies it store it into attribute.
	 * 
	 * @param msg byte array to decode the expires seconds value, current
	 *        position after the TLV element header.
	 * @param padding padding
	 */
	public Expires(EncodedMsg msg, int padding){
		// Used after the TLV header has been read; consumes exactly 4 bytes.
		super(padding, (byte) 6, 4);
		expiryTime = msg.getNextInt();
	}

	public Expires(Expires other) {
		super(other);
		this.expiryTime = other.expiryTime;
	}

	@Override
	public byte[] getBytes(){	
		byte[] dataBytes = new byte[this.tlvSize()];
		int pos = 0;

		//Get TLV parameters
		byte[] commonStuff = super.getBytes();
		// The header takes 6 bytes, followed by the 4-byte big-endian expiry.
		System.arraycopy(commonStuff,0,dataBytes,0,6);
		pos+=6;

		//Add expiry time to TLV.
		commonStuff = BitOperations.splitIntToBytes(expiryTime);
		System.arraycopy(commonStuff,0,dataBytes,pos,4);
		pos+=4;

		return dataBytes;
	}
	/**
	 * @return the expiryTime
	 */
	public int getExpiryTime() {
		return expiryTime;
	}

	public String toString(){
		String s = new String("<Expires>\n");
		s = s.concat(super.toString());
		s = s.concat("  Expire time in seconds: " + expiryTime + "\n");
		s = s.concat("</Expires>\n");
		return s;
	}
}
