/*
 * Holds an integer outcome code for a Redir operation, which setResultCode can change after
 * construction, and turns it into text for logging.
 */
package com.ericsson.p2psip.redir;

public class RedirResult {

	/**
	 * Codes run from 0 to 7. reasonToStr and isSuccessful compare against these values, and only
	 * SUCCESS counts as success.
	 */
	public static final int SUCCESS = 0;
	public static final int TIMEOUT = 1;
	public static final int SEND_ERROR = 2;
	public static final int LOCAL_ERROR = 3;
	public static final int ERROR_RESPONSE = 4;
	public static final int INTERNAL_ERROR = 5;
	public static final int NOT_FOUND = 6;
	public static final int EXCEPTION = 7;
	
	private int resultCode;
	
	public RedirResult(int result) {
		this.resultCode = result;
	}
	
	public int getResultCode() {
		return this.resultCode;
	}
	
	public void setResultCode(int value) {
		this.resultCode = value;
	}

	/**
	 * Any code outside the listed constants, such as 8 or -1, falls to the default branch and
	 * yields "unknown" rather than throwing.
	 */
	public static String reasonToStr(int reason) {
		String result;
		switch (reason) {
			case SUCCESS: result = "success";
				break;
			case TIMEOUT: result = "timeout";
				break;
			case SEND_ERROR: result = "send error";
				break;
			case LOCAL_ERROR: result = "local error";
				break;
			case ERROR_RESPONSE: result = "error response";
				break;
			case INTERNAL_ERROR: result = "internal error";
				break;
			case NOT_FOUND: result = "not found";
				break;
			case EXCEPTION: result = "exception";
				break;
			default:
				result = "unknown";
		}
		return result;
	}

	public boolean isSuccessful() {
		if ( this.resultCode == SUCCESS ) {
			return true;
		}
		return false;
	}
	
	public String toString() {
		return reasonToStr(this.resultCode);
	}
	
}
