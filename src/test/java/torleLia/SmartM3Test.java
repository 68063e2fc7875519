package torleLia;

import static org.junit.Assert.assertTrue;

import evbeTix.P2pM2mEvbeTix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The Smart-M3 publisher inserts a node's resource into the stand-in space (stubs/smartm3/SibStandIn, in a
 * child JVM on a free loopback port) and the client lists it and gets its value with getv.
 */
public class SmartM3Test {

	@Test
	public void clientGetsTheValueOfAPublishedResource() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process sib = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "smartm3.SibStandIn", "" + port).start();
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		P2pM2mEvbeTix publisher = new P2pM2mEvbeTix("127.0.0.1", "" + port, "X");
		try {
			for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					assertTrue("no space on port " + port, System.currentTimeMillis() < end);
				}
			}
			System.setOut(new PrintStream(out, true));
			publisher.enable();
			publisher.insertResources("nodea", "motion", "A motion sensor", "sensor", "60.21,24.66,30.0");

			System.setProperty("m2m.sib.port", "" + port);
			M3TorleLia client = new M3TorleLia();
			client.run();
			Matcher id = Pattern.compile("- ID      : (Resource_\\S+)\\s+- Name    : motion").matcher(out.toString());
			assertTrue(out.toString(), id.find());
			client.getValueOfResource(id.group(1));
			String value = "- ID      : " + id.group(1) + "\n    - Value   : No motion detected";
			for (long end = System.currentTimeMillis() + 10000; !out.toString().contains(value)
					&& System.currentTimeMillis() < end;)
				Thread.sleep(100);
			assertTrue(out.toString(), out.toString().contains(value));
		} finally {
			System.setOut(console);
			System.clearProperty("m2m.sib.port");
			if (publisher.isEnabled)
				publisher.disable();
			sib.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		}
	}
}
