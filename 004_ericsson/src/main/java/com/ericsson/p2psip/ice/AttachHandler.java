/*
 * Callback contract for Attach processing: it receives an Attach state context, or an Attach
 * message with its server-port flag, group name and sending peer, and it exposes a Lock.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Lock;
import com.ericsson.p2psip.util.Peer;

public interface AttachHandler
{
	public void onAttach(StateContext attach);

	public void onAttachMessage(P2ppMessage message, boolean useServerPort, String groupName, Peer peer);

	public Lock getLock();
}
