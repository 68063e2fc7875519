/*
 * Session for a buddy's subscription whose expiry is stored as an absolute time.
 */
package com.ericsson.p2psip.presence;

//
// class IncomingSubscription
//
public class IncomingSubscription extends Session{
	
	//
	// Constructor
	//
	public IncomingSubscription(Buddy inBuddy)
	{
		super(inBuddy);
	}

	public void handleTimeout(int timeoutValue)
	{
		// -1 is stored unchanged; any other value is added to the current time in milliseconds.
		if (timeoutValue == -1)
		{
			expiry=timeoutValue;
		}
		else
		{
			java.util.Date now = new java.util.Date();
			long expiryTime = now.getTime() + timeoutValue;
			expiry= expiryTime;
		}
	}
}
