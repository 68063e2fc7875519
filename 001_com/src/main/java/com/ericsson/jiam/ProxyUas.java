/*
 * Server side of the proxy registrar: it answers REGISTER and OPTIONS itself and forwards other
 * requests toward registered users. Core type 0, the local side, dispatches by method; any other
 * core type treats each request as coming from the public side and routes it to the user named in
 * the To URI. Registrations live in registrar.state, keyed by a URI without parameters, and
 * lookups there decide between forwarding and a 403, 404 or 480 answer. Forwarding goes either
 * through registrar.sendRequest or through a SipForwarderWorker thread, using the ProxyUac that
 * getForwarder pairs with this side.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.ExtensionHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipUAS;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.p2psip.util.IPEndpoint;

/**
 * User Agent Server
 * 
 * 
 */
class ProxyUas extends SipUAS {

    final ProxyRegistrar registrar;

    protected ProxyUas(ProxyRegistrar registrar, SipExceptionHandler elistener, int side) throws SipException {
        super(elistener, side, registrar.transport);
        this.registrar = registrar;
    }

    /**
     * Core type 1 pairs with unregisterHandler and every other type with registerHandler. This
     * mirrors ProxyUac.getNextHop, so requests leave and responses return through matching
     * objects.
     */
    public ProxyUac getForwarder() {

        if (getCoreType() == 1) {
            return registrar.unregisterHandler;
        } else {
            return registrar.registerHandler;
        }
    }

    @Override
    public void doResponse(SipResponse resp) {
        System.err.println("OutboundProxy.UAS.doResponse( ): ERROR: UAS received a SIP response!");
    }

    /**
     * The response is built from the request so that it answers the same transaction. It is logged
     * only after send, so a send that throws leaves no log line.
     */
    public void sendResponse(SipRequest req, int sc) throws SipException {
        SipResponse resp = req.createResponse(sc);

        resp.send();

        Address naddr = ((FromHeader) req.getHeader("From")).getAddress();
        registrar.logDetail("Sending a SIP " + sc + " response to " + naddr.getURI().getUserInfo().getUser());
    }

    /**
     * The topmost Via is this proxy's own entry. Removing it before send leaves the next Via in
     * the list to decide where the response travels, as SIP routing of responses requires.
     */
    public void forwardResponse(SipResponse resp) throws SipException {

        // remove the topmost Via header
        SipHeaderManipUtils.removeTopVia(resp);

        resp.send();
        registrar.logDetail("Forwarding a SIP " + resp.getStatusCode() + " " + resp.getReasonPhrase() + " ("
                + resp.getRequest().getMethod() + ") response.");
    }

    /**
     * The Request-URI host is compared, ignoring case, with the p2pOverlay property. On a
     * mismatch, or when that property is null and equalsIgnoreCase returns false, the answer is
     * 404 and the state is left unchanged.
     */
    public void doDeregister(SipRequest req) {

        String overlay = req.getRequestURI().getHostPort().getHost();
        String configuredOverlay = registrar.config.getProperty("p2pOverlay");

        int responseCode = -1;

        // an "overlay" in this case means a domain
        if (!overlay.equalsIgnoreCase(configuredOverlay)) {
            registrar.logInfo("ProxyRegistrar.doDeregister( ): WARNING: registration domain ('" + overlay + "') does not "
                    + "equal the configured overlay identifier ('" + configuredOverlay + "')");
            responseCode = 404;
            trySendResponse(req, responseCode);
        } else {

            Address naddr = ((FromHeader) req.getHeader("From")).getAddress();

            IPEndpoint peerAddress = req.getSourceIP();

            String peerAddressStr = "unknown";
            if (peerAddress != null) {
                peerAddressStr = peerAddress.toString();
            }

            registrar.logDetail("A SIP deregistration request was received from "
                    + naddr.getURI().getUserInfo().getUser());

            // DEREGISTER
            String aor = ((ToHeader) req.getHeader("To")).getAddress().getURIWithoutParams();

            int status = -1;

            // When red5AsSipClient is true, the state is not touched and 200 is sent, whether or
            // not the AoR was registered.
            if (!registrar.config.getBooleanProperty("red5AsSipClient")) {
                // remove reports false when the AoR is unknown, which is turned into 404.
                // Otherwise the record is gone and 200 is sent.
                if (!registrar.state.remove(aor)) {
                    // Not found, so return with 404
                    registrar.logDetail("UAS.doDeregister( ): The AoR " + aor + " was not found.");

                    status = 404;
                } else {
                    registrar.logDetail("AoR " + aor + " was found and removed.");

                    // Removed; return 200
                    status = 200;
                }
            } else {
                status = 200;
            }

            // Send failures here are only logged, through trySendResponse.
            trySendResponse(req, status);
        }

    }

