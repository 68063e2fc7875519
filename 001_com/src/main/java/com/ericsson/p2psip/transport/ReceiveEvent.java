/*
 * A Task carrying an EncodedMsg packet together with a local SimuIO; the constructor also fills
 * the timestamp field inherited from Task.
 */
package com.ericsson.p2psip.transport;

import com.ericsson.p2psip.io.EncodedMsg;
import com.ericsson.p2psip.tasks.Task;

public class ReceiveEvent extends Task {
	private EncodedMsg packet;
	private SimuIO local;

	public ReceiveEvent(SimuIO local, EncodedMsg packet, long timestamp) {
		this.local = local;
		this.packet = packet;
		this.timestamp = timestamp;
	}

	public SimuIO getLocal() {
		return local;
	}

	public EncodedMsg getPacket() {
		return packet;
	}

}
