package com.ericsson.p2psip.presence;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.ServerTransaction;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;

/**
 * Implements a few standard SIP user agent server methods.
 * Received requests are transfered to the matching handler
 * of the user agent.
 *
 * 
 */
class UasAdapter extends ServerTransaction {
    final SipUserAgent owner;

    /**
     * Constructs a new UAS adapter.
     *
     * @param owner the user agent this adapter belongs to.
     * @param exceptionListener an exception listener.
     * @param engine
     * @throws SipException
     */
    protected UasAdapter(SipUserAgent owner, SipExceptionHandler exceptionListener,
        P2PEngine engine) throws SipException {
        super(exceptionListener, engine);
        this.owner = owner;
    }

    /**
     * Responses that arrive on the server side are passed to the owner's UAC, mirroring
     * UacAdapter.handleRequest.
     */
    @Override
    public void handleResponse(SipResponse response) {
        /* TRANSCEIVER functionality: received responses are forwarded to UAC */
        owner.uac.handleResponse(response);
    }

    /**
     * Handles a SIP request.
     *
     * @param request a SIP request.
     */
    @Override
    public void handleRequest(SipRequest request) {
        String method = request.getMethod();

        owner.log.debug("UAS.doRequest(" + request.toShortString() + ")");

        try {
            // Requests with other methods are silently dropped and get no response from here.
            if ("MESSAGE".equals(method)) {
                owner.buddyHandler.receiveMessage(request);
            } else if ("SUBSCRIBE".equals(method)) {
                owner.subscriptionHandler.receiveSubscribe(request);
            } else if ("NOTIFY".equals(method)) {
                owner.subscriptionHandler.receiveNotify(request);
            } else if ("INVITE".equals(method)) {
            	owner.inviteHandler.receiveInvite(request);
            } else if ("BYE".equals(method)) {
            	owner.inviteHandler.receiveBye(request);
            } else if ("ACK".equals(method)) {
            	owner.inviteHandler.receiveAck(request);
            }
        } catch (SipException se) {
            // SipExceptions from handlers go to the transaction's exception handling rather than
            // propagating to the stack.
            handleException(se);
        }
    }
}
