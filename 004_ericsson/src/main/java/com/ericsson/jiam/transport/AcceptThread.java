/*
 * Runs on its own thread, taking each incoming TCP peer from the listening socket of one
 * TcpConnection and handing it back to that connection, keyed by the peer's address, port and
 * transport. It loops until the connection reports itself closed.
 */
package com.ericsson.jiam.transport;

import com.ericsson.jiam.Logger;
import com.ericsson.p2psip.util.MySocket;

public class AcceptThread extends Thread {
    protected AcceptThread(TcpConnection connection)
    {
        this.connection = connection;
    }

    public void run()
    {
        try {
            while (!connection.isClosed()) {
                MySocket socket = connection.serverSocket.accept();

                // If accept returns null, or the connection closed while accept was blocked, the
                // loop ends instead of registering a peer.
                if (socket == null || connection.isClosed())
                    break;

                try {
                    String id = TcpConnection.makeKey(socket.getAddress(), socket.getPort(), connection.getTransport());

                    connection.accepted(id, socket);
                } catch (Exception x) {
                    // A peer that cannot be set up is logged and dropped; accepting goes on.
                    Logger.log("AcceptThread: could not set up accepted connection: " + x.getMessage(), 256);
                }
            }
        }
        catch (Exception x)
        {
        }
    }

    final TcpConnection connection;
}
