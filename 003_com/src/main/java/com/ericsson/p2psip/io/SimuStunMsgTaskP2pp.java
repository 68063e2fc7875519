/*
 * Timed task that delivers a SimuStunMessage to a destination SimuIO; SimuIO.sendStun queues it
 * through SimuConnHandler, with its absolute execution time stored in the inherited timeStamp
 * field.
 */
package com.ericsson.p2psip.io;

import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.simu.SimuStunMessage;

public class SimuStunMsgTaskP2pp extends Task {

    private SimuIO destination;
    private SimuStunMessage message;

    public SimuStunMsgTaskP2pp(SimuIO dest, SimuStunMessage msg, long timeStamp) {
        this.destination = dest;
        this.message = msg;
        this.timeStamp = timeStamp;
    }

    public SimuIO getDestIO() {
        return destination;
    }

    public SimuStunMessage getMessage() {
        return message;
    }
}
