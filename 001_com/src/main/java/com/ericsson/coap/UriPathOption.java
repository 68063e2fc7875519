/*
 * Uri-Path option carrying one path segment as text, converted to and from bytes with the platform
 * default charset.
 */
package com.ericsson.coap;

public class UriPathOption extends CoapOption {
	private String path;
	
	
	public UriPathOption(String path) {
		super(path.getBytes());
		this.path = path;
	}

	
	public UriPathOption(byte[] b) {
		super(b);
		// Decodes every value byte as text.
		this.path = new String(b);
	}
	
	
	@Override
	public String getName() {
		return OptionName.optionName(OptionName.URI_PATH);
	}
	
	
	@Override
	public byte getNumber() {
		return OptionName.URI_PATH;
	}
	
	
	public String toString() {
		String s = "";
		s += super.toString();		
		s += "Uri-Path: " + path + "\n";
		return s;
	}
}
