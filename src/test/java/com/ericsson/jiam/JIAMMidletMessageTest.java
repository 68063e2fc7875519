package com.ericsson.jiam;


import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * JIAMMidlet in user command mode (config/jiam-user.cfg, free ports of 127.0.0.1, one child JVM
 * per peer): alice and bob register ('1') through a bootstrap peer, and alice's instant message
 * ('2', bob's AOR, the text) is printed at bob while alice gets the 200 OK.
 */
public class JIAMMidletMessageTest {

    private final List<LoopbackProgram> peers = new ArrayList<LoopbackProgram>();

    @Test(timeout = 90000)
    public void aliceMessagesBob() throws Exception {
        int bootP2p = LoopbackProgram.freePort();
        start(bootP2p, "sip:boot@127.0.0.1", "-bootstrapMode", "yes");
        LoopbackProgram alice = start(bootP2p, "sip:alice@127.0.0.1");
        LoopbackProgram bob = start(bootP2p, "sip:bob@127.0.0.1");
        for (LoopbackProgram p : peers) {
            p.expect(20000, "3. De-register");
        }

        alice.type("1");
        alice.expect(20000, "P2P Join completed successfully.");
        bob.type("1");
        bob.expect(20000, "P2P Join completed successfully.");

        // Right after bob's join alice's routing may not know him until the next stabilization
        // round (her lookup comes back to her: 492 loop), so the message is sent until bob has it.
        for (int attempt = 0; attempt < 4; attempt++) {
            alice.type("2");
            assertTrue(alice.waitFor(5000, "Receiver of the SIP message:", attempt + 1));
            alice.type("sip:bob@127.0.0.1");
            alice.type("Hello, bob!");
            if (bob.waitFor(5000, "UAS.doRequest( ): A SIP MESSAGE from alice: Hello, bob!")) {
                break;
            }
        }
        bob.expect(15000, "UAS.doRequest( ): A SIP MESSAGE from alice: Hello, bob!");
        alice.expect(15000, "A SIP MESSAGE response (200 OK) was received.");
    }

    private LoopbackProgram start(int bootP2p, String user, String... more) throws Exception {
        List<String> args = new ArrayList<String>();
        String[] base = { "-cfgFile", "config/jiam-user.cfg", "-p2pPort", "" + (peers.isEmpty() ? bootP2p
                : LoopbackProgram.freePort()), "-sipPort", "" + LoopbackProgram.freePort(), "-user", user,
                "-userCommandMode", "yes", "-bootstrapPeerIP", "127.0.0.1", "-bootstrapPeerPort", "" + bootP2p };
        for (String a : base) {
            args.add(a);
        }
        for (String a : more) {
            args.add(a);
        }
        LoopbackProgram p = new LoopbackProgram(JIAMMidlet.class.getName(), args.toArray(new String[0]));
        peers.add(p);
        return p;
    }

    @After
    public void stop() throws Exception {
        for (LoopbackProgram p : peers) {
            p.stop();
        }
    }
}
