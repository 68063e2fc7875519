package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.math.ByteArray;

import java.util.Vector;

/**
 * Represents an interval in ReDiR.
 * <p>
 * Holds a start, an end identifiers, and the service provider entries in between.
 */
public class Interval {
    private ByteArray start;
    private ByteArray end;
    /**
     * Holds RedirServiceProvider objects in insertion order; no sorting or range check is done
     * here.
     */
    private Vector entries;

    public Interval(ByteArray start, ByteArray end) {
        this.start = start;
        this.end = end;
        this.entries = new Vector(); // empty array for entries
    }

    public ByteArray getEnd() {
        return end;
    }

    public ByteArray getStart() {
        return start;
    }

    public void addEntry(RedirServiceProvider rsp) {
        entries.addElement(rsp);
    }

    /**
     * Returns the live Vector, so callers' changes affect this interval.
     */
    public Vector getEntries() {
        return entries;
    }

    boolean isEmpty() {
        return entries.isEmpty();
    }
}
