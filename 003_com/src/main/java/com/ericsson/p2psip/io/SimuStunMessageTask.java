/*
 * Timed task that carries a SimuStunMessage between two SimuSensor nodes; SimuConnHandler creates
 * it with an absolute execution time and adds it to the simulated timer service.
 */
package com.ericsson.p2psip.io;

import com.ericsson.jiam.SimuSensor;
import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.simu.SimuStunMessage;

public class SimuStunMessageTask extends Task {

    private SimuSensor dest;
    private SimuStunMessage msg;
    private SimuSensor src;

    public SimuStunMessageTask(SimuSensor dest, SimuSensor src,
            SimuStunMessage msg, long timeStamp) {
        this.dest = dest;
        this.src = src;
        this.msg = msg;
        // Stores the absolute time computed by the caller in the field inherited from Task.
        this.timeStamp = timeStamp;
    }

    public SimuSensor getDest() {
        return dest;
    }

    public SimuStunMessage getMessage() {
        return msg;
    }

    public SimuSensor getSrc() {
        return src;
    }

}
