package com.ericsson.jiam;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ericsson.p2psip.io.SimuIO;
import com.ericsson.p2psip.util.IPEndpoint;

/**
 * Runs the Simulator (static singletons, System.exit at the end) in a child JVM on a small script:
 * 20 peers join, the sensors are created and started, and the simulation runs to the end of the script.
 */
public class SimulatorRunTest {

	@Test
	public void smallSimulationRunsToItsEnd() throws Exception {
		File dir = Files.createTempDirectory("simulator").toFile();
		for (String name : new String[] { "simulator.cfg", "mobile_delays.txt", "mobile_to_server_delays.txt" })
			Files.copy(new File("config", name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// A delay file may end in a line of blanks, which ends the table like an empty line.
		Files.write(new File(dir, "mobile_delays.txt").toPath(), "  \n".getBytes(), StandardOpenOption.APPEND);
		Files.write(new File(dir, "script.txt").toPath(), "500;0;10\n0;0;0\n0;0;1000\n".getBytes());

		LoopbackProgram p = new LoopbackProgram(dir, Simulator.class.getName(), "simulator.cfg", "20");
		try {
			assertTrue("the simulation did not end in time", p.process.waitFor(120, TimeUnit.SECONDS));
			p.stop();
			String log = p.output();
			assertTrue(log, log.contains("The simulation is over."));
			assertTrue(log, log.contains("Successful joins: 20. Failed: 0."));
			assertTrue(log, log.contains("% of failed join operations: 0.0"));
			assertTrue(log, count(log, "CoAP lookup succeeded: (\\d+)") > 0);
			assertTrue(log, count(log, "CoAP lookup failed: (\\d+)") == 0);
			assertTrue(log, count(log, "CoAP Attach responses received: (\\d+)") > 0);
		} finally {
			p.stop();
		}
	}

	/** Two simulated peers whose address and port run together into the same digits each get their own messages. */
	@Test
	public void peersWithRunTogetherAddressAndPortStayApart() {
		SimuIO first = new SimuIO("127.0.0.1", 23, null);
		SimuIO second = new SimuIO("127.0.0.12", 3, null);
		assertSame(first, first.getDestIO(new IPEndpoint("127.0.0.1", 23)));
		assertSame(second, first.getDestIO(new IPEndpoint("127.0.0.12", 3)));
	}

	private static int count(String log, String regex) {
		Matcher m = Pattern.compile(regex).matcher(log);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}
}
