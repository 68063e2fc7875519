package com.ericsson.coap.example;

import com.ericsson.coap.ResponseCode;
import com.ericsson.coap.core.PostRequest;
import com.ericsson.coap.core.WritableResource;
import com.ericsson.coap.server.ServerEndpoint;

import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * The CoAP server of an M2M node on UDP port 5683, with the resource "proxy" that takes the
 * messages for the node's local nodes ("node/ln:command").
 */
public class SampleServer extends ServerEndpoint {

	public SampleServer() throws SocketException {
		add(new ProxyResource());
	}

	/**
	 * The server on a given local address (an M2M node binds its own address, UDP port 5683).
	 */
	public SampleServer(InetSocketAddress address) throws SocketException {
		super(address);
		add(new ProxyResource());
	}

	private static class ProxyResource extends WritableResource {
		ProxyResource() {
			super("proxy");
			setTitle("POST text here to send messages to LNs");
		}

		@Override
		public void performPost(PostRequest request) {
			String message = request.getPayloadString();
			System.out.println("Got CoAP message: " + message);
			request.sendResponse(ResponseCode.CHANGED, message);
		}
	}
}
