/*
 * Task wrapping one SipMessage, handed back unchanged through getMessage.
 */
package com.ericsson.p2psip.ui;

import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.p2psip.bagoftasks.Task;

public class SendSipMessageTask extends Task {
  private SipMessage message;
  
  public SendSipMessageTask(SipMessage msg) {
    message = msg;
  }
  
  public SipMessage getMessage() {
    return message;
  }
}
