package com.selrivex.ice;

/**
<p><b>An class for parsing STUN attributes. It is used by the StunMessage class. It
is not needed externally.
 *
  @see StunMessage

 */
public class StunAttribute{

	private byte[] value;
	private byte[] attribute;
	private short type;
	private short length;
	// Length of attribute including padding
	private short attributeLength;

	/**
	 * Used by StunMessages to parse incoming datagrams. Extracts STUN attribute value from datagram.
	 *
	 * @param bytes datagram.
	 * @param offset where attribute begins in datagram.
	 * @param type of attribute.
	 * @param length of attribute.
	 */
	protected StunAttribute(byte[] bytes, int offset, short type, short length){
		// Written as offset > bytes.length - length so the bound check cannot overflow, unlike
		// offset + length. It rejects attributes that run past the received bytes.
		if(bytes == null || length < 0 || offset < 0 || offset > bytes.length - length){
			throw new IllegalArgumentException("STUN attribute exceeds message bounds");
		}
		this.type = type;
		this.length = length;
		// Copies the value bytes, so later changes to the datagram buffer do not affect this
		// attribute. This constructor leaves attribute and attributeLength unset.
		this.value = new byte[length];
		System.arraycopy(bytes, offset, this.value, 0, length);
	}
	
	/**
	 * Used by StunMessages to create STUN attribute which is added to StunMessage.
	 *
	 * @param type of attribute.
	 * @param value byte array representing attribute value.
	 */
	protected StunAttribute(short type, byte[] value){
		byte padding;
		this.type = type;
		this.value = value;
		length = (short)value.length;
		// Determine the size of padding
		if(length % 4 == 0) padding = 0;
		else padding = (byte)(4-(length % 4));
		// Total length of attribute
		attributeLength = (short)(length + 4 + padding);
		// The padding bytes stay zero because a new Java array starts zeroed. Type and length go
		// in big-endian order ahead of the value.
		this.attribute = new byte[attributeLength];
		this.attribute[0] = (byte)((type >> 8) & 0xff);
		this.attribute[1] = (byte)(type & 0xff);
		this.attribute[2] = (byte)((length >> 8) & 0xff);
		this.attribute[3] = (byte)(length & 0xff);
		System.arraycopy(value, 0, attribute, 4, length);
	}

	/**
	 * Gets type of attribute
	 *
	 * @return type of attribute
	 */
	protected short getType(){
		return this.type;
	}

	/**
	 * Gets length of attribute
	 *
	 * @return length of attribute
	 */
	protected short getLength(){
		return this.length;
	}

	/**
	 * Gets value of attribute
	 *
	 * @return value of attribute
	 */
	protected byte[] getValue(){
		return this.value;
	}

	/**
	 * Gets byte representation of attribute
	 *
	 * @return byte representation of attribute
	 */
	protected byte[] getAttribute(){
		return this.attribute;
	}

	/**
	 * Gets total length of attribute including padding
	 *
	 * @return total length of attribute including padding
	 */
	protected short getAttributeLength(){
		return this.attributeLength;
	}
}
