package com.selrivex.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ericsson.jiam.LoopbackProgram;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.selrivex.wpan.XBeeCoordinatorNode;
import com.selrivex.wpan.XBeeRouterNode;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * TestXBee, TestWPAN and the WPAN library against the stand-in radio (stubs/xbee/XBeeStandIn), each in a
 * child JVM since the programs never end; what the stand-in prints is what it records as sent over the air.
 */
public class XBeeStandInTest {

	private static final String ROUTER = "0x00,0x13,0xa2,0x00,0x40,0x53,0x2b,0x5f";

	/** Runs a main class until its output holds {@code until} (or 20 s pass), then ends it. */
	static String run(String until, String mainClass, String... args) throws Exception {
		LoopbackProgram p = new LoopbackProgram(mainClass, args);
		p.waitFor(20000, until);
		Thread.sleep(300);
		p.stop();
		return p.output();
	}

	static File temp(String suffix, String text) throws Exception {
		File f = File.createTempFile("xbee", suffix);
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	@Test
	public void testXBeeSendsHelloToTheConfiguredDestination() throws Exception {
		File config = temp(".properties", "port=standin\nbaudrate=9600\ncommand=send\ndestination=0013a20040aabbcc\n");
		String out = run("Sending Packet!", TestXBee.class.getName(), config.getPath());
		assertTrue(out, out.contains("Sending Packet!"));
		assertTrue(out, out.contains("[XBee stand-in] ZNetTxRequest to 0x00,0x13,0xa2,0x00,0x40,0xaa,0xbb,0xcc: "));
		assertTrue(out, out.contains("\"hello\""));
	}

	@Test
	public void testWpanBlinksTheRouterLedsOnMotion() throws Exception {
		File scenario = temp(".scenario", "500 waspmote-explicit 0013a20040559620 Motion detected\n");
		String out = run("LEDs will blink now...", TestWPAN.class.getName(), "standin:" + scenario.getPath());
		assertTrue(out, out.contains("Sensor detects motion!"));
		assertTrue(out, out.matches("(?s).*ZNetTxRequest to " + ROUTER + ": Waspmote seq \\d+ fragment 1 \\(first\\) \"Blink LEDs\".*"));
		assertTrue(out, out.contains("LEDs will blink now..."));
	}

	@Test
	public void wpanSends150BytesAsThreeFragmentsAndReassemblesThem() throws Exception {
		File scenario = temp(".scenario", "0 echo 0013a20040532b5f\n");
		String out = run("Reassembled:", XBeeStandInTest.class.getName(), "standin:" + scenario.getPath());
		assertEquals(out, 3, out.split("ZNetTxRequest to " + ROUTER).length - 1);
		assertTrue(out, out.contains("Reassembled: " + message() + "\n"));
	}

	@Test
	public void joinPermissionEndsWithItsTimeout() throws Exception {
		File scenario = temp(".scenario", "2500 announce 0013a20040559620\n");
		String out = run("Joined:", JoinChild.class.getName(), "standin:" + scenario.getPath());
		assertTrue(out, out.contains("Joined: false"));
	}

	@Test
	public void removeChildReportsTheDeliveredLeaveRequest() throws Exception {
		File scenario = temp(".scenario", "500 announce 0013a20040559620\n");
		String out = run("Removed:", RemoveChild.class.getName(), "standin:" + scenario.getPath());
		assertTrue(out, out.contains("Removed: true, still a child: false"));
	}

	private static String message() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 150; i++)
			b.append((char) ('a' + i % 26));
		return b.toString();
	}

	/** Child of the fragment test: a coordinator sends 150 bytes to a node that echoes them back. */
	public static void main(String[] args) throws Exception {
		XBeeCoordinatorNode coordinator = new XBeeCoordinatorNode(args[0], 38400);
		XBeeRouterNode node = new XBeeRouterNode();
		node.macAddress = new XBeeAddress64(0x00, 0x13, 0xa2, 0x00, 0x40, 0x53, 0x2b, 0x5f);
		int[] data = new int[150];
		for (int i = 0; i < data.length; i++)
			data[i] = message().charAt(i);
		coordinator.sendData(node, data);
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			String m = coordinator.receiveMessageString();
			if (m != null) {
				System.out.println("Reassembled: " + m);
				break;
			}
		}
		System.exit(0);
	}

	/** The node that the join and removal scenarios announce (0013a20040559620). */
	private static final XBeeAddress64 ANNOUNCED = new XBeeAddress64(0x00, 0x13, 0xa2, 0x00, 0x40, 0x55, 0x96, 0x20);

	/** Child of the join test: a node may join for one second and announces itself after 2.5 s. */
	public static class JoinChild {
		public static void main(String[] args) throws Exception {
			XBeeCoordinatorNode coordinator = new XBeeCoordinatorNode(args[0], 38400);
			XBeeAddress64 node = ANNOUNCED;
			coordinator.addChild(node, 1);
			Thread.sleep(4000);
			System.out.println("Joined: " + coordinator.containsChild(node));
			System.exit(0);
		}
	}

	/** Child of the removal test: a node joins, then the coordinator asks it to leave. */
	public static class RemoveChild {
		public static void main(String[] args) throws Exception {
			XBeeCoordinatorNode coordinator = new XBeeCoordinatorNode(args[0], 38400);
			XBeeAddress64 node = ANNOUNCED;
			coordinator.addChild(node, 10);
			for (int i = 0; i < 50 && !coordinator.containsChild(node); i++)
				Thread.sleep(100);
			boolean removed = coordinator.removeChild(node);
			System.out.println("Removed: " + removed + ", still a child: " + coordinator.containsChild(node));
			System.exit(0);
		}
	}
}
