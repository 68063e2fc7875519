package com.ericsson.p2psip.client;

/**
 * Worker that creates a thread to leave the UE from the overlay
 */
class LeaveWorker extends Thread {

    private int delayMs;

    final ClientMain client;

    /**
     * Class constructor
     *
     * @param client
     *            The ClientMain class
     * @param delayMs
     *            The time to delay
     */
    public LeaveWorker(ClientMain client, int delayMs) {
        this.client = client;
        this.delayMs = delayMs;
    }

    /**
     * Starts the thread
     */
    @Override
    public void run() {
        try {
            client.logger
                    .logDebug("ClientMain.LeaveWorker.run(): Sleeping for " + delayMs
                            + "ms.");
            // The delay is in milliseconds; leave runs only after the full sleep ends without an
            // interruption.
            sleep(delayMs);
            client.leave();
        }
        catch (Exception e) {
            client.logger
                    .logError("ClientMain.LeaveWorker.run(): An Exception was caught: "
                            + e.toString());
            e.printStackTrace();
        }
    }
}
