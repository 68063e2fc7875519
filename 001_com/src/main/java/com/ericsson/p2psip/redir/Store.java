package com.ericsson.p2psip.redir;

/**
 * An interface for storing ReDiR dictionary values and for retrieving
 * the current time.
 */
public interface Store
{
	public void storeWithKeys(byte[] key, byte[] id,
            byte[] value, String overlayName, String idLabel);
	
	/**
	 * Unlike storeWithKeys, the value is addressed by a full resource name rather than a key and
	 * ID.
	 */
	public void storeByName(byte[] value, String expirationIdLabel,
			String fullResourceName);
	
	/**
	 * Store a value under the given key.
	 * @param key  	   The key to store the value under.
	 * @param value  This parameter gives the value to be stored by the key.
	 * @param overlay The overlay ID
	 */
	public void storeValue(byte[] key, byte[] value, String overlay);

	/**
	 * Returns the current time.
	 *
	 * @return The current time.
	 */
	public long getTime();

}
