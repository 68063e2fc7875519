/*
 * Proxy-Uri option carrying a URI string, converted to and from bytes with the platform default
 * charset.
 */
package com.ericsson.coap;

public class ProxyUriOption extends CoapOption {
	private String uri;
	
	
	public ProxyUriOption(String uri) {
		super(uri.getBytes());
		this.uri = uri;
	}

	
	public ProxyUriOption(byte[] b) {
		super(b);
		// Decodes every value byte as text.
		this.uri = new String(b);
	}
	
	
	@Override
	public String getName() {
		return OptionName.optionName(OptionName.PROXY_URI);
	}
	
	
	@Override
	public byte getNumber() {
		return OptionName.PROXY_URI;
	}
	
	public String toString() {
		String s = "";
		s += super.toString();		
		s += "Proxy-Uri: " + uri + "\n";
		return s;
	}
}
