/*
 * Base for SIP transport connections. A static table maps address:port/transport keys to
 * connections; getConnection, openServerPort and addConnection fill it, and close empties it. Each
 * connection's ReceiverThread parses messages from the subclass's input stream and stamps them
 * with source, local port, transport and connection. It hands requests to ServerTransport and
 * responses to SipClientTransport under the LockSource lock. An optional inactivity timer is
 * cancelled on each received message and re-armed afterwards. send writes serialized messages to
 * the subclass's output stream, and receive errors on a server connection, or on the configured
 * public SIP port, close and re-open that port.
 */
package com.ericsson.jiam.sip;

import com.ericsson.jiam.Settings;
import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.sip.lexer.ParseException;
import com.ericsson.jiam.sip.lexer.SipParser;
import com.ericsson.jiam.sip.sync.LockSource;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class <code>SipIPConnection</code>
 *
 *
 *
 * A class derived from this class will be instantiated and put in the connection table.
 */
public abstract class SipIPConnection {
    /**
     * Static table of connections keyed by makeKey strings, shared by all instances and by the
     * receiver threads that close them.
     */
    protected static final Hashtable connections = new Hashtable();
    protected SipCore core;
    /**
     * Reassigned from getOutputStream at each send.
     */
    protected OutputStream outputStream;
    /**
     * Set by close before the transport is shut, so the receiver loop ends and the resulting
     * stream error is not handled as a fault; startReceiver clears it again.
     */
    protected boolean closed;

    Log log;

    /** True if this connection is a local server connection.
     */
    private boolean server;

    /** The cached local IP address.
     */
    private static String localIp;

    /**
     * Allows at most one receiver per connection: startReceiver starts a thread only while this is
     * null, and close clears it so a later startReceiver can start a new one.
     */
    private Thread receiver;

    /**
     * Pending inactivity task, or null. resetTimer's return value tells the receiver whether to
     * re-arm it after handling a message.
     */
    private ScheduledTask timer;

    /**
     * Constructor of class <code>SipIPConnection</code>.
     *
     * @param theCore A reference to the SipCore object
     */
    protected SipIPConnection(SipCore theCore) {
        core = theCore;
        server = false;
        log = Log.create("SipIPConn");
    }


    /**
     * Default constructor of class <code>SipIPConnection</code>.
     */
    protected SipIPConnection() {
        core = null;
        server = false;
        log = Log.create("SipIPConn");
    }

    /**
     * Cancels and clears any pending timer and returns true if one existed, which the receiver
     * uses to decide whether to call setTimer again after processing. With no timer it returns
     * false and changes nothing.
     */
    protected boolean resetTimer () {
        SipLog.logInfo("Entering SipIPConnection.resetTimer()", 256);

        if (timer != null) {
            //Stop the previously set timer
            timer.cancel();
            timer = null;
            return true;
        }

        SipLog.logInfo("Exiting SipIPConnection.resetTimer()", 256);
        return false;
    }

    /** Sets a timer that will be canceled whenever a message is received from the remote peer
     */
    protected void setTimer() {
        resetTimer();
        // The task is stored before the setting is checked. Even when the timer is disabled the
        // field is therefore non-null, so the next resetTimer returns true and the receiver calls
        // setTimer again after each message.
        timer = new InactivityTimer( this);

        // A value of 0, which is also the default when the setting is absent, disables the timer.
        // Any other value is the delay in milliseconds; for example, 30000 closes the connection
        // after 30 s without incoming messages.
        int inactivityTimerTime = Settings.getIntProperty( "sipInactivityTimer", 0);
        if ( inactivityTimerTime== 0) {
            SipLog.logInfo("SipIPConnection.setTimer(): The SIP inactivity timer has been disabled in configuration!", 256);
            return;
        }
        SipLog.logInfo("SipIPConnection.setTimer(): Setting the timer to fire in " + inactivityTimerTime + " ms.", 256);
        TimerFacade facade= new TimerFacade();
        facade.schedule( timer, inactivityTimerTime);
    }

    public void setServer(boolean aServer) {
        server = aServer;
    }

    public boolean getServer() {
        return server;
    }

