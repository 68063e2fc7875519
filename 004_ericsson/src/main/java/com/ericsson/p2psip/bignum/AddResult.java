package com.ericsson.p2psip.bignum;

/**
 * Result of MathUtils.add: the sum, truncated to the length of the operands, and the number of
 * times the addition overflowed the top bit.
 */
public class AddResult {

    private ByteArray sum;
    private int overflow;

    public AddResult(ByteArray sum, int overflow) {
        this.sum = sum;
        this.overflow = overflow;
    }

    public ByteArray getSum() {
        return sum;
    }

    public int getOverflow() {
        return overflow;
    }
}
