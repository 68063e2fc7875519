/*
 * Carries the Max-Forwards hop count as an int written in decimal; SipSession.createRequest sets
 * it to 70 on each request it builds. The value is not range-checked, so a negative count is
 * written as given.
 */
package com.ericsson.jiam.header;

public class MaxForwardsHeader extends SipHeader {
    private int maxForwards;

    public MaxForwardsHeader() {
    }

    public MaxForwardsHeader(int maxForwards) {
        this.maxForwards = maxForwards;
    }

    public String getName() {
        return "Max-Forwards";
    }

    public void writeValue(StringBuffer buffer) {
        buffer.append(maxForwards);
    }

    public int getMaxForwards() {
        return maxForwards;
    }

    public void setMaxForwards(int maxForwards) {
        this.maxForwards = maxForwards;
    }

    public Object clone() {
        return new MaxForwardsHeader(maxForwards);
    }
}
