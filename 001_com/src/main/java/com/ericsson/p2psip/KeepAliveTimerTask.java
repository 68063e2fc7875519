package com.ericsson.p2psip;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Timer task for sending out keep alive messages.
 */
class KeepAliveTimerTask extends ScheduledTask {

    /**
     * Owner of this keepalive timer task.
     */
    final ConnectionManager connectionManager;

    /**
     * Creates a timer task with the given owner specified.
     *
     * @param owner The connection manager whose connections are kept alive.
     */
    KeepAliveTimerTask(final ConnectionManager owner) {
        super();
        this.connectionManager = owner;
    }

    /**
     * Sends the keep-alives and restarts the timer.
     */
    @Override
    public void run() {
        try {
            this.connectionManager.logger.debug("ConnectionManager.sendKeepAlivesTimer(): The 'send keepalives' timer fired.");
            // Errors while sending are caught so that the timer is still started again below.
            this.connectionManager.connectionTable.sendKeepAlives(this.connectionManager.keepaliveInterval);
        } catch (Exception e) {
            this.connectionManager.logger.error("ConnectionManager.sendKeepAlivesTimer( ): An Exception was caught: " + e);
            e.printStackTrace();
        }
        // Restarting at the end keeps the keep-alives going after a run; cancelKeepAlive only
        // cancels the task that is stored at that moment.
        this.connectionManager.sendKeepAlivesTimer();
    }
}