    /**
     * Searches the table under its lock for a connection that has the server flag, the given
     * transport (ignoring case) and the given local port. A SipException from any getLocalPort
     * stops the whole search and yields null, as does finding no match.
     */
    public static SipIPConnection getLocalServerConnection(String transport, int port) {
        try {
            synchronized (connections) {
                for (Enumeration e = connections.elements(); e.hasMoreElements();) {
                    SipIPConnection c = (SipIPConnection) e.nextElement();
                    if (c.server && c.getTransport().equalsIgnoreCase(transport) && c.getLocalPort() == port) {
                        return c;
                    }
                }
            }
        } catch (SipException sipe) {
            SipLog.logInfo( "SipIPConnection.getLocalServerConnection( ): An exception was caught: " + sipe.toString(), 256);
            return null;
        }
        return null;
    }


    /**
     * Method <code>getTransport</code> needs to be implemented elsewhere because it contains transport-specific
     * information.
     */
    public abstract String getTransport();


    /**
     * Wraps IPv6 addresses in brackets so a port can be appended; for example, ::1 becomes [::1],
     * and IPv4 addresses pass unchanged.
     */
    public static String getLocalHostString(ConfigData config) {
        String ip = getLocalIPAddress(config);
        if (IPEndpoint.detectVersion(ip) == 6) {
            ip = "[" + ip + "]";
        }
        return ip;
    }


    /**
     * Method <code>getLocalIPAddress</code> returns the local IP address
     *
     * @param config a reference to the central ConfigData Object
     *
     * @return a String containing the local IP address
     */
    public static String getLocalIPAddress(ConfigData config) {

        if (localIp == null) {
            localIp = config.getProperty("localIPStr");
            SipLog.logInfo("SipIPConnection.getLocalIPAddress(): local IP is " + localIp, 256);
            if (localIp.equals("0.0.0.0")) {
                localIp = "127.0.0.1";
            }
        }
        return localIp;
    }


    /**
     * Hashtable key for a connection.
     */
    protected static String makeKey(String ipAddressStr, int port, String transport) {
        // A null address gives an empty host part, and the transport is lowercased. For example,
        // (null, 5060, "UDP") gives ":5060/udp" and ("host", 5060, "TCP") gives "host:5060/tcp";
        // openServerPort registers server ports in the null-address form.
        StringBuffer key = new StringBuffer((ipAddressStr != null ? ipAddressStr : ""));
        key.append(":");
        key.append(port);
        key.append("/");
        key.append(transport.toLowerCase());
        return key.toString();
    }


    /**
     * True only when getIceConnection finds an ICE connection for this peer.
     */
    public static boolean hasConnection( PeerID peerID) {
        if ( getIceConnection( peerID) != null)
            return true;
        else return false;
    }


    /**
     * Returns the first SipICEConnection whose getRequest compares equal (compareTo returns 0) to
     * peerID; connections of other types are skipped.
     */
    public static SipICEConnection getIceConnection( PeerID peerID) {
        SipIPConnection con = null;
        SipICEConnection iceCon = null;
        for ( Enumeration e= connections.elements(); e.hasMoreElements();) {
            con = (SipIPConnection) e.nextElement();
            if ( con instanceof SipICEConnection) {
                iceCon = (SipICEConnection) con;
                if (iceCon.getRequest().compareTo(peerID) == 0)
                    return iceCon;
            }
        }
        return null;
    }


    public static void addConnection(SipICEConnection con, String ipAddressStr, int port, String transport) {
        Log log= Log.create( "SipIPConn");

        // An existing entry under the same key is kept and the new connection is dropped with a
        // warning, so callers cannot assume their connection was registered.
        String key = makeKey( ipAddressStr, port, transport);
        SipIPConnection existingConnection = (SipIPConnection) connections.get( key);

        if ( existingConnection != null) {
            log.warning( "SipIPConnection.addConnection( ): WARNING: A connection with the same key already exists! Key: " + key);
            return;
        }

        log.debug("SipIPConnection.addConnection( ): Adding a connection with key: " + key);
        synchronized (connections) {
            connections.put(key, con);
        }
        log.info("SipIPConnection.addConnection( ): Added a new SipIPConnection. Key: " + key);
    }


