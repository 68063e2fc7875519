/*
 * Uri-Port option whose port is an int, kept both as bytes for the wire and as a number for
 * display.
 */
package com.ericsson.coap;

import com.ericsson.p2psip.util.BitUtils;

public class UriPortOption extends CoapOption {
	private int port;
	
	
	public UriPortOption(int port) {
		super(BitUtils.toBytes(port));
		this.port = port;
	}

	
	public UriPortOption(byte[] value) {
		super(value);
		// A parsed value must hold at least four bytes; the port comes from the first four via
		// fromBytes4.
		if (value.length < 4) {
			throw new IllegalArgumentException("UriPortOption.<init>( ): invalid value length: " + value.length);
		}
		this.port = BitUtils.fromBytes4(value[0], value[1], value[2], value[3]);
	}
	
	
	@Override
	public String getName() {
		return OptionName.optionName(OptionName.URI_PORT);
	}
	
	
	@Override
	public byte getNumber() {
		return OptionName.URI_PORT;
	}
	
	
	public String toString() {
		String s = "";
		s += super.toString();	
		s += "Uri-Port: " + port + "\n";
		return s;
	}
}
