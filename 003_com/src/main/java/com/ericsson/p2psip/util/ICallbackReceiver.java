package com.ericsson.p2psip.util;

/**
 * Receives the results of the asynchronous operations of the P2P engine: the result of a lookup
 * and plain status information.
 */
public interface ICallbackReceiver
{
	public void receiveCallback( String info );

	public void receiveCallback( LookupResult result );
}
