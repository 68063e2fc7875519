package com.ericsson.jiam;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * One of the jiam programs in a child JVM (they keep static state and read a blocking console),
 * with its console output collected line by line; used by the loopback tests of the programs.
 */
public class LoopbackProgram {

    private static final Random RANDOM = new Random();
    private static final Set<Integer> GIVEN = new HashSet<Integer>();

    public final Process process;
    private final Writer stdin;
    private final Thread reader;
    private final List<String> lines = new ArrayList<String>();

    public LoopbackProgram(String mainClass, String... args) throws Exception {
        this((File) null, mainClass, args);
    }

    /** The program run in the working directory {@code dir} (null: this one). */
    public LoopbackProgram(File dir, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        stdin = new OutputStreamWriter(process.getOutputStream());
        reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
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

    public void type(String... input) throws Exception {
        for (String s : input) {
            stdin.write(s + "\n");
        }
        stdin.flush();
    }

    public int mark() {
        synchronized (lines) {
            return lines.size();
        }
    }

    /** Waits until a line after {@code from} contains all the given parts. */
    public boolean waitFor(int from, long millis, String... parts) throws InterruptedException {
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

    /** Waits until the output holds {@code text} at least {@code times} times. */
    boolean waitFor(long millis, String text, int times) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (count(text) >= times) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    public boolean waitFor(long millis, String text) throws InterruptedException {
        return waitFor(millis, text, 1);
    }

    /** Waits for one of the texts and fails with the output collected so far if none comes. */
    void expectAny(long millis, String... texts) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (String t : texts) {
                if (count(t) > 0) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("none of " + Arrays.toString(texts) + " in:\n" + output());
    }

    /** Waits for {@code text} and fails with the output collected so far if it does not come. */
    void expect(long millis, String text) throws InterruptedException {
        if (!waitFor(millis, text)) {
            throw new AssertionError("no '" + text + "' in:\n" + output());
        }
    }

    int count(String text) {
        int n = 0;
        synchronized (lines) {
            for (String l : lines) {
                if (l.contains(text)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The output so far, each line ending with a line feed. */
    public String output() {
        StringBuilder b = new StringBuilder();
        synchronized (lines) {
            for (String l : lines) {
                b.append(l).append('\n');
            }
        }
        return b.toString();
    }

    /** Ends the program (if it still runs) and waits until all of its output is read. */
    public void stop() throws Exception {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        reader.join(5000);
    }

    /**
     * A port of 20000-32767 that is free on 127.0.0.1 for both TCP and UDP just now (below the
     * kernel's ephemeral range, so no outgoing connection takes it meanwhile).
     */
    static synchronized int freePort() throws Exception {
        for (int i = 0; i < 200; i++) {
            int port = 20000 + RANDOM.nextInt(12768);
            if (!GIVEN.add(port)) {
                continue;
            }
            try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
                // free for TCP
            } catch (Exception e) {
                continue;
            }
            if (udpFree(port)) {
                return port;
            }
        }
        throw new IllegalStateException("no free port");
    }

    /** Waits until a program has bound the UDP port (binding it here then fails). */
    static boolean waitForUdpBound(long millis, int port) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!udpFree(port)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static boolean udpFree(int port) {
        try (DatagramSocket d = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
