/*
 * Simulated socket that delivers messages between peers within one process instead of over a
 * network. Each instance registers itself with SimuConnHandler under localAddr:localPort when it
 * is built and removes itself on close. Sending looks up the destination's SimuIO by the same key,
 * computes a delivery delay from the message size and queues a task. The receive(DecodedMsg) and
 * receive(EncodedMsg) overloads record the sender as the remote endpoint and pass the message to
 * the owning P2ppIPConnection.
 */
package com.ericsson.p2psip.io;

import com.ericsson.jiam.SimuSensor;
import com.ericsson.jiam.SimuTopology;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.measurement.SimuMeasurementData;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.simu.SimuStunMessage;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;

public class SimuIO implements SocketIO {

	/*
	 * Do not set to true! The simulator delivers messages in decoded form.
	 */
	public static final boolean SEND_ENCODED_MESSAGES = false;

	private String remoteAddr = null;
	private int remotePort;
	/**
	 * Either supplied by the caller or drawn from SimuConnHandler's counter; together with
	 * localAddr it forms the registry key.
	 */
	private int localPort;
	private String localAddr;

	private P2pSipLogger logger;

	private P2ppIPConnection conn; // back reference to the related connection

	/**
	 * Must run after localPort is set, because the key registered here is built from localAddr and
	 * localPort; another instance already registered under the same key is replaced.
	 */
	private void init(String localAddr) {
		this.localAddr = localAddr;
		String key = getKey();
		SimuConnHandler.getInstance().addPeer(key, this);
		logger = P2pSipLogger.getInstance("SimuIO");
	}

	public SimuIO(String localAddr, int localPort, P2ppIPConnection conn) {
		remotePort = -2;
		this.localPort = localPort;
		this.conn = conn;
		init(localAddr);
	}

	/**
	 * Used when no port is given: the port comes from the shared counter, so two such instances on
	 * the same address get distinct keys.
	 */
	public SimuIO(String localAddr, P2ppIPConnection conn) {
		remotePort = -1;
		localPort = SimuConnHandler.getInstance().getNextFreePort();
		this.conn = conn;
		init(localAddr);
	}

	/**
	 * For address nodeA and port 3 the key is "nodeA:3", the same form that createKey builds from
	 * an IPEndpoint.
	 */
	public String getKey() {
		return localAddr + ":" + String.valueOf(localPort);
	}

	public String getLocalAddress() throws IOException {
		return localAddr;
	}

	public int getLocalPort() throws IOException {
		return localPort;
	}

	public String getRemoteAddress() throws IOException {
		return remoteAddr;
	}

	public int getRemotePort() throws IOException {
		return remotePort;
	}

	public IPEndpoint getRemoteIPEndpoint() {
		try {
			String addr = getRemoteAddress();
			int port = getRemotePort();
			if (addr == null)
				return null;
			return new IPEndpoint(addr, port);
		} catch (IOException e) {
			logger.error("P2ppSimuIO.getRemoteIPEndpoint( ): "
					+ "An exception was caught: " + e.toString());
		}
		return null;
	}

	public static String createKey(IPEndpoint ipe) {
		return ipe.getIpAddress() + ":" + ipe.getPort();
	}

	/**
	 * A null endpoint is a caller error and throws. An unregistered destination is logged and
	 * returns null, which sendStun and send(P2ppMessage) treat as a silent drop.
	 */
	public SimuIO getDestIO(IPEndpoint dest) {
		if (dest == null)
			throw new IllegalArgumentException(
					"SimuIO.send( ): "
							+ "The IPEndpoint provided as an argument is NULL!");

		String key = createKey(dest);
		SimuConnHandler simuConnHandler = SimuConnHandler.getInstance();
		SimuIO destIO = simuConnHandler.getPeer(key);

		if (destIO == null) {
			String error = "SimuIO.send( ): "
					+ "Destination peer (" + key + ") unreachable!";
			logger.error(error);
			return null;
		}

		if (logger.checkLevel() >= 5) {
			logger.debug("SimuIO.send( ): "
					+ "Returned SimuIO: " + destIO.toString());
		}
		return destIO;
	}

	/**
	 * Only adds the keepalive's length to the received-bytes count in the simulation measurements;
	 * the message is not passed to the connection.
	 */
	public void receiveStun(SimuStunMessage msg) {
		MeasurementData md = conn.getCore().getMeasurementData();
		SimuMeasurementData smd = (SimuMeasurementData) md;
		smd.incrementP2ppKeepaliveBytesReceived(msg.getLength());
		logger.debug("SimuIO.receiveStun( ): "
				+ "Received a SimuStun keepalive.");
	}

