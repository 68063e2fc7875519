/*
 * Listens for TCP connections on a local port and returns each accepted connection wrapped as a
 * MySocket, so callers only work with the wrapper types.
 */
package com.ericsson.p2psip.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Class representing server socket.
 */
public class MyServerSocket {
      private ServerSocket serverSocket;

    public MyServerSocket(String localIP, int localPort) throws IOException {
            serverSocket = new
                    ServerSocket(localPort);
    }

    public MySocket accept() throws IOException {
            // Blocks until a client connects; the raw socket is wrapped at once so its streams and
            // addresses are reached through MySocket.
            Socket soc = serverSocket.accept();
            return new MySocket(soc);
    }

    public String getLocalAddress() throws IOException {
            return serverSocket.getInetAddress().getHostAddress();
    }

      public int getLocalPort() throws IOException {
            return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
            serverSocket.close();
    }
}
