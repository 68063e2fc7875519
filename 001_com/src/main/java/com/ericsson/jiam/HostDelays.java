package com.ericsson.jiam;

import java.util.Random;

/**
 * A class to encapsulate the connectivity delays to a particular host
 *
 */
public class HostDelays {
    private String host;
    private int[] delays;

    /**
     * Creates a new instance of HostDelays
     * 
     * @param host
     * @param delays
     */
    public HostDelays(String host, int[] delays) {
        super();
        this.host = host;
        this.delays = delays;
    }

    /**
     * Returns a connectivity delay. This performs a random selection from the set of possible delays.
     * 
     * @param r     A Random object
     * @return      A connectivity delay to some other host, or -1 if there are no delays
     */
    public int pickDelay(Random r) {
        // A null array is treated like an empty one.
        if (delays == null || delays.length == 0) {
            return -1;
        } else if (delays.length == 1) {
            return delays[0];
        }

        int index = r.nextInt(delays.length);

        return delays[index];
    }

    /**
     * @return Returns the delays.
     */
    public int[] getDelays() {
        // Returns the array passed to the constructor, so edits to it change this record.
        return delays;
    }

    @Override
    public String toString() {
        String s = "";
        s += host + " <";
        // Requires non-null delays; the output looks like host <10,20,30>.
        for (int i = 0; i < delays.length; i++) {
            s += delays[i];
            if (i < delays.length - 1) {
                s += ",";
            }
        }

        s += ">";

        return s;
    }

}
