package com.ericsson.p2psip.io;

import com.ericsson.p2psip.stats.HeaderSize;
import com.ericsson.p2psip.task.BaseMessageHandler;

/**
 * Pairs a received message with the local SimuIO it is addressed to and the time it arrives.
 */
public class ReceiveEnvelope extends BaseMessageHandler {
  private SimuIO simuIO;
  private HeaderSize message;

  public ReceiveEnvelope(SimuIO local, HeaderSize message, long timeStamp) {
    simuIO = local;
    this.message = message;
    // The timestamp field is inherited from BaseMessageHandler.
    this.timestamp = timeStamp;
  }

  public SimuIO getSimuIO() {
    return simuIO;
  }

  public HeaderSize getMessage() {
    return message;
  }
}
