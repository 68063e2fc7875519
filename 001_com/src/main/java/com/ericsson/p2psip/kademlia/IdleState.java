/*
 * A state that discards every message passed to processMessage without any effect.
 */
package com.ericsson.p2psip.kademlia;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

public class IdleState extends KademliaState{
	//this state does nothing

	@Override
	public void processMessage(P2ppMessage message, KademliaStateContext context) {

	}
}