    /**
     * Plain lookup: unlike getConnection, it never creates a connection and returns null when the
     * key is absent.
     */
    public static SipIPConnection findConnection(String ipAddressStr, int port, String transport) {
        String key = makeKey(ipAddressStr, port, transport);
        return (SipIPConnection) connections.get(key);
    }


    public static SipIPConnection getConnection(SipCore theCore, String ipAddressStr, int port, String transport) throws SipException {
        Log log = Log.create("SipIPConn");

        //Check if connection already exists
        String key = makeKey(ipAddressStr, port, transport);
        SipIPConnection con = (SipIPConnection) connections.get(key);

        log.dev("SipIPConnection.getConnection( ): Size of connection table: " + connections.size());

        // A missing entry is created from the transport name. A null address builds a
        // TcpConnection or UdpConnection on the given port with the flag true; otherwise the
        // connection is built for the given address and port.
        if (con == null) {
            log.info("SipIPConnection.getConnection( ): A new connection is created.");
            //If not, check which protocol to use
            if ("tcp".equalsIgnoreCase(transport)) {
                if (ipAddressStr == null) {
                    con = new TcpConnection(theCore, port, true);
                } else {
                    con = new TcpConnection(theCore, ipAddressStr, port);
                }
            } else if ("udp".equalsIgnoreCase(transport)) {
                if (ipAddressStr == null) {
                    con = new UdpConnection(theCore, port, true);
                } else {
                    con = new UdpConnection(theCore, ipAddressStr, port);
                }
            }

            // Any transport other than tcp or udp (ignoring case) leaves con null and throws an
            // unchecked RuntimeException, which callers that catch only SipException will not
            // catch.
            if (con == null) {
                throw new RuntimeException("Unsupported transport " + transport);
            }

            synchronized (connections) {
                connections.put(key, con);
            }
        } else {
            log.info("SipIPConnection.getConnection( ): An existing connection is returned.");
        }
        return con;
    }


    /**
     * Opens a server connection at this port unless one is already registered.
     */
    public static void openServerPort(SipCore core, int port, String transport) throws SipException {
        SipLog.logInfo("Entering method SipIPConnection.openServerPort( )", 256);

        SipIPConnection con;
        //Check if connection already exists
        String key = makeKey(null, port, transport);
        // Server entries use the null-address key, so port 5060 over TCP is looked up as
        // :5060/tcp. If an entry already exists under that key, nothing new is opened.
        con = (SipIPConnection) connections.get(key);

        if (con == null) {
            //If not, check which protocol to use
            if ("tcp".equalsIgnoreCase(transport)) {
                // Server connections are built with the flag false and then marked as server,
                // which getLocalServerConnection and handleException rely on.
                con = new TcpConnection(core, port, false);
                ((SipIPConnection)con).setServer( true);
                connections.put(key, con);
            } else if ("udp".equalsIgnoreCase(transport)) {
                con = new UdpConnection(core, port, false);
               ((SipIPConnection)con).setServer( true);
                connections.put(key, con);
            } else {
                throw new RuntimeException("Unsupported transport " + transport);
            }
        }
        SipLog.logInfo("Exiting method SipIPConnection.openServerPort( )", 256);
    }


    /**
     * Remove the connection from the set.
     */
    protected static void unregisterConnection(SipIPConnection theConnection) {
        // A null argument throws at once. Otherwise every key that maps to this connection is
        // removed, so a connection stored under several keys disappears from all of them.
        if (theConnection == null) {
            throw new NullPointerException("SipIPConnection.unregisterConnection( ): Unregistering a null connection!");
        }
        for (Enumeration e = connections.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            if (theConnection.equals(connections.get(key))) {
                connections.remove(key);
            }
        }
    }


    /**
     * Each close also unregisters its connection. A SipException from any close stops the loop and
     * propagates before the clear below runs.
     */
    protected static void closeAllConnections() throws SipException {
        SipLog.logInfo("SipIPConnection.closeAllConnections( ): All SIP connections will be closed.", 256);
        for (Enumeration e = connections.elements(); e.hasMoreElements();) {
            SipIPConnection c = (SipIPConnection) e.nextElement();
            c.close();
        }
        // This is not needed because all the connections will have unregistered themselves.
        connections.clear();
    }


