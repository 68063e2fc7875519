/*
 * Keeps Redir statistics in two indexed tables: int counters addressed by the COUNTER_ ids, and
 * Average objects addressed by the AVG_ ids, each set to store its samples. Every accessor takes
 * one of these ids.
 */
package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.measurement.Average;

public class RedirStats {
    
	public static final int COUNTER_GETS_DONE = 0;
	public static final int COUNTER_PUTS_DONE = 1;
    public static final int COUNTER_TURN_CLIENTS = 2;
    public static final int COUNTER_REDIR_LOOKUPS_RECEIVED = 3;
    public static final int COUNTER_REDIR_PUBLISHS_RECEIVED = 4;
    public static final int COUNTER_ALL_PUBLISH_RETRANSMISSIONS = 5;
    public static final int COUNTER_REDIR_REQS_TERMINATED_DURING_PERIOD = 6;
    public static final int COUNTER_LOOKUP_PEER_REQS_TERMINATED_DURING_PERIOD = 7;
    public static final int COUNTER_ALL_LOOKUP_PEER_REQS_RECEIVED = 8;
    /**
     * COUNTER_MAX and AVG_MAX are the table sizes, not ids. An id at or above them, or a negative
     * id, throws ArrayIndexOutOfBoundsException.
     */
    public static final int COUNTER_MAX = 9;
    
    public static final int AVG_LOOKUPS_PER_DISCOVERY_OPER = 0;
    public static final int AVG_LOOKUPS_PER_REGISTRATION_OPER = 1;
    public static final int AVG_PUBLISHS_PER_REGISTRATION_OPER = 2;
    public static final int AVG_DISCOVERY_OPER_DELAY = 3;
    public static final int AVG_REGISTRATION_OPER_DELAY = 4;
    public static final int AVG_RETRANSMITS_PER_DSCVR_OPER = 5;
    public static final int AVG_RETRANSMITS_PER_REGISTRATION_OPER = 6;
    public static final int AVG_REDIR_POINTERS_STORED_PER_PERIOD = 7;
    public static final int AVG_REDIR_REQUESTS_TERMINATED_PER_PERIOD = 8;
    public static final int AVG_TURN_CLIENTS_PER_PERIOD = 9;
    public static final int AVG_LOOKUP_PEER_REQS_TERMINATED_PER_PERIOD = 10;
    public static final int AVG_CONTACT_RECORDS_STORED_PER_PERIOD = 11;
    public static final int AVG_MAX = 12;
    
    private int[] counters;
    private Average[] averages;
    
    public RedirStats() {
        init();
    }

    /**
     * Allocates fresh arrays instead of clearing the old ones, so Average objects obtained earlier
     * through getAverage are left as they were and receive no further updates.
     */
    private void init() {
        this.counters = new int[COUNTER_MAX];
        this.averages = new Average[AVG_MAX];
        for (int i=0; i<AVG_MAX; i++) {
            this.averages[i] = new Average();
            this.averages[i].setStoreSamples(true);
        }
    }
    
    public void reset() {
        // Initialize the counter values again
        init();
    }
    
    public void incrementCounter(int id) {
        // Counters are plain ints and wrap to negative after Integer.MAX_VALUE.
        this.counters[id]++;
    }
    
    public int getCounter(int id) {
        return this.counters[id];
    }
    
    public void updateAverage(int id, int value) {
        this.averages[id].update(value);
    }
    
    public Average getAverage(int id) {
        return this.averages[id];
    }
    
    public void clearCounter(int id) {
        this.counters[id] = 0;
    }
    
    public void clearAverage(int id) {
        // The old instance's samples are cleared before a new Average replaces it, so a reference
        // from an earlier getAverage still points to the emptied old object.
        this.averages[id].getSamples().clear();
        this.averages[id] = new Average();
        this.averages[id].setStoreSamples(true);
    }

}
