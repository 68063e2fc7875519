/*
 * Pairs the SimulatedTimer fixed at construction with a private pending Vector that starts empty.
 */
package com.ericsson.p2psip.timer;

import java.util.Vector;

public class EventBucket {

    final SimulatedTimer simulator;

    private Vector pending;

    public EventBucket(SimulatedTimer simulator) {
        super();
        this.simulator = simulator;
        pending = new Vector();
    }

}
