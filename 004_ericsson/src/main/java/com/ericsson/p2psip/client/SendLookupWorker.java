package com.ericsson.p2psip.client;

/**
 * Creates a worker that sleeps for the specified time before invoking the lookup.
 */
class SendLookupWorker extends Thread {

    private String key;

    private int delayMs;

    final ClientMain client;

    /**
     * Class constructor
     *
     * @param client
     *            Invokes the client
     * @param key
     *            The key used for lookup
     * @param delayMs
     *            The time to delay
     */
    public SendLookupWorker(ClientMain client, String key, int delayMs) {
        this.client = client;
        this.key = key;
        this.delayMs = delayMs;
    }

    /**
     * Contains the threaded method. Calls the sendLookup-method in ClientMain
     */
    @Override
    public void run() {
        client.logger.logDebug(new StringBuilder().append("Entering method ").append("ClientMain.SendLookupWorker.run()").append(": sleeping for ").append(delayMs).append("ms.").toString());
        try {
            // An interruption during sleep skips the lookup and goes straight to the catch block.
            sleep(delayMs);
            client.sendLookup(key);
        }
        catch (Exception e) {
            // The warning text names PublishResendWorker, although the failure comes from this
            // lookup worker.
            client.logger
                    .logWarning(new StringBuilder().append("ClientStatePublishSent.PublishResendWorker.run(): WARNING: caught an Exception: ")
                            .append(e.toString()).toString());
            e.printStackTrace();
        }
        // This exit line is logged whether or not the lookup was sent.
        client.logger.logDebug("Exiting method ClientMain.SendLookupWorker.run()");
    }
}
