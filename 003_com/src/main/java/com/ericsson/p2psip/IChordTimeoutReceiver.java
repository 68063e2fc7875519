package com.ericsson.p2psip;

/**
 * The index tells the receiver which of its timers expired.
 */
public interface IChordTimeoutReceiver {
    
    /**
     * Notifies an object that a timer has timed out.
     */
    void receiveTimeout(final int index);
    
}
