package com.ericsson.p2psip.m2m;

/**
 * This interface lists the methods with which an application can call
 * the P2P overlay from the engine
 */
public interface P2PEngineApi {

	/**
	 * Results come back through P2PEngineListener callbacks rather than return values.
	 */
	void join();
	void leave();
	void lookupByString(String appId, String resource);
	/**
	 * The byte variants hash the raw bytes; the string variants hash the platform-default encoding
	 * of the string.
	 */
	void lookupByBytes(String appId, byte[] resource);
	void storeByString (String appId, String resource, byte[] what);
	void storeByBytes(String appId, byte[] resource, byte[] what);
	void removeByString (String appId, String resource);
	void removeByBytes(String appId, byte[] resource);

}
