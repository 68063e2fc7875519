/*
 * Abstract SIP core that reports itself as "PROXY"; its record-route, supervision and proxyTo
 * methods do nothing at this level.
 */
package com.ericsson.jiam.sip;

import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.p2p.P2PEngine;

import java.util.Timer;

public abstract class SipProxy extends SipCore {

    protected Timer timerC;
    
    /**
     * Hands both arguments to SipCore together with the fixed core type 1.
     */
    public SipProxy(SipExceptionHandler exceptionHandler, P2PEngine p2pEngine) {
        super(exceptionHandler, 1, p2pEngine);
    }

    public String toString() {
        return "PROXY";
    }
    
    public void setRecordRoute(boolean recordRoute) {
    }

    public void setSupervised(boolean supervised) {
    }
    
    public void proxyTo(URI uri) {
    }
}
