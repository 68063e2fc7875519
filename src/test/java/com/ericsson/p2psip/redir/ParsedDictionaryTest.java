package com.ericsson.p2psip.redir;

import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;

/** A parsed ReDiR dictionary placed on the tree's precomputed intervals. */
public class ParsedDictionaryTest {

    @Test
    public void precomputedIntervalsHoldTheDictionaryEntries() {
        byte[] key = new byte[20];
        key[0] = 0x01;
        RedirServiceProvider sp = new RedirServiceProvider((short) 0, 0, key, "redir".getBytes(), (short) 1, (short) 10);
        Vector raw = new Vector();
        raw.addElement(new DictionaryEntry(key, sp.getBytes(), 60));
        ParsedDictionary dictionary = new ParsedDictionary(raw, 0, 0, 20);

        dictionary.createIntervals2(0, 0);

        assertFalse(dictionary.isIntervalEmpty(key));
    }
}
