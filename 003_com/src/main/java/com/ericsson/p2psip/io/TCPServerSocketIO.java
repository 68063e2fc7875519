/*
 * Listening socket adapted to SocketIO: it produces a TCPClientSocketIO for each accepted
 * connection, while its data-transfer methods only log warnings. It has no peer, so the remote
 * getters give null and -2 and getRemoteIPEndpoint always returns null.
 */
package com.ericsson.p2psip.io;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyServerSocket;

import java.io.IOException;

public class TCPServerSocketIO implements SocketIO {

    private MyServerSocket serverSocket;

    public TCPServerSocketIO(String schema, int port) throws IOException {
        serverSocket = new MyServerSocket(schema, port);
    }

    /**
     * Wraps each socket returned by serverSocket.accept in a new TCPClientSocketIO, which is the
     * object used to send and receive on that connection.
     */
    public TCPClientSocketIO accept() throws IOException {
        return new TCPClientSocketIO(serverSocket.accept());
    }

    public String getRemoteAddress() throws IOException {
        return null;
    }

    public int getRemotePort() throws IOException {
        return -2;
    }

    public IPEndpoint getRemoteIPEndpoint() {
        try {
            String addr = getRemoteAddress();
            int port = getRemotePort();
            if (addr == null)
                return null;
            return new IPEndpoint(addr, port);
        } catch (IOException e) {
            P2pSipLogger.getInstance().error(
                    "TCPServerSocketIO.getRemoteIPEndpoint( ): "
                            + "An exception was caught: " + e.toString());
        }
        return null;
    }

    public String getLocalAddress() throws IOException {
        if (serverSocket != null) {
            return serverSocket.getLocalAddress();
        }
        return null;
    }

    public int getLocalPort() throws IOException {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }
        return -2;
    }

    /**
     * The reference is nulled after closing, so later close calls do nothing and the local getters
     * return null and -2.
     */
    public void close() throws IOException {
        P2pSipLogger.getInstance().log("Entering ServerSocketIO.close()",
                5);
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
        P2pSipLogger.getInstance().log("Exiting ServerSocketIO.close()",
                5);
    }

    /**
     * Sends nothing and throws nothing; apart from the logged warning, callers get no sign that
     * the data went nowhere.
     */
    public void send(byte[] bytes, IPEndpoint dest) throws IOException {
        P2pSipLogger.getInstance().warning(
                "TCPServerSocketIO.send( ): "
                        + "Cannot send on the server socket.");
    }

    public byte[] receive() throws Exception {
        P2pSipLogger.getInstance().warning(
                "TCPServerSocketIO.send( ): "
                        + "Cannot receive on the server socket.");
        // Callers of receive must handle this null, because the server socket never yields data.
        return null;
    }

}
