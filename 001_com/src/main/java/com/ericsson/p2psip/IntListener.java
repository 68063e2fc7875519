/*
 * Callback that receives a single integer status value.
 */
package com.ericsson.p2psip;

public interface IntListener
{
	public void onStatus (int val);
}