    /**
     * Open a management thread.
     */
    protected void startReceiver() {
        // closed is cleared before the thread starts so that its loop runs; after close has
        // cleared receiver, calling this again starts a new thread.
        if (receiver== null) {
            closed = false;
            receiver = new ReceiverThread( this);
            receiver.start();
        }
    }


    /**
     * Method <code>getSourceIP</code> retrieves the IP endpoint that has sent the message which is received.
     *
     * @return The IP address, port and transport of the remote host.
     */
    private IPEndpoint getSourceIp() {
        SipLog.logInfo("Entering SipIPConnection.getSourceIP()", 256);

        String remoteAddressStr = null;
        int remotePort = -3;
        String transportStr = null;

        // The initial values remain when a lookup throws. A missing address makes the method
        // return null, while a missing transport is only logged and the endpoint is still built.
        try {
            remoteAddressStr = getRemoteAddress();
            remotePort = getRemotePort();
            transportStr = getTransport();
        } catch (SipException sipe) {
            SipLog.logInfo( "SipIPConnection.getSourceIP(): Caught a SipException while getting remote address, port or transport: " + sipe.toString(), 256);
        }

        if ( remoteAddressStr== null) {
            SipLog.logInfo( "SipIPConnection.getSourceIP(): ERROR: remoteAddressStr==null, so returning null!", 256);
            return null;
        }
        if (transportStr== null)
            SipLog.logInfo( "SipIPConnection.getSourceIP(): ERROR: transportStr==null!", 256);

        IPEndpoint ret = new IPEndpoint( remoteAddressStr, remotePort, transportStr);

        SipLog.logInfo("Exiting SipIPConnection.getSourceIP()", 256);
        return ret;
    }


    private void processRequest( SipRequest aRequest) {
        SipLog.logInfo("SipIPConnection.processRequest( ): Received a SIP request.", 256);
        if (core== null)
            SipLog.logInfo( "SipIPConnection.processRequest( ): WARNING: core is NULL!", 256);

        // The request is bound to this connection's core before dispatch; a null core is only
        // logged here.
        aRequest.setCore( core);

        try {
            // Request handling runs under the lock from LockSource, so it is serialized with other
            // code holding that lock. Any exception is reported to core and the receiver loop
            // keeps running.
            synchronized (LockSource.getLock()) {
                ServerTransport.process( aRequest, this);
            }
        } catch (Exception e) {
            String msg= "SipIPConnection.processRequest( ): ERROR: An Exception was caught while processing a SIP request: " + e.toString();
            e.printStackTrace();
            SipLog.logInfo( msg, 256);
            core.reportException( new SipException( msg));
        }
    }


    private void processResponse( SipResponse aResponse) {
        SipLog.logInfo("SipIPConnection.processResponse( ): Received a SIP response.", 256);
        try {
            // Responses are handled under the same shared lock as requests, and errors are
            // reported in the same way.
            synchronized (LockSource.getLock()) {
                SipClientTransport.receive( aResponse, core.getSettings());
            }
        } catch (Exception e) {
            String msg= "SipIPConnection.processResponse( ): ERROR: An Exception was caught while processing a SIP response: " + e.toString();
            e.printStackTrace();
            SipLog.logInfo( msg, 256);
            core.reportException( new SipException( msg));
        }
    }


    /** Logs an incoming SIP message.
     * @param aSipMessage the received message
     */
    private void logIncomingMessage( SipMessage aSipMessage) {
        try {
            //Log the source
            log.logRaw("\n" + SipLog.timestamp() + " SipIPConnection.Receiver.run( ): [" + getLocalAddress() + ":" + getLocalPort() + "]<--" + toString() + "--[" + getRemoteAddress() + ":" + getRemotePort() + "]\n", 4);
            // At level 5 or above the full message is logged with carriage returns turned into
            // spaces; below that only its describe() summary is logged. A SipException from an
            // address or port lookup skips the rest of the logging.
            if (log.getLevel() >= 5) {
                log.logRaw(aSipMessage.toString().replace('\r', ' ') + "\n", 5);
            } else {
                log.logRaw(aSipMessage.describe(), 4);
            }
        } catch (SipException sipe) {
            log.error("SipIPConnection.logIncomingMessage( ): A SipException was caught: " + sipe.toString());
        }
    }


