package com.ericsson.jiam.sip;

import com.ericsson.p2psip.util.PeerSocket;

/**
 * Waits for and accepts connections from clients.
 */

public class AcceptThread extends Thread {

	final TcpConnection owner;

	protected AcceptThread(TcpConnection owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			// Loops until the owner is closed; closing the listening socket makes accept fail or
			// return null, and either ends the thread.
			while (!owner.receiverStopping) {
				PeerSocket tmpsock = owner.client.accept();

				if (tmpsock != null && !owner.receiverStopping) {

					try {
						// Accepted connections are stored under the peer's host, port and transport,
						// so later sends to that peer reuse this socket.
						final String key = TcpConnection.getConnectionKey(tmpsock
								.getRemoteHost(), tmpsock.getRemotePort(),
								owner.getTransport());
						TcpConnection.connectionTable.put(key, new TcpConnection(
								owner.core, tmpsock));
					} catch (Exception e) {
						// A peer that cannot be set up is reported and dropped; accepting goes on.
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		} catch (Exception e) {
			// An accept error ends the thread; it is reported unless the owner is closing.
			if (!owner.receiverStopping) {
				e.printStackTrace();
			}
		}
	}
}
