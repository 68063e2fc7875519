/*
 * Byte constants for option numbers and a lookup from number to display name; these names also
 * serve as the keys of CoapMessage's option table through each subclass's getName.
 */
package com.ericsson.coap;

public abstract class OptionName {
	/**
	 * Kept as byte so they can be case labels in CoapOption.parse, which switches on a byte, and
	 * can be returned directly from getNumber.
	 */
	public static final byte CONTENT_TYPE = 1;
	public static final byte MAX_AGE = 2;
	public static final byte PROXY_URI = 3;
	public static final byte ETAG = 4;
	public static final byte URI_HOST = 5;
	public static final byte LOCATION_PATH = 6;
	public static final byte URI_PORT = 7;
	public static final byte URI_PATH = 9;
	public static final byte OBSERVE = 10;
	public static final byte TOKEN = 11;
	public static final byte URI_QUERY = 15;

	public static String optionName(byte name) {
		String optName="" ;
		switch (name) {
			case CONTENT_TYPE : {
				optName = "Content-Type";
				break;
			}
			
			case MAX_AGE : {
				optName = "Max-Age";
				break;
			}
	
			case PROXY_URI : {
				optName = "Proxy-Uri";
				break;
			}
			
			case ETAG : {
				optName = "Etag";
				break;
			}
			
			case URI_HOST : {
				optName = "Uri-Host";
				break;
			}
			
			case LOCATION_PATH : {
				optName = "Location-Path";
				break;
			}
			
			case URI_PORT : {
				optName = "Uri-Port";
				break;
			}
			
			case URI_PATH : {
				optName = "Uri-Path";
				break;
			}
			
			case OBSERVE : {
				optName = "Observe";
				break;
			}
			
			case TOKEN : {
				optName = "Token";
				break;
			}
			
			case URI_QUERY : {
				optName = "Uri-Query";
				break;
			}
			
			// Any number without a constant, e.g. 8, falls through to Unknown.
			default : {
				optName = "Unknown";
				break;
			}
		}
		
		return optName;
    }
}
