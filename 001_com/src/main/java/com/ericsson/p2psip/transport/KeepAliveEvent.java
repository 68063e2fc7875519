/*
 * Wraps a keep-alive size record addressed to one simulated peer as a Task carrying its arrival
 * time, which SimuConnHandler.queueKeepAliveEvent enqueues on the simulated timer.
 */
package com.ericsson.p2psip.transport;

import com.ericsson.p2psip.stats.Sizes;
import com.ericsson.p2psip.tasks.Task;

/**
 * A KeepAliveEvent is sent to a peer...
 */
public class KeepAliveEvent extends Task {
	
	private SimuIO peer;
	private Sizes message;
	
	public KeepAliveEvent( 
		SimuIO peer, Sizes message, long timestamp) 
	{
		this.peer = peer;
		this.message = message;
		this.timestamp = timestamp;
	}

	public SimuIO getPeer() { return peer; }
	public Sizes getMessage() { return message; }
}
