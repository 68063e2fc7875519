package com.ericsson.p2psip.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** ConfigData.validate() on the peer config shipped in config/, and on it with one rule broken. */
public class ConfigDataValidateTest {

    /** The peer config without the line of dropKey, read as the programs read it, then overridden. */
    static ConfigData peerConfig(String dropKey, String... keyValues) throws Exception {
        List<String> lines = Files.readAllLines(new File("config/p2psip-peer.cfg").toPath()).stream()
                .filter(l -> !l.startsWith(dropKey + ";")).collect(Collectors.toList());
        File f = File.createTempFile("peer", ".cfg");
        f.deleteOnExit();
        Files.write(f.toPath(), lines);
        ConfigData cd = new ConfigData();
        AppUtils.readConfigFile(f.getPath(), cd, true);
        for (int i = 0; i < keyValues.length; i += 2)
            cd.setProperty(keyValues[i], keyValues[i + 1]);
        return cd;
    }

    /** Runs validate(), asserting its result, and returns what it printed. */
    static String validate(ConfigData cd, boolean expected) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(expected, cd.validate());
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void shippedPeerConfigPassesAndEachBrokenRuleIsRefused() throws Exception {
        validate(peerConfig("-"), true);
        String missing = validate(peerConfig("successors"), false);
        assertTrue(missing, missing.contains("ConfigData.validate(): ERROR: successors"));
        String replicas = validate(peerConfig("-", "replicationFactor", "4"), false);
        assertTrue(replicas, replicas.contains("replicationFactor is larger than or equal to the amount of predecessors"));
        String ice = validate(peerConfig("-", "useICE", "yes"), false);
        assertTrue(ice, ice.contains("transport protocol should be stun and not tcp"));
    }

    @Test
    public void aLineOfOnlyWhiteSpaceIsReadAsAnEmptyLine() throws Exception {
        List<String> lines = Files.readAllLines(new File("config/p2psip-peer.cfg").toPath());
        lines.add("   ");
        File f = File.createTempFile("peer", ".cfg");
        f.deleteOnExit();
        Files.write(f.toPath(), lines);
        ConfigData cd = new ConfigData();
        AppUtils.readConfigFile(f.getPath(), cd, true);
        assertEquals("yes", cd.getProperty("disableSIP"));
        validate(cd, true);
    }
}
