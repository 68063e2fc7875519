package com.ericsson.p2psip.io;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements the SocketIO interface for UDP datagram packets.
 * Works on top of the Java Datagram Socket API.
 *
 */
public class DatagramSocketIO implements SocketIO
{
    ///////////////////////
    // Member variables. //
    ///////////////////////

    /**
     * A socket connection for the datagram type connection.
     */
    protected MyDatagramSocket connection;

    //////////////////
    // Constructor. //
    //////////////////

    public DatagramSocketIO(int port) throws IOException{
        connection = new MyDatagramSocket(port);
    }

    public DatagramSocketIO() throws IOException{
        connection = new MyDatagramSocket();
    }


    ////////////
    // Methods.
    ////////////

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        // A fresh, unconnected buffer is returned on each call, so bytes written to it are never
        // sent. Sending goes only through send().
        return new ByteArrayOutputStream();
    }

    public String getLocalAddress() throws IOException {
        if (connection != null) {
            return connection.getLocalAddress();
        } else {
            return null;
        }
    }

    public int getLocalPort() throws IOException {
        if (connection != null) {
            return connection.getLocalPort();
        } else {
            // -2 signals that there is no socket. The same sentinel is used for an unknown port
            // elsewhere in this package.
            return -2;
        }
    }

    public String getRemoteAddress() throws IOException {
        return connection.getRemoteHost();
    }

    public int getRemotePort() throws IOException {
        return connection.getRemotePort();
    }

    /**
     * Returns a combination of the remote address and port. This method just calls
     * the getRemoteAddress() and getRemotePort() methods and returns the result
     * as an IPEndpoint object. Returns null if the remote address is unknown or
     * an exception was caught.
     */
    public IPEndpoint getRemoteIPEndpoint() {
        try {
            String addr = getRemoteAddress();
            // Both parts are read before the null check, so an IOException from either part also
            // yields null.
            int port = getRemotePort();

            if (addr == null) {
                return null;
            }

            return new IPEndpoint(addr, port);
        } catch (IOException e) {
            P2pSipLogger.getInstance().error("DatagramSocketIO.getRemoteIPEndpoint( ): An exception was caught: " + e.toString());
            return null;
        }
    }

    public void send(byte[] bytes, IPEndpoint dest) throws IOException {

        P2pSipLogger l = P2pSipLogger.getInstance("DtgrmSckIO");

        // The guard skips building the debug string unless the log level is at least 6.
        if (l.checkLevel() >= 6) {
            l.dev("DatagramSocketIO.send( ): Sending to " + dest.toStringWithoutTransport());
        }

        connection.send(bytes, dest);
    }

    public void close() throws IOException {
        if (connection != null) {
            connection.close();
        }
    }


    public byte[] receive() throws Exception {
        InputStream is = this.getInputStream();
        // The buffer is sized from available(), so a call with no buffered data returns an empty
        // array.
        byte[] b = new byte[is.available()];
        is.read(b);
        return b;
    }
}
