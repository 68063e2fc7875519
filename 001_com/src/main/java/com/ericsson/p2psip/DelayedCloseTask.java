/*
 * Runs when a connection's delayed-close timer fires. If the connection still has active
 * transactions, it restarts the close timer and counts another attempt. Otherwise it closes the
 * connection while holding the connection's lock. Any exception is logged at level 2 and printed
 * instead of reaching the timer thread.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.io.SocketIO;

/**
* Task to be invoked when a delayed close timer is fired.
*/
class DelayedCloseTask extends ScheduledTask {
	final P2ppIPConnection conn;
	
	DelayedCloseTask(P2ppIPConnection conn) {
		super();
		this.conn = conn;
	}

	@Override
	public void run() {
		try {
			SocketIO io = conn.getSocketIO();
			if (io == null)
				throw new NullPointerException("P2ppIPConnection.startTimer( ): io is NULL!");
			String remoteAddr = io.getRemoteAddress() + ":" + io.getRemotePort();
			String remotePeer = "null";
			// The remote peer ID is only formatted when level 5 logging is on, so otherwise
			// remotePeer stays "null".
			if (conn.logger.checkLevel() >= 5) {
				if (conn.getRemotePeerID() != null)
					remotePeer = conn.getRemotePeerID().toHexString();
				conn.logger.logWithoutTimestamp("P2ppIPConnection.startTimer( ): The 'delayed close' timer fired. Remote address: " + remoteAddr + ", remote peer: "
							+ remotePeer + ".", 5);
			}
			if (conn.hasActiveTransactions()) {
				// the connection has transactions associated with it,so don't close, keep
				// retrying
				conn.startCloseTimer();
				conn.logger.logWithoutTimestamp("P2ppIPConnection.startTimer(): The connection still has active "
						+ "transactions using it, so closing will be delayed again.", 5);
				conn.closeAttempts++;

			} else // go and really close the connection
			{
				// Locking the connection keeps the close from interleaving with other code that
				// synchronizes on it, such as handling a received close message.
				synchronized (conn) {
					conn.close(false, true, false, false);
				}
			}
		} catch (Exception e2) {
			conn.logger.logWithoutTimestamp("P2ppIPConnection.startTimer( ): WARNING: An exception was caught\n" + e2.toString(), 2);
			e2.printStackTrace();
		}
	}
}
