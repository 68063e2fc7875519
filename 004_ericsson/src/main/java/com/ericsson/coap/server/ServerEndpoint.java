package com.ericsson.coap.server;

import com.ericsson.coap.ContentType;
import com.ericsson.coap.MessageType;
import com.ericsson.coap.OptionName;
import com.ericsson.coap.ResponseCode;
import com.ericsson.coap.core.GetRequest;
import com.ericsson.coap.core.LinkFormat;
import com.ericsson.coap.core.LocalResource;
import com.ericsson.coap.core.Message;
import com.ericsson.coap.core.Option;
import com.ericsson.coap.core.PutRequest;
import com.ericsson.coap.core.Request;
import com.ericsson.coap.core.Resource;
import com.ericsson.coap.core.Response;
import com.ericsson.coap.core.WritableResource;
import com.ericsson.coap.endpoint.Endpoint;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A CoAP server: a tree of local resources served on a UDP port, with resource discovery at
 * /.well-known/core.
 */
public class ServerEndpoint extends Endpoint {
	private static final String DISCOVERY_PATH = ".well-known/core";
	private static final int DUPLICATE_CACHE_SIZE = 200;

	private final Resource root = new Resource("");
	private final ExecutorService workers = Executors.newCachedThreadPool();
	/** Confirmable requests recently received, with the acknowledgement sent for each (null until sent). */
	private final Map<String, Message> recent = new LinkedHashMap<String, Message>() {
		protected boolean removeEldestEntry(Map.Entry<String, Message> eldest) {
			return size() > DUPLICATE_CACHE_SIZE;
		}
	};

	/**
	 * A server on UDP port 5683.
	 */
	public ServerEndpoint() throws SocketException {
		this(DEFAULT_PORT);
	}

	public ServerEndpoint(int port) throws SocketException {
		super(new DatagramSocket(port), false);
	}

	/**
	 * A server bound to one local address, e.g. 127.0.0.2:5683, so that several can share a port.
	 */
	public ServerEndpoint(InetSocketAddress address) throws SocketException {
		super(new DatagramSocket(address), false);
	}

	public void add(LocalResource resource) {
		root.addSubResource(resource);
	}

	/**
	 * Answers a request from the resource at its path: discovery, the resource's method, a new
	 * sub-resource for a PUT below a writable resource, or 4.04 Not Found.
	 */
	public void handleRequest(Request request) {
		String path = request.getUriPath();
		Resource resource = root.getResource(path);
		if (path.equals(DISCOVERY_PATH)) {
			if (request instanceof GetRequest) {
				Response response = new Response(ResponseCode.CONTENT);
				response.setOption(new Option(ContentType.LINK_FORMAT, OptionName.CONTENT_TYPE));
				response.setPayload(LinkFormat.serialize(root));
				request.sendResponse(response);
			} else {
				request.respond(ResponseCode.METHOD_NOT_ALLOWED);
			}
		} else if (resource instanceof LocalResource) {
			request.dispatch((LocalResource) resource);
		} else if (request instanceof PutRequest && resource == null && path.indexOf('/') > 0
				&& root.getResource(path.substring(0, path.lastIndexOf('/'))) instanceof WritableResource parent) {
			parent.createSubResource((PutRequest) request, path.substring(path.lastIndexOf('/') + 1));
		} else {
			request.respond(ResponseCode.NOT_FOUND);
		}
	}

	@Override
	public void send(Message msg) throws IOException {
		if (msg.getType() == MessageType.ACK) {
			synchronized (recent) {
				recent.put(msg.getPeer() + "#" + msg.getMessageId(), msg);
			}
		}
		super.send(msg);
	}

	@Override
	protected void receiveMessage(Message msg) {
		if (!(msg instanceof Request)) {
			// acknowledgement or reset of a separate response or notification
			Message sent = acknowledged(msg.getMessageId());
			if (sent instanceof Response && msg.getType() == MessageType.RESET)
				((Response) sent).getRequest().cancelObservation();
			return;
		}
		final Request request = (Request) msg;
		if (request.getType() == MessageType.CONFIRMABLE) {
			String key = request.getPeer() + "#" + request.getMessageId();
			Message ack;
			synchronized (recent) {
				if (!recent.containsKey(key)) {
					recent.put(key, null);
					ack = request;
				} else {
					ack = recent.get(key);
				}
			}
			// a duplicate gets the acknowledgement sent for the first copy again
			if (ack != request) {
				if (ack != null) {
					try {
						super.send(ack);
					} catch (IOException e) {
						System.err.println("Failed to repeat acknowledgement: " + e);
					}
				}
				return;
			}
		}
		request.setEndpoint(this);
		workers.execute(new Runnable() {
			public void run() {
				try {
					handleRequest(request);
				} catch (RuntimeException e) {
					e.printStackTrace();
					request.respond(ResponseCode.INTERNAL_SERVER_ERROR);
				}
			}
		});
	}

	@Override
	public void close() {
		workers.shutdown();
		super.close();
	}

	@Override
	protected void transmissionFailed(Message msg) {
		System.err.println("No acknowledgement from " + msg.getPeer() + " for message " + msg.getMessageId());
		if (msg instanceof Response)
			((Response) msg).getRequest().cancelObservation();
	}
}
