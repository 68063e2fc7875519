package com.ericsson.p2psip.m2m;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.ericsson.jiam.LoopbackProgram;

/**
 * node0 and nodeb (M2MNodeExample) as in the README, each with its CoAP server on its own address;
 * M2MNodeExampleApp joins, finds nodeb through the overlay and POSTs to nodeb's proxy resource.
 */
public class M2MNodeExampleTest {

    private final List<LoopbackProgram> programs = new ArrayList<LoopbackProgram>();

    private LoopbackProgram start(Class<?> main, String name, int port) throws Exception {
        LoopbackProgram p = new LoopbackProgram(main.getName(), "-c",
                M2MLoopbackTest.config(name, port).getPath());
        programs.add(p);
        return p;
    }

    @Test(timeout = 90000)
    public void appPostsToNodebThroughTheOverlay() throws Exception {
        LoopbackProgram node0 = start(M2MNodeExample.class, "node0", M2MLoopbackTest.PORT0);
        assertTrue(node0.output(), node0.waitFor(0, 20000, "SampleServer listening at 127.0.0.1:5683"));
        LoopbackProgram nodeb = start(M2MNodeExample.class, "nodeb", 17101);
        assertTrue(nodeb.output(), nodeb.waitFor(0, 20000, "SampleServer listening at 127.0.0.2:5683"));

        LoopbackProgram app = start(M2MNodeExampleApp.class, "app", 17102);
        assertTrue(app.output(), app.waitFor(0, 30000, "Code   : 2.04 Changed"));
        assertTrue(nodeb.output(), nodeb.waitFor(0, 5000, "Got CoAP message: nodeb/ln0:Blink"));
    }

    @After
    public void stop() throws Exception {
        for (LoopbackProgram p : programs) {
            p.stop();
        }
    }
}
