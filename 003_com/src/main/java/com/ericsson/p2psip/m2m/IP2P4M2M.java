package com.ericsson.p2psip.m2m;

/**
 * Each call only starts the operation; its outcome is reported later through IP2P4M2MCallback.
 */
public interface IP2P4M2M
{
	/**
	 * Method to initiate async join operation
	 */
	public void asyncJoin();

	/**
	 * Method to initiate async leave operation
	 */
	public void asyncLeave();

	/**
	 * Method to initiate async lookup operation
	 * 
	 * @param host
	 *            uri of resource holder
	 * @param key
	 *            key of resource
	 */
	public void asyncLookup(String host, String key);

	/**
	 * Method to initiate async lookup operation
	 * 
	 * @param host
	 *            uri of resource holder
	 * @param key
	 *            key of resource
	 */
	public void asyncLookup(String host, byte[] key);

	/**
	 * Method to initiate async store operation
	 * 
	 * @param host
	 *            uri of resource holder
	 * @param key
	 *            key of resource
	 * @param value
	 *            bytes to store
	 */
	public void asyncStore(String host, String key, byte[] value);

	/**
	 * Method to initiate async store operation
	 * 
	 * @param host
	 *            uri of resource holder
	 * @param key
	 *            key of resource
	 * @param value
	 *            data to be stored
	 */
	public void asyncStore(String host, byte[] key, byte[] value);

	/**
	 * Method to initiate async remove operation
	 * 
	 * @param host
	 *            uri of resource holder
	 * @param key
	 *            key of resource
	 */
	public void asyncRemove(String host, String key);

	/**
	 * Method to initiate async remove operation
	 * 
	 * @param host
	 *            uri of resource holder
	 * @param key
	 *            key of resource
	 */
	public void asyncRemove(String host, byte[] key);
}
