package com.ericsson.p2psip;

public interface PublishResultListener
{
	/**
	 * The values passed as errorcode, where 0 means success.
	 */
	public static final int PUBLISH_OK = 0;
	public static final int PUBLISH_FAILED = 1;

	/** This method is used for returning the results of a Publish operation.
	 * @param resulttype
	 * @param publicationsCount
	 * @param errorcode
	 */
	public void receivePublishResult(String resulttype, int publicationsCount, int errorcode);
}
