/*
 * A SIP connection over a datagram socket. It is opened either on a local port, with the idle
 * timer only for server transactions, or on a fixed address and port that is also recorded as the
 * remote host. The inherited send serialises outgoing messages into a ByteArrayOutputStream held
 * in os. Their bytes then go to the socket, either without an explicit target through send() or to
 * a given endpoint through sendTo(). SipClientTransport uses sendTo() in plain proxy mode. I/O
 * failures in the constructors, sends and address lookups are rethrown as SipException.
 */
package com.ericsson.jiam.transport;

import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.SipCore;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UdpConnection extends SipIPConnection {
    protected MyDatagramSocket datagramSocket;

    protected UdpConnection(SipCore sipStack, int localPort, boolean serverTransaction) throws SipException {
        super(sipStack);
        try {
            datagramSocket = new MyDatagramSocket(localPort);
            startReceiver();

            Logger.log("Opened " + this + " [" + getLocalAddress() + ":" + getLocalPort() + "]", 256);
        }
        catch (IOException e) {
            throw new SipException(e.getMessage() +
                                   " (thrown by SipUDPConnection.getInputStream())");
        }

        if (serverTransaction)
            setTimer();
    }

    /**
     * Opens the socket on localAddress:localPort and records the same pair as the remote host and
     * port, which getRemoteAddress and getRemotePort then report.
     */
    protected UdpConnection(SipCore sipStack, String localAddress, int localPort)
            throws SipException
    {
        super(sipStack);

        try {
            datagramSocket = new MyDatagramSocket(localAddress, localPort);
            startReceiver();

            datagramSocket.setRemoteHost(localAddress);

            datagramSocket.setRemotePort(localPort);

            Logger.log("Opened " + this + " [" + getLocalAddress() + ":" + getLocalPort() +
                    "]==>[" + getRemoteAddress() + ":" + getRemotePort() + "]",
                    256);
        }
        catch (IOException e)
        {
            throw new SipException(e.getMessage() +
                                   " (thrown by SipUDPConnection.getInputStream())");
        }

        setTimer();
    }

    public  String getTransport()
    {
        return "udp";
    }

    /**
     * Closes the socket if one was opened. A close error is logged with its stack trace and then
     * rethrown.
     */
    public void terminate() throws SipException {
        try {
            if(datagramSocket != null)
                datagramSocket.close();
        }
        catch (IOException e) {
            Logger.log("SipUDPConnection.terminate(): An exception was caught: " +
                    e.toString(), 256);
            e.printStackTrace();
            throw new SipException(e.getMessage() +
                                   " (thrown by SipUDPConnection.getInputStream())");
        }
    }

    /**
     * Asks the datagram socket for its stream on every call; unlike TcpConnection, nothing is
     * cached here.
     */
    protected InputStream getInputStream() throws IOException
    {
        if (datagramSocket != null)
            return datagramSocket.getInputStream();
        else {
            throw new IOException("SipUDPConnection.getInputStream(): " +
                                  "UDP connection is null");
        }
    }

    /**
     * Returns a fresh buffer on every call; send() only transmits what super.send left in the
     * os field, if it is a ByteArrayOutputStream.
     */
    protected OutputStream getOutputStream() throws SipException
    {
        return new ByteArrayOutputStream();
    }

    /**
     * Falls back to the configured local IP when no socket exists.
     */
    protected  String getLocalAddress() throws SipException {
        try {
             if (datagramSocket != null) {
                 return datagramSocket.getLocalAddress();
             }
         }
         catch (IOException e)
         {
             throw new SipException(e.getMessage() +
                                    " (thrown by SipUDPConnection.getInputStream())");
         }

         return getFormattedLocalIPAddress(core.getP2PConfig());
    }

    /**
     * -2 signals a missing socket, as in TcpConnection, and the case is also logged.
     */
    protected int getLocalPort() throws SipException {
        try {
            if (datagramSocket != null) {
                return datagramSocket.getLocalPort();
            }
            else {
                Logger.log("SipUDPConnection.getLocalPort(): The connection is null!",
                        256);

                return -2;
            }
        }
        catch (IOException e)
        {
            throw new SipException(e.getMessage() +
                                   " (thrown by SipUDPConnection.getInputStream())");
        }
    }

    /**
     * datagramSocket is not null-checked here; both constructors either set it or throw, so any
     * constructed connection has one.
     */
    public  String getRemoteAddress() throws SipException {
        Logger.log("SipUDPConnection.getRemoteAddress()", 256);

        return datagramSocket.getRemoteHost();
    }

    public int getRemotePort() throws SipException {
        Logger.log("SipUDPConnection.getRemotePort()", 256);

        return datagramSocket.getRemotePort();
    }

    /**
     * Stops the idle timer and lets super.send serialise the message. If os holds a
     * ByteArrayOutputStream, its bytes are passed to the socket and the buffer is reset so the
     * next message does not carry this one again. The timer is re-armed only when resetTimer()
     * returned true.
     */
    public void send(SipMessage message) throws SipException {
        boolean timer = resetTimer();

        super.send(message);

        if (os instanceof ByteArrayOutputStream) {
            try {
                byte[] data = ((ByteArrayOutputStream)os).toByteArray();

                datagramSocket.send(data);

                ((ByteArrayOutputStream)os).reset();
            }
            catch (IOException e)
            {
                throw new SipException(e.getMessage() +
                                       " (thrown by SipUDPConnection.getInputStream())");
            }
        }

        if (timer)
            setTimer();
    }

    /**
     * Works like send() but addresses the data to destination:port as a UDP endpoint, so one
     * server socket can send to any peer.
     */
    protected void sendTo(SipMessage message, String destination, int port) throws
        SipException
    {
        boolean timer = resetTimer();

        super.send(message);

        if (os instanceof ByteArrayOutputStream)
        {
            try {
                byte[] data = ((ByteArrayOutputStream)os).toByteArray();

                datagramSocket.send(data, new IPEndpoint(destination, port, "udp"));

                ((ByteArrayOutputStream)os).reset();
            }
            catch (IOException e)
            {
                throw new SipException(e.getMessage() +
                                       " (thrown by SipUDPConnection.getInputStream())");
            }
        }

        if (timer)
            setTimer();
    }
}