    /**
     * Checks the domain the same way as doDeregister. On a match, it records the request's source
     * IP endpoint (not the Contact header) under the To URI without parameters. The response is
     * then sent from the shared block below.
     */
    public void doRegister(SipRequest req, int expires) {

        String overlay = req.getRequestURI().getHostPort().getHost();
        String configuredOverlay = registrar.config.getProperty("p2pOverlay");

        int responseCode = -1;

        // an "overlay" in this case means a domain
        if (!overlay.equalsIgnoreCase(configuredOverlay)) {
            registrar.logInfo("ProxyRegistrar.doRegister( ): WARNING: registration domain ('" + overlay + "') does not "
                    + "equal the configured overlay identifier ('" + configuredOverlay + "')");
            // A domain mismatch does not return early. The 404 falls through to the shared block,
            // so it also carries the Service-Route header and its session is invalidated.
            responseCode = 404;
        } else {

            Address naddr = ((FromHeader) req.getHeader("From")).getAddress();
            IPEndpoint peerAddress = req.getSourceIP();

            String peerAddressStr = "unknown";
            if (peerAddress != null) {
                peerAddressStr = peerAddress.toString();
            }

            registrar.logDetail("Received a SIP REGISTER request from " + naddr.getURI().getUserInfo().getUser()
                    + ", source IP: " + peerAddressStr);

            ContactHeader clistHeader = (ContactHeader) req.getHeader("Contact");
            if (clistHeader.getContact(0).getAddress().getURI().getHostPort().getPort() <= 0) {
                int port = 5060;
            }

            // the source address of the request is registered as the contact address
            IPEndpoint myaddress = peerAddress;

            // The port the request arrived on is stored as the registration's position.
            // receiveCallback later applies it to forwarded requests with setReceivedOnPort.
            int addressPosition = req.getReceivedOnPort();

            // REGISTER
            String aor = ((ToHeader) req.getHeader("To")).getAddress().getURIWithoutParams();
            registrar.logDetail("Registering AoR: " + aor + ", contact IP: " + myaddress.getIpAddress());

            // The lookup runs before add so that a new AoR can be told apart from a refresh. Both
            // cases answer 200, and only a new AoR logs the updated count.
            Registration ui = registrar.state.get(aor);
            // A new AoR is added; a known one gets its contact refreshed.
            registrar.state.add(new Registration(aor, myaddress, addressPosition), aor);
            if (ui == null) {
                registrar.log.logToConsole("Registered UAs: " + registrar.state.size(), 5, "proxy");
                responseCode = 200;
            } else {
                // Already exists; return 200
                responseCode = 200;
                registrar.logDetail("ProxyRegistrar.doRegister( ): The user has already registered previously.");
            }

        }

        // send a response, whether it is 200 or 404
        try {

            registrar.logDetail("Sending a SIP " + responseCode + " response to REGISTER.");
            SipResponse resp = req.createResponse(responseCode);

            // The Service-Route points back at this registrar, built from the local IP at index 0
            // and the sipServerPortLocal port with the lr parameter. For example, IP a.b.c.d and
            // port 5070 give <sip:a.b.c.d:5070;lr>.
            int port = registrar.config.getIntProperty("sipServerPortLocal");
            String myIp = SipHeaderManipUtils.getLocalIP(0, registrar.config);

            registrar.log.debug("UAS.doRegister( ): Registrar IP address and port: " + myIp + ":" + port);

            String referredBy = "<sip:" + myIp + ":" + port + ";lr>";

            ExtensionHeader serviceRoute = new ExtensionHeader("Service-Route", referredBy);
            resp.setHeader(serviceRoute);

            resp.send();

            // The session that the REGISTER transaction created is freed only after the response
            // has been sent.
            SipSession session = req.getSession();

            if (session != null) {
                registrar.log.debug("UAS.doRegister( ): Invalidating the session that was created for a REGISTER transaction.");
                session.invalidate();
            }

        } catch (SipException e) {
            // A failure while building or sending the response does not undo a registration that
            // was already stored.
            handleException(e);
        }
    }

