/*
 * Task that carries a received HeaderSize message and the local SimuIO it belongs to, with its
 * timestamp kept in the field inherited from Task.
 */
package com.ericsson.p2psip.io;

import com.ericsson.p2psip.stats.HeaderSize;
import com.ericsson.p2psip.bagoftasks.Task;

public class ReceiveEnvelope extends Task {
  private SimuIO simuIO;
  private HeaderSize message;

  public ReceiveEnvelope(SimuIO local, HeaderSize message, long timeStamp) {
    simuIO = local;
    this.message = message;
    // The timeStamp field is inherited from Task.
    this.timeStamp = timeStamp;
  }

  public SimuIO getSimuIO() {
    return simuIO;
  }

  public HeaderSize getMessage() {
    return message;
  }
}
