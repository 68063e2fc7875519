/*
 * Wraps one CoAP message and its source and destination simulated sensors in a Task with a time
 * stamp, so the message can be carried and handled like other tasks.
 */
package com.ericsson.p2psip.io;

import com.ericsson.jiam.SimuSensor;
import com.ericsson.p2psip.bagoftasks.Task;

import com.ericsson.coap.CoapMessage;

public class CoapMessageTask extends Task {

    private SimuSensor dest;
    private CoapMessage msg;
    private SimuSensor src;

    public CoapMessageTask(SimuSensor dest, SimuSensor src, CoapMessage msg, long timestamp) {
        this.dest = dest;
        this.src = src;
        this.msg = msg;
        // timeStamp is inherited from Task, so the constructor sets that field directly.
        this.timeStamp = timestamp;
    }

    public SimuSensor getDest() {
        return dest;
    }

    public CoapMessage getMessage() {
        return msg;
    }

	/**
	 * @return the src
	 */
	public SimuSensor getSrc() {
		return src;
	}

}
