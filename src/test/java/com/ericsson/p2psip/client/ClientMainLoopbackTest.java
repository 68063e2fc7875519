package com.ericsson.p2psip.client;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.ericsson.jiam.LoopbackProgram;

/**
 * A ClientMain attaches to a JIAMMidlet bootstrap peer that admits clients and has the registered
 * user bob, all on 127.0.0.1 and each in its own JVM (both programs keep static state), and its
 * instant message ('m') reaches bob.
 */
public class ClientMainLoopbackTest {

    private final List<LoopbackProgram> programs = new ArrayList<LoopbackProgram>();

    @Test(timeout = 90000)
    public void clientAttachesAndItsMessageReachesBob() throws Exception {
        LoopbackProgram bob = new LoopbackProgram("com.ericsson.jiam.JIAMMidlet", "-cfgFile", "config/p2psip-client-bootstrap.cfg",
                "-p2pPort", "17090", "-sipPort", "15060");
        programs.add(bob);
        assertTrue(bob.output(), bob.waitFor(20000, "1. Register"));

        LoopbackProgram carol = new LoopbackProgram(ClientMain.class.getName(), "-cfgFile", "config/p2psip-client.cfg",
                "-p2pPort", "17091", "-sipPort", "15061", "-bootstrapPeerIP", "127.0.0.1",
                "-bootstrapPeerPort", "17090");
        programs.add(carol);
        assertTrue(carol.output(), carol.waitFor(20000, "Join completed successfully"));

        carol.type("m");
        assertTrue(carol.output(), carol.waitFor(15000, "127.0.0.1:15060"));
        assertTrue(bob.output(), bob.waitFor(15000, "A SIP MESSAGE from carol: Hello, world!"));
    }

    @After
    public void stopPrograms() throws Exception {
        for (LoopbackProgram p : programs) {
            p.stop();
        }
    }
}
