package com.ericsson.p2psip.io;

import com.ericsson.jiam.SimuSensor;
import com.ericsson.p2psip.stats.HeaderSize;
import com.ericsson.p2psip.bagoftasks.Task;

/**
 * Envelope holding a source, a destination and a message. This class was
 * built with an unresolved CoAP dependency, so every member throws an Error.
 */
public class SendEnvelope extends Task {
  private HeaderSize msg;
  private SimuSensor source;
  private SimuSensor destination;

  public SendEnvelope(SimuSensor src, SimuSensor dest, HeaderSize msg,
      long timeStamp) {
    super();
    throw new Error("Unresolved compilation problem: \n\tThe import com.ericsson.coap.CoapMessage cannot be resolved\n");
  }

  public SimuSensor getSource() {
    throw new Error("Unresolved compilation problem: \n");
  }

  public HeaderSize getMessage() {
    throw new Error("Unresolved compilation problem: \n");
  }

  public SimuSensor getDestination() {
    throw new Error("Unresolved compilation problem: \n");
  }
}
