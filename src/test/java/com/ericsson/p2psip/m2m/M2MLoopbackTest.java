package com.ericsson.p2psip.m2m;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Two M2M console nodes (P2P4M2MMain) on 127.0.0.1, each in its own JVM, driven as a user would:
 * node0 bootstraps the overlay and seeds the bookkeeping, nodeb joins, and node0 then resolves the
 * name "nodeb" to nodeb's endpoint; a name nobody registered is reported as not found.
 */
public class M2MLoopbackTest {

    private static final int PORT0 = 17100;
    private static final int PORTB = 17101;

    private final List<Node> nodes = new ArrayList<Node>();
    private final List<File> configs = new ArrayList<File>();

    /** One node process with its console output collected line by line. */
    private static class Node {
        final Process process;
        final Writer stdin;
        final List<String> lines = new ArrayList<String>();

        Node(File config) throws Exception {
            process = new ProcessBuilder(
                    System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), P2P4M2MMain.class.getName(),
                    "-c", config.getPath()).redirectErrorStream(true).start();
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

        void type(String input) throws Exception {
            stdin.write(input + "\n");
            stdin.flush();
        }

        int mark() {
            synchronized (lines) {
                return lines.size();
            }
        }

        /** Waits until a line after 'from' contains the given text. */
        boolean waitFor(int from, long millis, String text) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                synchronized (lines) {
                    for (int i = from; i < lines.size(); i++) {
                        if (lines.get(i).contains(text)) {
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

    /** config/m2m-node0.cfg with the test's name, ports and bootstrap mode. */
    private File config(String name, int port, boolean bootstrap) throws Exception {
        File f = File.createTempFile("m2m-" + name, ".cfg");
        configs.add(f);
        try (BufferedReader in = new BufferedReader(new FileReader("config/m2m-node0.cfg"));
             FileWriter out = new FileWriter(f)) {
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                String key = line.split(";")[0];
                if (key.equals("localPort")) {
                    line = "localPort;" + port;
                } else if (key.equals("bootstrapPeerPort")) {
                    line = "bootstrapPeerPort;" + PORT0;
                } else if (key.equals("bootstrapMode")) {
                    line = "bootstrapMode;" + (bootstrap ? "yes" : "no");
                } else if (key.equals("userName")) {
                    line = "userName;" + name;
                } else if (key.equals("SIP_USER_AOR")) {
                    line = "SIP_USER_AOR;sip:" + name + "@127.0.0.1";
                } else if (key.startsWith("sipServerPort")) {
                    line = key + ";" + (port - 12000);
                } else if (key.equals("logFile")) {
                    line = "logFile;" + f.getPath() + ".log";
                }
                out.write(line + "\n");
            }
        }
        return f;
    }

    @Test(timeout = 90000)
    public void secondNodeResolvesFromFirst() throws Exception {
        Node node0 = new Node(config("node0", PORT0, true));
        nodes.add(node0);
        assertTrue(node0.output(), node0.waitFor(0, 20000, "Node node0 ready"));

        Node nodeb = new Node(config("nodeb", PORTB, false));
        nodes.add(nodeb);
        assertTrue(nodeb.output(), nodeb.waitFor(0, 20000, "Node nodeb ready"));
        nodeb.type("join");
        assertTrue(nodeb.output(), nodeb.waitFor(0, 20000, "Join: success"));

        // nodeb stores its name once its join is done; ask again until the record is there
        boolean resolved = false;
        for (int i = 0; i < 10 && !resolved; i++) {
            int from = node0.mark();
            node0.type("lookup nodeb");
            resolved = node0.waitFor(from, 2000, "Endpoint: 127.0.0.1:" + PORTB);
        }
        assertTrue(node0.output(), resolved);

        int from = node0.mark();
        node0.type("lookup nobody");
        assertTrue(node0.output(), node0.waitFor(from, 10000, "Lookup of 'nobody' failed"));
    }

    @After
    public void stop() {
        for (Node n : nodes) {
            n.process.destroy();
        }
        for (File f : configs) {
            f.delete();
            new File(f.getPath() + ".log").delete();
        }
    }
}