    /**
     * Swallows the SipException with an info log, so callers go on as if the response had been
     * sent.
     */
    private void trySendResponse(SipRequest req, int responseCode) {

        try {
            sendResponse(req, responseCode);
        } catch (SipException e) {
            registrar.logInfo("UAS.sendErrorResponse( ): An exception was caught: " + e.toString());
        }

    }

    /**
     * A missing Expires header is logged as an error and treated as 3600. A value of exactly 0
     * deregisters; any other value, including a negative one, registers. A non-numeric value
     * throws NumberFormatException, which is not caught here.
     */
    private void handleRegister(SipRequest req) {
        ExtensionHeader h = (ExtensionHeader) req.getHeader("Expires");

        int defaultExpires = 3600;

        int expires = defaultExpires;

        if (h == null) {
            registrar.log.error("UAS.handleRegister: No Expires header included in the REGISTER request!");
        } else {
            expires = Integer.parseInt(h.getValue());
            registrar.log
                    .debug("UAS.handleRegister( ): Expires header field value of the REGISTER request: " + expires);
        }

        if (expires == 0) {
            doDeregister(req);
        } else {
            doRegister(req, expires);
        }

    }

    /**
     * Answers every OPTIONS with 200 and a text/plain body
     * "serverName;currentRegistered;networkSize;delay;". The delay is joinDelayInterval ×
     * networkSize − locator.getJoinDelay(), raised to 0 when negative. For example, 2 × 100 − 150
     * gives 50, while 2 × 100 − 250 gives −50 and becomes 0.
     */
    private void handleOptions(SipRequest req) {

        registrar.logDetail("Received a SIP OPTIONS request. A 200 OK will be sent.");

        try {

            SipResponse resp = req.createResponse(200);

            int networkSize = registrar.config.getIntProperty("networkSize");

            int currentRegistered = registrar.locator.getJoinDelay();

            int joinDelayInterval = registrar.config.getIntProperty("joinDelayInterval");

            int delay = joinDelayInterval * networkSize - currentRegistered;

            if (delay < 0) {
                delay = 0;
            }

            // retryCount chooses the server name and is then incremented, so each OPTIONS request
            // reads the name at the next index.
            String serverName = registrar.proxyServer.getNameAt(registrar.retryCount);

            String content = serverName + ";" + currentRegistered + ";" + networkSize + ";" + delay + ";";

            registrar.retryCount++;

            registrar.log.logToConsole("OPTIONS count: " + registrar.retryCount + ", " + "registration delay: "
                    + currentRegistered + " name: " + serverName, 5, "proxy");

            resp.setBody(content.getBytes());

            resp.setHeader(new ContentTypeHeader("text", "plain"));
            // The Content-Length is the byte length of the same string encoded with the platform
            // default charset as the body, so the two agree.
            resp.setHeader(new ContentLengthHeader(content.getBytes().length));

            Address naddr = ((FromHeader) req.getHeader("From")).getAddress();

            registrar.logDetail("Sending a SIP 200 response to " + naddr.getURI().getUserInfo().getUser());

            resp.send();

            SipSession s = req.getSession();

            if (s != null) {
                registrar.log.debug("UAS.doRegister( ): Invalidating the session that was created for an OPTIONS transaction.");
                s.invalidate();
            } else {
                registrar.log.debug("UAS.doRegister( ): Cannot invalidate the session since it is NULL.");
            }

        } catch (SipException e) {
            handleException(e);
        }

    }

