package com.ericsson.jiam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Two OutboundProxies (child JVMs, config/outbound-proxy.cfg, free ports of 127.0.0.1) form an
 * overlay; scripted UDP SIP user agents REGISTER at each one's local side (200), a MESSAGE from
 * UA-a to UA-b's AOR crosses both proxies and UA-b's 200 comes back, and a MESSAGE to an AOR that
 * nobody registered gets 404; a UA that registers again from a new address is reached there.
 */
public class OutboundProxyLoopbackTest {

    private final List<LoopbackProgram> proxies = new ArrayList<LoopbackProgram>();

    @Test(timeout = 90000)
    public void messageCrossesTwoProxies() throws Exception {
        int p2p1 = LoopbackProgram.freePort(), local1 = LoopbackProgram.freePort(), pub1 = LoopbackProgram.freePort();
        int p2p2 = LoopbackProgram.freePort(), local2 = LoopbackProgram.freePort(), pub2 = LoopbackProgram.freePort();

        LoopbackProgram proxy1 = start("-bootstrapMode", "yes", "-p2pPort", "" + p2p1,
                "-sipPortLocal", "" + local1, "-sipPortPublic", "" + pub1);
        proxy1.expect(20000, "Press 'q' to quit.");
        LoopbackProgram proxy2 = start("-bootstrapMode", "no", "-p2pPort", "" + p2p2,
                "-sipPortLocal", "" + local2, "-sipPortPublic", "" + pub2,
                "-bootstrapPeerIP", "127.0.0.1", "-bootstrapPeerPort", "" + p2p1);
        // A non-bootstrap proxy joins the overlay when its first UA registers.
        assertTrue(proxy2.output(), LoopbackProgram.waitForUdpBound(20000, local2));

        try (SipTestUa alice = new SipTestUa("sip:alice@p2psip.org");
                SipTestUa bob = new SipTestUa("sip:bob@p2psip.org")) {
            alice.send("REGISTER", "sip:p2psip.org", "sip:alice@p2psip.org", "Expires: 3600\r\n", "", local1);
            assertEquals("SIP/2.0 200 OK", alice.finalResponse(10000));
            bob.send("REGISTER", "sip:p2psip.org", "sip:bob@p2psip.org", "Expires: 3600\r\n", "", local2);
            assertEquals("SIP/2.0 200 OK", bob.finalResponse(10000));
            // bob's AOR is in the overlay once proxy 2 has stored or published his contact record.
            proxy2.expectAny(20000, "User's contact record was stored locally", "User registration done");

            alice.send("MESSAGE", "sip:bob@p2psip.org", "sip:bob@p2psip.org", "", "Hello, bob!", local1);
            String atBob = bob.receive(15000);
            assertNotNull("the MESSAGE did not reach bob", atBob);
            assertTrue(atBob, atBob.startsWith("MESSAGE ") && atBob.endsWith("Hello, bob!"));
            assertTrue(atBob, atBob.contains("Via: SIP/2.0/UDP 127.0.0.1:" + pub1 + ";"));
            assertTrue(atBob, atBob.contains("Via: SIP/2.0/UDP 127.0.0.1:" + local2 + ";"));
            bob.answerOk(atBob, local2);
            assertEquals("SIP/2.0 200 OK", alice.finalResponse(15000));

            alice.send("MESSAGE", "sip:nobody@p2psip.org", "sip:nobody@p2psip.org", "", "Hello?", local1);
            assertEquals("SIP/2.0 404 Not Found", alice.finalResponse(15000));

            // bob registers again from a new address; a MESSAGE to him goes there.
            try (SipTestUa bobMoved = new SipTestUa("sip:bob@p2psip.org")) {
                bobMoved.send("REGISTER", "sip:p2psip.org", "sip:bob@p2psip.org", "Expires: 3600\r\n", "", local2);
                assertEquals("SIP/2.0 200 OK", bobMoved.finalResponse(10000));
                alice.send("MESSAGE", "sip:bob@p2psip.org", "sip:bob@p2psip.org", "", "Moved?", local1);
                String moved = bobMoved.receive(15000);
                assertNotNull("the MESSAGE did not reach bob's new address", moved);
                assertTrue(moved, moved.startsWith("MESSAGE ") && moved.endsWith("Moved?"));
            }
        }
    }

    private LoopbackProgram start(String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "-cfgFile";
        all[1] = "config/outbound-proxy.cfg";
        System.arraycopy(args, 0, all, 2, args.length);
        LoopbackProgram p = new LoopbackProgram(OutboundProxy.class.getName(), all);
        proxies.add(p);
        return p;
    }

    @After
    public void stop() throws Exception {
        for (LoopbackProgram p : proxies) {
            p.stop();
        }
    }
}
