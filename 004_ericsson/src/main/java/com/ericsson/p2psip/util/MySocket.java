package com.ericsson.p2psip.util;

import com.ericsson.p2psip.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Class that represents a socket.
 */
public class MySocket {
      private Socket soc;

      /**
       * The connect timeout, in milliseconds.
       */
      private static final int TIMEOUT = 10*1000;

      /**
       * Constructor for creating a socket "connection" to a server.
       *
       * @param localIP String
       * @param remoteIP String
       * @param remotePort int
       * @throws IOException
       */
      public MySocket(String localIP, String remoteIP, int remotePort) throws IOException {
            // The socket is created unconnected so that connect can take a timeout. localIP is not
            // used.
            soc = new Socket();

            /* Try to connect to the specified address. If connection is not made before
               the "timeout" time, a IOException is thrown. */
            Logger.getInstance().log("MySocket( ): Connecting to '" + remoteIP +
                           ":" + remotePort + "' timeout: " +
                           TIMEOUT + "ms.", 6);

            // Throws SocketTimeoutException, which is an IOException, if the connection is not
            // made within 10 s.
            soc.connect(new InetSocketAddress(remoteIP, remotePort), TIMEOUT);
            Logger.getInstance().log("MySocket( ): Connect done.",
                           6);
    }

      /**
       * Constructor for creating a socket object from a existing socket. This is mainly
       * used by the MyServerSocket class.
       *
       * @param soc Socket
       */
      public MySocket(Socket soc) {
            // Takes over the accepted socket as given, and close() here closes it.
            this.soc = soc;
    }

      public String getAddress() throws IOException {
            return soc.getInetAddress().getHostAddress();
    }

    public int getPort() throws IOException {
            return soc.getPort();
    }

    public String getLocalAddress() throws IOException {
            return soc.getLocalAddress().getHostAddress();
    }

      public int getLocalPort() throws IOException {
            return soc.getLocalPort();
    }

    public void close() throws IOException {
            soc.close();
    }

      /**
       * The stream belongs to the socket, so closing the socket closes it too.
       */
      public InputStream openInputStream() throws IOException {
            return soc.getInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
            return soc.getOutputStream();
    }

}
