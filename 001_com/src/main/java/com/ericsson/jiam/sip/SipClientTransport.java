package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.Settings;
import com.ericsson.jiam.header.ViaHeader;
import com.ericsson.jiam.header.ViaHeaderValue;
import com.ericsson.jiam.sip.uri.HostPort;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

/**
 * Class <code>SipClientTransport</code> implements methods that send SIP
 * requests and receive SIP responses over IP connections. It relies on
 * <code>SipIPConnection</code> objects to access the IP connections.
 *
 */
public class SipClientTransport {

    /**
     * Resolves the Via header in the outgoing SIP request.
     *
     * @param connection
     *          the connection that will be used to send the request
     * @param request
     *          the outgoing request
     * @param core
     *          the owner of the request
     * @param transport
     *          the transport protocol to be used
     * @return the local port used to send the SIP request
     */
    private static int resolvePort(SipIPConnection connection, SipRequest request,
            SipCore core, String transport) throws SipException {

        // Only the topmost Via value (index 0) is read and rewritten; a request without a Via is
        // rejected.
        ViaHeaderValue via = ((ViaHeader)
                request.getHeader(SipConstants.HEADER_VIA)).getValue(0);

        if (via == null) {
            throw new SipException("Missing Via header");
        }

        String host;
        int port;

        // An ICE connection in public mode advertises the connection's source endpoint. Otherwise
        // the configured server port is used, 5061 by default for TLS and 5060 for anything else.
        if (connection instanceof SipICEConnection && core.getMode() == SipCore.PUBLIC_MODE) {
            // ICE connection in public mode: use the connection's source address
            IPEndpoint e = ((SipICEConnection) connection).getSourceIp();
            host = e.getBracketedAddress();
            port = e.getPort();
        } else {
            host = SipIPConnection.getLocalHostString(core.getSettings());
            if (core.getMode() == SipCore.PUBLIC_MODE) {
                port = Settings.getIntProperty("sipServerPortPublic",
                        (SipConstants.TRANSPORT_TLS.equalsIgnoreCase(transport)
                                ? SipConstants.DEFAULT_TLS_PORT : SipConstants.DEFAULT_PORT));
            } else {
                port = Settings.getIntProperty("sipServerPortLocal",
                        (SipConstants.TRANSPORT_TLS.equalsIgnoreCase(transport)
                                ? SipConstants.DEFAULT_TLS_PORT : SipConstants.DEFAULT_PORT));
            }
        }

        // The Via sent-by and transport are overwritten on every send, retransmissions included.
        via.setParams(new HostPort(host, port));
        via.setTransport(transport);

        // The returned value is the advertised port, not necessarily the socket's actual port.
        return port;
    }

    /**
     * Sends a SIP request over a selected IP connection (one-time operation).
     *
     * @param core
     *          the owner of the request
     * @param request
     *          the outgoing request
     * @param ip
     *          the destination IP
     * @param port
     *          the destination port
     * @param transport
     *          the transport protocol to be used
     * @throws SipException
     *           if the request cannot be sent
     */
    protected static void send(SipCore core, SipRequest request, String ip,
            int port, String transport) throws SipException {

        SipLog.logInfo("SipClientTransport is sending " + request.describe()
                + " to " + ip + ":" + port + "/" + transport, 128);

        ConfigData config = core.getSettings();
        SipIPConnection connection;

        // without ICE, in plain SIP proxy mode, send from the local server port
        if (!config.getBooleanProperty("useICE")
                && config.getBooleanProperty("plainSipProxyMode")) {

            // With plainSipProxyMode and no ICE, the request always goes out over UDP from the local
            // server connection on the port it was received on. The transport argument is then
            // written only into the Via.
            SipLog.logInfo("SipClientTransport.send( ): "
                    + "Sending the request from the local server port.", 128);

            connection = SipIPConnection.getLocalServerConnection(
                    SipConstants.TRANSPORT_UDP, request.getReceivedOnPort());

            if (connection == null) {
                SipLog.logInfo("SipClientTransport.send( ): "
                        + "No connection found. The 'received on' port: "
                        + request.getReceivedOnPort(), 128);
                throw new SipException("No local server connection found");
            }

            UdpConnection conn = (UdpConnection) connection;
            SipLog.logInfo("SipServerTransport.send( ): Sending "
                    + request.describe() + " to " + ip + ":" + port, 128);
            resolvePort(connection, request, core, transport);
            conn.sendTo(request, ip, port);
            return;
        }
        // otherwise, use the public way of sending
        connection = SipIPConnection.getConnection(core, ip, port, transport);

        // The Via must be resolved before connection.send() so that the sent-by matches the
        // connection in use.
        int localPort = resolvePort(connection, request, core, transport);

        // Except for ICE in public mode, a connection is also opened for the advertised local
        // port.
        if (!(connection instanceof SipICEConnection)
                || core.getMode() != SipCore.PUBLIC_MODE) {
            // also open a connection on the local port
            SipIPConnection.getConnection(core, null, localPort, transport);
        }

        connection.send(request);
    }

    /**
     * Receives a SIP response (as a method of a one-time operation).
     *
     * @param response
     *          the incoming response
     * @param config
     *          the settings of the receiving core
     * @throws SipException
     *           if the response cannot be processed
     */
    protected static void receive(SipResponse response, ConfigData config)
            throws SipException {
        SipLog.logInfo("SipClientTransport received " + response.describe(), 128);

        /*
         * If the host of the topmost Via header is not the local IP address,
         * the response is dropped (unless ICE is used).
         */
        String viaHost = ((ViaHeader) response.getHeader(SipConstants.HEADER_VIA))
                .getValue(0).getParams().getHost();

        // The topmost Via host must equal the local host string. With useICE set, this check is
        // skipped entirely.
        if (!viaHost.equals(SipIPConnection.getLocalHostString(config))) {
            if (!config.getBooleanProperty("useICE")) {
                SipLog
                        .logInfo(
                                "SipClientTransport.receive( ): "
                                        + "WARNING: Top Via sent-by does not equal to the local IP address! Ignoring the response.",
                                128);
                return;
            }
        }

        // find a matching ClientTransaction for the response
        SipTransaction tr = SipTransaction.matchTransaction(response);

        // if a matching transaction is found
        if (tr instanceof ClientTransaction2) {
            SipLog
                    .logInfo(
                            "SipClientTransport.receive(resp): A client transaction was found.",
                            128);
            ((ClientTransaction2) tr).receive(response);
        } else {
            // otherwise, let the owner core handle the response
            SipLog.logInfo(
                    "SipClientTransport.receive(resp): A server transaction was found.",
                    128);

            // This branch handles every response that does not match a client transaction,
            // including the case where no transaction matched at all.
            if (response.getOwner() != null) {
                response.getOwner().dispatchMessage(response, null);
            } else {
                SipLog
                        .logInfo(
                                "SipClientTransport.receive( ): WARNING: Cannot process the response, response.getCore() is null!",
                                128);
            }
        }
    }
}
