package com.ericsson.p2psip.bits;

/**
 * Result sign: negative, zero or positive as this sorts before, equal to or after o.
 */
public interface Ordered{

    /**
     * Interface to mimic the compareTo( ) method.
     * @param o the object to compare with
     * @return -1,0,1 depending on whether the current object is before, same (equal), or
     * after the object given as parameter
     */
    public int compareTo(Ordered o);

}
