/*
 * Thread that waits a set delay and then asks its owner's client to look up one resource name,
 * logging rather than throwing any exception.
 */
package com.ericsson.p2psip.client;

class DataLookupWorker extends Thread {
  private String resourceName;
  private int delayMs;
  final ClientMain owner;

  public DataLookupWorker(ClientMain outer, String resourceName, int sleepTime) {
    this.resourceName = resourceName;
    this.delayMs = sleepTime;
    this.owner = outer;
  }

  @Override
  public void run() {
    this.owner.logger.debug("Entering method ClientMain.DataLookupWorker.run()" + ": sleeping for " + this.delayMs + "ms.");

    try {
      sleep(this.delayMs);
      // The lookup id and kind 3 are fixed, and the returned result is dropped. An interrupt
      // during the sleep skips the lookup and is only logged.
      this.owner.client.lookup(this.resourceName, "blaah", 3);
    } catch (Exception ce) {
      this.owner.logger.warning("ClientMain.DataLookupWorker.run(): " + "WARNING: caught an Exception: " + ce.toString());
      ce.printStackTrace();
    }

    this.owner.logger.debug("Exiting method ClientMain.DataLookupWorker.run()");
  }
}
