package com.ericsson.p2psip.tasks;

import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;

/**
 * A message task.
 * 
 *
 */
public class MessageTask extends Task {
	/**
	 * The message to be wrapped into this task. 
	 */
	private P2ppMessage message;
	
	/**
	 * The sender of the message.
	 */
	private IPEndpoint peer;
	
	/**
	 * The resources of the sender.
	 */
	private PeerID resources;
	
	/**
	 * Peer information.
	 */
	private P2ppIPConnection peerInfo;
	
	/**
	 * Constructor. Sets a timestamp for this task.
	 * 
	 * @param message The message to be processed.
	 * @param peer The sender of the message.
	 */
	public MessageTask(P2ppMessage message, IPEndpoint peer, PeerID resources,
                      P2ppIPConnection peerInfo) {
		super();
		this.message=message;
		this.peer=peer;
		this.resources=resources;
		// The creation time stamped here is what BagOfTasks.get() subtracts from to report how
		// long the task waited in the queue.
		this.timestamp=TimerFacade.currentTime();
		this.peerInfo=peerInfo;
	}

	/**
	 * @return The message to be wrapped into this task.
	 */
	public P2ppMessage getMessage() {
		return message;
	}

    /**
	 * @return the sender
	 */
	public IPEndpoint getPeer() {
		return peer;
	}

	/**
	 * @return The resources of the sender.
	 */
	public PeerID getResources() {
		return resources;
	}

	/**
	 * @return The peer information.
	 */
	public P2ppIPConnection getPeerInfo() {
		return peerInfo;
	}	
}
