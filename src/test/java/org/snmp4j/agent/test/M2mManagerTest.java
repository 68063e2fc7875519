package org.snmp4j.agent.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import com.ericsson.jiam.LoopbackProgram;

import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** The M2M node agent in a child JVM on a free loopback port: GET of its node name and type, SET of a bad type. */
public class M2mManagerTest {

	private static final String M2M = "1.3.6.1.4.1.4976.10.1.1.42.3.1.";

	@Test
	public void agentAnswersGetAndRejectsWrongValue() throws Exception {
		int port;
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		File config = File.createTempFile("m2m-node", ".properties");
		config.deleteOnExit();
		Files.write(config.toPath(), ("snmp4j.m2mMIBConfig." + M2M + "1.0=testnode\nsnmp4j.m2mMIBConfig." + M2M
				+ "2.0=3\nsnmp4j.m2mMIBConfig." + M2M + "7.0=0\nsnmp4j.m2mMIBConfig." + M2M + "6.1=motion,sensor\n"
				+ "m2m.agent.address=udp:127.0.0.1/" + port + "\nm2m.coap.address=127.0.0.1\n").getBytes());
		LoopbackProgram p = new LoopbackProgram(M2mManager.class.getName(), config.getPath());
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try {
			p.waitFor(20000, "listening on");
			assertTrue(p.output(), p.output().contains("M2M agent of node \"testnode\" listening on"));
			snmp.listen();
			CommunityTarget target = new CommunityTarget(GenericAddress.parse("udp:127.0.0.1/" + port),
					new OctetString("public"));
			target.setVersion(SnmpConstants.version2c);
			target.setTimeout(3000);

			PDU get = new PDU();
			get.add(new VariableBinding(new OID(M2M + "1.0")));
			get.add(new VariableBinding(new OID(M2M + "2.0")));
			ResponseEvent r = snmp.get(get, target);
			assertEquals(p.output(), PDU.noError, r.getResponse().getErrorStatus());
			assertEquals("testnode", r.getResponse().get(0).getVariable().toString());
			assertEquals(3, r.getResponse().get(1).getVariable().toInt());

			PDU set = new PDU();
			set.setType(PDU.SET);
			set.add(new VariableBinding(new OID(M2M + "2.0"), new Integer32(7)));
			r = snmp.send(set, target);
			assertEquals(PDU.wrongValue, r.getResponse().getErrorStatus());
			r = snmp.get(get, target);
			assertEquals(3, r.getResponse().get(1).getVariable().toInt());
		} finally {
			snmp.close();
			p.stop();
		}
	}
}
