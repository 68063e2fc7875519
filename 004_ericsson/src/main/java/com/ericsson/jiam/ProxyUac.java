package com.ericsson.jiam;

import com.ericsson.jiam.transport.IceException;
import com.ericsson.jiam.sip.IceSession;
import com.ericsson.jiam.transport.SipMessage;
import com.ericsson.jiam.transport.SipRequest;
import com.ericsson.jiam.transport.SipResponse;
import com.ericsson.jiam.sip.SipStack;
import com.ericsson.jiam.sip.SipUserAgent;
import com.ericsson.jiam.sip.address.SipAddress;
import com.ericsson.jiam.sip.header.AddressHeader;

/**
 * ProxyUac represents the UAC of the ProxyRegistrar.  In the SIP world, the UAC sends SIP Requests
 * and receives SIP Responses.
 */
class ProxyUac extends SipUserAgent {
    /**
     * ProxyRegistrar.
     */
    final ProxyRegistrar registrar;

    /**
     * Constructor.
     */
    protected ProxyUac(ProxyRegistrar registrar, SipStack transport,
                       int localPortIndex) {
        super(transport, localPortIndex, registrar.stackConfig);
        this.registrar = registrar;
    }

    /**
     * This method is called when the UAC receives a SIP Request.
     * Since the UAC should never receive a SIP Request, this method just prints
     * an error message.
     */
    @Override
    public void doRequest(SipRequest request) {
        System.err.println(
                "ProxyRegistrar.UAC.doRequest( ): ERROR: UAC received a SIP request!");
    }

    /**
     * Port index 1 maps to the secondary UAS and every other index to the primary one, so
     * responses go back out on the matching side.
     */
    public ProxyRegistrarUas currentState() {
        if (getPortIndex() == 1)
            return registrar.secondaryUas;
        else
            return registrar.primaryUas;

    }    
    /**
     * Called when a SIP response is received.
     * <p/>
     * Forwards every response except 100 Trying to the current UAS and, on a
     * final response, invalidates the session that was created for the transaction.
     * <p/>
     * @param response   the SipResponse being received
     */
    @Override
    public void doResponse(SipResponse response) {
        // This Log class is separate from registrar.logger, which is used further down.
        Log.print("doResponse(" + response.getStartLine() + ")", 1);

        // Only IceException is caught; any other runtime failure in parsing, forwarding or
        // invalidation escapes to the caller.
        try {
            // Parse out the useful parts of the response
            int statusCode = response.getStatusCode();
            String method = response.getCSeq().getMethod();
            String statusDescription = response.getReasonPhrase();
            // The To header is cast to AddressHeader without a check, so a message without one, or
            // with another header type, fails with a runtime exception.
            SipAddress address = ((AddressHeader) response.getHeader("To")).getAddress();
            registrar.log("Received a SIP " + method + " '" + statusCode + " " + statusDescription + 
            		"' response from " + address.getUri().getHost().getName());

            // Add Record-Route ourselves if necessary and send response back to caller.
            if (statusCode != 100)                       // <-- don't forward SIP 100 Trying responses
            {
                // Record-Route must be rewritten before sending, because it carries this proxy's
                // receiving port and the port it forwards on.
                SipHeaderManipUtils.replaceMyRecordRoute(response, getPortIndex(), currentState().getPortIndex(), registrar.localAddress);
                currentState().sendResponse(response);
            } else
                registrar.log("Not forwarding a SIP 100 Trying response.");

            // A provisional response keeps the session for the final response.
            if (statusCode < 200)
                return;

            // Invalidate the session that was created upon initial receipt of the request.
            registrar.logger.debug ("UAC.doResponse( ): Invalidating 'session' that was created for a "
           + method + " transaction.");
            IceSession session = getSession ((SipMessage) response);
            if (session != null)
                session.invalidate();
            else
                registrar.logger.debug("UAC.doResponse( ): Cannot invalidate the session since the session is NULL.");
        } catch (IceException e) {
            // Delegating to the inherited handler keeps error handling the same as in the other
            // user agents.
            handleException(e);   // <-- Handle the exception the usual way.
        }

    }
}
