package com.ericsson.p2psip.task;

import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Peer;

/**
 * This class represents a task for sending a message on a p2psession.
 * 
 */
public class SendTask extends Task
{
	/**
	 * The message to be sent.
	 */
	private P2ppMessage message;

	/**
	 * The channel that is used for sending the message.
	 */
	private P2ppTransaction channel;

	/**
	 * The peer to which the message should be sent.
	 */
	private Peer peer;

	/**
	 * Public constructor. Initializes the fields.
	 * 
	 * @param message
	 *            the message
	 * @param channel
	 *            the channel used for sending the message
	 * @param peer
	 *            the peer to which the message should be sent
	 */
	public SendTask(P2ppMessage message, P2ppTransaction channel, Peer peer)
	{
		this.message = message;
		this.channel = channel;
		this.peer = peer;
		// The creation time is stamped here; BagOfTasks.take subtracts it from the current time to
		// report the queueing delay.
		timeStamp = Clock.now();
	}

	/**
	 * Returns the message contained in this task.
	 * 
	 * @return the message contained in this task
	 */
	public P2ppMessage getMessage()
	{
		return message;
	}

	/**
	 * Returns the peer to which the message should be sent.
	 * 
	 * @return the peer to which the message should be sent
	 */
	public Peer getPeer()
	{
		return peer;
	}

	/**
	 * Returns the channel used for sending the message.
	 * 
	 * @return the channel of this task
	 */
	public P2ppTransaction getChannel()
	{
		return channel;
	}
}
