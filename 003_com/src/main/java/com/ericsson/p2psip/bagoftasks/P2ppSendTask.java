/*
 * Carries one outgoing P2PP message for a worker thread, together with its transaction and the
 * remote peer it is addressed to. The creation time is stamped when the task is built, for the
 * queue-wait statistic.
 */
package com.ericsson.p2psip.bagoftasks;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.Peer;

/**
 *
 * This class represents a P2PP send task to be executed by a worker.
 *
 *
 */
public class P2ppSendTask extends Task {

    private P2ppMessage message;
    private P2ppTransaction transaction;
    private Peer remotePeer;

    public P2ppSendTask(P2ppMessage msg, P2ppTransaction trans,
                        Peer remotePeer) {

        this.message = msg;
        this.transaction = trans;
        this.remotePeer = remotePeer;

        // Read by BagOfTasks.get to measure how long this task sat in the bag before a worker took
        // it.
        this.timeStamp = MyTimer.getTime();
    }

    public P2ppMessage getMessage() {

        return this.message;
    }

    public Peer getRemotePeer() {

        return this.remotePeer;
    }

    public P2ppTransaction getTransaction() {

        return this.transaction;
    }
}