    /** Class ReceiverThread is a thread that waits for the SIP messages arriving through
     * this connection and passes them to the SIP Parser to be processed.
     */
    private class ReceiverThread
            extends Thread {
        /**
         * Set to the enclosing connection and attached to every parsed message as its connection.
         */
        final SipIPConnection connection;

        ReceiverThread( SipIPConnection c) {
            super();
            connection= c;
        }

        @Override
        public void run() {
            try {
                // Loops until close sets closed or a null message breaks out; each pass blocks in
                // the parser while it reads the subclass's input stream.
                while (!closed) {
                    SipLog.logInfo("SipIPConnection.Receiver.run(): Calling SipParser.", 256);
                    // Parse the message

                    SipMessage message = null;
                    try {
                        // A ParseException drops the bytes read and moves on to the next message
                        // instead of closing the connection.
                        message = SipParser.parse( getInputStream()).parseMessage();
                    } catch ( ParseException pe) {
                        //Ignore whatever came in and keep the connection open
                        SipLog.logInfo( "SipIPConnection.Receiver.run( ): A ParseException was caught: " + pe.toString() + ". Ignoring the received bytes.", 256);
                        continue;
                    }

                    SipLog.logInfo("SipIPConnection.Receiver.run(): Got a SIP message from SipParser.", 256);
                    // A null message ends the loop and the thread, and the error is reported to
                    // core.
                    if (message == null) {
                        log.warning("SipIPConnection.Receiver.run(): A null SIP message! Leaving the while loop.");
                        core.reportException( new SipException( "SIP parser returned a null SIP message!"));
                        break;
                    }

                    // The timer is cancelled before handling so it cannot fire while the message
                    // is processed, and it is re-armed at the end only if it had been pending. A
                    // connection that never called setTimer therefore never gets a timer here.
                    boolean timerReseted= resetTimer();
                    logIncomingMessage( message);

                    // Attached before dispatch. The endpoint is null when getSourceIp cannot get
                    // the remote address.
                    IPEndpoint endPoint= getSourceIp();
                    message.setSourceAddress( endPoint);
                    message.setLocalPort( getLocalPort());

                    String transport = getTransport();
                    message.setTransport( transport);
                    message.setConnection( connection);

                    // Messages that are neither a request nor a response are not dispatched, but
                    // the timer is still re-armed.
                    if ( message instanceof SipRequest)
                        processRequest( ( SipRequest) message);
                    else if ( message instanceof SipResponse)
                        processResponse( ( SipResponse) message);

                    if ( timerReseted)
                        setTimer();
                }
            } catch (IOException ioe) {
                // After close, closed is already true, so the stream error caused by
                // closeTransport ends the thread without further handling; otherwise the error
                // goes to handleException.
                if (!closed) {
                    log.error("SipIPConnection.Receiver.run(): An IOException was caught: " + ioe.toString());
                    handleException(ioe);
                }
            } catch (Exception e) {
                if ( e instanceof InterruptedIOException) {
                    log.error("SipIPConnection.Receiver.run(): An InterruptedIOException was caught: " + e.toString() + ", so returning from Receiver." +
                              "run()");
                    return;
                }
                // Other exceptions follow the same rule, except that after close they are still
                // reported to core.
                if (!closed) {
                    log.error("SipIPConnection.Receiver.run(): An Exception was caught: " + e.toString());
                    handleException( e);
                } else {
                    log.info("SipIPConnection.Receiver is stopping.");
                    core.reportException( new SipException( "SipIPConnection.Receiver.run(): An exception was caught: " + e.toString()));
                }
            }
        }  //End method run
    } //End class ReceiverThread





    abstract protected InputStream getInputStream() throws IOException;


    /**
     * Method <code>getLocalAddress</code> implemented in derived classes.
     */
    abstract protected String getLocalAddress() throws SipException;


    /**
     * Method <code>getLocalPort</code> implemented in derived classes.
     */
    abstract protected int getLocalPort() throws SipException;


