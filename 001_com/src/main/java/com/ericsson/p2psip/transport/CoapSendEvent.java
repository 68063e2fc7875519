package com.ericsson.p2psip.transport;

import com.ericsson.jiam.SimuNode;
import com.ericsson.p2psip.stats.Sizes;
import com.ericsson.p2psip.tasks.Task;

/**
 * Queued event carrying a message from a source to a destination node.
 */
public class CoapSendEvent extends Task {
	
	private SimuNode destination;
	private Sizes message;
	private SimuNode source;

	/**
	 * Nothing here is checked for null.
	 */
	public CoapSendEvent( 
		SimuNode destination, SimuNode source, Sizes message, long timestamp) {
		
		this.destination = destination;
		this.source = source;
		this.message = message;
		this.timestamp = timestamp;
	}

	public SimuNode getDestination() { return destination; }
	public Sizes getMessage() { return message; }
	public SimuNode getSource() { return source; }
}
