package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;

/**
 * Sends a SIP message in a worker thread.
 */
public class SendSipMessageWorker extends Thread {

  SipRequest request;
  UacHandler sender;
  String message;
  int port;

  final JIAMMidlet midlet;

  /**
   * Constructs an instance of this worker.
   *
   * @param midlet the MIDlet
   * @param request the request used to send
   * @param str the SIP message to send
   * @param port the port number to send to
   * 
   */
  public SendSipMessageWorker(JIAMMidlet midlet, SipRequest request,
    String str, int port) {;
    this.midlet = midlet;
    this.request = request;
    // This assigns the field to itself, so sender stays null.
    this.sender = sender;
    this.message = str;
    this.port = port;
  }

  /**
   * Executes the sending operation of this worker. 
   */
  @Override
  public void  run() {
    midlet.logger.enter( "SendSipMessageWorker.run()");
    try {
      // Only SipException is caught; any other exception skips the exit log.
      request.send(message, port);
    }
    catch (SipException ex) {
      // Couldn't send the SIP message.
      midlet.logError("JIAMMidlet.SendSipMessageWorker.run(): "
          + "Couldn't send a SIP message.");
    }
    midlet.logger.exit( "SendSipMessageWorker.run()");
  }
}
