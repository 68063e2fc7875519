package com.ericsson.jiam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * ProxyRegistrar (child JVM, config/proxy-registrar.cfg on free ports of 127.0.0.1) answers
 * scripted UDP SIP user agents: REGISTER gets 200, a MESSAGE between two registered UAs is
 * forwarded and its 200 comes back, a MESSAGE to an unregistered AOR gets 404 and one from an
 * unregistered sender 403; a UA that registers again from a new address is reached there.
 */
public class ProxyRegistrarLoopbackTest {

    private LoopbackProgram registrar;

    @Test(timeout = 60000)
    public void registersAndForwardsMessages() throws Exception {
        int local = LoopbackProgram.freePort();
        int pub = LoopbackProgram.freePort();
        String cfg = new String(Files.readAllBytes(new File("config/proxy-registrar.cfg").toPath()),
                StandardCharsets.UTF_8)
                .replaceAll("(?m)^sipServerPortLocal;.*$", "sipServerPortLocal;" + local)
                .replaceAll("(?m)^sipServerPortPublic;.*$", "sipServerPortPublic;" + pub);
        File cfgFile = File.createTempFile("proxy-registrar", ".cfg");
        cfgFile.deleteOnExit();
        Files.write(cfgFile.toPath(), cfg.getBytes(StandardCharsets.UTF_8));

        registrar = new LoopbackProgram(ProxyRegistrar.class.getName(), "-cfgFile", cfgFile.getPath());
        assertTrue(registrar.output(), LoopbackProgram.waitForUdpBound(20000, local));

        try (SipTestUa alice = new SipTestUa("sip:alice@127.0.0.1");
                SipTestUa bob = new SipTestUa("sip:bob@127.0.0.1");
                SipTestUa carol = new SipTestUa("sip:carol@127.0.0.1")) {
            alice.send("REGISTER", "sip:127.0.0.1", "sip:alice@127.0.0.1", "Expires: 3600\r\n", "", local);
            assertEquals("SIP/2.0 200 OK", alice.finalResponse(5000));
            registrar.expect(5000, "Registered UAs: 1");
            bob.send("REGISTER", "sip:127.0.0.1", "sip:bob@127.0.0.1", "Expires: 3600\r\n", "", local);
            assertEquals("SIP/2.0 200 OK", bob.finalResponse(5000));

            alice.send("MESSAGE", "sip:bob@127.0.0.1", "sip:bob@127.0.0.1", "", "Hello, bob!", local);
            String atBob = bob.receive(5000);
            assertNotNull("the MESSAGE did not reach bob", atBob);
            assertTrue(atBob, atBob.startsWith("MESSAGE ") && atBob.endsWith("Hello, bob!"));
            bob.answerOk(atBob, local);
            assertEquals("SIP/2.0 200 OK", alice.finalResponse(5000));

            alice.send("MESSAGE", "sip:nobody@127.0.0.1", "sip:nobody@127.0.0.1", "", "Hello?", local);
            assertEquals("SIP/2.0 404 Not Found", alice.finalResponse(5000));

            carol.send("MESSAGE", "sip:bob@127.0.0.1", "sip:bob@127.0.0.1", "", "Hello?", local);
            assertEquals("SIP/2.0 403 Forbidden", carol.finalResponse(5000));

            // A SUBSCRIBE from the public side to a registered user gets 480 and is not passed on.
            carol.send("SUBSCRIBE", "sip:bob@127.0.0.1", "sip:bob@127.0.0.1", "Event: presence\r\n", "", pub);
            assertEquals("SIP/2.0 480 Temporarily Unavailable", carol.finalResponse(5000));
            assertNull("the SUBSCRIBE reached bob", bob.receive(2000));

            // bob registers again from a new address; a MESSAGE to him goes there.
            try (SipTestUa bobMoved = new SipTestUa("sip:bob@127.0.0.1")) {
                bobMoved.send("REGISTER", "sip:127.0.0.1", "sip:bob@127.0.0.1", "Expires: 3600\r\n", "", local);
                assertEquals("SIP/2.0 200 OK", bobMoved.finalResponse(5000));
                alice.send("MESSAGE", "sip:bob@127.0.0.1", "sip:bob@127.0.0.1", "", "Moved?", local);
                String moved = bobMoved.receive(5000);
                assertNotNull("the MESSAGE did not reach bob's new address", moved);
                assertTrue(moved, moved.startsWith("MESSAGE ") && moved.endsWith("Moved?"));
            }
        }
    }

    @After
    public void stop() throws Exception {
        if (registrar != null) {
            registrar.stop();
        }
    }
}
