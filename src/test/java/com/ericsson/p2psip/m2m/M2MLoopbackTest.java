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
 * node0 bootstraps the overlay and seeds the bookkeeping, nodec joins, and node0 then resolves the
 * name "nodec" to nodec's endpoint; a name nobody registered is reported as not found. When nodec
 * leaves, the records it held go to node0, which still reads short_info.
 */
public class M2MLoopbackTest {

    public static final int PORT0 = 17100;
    private static final int PORTC = 17104;

    private final List<LoopbackProgram> nodes = new ArrayList<LoopbackProgram>();

    private static LoopbackProgram node(File config) throws Exception {
        return new LoopbackProgram(P2P4M2MMain.class.getName(), "-c", config.getPath());
    }

    /** config/m2m-<name>.cfg on the test's ports: its own, and node0's as the bootstrap peer. */
    public static File config(String name, int port) throws Exception {
        File f = File.createTempFile("m2m-" + name, ".cfg");
        f.deleteOnExit();
        try (BufferedReader in = new BufferedReader(new FileReader("config/m2m-" + name + ".cfg"));
             FileWriter out = new FileWriter(f)) {
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                String key = line.split(";")[0];
                if (key.equals("localPort")) {
                    line = "localPort;" + port;
                } else if (key.equals("bootstrapPeerPort")) {
                    line = "bootstrapPeerPort;" + PORT0;
                } else if (key.startsWith("sipServerPort")) {
                    line = key + ";" + (port - 12000);
                }
                out.write(line + "\n");
            }
        }
        return f;
    }

    @Test(timeout = 90000)
    public void secondNodeResolvesFromFirst() throws Exception {
        LoopbackProgram node0 = node(config("node0", PORT0));
        nodes.add(node0);
        assertTrue(node0.output(), node0.waitFor(0, 20000, "Node node0 ready"));

        LoopbackProgram nodec = node(config("nodec", PORTC));
        nodes.add(nodec);
        assertTrue(nodec.output(), nodec.waitFor(0, 20000, "Node nodec ready"));
        nodec.type("join");
        assertTrue(nodec.output(), nodec.waitFor(0, 20000, "Join: success"));

        // nodec stores its name once its join is done; ask again until the record is there
        boolean resolved = false;
        for (int i = 0; i < 10 && !resolved; i++) {
            int from = node0.mark();
            node0.type("lookup nodec");
            resolved = node0.waitFor(from, 2000, "Endpoint: 127.0.0.1:" + PORTC);
        }
        assertTrue(node0.output(), resolved);

        int from = node0.mark();
        node0.type("lookup nobody");
        assertTrue(node0.output(), node0.waitFor(from, 10000, "Lookup of 'nobody' failed"));

        nodec.type("leave");
        assertTrue(nodec.output(), nodec.waitFor(0, 20000, "Leave: success"));
        from = node0.mark();
        node0.type("get short_info");
        assertTrue(node0.output(), node0.waitFor(from, 10000, "Value: "));
    }

    @After
    public void stop() throws Exception {
        for (LoopbackProgram n : nodes) {
            n.stop();
        }
    }
}
