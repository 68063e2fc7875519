/*
 * Response code constants and their display names, grouped as success, client error and server
 * error. Each value packs a class in its top three bits and a detail in the low five, so 69 is
 * 2*32 + 5 and 141 is 4*32 + 13. All values are at least 64 (0x40), the threshold
 * CoapMessage.isResponseCode uses.
 */
package com.ericsson.coap;

/**
 * Class used to hold the integer values for the different success/error codes
 * in the response messages as defined in the CoAP specification.
 */
public class ResponseCode {
	// Success response codes
	public static final int OK = 64;
	/**
	 * Success codes run from 64 to 69, class 2 with details 0 to 5.
	 */
	public static final int CREATED = 65;
	public static final int DELETED = 66;
	public static final int VALID = 67;
	public static final int CHANGED = 68;
	public static final int CONTENT = 69;
	
	// Client Error response codes
	public static final int BAD_REQUEST = 128;
	/**
	 * Client errors are class 4, from 128 up; values above 127 become negative when stored in a
	 * signed byte, so callers mask with 0xff before looking them up.
	 */
	public static final int UNAUTHORIZED = 129;
	public static final int BAD_OPTION = 130;
	public static final int FORBIDDEN = 131;
	public static final int NOT_FOUND = 132;
	public static final int METHOD_NOT_ALLOWED = 133;
	public static final int REQUEST_ENTITY_TOO_LARGE = 141;
	public static final int UNSUPPORTED_MEDIA_TYPE = 143;
	
	// Server Error Response Codes
	public static final int INTERNAL_SERVER_ERROR = 160;
	/**
	 * Server errors are class 5, from 160 to 165.
	 */
	public static final int NOT_IMPLEMENTED = 161;
	public static final int BAD_GATEWAY = 162;
	public static final int SERVICE_UNAVAILABLE = 163;
	public static final int GATEWAY_TIMEOUT = 164;
	public static final int PROXYING_NOT_SUPPORTED = 165;


	/**
	 * Takes an int, so a raw negative byte code never matches a case and yields Unknown; pass code
	 * & 0xff as CoapMessage.toString does.
	 */
	public static final String codeName(int code) {
		String codeName = "";
		
		switch(code) {
			
			// Success response codes
			case OK : {
				codeName = "Ok";
				break;
			}
			
			case CREATED : {
				codeName = "Created";
				break;
			}
			
			case DELETED : {
				codeName = "Deleted";
				break;
			}
		
			case VALID : {
				codeName = "Valid";
				break;
			}
			
			case CHANGED : {
				codeName = "Changed";
				break;
			}
			
			case CONTENT : {
				codeName = "Content";
				break;
			}
				
			// Error response codes
			case BAD_REQUEST : {
				codeName = "Bad Request";
				break;
			}
			
			case UNAUTHORIZED : {
				codeName = "Unauthorized";
				break;
			}
			
			case BAD_OPTION : {
				codeName = "Bad Option";
				break;
			}
			
			case FORBIDDEN : {
				codeName = "Forbidden";
				break;
			}
			
			case NOT_FOUND : {
				codeName = "Not Found";
				break;
			}
				
			case METHOD_NOT_ALLOWED : {
				codeName = "Method Not Allowed";
				break;
			}
				
			case REQUEST_ENTITY_TOO_LARGE: {
				codeName = "Request Entity Too Large";
				break;
			}
				
			case UNSUPPORTED_MEDIA_TYPE : {
				codeName = "Unsupported Media Type";
				break;
			}
				
			case INTERNAL_SERVER_ERROR : {
				codeName = "Internal Server Error";
				break;
			}
				
			case NOT_IMPLEMENTED : {
				codeName = "Not Implemented";
				break;
			}
				
			case BAD_GATEWAY : {
				codeName = "Bad Gateway";
				break;
			}
				
			case SERVICE_UNAVAILABLE : {
				codeName = "Service Unavailable";
				break;
			}
				
			case GATEWAY_TIMEOUT : {
				codeName = "Gateway Timeout";
				break;
			}
				
			case PROXYING_NOT_SUPPORTED : {
				codeName = "Proxying Not Supported";
				break;
			}
				
			default : {
				codeName = "Unknown";
			}
		}
		
		return codeName;
	}
}
