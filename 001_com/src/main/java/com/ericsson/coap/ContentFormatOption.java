/*
 * Content-Type option whose value is an int, kept both as bytes for the wire and as the number for
 * display.
 */
package com.ericsson.coap;

import com.ericsson.p2psip.util.BitUtils;

public class ContentFormatOption extends CoapOption {
	private int value;
	
	public ContentFormatOption(int value) {
		super(BitUtils.toBytes(value));
		this.value = value;
	}

	public ContentFormatOption(byte[] value) {
		super(value);
		// A parsed value needs at least four bytes, and the number comes from the first four via
		// fromBytes4; the base constructor has already copied all of them.
		if (value.length < 4) {
			throw new IllegalArgumentException("ContentFormatOption.<init>( ): invalid value length: " + value.length);
		}
		this.value = BitUtils.fromBytes4(value[0], value[1], value[2], value[3]);
	}
	
	@Override
	public String getName() {
		return OptionName.optionName(OptionName.CONTENT_TYPE);
	}
	
	@Override
	public byte getNumber() {
		return OptionName.CONTENT_TYPE;
	}
	
	public String toString() {
		String s = "";
		
		s += super.toString();
		s += "Content-Type: " + value + "(" + ContentType.typeName(value) + ")\n";
		
		return s;
	}

}
