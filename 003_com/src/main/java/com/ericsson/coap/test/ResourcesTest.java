/*
 * Builds a two-level resource tree, writes it out in link format, parses the text back and checks
 * that the parsed tree keeps its nesting, paths and titles.
 */
package com.ericsson.coap.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ericsson.coap.core.LinkFormat;
import com.ericsson.coap.core.LocalResource;
import com.ericsson.coap.core.Resource;

import org.junit.Test;

/**
 * Two resources, one below the other, written in the link format of resource discovery and read
 * back into a tree.
 */
public class ResourcesTest {
	private final Resource root;

	public ResourcesTest() {
		root = new Resource("");
		Resource sensors = new LocalResource("sensors");
		sensors.setTitle("All sensors");
		Resource temperature = new LocalResource("temperature");
		// The double quotes in this title come back as single quotes after the round trip.
		temperature.setTitle("Temperature, \"degrees\"; Celsius");
		root.addSubResource(sensors);
		sensors.addSubResource(temperature);
	}

	@Test
	public void TwoResourceTest() {
		Resource parsed = LinkFormat.parse(LinkFormat.serialize(root));
		assertNotNull(parsed);
		// Only sensors sits directly under the root, because temperature is nested below it.
		assertEquals(1, parsed.getSubResources().size());

		Resource sensors = parsed.getResource("sensors");
		assertNotNull(sensors);
		assertEquals("All sensors", sensors.getTitle());

		Resource temperature = parsed.getResource("sensors/temperature");
		assertNotNull(temperature);
		// The parsed path gains a leading slash, unlike the lookup key.
		assertEquals("/sensors/temperature", temperature.getPath());
		assertEquals("Temperature, 'degrees'; Celsius", temperature.getTitle());
	}
}
