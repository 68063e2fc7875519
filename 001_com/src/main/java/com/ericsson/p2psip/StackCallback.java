/*
 * Callback interface that lets the stack report events and set a handler, a state, an endpoint and
 * a name on the implementer. It also lets the stack fetch a logger and an AuthProvider, and
 * compute an HMAC from a key, data and a nonce.
 */
package com.ericsson.p2psip;

import com.ericsson.jiam.AuthProvider;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.MessageInfo;

public interface StackCallback
{
	public void onEvent (String source, int code, String message);
	public Log getLogger ();
	public void setHandler (DHTEvent ev);
	public void setState (int state);
	public void setEndpoint (MessageInfo m);
	public void setName (String name);
	public AuthProvider getNetwork ();
	public byte[] computeHmac (byte[] key, byte[] data, byte[] nonce);
}
