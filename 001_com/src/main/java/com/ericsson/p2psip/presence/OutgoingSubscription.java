package com.ericsson.p2psip.presence;

//
//class OutgoingSubscription
//
public class OutgoingSubscription extends Session {

	/**
	 * Milliseconds; a 60000 ms subscription gets an expiry 55000 ms ahead, so it is renewed before
	 * the remote side drops it.
	 */
	private static final int EXPIRY_MARGIN = 5000;

	// Constructor
	public OutgoingSubscription(Buddy inBuddy) {
		super(inBuddy);
	}

	public void handleTimeout(int timeoutValue) {
		if (timeoutValue == -1) {
			expiry = timeoutValue;
		} else {
			java.util.Date now = new java.util.Date();
			// Make the lifetime five seconds shorter than
			// the expiry of the subscription.
			long expiryTime = now.getTime() + timeoutValue - EXPIRY_MARGIN;
			expiry = expiryTime;
		}
	}
}
