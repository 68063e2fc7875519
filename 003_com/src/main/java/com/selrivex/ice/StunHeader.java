package com.selrivex.ice;

/**
 * STUN header fields.
 * 
 *  0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *|0 0|     STUN Message Type     |         Message Length        |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *|                         Magic Cookie                          |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *|                     Transaction ID (96 bits)                  |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * 
 * The STUN Message Type interleaves the method bits with the two class bits.
 */
public class StunHeader
{
	private static final byte START_OF_TRANSACTION_ID 	= 8;
	private short type; 	//Combined message type (method and class bits)
	private short method; //Of width m bits.
	private byte sClass; 	//STUN message class, of width c bits.
	private short length;	 	//Message length
	private byte[] transactionID; //96 bits
	
	/**
	 * Outgoing Header
	 * @param method
	 * @param sClass
	 * @param transactionID
	 */
	protected StunHeader(short method, byte sClass, byte[] transactionID)
	{
		this.method = method;
		this.sClass = sClass;
		// Class bit 1 moves to type bit 8 and class bit 0 to type bit 4, so sClass 1 gives 0x0010
		// and sClass 2 gives 0x0100.
		short sClass_temp = (short) (((sClass & 0x02) << 7) | ((sClass & 0x01) << 4));
		// Method bits 0-3 stay in place, bits 4-6 move up one and bits 7-11 move up two, leaving
		// gaps for the class bits; method 1 with sClass 1 gives type 0x0011.
		short method_temp = (short) (((method & 0x000F80) << 2) | (((method & 0x000070) << 1) | (method & 0x00000F)));
		this.type = (short) (sClass_temp | method_temp);
		// The ID is copied, so later changes to the caller's array do not alter this header.
		this.transactionID = new byte[transactionID.length];
		System.arraycopy(transactionID, 0, this.transactionID, 0, transactionID.length);
	}
	
	/**
	 * Incoming Header
	 */
	protected StunHeader(byte[] data)
	{
		// A header needs 20 bytes: 8 before the transaction ID plus its 12.
		if (data == null || data.length < START_OF_TRANSACTION_ID + 12)
			throw new IllegalArgumentException("STUN header too short");
		transactionID = new byte[12];
		// This undoes the interleaving done for outgoing headers, skipping type bits 4 and 8,
		// which hold the class.
		method = (short) (((data[0]&0x3E)<<6)|(((data[1]&0xE0)>>1) | (data[1]&0x0F)));
		
		sClass = (byte) ((((data[0]&0x01)<<1) | ((data[1]&0x10)>>4))&0xFF);
		
		// The low byte is masked so its sign bit does not spread into the high byte.
		length = (short) (((short)data[2]<<8)|((short)data[3]&0xFF));

		System.arraycopy(data, START_OF_TRANSACTION_ID, transactionID, 0, 12);
	}
	
	/**
	 * Sets the message length.
	 */
	protected void setLength(short length)
	{
		this.length = length;
	}
	protected short getType()
	{
		return type;
	}
	protected short getMethod()
	{
		return method;
	}
	protected byte getStunClass()
	{
		return sClass;
	}
	protected short getLength()
	{
		return length;
	}
	protected byte[] getTransactionID()
	{
		return transactionID;
	}
	protected byte[] getMagicCookie()
	{
		return StunMessage.MAGIC_COOKIE;
	}
}
