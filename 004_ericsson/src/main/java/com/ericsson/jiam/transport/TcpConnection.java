package com.ericsson.jiam.transport;

import com.ericsson.jiam.Log;
import com.ericsson.p2psip.util.MyServerSocket;
import com.ericsson.p2psip.util.MySocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * TCP transport with three roles: a listening server socket whose acceptor thread spawns per-peer
 * connections, an outbound client socket, or an accepted peer socket. Only one of serverSocket and
 * socket is set, so the address getters check socket first.
 */
public class TcpConnection extends Connection {
    protected MyServerSocket serverSocket;
    protected MySocket socket;
    protected AcceptThread acceptor;
    protected InputStream inputStream;

    /**
     * Opens a listening socket on localPort and starts accepting peers; only a server transaction
     * starts the idle timer here. An IOException from opening the port surfaces as IceException
     * with its message only.
     */
    protected TcpConnection(SipCore sipStack, int localPort, boolean serverTransaction)
            throws IceException {
        super(sipStack);

        try {
            Log.log("SipTCPConnection.<init>(core, port, timeout): About to open port: " + localPort, 256);

            serverSocket = new MyServerSocket(SOCKET_PREFIX, localPort);
            startAcceptor();

            Log.log("Opened " + this + " [" + getLocalAddress() + ":"
                        + getLocalPort() + "]", 256);
        }
        catch (IOException e)
        {
            throw new IceException(e.getMessage());
        }

        if (serverTransaction)
            startTimer();
    }

    /**
     * Connects out to address:port and always starts the timer, since the connection is created to
     * carry a request.
     */
    protected TcpConnection(SipCore sipStack, String address, int port)
            throws IceException
    {
        super(sipStack);

        try {
            socket = new MySocket(SOCKET_PREFIX, address, port);
            initialize();

            Log.log("Opened " + this + " [" + getLocalAddress() + ":" + getLocalPort() +
                    "]<=>[" +  getRemoteAddress() + ":" + getRemotePort() + "]",
                    256);
        }
        catch (IOException e)
        {
            throw new IceException(e.getMessage());
        }

        startTimer();
    }

    /**
     * Wraps a socket handed over by AcceptThread; the socket is already connected, so no
     * IOException can arise from opening it here.
     */
    protected TcpConnection(SipCore sipStack, MySocket socket)
            throws IceException
    {
        super(sipStack);

        this.socket = socket;

        initialize();

        Log.log("Accepted " + this + " connection [" + getLocalAddress() + ":"
                + getLocalPort() + "]<=>[" + getRemoteAddress() + ":" +
                getRemotePort() + "]", 256);
        startTimer();
    }

    public  String getProtocol()
    {
        return "tcp";
    }

    /**
     * Guarded so repeated calls start at most one acceptor. closed is cleared first because the
     * acceptor loop exits as soon as it sees closed set.
     */
    protected void startAcceptor() {
        if (acceptor == null) {
            closed = false;

            acceptor = new AcceptThread(this);

            acceptor.start();
        }
    }

    /**
     * Releases streams before the socket and server socket. Each step nulls its field only after a
     * successful close, so a failure throws and leaves the later resources open. Calling again
     * after success is harmless.
     */
    public void close() throws IceException {
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e)
            {
                throw new IceException(e.getMessage());
            }

            inputStream = null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            }
            catch (IOException e)
            {
                throw new IceException(e.getMessage());
            }

            outputStream = null;
        }

        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e)
            {
                throw new IceException(e.getMessage());
            }

            socket = null;
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            }
            catch (IOException e)
            {
                throw new IceException(e.getMessage());
            }
            serverSocket = null;
        }
    }

    /**
     * Sending restarts the timer only if it was already running, which keeps an idle connection
     * alive while traffic flows.
     */
    protected void send(SipMessage message) throws IceException {
        boolean timer = isTimerRunning();

        super.send(message);

        if (timer)
            startTimer();
    }

    /**
     * Opens the input stream once and caches it; later calls return the same stream until close()
     * clears it.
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
     * Caches the output stream the same way; a missing socket fails with IceException rather than
     * IOException because callers on the send path expect it.
     */
    protected OutputStream getOutputStream() throws IceException {
        if (outputStream != null)
            return outputStream;

        if (socket != null) {
            try {
                outputStream = socket.openOutputStream();
            }
            catch (IOException e)
            {
                throw new IceException(e.getMessage());
            }

            return outputStream;
        }
        else {
            throw new IceException("TCP socket is closed");
        }
    }

    /**
     * Falls back to the configured local address when neither socket exists, for example after
     * close().
     */
    protected  String getLocalAddress() throws IceException {
        try {
            if (socket != null)
                return socket.getLocalAddress();
            else if (serverSocket != null)
                return serverSocket.getLocalAddress();
        }
        catch (IOException e)
        {
            throw new IceException(e.getMessage());
        }

        return getFormattedLocalAddress(core.getConfig());
    }

    /**
     * -2 marks "no socket" and distinguishes it from any real port, including 0.
     */
    protected int getLocalPort() throws IceException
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
            throw new IceException(e.getMessage());
        }
    }

    public String getRemoteAddress() throws IceException
    {
        try {
            if (socket == null)
                return "unknown";
            return socket.getAddress();
        }
        catch (IOException e)
        {
            throw new IceException(e.getMessage());
        }
    }

    /**
     * -2 is the same "no socket" marker used by getLocalPort.
     */
    public int getRemotePort() throws IceException
    {
        try {
            if (socket == null)
                return -2;
            else
                return socket.getPort();
        }
        catch (IOException e)
        {
            throw new IceException(e.getMessage());
        }
    }

    private static final String SOCKET_PREFIX = "socket://";
}