    /**
     * Method <code>getOutputStream</code> implemented in derived classes.
     */
    abstract protected OutputStream getOutputStream() throws SipException;


    /**
     * Method <code>getRemoteAddress</code> implemented in derived classes.
     */
    abstract public String getRemoteAddress() throws SipException;


    /**
     * Method <code>getRemotePort</code> implemented in derived classes.
     */
    abstract public int getRemotePort() throws SipException;


    /**
     * Method <code>handleException</code> handles an exception
     */
    private void handleException(Exception e) {
        // These defaults stand in the log and in the server check when a lookup throws. Each
        // lookup is guarded separately, so one failure does not lose the others.
        String remoteAddressStr = "unknown";
        int remotePort = -1;
        int localPort = -1;
        // Public SIP server port from settings, 5060 when unset. A connection on this local port
        // is treated as a server even when its server flag is false. For example, with the default
        // setting a client on local port 40000 only reports the error, while one on 5060 is closed
        // and re-opened.
        int sipServerPort = Settings.getIntProperty( "sipServerPortPublic", 5060);

        SipLog.logInfo( "SipIPConnection.handleException(): Size of SIP connection table: " + connections.size(), 256);

        try {
            remoteAddressStr = getRemoteAddress();
        } catch (SipException sipe) {
            SipLog.logInfo( "SipIPConnection.handleException(): A SipException was caught while getting the remote address: " + e.toString(), 256);
        }
        try {
            remotePort = getRemotePort();
        } catch (SipException sipe) {
            SipLog.logInfo( "SipIPConnection.handleException(): A SipException was caught while getting the remote port: " + e.toString(), 256);
        }
        try {
            localPort = getLocalPort();
        } catch (SipException sipe) {
            SipLog.logInfo( "SipIPConnection.handleException(): A SipException was caught while getting the local port: " + e.toString(), 256);
        }
        String transportStr = getTransport();
        SipLog.logInfo( "SipIPConnection.handleException(): An Exception was caught: " + e.toString() + ", remote address: " + remoteAddressStr + ", remote port: " +
                     remotePort + ", local port: " + localPort + ", transport: " + transportStr, 256);
        System.out.println("SipIPConnection.handleException(): An Exception was caught: " + e.toString() + ", remote address: " + remoteAddressStr + ", remote port: " +
                     remotePort + ", local port: " + localPort + ", transport: " + transportStr);

        e.printStackTrace();

        //Check if this connection is the local SIP server (this will prevent killing a client connection by accident)
        //If it is not, inform the user that the remote client encountered an exception.
        if ( ( localPort != sipServerPort) && ( server== false)) {
            core.reportException(new SipException( "SipIPConnection.handleException(): An Exception was caught: " + e.toString() + ", remote address: " + remoteAddressStr + ", remote port: " +
                     remotePort + ", local port: " + localPort));
            return;
        }

        //If it is a local SIP server, terminate the connection and re-open.
        try {
            SipLog.logInfo( "SipIPConnection.handleException( ): The exception was thrown by the local server connection. The local server connection will be closed.", 256);
            // close unregisters this connection first, so if it was stored under the server key,
            // openServerPort below creates a new connection on the same local port and transport.
            // This object itself stays closed.
            close();
        } catch ( SipException sipe) {
            SipLog.logInfo( "SipIPConnection.handleException( ): Caught a SipException while closing the connection: " + e.toString(), 256);
        }
        try {
            SipLog.logInfo( "SipIPConnection.handleException( ): The local server connection will be re-opened", 256);
            SipIPConnection.openServerPort( core, localPort, getTransport());
        } catch ( SipException sipe) {
            SipLog.logInfo( "SipIPConnection.handleException( ): Caught a SipException while re-opening the local server connection: " + e.toString(), 256);
        }

        core.reportException(new SipException( "The local server connection (" + transportStr + ") encountered an " +
                                    "Exception. The local server connection was re-opened."));
    }



