package com.selrivex.ice;

import com.ericsson.p2psip.log.Log;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Binding socket operations to STUN client, and handle its network I/O.
 *
 */
public class UdpConnection {

    private DatagramSocket socket;
    private Log log = Log.createDefault();
    private TransportAddress localAddress;
    private int bufferSize;

    protected UdpConnection(String host, int port) throws Exception {
        // Port 0 lets the system choose a port. localAddress records the port actually bound, not
        // the one requested.
        socket = new DatagramSocket(port, InetAddress.getByName(host));
        localAddress = new TransportAddress(host, socket.getLocalPort());
        // Receive buffers are sized to the socket receive buffer, since DatagramPacket silently
        // truncates datagrams longer than its buffer.
        bufferSize = socket.getReceiveBufferSize();

        log.logMessage("STUN IO: New connection on port " + localAddress, 5);
    }

    /**
     * Receive incoming data (blocking)
     * 
     * @return Received IO message
     */
    protected DataMessage receive() throws Exception {
        // A new buffer per call, so the array passed to DataMessage is never overwritten by a
        // later receive.
        byte[] buffer = new byte[bufferSize];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        String description = "datagram://" + packet.getAddress().getHostAddress() + ":" + packet.getPort();

        // Only the first getLength() bytes are datagram content.
        return new DataMessage(description, packet.getData(), packet.getLength());
    }

    /**
     * Send data to remote peer. Optionally, encapsulate data in a TURN Send Indication
     * and send it through the TURN server.
     * 
     * @param remoteAddress destination TransportAddress (host:port)
     * @param data          data to be sent
     * @param relayed       true if encapsulation should be applied
     * @param serverAddress TURN server used as a relay
     */
    protected void sendMessage(TransportAddress remoteAddress, byte[] data, boolean relayed,
            TransportAddress serverAddress) throws Exception {
        if (!relayed) {
            sendRaw(remoteAddress, data);
        } else {
            // Create a new Send Indication with the peer address (attribute 18), and encapsulate data in it
            StunMessage indication = new StunMessage(StunMessage.SEND_METHOD,
                                                     StunMessage.INDICATION,
                                                     StunMessage.createTransactionID());
            indication.addAddressAttribute(StunMessage.PEER_ADDRESS, new Address(remoteAddress.getHost(), remoteAddress.getPort()), false);

            // Attach the data as DATA attribute (19), if any
            if (data.length > 0) {
                indication.addAttribute(StunMessage.DATA, data);
            }

            log.logMessage("STUN: Sends Send Indication from " + getLocalAddress()
                    + " to " + remoteAddress
                    + " (" + indication.toDatagram().length + " bytes)",
                    5);

            // Send the indication to the relay server
            sendRaw(serverAddress, indication.toDatagram());
        }
    }

    /**
     * Send data to the remote peer directly (without Send Indications)
     * 
     * @param remoteAddress destination TransportAddress (host:port)
     * @param data          data to be sent
     */
    protected void sendRaw(TransportAddress remoteAddress, byte[] data) throws Exception {
        DatagramPacket packet = new DatagramPacket(data, data.length);
        // The host string is resolved again on every send.
        packet.setAddress(InetAddress.getByName(remoteAddress.getHost()));
        packet.setPort(remoteAddress.getPort());
        socket.send(packet);
    }

    /**
     * Closes network I/O
     */
    protected void close() {
        // Closing the socket makes a receive() blocked in another thread throw, which ends the
        // client's receive loop.
        socket.close();

        log.logMessage("Closes connection on port: " + localAddress.getPort(), 5);
    }

    /**
     * @return TransportAddress of the local STUN client
     */
    protected TransportAddress getLocalAddress() {
        return localAddress;
    }
}
