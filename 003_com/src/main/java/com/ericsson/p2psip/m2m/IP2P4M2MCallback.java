package com.ericsson.p2psip.m2m;

/**
 * Each method reports the completion of the matching asynchronous call in IP2P4M2M.
 */
public interface IP2P4M2MCallback
{
	/**
	 * Method to indicate joinReady
	 * 
	 * @param result
	 *            result of operation
	 */
	public void joinReady(P2P4M2MCallbackResult result);

	/**
	 * Method to indicate leaveReady
	 * 
	 * @param result
	 *            result of operation
	 */
	public void leaveReady(P2P4M2MCallbackResult result);

	/**
	 * Method to indicate lookupReady
	 * 
	 * @param result
	 *            result of operation
	 */
	public void lookupReady(P2P4M2MLookupResult result);

	/**
	 * Method to indicate storeReady
	 * 
	 * @param requestUri
	 *            uri of resource to be stored
	 * @param result
	 *            result of operation
	 */
	public void storeReady(String requestUri, P2P4M2MCallbackResult result);

	/**
	 * Method to indicate removeReady
	 * 
	 * @param requestUri
	 *            uri of resource to be removed
	 * @param result
	 *            result of operation
	 */
	public void removeReady(String requestUri, P2P4M2MCallbackResult result);

}
