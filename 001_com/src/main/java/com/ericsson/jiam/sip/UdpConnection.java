package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.p2psip.util.DatagramConnection;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * UDP connection for SIP messages.
 */
public class UdpConnection extends SipIPConnection {

	/**
	 * One datagram socket serves both receiving and sending for this connection.
	 */
	protected DatagramConnection socket;

    /**
     * Opens a UDP connection on the given local port.
     */
    protected UdpConnection(SipCore owner, int localPort, boolean serverTransaction)
            throws SipException {
        super(owner);

        try {
            socket = new DatagramConnection(localPort);
            // The receiver starts as soon as the socket is open, so datagrams arriving on the port
            // are read.
            startReceiver();
            SipLog.logInfo("Opened " + this + " [" + getLocalAddress() + ":"
                    + getLocalPort() + "]", 256);
        } catch (IOException e) {
            throw new SipException(e.getMessage()
                    + " (thrown by " + "SipUDPConnection.getInputStream())");
        }

        // As with TCP, only server transactions arm the idle timer on a locally bound port.
        if (serverTransaction) {
            setTimer();
        }
    }

    /**
     * Opens a UDP connection to the given destination.
     */
    protected UdpConnection(SipCore owner, String destAddress, int destPort)
            throws SipException {
        super(owner);

        try {
            socket = new DatagramConnection(destAddress, destPort);
            startReceiver();
            // The peer is set again on the socket so getRemoteAddress and send have a default
            // target.
            socket.setRemoteHost(destAddress);
            socket.setRemotePort(destPort);

            SipLog.logInfo("Opened " + this + " [" + getLocalAddress() + ":"
                    + getLocalPort() + "]==>[" + getRemoteAddress() + ":"
                    + getRemotePort() + "]", 256);
        } catch (IOException e) {
            throw new SipException(
                    e.getMessage()
                            + " (thrown by SipUDPConnection.getInputStream())");
        }

        setTimer();
    }

    /**
     * Overrides this method in SipIPConnection. This method returns the
     * transport name for the UDP connection for the Via header.
     * 
     * @return Returns "udp", which is the transport value for a UDP transport
     * in the Via header.
     */
    @Override
    public String getTransport() {
        return "udp";
    }

    /**
     * Closes this UDP connection by closing the socket.
     * 
     * @throws SipException if an I/O error occurs.
     */
    @Override
    public void terminate() throws SipException {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            SipLog.logInfo("SipUDPConnection.terminate(): An exception was caught: "
                    + e.toString(), 256);
            // The trace is printed before rethrowing, so the failure is visible even if the caller
            // drops the SipException.
            e.printStackTrace();

            throw new SipException(e.getMessage() + " (thrown by SipUDP"
                    + "Connection.getInputStream())");
        }
    }

    /**
     * Returns the <code>InputStream</code> of the connection (the pipe sent
     * through).
     * 
     * @return the <code>InputStream</code> of the connection
     * @exception IOException if an I/O error occurs
     */
    @Override
    protected InputStream getInputStream() throws IOException {
        if (socket != null) {
            return socket.receiveStream();
        } else {
            throw new IOException(
                    "SipUDPConnection.getInputStream(): UDP connection is null");
        }
    }

    @Override
    protected OutputStream getOutputStream() throws SipException {
        // A new buffer is returned on each call; send relies on super.send leaving that buffer in
        // os, so one datagram carries exactly one message.
        return new ByteArrayOutputStream();
    }

    /**
     * Returns the Internet address of the network interface of the host to
     * which this connection is bound, as a String.
     * 
     * @return The local interface host address.
     * @exception SipException if an I/O error occurs.
     */
    @Override
    protected String getLocalAddress() throws SipException {
        try {
            if (socket != null) {
                return socket.getLocalHostAddress();
            }
        } catch (IOException e) {
            throw new SipException(e.getMessage()
                    + " (thrown by " + "SipUDPConnection.getInputStream())");
        }

        // Here, there is no socket available.
        return SipIPConnection.getLocalIPAddress(core.getP2PConfig());
    }

    /**
     * Returns the local port number of the connection.
     * 
     * @return The local port number of the connection.
     * @exception SipException if an I/O error occurs.
     */
    @Override
    protected int getLocalPort() throws SipException {
        try {
            if (socket != null) {
                return socket.getLocalPort();
            } else {
                SipLog.logInfo("SipUDPConnection.getLocalPort(): The "
                        + "connection is null!", 256);
                return -2;
            }
        } catch (IOException e) {
            throw new SipException(e.getMessage()
                    + " (thrown by SipUDPConnection.getInputStream())");
        }
    }

    /**
     * Returns the address of the other entity involved in the connection.
     * 
     * @return The remote host address.
     * @exception SipException if an I/O error occurs.
     */
    @Override
    public String getRemoteAddress() throws SipException {

        SipLog.logInfo("SipUDPConnection.getRemoteAddress()", 256);
        // Throws NullPointerException if the socket was never opened, unlike the TCP version,
        // which returns a placeholder.
        return socket.getRemoteHost();
    }

    /**
     * Returns the port of the other entity involved in the connection.
     * 
     * @return The remote host port.
     * @exception SipException if an I/O error occurs.
     */
    @Override
    public int getRemotePort() throws SipException {
        SipLog.logInfo("SipUDPConnection.getRemotePort()", 256);
        return socket.getRemotePort();
    }

    /**
     * If the timer thread is sleeping then it is awaked, the timer is reset and
     * then the timer thread is put to sleep again.
     * 
     * @param message the request or response to send
     */
    @Override
    public void send(SipMessage message) throws SipException {

        final boolean needToReset = resetTimer();
        super.send(message);

        // The message is only buffered by super.send; the datagram goes out here, and the buffer
        // is reset so the next message does not carry stale bytes.
        if (os instanceof ByteArrayOutputStream) {
            try {
                final byte[] byteArray = ((ByteArrayOutputStream) os).toByteArray();
                socket.send(byteArray);

                ((ByteArrayOutputStream) os).reset();
            } catch (IOException e) {
                throw new SipException(e.getMessage()
                        + " (thrown by " + "SipUDPConnection.getInputStream())");
            }
        }

        if (needToReset) {
            setTimer();
        }
    }

    /**
     * Same as send, but the datagram goes to the given host and port instead of the socket's
     * default peer; replies can go to whoever sent the request.
     */
    protected void sendTo(SipMessage message, String host, int port)
            throws SipException {

        final boolean needToReset = resetTimer();
        super.send(message);

        if (os instanceof ByteArrayOutputStream) {
            try {
                final byte[] byteArray = ((ByteArrayOutputStream) os).toByteArray();
                // The transport label "udp" is fixed because this path always sends over this
                // datagram socket.
                socket.sendTo(byteArray, new IPEndpoint(host, port, "udp"));

                ((ByteArrayOutputStream) os).reset();

            } catch (IOException e) {
                throw new SipException(e.getMessage()
                        + " (thrown by " + "SipUDPConnection.getInputStream())");
            }
        }

        if (needToReset) {
            setTimer();
        }
    }
}