    /**
     * The message came from inside the domain.
     * 
     * The SIP target may be in the same domain as the sender SIP UA or the SIP target is an external entity.
     */
    public void handleLocalRequest(SipRequest req) {

        // Body and Max-Forwards checks run before any routing decision.
        SipHeaderManipUtils.checkBody(req);
        SipHeaderManipUtils.checkMaxForwards(req);

        String fromAddress = ((FromHeader) req.getHeader("From")).getAddress().getURIWithoutParams();

        registrar.logDetail("Received a SIP " + req.getMethod() + " request from " + fromAddress);

        // An INVITE is counted in timeoutCount and answered with 100 Trying before routing. A
        // failed 100 is handled and routing still continues.
        if ("INVITE".equals(req.getMethod())) {
            registrar.timeoutCount++;
            registrar.log.logToConsole("INVITEs received: " + registrar.timeoutCount, 5, "proxy");
            try {
                this.sendResponse(req, 100);
            } catch (SipException e) {
                this.handleException(e);
            }
        }

        // The sender must be registered under its From URI without parameters; otherwise the
        // request is rejected with 403.
        Registration ui = registrar.state.get(fromAddress);

        if (ui != null) {

            registrar.log.debug("UAS.handleIncomingRequestFromLocalSide( ): The sender's registration record was found.");

            int noRouteHops = SipHeaderManipUtils.numberOfRoutes(req);

            // With zero or one Route header, the request is routed by looking up the To URI in the
            // state. With two or more, the top Route is removed and the request is sent on through
            // the forwarder.
            if (noRouteHops == 0 || noRouteHops == 1) {

                registrar.log.debug("UAS.handleIncomingRequestFromLocalSide( ): Number of routes is "
                        + noRouteHops + ", so " + "routing using Request-URI.");

                // an external destination address OR local user in the same domain as the sender

                String toAddress = ((ToHeader) req.getHeader("To")).getAddress().getURIWithoutParams();

                // perform a lookup of the To: address
                Registration br = registrar.state.get(toAddress);

                // An unknown target gets 404, and the return also skips the NOTIFY check further
                // down.
                if (br == null)
                {
                    // the To: address is not found and there are no further route hops
                    registrar.logInfo("UAS.handleIncomingRequestFromLocalSide( ): The target user is not registered, so rejecting the "
                            + req.getMethod() + " request.");
                    try {
                        sendResponse(req, 404);
                    } catch (SipException e) {
                        handleException(e);
                    }
                    return;
                }

                registrar.logDetail("Forwarding SIP " + req.getMethod() + " to " + toAddress + ", "
                        + br.getAddress().toString());

                // Delivery happens on a worker thread started by receiveCallback. Because of this
                // return, the Subscription-State check is never reached on this path.
                receiveCallback(br.getAddress(), req, br.getPosition());
                return;

            } else {

                // The original request stays untouched, so an error response can still be sent
                // back on it after the clone has been changed.
                SipRequest forwardedReq = (SipRequest) req.clone();
                SipHeaderManipUtils.removeTopRoute(forwardedReq);
                // Side 1 is used for the Record-Route here, while the public side adds side 0.
                SipHeaderManipUtils.addRecordRoute(forwardedReq, 1, registrar.config);

                // forward the request to the network on the outbound side

                int response = registrar.sendRequest(forwardedReq, getForwarder());

                // Any status other than 200 from sendRequest is passed back to the sender
                // unchanged, and the session created for the forwarded copy is freed.
                if (response != 200) {
                    try {
                        sendResponse(req, response);
                        SipSession sess = forwardedReq.getSession();
                        if (sess != null) {
                            registrar.log.debug("UAS.doIncomingRequestFromLocalSide( ): Invalidating the session that was created for a "
                                    + forwardedReq.getMethod() + " transaction.");
                            sess.invalidate();
                        }
                    } catch (SipException e) {
                        handleException(e);
                    }
                }

            }

            // This is reached only after forwarding with several Route headers, because the
            // Request-URI branch returns earlier.
            if (req.getMethod().equals("NOTIFY")) {
                handleSubscriptionState(req);
            }

        } else {
            registrar.logInfo("UAS.handleIncomingRequestFromLocalSide( ): The sender is not registered, so rejecting the "
                    + req.getMethod() + " request.");
            try {
                sendResponse(req, 403);
            } catch (SipException e) {
                handleException(e);
            }
        }
    }

