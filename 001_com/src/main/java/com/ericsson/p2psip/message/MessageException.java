/*
 * Message error that passes its text unchanged to P2ppException.
 */
package com.ericsson.p2psip.message;

public class MessageException extends P2ppException
{
	public MessageException(final String error)
	{
		super(error);
	}
}
