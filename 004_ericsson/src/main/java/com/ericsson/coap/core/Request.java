package com.ericsson.coap.core;

import com.ericsson.coap.CoapMessage;
import com.ericsson.coap.MessageType;
import com.ericsson.coap.OptionName;
import com.ericsson.coap.RequestMethod;
import com.ericsson.coap.endpoint.Endpoint;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A CoAP request. On the client it is sent with execute() and its responses are taken with
 * receiveResponse(); on the server a resource answers it with accept(), respond() or
 * sendResponse().
 */
public abstract class Request extends Message {
	/** Longest wait for a response: the whole span of the retransmissions. */
	public static final long RESPONSE_WAIT = (long) Endpoint.RESPONSE_TIMEOUT * ((1 << (Endpoint.MAX_RETRANSMIT + 1)) - 1);
	/** Put in the queue when the exchange failed; receiveResponse() returns null for it. */
	private static final Response FAILED = new Response(0);

	private URI uri;
	private LinkedBlockingQueue<Response> responseQueue;

	// server side
	private Endpoint endpoint;
	private boolean acknowledged;
	private boolean responded;
	private LocalResource observed;
	private int notifications;

	protected Request(int method) {
		super(method);
	}

	static Request create(int method) {
		switch (method) {
			case RequestMethod.GET: return new GetRequest();
			case RequestMethod.POST: return new PostRequest();
			case RequestMethod.PUT: return new PutRequest();
			case RequestMethod.DELETE: return new DeleteRequest();
			default: throw new IllegalArgumentException("Unknown request method: " + method);
		}
	}

	/**
	 * Hands the request to the resource method for its kind.
	 */
	public abstract void dispatch(LocalResource resource);

	public void setURI(URI uri) {
		this.uri = uri;
	}

	/**
	 * The path of the request URI without the leading slash, as carried in the Uri-Path option.
	 */
	public String getUriPath() {
		Option path = getFirstOption(OptionName.URI_PATH);
		return path == null ? "" : path.getStringValue();
	}

	/**
	 * With the queue enabled, every response is kept for receiveResponse(); without it,
	 * responses are only printed.
	 */
	public void enableResponseQueue(boolean enable) {
		responseQueue = enable ? new LinkedBlockingQueue<Response>() : null;
	}

	/**
	 * Sends the request as a confirmable message to the host and port of its coap URI (port 5683
	 * if none is given).
	 * 
	 * @throws IOException if the URI is not a coap URI or the request cannot be sent
	 */
	public void execute() throws IOException {
		if (uri == null)
			throw new IOException("No URI set");
		if (!"coap".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null)
			throw new IOException("Not a coap URI: " + uri + " (expected coap://host[:port]/path)");
		InetSocketAddress server = new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort() < 0 ? Endpoint.DEFAULT_PORT : uri.getPort());
		String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/+", "");
		removeOptions(OptionName.URI_PATH);
		if (path.length() > 0)
			setOption(new Option(path, OptionName.URI_PATH));
		removeOptions(OptionName.URI_QUERY);
		if (uri.getQuery() != null)
			setOption(new Option(uri.getQuery(), OptionName.URI_QUERY));