    /**
     * Logs whether the local user's Subscription-State has become terminated and whether the reason is probation.
     */
    public void handleSubscriptionState(SipRequest req) {
        // Only logs; no registration is changed. Only the exact spellings
        // "Terminated"/"terminated" and "Probation"/"probation" match, and a missing header does
        // nothing.
        ExtensionHeader subs_state = (ExtensionHeader) req.getHeader("Subscription-State");

        if (subs_state != null) {
            String state = subs_state.getValue();

            if (state.indexOf("Terminated") >= 0 || state.indexOf("terminated") >= 0) {
                registrar.logDetail("The local user's Subscription-State has become 'Terminated'");

                if (state.indexOf("Probation") >= 0 || state.indexOf("probation") >= 0) {
                    registrar.logDetail("Reason for terminating is probation. Considering "
                            + "that the local user goes offline.");
                } else {
                    registrar.logDetail("UAS.doIncomingRequestFromLocalSide( ): reason for "
                            + "terminating is not 'probation'.");
                }
            }
        }
    }

    /**
     * Method names are matched case-sensitively. Any method other than REGISTER and OPTIONS is
     * treated as a local request that needs a registered sender.
     */
    public void dispatchRequest(SipRequest req) {

        if ("REGISTER".equals(req.getMethod())) {
            handleRegister(req);
        } else if ("OPTIONS".equals(req.getMethod())) {
            handleOptions(req);
        } else {
            handleLocalRequest(req);
        }
    }

    /**
     * The message came from outside the domain.
     * 
     * The SIP source is not in the domain of the target SIP UA.
     */
    public void handlePublicRequest(SipRequest req) {

        // do not modify the actual request, instead clone it
        SipRequest fwdReq = (SipRequest) req.clone();

        // The target is found by the To URI without parameters, so a registration made with
        // doRegister under the same URI matches.
        String toAddress = ((ToHeader) req.getHeader("To")).getAddress().getURIWithoutParams();
        Registration ui = registrar.state.get(toAddress);

        registrar.logDetail("Received an incoming " + req.getMethod() + " request from the public side.");

        if (ui == null) {
            // the destination user is not registered
            registrar.logInfo("UAS.doIncomingRequestPublicSide( ): The destination UA ("
                    + toAddress + ") is not registered");
            try {
                // An unregistered target gets 404, except for SUBSCRIBE, which gets no response at
                // all.
                if (!req.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
                    sendResponse(req, 404);
                }
            } catch (SipException e) {
                handleException(e);
            }
        } else {

            // A SUBSCRIBE to a registered user is refused with 480 and is not forwarded.
            if (req.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
                registrar.logInfo("UAS.doIncomingRequestPublicSide( ): Another user is trying to "
                        + "subscribe to the presence status of the local user although the local "
                        + "user has terminated the subscription.");

                try {
                    sendResponse(req, 480);
                } catch (SipException e) {
                    handleException(e);
                }
                return;
            }

            // the destination user is registered
            fwdReq.getRequestURI().removeParameter("p2p");
            // The clone is marked P2P after its Request-URI has lost the "p2p" parameter, and only
            // then is it retargeted.
            fwdReq.setIsP2P(true);

            IPEndpoint address = ui.getAddress();
            // The Request-URI host and port are replaced with the endpoint stored at registration,
            // which is the request's source address and not its Contact header.
            HostPort targetHost = new HostPort(address.getFormattedIpAddress(), address.getPort());

            fwdReq.getRequestURI().setHostPort(targetHost);

            SipHeaderManipUtils.removeTopRoute(fwdReq);
            SipHeaderManipUtils.addRecordRoute(fwdReq, 0, registrar.config);

            // send request to net
            int sc = registrar.sendRequest(fwdReq, getForwarder());

            // Unlike the local side, which passes the status through, any status other than 200
            // becomes a 500 to the sender, and the clone's session is freed.
            if (sc != 200) {

                try {

                    sendResponse(req, 500);
                    SipSession sess = fwdReq.getSession();
                    if (sess != null) {
                        registrar.log.debug("UAS.doIncomingRequestPublicSide( ): Invalidating the session that was created for a "
                                + fwdReq.getMethod() + " transaction.");
                        sess.invalidate();
                    }

                } catch (SipException se) {
                    handleException(se);
                }
            }
        }
    }

