/*
 * Wraps a connected MySocket as a SocketIO, opening its input and output streams on first use and
 * caching them. Sends write and flush the whole buffer to the connected peer and ignore any
 * destination argument. Receive returns whatever bytes are buffered once the first byte arrives.
 * After close every field is null, so the address getters return null or -2 and stream access
 * throws IOException.
 */
package com.ericsson.p2psip.io;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MySocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TCPClientSocketIO implements SocketIO {

    private MySocket clientSocket;
    protected InputStream is;
    /**
     * Protected so subclasses can read or replace the cached streams; null means not yet opened or
     * already closed.
     */
    protected OutputStream os;

    public TCPClientSocketIO(String scheme, String host, int port)
            throws IOException {
        clientSocket = new MySocket(scheme, host, port);
    }

    public TCPClientSocketIO(MySocket soc) {
        clientSocket = soc;
    }

    public String getLocalAddress() throws IOException {
        if (clientSocket != null) {
            return clientSocket.getLocalAddress();
        }
        return null;
    }

    public int getLocalPort() throws IOException {
        if (clientSocket != null) {
            return clientSocket.getLocalPort();
        }
        return -2;
    }

    public String getRemoteAddress() throws IOException {
        if (clientSocket != null) {
            return clientSocket.getAddress();
        }
        return null;
    }

    public int getRemotePort() throws IOException {
        if (clientSocket != null) {
            return clientSocket.getPort();
        }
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
            P2pSipLogger
                    .getInstance()
                    .error("TCPClientSocketIO.getRemoteIPEndpoint( ): "
                            + "An exception was caught: " + e.toString());
        }
        return null;
    }

    public InputStream getInputStream() throws IOException {
        if (is != null) {
            return is;
        }
        if (clientSocket != null) {
            // Assigns and returns in one step, so later calls reuse this stream instead of opening
            // another.
            return is = clientSocket.openInputStream();
        } else {
            throw new IOException("TCP socket is closed");
        }
    }

    public OutputStream getOutputStream() throws IOException {
        if (os != null) {
            return os;
        }
        if (clientSocket != null) {
            return os = clientSocket.openOutputStream();
        } else {
            throw new IOException("TCP socket is closed");
        }
    }

    /**
     * The destination is not used, because the TCP socket is already connected to one peer.
     */
    public void send(byte[] bytes, IPEndpoint dest) throws IOException {
        OutputStream os = this.getOutputStream();
        os.write(bytes);
        os.flush();
    }

    public void send(byte[] bytes) throws IOException {
        OutputStream os = this.getOutputStream();
        os.write(bytes);
        os.flush();
    }

    /**
     * The streams are closed before the socket, and each reference is nulled so that a second
     * close does nothing.
     */
    public void close() throws IOException {
        P2pSipLogger.getInstance().log(
                "Entering ClientSocketIO.close()", 5);
        if (is != null) {
            is.close();
            is = null;
        }
        if (os != null) {
            os.close();
            os = null;
        }
        if (clientSocket != null) {
            clientSocket.close();
            clientSocket = null;
        }
        P2pSipLogger.getInstance().log(
                "Exiting ClientSocketIO.close()", 5);
    }

    public byte[] receive() throws Exception {

        InputStream inStream = getInputStream();

        int c = 0;
        int bytesToRead = 0;

        // Blocks until one byte arrives, then sizes the buffer as available() plus that byte: with
        // 9 more bytes buffered, a 10-byte array is returned. The result is whatever had arrived
        // by then, not a delimited message.
        if ((c = inStream.read()) != -1) {
            bytesToRead = inStream.available() + 1;
            P2pSipLogger.getInstance().log(
                    "SocketIO.receive( ): " + bytesToRead
                            + " bytes were received.", 5);
        }
        // End of stream on the first read is reported as a P2pSipIOException, not as an empty
        // array.
        if (c == -1) {
            throw new P2pSipIOException("End of stream was reached.");
        }

        byte[] receivedData = new byte[bytesToRead];
        receivedData[0] = (byte) c;
        for (int i = 1; i < bytesToRead; i++) {
            receivedData[i] = (byte) inStream.read();
        }

        return receivedData;
    }

}
