package com.ericsson.p2psip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.ericsson.jiam.LoopbackProgram;

/**
 * A ClientMain attaches to a JIAMMidlet bootstrap peer that admits clients and has the registered
 * user bob, all on 127.0.0.1 and each in its own JVM (both programs keep static state), and its
 * instant message ('m') reaches bob. Its call ('c') is answered with bob's SDP, media packets flow
 * both ways at about one per 20 ms on each call and stop after the BYE ('b') is answered; then
 * again with two calls at once. A client whose called user nobody registered gets the lookup's 404
 * for each 'm'. Logging at debug level shows each media packet.
 */
public class ClientMainLoopbackTest {

    private final List<LoopbackProgram> programs = new ArrayList<LoopbackProgram>();

    @Test(timeout = 120000)
    public void clientMessagesAndCallsBob() throws Exception {
        LoopbackProgram bob = new LoopbackProgram("com.ericsson.jiam.JIAMMidlet", "-cfgFile", cfg("p2psip-client-bootstrap"),
                "-p2pPort", "17090", "-sipPort", "15060");
        programs.add(bob);
        assertTrue(bob.output(), bob.waitFor(20000, "1. Register"));

        LoopbackProgram carol = new LoopbackProgram(ClientMain.class.getName(), "-cfgFile", cfg("p2psip-client"),
                "-p2pPort", "17091", "-sipPort", "15061", "-bootstrapPeerIP", "127.0.0.1",
                "-bootstrapPeerPort", "17090");
        programs.add(carol);
        assertTrue(carol.output(), carol.waitFor(20000, "Join completed successfully"));

        carol.type("m");
        assertTrue(carol.output(), carol.waitFor(15000, "127.0.0.1:15060"));
        assertTrue(bob.output(), bob.waitFor(15000, "A SIP MESSAGE from carol: Hello, world!"));

        // One call, 'b'; then two calls (the second while the first is up: one send timer still), 'b'.
        for (int calls = 1; calls <= 2; calls++) {
            int c = carol.mark();
            int b = bob.mark();
            for (int i = 0; i < calls; i++) {
                int from = carol.mark();
                carol.type("c");
                assertTrue(carol.output(), carol.waitFor(from, 15000, "o=bob "));
            }
            assertTrue(carol.output(), carol.waitFor(c, 15000, "CallUA.receive( )"));
            assertTrue(bob.output(), bob.waitFor(b, 15000, "MediaStream.receive( )"));
            c = carol.mark();
            b = bob.mark();
            Thread.sleep(2000);
            int toBob = count(bob, b, "MediaStream.receive( )");
            int toCarol = count(carol, c, "CallUA.receive( )");
            assertTrue(calls + " call(s): " + toBob + " packets to bob in 2 s", toBob >= 50 * calls && toBob <= 150 * calls);
            assertTrue(calls + " call(s): " + toCarol + " packets to carol in 2 s", toCarol >= 50 * calls && toCarol <= 150 * calls);

            carol.type("b");
            assertTrue(carol.output(), carol.waitFor(c, 15000, "A BYE 200 response was received"));
            Thread.sleep(500);
            c = carol.mark();
            b = bob.mark();
            Thread.sleep(1000);
            assertEquals(calls + " call(s): carol's media after the BYE", 0, count(carol, c, "Sending 'media'"));
            assertEquals(calls + " call(s): bob's media after the BYE", 0, count(bob, b, "Sending 'media'"));
        }
        for (LoopbackProgram p : programs) {
            assertFalse(p.output(), p.output().contains("has been closed") || p.output().contains("NullPointerException"));
        }

        LoopbackProgram dave = new LoopbackProgram(ClientMain.class.getName(), "-cfgFile",
                cfg("p2psip-client", "SIP_USER_AOR;sip:dave@127.0.0.1", "CALLED_USER_AOR;sip:nobody@127.0.0.1"),
                "-p2pPort", "17092", "-sipPort", "15062", "-bootstrapPeerIP", "127.0.0.1",
                "-bootstrapPeerPort", "17090");
        programs.add(dave);
        assertTrue(dave.output(), dave.waitFor(20000, "Join completed successfully"));
        for (int m = 1; m <= 2; m++) {
            int d = dave.mark();
            dave.type("m");
            assertTrue(dave.output(), dave.waitFor(d, 10000, "LookupObject response: 404"));
        }
    }

    /** config/{@code name}.cfg at log level debug, with the given "key;value" lines in place of the file's. */
    private static String cfg(String name, String... lines) throws Exception {
        String cfg = new String(Files.readAllBytes(new File("config/" + name + ".cfg").toPath()), StandardCharsets.UTF_8)
                .replaceAll("(?m)^logMode;.*$", "logMode;debug");
        for (String l : lines) {
            cfg = cfg.replaceAll("(?m)^" + l.substring(0, l.indexOf(';')) + ";.*$", l);
        }
        File f = File.createTempFile(name, ".cfg");
        f.deleteOnExit();
        Files.write(f.toPath(), cfg.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /** The lines after {@code from} that contain {@code text}. */
    private static int count(LoopbackProgram p, int from, String text) {
        String[] lines = p.output().split("\n");
        int n = 0;
        for (int i = from; i < lines.length; i++) {
            n += lines[i].contains(text) ? 1 : 0;
        }
        return n;
    }

    @After
    public void stopPrograms() throws Exception {
        for (LoopbackProgram p : programs) {
            p.stop();
        }
    }
}
