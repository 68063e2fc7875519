package com.ericsson.p2psip.transport;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.message.P2ppMessage;

import com.ericsson.jiam.SimuSensor;
import com.ericsson.jiam.SimuTopology;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.io.EncodedMsg;
import com.ericsson.p2psip.measurement.SimuMeasurementData;
import com.ericsson.p2psip.stats.Sizes;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;

/**
 * This class simulates the network interface. Messages are exchanged
 * through the queues of {@link SimuConnHandler} instead of real sockets.
 */
public class SimuIO implements PeerIO {
	public static final boolean DEBUG = false;
	private String remoteAddress = null;
	private int remotePort = -2; /* = UNKNOWN */
	private int localPort;
	private String localAddress;
	private P2pSipLogger log;
	private P2ppIPConnection stack;

	
	/**
	 * The key is built after localAddress is set, since getKey uses both address and port. The log
	 * is created last, after the peer is already registered.
	 */
	private void register(String localIp) {
		localAddress = localIp;
		String key = getKey();
		SimuConnHandler.getInstance().addPeer(key, this);
		log = P2pSipLogger.getInstance("SimuIO");
	}
	
	/**
	 * Uses an explicit port; the remote port starts as -2, meaning unknown.
	 */
	public SimuIO(String localIp, int port, P2ppIPConnection stack) {
		remotePort = -2;
		localPort = port;
		this.stack = stack;
		register(localIp);		
	}

	/**
	 * Takes a unique port from the handler's counter; the remote port starts at -1 rather than -2.
	 */
	public SimuIO(String localIp, P2ppIPConnection stack) {
		remotePort = -1;
		localPort = SimuConnHandler.getInstance().nextPeerId();
		this.stack = stack;
		register(localIp);
	}

	public String getKey() {
		return (localAddress + String.valueOf(localPort));
	}
	
	/**
	 * Obtains local IP address to which this IO has been bound.
	 * 
	 * @return address to which this IO has been bound.
	 */
	public String getLocalAddress() throws IOException {
		return localAddress;
	}

	/**
	 * Obtains local port number to which this IO has been bound.
	 * 
	 * @return the port number to which this IO has been bound.
	 */
	public int getLocalPort() throws IOException {
		return localPort;
	}

	/**
	 * Obtains the remote IP address from which the last message was received.
	 * 
	 * @return remote peers ip address
	 */
	public String getRemoteAddress() throws IOException {
		return remoteAddress;
	}

	/**
	 * Obtains the port of the remote peer from which the last message was
	 * received.
	 * 
	 * @return remote peers port number
	 */
	public int getRemotePort() throws IOException {
		return remotePort;
	}


	/**
	 * Gets the remote {@link IPEndpoint}
	 * 
	 * @return <b>null</b> in case of a failure otherwise the {@link IPEndpoint} 
	 *         of the remote endpoint
	 */
	public IPEndpoint getRemoteIPEndpoint(){
		String methodName = "P2ppSimuIO.getRemoteIPEndpoint( )";
		IPEndpoint ret = null;
		try {
			String address = getRemoteAddress();
			int port = getRemotePort();
			if (address != null)
				ret = new IPEndpoint(address, port);
		} catch (IOException e) {
			log.error(
				methodName + ": An exception was caught: " + e.toString());
		}
		return ret;
	}


	
	/**
	 * Must produce the same format as getKey, or lookups will miss registered peers.
	 */
	public static String keyOf(IPEndpoint ipEndpoint) {
		return (ipEndpoint.getIpAddress() + String.valueOf(ipEndpoint.getPort()));
	}
	
	/**
	 * Returns null and logs an error when no peer is registered under the endpoint's key. Throws
	 * only when the endpoint itself is null.
	 */
	public SimuIO lookupPeer(IPEndpoint ipEndpoint) {
		if (ipEndpoint == null)
			throw new IllegalArgumentException(
				"SimuIO.send( ): The IPEndpoint " + 
				"provided as an argument is NULL!");
		String key = keyOf(ipEndpoint);
		SimuIO peer = SimuConnHandler.getInstance().getPeer(key);
		if (peer == null) {
			String msg = 
				"SimuIO.send( ): Destination peer (" + 
				key + ") unreachable!";
			log.error(msg);
			return null;
		}
		if (log.checkLevel() >= 5)
			log.debug("SimuIO.send( ): Returned SimuIO: " + peer.toString());
		return peer;
	}
	
