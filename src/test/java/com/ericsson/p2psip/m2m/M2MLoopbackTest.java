package com.ericsson.p2psip.m2m;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.ericsson.jiam.LoopbackProgram;

/**
 * Two M2M console nodes (P2P4M2MMain) on 127.0.0.1, each in its own JVM, driven as a user would:
 * node0 bootstraps the overlay and seeds the bookkeeping, nodeb joins, and node0 then resolves the
 * name "nodeb" to nodeb's endpoint; a name nobody registered is reported as not found.
 */
public class M2MLoopbackTest {

    private static final int PORT0 = 17100;
    private static final int PORTB = 17101;

    private final List<LoopbackProgram> nodes = new ArrayList<LoopbackProgram>();
    private final List<File> configs = new ArrayList<File>();

    private static LoopbackProgram node(File config) throws Exception {
        return new LoopbackProgram(P2P4M2MMain.class.getName(), "-c", config.getPath());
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
        LoopbackProgram node0 = node(config("node0", PORT0, true));
        nodes.add(node0);
        assertTrue(node0.output(), node0.waitFor(0, 20000, "Node node0 ready"));

        LoopbackProgram nodeb = node(config("nodeb", PORTB, false));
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
        for (LoopbackProgram n : nodes) {
            n.process.destroy();
        }
        for (File f : configs) {
            f.delete();
            new File(f.getPath() + ".log").delete();
        }
    }
}
