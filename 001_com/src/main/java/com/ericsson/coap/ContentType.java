package com.ericsson.coap;

/**
 * Content-Type option values (media types) and their names.
 */
public abstract class ContentType {
	public static final int TEXT_PLAIN = 0;
	public static final int LINK_FORMAT = 40;

	/**
	 * Returns "Unknown" for values that are not listed.
	 */
	public static String typeName(int type) {
		String typeName = "";
		switch (type) {
			case TEXT_PLAIN : {
				typeName = "text/plain";
				break;
			}
			
			case 1 : {
				typeName = "text/xml";
				break;
			}
			
			case 2 : {
				typeName = "text/csv";
				break;
			}
			
			case 3 : {
				typeName = "text/html";
				break;
			}
			
			case LINK_FORMAT : {
				typeName = "application/link-format";
				break;
			}
			
			case 41 : {
				typeName = "application/xml";
				break;
			}
			
			case 42 : {
				typeName = "application/octet-stream";
				break;
			}
			
			case 47 : {
				typeName = "application/exi";
				break;
			}
			
			case 50 : {
				typeName = "application/json";
				break;
			}
			
			default : {
				typeName = "Unknown";
				break;
			}
		}
		
		return typeName;
	}
}
