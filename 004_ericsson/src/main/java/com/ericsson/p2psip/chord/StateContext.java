/*
 * Holds data that Chord state machine code shares: a ChordData reference and a logger fixed at
 * construction, plus a mutable peer, sequence number, status text, transaction object and IP
 * connection. These start as null, -1 or empty. Many getters do no work of their own and forward
 * to a ChordData accessor, so their results follow whatever ChordData currently holds. SUCCEEDED
 * and FAILED provide 1 and 0 as outcome values.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.measurement.DHTCrawler;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.redir.ReDiR;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Lock;
import com.ericsson.p2psip.util.Peer;

/**
 * A helper class that contains objects that are used by multiple P2PP state
 * machine objects, plus some convenience methods for states.
 */
public class StateContext {

    public static final int SUCCEEDED = 1;

    public static final int FAILED = 0;

    /**
     * Every forwarding getter reads from this ChordData, which is set only in the constructors.
     */
    private ChordData chord;

    // Contains data needed by a Chord state
    private Peer peer;

    private int sequence;

    private String statusText;

    private P2pSipLogger logger;

    /**
     * Transaction object: null unless passed to the three-argument constructor or set later
     * through setPeerTable.
     */
    private P2ppTransaction peerTable;

    /**
     * IP connection, null until setPeerContext is called.
     */
    private P2ppIPConnection peerContext;

    public StateContext(ChordData chord, P2pSipLogger logger) {
        super();
        this.chord = chord;
        peer = null;
        // -1 marks a sequence number that has not been assigned yet
        sequence = -1;
        statusText = "";
        this.logger = logger;
        peerTable = null;
        peerContext = null;
    }

    /**
     * Same as the two-argument constructor, except that the transaction object is supplied instead
     * of starting as null.
     */
    public StateContext(ChordData chord, P2pSipLogger logger, P2ppTransaction peerTable) {
        super();
        this.chord = chord;
        peer = null;
        // -1 marks a sequence number that has not been assigned yet
        sequence = -1;
        statusText = "";
        this.logger = logger;
        this.peerTable = peerTable;
        peerContext = null;
    }

    public ChordData getChord() {
        return chord;
    }

    public Peer getPeer() {
        return peer;
    }

    public void setPeer(Peer peer) {
        this.peer = peer;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public P2pSipLogger getLogger() {
        return logger;
    }

    public void log(String msg, int level) {
        logger.log(msg, level);
    }

    public void setPeerTable(P2ppTransaction peerTable) {
        this.peerTable = peerTable;
    }

    public P2ppTransaction getPeerTable() {
        return peerTable;
    }

    /**
     * This and the following accessors return ChordData's objects under other names.
     * getRoutingTable returns the ICE core, getResourceStore the ReDiR, getTimers the ReplicaSet,
     * getEventSender the PNS, getMessageFactory the StrongStabilization, and getHipSupport the
     * ConnectionManager.
     */
    public IceUtils getRoutingTable() {
        return chord.getIceCore();
    }

    public ReDiR getResourceStore() {
        return chord.getRedir();
    }

    public ConfigData getConfig() {
        return chord.getConfigData();
    }

    public ReplicaSet getTimers() {
        return chord.getReplicaSet();
    }

    public PNS getEventSender() {
        return chord.getPNS();
    }

    public StrongStabilization getMessageFactory() {
        return chord.getStrongStab();
    }

    public DHTCrawler getDhtCrawler() {
        return chord.getCrawlerHandler();
    }

    /**
     * Returns the result of ChordData.getLock(), the same call the timer tasks use for their
     * synchronized blocks.
     */
    public Lock getLock() {
        return chord.getLock();
    }

    public MeasurementData getMeasurementData() {
        return chord.getMeasurementData();
    }

    /**
     * Returns the ConnectionManager from chord.getConnectionManager.
     */
    public ConnectionManager getHipSupport() {
        return chord.getConnectionManager();
    }

    public void setPeerContext(P2ppIPConnection peerContext) {
        this.peerContext = peerContext;
    }

    public P2ppIPConnection getPeerContext() {
        return peerContext;
    }
}