	public void receiveStun(Sizes sizes) {
		SimuMeasurementData smd = (SimuMeasurementData)stack.getCore().getMeasurementData();
		smd.incrementP2ppKeepaliveBytesReceived(sizes.getSize());
		log.debug("SimuIO.receiveStun( ): Received a SimuStun keepalive.");
	}

	/**
	 * Silently does nothing for an unknown destination. Otherwise it queues the keep-alive with a
	 * delay computed from its size and records the size as uptime.
	 */
	public void sendKeepAlive(Sizes sizes, IPEndpoint ipEndpoint) throws IOException 
	{
		SimuIO peer = lookupPeer(ipEndpoint);
		if (peer == null)
			return;
		
		int ttl = 125;
		int size = SimuSensor.computeDelay(
			sizes.getSize(), 2);			
		SimuConnHandler.getInstance().queueKeepAliveEvent(peer, sizes, size);	
		SimuMeasurementData smd = (SimuMeasurementData)stack.getCore().getMeasurementData();
		smd.incrementP2ppKeepaliveBytesSent(sizes.getSize());
		
	}
	
	/**
	 * Returns -1 if the peer is unknown. Otherwise it returns the message length plus 20, and that
	 * same value drives the delay.
	 */
	public int sendStunPacket(P2ppMessage stunPacket, IPEndpoint ipEndpoint) throws IOException 
	{
		SimuIO peer = lookupPeer(ipEndpoint);
		int ret = -1;
		if (peer == null)
			return ret;
		
		Connection conn = new Connection(stunPacket, localAddress, localPort);
		int ttl = 125;
		ret = stunPacket.calculateLength() + 20;
		int size = SimuSensor.computeDelay(
			ret, 0);
		SimuConnHandler.getInstance().queueKeepAlive(peer, conn, size);
		return ret;
	}
	
	public int estimateLatency(SimuIO peer) throws IOException {
		try {
			return SimuTopology.getInstance().getDelay(
				localAddress, peer.getLocalAddress());
		}
		catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Sends a P2pp message to the peer registered for the endpoint by
	 * queueing it at the connection handler instead of using a real socket.
	 * 
	 * @param buffer the message bytes
	 * @param ipEndpoint the destination endpoint
	 * @throws IOException if the destination peer is not registered
	 */
	public void send(byte[] buffer, IPEndpoint ipEndpoint) 
  		throws IOException 
	{
		String key = keyOf(ipEndpoint);
		log.debug("SimuIO.send( ): Sending to key " + key);
		SimuConnHandler manager = SimuConnHandler.getInstance();
		SimuIO peer = manager.getPeer(key);
		if (peer == null)
			throw new IOException("SimuIO.send( ): Destination peer unreachable!");
		if (log.checkLevel() >= 5)
			log.debug("SimuIO.send( ): Returned SimuIO: " + peer.toString());
		
		EncodedMsg packet = new EncodedMsg(
			buffer, localAddress, localPort);

		int ttl = 125;
		int size = buffer.length;		
		// The delay derives from the buffer length in bytes.
		int length = SimuSensor.computeDelay(
			size, 0);
		manager.queueDataPacket(peer, packet, length);
	}

	/**
	 * Closes an IO channel.
	 */	
	public void close() throws IOException {
		SimuConnHandler.getInstance().removePeer(getKey());
	}

	/**
	 * This method should never be called.
	 * 
	 * @throws Exception always
	 */
	public byte[] receive() throws Exception {
		throw new Exception("SimuIO.receive( ): ERROR: this method must not be called!");
	}

	/**
	 * Applies a Stun packet.
	 * 
	 */
	public void applyStunPacket(Connection conn) throws Exception {
		// The sender is recorded before delivery, so the stack can read the remote endpoint during
		// deliver.
		remoteAddress = conn.getAddress();
		remotePort = conn.getPort();
		stack.processIncomingMsg(conn.getStream().toBytes());
	}

	/**
	 * Applies a data packet.
	 * 
	 */
	public void applyDataPacket(EncodedMsg packet) throws Exception {
		remoteAddress = packet.getSourceAddress();
		remotePort = packet.getSourcePort();
		stack.processIncomingMsg(packet.getData());
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Local IP: ");
		sb.append(localAddress); 
		sb.append(":"); 
		sb.append(localPort); 
		
		sb.append(", remote IP: "); 
		sb.append(remoteAddress); 
		sb.append(":"); 
		sb.append(remotePort);
		
		return sb.toString();
	}

	/**
	 * Gets the stack
	 * 
	 * @return the stack
	 */
	public P2ppIPConnection getStack()
	{
		return stack;
	}
}
