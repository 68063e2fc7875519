/*
 * Sends requests for client transactions and routes incoming responses back to them. sendRequest
 * picks the outgoing connection: the UDP server socket the request arrived on in plain proxy mode
 * without ICE, otherwise a connection found by destination. It then rewrites the top Via with
 * fillViaHeader and writes the message. receiveResponse drops responses whose top Via host is not
 * the local address, unless ICE is on. It hands the rest to the matching ClientTransaction or,
 * without one, directly to the response's core.
 */
package com.ericsson.jiam.transport;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.SipCore;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipTransaction;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.header.ViaHeader;
import com.ericsson.jiam.sip.header.ViaHop;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

public class SipClientTransport
{
    /**
     * Sets the top Via's sent-by to the address and port the request leaves from, sets its
     * transport, and returns the port. With an ICE connection on a core of type 1, both values
     * come from the selected local candidate. Otherwise the address comes from the P2P config, and
     * the port from sipServerPortPublic on a type 1 core or sipServerPortLocal on any other.
     */
    private static int fillViaHeader(SipIPConnection connection,
                                     SipRequest request,
                                     SipCore core,
                                     String transport)
                                     throws SipException
    {
        // Set the sent-by and transport of the top Via.
        ViaHop via = ((ViaHeader)request.getHeader("Via")).getHop(0);

        if (via == null) {
            throw new SipException("Missing Via header");
        }

        int localPort;
        String localAddress;

        if (connection instanceof SipICEConnection && core.getCoreType() == 1)
        {
            IPEndpoint endpoint = ((SipICEConnection)connection).getIPEOfSelectedLocalCandidate();

            localAddress = endpoint.getFormattedIpAddress();
            localPort = endpoint.getPort();
        }
        else
        {
            localAddress = SipIPConnection.getLocalIPAddress(core.getP2PConfig());

            // Example: a TLS request from a type 1 core without sipServerPortPublic set advertises
            // port 5061; over UDP or TCP it would advertise 5060.
            if (core.getCoreType() == 1)
            {
                localPort = Configuration.getProperty("sipServerPortPublic",
                       "tls".equalsIgnoreCase(transport) ? 5061 : 5060);
            }
            else
            {
                localPort = Configuration.getProperty("sipServerPortLocal",
                       "tls".equalsIgnoreCase(transport) ? 5061 : 5060);
            }
        }

        via.setSentBy(new HostPort(localAddress, localPort));

        via.setTransport(transport);

        return localPort;
    }

    /**
     * core supplies the P2P config and the connection lookup; receiverAddr and receiverPort are
     * the next hop. A failure surfaces as a SipException. On a first send this makes
     * ClientTransaction close itself; on a retransmission it reaches handleException.
     */
    protected static void sendRequest(SipCore core, SipRequest request,
                                      String receiverAddr, int receiverPort,
                                      String transport) throws SipException
    {
        Logger.log("SipClientTransport is sending " + request.toShortString() + " to " + receiverAddr +
                ":" + receiverPort + "/" + transport, 128);

        ConfigData config = core.getP2PConfig();
        SipIPConnection connection;
        int localPort;

        // In plain proxy mode the request goes out of the UDP socket it came in on. If none is
        // found, this is logged and a SipException is thrown.
        if (!config.getBooleanProperty("useICE") && config.getBooleanProperty("plainSipProxyMode"))
        {
            // Send from the UDP connection that received the request.
            Logger.log("SipClientTransport.send( ): Sending the request from the local server port.", 128);

            connection = SipIPConnection.getLocalServerConnection("udp", request.getReceivedOnPort());

            if (connection == null) {
                Logger.log("SipClientTransport.send( ): No connection found. The 'received on' port: "
                        + request.getReceivedOnPort(), 128);
                throw new SipException("No local server connection found");
            }

            UdpConnection udp = (UdpConnection)connection;

            Logger.log("SipServerTransport.send( ): Sending " + request.toShortString() + " to " + receiverAddr +
                 ":" + receiverPort, 128);

            // The Via must be rewritten before sendTo serialises the request, so the advertised
            // sent-by matches this socket.
            localPort = fillViaHeader(connection, request, core, transport);

            udp.sendTo(request, receiverAddr, receiverPort);
        }
        else
        {
            // The Via is filled only after the connection is chosen, because with ICE the
            // advertised address depends on that connection's selected candidate.
            connection = SipIPConnection.getConnection(core, receiverAddr, receiverPort, transport);

            localPort = fillViaHeader(connection, request, core, transport);

            if (!(connection instanceof SipICEConnection) || core.getCoreType() != 1)
            {
                SipIPConnection.getConnection(core, null, localPort, transport);
            }

            connection.send(request);
        }
    }

    protected static void receiveResponse(SipResponse response, ConfigData config)
                                          throws SipException
    {
        Logger.log("SipClientTransport received " + response.toShortString(), 128);

        ViaHop topVia = ((ViaHeader)response.getHeader("Via")).getHop(0);

        // Without ICE, a response whose top Via host differs from the local IP address is
        // discarded. With ICE on a type 1 core, fillViaHeader may have advertised a candidate
        // address instead, so the check is skipped.
        if (topVia.getSentBy().getHost().equals(SipIPConnection.getLocalIPAddress(config)) == false &&
            config.getBooleanProperty("useICE") == false)
        {
            Logger.log("SipClientTransport.receive( ): WARNING: Top Via sent-by does " +
                    "not equal to the local IP address! Ignoring the response.", 128);
            return;
        }

        SipTransaction transaction = ClientTransaction.findTransaction(response);

        // Anything that is not a ClientTransaction, including no match at all, takes the else
        // branch and reaches the core with a null transaction.
        if (transaction instanceof ClientTransaction)
        {
            Logger.log("SipClientTransport.receive(resp): A client transaction was found.",
                    128);

            // Deliver the response for processing.
            ((ClientTransaction)transaction).receive(response);
        }
        else
        {
            Logger.log("SipClientTransport.receive(resp): A server transaction was found.",
                    128);

            // Deliver the response for processing.
            if (response.getCore() != null)
                response.getCore().receive(response, null);
            else
                Logger.log("SipClientTransport.receive( ): WARNING: Cannot process the " +
                        "response, response.getCore() is null!", 128);
        }
    }
}
