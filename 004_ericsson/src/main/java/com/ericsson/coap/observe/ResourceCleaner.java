package com.ericsson.coap.observe;

/**
 * Built against CoAP resource types that could not be resolved, so every
 * member fails with an Error when called.
 */
public class ResourceCleaner {
	
	/**
	 * Always throws Error, so pollResource below cannot be reached on a constructed instance.
	 */
	public ResourceCleaner() {
		throw new Error("Unresolved compilation problems: \n\tThe declared package \"test\" does not match the expected package \"com.ericsson.coap.test\"\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tResource cannot be resolved to a type\n\tRemoteResource cannot be resolved\n");
	}
	
	public void pollResource() {
		throw new Error("Unresolved compilation problems: \n\tResource cannot be resolved to a type\n\tRemoteResource cannot be resolved\n");
	}
}