    @Override
    public void doRequest(SipRequest req) {

        // Core type 0 handles local-side requests and any other type handles public-side requests.
        // The log line is written only after handling has finished.
        if (getCoreType() == 0) {
            dispatchRequest(req);
        } else {
            handlePublicRequest(req);
        }

        Logger.log("UAS.doRequest(" + req.toShortString() + ")", 1);

    }

    /**
     * Sends a SIP request targeted at a particular host.
     *
     * @param reqToFwd		A SIP request
     * @param fwder			The transaction used to forward the SIP request
     * @param targetHost	The remote peer's host address
     * @param targetPort 	The remote peer's port number
     * 
     * @return 200 if the SIP request was sent or could not be created, 500 if an exception occurred
     */    
    public int forwardRequest(SipRequest reqToFwd, ProxyUac fwder, String targetHost, int targetPort) {

        // A null forwarded request still returns 200, so callers treat it as success and send no
        // error. A SipException goes to handleException, other exceptions are logged with a stack
        // trace, and both return 500.
        try {
            registrar.logDetail("Forwarding " + reqToFwd.toShortString());
            SipRequest fwdReq = SipSession.createSessionForForwardedRequest(fwder, reqToFwd);
            if (fwdReq == null) {
                registrar.log.warning("ProxyRegistrar.UAS.forwardSIPRequest( ): WARNING: The request is NULL!");
                return 200;
            }
            
            // send the message to a given address
            fwdReq.send(targetHost, targetPort);

            return 200;
        } catch (SipException e) {
            handleException(e);
            return 500;
        } catch (Exception e) {
            registrar.logInfo("ProxyRegistrar.UAS.forwardSIPRequest( ): WARNING: "
                    + "An exception was caught: " + e.toString());
            e.printStackTrace();
            return 500;
        }
    }

    /**
     * Only the local side (core type 0) may call this; any other side throws RuntimeException. The
     * clone gets the registration's position as its received-on port, loses its top Route and
     * gains a side 1 Record-Route. The worker receives the original request for error answers and
     * the clone to send.
     */
    public void receiveCallback(IPEndpoint address, SipRequest fwdReq, int position) {
        if (getCoreType() != 0) {
            throw new RuntimeException("ERROR: A non-local-side UAS received a callback!");
        }

        SipRequest reqToFwd = (SipRequest) fwdReq.clone();

        reqToFwd.setReceivedOnPort(position);

        SipHeaderManipUtils.removeTopRoute(reqToFwd);
        SipHeaderManipUtils.addRecordRoute(reqToFwd, 1, registrar.config);

        // send to the designated destination
        registrar.log.debug("ProxyRegistrar.UAS.receiveCallback( ): The lookup was successful.");

        // start a worker thread to deliver the message
        SipForwarderWorker worker = new SipForwarderWorker(this, fwdReq, reqToFwd, getForwarder(), address
                .getIpAddress(), address.getPort());

        // start runs the delivery on a new thread, so this method returns before the request is
        // sent or any error response is given.
        worker.start();

        registrar.log.exit("ProxyRegistrar.UAS.receiveCallback( )");
    }

}
