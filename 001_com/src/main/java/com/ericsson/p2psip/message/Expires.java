/*
 * TLV element that carries one 4-byte expire time in seconds, either built from a value or decoded
 * from a ByteReader, and written back out by getBytes.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitUtils;

public class Expires extends TlvObject
{
	// 
	// Encoded as the TLV header followed by the expire time in
	// seconds (4 bytes).
	// 

	private int expireTime;

	/**
	 * Leaves the type and version at zero and expireTime at 0.
	 */
	protected Expires()
	{
		super(0, (byte)0, 0);
	}

	public Expires(int version, int expireTime)
	{
		super(version, P2ppConstants.EXPIRES, 4);
		this.expireTime = expireTime;
	}

	/**
	 * The reader must already be positioned past the TLV header, because this reads only the
	 * 4-byte value.
	 */
	public Expires(ByteReader reader, int version)
	{
		super(version, P2ppConstants.EXPIRES, 4);
		expireTime = reader.readInt32();
	}

	public Expires(Expires expires)
	{
		super(expires);
		this.expireTime = expires.expireTime;
	}

	public byte[] getBytes()
	{		
		byte[] result = new byte[getTotalLength()];
		byte[] temp = null;
		int pos = 0;

		temp = super.getBytes();
		System.arraycopy(temp, 0, result, 0, 6);
		pos += 6;

		temp = BitUtils.toBytes(expireTime);
		System.arraycopy(temp, 0, result, pos, 4);
		pos += 4;

		return result;
	}

	public int getExpireTime()
	{
		return expireTime;
	}

	public String toString()
	{
		String result = new String();

		result += "<Expires>\n";
		result += super.toString();
		result += "  " + "Expire time in seconds: " + expireTime + "\n";
		result += "</Expires>\n";

		return result;
	}
}
