package com.ericsson.coap.endpoint;

import com.ericsson.coap.CoapMessage;
import com.ericsson.coap.MessageType;
import com.ericsson.coap.core.Message;
import com.ericsson.coap.core.Response;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A CoAP endpoint on one UDP socket: receives and decodes datagrams on its own thread, sends
 * messages, and retransmits confirmable ones until they are acknowledged.
 */
public abstract class Endpoint {
	public static final int DEFAULT_PORT = 5683;
	/** Wait before the first retransmission of a confirmable message; doubled for each one after. */
	public static final int RESPONSE_TIMEOUT = 2000;
	public static final int MAX_RETRANSMIT = 4;
	private static final int MAX_DATAGRAM = 2048;

	protected final DatagramSocket socket;
	private final Timer timer;
	private final Map<Integer, Retransmission> pending = new HashMap<Integer, Retransmission>();
	private int nextMessageId = new Random().nextInt(0x10000);

	protected Endpoint(DatagramSocket socket, boolean daemon) {
		this.socket = socket;
		this.timer = new Timer("CoAP retransmission " + socket.getLocalPort(), true);
		Thread receiver = new Thread("CoAP receiver " + socket.getLocalPort()) {
			public void run() {
				receiveLoop();
			}
		};
		receiver.setDaemon(daemon);
		receiver.start();
	}

	/**
	 * The local UDP port of this endpoint.
	 */
	public int port() {
		return socket.getLocalPort();
	}

	public synchronized int nextMessageId() {
		nextMessageId = (nextMessageId + 1) & 0xffff;
		return nextMessageId;
	}

	public void send(Message msg) throws IOException {
		byte[] data = msg.toCoapMessage().encode().getData();
		socket.send(new DatagramPacket(data, data.length, msg.getPeer()));
	}

	/**
	 * Sends the empty acknowledgement of a confirmable message.
	 */
	public void acknowledge(Message msg) throws IOException {
		Response ack = new Response(0);
		ack.setType(MessageType.ACK);
		ack.setMessageId(msg.getMessageId());
		ack.setPeer(msg.getPeer());
		send(ack);
	}

	/**
	 * Sends a confirmable message and repeats it until acknowledged(), at most MAX_RETRANSMIT
	 * times; then transmissionFailed() is called.
	 */
	public void sendReliable(Message msg) throws IOException {
		send(msg);
		schedule(new Retransmission(msg, 0));
	}

	/**
	 * Stops the retransmission of the message with this ID.
	 * 
	 * @return the message, or null if none was waiting for an acknowledgement
	 */
	protected Message acknowledged(int messageId) {
		Retransmission r;
		synchronized (pending) {
			r = pending.remove(messageId);
		}
		if (r == null)
			return null;
		r.cancel();
		return r.msg;
	}

	protected abstract void receiveMessage(Message msg);

	protected abstract void transmissionFailed(Message msg);

	protected void receiveError(IOException e) {
		System.err.println("CoAP endpoint at port " + port() + ": receive failed: " + e);
	}

	public void close() {
		timer.cancel();
		socket.close();
	}

	private void schedule(Retransmission r) {
		synchronized (pending) {
			pending.put(r.msg.getMessageId(), r);
		}
		timer.schedule(r, (long) RESPONSE_TIMEOUT << r.count);
	}

	private void receiveLoop() {
		byte[] buffer = new byte[MAX_DATAGRAM];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				if (!socket.isClosed())
					receiveError(e);
				continue;
			}
			Message msg;
			try {
				msg = Message.fromCoapMessage(new CoapMessage(Arrays.copyOf(packet.getData(), packet.getLength())));
			} catch (RuntimeException e) {
				System.err.println("Dropped a malformed CoAP message from " + packet.getSocketAddress() + ": " + e);
				continue;
			}
			msg.setPeer(packet.getSocketAddress());
			msg.setTimestamp(System.currentTimeMillis());
			try {
				receiveMessage(msg);
			} catch (RuntimeException e) {
				System.err.println("Dropped a CoAP message from " + packet.getSocketAddress() + ": " + e);
			}
		}
	}

	private class Retransmission extends TimerTask {
		final Message msg;
		final int count;

		Retransmission(Message msg, int count) {
			this.msg = msg;
			this.count = count;
		}

		public void run() {
			synchronized (pending) {
				if (pending.get(msg.getMessageId()) != this)
					return;
				pending.remove(msg.getMessageId());
			}
			if (count >= MAX_RETRANSMIT) {
				transmissionFailed(msg);
				return;
			}
			try {
				send(msg);
				schedule(new Retransmission(msg, count + 1));
			} catch (IOException e) {
				transmissionFailed(msg);
			}
		}
	}
}
