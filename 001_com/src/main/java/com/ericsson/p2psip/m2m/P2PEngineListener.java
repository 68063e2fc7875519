package com.ericsson.p2psip.m2m;

/**
 * This interface must be implemented by all applications
 * that intend to use the library API as a P2P overlay engine
 */
public interface P2PEngineListener {
	/**
	 * callback to notify the completion of a join operation
	 * @param result result of the join operation
	 */
	void notifyJoin(OperationResult result);

	/**
	 * callback to notify the completion of a leave operation
	 * @param result result of the leave operation
	 */
	void notifyLeave(OperationResult result);

	/**
	 * callback to notify the completion of a lookup operation
	 * the application should correlate the returned lookup-ID with
	 * the appId that it supplied when calling the lookup operation
	 * @param result result of the lookup operation includes the lookup-ID
	 */
	void notifyLookup(LookupResult result);

	/**
	 * callback to notify the completion of a store operation
	 * @param appId application ID to be supplied by each application
	 *   to identify itself to the other application.
	 * @param result result of the store operation
	 */
	void notifyStore(String appId, OperationResult result);

	/**
	 * callback to notify the completion of a remove operation
	 * @param appId application ID to be supplied by each application
	 *   to identify itself to the other application.
	 * @param result result of the remove operation
	 */
	void notifyRemove(String appId, OperationResult result);
}
