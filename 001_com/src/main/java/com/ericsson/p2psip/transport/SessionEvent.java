/*
 * A Task pairing a local SimuIO with a Connection; the constructor also fills the timestamp field
 * inherited from Task, and nothing changes afterwards.
 */
package com.ericsson.p2psip.transport;

import com.ericsson.p2psip.tasks.Task;

public class SessionEvent extends Task {

	private SimuIO local;
	private Connection connection;

	public SessionEvent(SimuIO local, Connection connection, long timeStamp) {

		this.local = local;
		this.connection = connection;
		this.timestamp = timeStamp;

	}

	public SimuIO getLocal() {
		return local;
	}

	public Connection getConnection() {
		return connection;
	}
}
