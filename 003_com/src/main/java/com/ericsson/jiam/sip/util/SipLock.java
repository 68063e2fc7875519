package com.ericsson.jiam.sip.util;

/**
 * A simple lock handler for LinkedLists and similar classes. The one method
 * doesn't really do anything - what it does guarantee is to provide a
 * re-useable sync lock. If you rely on using this lock for LinkedList sync,
 * you better make sure you stick to all your other rules too...
 *
 */

public class SipLock {

	/**
	 * Set on first call to getInstance and never cleared.
	 */
	private static SipLock instance = null;

	protected SipLock() {
	}

	/**
	 * Returns the shared lock instance, creating it on first use.
	 */
	public static SipLock getInstance() {
		// The check and the assignment are not synchronized, so two threads calling at once may
		// each get a different instance.
		if ( instance == null ) {
			return instance = new SipLock();
		}
		else {
			return instance;
		}
	}
}
