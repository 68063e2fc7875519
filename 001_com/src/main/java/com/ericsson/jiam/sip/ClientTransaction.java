package com.ericsson.jiam.sip;

import com.ericsson.jiam.sip.p2p.P2PEngine;

/**
 * Class for SIP transactions on the client side.
 * 
 */
public abstract class ClientTransaction extends SipCore {

    
    protected ClientTransaction(SipExceptionHandler owner, P2PEngine engine) {
        // Mode 1 is the default mode passed to the core.
        super(owner, 1, engine);
    }

    protected ClientTransaction(SipExceptionHandler owner, int mode, P2PEngine engine) {
        super(owner, mode, engine);
    }

    /**
     * Returns the name of this side.
     * 
     * @return "UAC".
     */
    @Override
    public String toString() {
        return "UAC";
    }

    /**
     * Handle an incoming SIP message, which can be a Request or a Response.
     */
    @Override
    protected void doMessage(SipMessage message) {

        // Anything that is not a response is cast to a request; any other type throws
        // ClassCastException.
        if (message instanceof SipResponse) {
            handleResponse((SipResponse) message);
        } else {
            handleRequest((SipRequest) message);
        }
    }
    
    /**
     * Handle responses on client side. 
     * 
     * @param response Incoming response. 
     */
    protected abstract void handleResponse(SipResponse response);
    
    /**
     * Handle requests on client side. 
     * 
     * @param request Incoming request. 
     */
    protected abstract void handleRequest(SipRequest request);
}
