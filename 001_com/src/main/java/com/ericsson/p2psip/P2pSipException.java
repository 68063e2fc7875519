/*
 * Checked exception that carries only a text message and no cause.
 */
package com.ericsson.p2psip;

public class P2pSipException extends Exception
{
	public P2pSipException (String msg)
	{
		super (msg);
	}
}
