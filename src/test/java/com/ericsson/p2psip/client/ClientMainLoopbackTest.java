package com.ericsson.p2psip.client;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * A ClientMain attaches to a JIAMMidlet bootstrap peer that admits clients and has the registered
 * user bob, all on 127.0.0.1 and each in its own JVM (both programs keep static state), and its
 * instant message ('m') reaches bob.
 */
public class ClientMainLoopbackTest {

    private final List<Program> programs = new ArrayList<Program>();

    /** One program process with its console output collected line by line. */
    private static class Program {
        final Process process;
        final Writer stdin;
        final List<String> lines = new ArrayList<String>();

        Program(String mainClass, String... args) throws Exception {
            List<String> cmd = new ArrayList<String>(Arrays.asList(
                    System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), mainClass));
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

        void type(String s) throws Exception {
            stdin.write(s + "\n");
            stdin.flush();
        }

        boolean waitFor(long millis, String text) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                synchronized (lines) {
                    for (String l : lines) {
                        if (l.contains(text)) {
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

    @Test(timeout = 90000)
    public void clientAttachesAndItsMessageReachesBob() throws Exception {
        Program bob = new Program("com.ericsson.jiam.JIAMMidlet", "-cfgFile", "config/p2psip-client-bootstrap.cfg",
                "-p2pPort", "17090", "-sipPort", "15060");
        programs.add(bob);
        assertTrue(bob.output(), bob.waitFor(20000, "1. Register"));

        Program carol = new Program(ClientMain.class.getName(), "-cfgFile", "config/p2psip-client.cfg",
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
        for (Program p : programs) {
            p.process.destroy();
        }
        for (Program p : programs) {
            if (!p.process.waitFor(10, TimeUnit.SECONDS)) {
                p.process.destroyForcibly();
            }
        }
    }
}
