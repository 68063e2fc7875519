/*
 * Declares credential operations: password hashing, applying credentials to a DHT event, and key
 * derivation.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.util.DHTEvent;

public interface AuthProvider {

	public String hashCredential(String password);
	public void applyCredentials(DHTEvent event);
	public byte[] deriveKey(byte[] nodeID, byte[] saltedPassword,
			byte[] salt);

}
