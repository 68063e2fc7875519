package com.ericsson.p2psip.presence;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.ClientTransaction;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.address.Address;

/**
 * Handles transmitted requests and received responses.
 * Note that responses for SUBSCRIBE, NOTIFY, INVITE and BYE
 * are transfered to the matching handler of the user agent.
 *
 *
 */
class UacAdapter extends ClientTransaction {
    final SipUserAgent owner;

    /**
     * Constructs a new UAC adapter.
     *
     * @param owner the user agent this adapter belongs to.
     * @param exceptionListener an exception listener.
     * @param engine
     */
    protected UacAdapter(SipUserAgent owner, SipExceptionHandler exceptionListener,
        P2PEngine engine) {
        super(exceptionListener, engine);
        this.owner = owner;
    }

    /**
     * Requests that arrive on the client transaction are passed to the owner's UAS, so both
     * adapters share one dispatch.
     */
    @Override
    public void handleRequest(SipRequest request) {
        /* TRANSCEIVER functionality: received requests are forwarded to UAS */
        owner.uas.handleRequest(request);
    }

    /**
     * Handles a SIP response.
     *
     * @param response a SIP response.
     */
    @Override
    public void handleResponse(SipResponse response) {
        owner.log.debug("UAC.doResponse(" + response.toShortString() + ")");

        String method = response.getRequest().getMethod();

        if ("MESSAGE".equals(method)) {
            // Resolve the recipient of the message.
            ToHeader to = (ToHeader) response.getHeader("To");
            Address sipUri = to.getAddress();
            String recipient = null;

            // The display name is preferred, with the URI user part as the fallback. This
            // recipient is used only for logging.
            if (sipUri.getDisplayName() != null) {
                recipient = sipUri.getDisplayName();
            } else {
                recipient = sipUri.getURI().getUserInfo().getUser();
            }

            owner.log.debug("UAC.doResponse( ): A SIP " + response.getStatusCode() +
                " (" + response.getRequest().getMethod() +
                ") response was received from " + recipient + ".");

            // A MESSAGE exchange is one request and one response, so its session is dropped as
            // soon as any response arrives.
            invalidateSession(response);
        } else if ("SUBSCRIBE".equals(method)) {
            owner.subscriptionHandler.receiveSubscribeResponse(response);
        } else if ("NOTIFY".equals(method)) {
            owner.subscriptionHandler.receiveNotifyResponse(response);
        } else if ("INVITE".equals(method)) {
        	owner.inviteHandler.receiveInviteResponse(response);
        } else if ("BYE".equals(method)) {
        	// Responses to other methods are ignored.
        	owner.inviteHandler.receiveByeResponse(response);
        }
    }

    public void invalidateSession(SipResponse response) {
        SipSession session = matchSipSession((SipMessage) response);

        if (session != null) {
            owner.log.dev(
                "SipUserAgent.UAC.invalidateSipSession( ): " +
                "Invalidating a SIP session.");
            session.invalidate();
        } else {
            owner.log.debug(
                "SipUserAgent.UAC.invalidateSipSession( ): " +
                "Cannot invalidate the session since the session is NULL.");
        }
    }
}
