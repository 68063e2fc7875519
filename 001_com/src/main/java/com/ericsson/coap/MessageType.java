package com.ericsson.coap;

/**
 * Class used to hold the integer values for the message types as defined in the CoAP
 * specification.
 */
public abstract class MessageType {
	public static final byte CONFIRMABLE = 0;
	public static final byte NON_CONFIRMABLE = 1;
	public static final byte ACK = 2;
	public static final byte RESET = 3;
	
	/**
	 * Returns "Unknown" for any value outside 0-3.
	 */
	public static String typeName(byte type) {
		String typeName = "";
		switch (type) {
			case CONFIRMABLE : {
				typeName = "Confirmable";
				break;
			}
			
			case NON_CONFIRMABLE : {
				typeName = "Non-Confirmable";
				break;
			}
			
			case ACK : {
				typeName = "Ack";
				break;
			}
			
			case RESET : {
				typeName = "Reset";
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
