/*
 * Uri-Query option carrying query text, converted to and from bytes with the platform default
 * charset.
 */
package com.ericsson.coap;

public class UriQueryOption extends CoapOption {
	private String query;
	
	
	public UriQueryOption(String query) {
		super(query.getBytes());
		this.query = query;
	}

	
	public UriQueryOption(byte[] b) {
		super(b);
		// Decodes every value byte as text.
		this.query = new String(b);
	}
	
	
	@Override
	public String getName() {
		return OptionName.optionName(OptionName.URI_QUERY);
	}
	
	
	@Override
	public byte getNumber() {
		return OptionName.URI_QUERY;
	}
	
	
	public String toString() {
		String s = "";
		s += super.toString();		
		s += "Uri-Query: " + query + "\n";
		return s;
	}
}
