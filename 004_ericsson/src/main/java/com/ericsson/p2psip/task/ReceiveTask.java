package com.ericsson.p2psip.task;

import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;

/**
 * This class represents a task for receiving a message on a p2psession.
 * 
 */
public class ReceiveTask extends Task
{
	/**
	 * The received message.
	 */
	private P2ppMessage message;

	/**
	 * The IP endpoint that sent the message.
	 */
	private IPEndpoint endpoint;

	/**
	 * The PeerID of the sender.
	 */
	private PeerID peerId;
	/** The P2ppConnection associated with the received message */
	private P2ppIPConnection connection;

	/**
	 * Public constructor. Initializes the fields.
	 * 
	 * @param message
	 *            the message
	 * @param endpoint
	 *            the endpoint associated with the message
	 * @param peerId
	 *            the peerId associated with the message
	 * @param connection
	 *            the connection associated with the message
	 */
	public ReceiveTask(P2ppMessage message, IPEndpoint endpoint, PeerID peerId,
			P2ppIPConnection connection)
	{
		super();
		this.message = message;
		this.endpoint = endpoint;
		this.peerId = peerId;
		// The creation time is recorded here and later used by the bag to report how long the task
		// waited before a worker took it.
		timeStamp = Clock.now();
		this.connection = connection;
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
	 * Returns the IP endpoint associated with this task.
	 * 
	 * @return the IP endpoint associated with this task
	 */
	public IPEndpoint getEndpoint()
	{
		return endpoint;
	}

	/**
	 * Returns the PeerID associated with this task.
	 * 
	 * @return the PeerID associated with this task
	 */
	public PeerID getPeerId()
	{
		return peerId;
	}

	/**
	 * Gets the P2ppConnection.
	 * 
	 * @return the connection
	 */
	public P2ppIPConnection getConnection()
	{
		return connection;
	}
}
