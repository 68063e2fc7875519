package com.ericsson.jiam;

import java.util.Random;

/**
 * A container class for delays of packets to one destination PC.
 *
 */

public class PlDelayRecord {

    private String hostname;
    private int[] delays; // in ms

    /**
     * Default constructor.
     *
     * @param name the hostname
     * @param delays table containing the delay values
     */
    public PlDelayRecord(String name, int[] delays) {
        this.hostname = name;
        this.delays = delays;
    }

    /**
     * Return a random delay.
     *
     * @param rnd Random object used for getting random numbers
     * @return a random delay, or -1 if no delays exist.
     */
    public int getRandomDelay(Random rnd) {
        if((delays == null) || (delays.length == 0)) {
            // -1 is used as the error value, so callers must not take it as a delay.
            return -1; // error
        }
        else if(delays.length == 1) {
            // A single value is returned without drawing from rnd, so the generator's sequence is
            // not advanced.
            return delays[0]; // only one delay value exists
        }
        else {
            int pos = rnd.nextInt(delays.length);
            return delays[pos];
        }
    }

    /**
     * Return the table of delays of this record.
     *
     * @return the table of delays of this record (can be null)
     */
    public int[] getDelays() {
        return delays;
    }

    /**
     * Return the content of this record as a human readable string.
     * Delays are separated by using ',' character.
     *
     * @return the content of this record as a human readable string.
     */
    public String toString() {
        String result = "";
        result += hostname + " <";
        if(delays != null) {
            for(int i = 0; i < delays.length; i++) {
                result += "" + delays[i];
                if(i < delays.length-1) {
                    result += ",";
                }
            }
        }
        result += ">";
        return result;
    }
}
