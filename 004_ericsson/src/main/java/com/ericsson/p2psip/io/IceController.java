package com.ericsson.p2psip.io;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;
import com.selrivex.ice.DataMessage;
import com.selrivex.ice.Stun;
import com.selrivex.ice.Address;

import java.io.IOException;

/**
 * Wrapper class for the STUN type connectivity.
 */
public class IceController implements SocketIO {
    private Stun stunAgent;
    private P2pSipLogger logger = P2pSipLogger.getInstance("P2ppStunIO");
    private IPEndpoint remoteEndpoint;
    private IPEndpoint mappedEndpoint;

    /**
     * Constructor. Opens the STUN agent on the given local port. When the
     * connection is no longer needed, the developer should call close( ) method
     * to close the agent and release allocated resources.
     * 
     * @param localPort
     *            Local port for sending and receiving data with STUN agent
     * @param props Configuration data
     * @throws IOException
     */
    public IceController(int localPort, ConfigData props)
            throws IOException {
        logger.enter("P2ppStunIO.<init>(int port): port = " + localPort);
        try {
            // The local IP is bound only when getJavaVersion() is 1. Otherwise null is passed and
            // the agent picks the address.
            if (MyDatagramSocket.getJavaVersion() == 1) {
                stunAgent = new Stun(
                        props.getLocalIP().getIpAddress(), localPort);
            } else {
                stunAgent = new Stun(
                        null, localPort);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(
                    "P2ppStunIO.<init>: An exception was caught: "
                            + ex.toString());
        }
        // Relaying starts enabled, and enableTURNServer can change this later.
        stunAgent.enableTurnserver(true);
        remoteEndpoint = null;
        logger.exit("P2ppStunIO.<init>(int port)");
    }


    /**
     * Constructor.
     * 
     * @param stunHost Hostname of the (public) STUN server
     * @param stunPort Port number of the STUN server
     * @param props Configuration data
     * @throws IOException
     */
    public IceController(String stunHost, int stunPort, ConfigData props)
            throws IOException {
        logger.enter("P2ppStunIO.<init>().");
        try {
            stunAgent = new Stun(
                    props.getLocalIP().getIpAddress());
            // Does a binding request to the STUN server and keeps the mapped address, which
            // getMappedAddress returns.
            Address ta = stunAgent.connectToStunServer(new Address(stunHost,
                    stunPort)).getReflexiveAddress();
            mappedEndpoint = new IPEndpoint(ta.getAddress(), ta.getPort());
        } catch (Exception ex) {
            throw new IOException(
                    "P2ppStunIO.<init>: An exception was caught: "
                            + ex.toString());
        }
        remoteEndpoint = null;
        logger.exit("P2ppStunIO.<init>(int port)");
    }

    /**
     * @see SocketIO#getLocalAddress()
     */
    @Override
    public String getLocalAddress() throws IOException {
        // Both local getters read the agent's bound address and give null or -2 while it has none.
        Address ta = stunAgent.getHostAddress();
        if (ta == null) {
            logger.warning("P2ppIceIO.getLocalAddress(): "
                    + "WARNING: returning NULL!");
            return null;
        }
        return ta.getAddress();
    }

    /**
     * @see SocketIO#getLocalPort()
     */
    @Override
    public int getLocalPort() throws IOException {
        Address ta = stunAgent.getHostAddress();
        if (ta == null) {
            logger.warning("P2ppIceIO.getLocalPort(): "
                    + "WARNING: returning -2!");
            return -2;
        }
        return ta.getPort();
    }

    /**
     * @see SocketIO#getRemoteAddress()
     */
    @Override
    public String getRemoteAddress() throws IOException {
        if (remoteEndpoint != null)
            return remoteEndpoint.getIpAddress();
        else
            return null;
    }

    /**
     * @see SocketIO#getRemotePort()
     */
    @Override
    public int getRemotePort() throws IOException {
        if (remoteEndpoint != null)
            return remoteEndpoint.getPort();
        else
            return -2;
    }

    /**
     * @see SocketIO#getRemoteIPEndpoint()
     */
    @Override
    public IPEndpoint getRemoteIPEndpoint() {
        try {
            String host = getRemoteAddress();
            int port = getRemotePort();
            if (host == null)
                return null;
            else
                return new IPEndpoint(host, port);
        } catch (IOException ex) {
            logger
                    .error("P2ppStunIO.getRemoteIPEndpoint( ): "
                            + "An exception was caught: " + ex.toString());
            return null;
        }
    }

    /**
     * Sends data via STUN.
     * 
     * @throws IOException
     *             if sending fails
     */
    @Override
    public void send(byte[] data, IPEndpoint receiver) throws IOException {
        try {
            Address ta = new Address(receiver.getIpAddress(), receiver
                    .getPort());
            stunAgent.send(ta, data);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(
                    "P2ppStunIO.send( ): An Exception was caught: "
                            + ex.toString());
        }
    }

    /**
     * Returns the mapped address obtained from the STUN server.
     */
    public IPEndpoint getMappedAddress() {
        return mappedEndpoint;
    }

    /**
     * Closes the STUN agent
     */
    @Override
    public void close() throws IOException {
        try {
            stunAgent.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException("P2ppStunIO.close(): "
                    + "An exception was caught: " + ex.toString());
        }
    }

    /**
     * Sets whether the STUN agent may use its TURN server.
     * 
     * @param enable
     *            Whether the TURN server is enabled
     */
    public void enableTURNServer(boolean enable) {
        stunAgent.enableTurnserver(enable);
    }

    /**
     * @see SocketIO#receive()
     */
    @Override
    public byte[] receive() throws Exception {
        logger.enter("P2ppStunIO.receive()");
        DataMessage dg = stunAgent.receive();
        if (dg == null) {
            throw new ReceiveException(
                    "P2ppStunIO.receive(): "
                            + "A null datagram was received from the Stun object!");
        }

        logger
                .debug("P2ppStunIO.receive(): A datagram was received "
                        + "from address: " + dg.getDescription());
        // The remote endpoint is replaced with every datagram, so it always reflects the most
        // recent sender.
        remoteEndpoint = IOUtils.parseDatagramSourceUri(dg.getDescription());
        logger.exit("P2ppStunIO.receive()");
        return dg.getData();
    }
}
