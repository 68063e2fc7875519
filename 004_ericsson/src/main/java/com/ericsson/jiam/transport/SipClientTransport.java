package com.ericsson.jiam.transport;

import com.ericsson.jiam.Log;
import com.ericsson.jiam.address.HostPort;
import com.ericsson.jiam.transport.header.ViaEntry;
import com.ericsson.jiam.transport.header.ViaHeader;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

/**
 * Picks or creates the connection for an outgoing request and stamps the top Via with the address
 * and port where replies should arrive.
 */
public class SipClientTransport
{
    /**
     * In mode 1 an ICE session advertises its own endpoint; otherwise the configured port is used,
     * defaulting to 5061 for TLS and 5060 for anything else. The port chosen is returned so the
     * caller can open a listener on it.
     */
    private static int fillViaHeader(Connection connection,
                                     SipRequest request,
                                     SipCore core,
                                     String transport)
                                     throws IceException
    {
        // Set the sent-by and transport of the top Via.
        ViaEntry via = ((ViaHeader)request.getHeader("Via")).get(0);

        // Only the first Via entry is checked for null; a request with no Via header at all fails
        // with a cast or NullPointerException before reaching this check.
        if (via == null) {
            throw new IceException("Missing Via header");
        }

        int localPort;
        String localAddress;

        if (connection instanceof IceSession && core.getMode() == 1)
        {
            IPEndpoint endpoint = ((IceSession)connection).getEndpoint();

            localAddress = endpoint.getFormattedIpAddress();
            localPort = endpoint.getPort();
        }
        else
        {
            localAddress = Connection.getLocalIpAddress(core.getConfig());

            if (core.getMode() == 1)
            {
                localPort = com.ericsson.jiam.Config.getInt("sipServerPortPublic",
                       "tls".equalsIgnoreCase(transport) ? 5061 : 5060);
            }
            else
            {
                localPort = com.ericsson.jiam.Config.getInt("sipServerPortLocal",
                       "tls".equalsIgnoreCase(transport) ? 5061 : 5060);
            }
        }

        via.setSentBy(new HostPort(localAddress, localPort));

        via.setTransport(transport);

        return localPort;
    }

    protected static void sendRequest(SipCore core, SipRequest request,
                                      String receiverAddr, int receiverPort,
                                      String transport) throws IceException
    {
        Log.log("SipClientTransport is sending " + request.getStartLine() + " to " + receiverAddr +
                ":" + receiverPort + "/" + transport, 128);

        ConfigData config = core.getConfig();
        Connection connection;
        int localPort;

        // In plain proxy mode the request goes out of the UDP socket it came in on. If none is
        // found, the null is only logged, and the later use of udp fails with
        // NullPointerException.
        if (!config.getBooleanProperty("useICE") && config.getBooleanProperty("plainSipProxyMode"))
        {
            // Send from the UDP connection that received the request.
            Log.log("SipClientTransport.send( ): Sending the request from the local server port.", 128);

            connection = Connection.findConnection("udp", request.getReceivedPort());

            if (connection == null) {
                Log.log("SipClientTransport.send( ): No connection found. The 'received on' port: "
                        + request.getReceivedPort(), 128);
            }

            UdpConnection udp = (UdpConnection)connection;

            Log.log("SipServerTransport.send( ): Sending " + request.getStartLine() + " to " + receiverAddr +
                 ":" + receiverPort, 128);

            localPort = fillViaHeader(connection, request, core, transport);

            udp.sendTo(request, receiverAddr, receiverPort);
        }
        else
        {
            connection = Connection.create(core, receiverAddr, receiverPort, transport);

            localPort = fillViaHeader(connection, request, core, transport);

            if (!(connection instanceof IceSession) || core.getMode() != 1)
            {
                // Opens or reuses a listener on the advertised Via port so responses sent there
                // have a receiver.
                Connection.create(core, null, localPort, transport);
            }

            connection.send(request);
        }
    }

    protected static void receiveResponse(SipResponse response, ConfigData config)
                                          throws IceException
    {
        Log.log("SipClientTransport received " + response.getStartLine(), 128);

        // Responses whose top Via sent-by host is not this host are dropped, unless ICE is in use.
        ViaEntry topVia = ((ViaHeader)response.getHeader("Via")).get(0);

        if (topVia.getSentBy().getHost().equals(Connection.getLocalIpAddress(config)) == false &&
            config.getBooleanProperty("useICE") == false)
        {
            Log.log("SipClientTransport.receive( ): WARNING: Top Via sent-by does " +
                    "not equal to the local IP address! Ignoring the response.", 128);
            return;
        }

        Transaction transaction = Transaction.findTransaction(response);

        // When no client transaction matches, the response goes straight to its core with no
        // transaction.
        if (transaction instanceof ClientTransaction)
        {
            Log.log("SipClientTransport.receive(resp): A client transaction was found.",
                    128);

            // Deliver the response for processing.
            ((ClientTransaction)transaction).receive(response);
        }
        else
        {
            Log.log("SipClientTransport.receive(resp): A server transaction was found.",
                    128);

            // Deliver the response for processing.
            if (response.getCore() != null)
                response.getCore().dispatchResponse(response, null);
            else
                Log.log("SipClientTransport.receive( ): WARNING: Cannot process the " +
                        "response, response.getCore() is null!", 128);
        }
    }
}