		Exchange exchange = new Exchange(server);
		setPeer(server);
		setType(MessageType.CONFIRMABLE);
		setMessageId(exchange.nextMessageId());
		setTimestamp(System.currentTimeMillis());
		try {
			exchange.sendReliable(this);
		} catch (IOException e) {
			exchange.close();
			throw e;
		}
	}

	/**
	 * Waits for the next response: an empty acknowledgement, a piggy-backed or separate response,
	 * or a notification.
	 * 
	 * @return the response, or null if none came in time or the server could not be reached
	 */
	public Response receiveResponse() throws InterruptedException {
		if (responseQueue == null)
			throw new IllegalStateException("Response queue not enabled");
		Response response = responseQueue.poll(RESPONSE_WAIT, TimeUnit.MILLISECONDS);
		if (response == FAILED) {
			responseQueue.offer(FAILED);
			return null;
		}
		return response;
	}

	///////////////////////////////////////////////////////////////////////////
	// server side
	///////////////////////////////////////////////////////////////////////////

	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * Acknowledges a confirmable request at once; the response then follows as a separate
	 * message.
	 */
	public void accept() {
		if (getType() != MessageType.CONFIRMABLE || acknowledged || observed != null)
			return;
		acknowledged = true;
		try {
			endpoint.acknowledge(this);
		} catch (IOException e) {
			System.err.println("Failed to acknowledge request: " + e);
		}
	}

	public void sendResponse(Response response) {
		if (responded) {
			System.err.println("Request " + getMessageId() + " was already answered; dropped " + response.getCodeString());
			return;
		}
		responded = true;
		response.setRequest(this);
		response.setPeer(getPeer());
		if (getFirstOption(OptionName.OBSERVE) != null && CoapMessage.isResponseCode((byte) response.getCode()))
			response.setOption(new Option(notifications++, OptionName.OBSERVE));
		try {
			if (getType() == MessageType.CONFIRMABLE && !acknowledged && observed == null) {
				// piggy-backed in the acknowledgement
				acknowledged = true;
				response.setType(MessageType.ACK);
				response.setMessageId(getMessageId());
				endpoint.send(response);
			} else if (getType() == MessageType.CONFIRMABLE) {
				// separate response or notification, acknowledged by the client
				response.setType(MessageType.CONFIRMABLE);
				response.setMessageId(endpoint.nextMessageId());
				endpoint.sendReliable(response);
			} else {
				response.setType(MessageType.NON_CONFIRMABLE);
				response.setMessageId(endpoint.nextMessageId());
				endpoint.send(response);
			}
		} catch (IOException e) {
			System.err.println("Failed to send response: " + e);
		}
	}

	public void sendResponse(int code, String payload) {
		Response response = new Response(code);
		response.setPayload(payload);
		sendResponse(response);
	}

	public void respond(int code) {
		sendResponse(new Response(code));
	}

	/**
	 * A copy of this request for the next notification of an observed resource.
	 */
	Request notification(LocalResource resource) {
		Request copy = create(getCode());
		copy.setPeer(getPeer());
		copy.setType(getType());
		copy.setMessageId(getMessageId());
		copy.setOption(getFirstOption(OptionName.URI_PATH));
		copy.setOption(getFirstOption(OptionName.OBSERVE));
		copy.endpoint = endpoint;
		copy.observed = resource;
		copy.notifications = notifications++;
		return copy;
	}

	/**
	 * Ends the observation this notification belongs to (the client rejected or did not
	 * acknowledge it).
	 */
	public void cancelObservation() {
		if (observed != null)
			observed.removeObserver(getPeer());
	}

	///////////////////////////////////////////////////////////////////////////
	// client side
	///////////////////////////////////////////////////////////////////////////

	/**
	 * The client endpoint of one request: a socket connected to the server, so that only its
	 * answers arrive and an unreachable port is reported.
	 */
	private class Exchange extends Endpoint {
		private final Set<Integer> received = new HashSet<Integer>();

		Exchange(InetSocketAddress server) throws IOException {
			super(connect(server), true);
		}

		@Override
		protected void receiveMessage(Message msg) {
			if (!(msg instanceof Response))
				return;
			Response response = (Response) msg;
			if (msg.getType() == MessageType.ACK || msg.getType() == MessageType.RESET) {
				if (msg.getMessageId() != getMessageId() || acknowledged(msg.getMessageId()) == null)
					return;
				if (msg.getType() == MessageType.RESET) {
					fail();
					return;
				}
			} else {
				if (msg.getType() == MessageType.CONFIRMABLE) {
					try {
						acknowledge(msg);
					} catch (IOException e) {
						System.err.println("Failed to acknowledge response: " + e);
					}
				}
				synchronized (received) {
					if (!received.add(msg.getMessageId()))
						return;
				}
				// a response may come before the acknowledgement of the request was seen
				acknowledged(getMessageId());
			}
			response.setRequest(Request.this);
			if (responseQueue != null)
				responseQueue.offer(response);
			else
				response.prettyPrint();
			if (!response.isEmptyAck() && getFirstOption(OptionName.OBSERVE) == null)
				close();
		}

		@Override
		protected void transmissionFailed(Message msg) {
			fail();
		}

		@Override
		protected void receiveError(IOException e) {
			fail();
		}

		private void fail() {
			if (responseQueue != null)
				responseQueue.offer(FAILED);
			else
				System.err.println("No response to request " + getMessageId() + " from " + getPeer());
			close();
		}
	}

	private static DatagramSocket connect(InetSocketAddress server) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		socket.connect(server);
		return socket;
	}
}
