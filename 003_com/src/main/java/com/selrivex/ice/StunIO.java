package com.selrivex.ice;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The STUN socket to send and receive STUN messages.
 */
public class StunIO
{
	/** The shared Logger instance. */
	private P2pSipLogger logger = P2pSipLogger.getInstance();

	/** The connection to send and receive packets. */
	private DatagramSocket connection;

	/** The IP address of this device. */
	private Address hostAddress;

	/**
	 * The largest possible DataMessage length
	 */
	private int datagramMaximumLength;

	/**
	 * Opens a datagram socket bound to the given local address and port.
	 */
	protected StunIO(String localAddress, int localPort) throws Exception
	{
		connection = new DatagramSocket(localPort, InetAddress.getByName(localAddress));
		// The port is read back from the socket, so a requested port of 0 records the port
		// actually bound.
		hostAddress = new Address(localAddress, connection.getLocalPort());
		// Each receive buffer is as large as the socket receive buffer, and any datagram longer
		// than that is cut off.
		datagramMaximumLength = connection.getReceiveBufferSize();
		logger.log("STUN IO: New connection on port " + hostAddress, 5);
	}

	/**
	 * Receives messages.
	 * @return the received datagram with its sender address
	 */
	protected DataMessage receive() throws Exception
	{
		byte[] data = new byte[datagramMaximumLength];
		DatagramPacket datagramPacket = new DatagramPacket(data, data.length);
		connection.receive(datagramPacket);

		String address = "datagram://"+datagramPacket.getAddress().getHostAddress() +":"+ datagramPacket.getPort();
		
		// Only the received length counts, because the buffer is larger than the datagram.
		return new DataMessage(address, datagramPacket.getData(), datagramPacket.getLength());
	}

	/**
	 * Send method
	 * For UNencapsulated AND encapsulated data
	 */
	protected void send(Address addressReceiver, byte[] message, boolean encapsulate, Address addressServer) throws Exception
	{
		if (encapsulate)
		{
			// The log names this message a Send Indication, and it gets a new transaction ID on
			// each call.
			StunMessage stunMessage = new StunMessage(StunMessage.SEND_METHOD, StunMessage.INDICATION, StunMessage.createTransactionID());
			stunMessage.addAddressAttribute(StunMessage.PEER_ADDRESS, addressReceiver, false);
			// An empty payload leaves out the data attribute entirely.
			if (message.length > 0)
				stunMessage.addAttribute(StunMessage.DATA, message);
			logger.log("STUN: Sends Send Indication from " + getHostAddress() + " to " + addressReceiver + " (" + stunMessage.toDatagram().length + " bytes)", 5);
			// An encapsulated message goes to the server, not to the receiver, whose address
			// travels inside the message.
			send(addressServer, stunMessage.toDatagram());
		}
		else
			send(addressReceiver, message);
	}

	/**
	 * Send method
	 * For unencapsulated data only
	 */
	protected void send(Address address, byte[] message) throws Exception
	{
		DatagramPacket datagram;

		datagram = new DatagramPacket(message, message.length);
		// The host name is resolved again on every send.
		datagram.setAddress(InetAddress.getByName(address.getAddress()));
		datagram.setPort(address.getPort());
		connection.send(datagram);
	}

	/**
	 * Close connection.
	 */
	protected void close()
	{
		connection.close();
		logger.log("Closes connection on port: " + hostAddress.getPort(), 5);
	}

	/**
	 * Get the address.
	 * @return the address 
	 */
	protected Address getHostAddress()
	{
		return hostAddress;
	}
}
