/*
 * Callback that reports a notification as an id and an integer status.
 */
package com.ericsson.p2psip;

public interface NotifyListener
{
	public static final int MODE_NONE = 0;
	public static final int MODE_ACTIVE = 1;
	
	public void onNotify (String id, int status);
}
