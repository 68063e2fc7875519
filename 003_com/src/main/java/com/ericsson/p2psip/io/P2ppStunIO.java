/*
 * Adapts a Stun object to the SocketIO interface so the peer can send and receive datagrams
 * through it. One constructor binds a local port and turns the TURN server flag on; the other
 * connects to a given STUN server and keeps the reflexive address that server reports. Each
 * receive records the sender parsed from the datagram description, and the remote-address getters
 * read that record, so they give null and -2 until a datagram has arrived.
 */
package com.ericsson.p2psip.io;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;
import com.selrivex.ice.Address;
import com.selrivex.ice.DataMessage;
import com.selrivex.ice.Response;
import com.selrivex.ice.Stun;

import java.io.IOException;

public class P2ppStunIO implements SocketIO {
	private Stun stun;
	private P2pSipLogger logger;
	private IPEndpoint sourceAddr;
	/**
	 * Set only by the server-connecting constructor; after the port constructor it stays null, so
	 * getServerReflexiveAddress returns null there.
	 */
	private IPEndpoint reflexiveAddr;

	public P2ppStunIO(int port, ConfigData cfgData) throws IOException {
		logger = P2pSipLogger.getInstance("P2ppStunIO");
		logger.enter("P2ppStunIO.<init>(int port): port = " + port);
		try {
			// When getJavaVersion returns 1 the Stun object is bound to the configured local IP;
			// otherwise a null host is passed along with the port.
			if (MyDatagramSocket.getJavaVersion() == 1) {
				stun = new Stun(cfgData.getLocalIP().getIpAddress(), port);
			} else {
				stun = new Stun(null, port);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building the Stun object is rethrown as an IOException carrying
			// the original exception text, to fit the declared throws clause.
			throw new IOException("P2ppStunIO.<init>: "
					+ "An exception was caught: " + e.toString());
		}
		stun.enableTurnserver(true);
		sourceAddr = null;
		logger.exit("P2ppStunIO.<init>(int port)");
	}

	public P2ppStunIO(String stunServerAddr, int stunServerPort,
			ConfigData cfgData) throws IOException {
		logger = P2pSipLogger.getInstance("P2ppStunIO");
		logger.enter("P2ppStunIO.<init>().");
		try {
			stun = new Stun(cfgData.getLocalIP().getIpAddress());
			// The reflexive address from the server's response is copied into an IPEndpoint, so
			// callers get the project's own endpoint type.
			Response stunResp = stun.connectToStunServer(new Address(
					stunServerAddr, stunServerPort));
			Address reflexive = stunResp.getReflexiveAddress();
			reflexiveAddr = new IPEndpoint(reflexive.getAddress(),
					reflexive.getPort());
		} catch (Exception e) {
			throw new IOException("P2ppStunIO.<init>: "
					+ "An exception was caught: " + e.toString());
		}
		sourceAddr = null;
		logger.exit("P2ppStunIO.<init>(int port)");
	}

	public String getLocalAddress() throws IOException {
		// Asks the Stun object for its host address on each call; a null result gives null here
		// and -2 from getLocalPort.
		Address localAddr = stun.getHostAddress();
		if (localAddr == null) {
			logger
					.warning("P2ppIceIO.getLocalAddress(): "
							+ "WARNING: returning NULL!");
			return null;
		}
		return localAddr.getAddress();
	}

	public int getLocalPort() throws IOException {
		Address localAddr = stun.getHostAddress();
		if (localAddr == null) {
			logger.warning("P2ppIceIO.getLocalPort(): "
					+ "WARNING: returning -2!");
			return -2;
		}
		return localAddr.getPort();
	}

	public String getRemoteAddress() throws IOException {
		if (sourceAddr != null) {
			return sourceAddr.getIpAddress();
		}
		return null;
	}

	public int getRemotePort() throws IOException {
		if (sourceAddr != null) {
			return sourceAddr.getPort();
		}
		return -2;
	}

	public IPEndpoint getRemoteIPEndpoint() {
		try {
			String addr = getRemoteAddress();
			int port = getRemotePort();
			if (addr == null)
				return null;
			return new IPEndpoint(addr, port);
		} catch (IOException e) {
			logger.error("P2ppStunIO.getRemoteIPEndpoint( ): "
					+ "An exception was caught: " + e.toString());
		}
		return null;
	}

	public void send(byte[] bytes, IPEndpoint dest) throws IOException {
		try {
			stun.send(new Address(dest.getIpAddress(), dest.getPort()), bytes);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("P2ppStunIO.send( ): "
					+ "An Exception was caught: " + e.toString());
		}
	}

	public IPEndpoint getServerReflexiveAddress() {
		return reflexiveAddr;
	}

	public void close() throws IOException {
		try {
			stun.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("P2ppStunIO.close(): "
					+ "An exception was caught: " + e.toString());
		}
	}

	public void enableTURNServer(boolean value) {
		stun.enableTurnserver(value);
	}

	public byte[] receive() throws Exception {
		logger.enter("P2ppStunIO.receive()");
		DataMessage datagram = stun.receive();

		if (datagram == null) {
			// A null datagram from the Stun object is treated as a receive failure, not as an
			// empty payload.
			throw new P2pSipIOException("P2ppStunIO.receive(): "
					+ "A null datagram was received from the "
					+ "Stun object!");
		}
		logger.info("P2ppStunIO.receive(): A datagram was received from "
				+ "address: " + datagram.getDescription());
		// Replaced on every received datagram, so getRemoteAddress and getRemotePort describe the
		// most recently received one.
		sourceAddr = IOUtils.parseDatagramSourceUri(datagram.getDescription());
		logger.exit("P2ppStunIO.receive()");
		return datagram.getData();
	}
}
