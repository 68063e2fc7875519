package com.ericsson.p2psip.tasks;

import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.Peer;

/**
 * A request send task.
 * 
 *
 */
public class SendTask extends Task {
	/**
	 * The message to be wrapped into this task. 
	 */
	private P2ppMessage message;
	
	/**
	 * The transaction of the message.
	 */
	private P2ppTransaction transaction;
	
	/**
	 * The peer to whom the message was sent.
	 */
	private Peer peer;
	
	/**
	 * Constructor. Sets a timestamp for this task.
	 * 
	 * @param message The message to be processed.
	 * @param transaction The transaction of the message.
	 * @param peer The peer to whom the message is sent.
	 */
	public SendTask(P2ppMessage message, P2ppTransaction transaction, Peer peer) {
		super();
		this.message=message;
		this.transaction=transaction;
		this.peer=peer;
		// Stamped at construction so the queue-wait time can be measured when a worker takes the
		// task.
		this.timestamp=TimerFacade.currentTime();
	}

	/**
	 * @return The message to be wrapped into this task.
	 */
	public P2ppMessage getMessage() {
		return message;
	}

	/**
	 * @return The peer to whom the message was sent.
	 */
	public Peer getPeer() {
		return peer;
	}

	/**
	 * @return The transaction of the message.
	 */
	public P2ppTransaction getTransaction() {
		return transaction;
	}
}
