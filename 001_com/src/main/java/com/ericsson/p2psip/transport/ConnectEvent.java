package com.ericsson.p2psip.transport;

import com.ericsson.io.Handle;
import com.ericsson.jiam.R;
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
	public ConnectEvent(R localAddress, R origin, Handle handleToO, long connectTimestamp) 
	{
		this.localAddress = localAddress;
		this.handle = handleToO;
		// The origin parameter is stored as the remote address.
		this.remoteAddress = origin;
		// timestamp is inherited from Task.
		this.timestamp = connectTimestamp;
	}

	public R getLocalAddress() {
		return localAddress;
	}

	public Handle getHandle() {
		return handle;
	}

	public R getRemoteAddress() {
		return remoteAddress;
	}

	/* Address of local peer */
	private R localAddress;

	/* Address of remote peer */
	private R remoteAddress;

	/* Handle to peer-I/O */
	private Handle handle;
}
