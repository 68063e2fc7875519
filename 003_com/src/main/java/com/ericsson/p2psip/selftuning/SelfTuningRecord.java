package com.ericsson.p2psip.selftuning;

import com.ericsson.p2psip.p2ppparser.SelfTuningData;
import com.ericsson.p2psip.util.PeerID;

/**
 * This class is used to store information about gathered network properties for
 * self-tuning.
 */
public class SelfTuningRecord {

    private long timestamp;

    private int networkSize;

    private double joinRate;

    private double leaveRate;

    private int uniqueIDs;

    private int failures;

    private int uptimes;

    private PeerID source;

    /**
     * Constructor used while it is requested to send info about network
     * properties (join-rate, leave-rate, etc.)
     */
    public SelfTuningRecord(long ts, int ns, double jr, double lr, int ids,
                            int failures, int uptimes) {
        this.timestamp = ts;
        this.networkSize = ns;
        this.joinRate = jr;
        this.leaveRate = lr;
        this.uniqueIDs = ids;
        this.failures = failures;
        this.uptimes = uptimes;
        // A null source means the record describes the local peer's own measurements, not values
        // received from another peer.
        this.source = null;
    }

    /**
     * Constructor used while the peer received info about network properties
     * (join-rate, leave-rate, etc.) from another peer.
     */
    public SelfTuningRecord(int ns, double jr, double lr, int rtSize,
                            int failHistSize, PeerID source) {
        // Received records carry no timestamp, so -1 marks them; code reading getTimestamp() must
        // treat -1 as "not set" rather than as a time.
        this.timestamp = -1;
        this.networkSize = ns;
        this.joinRate = jr;
        this.leaveRate = lr;
        // The routing table size and failure history size of the sender are stored in the
        // uniqueIDs and failures fields, so getters return them under those names.
        this.uniqueIDs = rtSize;
        this.failures = failHistSize;
        // Uptimes are not exchanged between peers, so -1 marks the value as absent on received
        // records.
        this.uptimes = -1;
        this.source = source;
    }

    /**
     * @return the time stamp of the request
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the network size gathered on the source.
     */
    public int getNetworkSize() {
        return networkSize;
    }

    /**
     * @return the join rate gathered on the source.
     */
    public double getJoinRate() {
        return joinRate;
    }

    /**
     * @return the leave rate gathered on the source.
     */
    public double getLeaveRate() {
        return leaveRate;
    }

    /**
     * @return the number of unique IDS in routing table on the source.
     */
    public int getUniqueIDs() {
        return uniqueIDs;
    }

    /**
     * @return the number of peer entries of the failure history on the source.
     */
    public int getFailures() {
        return failures;
    }

    /**
     * @return the uptimes value of the record.
     */
    public int getUptimes() {
        return uptimes;
    }

    /**
     * @return the source
     */
    public PeerID getSource() {
        return source;
    }

    /**
     * Sets the join rate in the current record.
     */
    public void setJoinRate(double jr) {
        this.joinRate = jr;
    }

    /**
     * Sets the leave rate in the current record.
     */
    public void setLeaveRate(double lr) {
        this.leaveRate = lr;
    }

    /**
     * Sets the failure history size in the current record.
     */
    public void setFailures(int f) {
        this.failures = f;
    }

    /**
     * Sets the number of unique Peer-IDs in the current record.
     */
    public void setUniqueIDs(int i) {
        this.uniqueIDs = i;
    }

    /**
     * Sets the network size in the current record.
     */
    public void setNetworkSize(int n) {
        this.networkSize = n;
    }

    /**
     * Creates and returns a SelfTuningData object containing the same values as
     * the current Self-tuning record.
     */
    public SelfTuningData toSelfTuningData() {
        // The timestamp and uptimes fields are not copied into the data object; only the values
        // that the received-record constructor also takes are passed on.
        SelfTuningData std = new SelfTuningData(1,
                                                this.networkSize, this.joinRate,
                                                this.leaveRate, this.uniqueIDs,
                                                this.failures, this.source);
        return std;
    }

}