	public void sendStun(SimuStunMessage msg, IPEndpoint dest) throws IOException {
		SimuIO destIO = getDestIO(dest);
		if (destIO == null)
			return;

		/*
		 * Calculate the delay for delivering the message.
		 */
		int delay = 1000 / 8;
		delay = SimuSensor.computeDelay(msg.getLength(), 2);

		/*
		 * Add the message to the queue to be processed after "delay"
		 * milliseconds.
		 */
		SimuConnHandler simuConnHandler = SimuConnHandler.getInstance();
		// Bytes are counted as sent only after the message has been queued, so a message dropped
		// for an unknown destination is not counted.
		simuConnHandler.addSimuStunMessageToQueue(destIO, msg, delay);

		SimuMeasurementData smd = (SimuMeasurementData) conn.getCore()
				.getMeasurementData();
		smd.incrementP2ppKeepaliveBytesSent(msg.getLength());

	}

	/**
	 * Returns the counted length, or -1 when the destination is not registered and nothing is
	 * queued.
	 */
	public int send(P2ppMessage msg, IPEndpoint dest) throws IOException {
		SimuIO destIO = getDestIO(dest);
		int length = -1;
		if (destIO == null)
			return length;

		/*
		 * Create the decoded message.
		 */
		DecodedMsg dm = new DecodedMsg(msg, localAddr, localPort);

		/*
		 * Calculate the delay for delivering the message.
		 */
		int delay = 1000 / 8;
		// The 20 added bytes are part of the counted length: a message whose calculateLength is 80
		// is reported and delayed as 100 bytes.
		length = msg.calculateLength() + 20;
		delay = SimuSensor.computeDelay(length, 0);

		/*
		 * Add the message to the queue to be processed after "delay"
		 * milliseconds.
		 */
		SimuConnHandler simuConnHandler = SimuConnHandler.getInstance();
		simuConnHandler.addMessageToQueue(destIO, dm, delay);
		return length;
	}

	public int getPlDelay(SimuIO destIO) throws IOException {
		try {
			int delay = SimuTopology.getInstance().getDelay(localAddr,
					destIO.getLocalAddress());
			return delay;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	public void send(byte[] bytes, IPEndpoint dest) throws IOException {
		String key = createKey(dest);
		logger.debug("SimuIO.send( ): "
				+ "Sending to key " + key);
		SimuConnHandler simuConnHandler = SimuConnHandler.getInstance();
		SimuIO destIO = simuConnHandler.getPeer(key);
		// Unlike the P2ppMessage overload, this method throws on an unknown destination instead of
		// returning quietly.
		if (destIO == null) {
			throw new IOException("SimuIO.send( ): "
					+ "Destination peer unreachable!");
		}

		if (logger.checkLevel() >= 5) {
			logger
					.debug("SimuIO.send( ): " + "Returned SimuIO: "
							+ destIO.toString());
		}
		/*
		 * Create the encoded message.
		 */
		EncodedMsg em = new EncodedMsg(bytes, localAddr, localPort);

		/*
		 * Calculate the delay for delivering the message.
		 */
		int delay = 1000 / 8;
		delay = SimuSensor.computeDelay(bytes.length, 0);

		/*
		 * Add the message to the queue to be processed after "delay"
		 * milliseconds.
		 */
		simuConnHandler.addMessageToQueue(destIO, em, delay);
	}

	public void close() throws IOException {
		SimuConnHandler.getInstance().removePeer(getKey());
	}

	/**
	 * Always throws; incoming data arrives through the overloads that take a DecodedMsg or an
	 * EncodedMsg.
	 */
	public byte[] receive() throws Exception {
		throw new Exception("SimuIO.receive( ): "
				+ "ERROR: this method must not be called!");
	}

	public void receive(DecodedMsg msg) throws Exception {
		/*
		 * Update the address of the source node.
		 */
		remoteAddr = msg.getSourceAddress();
		remotePort = msg.getSourcePort();

		/*
		 * Hand the already decoded message to the connection.
		 */
		conn.processIncomingMsg(msg.getMessage());

	}

	public void receive(EncodedMsg msg) throws Exception {
		/*
		 * Update the address of the source node.
		 */
		remoteAddr = msg.getSourceAddress();
		remotePort = msg.getSourcePort();

		/*
		 * Hand the raw message bytes to the connection.
		 */
		conn.processIncomingMsg(msg.getData());

	}

	public String toString() {
		return "Local IP: " + localAddr + ":" + localPort + ", remote IP: "
				+ remoteAddr + ":" + remotePort;
	}

	public P2ppIPConnection getConnection() {
		return conn;
	}

}
