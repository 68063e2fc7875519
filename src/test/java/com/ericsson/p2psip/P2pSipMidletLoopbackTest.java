package com.ericsson.p2psip;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A bootstrap peer and two joining peers of the Chord overlay on 127.0.0.1, each in its own JVM
 * (the peer keeps static state), driven through the console menu as a user would: both join, a
 * lookup of the other peer's user name returns its address and a name nobody holds is not found.
 */
public class P2pSipMidletLoopbackTest {

    private static final int BP_PORT = 17080;

    private final List<Peer> peers = new ArrayList<Peer>();

    /** One peer process with its console output collected line by line. */
    private static class Peer {
        final Process process;
        final Writer stdin;
        final List<String> lines = new ArrayList<String>();

        Peer(String... args) throws Exception {
            List<String> cmd = new ArrayList<String>(Arrays.asList(
                    System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), P2pSipMidlet.class.getName(),
                    "-cfgFile", "config/p2psip-peer.cfg"));
            cmd.addAll(Arrays.asList(args));
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            stdin = new OutputStreamWriter(process.getOutputStream());
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (Exception e) {
                    // the process ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void type(String... input) throws Exception {
            for (String s : input) {
                stdin.write(s + "\n");
            }
            stdin.flush();
        }

        int mark() {
            synchronized (lines) {
                return lines.size();
            }
        }

        /** Waits until a line after 'from' contains all the given parts. */
        boolean waitFor(int from, long millis, String... parts) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                synchronized (lines) {
                    for (int i = from; i < lines.size(); i++) {
                        boolean all = true;
                        for (String p : parts) {
                            all &= lines.get(i).contains(p);
                        }
                        if (all) {
                            return true;
                        }
                    }
                }
                Thread.sleep(100);
            }
            return false;
        }

        String output() {
            synchronized (lines) {
                return String.join("\n", lines);
            }
        }
    }

    private Peer joiningPeer(int port, String user) throws Exception {
        Peer p = new Peer("-port", String.valueOf(port), "-bootstrapMode", "no",
                "-bootstrapPeerIP", "127.0.0.1", "-bootstrapPeerPort", String.valueOf(BP_PORT),
                "-userCommandMode", "yes", "-user", user);
        peers.add(p);
        return p;
    }

    @Test(timeout = 90000)
    public void peersJoinAndLookUpEachOther() throws Exception {
        Peer alice = new Peer("-port", String.valueOf(BP_PORT), "-bootstrapMode", "yes",
                "-userCommandMode", "yes", "-user", "alice");
        peers.add(alice);
        assertTrue(alice.output(), alice.waitFor(0, 15000, "Creating user 'alice'"));

        Peer bob = joiningPeer(BP_PORT + 1, "bob");
        assertTrue(bob.output(), bob.waitFor(0, 15000, "Creating user 'bob'"));
        bob.type("1");
        assertTrue(bob.output(), bob.waitFor(0, 20000, "Join done"));

        Peer carol = joiningPeer(BP_PORT + 2, "carol");
        assertTrue(carol.output(), carol.waitFor(0, 15000, "Creating user 'carol'"));
        carol.type("1");
        assertTrue(carol.output(), carol.waitFor(0, 20000, "Join done"));

        int m = bob.mark();
        bob.type("2", "carol");
        assertTrue(bob.output(), bob.waitFor(m, 15000, "lookup", "127.0.0.1:" + (BP_PORT + 2)));

        m = carol.mark();
        carol.type("2", "bob");
        assertTrue(carol.output(), carol.waitFor(m, 15000, "lookup", "127.0.0.1:" + (BP_PORT + 1)));

        m = bob.mark();
        bob.type("2", "nobody");
        assertTrue(bob.output(), bob.waitFor(m, 15000, "404"));
    }

    @After
    public void stopPeers() throws Exception {
        for (Peer p : peers) {
            try {
                p.type("4");
            } catch (Exception e) {
                // already gone
            }
        }
        for (Peer p : peers) {
            if (!p.process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
                p.process.destroyForcibly();
            }
        }
    }
}