    /**
     * Method <code>send</code> sends a SIP message over this SipConnection.
     *
     *
     *
     * @param message A protocol-dependent representation of a SIP message.
     *
     * @see SipMessage
     */
    protected void send(SipMessage message) throws SipException {
        // A null message throws the unchecked IllegalArgumentException, not SipException.
        if ( message == null) {
            SipLog.logInfo( "SipIPConnection.send( ): The SIP message is NULL!", 512);
            throw new IllegalArgumentException( "SipIPConnection.send( ): The SIP message is NULL!");
        }

        SipLog.logInfo("SipIPConnection.send( ): Sending a SIP " + message.describe() + " message.", 256);

        // The message is stamped with this connection's transport before it is serialized below.
        message.setTransport(getTransport());

        // Setup the output stream
        outputStream = getOutputStream();

        //Send the SIP message
        String content = message.toString();

        try {
            // The text is encoded with the platform default charset. An IOException is wrapped in
            // a SipException, and the message is then not logged as sent.
            outputStream.write(content.getBytes());
            outputStream.flush();
        } catch (IOException ioe) {
            throw new SipException("SipIPConnection.send( ): An IOException was caught while writing to the output stream." + ioe.getMessage());
        }

        logOutgoingMessage( message, content);
    }


    /** Logs an outgoing SIP message.
     * @param aSipMessage the sent message
     * @param content the text that was written to the output stream
     */
    private void logOutgoingMessage(SipMessage aSipMessage, String content) {
        try {
            log.logRaw("\n" + SipLog.timestamp() + " [" + getLocalAddress() + ":" + getLocalPort() + "]--" + toString() + "-->[" + getRemoteAddress() + ":" + getRemotePort() + "]\n", 4);
            if (log.getLevel() >= 5) {
                // The content is passed through the default charset so the log shows the text as
                // it was encoded, with carriage returns blanked. Below level 5 only the summary is
                // logged.
                log.logRaw(new String( content.getBytes()).replace('\r', ' ') + "\n", 5);
            } else {
                log.logRaw(aSipMessage.describe() + "\n", 4);
            }
        } catch (SipException sipe) {
            log.error("SipIPConnection.logOutgoingMessage( ): A SipException was caught: " + sipe.toString());
        }
    }


    /**
     * Closes every ICE connection whose request compares equal to peerID. A failing close is
     * logged and the scan continues with the next entry.
     */
    public static void closeIceConnections( PeerID peerID) {
        if ( connections == null) {
            return;
        }
        for (Enumeration e = connections.elements(); e.hasMoreElements();) {
            SipIPConnection con= ( SipIPConnection) e.nextElement();
            //Make sure this object is a SipICEConnection
            if ( con instanceof SipICEConnection) {
                SipICEConnection iceCon= ( SipICEConnection) con;
                if ( iceCon.getRequest().compareTo( peerID) == 0) {
                    try {
                        SipLog.logInfo( "SipIPConnection.close(PeerID): Closing a SIP ICE connection", 256);
                        iceCon.close();
                    } catch ( SipException sipe) {
                        SipLog.logInfo( "SipIPConnection.close(PeerID): An exception was caught: " + sipe.toString(), 256);
                    }
                }
            }
        }
    }


    /**
     * Method <code>close</code> closes this connection.
     */
    protected void close() throws SipException {
        // Unregistering first keeps lookups from returning a connection that is closing. closed is
        // set before closeTransport, so the receiver treats the resulting stream error as a normal
        // stop rather than calling handleException. Clearing receiver lets startReceiver run
        // again.
        SipLog.logInfo( "SipIPConnection.close( ): Closing connection.", 256);
        unregisterConnection( this);
        resetTimer();  //There is no data exchange so stop the countdown.
        closed= true;
        receiver= null;

        closeTransport();
        SipLog.logInfo( "Closed " + SipIPConnection.this, 256);
    }


    /**
     * Method <code>closeTransport</code> needs to be implemented elsewhere as it is transport-specific.
     */
    abstract public void closeTransport() throws SipException;


    /**
     * Transport name followed by the hash code in hex; for example, transport "udp" with hash code
     * 255 gives udp(ff). Log lines use it to tell connections apart.
     */
    @Override
    public String toString() {
        return getTransport() +
                "(" + Integer.toHexString(this.hashCode()) + ")";
    }
}
