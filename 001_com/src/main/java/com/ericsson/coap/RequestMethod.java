/*
 * Request method codes 1 to 4 and their display names; CoapMessage.toString uses methodName for
 * any code below 0x40.
 */
package com.ericsson.coap;

public abstract class RequestMethod {
	public static final byte GET = 1;
	public static final byte POST = 2;
	public static final byte PUT = 3;
	public static final byte DELETE = 4;
	
	public static String methodName(int method) {
		String methodName = "";
		switch (method) {
			case GET : {
				methodName = "GET";
				break;
			}
			
			case POST : {
				methodName = "POST";
				break;
			}
			
			case PUT : {
				methodName = "PUT";
				break;
			}
			
			case DELETE : {
				methodName = "DELETE";
				break;
			}
			
			// Codes outside 1 to 4, such as 0, return Unknown.
			default : {
				methodName = "Unknown";
				break;
			}
		}
		
		return methodName;
	}
}
