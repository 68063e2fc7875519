package com.ericsson.coap.observe;

/**
 * Built against CoAP resource types that could not be resolved, so every
 * member fails with an Error when called.
 */
public class ResourceObserver {

	/**
	 * Always throws Error, so no ResourceObserver can be created and its instance methods are not
	 * reachable through normal calls.
	 */
	public ResourceObserver() {
		throw new Error("Unresolved compilation problems: \n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tResource cannot be resolved to a type\n\tRemoteResource cannot be resolved\n\tResource cannot be resolved to a type\n\tResource cannot be resolved to a type\n\tRemoteResource cannot be resolved\n\tResource cannot be resolved to a type\n\tResource cannot be resolved to a type\n\tRemoteResource cannot be resolved\n");
	}

	/**
	 * Throws Error on every call. No resource is fetched, changed or dropped by this method or the
	 * two below.
	 */
	public void refreshResource() {
		throw new Error("Unresolved compilation problems: \n\tResource cannot be resolved to a type\n\tRemoteResource cannot be resolved\n\tResource cannot be resolved to a type\n");
	}

	public void updateResource() {
		throw new Error("Unresolved compilation problems: \n\tResource cannot be resolved to a type\n\tRemoteResource cannot be resolved\n\tResource cannot be resolved to a type\n");
	}

	public void removeResource() {
		throw new Error("Unresolved compilation problems: \n\tResource cannot be resolved to a type\n\tRemoteResource cannot be resolved\n");
	}
}
