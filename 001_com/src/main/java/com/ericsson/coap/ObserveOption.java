package com.ericsson.coap;

import com.ericsson.p2psip.util.BitUtils;

/**
 * Observe option holding an int value: in a request the lifetime of the observation in seconds,
 * in a notification its sequence number.
 */
public class ObserveOption extends CoapOption {
	private int value;
	
	
	public ObserveOption(byte[] value) {
		super(value);
		// The int is read from the first 4 bytes, so shorter values are rejected.
		if (value.length < 4) {
			throw new IllegalArgumentException("ObserveOption.<init>( ): invalid value length: " + value.length);
		}
		this.value = BitUtils.fromBytes4(value[0], value[1], value[2], value[3]);
	}
	
	
	@Override
	public String getName() {
		return OptionName.optionName(OptionName.OBSERVE);
	}
	
	
	@Override
	public byte getNumber() {
		return OptionName.OBSERVE;
	}
	
	
	public String toString() {
		String s = "";
		s += super.toString();	
		s += "Observe: " + value + "\n";
		return s;
	}
}
