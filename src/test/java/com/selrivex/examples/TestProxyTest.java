package com.selrivex.examples;

import static org.junit.Assert.assertTrue;

import com.ericsson.jiam.LoopbackProgram;
import com.ericsson.p2psip.m2m.M2MExampleRmi;
import com.ericsson.p2psip.m2m.M2MLoopbackTest;
import com.ericsson.p2psip.m2m.M2MNodeExample;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * TestProxy with the stand-in radio and the README's config/m2m-proxy.properties, beside the overlay engine
 * "M2MCE" (M2MExampleRmi, config/m2m-rmi.cfg, joined through node0) and nodeb (M2MNodeExample), whose name the
 * overlay maps to 127.0.0.2, where the test holds the CoAP port: the local node's motion of
 * config/xbee-proxy.scenario reaches nodeb's display and the demo stores and fetches a key. On the proxy's
 * console a GET by the proxy's IP address is answered by the proxy, one for pn1.ln0 goes over the radio.
 */
public class TestProxyTest {

	private final List<LoopbackProgram> programs = new ArrayList<LoopbackProgram>();

	private LoopbackProgram start(String... cmd) throws Exception {
		LoopbackProgram p = new LoopbackProgram(cmd[0], Arrays.copyOfRange(cmd, 1, cmd.length));
		programs.add(p);
		return p;
	}

	@Test(timeout = 120000)
	public void demoStoresAndFetchesAKeyAndRelaysMotion() throws Exception {
		try (DatagramSocket nodeb = new DatagramSocket(new InetSocketAddress("127.0.0.2", 5683))) {
			LoopbackProgram node0 = start(M2MNodeExample.class.getName(), "-c",
					M2MLoopbackTest.config("node0", M2MLoopbackTest.PORT0).getPath());
			assertTrue(node0.output(), node0.waitFor(0, 20000, "SampleServer listening"));
			LoopbackProgram ce = start("-Djava.security.policy=config/m2m-rmi.policy",
					"-Djava.rmi.server.hostname=127.0.0.1", M2MExampleRmi.class.getName(), "-c",
					M2MLoopbackTest.config("rmi", 17103).getPath());
			assertTrue(ce.output(), ce.waitFor(0, 20000, "node0: 127.0.0.1:"));
			LoopbackProgram b = start(M2MNodeExample.class.getName(), "-c",
					M2MLoopbackTest.config("nodeb", 17101).getPath());
			assertTrue(b.output(), b.waitFor(0, 20000, "Starting node: nodeb"));

			LoopbackProgram proxy = start(TestProxy.class.getName(), "config/m2m-proxy.properties");
			nodeb.setSoTimeout(30000);
			DatagramPacket put = new DatagramPacket(new byte[512], 512);
			nodeb.receive(put);
			String message = new String(put.getData(), 0, put.getLength(), "ISO-8859-1");
			assertTrue(message, message.contains("display") && message.endsWith("Motion detected"));
			assertTrue(proxy.output(), proxy.waitFor(0, 60000, "Got value of 'temp': 30C"));

			proxy.type("get 127.0.0.3 motion");
			assertTrue(proxy.output(), proxy.waitFor(0, 10000,
					"[CoAP] GET coap://127.0.0.3:5683/motion: 2.05 Content \"No motion detected\""));
			proxy.type("get pn1.ln0 motion");
			assertTrue(proxy.output(), proxy.waitFor(0, 10000,
					"[XBee stand-in] ZNetTxRequest to 0x00,0x13,0xa2,0x00,0x40,0x55,0x96,0x20", "\"coap:GET:pn1.ln0:motion:"));
		}
	}

	@After
	public void stop() throws Exception {
		for (int i = programs.size() - 1; i >= 0; i--)
			programs.get(i).stop();
	}
}
