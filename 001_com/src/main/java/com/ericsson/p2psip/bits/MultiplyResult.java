/*
 * Pairs a sum ByteArray with an overflow count; MathUtils.add returns it, and multiply rejects any
 * nonzero overflow.
 */
package com.ericsson.p2psip.bits;

public class MultiplyResult{
    private ByteArray value;
    private int overflow;

    public MultiplyResult(ByteArray ba, int overflow){
        value = ba;
        this.overflow = overflow;
    }

    public ByteArray getValue( ){
        return value;
    }

    public int getOverflow( ){
        return overflow;
    }
}
