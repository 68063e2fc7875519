/*
 * Carries one received P2PP message for a worker thread, together with the endpoint, peer ID and
 * connection it arrived with. The creation time is stamped when the task is built, and the getters
 * only hand back what the constructor stored.
 */
package com.ericsson.p2psip.bagoftasks;

import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;

/**
 *
 * This class represents a P2PP receive task to be executed by a worker
 * thread.
 *
 */
public class P2ppReceiveTask extends Task {

    private P2ppMessage message;
    private IPEndpoint ipe;
    private PeerID peerID;
    private P2ppIPConnection conn;

    public P2ppReceiveTask(P2ppMessage msg, IPEndpoint ipe,
                           PeerID pid, P2ppIPConnection conn) {

        this.message = msg;
        this.ipe = ipe;
        this.peerID = pid;
        // timeStamp is inherited from Task. BagOfTasks.get subtracts it from the current MyTimer
        // time to record how long the task waited in the bag.
        this.timeStamp = MyTimer.getTime();
        this.conn = conn;
    }

    public P2ppMessage getMessage() {

        return this.message;
    }

    public IPEndpoint getIPEndpoint() {

        return this.ipe;
    }

    public PeerID getPeerID() {

        return this.peerID;
    }

    public P2ppIPConnection getConnection() {

        return this.conn;
    }
}
