/*
 * Client side of the proxy: it receives responses to requests that the proxy forwarded and sends
 * them back out through the paired server side of the registrar. The core type picks the pair:
 * type 1 uses unregisterTask and every other type uses registerTask, which mirrors
 * ProxyUas.getForwarder. A final response also frees the SIP session that matches it, and a
 * request arriving here is only reported as an error.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.SipUAC;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.address.Address;

/**
 * User Agent Client (UAC)
 * 
 * 
 */
class ProxyUac extends SipUAC {

    /**
     * Shared registrar that supplies the transport, config, logging and the paired server
     * handlers.
     */
    final ProxyRegistrar registrar;

    protected ProxyUac(ProxyRegistrar registrar, SipExceptionHandler elistener, int side) {
        super(elistener, side, registrar.transport);
        this.registrar = registrar;
    }

    /** Called when a new request is received. */
    @Override
    public void doRequest(SipRequest req) {
        System.err.println("ProxyRegistrar.UAC.doRequest( ): ERROR: UAC received a SIP request!");
    }

    public ProxyUas getNextHop() {
        if (getCoreType() == 1) {
            return registrar.unregisterTask;
        } else {
            return registrar.registerTask;
        }
    }

    @Override
    public void doResponse(SipResponse resp) {

        Logger.log("doResponse(" + resp.toShortString() + ")", 1);

        try {

            int sc = resp.getStatusCode();
            String reason = resp.getReasonPhrase();

            String method = resp.getRequest().getMethod();

            Address naddr = ((ToHeader) resp.getHeader("To")).getAddress();

            registrar.logDetail("Received a SIP " + method + " '" + sc + " " + reason + "' response from "
                    + naddr.getURI().getUserInfo().getUser());

            // Only 100 Trying is kept here. Every other status, including other provisional ones,
            // first has this proxy's Record-Route rewritten between its own core type and the next
            // hop's core type, and is then sent on.
            if (sc != 100) {
                SipHeaderManipUtils.replaceMyRecordRoute(resp, getCoreType(), getNextHop().getCoreType(), registrar.config);
                getNextHop().forwardResponse(resp);
            } else {
                registrar.logDetail("Not forwarding a SIP 100 Trying response.");
            }

            // A provisional response (below 200) leaves the transaction open, so its session is
            // kept. Only a final response reaches the invalidation below.
            if (sc < 200) return;

            // this will free up unused SIP sessions
            registrar.log.debug("UAC.doResponse( ): Invalidating 'session' that was created for a " + method
                    + " transaction.");
            SipSession session = matchSipSession((SipMessage) resp);
            if (session != null) {
                session.invalidate();
            } else {
                registrar.log.debug("UAC.doResponse( ): Cannot invalidate the session since the session is NULL.");
            }

        } catch (SipException e) {
            // A SipException from any step, including forwarding, skips the session invalidation.
            this.handleException(e);
        }
    }

}
