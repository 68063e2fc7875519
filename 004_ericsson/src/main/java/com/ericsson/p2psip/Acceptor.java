package com.ericsson.p2psip;

import com.ericsson.p2psip.io.TCPClientSocketIO;
import com.ericsson.p2psip.util.PeerID;

/**
 * P2PP receiver thread for incoming TCP connections (it binds to a TcpConnection)
 */
public class Acceptor extends Thread {
    
	final TcpConnection connection;
	
	
	/**
	 * Constructor
	 * 
	 * @param conn
	 */
	protected Acceptor(TcpConnection conn) {
    
		super();
		connection = conn;
	}


	/**
	 * 
	 * @see java.lang.Thread#run()
	 */
	public void run() {
    
		TCPClientSocketIO socketIO;

		try {
			// The flag is read only after each accept() returns, so stopping takes effect on the
			// next incoming attempt or when accept() fails.
			for ( ;  !connection.receiverStopping; ) {
      
				//accept() :  Listens for a connection to be made to this socket and accepts it. 
				//The method blocks until a connection is made.
				socketIO = connection.serverSocket.accept();
				connection.logger.log("Acceptor.run(): An incoming connection attempt.", 5);
				if (socketIO == null) {
					connection.logger.log("Acceptor.run(): WARNING: SocketIO returned by accept() is NULL, so the connection attempt will be ignored!", 2);
					continue;
				}
				// An attempt accepted while stopping is dropped without opening a connection.
				if (connection.receiverStopping) {
					connection.logger.log("Acceptor.run(): WARNING: receiverStopping is true, so stopping.", 2);
					return;
				}

				try {
					// spawn a new client TcpConnection
					String transport = connection.getTransport();
					// The ID comes only from the remote address, port and transport, so two accepts
					// from the same endpoint produce the same key.
					PeerID localPeerId = ConnectionManager.createConnectionKey(socketIO.getRemoteAddress(), socketIO
							.getRemotePort(), transport);
					// Its receiver thread is already running before the connection manager registration
					// below.
					TcpConnection newConnection = new TcpConnection(connection.core, socketIO, localPeerId);

					// Register this at the ConnectionManager
					connection.core.getConnectionManager().addToConnectionTable(localPeerId, newConnection);
				} catch (Exception e) {
					// A connection that cannot be set up is logged and dropped; accepting goes on.
					connection.logger.log("Acceptor.run(): WARNING: the incoming connection could not be registered: " + e.toString(), 2);
				}
			}
		}
		catch(Exception e) {
			// An exception while stopping is expected, for example from closing the server socket,
			// and is logged only at info level.
			if(!connection.receiverStopping) {
				connection.logger.log("Acceptor.run( ): WARNING: an exception was caught: " + e.toString(), 2);
				e.printStackTrace();
			}
			else {
				connection.logger.info("Acceptor.run( ): Exiting Acceptor, Receiver stopping: " + e.getMessage());
			}
		}
	}
	
}
