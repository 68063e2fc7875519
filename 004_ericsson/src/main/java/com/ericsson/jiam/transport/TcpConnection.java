/*
 * A SIP connection over TCP, built in one of three ways: listening on a local port with an
 * AcceptThread, dialling a remote address, or wrapping a socket the accept loop produced. Each
 * accepted peer becomes its own TcpConnection in the inherited connectionTable, keyed by remote
 * address, port and transport. The input and output streams are opened on first use and cached in
 * inputStream and os. terminate() closes the streams, then the socket, then the listening socket.
 * The inherited receiverStopping flag serves as the closed flag that the accept loop polls.
 */
package com.ericsson.jiam.transport;

import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.SipCore;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.p2psip.util.MyServerSocket;
import com.ericsson.p2psip.util.MySocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TcpConnection extends SipIPConnection {
    /**
     * Each constructor sets only one of serverSocket and socket: the listener has serverSocket,
     * while dialled and accepted connections have socket. The getters below test socket first.
     */
    protected MyServerSocket serverSocket;
    protected MySocket socket;
    protected AcceptThread acceptor;
    protected InputStream inputStream;

    /**
     * Opens a listening socket on localPort and starts accepting peers; only a server transaction
     * starts the idle timer here. An IOException from opening the port surfaces as SipException
     * with its message only.
     */
    protected TcpConnection(SipCore sipStack, int localPort, boolean serverTransaction)
            throws SipException {
        super(sipStack);

        try {
            Logger.log("SipTCPConnection.<init>(core, port, timeout): About to open port: " + localPort, 256);

            // The acceptor starts only after serverSocket is assigned, because AcceptThread reads
            // connection.serverSocket directly.
            serverSocket = new MyServerSocket(SOCKET_PREFIX, localPort);
            startAcceptor();

            Logger.log("Opened " + this + " [" + getLocalAddress() + ":"
                        + getLocalPort() + "]", 256);
        }
        catch (IOException e)
        {
            throw new SipException(e.getMessage());
        }

        if (serverTransaction)
            setTimer();
    }

    /**
     * Dials address:port and starts the inherited receiver on the new socket. Unlike the listener,
     * it always starts the idle timer.
     */
    protected TcpConnection(SipCore sipStack, String address, int port)
            throws SipException
    {
        super(sipStack);

        try {
            socket = new MySocket(SOCKET_PREFIX, address, port);
            startReceiver();

            Logger.log("Opened " + this + " [" + getLocalAddress() + ":" + getLocalPort() +
                    "]<=>[" +  getRemoteAddress() + ":" + getRemotePort() + "]",
                    256);
        }
        catch (IOException e)
        {
            throw new SipException(e.getMessage());
        }

        setTimer();
    }

    /**
     * Used by accepted() for a socket that is already connected, so there is no IOException path
     * here and the timer is always set.
     */
    protected TcpConnection(SipCore sipStack, MySocket socket)
            throws SipException
    {
        super(sipStack);

        this.socket = socket;

        startReceiver();

        Logger.log("Accepted " + this + " connection [" + getLocalAddress() + ":"
                + getLocalPort() + "]<=>[" + getRemoteAddress() + ":" +
                getRemotePort() + "]", 256);
        setTimer();
    }

    public  String getTransport()
    {
        return "tcp";
    }

    /**
     * Guarded so repeated calls start at most one acceptor. receiverStopping is cleared first
     * because the acceptor loop exits as soon as it sees it set.
     */
    protected void startAcceptor() {
        if (acceptor == null) {
            receiverStopping = false;

            acceptor = new AcceptThread(this);

            acceptor.start();
        }
    }

    /**
     * Closes the input stream, the output stream, the socket and the listening socket in that
     * order, nulling each one so a second call skips it. An IOException at any step is thrown at
     * once, and the later steps do not run.
     */
    public void terminate() throws SipException {
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e)
            {
                throw new SipException(e.getMessage());
            }

            inputStream = null;
        }

        if (os != null) {
            try {
                os.close();
            }
            catch (IOException e)
            {
                throw new SipException(e.getMessage());
            }

            os = null;
        }

        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e)
            {
                throw new SipException(e.getMessage());
            }

            socket = null;
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            }
            catch (IOException e)
            {
                throw new SipException(e.getMessage());
            }
            serverSocket = null;
        }
    }

    /**
     * The idle timer is stopped around the inherited send and re-armed only when resetTimer()
     * returned true.
     */
    public void send(SipMessage message) throws SipException {
        boolean timer = resetTimer();

        super.send(message);

        if (timer)
            setTimer();
    }

    /**
     * Opens the socket's input stream once and returns the cached stream afterwards. A listener,
     * which has no socket, fails with an IOException.
     */
    protected InputStream getInputStream() throws IOException {
        if (inputStream != null)
            return inputStream;

        if (socket != null) {
            return inputStream = socket.openInputStream();
        }
        else {
            throw new IOException("TCP socket is null");
        }
    }

    /**
     * Caches the output stream the same way; a missing socket fails with SipException rather than
     * IOException because callers on the send path expect it.
     */
    protected OutputStream getOutputStream() throws SipException {
        if (os != null)
            return os;

        if (socket != null) {
            try {
                os = socket.openOutputStream();
            }
            catch (IOException e)
            {
                throw new SipException(e.getMessage());
            }

            return os;
        }
        else {
            throw new SipException("TCP socket is closed");
        }
    }

    /**
     * Prefers the connected socket, then the listener. When neither is open, as after terminate(),
     * it falls back to the configured local IP.
     */
    protected  String getLocalAddress() throws SipException {
        try {
            if (socket != null)
                return socket.getLocalAddress();
            else if (serverSocket != null)
                return serverSocket.getLocalAddress();
        }
        catch (IOException e)
        {
            throw new SipException(e.getMessage());
        }

        return getFormattedLocalIPAddress(core.getP2PConfig());
    }

    /**
     * -2 marks a connection with neither socket open; getRemotePort and UdpConnection use the same
     * value.
     */
    protected int getLocalPort() throws SipException
    {
        try {
             if (socket != null)
                 return socket.getLocalPort();
             else if (serverSocket == null)
                 return -2;
             else
                 return serverSocket.getLocalPort();
        }
        catch (IOException e)
        {
            throw new SipException(e.getMessage());
        }
    }

    /**
     * A listener has no peer, so it reports "unknown".
     */
    public String getRemoteAddress() throws SipException
    {
        try {
            if (socket == null)
                return "unknown";
            return socket.getAddress();
        }
        catch (IOException e)
        {
            throw new SipException(e.getMessage());
        }
    }

    public int getRemotePort() throws SipException
    {
        try {
            if (socket == null)
                return -2;
            else
                return socket.getPort();
        }
        catch (IOException e)
        {
            throw new SipException(e.getMessage());
        }
    }

    /* package private. */ boolean isClosed() {
        return receiverStopping;
    }

    /* package private. */ static String makeKey(String address, int port, String transport) {
        return getConnectionKey(address, port, transport);
    }

    /**
     * Registers a peer socket handed over by AcceptThread as its own connection under id.
     */
    /* package private. */ void accepted(String id, MySocket peer) throws SipException {
        // A SipException while setting up the peer propagates to AcceptThread, which logs it and
        // keeps accepting.
        connectionTable.put(id, new TcpConnection(core, peer));
    }

    private static final String SOCKET_PREFIX = "socket://";
}
