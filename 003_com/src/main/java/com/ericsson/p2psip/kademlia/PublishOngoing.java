/*
 * A KademliaState whose processMessage ignores every message it receives.
 */
package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;

public class PublishOngoing extends KademliaState {
	public void processMessage(P2ppMessage msg, KademliaStateContext ksc) {
	}
}
