package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.redir.IPutGet;
import com.ericsson.p2psip.redir.IRetryScheduler;
import com.ericsson.p2psip.redir.PendingOperation;
import com.ericsson.p2psip.redir.RedirServiceProvider;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;

/**
 * Schedules the Get and Put retries in the REDIR module.
 */
public class RedirRetryScheduler implements IRetryScheduler {

    /**
     * A reference to the DHT module.
     */
    IPutGet dht;

    /**
     * The logger module.
     */
    private P2pSipLogger logger;

    /**
     * Creates a new RedirRetryScheduler.
     */
    public RedirRetryScheduler(IPutGet ipg) {
        dht = ipg;
        logger = P2pSipLogger.getInstance("RdrRtrSched");
    }

    /**
     * Waits for the specified time period, and then does a Get/Put
     * retransmission, as specified with the isGet argument.
     */
    public void doDelayedOperation(PendingOperation po, int delay, boolean isGet) {
        // Each call starts its own timer task, so several retries can be waiting at the same time.
        WaitTask task = new WaitTask(po, delay, isGet);
        task.execute();
    }

    /**
     * Waits for the specified time period.
     */
    public class WaitTask {

        /**
         * The pending operation.
         */
        private PendingOperation pendingOp;

        /**
         * The time to wait (in ms) before the retransmission.
         */
        private int delay;

        /**
         * The timer.
         */
        private MyTimerTask timer;

        /**
         * Whether the operation to retransmit is a Get (otherwise a Put).
         */
        private boolean isGet;

        /**
         * Constructor.
         */
        public WaitTask(PendingOperation po, int delay, boolean isGet) {
            pendingOp = po;
            this.delay = delay;
            this.isGet = isGet;
        }

        /**
         * Starts the timer that performs the retransmission after the delay.
         */
        private void execute() {
            timer = new MyTimerTask() {
                public void run() {

                    if (isGet) {
                        debug("RedirRetryScheduler.execute( ): About to call IPutGet.get( )");
                        // Get increments its count before the call, Put after it, so the order
                        // differs if the call throws.
                        pendingOp.incrementGetCount();
                        dht.get(pendingOp.getResourceID(),
                                pendingOp.getId(),
                                pendingOp.getNamespace());
                    } else {
                        debug("RedirRetryScheduler.execute( ): About to call IPutGet.put( )");
                        RedirServiceProvider rsp = pendingOp.getValue();
                        dht.put(pendingOp.getResourceID(),
                                pendingOp.getDictionaryKey(),
                                rsp.getBytes(),
                                pendingOp.getNamespace(),
                                pendingOp.getId());
                        pendingOp.incrementPutCount();
                    }

                }
            };
            debug("RedirRetryScheduler.execute( ): Starting a timer. Delay: " + delay);
            // A new MyTimer is created for each retry; the operation runs once after delay
            // milliseconds.
            new MyTimer().schedule(timer, delay);
        }
    }

    /**
     * Logs the specified debugging text.
     */
    void debug(String text) {
        logger.debug(text);
    }
}
