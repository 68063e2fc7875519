package com.ericsson.p2psip;

public interface RemoveResultListener
{
	/**
	 * The values passed as errorcode, where 0 means success.
	 */
	public static final int REMOVE_OK = 0;
	public static final int REMOVE_FAILED = 1;
	
	/** This method is used for returning the results of a "remove" operation.
	 * @param status
	 * @param result
	 * @param errorcode
	 */
	public void receiveRemoveResult(String status, int result, int errorcode);
}
