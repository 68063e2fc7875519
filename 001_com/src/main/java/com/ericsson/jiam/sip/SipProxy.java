package com.ericsson.jiam.sip;

import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.jiam.sip.uri.SipUri;

import java.util.Timer;

/**
 * SipProxy is the base class for the SIP proxy classes.
 */
public abstract class SipProxy
extends SipCore
{
  protected Timer timer;

 

  /**
   * Creates and initializes a SipProxy object.
   *
   * @param aExceptionListener an ExceptionListener
   * @param aClientSettings the client settings
   */
  public SipProxy(ExceptionListener aExceptionListener, P2PEngine aClientSettings) {
    // Mode 1 is passed to the core for every proxy.
    super(aExceptionListener,1,aClientSettings);
  }


  @Override
  public String toString() {
    return "PROXY";
  }


  /**
   * These setters do nothing at this level.
   */
  public void setActive(boolean aIsActive) {
  }
  
  
  public void setRecursive(boolean aRecursive) {
  }
  
  
  public void setTarget(SipUri aURI) {
  }
}
