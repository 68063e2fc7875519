package com.ericsson.coap.test;

import org.junit.Test;

/**
 * Every member throws Error, so constructing this class or running its test always fails before
 * any assertion runs.
 */
public class ResourcesTest {

	public ResourcesTest() {
		throw new Error("Unresolved compilation problems: \n\tThe declared package \"test\" does not match the expected package \"com.ericsson.coap.test\"\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tResource cannot be resolved to a type\n\tRemoteResource cannot be resolved\n");
	}

	@Test
	public void TwoResourceTest() {
		throw new Error("Unresolved compilation problems: \n\tResource cannot be resolved to a type\n\tRemoteResource cannot be resolved\n");
	}

}
