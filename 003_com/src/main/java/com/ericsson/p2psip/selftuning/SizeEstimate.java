package com.ericsson.p2psip.selftuning;

import com.ericsson.p2psip.util.PeerID;

/**
 * Result of a network size estimate; size 0 with a null average distance, as built by the
 * no-argument constructor, stands for "no estimate".
 */
public class SizeEstimate {

    private int size;

    private int distanceValues;

    private int maxExceeded;

    /**
     * May be null, as the no-argument constructor leaves it, so callers must check before use.
     */
    private PeerID avgDistance;

    public SizeEstimate(int size, int distanceValues, int maxExceeded,
                        PeerID avgDist) {
        this.size = size;
        this.distanceValues = distanceValues;
        this.maxExceeded = maxExceeded;
        this.avgDistance = avgDist;
    }

    public SizeEstimate() {
        this.size = 0;
        this.distanceValues = 0;
        this.maxExceeded = 0;
        this.avgDistance = null;
    }

    /**
     * @return the size
     */
    public int getSize() {
        return size;
    }

    /**
     * @param size
     *            the size to set
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * @return the distanceValues
     */
    public int getDistanceValues() {
        return distanceValues;
    }

    /**
     * @param distanceValues
     *            the distanceValues to set
     */
    public void setDistanceValues(int distanceValues) {
        this.distanceValues = distanceValues;
    }

    /**
     * @return the maxExceeded
     */
    public int getMaxExceeded() {
        return maxExceeded;
    }

    /**
     * @param maxExceeded
     *            the maxExceeded to set
     */
    public void setMaxExceeded(int maxExceeded) {
        this.maxExceeded = maxExceeded;
    }

    /**
     * @return the avgDistance
     */
    public PeerID getAvgDistance() {
        return avgDistance;
    }

    /**
     * @param avgDistance
     *            the avgDistance to set
     */
    public void setAvgDistance(PeerID avgDistance) {
        this.avgDistance = avgDistance;
    }

}
