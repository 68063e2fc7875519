package com.ericsson.jiam.transport;

import com.ericsson.jiam.Log;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * UDP transport over one datagram socket. Outgoing messages are buffered in a
 * ByteArrayOutputStream and sent as a single datagram per message.
 */
public class UdpConnection extends Connection {
    protected MyDatagramSocket datagramSocket;

    protected UdpConnection(SipCore sipStack, int localPort, boolean serverTransaction) throws IceException {
        super(sipStack);
        try {
            datagramSocket = new MyDatagramSocket(localPort);
            initialize();

            Log.log("Opened " + this + " [" + getLocalAddress() + ":" + getLocalPort() + "]", 256);
        }
        catch (IOException e) {
            throw new IceException(e.getMessage() +
                                   " (thrown by SipUDPConnection.getInputStream())");
        }

        if (serverTransaction)
            startTimer();
    }

    /**
     * Binds to localAddress:localPort and also uses that same pair as the default remote host and
     * port for send().
     */
    protected UdpConnection(SipCore sipStack, String localAddress, int localPort)
            throws IceException
    {
        super(sipStack);

        try {
            datagramSocket = new MyDatagramSocket(localAddress, localPort);
            initialize();

            datagramSocket.setRemoteHost(localAddress);

            datagramSocket.setRemotePort(localPort);

            Log.log("Opened " + this + " [" + getLocalAddress() + ":" + getLocalPort() +
                    "]==>[" + getRemoteAddress() + ":" + getRemotePort() + "]",
                    256);
        }
        catch (IOException e)
        {
            throw new IceException(e.getMessage() +
                                   " (thrown by SipUDPConnection.getInputStream())");
        }

        startTimer();
    }

    public  String getProtocol()
    {
        return "udp";
    }

    /**
     * Only the datagram socket is closed; a failure is logged, printed and rethrown.
     */
    public void close() throws IceException {
        try {
            if(datagramSocket != null)
                datagramSocket.close();
        }
        catch (IOException e) {
            Log.log("SipUDPConnection.terminate(): An exception was caught: " +
                    e.toString(), 256);
            e.printStackTrace();
            throw new IceException(e.getMessage() +
                                   " (thrown by SipUDPConnection.getInputStream())");
        }
    }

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
     * outputStream field, if it is a ByteArrayOutputStream.
     */
    protected OutputStream getOutputStream() throws IceException
    {
        return new ByteArrayOutputStream();
    }

    protected  String getLocalAddress() throws IceException {
        try {
             if (datagramSocket != null) {
                 return datagramSocket.getLocalAddress();
             }
         }
         catch (IOException e)
         {
             throw new IceException(e.getMessage() +
                                    " (thrown by SipUDPConnection.getInputStream())");
         }

         return getFormattedLocalAddress(core.getConfig());
    }

    protected int getLocalPort() throws IceException {
        try {
            if (datagramSocket != null) {
                return datagramSocket.getLocalPort();
            }
            else {
                Log.log("SipUDPConnection.getLocalPort(): The connection is null!",
                        256);

                return -2;
            }
        }
        catch (IOException e)
        {
            throw new IceException(e.getMessage() +
                                   " (thrown by SipUDPConnection.getInputStream())");
        }
    }

    /**
     * Unlike TCP there is no null guard: calling this on a closed connection whose socket is null
     * throws NullPointerException.
     */
    public  String getRemoteAddress() throws IceException {
        Log.log("SipUDPConnection.getRemoteAddress()", 256);

        return datagramSocket.getRemoteHost();
    }

    public int getRemotePort() throws IceException {
        Log.log("SipUDPConnection.getRemotePort()", 256);

        return datagramSocket.getRemotePort();
    }

    /**
     * After super.send writes the serialized message into the buffer, its contents go out as one
     * datagram to the default remote. The buffer is reset so the next message does not resend old
     * bytes; a failed send skips the reset.
     */
    protected void send(SipMessage message) throws IceException {
        boolean timer = isTimerRunning();

        super.send(message);

        if (outputStream instanceof ByteArrayOutputStream) {
            try {
                byte[] data = ((ByteArrayOutputStream)outputStream).toByteArray();

                datagramSocket.send(data);

                ((ByteArrayOutputStream)outputStream).reset();
            }
            catch (IOException e)
            {
                throw new IceException(e.getMessage() +
                                       " (thrown by SipUDPConnection.getInputStream())");
            }
        }

        if (timer)
            startTimer();
    }

    /**
     * Like send(), but addresses the datagram explicitly, letting one bound socket reply to many
     * peers.
     */
    protected void sendTo(SipMessage message, String destination, int port) throws
        IceException
    {
        boolean timer = isTimerRunning();

        super.send(message);

        if (outputStream instanceof ByteArrayOutputStream)
        {
            try {
                byte[] data = ((ByteArrayOutputStream)outputStream).toByteArray();

                datagramSocket.send(data, new IPEndpoint(destination, port, "udp"));

                ((ByteArrayOutputStream)outputStream).reset();
            }
            catch (IOException e)
            {
                throw new IceException(e.getMessage() +
                                       " (thrown by SipUDPConnection.getInputStream())");
            }
        }

        if (timer)
            startTimer();
    }
}
