/*
 * Holds one presence subscription with a remote buddy: its SIP session, dialog, Call-ID, ACTIVE or
 * TERMINATING state and expiry time. Subclasses decide how setExpiryTime turns a duration into
 * expiryTime, and INVALID_EXPIRY_TIME marks an entry without expiry.
 */
package com.ericsson.p2psip.ui;

import com.ericsson.jiam.sip.SipDialog;
import com.ericsson.jiam.sip.SipSession;

public abstract class Subscription {
  public static final int ACTIVE = 0;
  public static final int TERMINATING = 1;
  public static final int INVALID_EXPIRY_TIME = -1;
  
  private SipSession session;
  private SipDialog dialog;     //dialog is null initially
  private Buddy remoteBuddy;
  private String callID;
  /**
   * Starts ACTIVE; isTerminating is its only reader, so any value other than TERMINATING counts as
   * not terminating.
   */
  private int state;
  protected long expiryTime;
  
  /**
   * A constructor for a local subscription dialog. The following fields are
   * null initially: session, dialog, callID. The expiryTime field is -1.
   */
  public Subscription(Buddy remoteBuddy) {
    this.remoteBuddy = remoteBuddy;
    session = null;
    dialog = null;
    callID = null;
    state = ACTIVE;
    expiryTime = INVALID_EXPIRY_TIME;
  }
  
  public void setSession(SipSession session) {
    this.session = session;
  }
  
  public void setDialog(SipDialog dialog) {
    this.dialog = dialog;
  }
  
  public SipDialog getDialog() {
    return dialog;
  }
  
  public Buddy getRemoteBuddy() {
    return remoteBuddy;
  }
  
  public void setCallID(String id) {
    callID = id;
  }
  
  public String getCallID() {
    return callID;
  }
  
  public void setState(int state) {
    this.state = state;
  }
  
  public boolean isTerminating() {
    if (state == TERMINATING) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Implementations store the result in expiryTime; SubscriptionTable compares it with the current
   * epoch milliseconds, so it must be an absolute time in that unit.
   */
  public abstract void setExpiryTime(int duration);
  
  public long getExpiryTime() {
    return expiryTime;
  }

}
