/*
 * Thread that sleeps for a set delay, then calls its owner's leave; any exception, including an
 * interrupted sleep, is logged and the leave is skipped.
 */
package com.ericsson.p2psip.client;

class LeaveWorker extends Thread {
  private int delayMs;
  final ClientMain owner;

  public LeaveWorker(ClientMain outer, int sleepTime) {
    this.delayMs = sleepTime;
    this.owner = outer;
  }

  @Override
  public void run() {
    try {
      this.owner.logger.debug("ClientMain.LeaveWorker.run(): " + "Sleeping for " + this.delayMs + "ms.");
      sleep(this.delayMs);
      this.owner.leave();
    } catch (Exception ce) {
      this.owner.logger.error("ClientMain.LeaveWorker.run(): " + "An Exception was caught: " + ce.toString());
      ce.printStackTrace();
    }
  }
}
