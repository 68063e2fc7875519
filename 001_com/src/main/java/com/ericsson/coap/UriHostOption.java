/*
 * Uri-Host option carrying a host name, converted to and from bytes with the platform default
 * charset.
 */
package com.ericsson.coap;

public class UriHostOption extends CoapOption {
	private String host;
	
	
	public UriHostOption(String host) {
		super(host.getBytes());
		this.host = host;
	}

	
	public UriHostOption(byte[] b) {
		super(b);
		this.host = new String(b);
	}
	
	
	@Override
	public String getName() {
		return OptionName.optionName(OptionName.URI_HOST);
	}
	
	
	@Override
	public byte getNumber() {
		return OptionName.URI_HOST;
	}
	
	
	/**
	 * Returns the host text as given, or as decoded from the parsed bytes.
	 */
	public String getHost() {
		return this.host;
	}
	
	
	public String toString() {
		String s = "";
		s += super.toString();		
		s += "Uri-Host: " + host + "\n";
		return s;
	}
}
