package com.ericsson.p2psip.transport;

import com.ericsson.coap.CoapMessage;
import com.ericsson.jiam.SimuSensor;
import com.ericsson.p2psip.tasks.Task;

/**
 * This task carries, in addition to the local address and the handle, the
 * origin of a connection request. The origin identifies the originator of
 * the connection request.
 * 
 */

public class ConnectEvent extends Task {

	/**
	 * A connection request is carried as a task together with its origin, the handle used to reach
	 * it and the time of the request.
	 */
	public ConnectEvent(SimuSensor localAddress, SimuSensor origin, CoapMessage handleToO, long connectTimestamp) 
	{
		this.localAddress = localAddress;
		this.handle = handleToO;
		// The origin parameter is stored as the remote address.
		this.remoteAddress = origin;
		// timestamp is inherited from Task.
		this.timestamp = connectTimestamp;
	}

	public SimuSensor getLocalAddress() {
		return localAddress;
	}

	public CoapMessage getHandle() {
		return handle;
	}

	public SimuSensor getRemoteAddress() {
		return remoteAddress;
	}

	/* Address of local peer */
	private SimuSensor localAddress;

	/* Address of remote peer */
	private SimuSensor remoteAddress;

	/* Handle to peer-I/O */
	private CoapMessage handle;
}
