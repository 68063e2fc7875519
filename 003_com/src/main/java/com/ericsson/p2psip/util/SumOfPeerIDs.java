package com.ericsson.p2psip.util;

import com.ericsson.p2psip.math.SumOfByteArrays;

/**
 * This class is used by the BigInteger math utility functions to be able to return more than one
 * value at a time.
 * 
 */
public class SumOfPeerIDs {
    /* The sum of two PeerID objects */
    private PeerID sum;
    /* The number of times the maximum value was exceeded */
    private int timesMaxValueExceeded;
    
    /**
     * maxValExceeded is the number of times the sum went past the maximum value; it is stored as
     * given and never checked.
     */
    public SumOfPeerIDs(PeerID sum, int maxValExceeded) {
        this.sum = sum;
        timesMaxValueExceeded = maxValExceeded;
    }
    
    /**
     * Copies the sum and the overflow count from a SumOfByteArrays, wrapping its sum in a new
     * PeerID.
     */
    public SumOfPeerIDs(SumOfByteArrays soba) {
        this.sum = new PeerID(soba.getSum());
        this.timesMaxValueExceeded = soba.getTimesMaxValueExceeded();
    }
    
    public PeerID getSum() {
        return sum;
    }
    
    public int getTimesMaxValueExceeded() {
        return timesMaxValueExceeded;
    }
}
