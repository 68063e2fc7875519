/*
 * Thread that waits a set delay and then calls its owner's sendLookup for one resource name.
 */
package com.ericsson.p2psip.client;

class SendLookupWorker extends Thread {
  private String resourceName;
  private int delayMs;
  final ClientMain owner;

  public SendLookupWorker(ClientMain outer, String resourceName, int sleepTime) {
    this.resourceName = resourceName;
    this.delayMs = sleepTime;
    this.owner = outer;
  }

  @Override
  public void run() {
    this.owner.logger.debug("Entering method ClientMain.SendLookupWorker.run()" + ": sleeping for " + this.delayMs + "ms.");

    try {
      sleep(this.delayMs);
      this.owner.sendLookup(this.resourceName);
    } catch (Exception ce) {
      this.owner.logger.warning("ClientStatePublishSent.PublishResendWorker.run(): " + "WARNING: caught an Exception: " + ce.toString());
      ce.printStackTrace();
    }

    this.owner.logger.debug("Exiting method ClientMain.SendLookupWorker.run()");
  }
}
