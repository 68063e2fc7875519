/*
 * Success or failure code for join, leave, store and remove callbacks; toString maps 0 and 1 to
 * words and any other code to "unknown".
 */
package com.ericsson.p2psip.m2m;

public class OperationResult {
	public final static int SUCCESS = 0;
	public final static int FAILURE = 1;
	int code;
	
	public OperationResult (int code) {
		this.code = code;
	}
	
	public String toString() {
		String status = "";
		
		switch (code) {
		case SUCCESS:
			status = "success";
			break;
		case FAILURE:
			status = "failed";
			break;
		default:
			status = "unknown";
		}
		
		return status;
	}
}
