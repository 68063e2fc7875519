/*
 * Holds one message in flight between two simulated sensors as a Task stamped with its delivery
 * time; SimuConnHandler builds it and puts it on the simulated timer queue.
 */
package com.ericsson.p2psip.transport;

import com.ericsson.jiam.SimuSensor;
import com.ericsson.p2psip.stats.Sizes;
import com.ericsson.p2psip.tasks.Task;

/**
 * Queued event carrying a message from a source to a destination node.
 */
public class CoapSendEvent extends Task {
	
	private SimuSensor destination;
	private Sizes message;
	private SimuSensor source;

	public CoapSendEvent( 
		SimuSensor destination, SimuSensor source, Sizes message, long timestamp) {
		
		this.destination = destination;
		this.source = source;
		this.message = message;
		// The timestamp field is inherited from Task; SimuConnHandler passes current time plus a
		// delay, so it marks arrival rather than sending.
		this.timestamp = timestamp;
	}

	public SimuSensor getDestination() { return destination; }
	public Sizes getMessage() { return message; }
	public SimuSensor getSource() { return source; }
}
