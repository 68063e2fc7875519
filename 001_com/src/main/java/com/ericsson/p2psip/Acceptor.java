/*
 * Runs a loop that accepts incoming TCP connections on the owning connection's server socket. Each
 * accepted socket is registered with the stack's status monitor as a new TcpConnection, keyed by
 * an id built from the remote address, the remote port and the transport name. The loop shares the
 * owning connection's receiverStopping flag, logger and server socket, and ends once that flag is
 * set.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.transport.TcpClientIO;
import com.ericsson.p2psip.util.PeerID;

/**
 * Accepts incoming connections on a TCP server socket and registers
 * a new TcpConnection for each of them.
 */
public class Acceptor extends Thread {
	
	final TcpConnection connection;
	
	protected Acceptor(TcpConnection connection) {
		this.connection = connection;
	}

	public void run() {
		try {
			while (!connection.receiverStopping) {
				TcpClientIO socketIo = connection.serverSocket.accept();
				connection.logger.logMessage("Acceptor.run(): An incoming connection attempt.", 5);
				if (socketIo == null) {
					connection.logger.logMessage("Acceptor.run(): WARNING: SocketIO returned by accept() is NULL, so the connection attempt will be ignored!", 2);
				} else  if (connection.receiverStopping) { 
					// The flag may have been set while accept() was blocked; in that case the
					// accepted socket is not registered and the thread ends.
					connection.logger.logMessage("Acceptor.run(): WARNING: receiverStopping is true, so stopping.", 2);
					return;
				} else {
					try {
						// A failure to register one connection is logged, and the loop keeps
						// accepting.
						PeerID remotePeerID = ConnectionManager.makeConnectionId(socketIo.getRemoteAddress(), socketIo.getRemotePort(), connection.getTransportName());
						connection.stack.getStatusMonitor().addConnection(remotePeerID, new TcpConnection(connection.stack, socketIo, remotePeerID));
					} catch (Exception e) {
						connection.logger.logMessage("Acceptor.run(): WARNING: the incoming connection could not be registered: " + e.toString(), 2);
					}
				}
			}
		} catch (Exception e) {
			// An exception thrown while receiverStopping is set is treated as a normal exit and
			// logged only at debug level.
			if (!connection.receiverStopping) {
				connection.logger.logMessage("Acceptor.run( ): WARNING: an exception was caught: " + e.toString(), 2);
				e.printStackTrace();
			} else {
				connection.logger.debug("Acceptor.run( ): Exiting Acceptor, Receiver stopping: " + e.getMessage());
			}
		}
	}

}
