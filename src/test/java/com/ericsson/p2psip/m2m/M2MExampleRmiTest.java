package com.ericsson.p2psip.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.rmi.registry.LocateRegistry;

import org.junit.After;
import org.junit.Test;

import com.ericsson.jiam.LoopbackProgram;
import com.ericsson.p2psip.util.IPEndpoint;

/**
 * M2MExampleRmi, run as in the README, binds its engine as "M2MCE" in the RMI registry on 1099 and
 * joins through node0; a remote getIP through the registry gives node0's endpoint, and none for nodeb,
 * which never joined.
 */
public class M2MExampleRmiTest {

    private LoopbackProgram node0;
    private LoopbackProgram rmi;

    @Test(timeout = 90000)
    public void remoteGetIpThroughTheRegistry() throws Exception {
        node0 = new LoopbackProgram(M2MNodeExample.class.getName(), "-c",
                M2MLoopbackTest.config("node0", M2MLoopbackTest.PORT0).getPath());
        assertTrue(node0.output(), node0.waitFor(0, 20000, "SampleServer listening"));

        // the JVM options go before the main class: the README's policy, and the stubs on 127.0.0.1
        rmi = new LoopbackProgram("-Djava.security.policy=config/m2m-rmi.policy",
                "-Djava.rmi.server.hostname=127.0.0.1", M2MExampleRmi.class.getName(), "-c",
                M2MLoopbackTest.config("rmi", 17103).getPath());
        // the program's own lookups are over once it prints node0's endpoint
        assertTrue(rmi.output(), rmi.waitFor(0, 30000, "node0: 127.0.0.1:" + M2MLoopbackTest.PORT0));

        IM2M ce = (IM2M) LocateRegistry.getRegistry("127.0.0.1", 1099).lookup("M2MCE");
        IPEndpoint ip = ce.getIP("node0");
        assertEquals("127.0.0.1", ip.getIpAddress());
        assertEquals(M2MLoopbackTest.PORT0, ip.getPort());
        assertNull(ce.getIP("nodeb").getIpAddress());
    }

    @After
    public void stop() throws Exception {
        if (rmi != null) {
            rmi.stop();
        }
        if (node0 != null) {
            node0.stop();
        }
    }
}
