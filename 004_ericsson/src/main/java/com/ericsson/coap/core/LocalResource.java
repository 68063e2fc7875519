package com.ericsson.coap.core;

import com.ericsson.coap.ResponseCode;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A resource held by this server. Subclasses override the perform methods of the methods they
 * serve; the others answer 4.05 Method Not Allowed.
 */
public class LocalResource extends Resource {
	/** The GET requests that observe this resource, one per client address. */
	private final Map<SocketAddress, Request> observers = new ConcurrentHashMap<SocketAddress, Request>();

	public LocalResource(String name) {
		super(name);
	}

	public void performGet(GetRequest request) {
		request.respond(ResponseCode.METHOD_NOT_ALLOWED);
	}

	public void performPost(PostRequest request) {
		request.respond(ResponseCode.METHOD_NOT_ALLOWED);
	}

	public void performPut(PutRequest request) {
		request.respond(ResponseCode.METHOD_NOT_ALLOWED);
	}

	public void performDelete(DeleteRequest request) {
		request.respond(ResponseCode.METHOD_NOT_ALLOWED);
	}

	/**
	 * To be called when the state of the resource changed: each observer gets the new state as
	 * a notification.
	 */
	public void changed() {
		for (Request observer : observers.values())
			performGet((GetRequest) observer.notification(this));
	}

	/**
	 * Also ends the observations of the resource.
	 */
	@Override
	public void remove() {
		super.remove();
		observers.clear();
	}

	void addObserver(GetRequest request) {
		observers.put(request.getPeer(), request);
	}

	void removeObserver(SocketAddress peer) {
		observers.remove(peer);
	}
}
