package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipConstants;
import com.ericsson.jiam.sip.SipUAS;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.SipTransactionID;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.ExtensionHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ICallbackReceiver;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The Outbound Proxy UAS class.
 * 
 */
public class OutboundProxyUas extends SipUAS implements ICallbackReceiver {
    final OutboundProxy proxy;

    /**
     * Holds requests that are waiting for a lookup or AppAttach callback, keyed by transaction or
     * lookup id; every completion path must remove its entry.
     */
    private PendingRequestTable pendingRequests = new PendingRequestTable();
 

    /**
     * Creates a new Outbound Proxy UAS.
     * 
     * @param proxy The Outbound Proxy instance.
     * @param exceptionListener SipExceptionListener instance.
     * @param targetListKey The side (local or public) served by this UAS.
     * @throws SipException
     */
    protected OutboundProxyUas(OutboundProxy proxy,
            SipExceptionHandler exceptionListener, int targetListKey) throws SipException {
        // The target list key is passed to the superclass as the side that getSide later returns.
        super(exceptionListener, targetListKey, proxy.p2pEngine);

        this.proxy = proxy;
    }

    /**
     * The callback method for receiving SIP responses. These are not expected by
     * the UAS of the Outbound Proxy.
     * 
     * @param response The received SIP response.
     */
    @Override
    public void doResponse(SipResponse response) {
        System.err
                .println("OutboundProxy.UAS.doResponse( ): ERROR: UAS received a SIP response!");
    }

    /**
     * Finds the relative UAC of this UAS, based on its list key..
     * 
     * @return The UAC.
     */
    public UacHandler2 getRouteTable() {
        // Side 1 selects the local UAC and every other side the public UAC, while handleRequest
        // treats side 0 as local.
        if (this.getCoreType() == 1) {
            return this.proxy.localUac;
        } else {
            return this.proxy.publicUac;
        }
    }

    /**
     * Originates a SIP response and sends it downstream towards the originator
     * of a SIP request.
     * 
     * @param request The request message that is being responded to.
     * @param status The status code for the response.
     */
    public void sendResponse(SipRequest request, int status)
            throws SipException {
        // The response is sent before the From header is read, so a missing From or user part
        // throws after the client has already been answered.
        SipResponse response = request.createResponse(status);
        response.send();

        Address clientInfo = ((FromHeader) request.getHeader("From"))
                .getAddress();

        this.proxy.logInfo("Sending a SIP " + status + " response to "
                + clientInfo.getURI().getUserInfo().getUser());
    }

    /**
     * Forwards upstream a SIP response that was coming form the downstream
     * direction.
     * 
     * @param response The response message that is being forwarded.
     */
    public void forwardResponse(SipResponse response) throws SipException {
        response.send();

        this.proxy
                .logInfo("Forwarding a SIP " + response.getStatusCode() + " "
                        + response.getReasonPhrase() + " ("
                        + response.getRequest().getMethod() + ") response.");
    }

    /**
     * Causes a response with the indicated status code to be sent. In case of a
     * SIP exception, the error is only logged.
     */
    private void trySendResponse(SipRequest request, int status) {
        try {
            this.sendResponse(request, status);
        } catch (SipException e) {
            this.proxy
                    .logWarning("UAS.sendErrorResponse( ): An exception was caught: "
                            + e.toString());
        }
    }

    /**
     * Processes a local deregistration.
     * 
     * @param request The REGISTER request with Expires header field value zero.
     */
    public void handleDeregister(SipRequest request) {
        // 1. Check the host portion of the Request-URI. If it is not the DNS name
        // of the P2P SIP overlay, send a SIP 404 error.
        String registrationDomain = request.getRequestURI().getHostPort().getHost();
        String overlayIdentifier = this.proxy.configData.getProperty("p2pOverlay");
        // The host is compared without regard to case; a missing p2pOverlay property never
        // matches, so every deregistration is then rejected with 404.
        if(registrationDomain.equalsIgnoreCase(overlayIdentifier) == false) {
            this.proxy.logWarning("OutboundProxy.doDeregister( ): WARNING: registration domain ('" +
                registrationDomain + "') does not " + "equal the configured " +
                "overlay identifier ('" + overlayIdentifier + "')");
            this.trySendResponse(request, 404);
            return;
        }

        // 2. Remove the local registration from the registration database
        Address clientInfo = ((FromHeader) request.getHeader("From"))
                .getAddress();

        String sourceIp = "unknown";
        IPEndpoint receivingIp = request.getSourceIP();
        if (receivingIp != null) {
            sourceIp = receivingIp.toString();
        }
        this.proxy.logInfo("A SIP deregistration request was received from "
                + clientInfo.getURI().getUserInfo().getUser());
        
        String aor = ((ToHeader) request.getHeader("To")).getAddress().getURIWithoutParams();
        int responseStatus;
        
        // In red5AsSipClient mode the database is left untouched and the answer is always 200.
        boolean red5Client = this.proxy.configData.getBooleanProperty("red5AsSipClient");
        if(red5Client == false) {
            if (this.proxy.registrationDatabase.remove(aor)) {
                responseStatus = 200;
                this.proxy.logInfo("AoR " + aor + " was found and removed.");
            } else {
                responseStatus = 404;
                this.proxy
                        .logInfo("UAS.doDeregister( ): The AoR " + aor + " was not found.");
            }
        } else {
            responseStatus = 200;
        }
        this.trySendResponse(request, responseStatus);

        // 3. Perform the leave procedure.
        if (!red5Client && !this.proxy.configData.getBooleanProperty("usePidginHacks")) {
            this.proxy.state = OutboundProxy.STATE_LEAVING;
            this.proxy.startLeave();
        }
    }  

    /**
     * Processes a local registration.
     * 
     * @param request The REGISTER request.
     * @param expires The currently received Expires value.
     */
    public void handleRegister(SipRequest request, int expires) {

        // 1. Check the host portion of the Request-URI. If it is not the DNS name
        // of the P2P SIP overlay, send a SIP 404 error.
        String registrationDomain = request.getRequestURI().getHostPort().getHost();
        String overlayIdentifier = this.proxy.configData.getProperty("p2pOverlay");
        int responseStatus = -1;
        
        // Unlike deregistration, a domain mismatch falls through to the shared response code
        // below, so the 404 also carries the Service-Route header.
        if(registrationDomain.equalsIgnoreCase(overlayIdentifier) == false) {
            this.proxy.logWarning("OutboundProxy.doRegister( ): WARNING: " +
                    "registration domain ('" +  registrationDomain + "') does not " +
                    "equal the configured overlay identifier ('" + overlayIdentifier + "')");
            responseStatus = 404;
        } else {
            // 2. Parse the Contact address.
            Address clientInfo = ((FromHeader) request.getHeader("From"))
                    .getAddress();
            String sourceIp = "unknown";
            IPEndpoint receivingIp = request.getSourceIP();
            if (receivingIp != null) {
                sourceIp = receivingIp.toString();
            }
            this.proxy.logInfo("Received a SIP REGISTER request from "
                    + clientInfo.getURI().getUserInfo().getUser() + ", source IP: " + sourceIp);

            // Extract the address from the Contact header.
            Address contactAddr = ((ContactHeader) request.getHeader("Contact"))
                    .getContact(0).getAddress();

            HostPort contactUri = contactAddr.getURI().getHostPort();
            int contactPort = contactUri.getPort();
            // A missing or non-positive port falls back to 5060.
            if (contactPort <= 0) {
                /* Use the default SIP port. */
                contactPort = SipConstants.DEFAULT_SIP_PORT;
            }

            String stringAddress = contactUri.getHost();

            // Replace the unspecified address "0.0.0.0" with the loopback address.
            if (stringAddress.equalsIgnoreCase("0.0.0.0")) {
                this.proxy.logger.debug("OutboundProxy.doRegister( ): Replacing "
                        + "the address 0.0.0.0 with 127.0.0.1");
                stringAddress = "127.0.0.1";
            }

            IPEndpoint contact = new IPEndpoint(stringAddress, contactPort, contactAddr.getURI().getSchemedTransport());

            // Determine our public IPEndpoint as it is defined in the
            // configuration file.
            int port = this.proxy.configData
                    .getIntProperty("sipServerPortPublic");
            IPEndpoint ourPublicIp;
            // With HIP, the overlay is told to reach this user through the HIP relay; otherwise
            // the configured outbound address is used. Both use the public SIP port over UDP.
            if (this.proxy.configData.getBooleanProperty("useHIP")) {
                String hipRelayIp = this.proxy.configData.getProperty("hipRelayIP");
                ourPublicIp = new IPEndpoint(hipRelayIp, port, "udp");
            } else {
                String outboundIp = this.proxy.configData.getLocalIP().getIpAddress();
                ourPublicIp = new IPEndpoint(outboundIp, port, "udp");
            }

            String registrationAor = ((ToHeader) request.getHeader("To")).getAddress().getURIWithoutParams();
            // This is a process-wide setting, so each REGISTER overwrites the AoR stored by any
            // earlier one.
            Configuration.setProperty("SIP_USER_AOR", registrationAor);

            this.proxy.logInfo("Registering AoR: " + registrationAor
                    + ", contact IP: " + contact.toStringWithoutTransport());

            Registration attachedObject = this.proxy.registrationDatabase
                    .get(registrationAor);

            // A repeat REGISTER for a known AoR gets 200 without rejoining; the stored contact is
            // refreshed.
            if (attachedObject != null) {
                this.proxy.registrationDatabase.add(new Registration(
                        registrationAor, contact, request.getReceivedOnPort()),
                        registrationAor);
                responseStatus = 200;
                this.proxy.logInfo("OutboundProxy.doRegister( ): "
                        + "The user has already registered previously.");
            } else {
                // Store the local registration in the registration database

                this.proxy.logInfo("Joining the overlay, user: "
                        + registrationAor + ", IP: "
                        + ourPublicIp.toStringWithoutTransport());
                boolean joined = true;
                // In bootstrap mode no join happens and joined stays true, so the registration is
                // always stored.
                if (!this.proxy.configData.getBooleanProperty("bootstrapMode")) {
                    joined = this.proxy.joinOverlay(registrationAor,
                            ourPublicIp);
                } else {
                    // Bootstrap mode: the bootstrap node can act as a registrar
                    this.proxy.logger.debug("The bootstrap peer received"
                            + "a SIP REGISTER request. Publishing the user's contact information.");
                    this.proxy.p2pEngine.getDht()
                            .registerUser(ourPublicIp, registrationAor);
                }

                if (joined) {
                    this.proxy.registrationDatabase.add(new Registration(
                            registrationAor, contact, request.getReceivedOnPort()),
                            registrationAor);
                    responseStatus = 200;
                    this.proxy.state = OutboundProxy.STATE_RUNNING;
                    // A new listener worker is started on every first-time registration of an AoR.
                    new InputListenerWorker(this.proxy).start();
                } else {
                    this.proxy.logWarning("OutboundProxy.doRegister( ): "
                            + "Could not join the P2PSIP overlay.");
                    responseStatus = 500;
                }
            }
        }

        try {
            this.proxy.logInfo("Sending a SIP " + responseStatus
                    + " response to REGISTER.");
            SipResponse response = request.createResponse(responseStatus);

            /*
             * Add the "Service-Route" header, which informs the client of the
             * address of this registrar.
             */

            int sipPort = this.proxy.configData
                    .getIntProperty("sipServerPortLocal");

            String sipIp = SipHeaderManipUtils.getLocalIP(0, this.proxy.configData);
            this.proxy.logger.debug("UAS.doRegister( ): Registrar IP address and port: " + sipIp + ":" + sipPort);
                      
            // The route uses the local-side SIP address and port with lr, so the client sends
            // later requests through this proxy's local interface.
            response.setHeader(new ExtensionHeader("Service-Route",
                    "<sip:" + sipIp + ":" + sipPort + ";lr>"));

            response.send();

            // Invalidate the session created for the REGISTER transaction.
            SipSession session = request.getSession();
            if (session != null) {
                this.proxy
                        .logger
                        .debug("UAS.doRegister( ): Invalidating the session "
                                + "that was created for a REGISTER transaction.");
                session.invalidate();
            }
        } catch (SipException e) {
            this.handleException(e);
        }
    }  // handleRegister( )
    
    /**
     * Handles the incoming REGISTER request.
     * 
     * @param request The REGISTER request.
     */
    private void handleRegisterRequest(SipRequest request) {
        // 1. Extract the value of the Expires header.
        ExtensionHeader expires = (ExtensionHeader) request
                .getHeader("Expires");
        // With no Expires header, 3600 is used, so the request is treated as a registration and
        // never as a deregistration.
        int expiresVal = 3600; // default
        if (expires == null) {
            this.proxy.logger.error("UAS.handleRegister: "
                    + "No Expires header included in the REGISTER request!");
        } else {
            try {
                // Surrounding whitespace is allowed, but a non-integer value, including an empty
                // one, is rejected with 400; negative values pass through as a registration.
                expiresVal = Integer.parseInt(expires.getValue().trim());
            } catch (NumberFormatException e) {
                this.proxy.logger.error("UAS.handleRegister: "
                        + "Invalid Expires header field value in the REGISTER request.");
                this.trySendResponse(request, 400);
                return;
            }
            this.proxy.logger
                    .debug("UAS.handleRegister( ): Expires header field "
                            + "value of the REGISTER request: " + expiresVal);
        }
        // 2. Check if the indicated expiration time is zero (deregistration) or
        // not (new registration).
        if (expiresVal == 0) {
            this.handleDeregister(request);
        } else {
            // 3. We have received a registration request.
            this.handleRegister(request, expiresVal);
        }
    }

    /**
     * Handles an incoming OPTIONS request by sending a SIP 200 OK response.
     * 
     * @param request The OPTIONS request.
     */
    private void handleOptions(SipRequest request) {
        this.proxy.logInfo("Received a SIP OPTIONS request. A 200 OK will be"
                + " sent.");
        try {
            this.sendResponse(request, 200);
            
            // Invalidate the session created for the OPTIONS transaction.
            SipSession session = request.getSession();
            if (session != null) {
                this.proxy
                        .logger
                        .debug("UAS.doRegister( ): Invalidating "
                                + "the session that was created for an OPTIONS transaction.");
                session.invalidate();
            } else {
                this.proxy
                .logger.debug("UAS.doRegister( ): Cannot invalidate the session "
                        + "since it is NULL.");
            }
        } catch (SipException e) {
            this.handleException(e);
        }
    }

    /**
     * Forwards those locally received SIP request messages which are neither
     * REGISTER nor OPTIONS.
     * 
     * @param request The SIP request.
     */
    public void handleLocalRequest(SipRequest request) {
        // Check the body of the request.
        SipHeaderManipUtils.checkBody(request);

        // Check the Max-Forwards header.
        SipHeaderManipUtils.checkMaxForwards(request);

        Address from = ((FromHeader) request.getHeader("From")).getAddress();
        String senderAor = from.getURIWithoutParams();
        this.proxy.logInfo("Received a SIP " + request.getMethod()
                + " request from " + senderAor);
        
        // With Pidgin workarounds enabled, a SUBSCRIBE is simply accepted.
        if ("SUBSCRIBE".equals(request.getMethod()) && 
                this.proxy.configData.getBooleanProperty("usePidginHacks")) {
            try {
                this.sendResponse(request, 200);
            } catch (SipException e) {
                this.handleException(e);
            }
            return;
        }

        // If the request is INVITE, a 100 Trying is sent first.
        if ("INVITE".equals(request.getMethod())) {

            try {
                // The 100 Trying is sent before the registration check, so an INVITE from an
                // unregistered sender gets a 100 followed by a 403.
                this.sendResponse(request, 100);
            } catch (SipException e) {
                this.handleException(e);
            }
        }

        Registration attachedObject = this.proxy.registrationDatabase
                .get(senderAor);

        if (attachedObject != null) {
            this.proxy.logger.debug("UAS.handleIncomingRequestFromLocalSide( ):"
                    + " The sender's registration record was found.");
        } else {
            this.proxy.logWarning("UAS.handleIncomingRequestFromLocalSide( ):"
                            + " The sender is not registered, so rejecting the "
                            + request.getMethod() + " request.");
            try {
                this.sendResponse(request, 403);
            } catch (SipException e) {
                this.handleException(e);
            }
            return;
        }
        
        // Forward the request according to its Route-set:
        // 1. 0 routes: route according to the Request-URI
        // 2. 1 route: route according to the Request-URI
        // 3. > 1 routes: forward immediately.
        int numOfRoutes = SipHeaderManipUtils.numberOfRoutes(request);
        if (numOfRoutes == 0 || numOfRoutes == 1) {
            this.proxy.logger.debug("UAS.handleIncomingRequestFromLocalSide( ): "
                    + "Number of routes is " + numOfRoutes + ", so "
                    + "routing using Request-URI.");
           
            // Determine where the request will be sent next.
            // If the Request-URI contains an IP address, the request will be
            // sent immmediately.
            URI requestUri = request.getRequestURI();
            if (!SipHeaderManipUtils.uriContainsIPAddress(requestUri) || 
                    this.proxy.configData.getBooleanProperty("red5AsSipClient")) {
                // A lookup is required to resolve the URI. The request is kept
                // in the pending requests table until the lookup callback.
                SipTransactionID transId = new SipTransactionID(request);
                // The request must be stored before the worker starts, because the worker's
                // callback may reach handleRecord with this key at any time.
                pendingRequests.storeRequest(transId.getValue(), request);

                new UriResolverWorker2(this, transId, requestUri).start();
                return;
            } else {
                this.proxy.logger.debug("UAS.handleIncomingRequestFromLocalSide( ): "
                            + "Request-URI contains an IP: "
                            + requestUri.toString());
            }
        }

        // The Request can be forwarded immediately.
        // In some requests, the body must be replaced with a new one, so
        // a new, identical SIP message has to be created.
        SipRequest newRequest = (SipRequest) request.clone();
        // Without the media proxy the SDP step is skipped and the request always goes on; with it,
        // a false result from handleSDPOfferFromLocalSide leads to a 500 below.
        if (this.proxy.useMediaProxy == false || 
                MediaUtils.handleSDPOfferFromLocalSide(request, newRequest, 
                this.proxy.sdpHandler, this.proxy.mediaProxy, 
                this.proxy.p2pEngine, 
                this.proxy.configData) == true) {
            
            // Remove the first Route header that contains the IP of this peer
            SipHeaderManipUtils.removeTopRoute(newRequest);
            
            // Add the local Outbound Proxy address as a Route.
            if(this.proxy.configData.getBooleanProperty("useICE")) { 
                
                // ICE is being used: take the connection of the top Route
                // and add its source address as a Route.
                SipICEConnection topRouteConn = SipHeaderManipUtils.getICEConnectionBasedOnTopRoute(newRequest);
                
                IPEndpoint iceConnIp = topRouteConn.getIPEOfSelectedLocalCandidate();   
                SipHeaderManipUtils.addICERecordRoute(newRequest, iceConnIp);
            } else {
                
                SipHeaderManipUtils.addRecordRoute(
                        newRequest, 
                        1, 
                        this.proxy.configData);
            }
            // Any status other than 200 from sendRequest is passed back to the client as the final
            // response, and the forwarded transaction is invalidated.
            int response = this.proxy.sendRequest(newRequest, getRouteTable());
            if (response != 200) {
                try {
                    this.sendResponse(request, response);
                    SipSession session = newRequest.getSession();
                    if (session != null) {
                        this.proxy
                                .logger
                                .debug("UAS.doIncomingRequestFromLocalSide( ): "
                                        + "Invalidating the session that was created for a "
                                        + newRequest.getMethod()
                                        + " transaction.");
                        session.invalidate();
                    }
                } catch (SipException e) {
                    this.handleException(e);
                }
            } // if(response != 200)
            // A NOTIFY is always forwarded first; its Subscription-State is checked afterwards,
            // even if forwarding failed.
            if (request.getMethod().equals("NOTIFY")) {
                this.handleSubscriptionState(request);
            }
        } else {  // Handling the SDP using the media proxy failed => SIP 500 error.
            try {
                this.sendResponse(request, 500);
                SipSession session = newRequest.getSession();
                if (session != null) {
                    this.proxy
                            .logger
                            .debug("UAS.doIncomingRequestFromLocalSide( ): "
                                    + "Invalidating the session that was created for a "
                                    + newRequest.getMethod()
                                    + " transaction.");
                    session.invalidate();
                }
            } catch (SipException e) {
                this.handleException(e);
            }
        }
    }

    /**
     * Handles the Subscription-State header of the local user. Determines what
     * to do about registration when a SUBSCRIBE dialog is terminating.
     * 
     * @param request The NOTIFY request received from the local user.
     */
    public void handleSubscriptionState(SipRequest request) {
        ExtensionHeader subscriptionState = (ExtensionHeader) request
                .getHeader("Subscription-State");
        if (subscriptionState != null) {
            String state = subscriptionState.getValue();

            // Only the "terminated" state is of interest here.
            if (state.indexOf("Terminated") >= 0
                    || state.indexOf("terminated") >= 0) {
                this.proxy
                        .logInfo("The local user's Subscription-State has become "
                                + "'Terminated'");

                // A "probation" reason marks the local user as offline.
                if (state.indexOf("Probation") >= 0
                        || state.indexOf("probation") >= 0) {
                    this.proxy
                            .logInfo("Reason for terminating is "
                                    + "probation. Considering that the local user "
                                    + "goes offline.");
                    // Once set, this flag makes handlePublicRequest answer later public SUBSCRIBEs
                    // with 480; nothing in this class clears it.
                    this.proxy.localUserOffline = true;
                } else {
                    this.proxy.logInfo("UAS.doIncomingRequestFromLocalSide( ):"
                            + " reason for terminating is not 'probation'.");
                }
            }
        }
    }

    /**
     * The callback method for receiving SIP requests. Directs the request to
     * the corresponding methods on the basis on the SIP method, source (local
     * or public), etc.
     * 
     * @param request The received SIP request.
     */
    public void dispatchRequest(SipRequest request) {      
     
        if ("REGISTER".equals(request.getMethod())) {
            handleRegisterRequest(request);            
        } else if ("OPTIONS".equals(request.getMethod())) {
            handleOptions(request);
        } else {
            
            if (this.proxy.joined == false) {
                // The Outbound Proxy has not been yet attached to the P2P
                // overlay, so the request waits until the join is ready.
                try {
                    this.proxy.logInfo("Join not ready yet. Waiting before "
                            + "processing the " + request.getMethod()
                            + " request.");
                    // The wait has no timeout and no condition loop: it ends only on a notify of
                    // proxy.lock, on interrupt, or on a spurious wakeup, after which the request
                    // is handled whether or not the join has finished.
                    synchronized (this.proxy.lock) {
                        if (this.proxy.joined == false) {
                            this.proxy.lock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
            
            // This method blocks its calling thread while waiting for the join, so other
            // non-REGISTER requests on the same thread queue behind it.
            this.handleLocalRequest(request);

        }
    } // dispatchRequest
    
    /**
     * Handles a SIP request received from the public side and forwards it to
     * the registered local user.
     * 
     * @param request The received SIP request.
     */
    public void handlePublicRequest(SipRequest request) {      
        // Clone the original request. The Route nodes are going to be manipulated,
        // but the original request header is needed for sending a SIP response
        // message in case of e.g. some error.
        SipRequest newRequest = (SipRequest) request.clone();

        Address toAddress = ((ToHeader) request.getHeader("To")).getAddress();
        String remoteAor = toAddress.getURIWithoutParams();
        Registration attachedObject = this.proxy.registrationDatabase
                .get(remoteAor);
        
        this.proxy.logInfo("Received an incoming " + request.getMethod()
                + " request from the public side.");

        if (attachedObject == null) {
            this.proxy
                    .logWarning("UAS.doIncomingRequestPublicSide( ):"
                            + " The destination UA (" + remoteAor
                            + ") is not registered");
            try {
                // No response is sent to a SUBSCRIBE here.
                if (!request.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
                    this.sendResponse(request, 404);
                }
            } catch (SipException e) {
                this.handleException(e);
            }
            return;
        } else if (this.proxy.localUserOffline == true && 
                request.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
            // Send a SIP 480 Temporarily Unavailable. 
            this.proxy.logWarning("UAS.doIncomingRequestPublicSide( ): "
                            + "Another user is trying to subscribe to "
                            + "the presence status of the local user although"
                            + " the local user has terminated the subscription.");
            try {
                // After the 480, processing stops, so the SUBSCRIBE is not forwarded to the
                // local user.
                this.sendResponse(request, 480);
            } catch (SipException e) {
                this.handleException(e);
            }
            return;
        }

        // If the request is an INVITE, the SDP has to be extracted from the 
        // body and incoming RTP packets must be tapped.
        if(request.getMethod().equalsIgnoreCase("INVITE") &&
                this.proxy.useMediaProxy &&
            MediaUtils.handleSDPOfferFromPublicSide(request, newRequest, 
                this.proxy.sdpHandler, this.proxy.mediaProxy, 
                this.proxy.p2pEngine, this.proxy.configData) == false) {
            // Handling the SDP using the media proxy failed 
            // => SIP 500 error.
            try {
                this.sendResponse(request, 500);
                SipSession session = newRequest.getSession();
                if (session != null) {
                    this.proxy.logger.debug("UAS.doIncomingRequestFromLocalSide( ): "
                                            + "Invalidating the session that was created for a "
                                            + newRequest.getMethod()
                                            + " transaction.");
                    session.invalidate();
                }
            } catch (SipException e) {
                this.handleException(e);
            }
            return;
        }

        // Set the SIP transport to "P2P" to make clear the
        // request was received from the public side.
        newRequest.getRequestURI().removeParameter("p2p");
        newRequest.setIsP2P(true);

        IPEndpoint contact = attachedObject.getAddress();
        // A bracketed address keeps IPv6 literals valid inside the Request-URI host, for example
        // [::1]:5060.
        HostPort destinationIp = new HostPort(contact.getFormattedIpAddress(),
                contact.getPort());

        newRequest.getRequestURI().setHostPort(destinationIp);
        
        // Remove the Route header containing this peer's IP.
        SipHeaderManipUtils.removeTopRoute(newRequest);
        
        // Add the public-side route of this peer.
        SipHeaderManipUtils.addRecordRoute(newRequest, 
                0, 
                this.proxy.configData);     
        // Any non-200 result is reported as 500 here, unlike the local path, which passes the
        // actual status back.
        int response = this.proxy.sendRequest(newRequest, this.getRouteTable());
        if (response != 200) {
            try {
                this.sendResponse(request, 500);
                SipSession session = newRequest.getSession();
                if (session != null) {
                    this.proxy
                            .logger
                            .debug("UAS.doIncomingRequestPublicSide( ): "
                                    + "Invalidating the session that was created for a "
                                    + newRequest.getMethod()
                                    + " transaction.");
                    session.invalidate();
                }
            } catch (SipException e) {
                this.handleException(e);
            }
        }
 
    } // handlePublicRequest
    
    /**
     * The callback method for receiving SIP requests. Directs the request to
     * the corresponding methods on the basis on the SIP method, source (local
     * or public), etc.
     * 
     * @param request The received SIP request.
     */
    @Override
    public void doRequest(SipRequest request) {
        this.proxy.logger.enter("OutboundProxy.UAS.doRequest( )");
        
        // Side 0 is the local side, handled by dispatchRequest; every other value is treated as
        // public. getRouteTable returns the local UAC only for side 1.
        if(this.getCoreType() == 0) {
            this.dispatchRequest(request);
        } else {
            this.handlePublicRequest(request);
        }
        
        this.proxy.logger.exit("OutboundProxy.UAS.doRequest( ): " + request.toShortString());
    }

    /**
     * Forwards a SIP request to the UAC interface.
     * 
     * @param request The SipRequest that will be forwarded.
     * @param uac The UAC instance to be used.
     * @param nextHopIp IP address of the next hop node.
     * @param port Port of the next hop node.
     * 
     * @return The status code of the operation.
     */
    public int forwardRequest(SipRequest request, UacHandler2 uac,
                String nextHopIp, int port) {
        try {
            this.proxy.logInfo("Forwarding " + request.toShortString());

            SipRequest createdRequest = SipSession.createSessionForForwardedRequest(uac,
                    request);
            // A null from dispatch is counted as success, so callers answer with nothing and let
            // the transaction continue.
            if (createdRequest == null) {
                // Nothing to send; treated as success.
                this.proxy
                        .logger
                        .warning("OutboundProxy.UAS.forwardSIPRequest( ): WARNING: The request is NULL!");
                return 200;
            } else {
                createdRequest.send(nextHopIp, port);
            }
        } catch (SipException e) {
            this.handleException(e);
            return 500;
        } catch (Exception e) {
            this.proxy
                    .logWarning("OutboundProxy.UAS.forwardSIPRequest( ): WARNING: An exception was caught: "
                            + e.toString());
            e.printStackTrace();
            return 500;
        }
        // The value 200 stands for "handed off," not for the final SIP status, which arrives later
        // as a response.
        return 200;
    }

    /**
     * Handles an unsuccessful lookup.
     * 
     * @param lookupResult The result of the lookup operation.
     * @param request The SIP request that was to be forwarded.
     */
    private void handleUnsuccessfulLookup(LookupResult lookupResult,
            SipRequest request) {

        // This request cannot be forwarded as there is no
        // appropriate route, so an error response is sent.

        int resultType = lookupResult.getStatus();

        this.proxy.logger
                .debug("OutboundProxy.UAS.handleUnsuccessfulLookup( ): The lookup failed.");
        int errorResponseCode = 404;
        // SUBSCRIBE always gets 480 whatever the lookup type; other methods get 404 only for types
        // 11 and 21, and 500 otherwise.
        if (request.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
            errorResponseCode = 480; // Temporarily unavailable
        } else {
            switch (resultType) {
                case 11:
                case 21:
                    errorResponseCode = 404;
                    break;
                default:
                    errorResponseCode = 500;
                    break;
            }
        }
        try {
            this.sendResponse(request, errorResponseCode);
        } catch (SipException e) {
            this.handleException(e);
        }
        return;
    }

    @Override
    public void receiveCallback(String message) {
        // Do nothing
    }

    /**
     * Handles a callback caused by a lookup result. This method is meant to
     * handle the results only in case of a local UAS.
     * 
     * @param lookupResult The result of the lookup operation.
     */
    @Override
    public void receiveCallback(LookupResult lookupResult) {

        // 1. Extract the IP address and port from the result and find the
        // SipRequest that corresponds with the lookup.
        if (this.getCoreType() != 0) {
            throw new RuntimeException("ERROR: A non-local-side UAS received "
                    + "a callback!");
        }

        String tag = lookupResult.getLookupID();
        if (tag == null) {
            throw new NullPointerException(
                    "OutboundProxy.UAS.receiveCallback( ): "
                            + "result.getLookupID( ) returned NULL!");
        }

        this.proxy.logger
                .enter("OutboundProxy.UAS.receiveCallback(LookupResult): "
                        + "A callback was received. Lookup result: "
                        + lookupResult.toString());

        // The key is the TransactionId value stored by handleLocalRequest before the resolver
        // worker started; a missing entry means a duplicate or stale callback, and it is reported
        // by throwing rather than by a SIP response.
        SipRequest request = pendingRequests.getRequest(tag);
        IPEndpoint remoteIp = lookupResult.getIpEndpoint();

        if (request == null) {
            this.proxy.logger.debug("Contents of pendingRequests table: " + pendingRequests.toString());
            throw new NullPointerException(
                    "OutboundProxy.UAS.receiveCallback( ): "
                            + "No SIP request with key '" + lookupResult.getLookupID()
                            + "' was present in the pending " + "requests table! "
                            + "Size of the table: " + pendingRequests.size());
        }
        URI uri = request.getRequestURI();
        this.proxy.logger
                .debug("OutboundProxy.receiveCallback(LookupResult): "
                        + "The lookup was sent to resolve URI '"
                        + uri.toString() + "'.");

        // The lookup was unsuccessful => return a SIP error.
        if (!lookupResult.isSuccessful()) {
            // An unreliable result ends the transaction here: the error response is sent first,
            // while the request is still in the table, and only then is the entry removed so no
            // later callback can find it.
            this.handleUnsuccessfulLookup(lookupResult, request);
            pendingRequests.removeRequest(lookupResult.getLookupID());
            return;
        }

        String lookupID = lookupResult.getLookupID();

        // The lookup was successful => forward the request.
        
        // ICE: obtain a connection to the resolved peer.
        IPEndpoint iceConnIp = null;
        if (this.proxy.configData.getBooleanProperty("useICE") == true) {
            this.proxy.logger
                    .debug("OutboundProxy.UAS.receiveCallback( ): ICE is being used.");

            // A null endpoint means either a failure that was already answered, or an AppAttach
            // still in progress whose completion arrives in receiveAppAttachCallback; in both
            // cases the pending entry must not be removed here, so this method returns before the
            // removal below.
            iceConnIp = this.establishICEConnection(lookupResult, request,
                    remoteIp);
            if(iceConnIp == null) {
                // Failed to obtain a SPP connection.
                return;
            }
        }

        // The removal must come after forwarding is handed off, because receiveAppAttachCallback
        // looks up the same tag in the same table.
        this.handleSuccessfulLookup(lookupResult, remoteIp, request, iceConnIp);

        // Remove the lookup from the table.
        pendingRequests.removeRequest(lookupResult.getLookupID());

        this.proxy.logger
                .exit("OutboundProxy.UAS.receiveCallback( ): size of pending requests table: "
                        + pendingRequests.size());
    } // receiveCallback(LookupResult)
    
    /**
     * Initiates an ICE connection to a remote UA that resides behind a NAT.
     * @param lookupResult The lookup result.
     * @param request The SIP request to be forwarded.
     * @param remoteIp Network address of the destination UA behind NAT.
     */
    public IPEndpoint establishICEConnection(LookupResult lookupResult, SipRequest request, 
            IPEndpoint remoteIp) {
        
        this.proxy.logger
                .enter("OutboundProxy.establishICEConnection( )");

        String lookupID = lookupResult.getLookupID();

        // The header carries the remote peer's PeerID; without it no connection can be looked up
        // or attached, so this is treated as fatal rather than answered with a SIP error.
        if(lookupResult.getFetchedPeerID() == null) {
            // Fatal error
           throw new NullPointerException("OutboundProxy.establishICEConnection( ): " +
                   "Peer-ID in the LookupResult is null!");
        }
        PeerID remotePeerId = new PeerID(lookupResult.getFetchedPeerID());
        if (SipIPConnection.connectionExists(remotePeerId) == false) {

            this.proxy.logger
                    .debug("OutboundProxy.establishICEConnection( ): "
                            + "Using an AppAttach to establish a "
                            + "connection for SIP.");

            /* Setup an ICE connection to the remote peer and use that for messaging. */
            if (this.setupSipICEConnection(remotePeerId, lookupID) == false) {
                // Failed to obtain a SPP connection, so an error
                // response will be sent to the caller.
                try {
                    // The entry is removed only when the 500 was sent; if sending fails, the
                    // pending request stays in the table.
                    this.sendResponse(request, 500);
                    // No need to keep the lookup ID in the hashtable any
                    // longer.
                    pendingRequests.removeRequest(lookupResult.getLookupID());
                } catch (SipException e1) {
                    this.handleException(e1);
                }
                return null;
            }
            /* Nothing to return here. IP address will be set after the connection
             * establishment.
             */
            return null;
        }      
        
        if (this.proxy.logger.checkLevel() >= 5) {
            this.proxy.logger
                    .debug("OutboundProxy.establishICEConnection( ): We already have a SipIPConnection "
                            + "with this peer: " + remotePeerId.toHexString());
        }
        SipICEConnection iceConn = SipIPConnection.getConnection(remotePeerId);
        String destIp;
        int port;
        try {
            // The ICE connection was already established in the past
            destIp = iceConn.getRemoteAddress();
            port = iceConn.getRemotePort();
        } catch (SipException e) {
            this.proxy.logger
                    .error("OutboundProxy.establishICEConnection( ): An exception was caught: "
                            + e.toString());
            try {
                this.sendResponse(request, 500);
                pendingRequests.removeRequest(lookupResult.getLookupID());
            } catch (SipException e1) {
                this.proxy.logger
                        .error("OutboundProxy.establishICEConnection( ): An exception was caught: "
                                + e1.toString());
            }
            return null;
        }
        
        // Update the IP end point
        remoteIp.setIpAddress(destIp);
        remoteIp.setPort(port);

        remoteIp.setTransport(iceConn.getTransport());

        return iceConn.getIPEOfSelectedLocalCandidate();
    }
    
    /**
     * Sets up a new SIP-dedicated SPP connection via AppAttach.
     * 
     * @param remotePeerId The PeerID of the remote node.
     * @param lookupID The lookup ID to be used for identifying a lookup instance.
     */
    private boolean setupSipICEConnection(PeerID remotePeerId, String lookupID) {
        this.proxy.logger
                .enter("OutboundProxy.setupSipICEConnection( )");

        try {          
            this.proxy.p2pEngine.getDht()
                    .setupAppConnection(remotePeerId, this.proxy, lookupID);
        } catch (IOException e) {
            this.proxy.logger.error("OutboundProxy.setupSipICEConnection( ): "
                    + "An exception was caught: " + e.toString());
            e.printStackTrace();
            return false;
        }

        this.proxy.logger
                .exit("OutboundProxy.setupSipICEConnection( )");
        return true;
    }
    
    /**
     * The handler method for AppAttach callback.
     * 
     * @param attachStatus Status of the AppAttach operation; 0 means success.
     * @param connection The connection corresponding to the AppAttach object.
     * @param requestId The id of the associated request.
     */
    public void receiveAppAttachCallback(int attachStatus,
            SipICEConnection connection, String requestId) {
        this.proxy.logger.enter("OutboundProxy.receiveCallback(int, SipICEConnection, String)");
        
        SipRequest request = pendingRequests.getRequest(requestId);

        if (request == null) {
            if (this.proxy.logger.checkLevel() >= 5) {
                this.proxy.logger
                        .debug("OutboundProxy.receiveCallback(AppAttach): "
                                + "Contents of the pendingRequests table: "
                                + pendingRequests.toString());
            }
            throw new NullPointerException(
                    "OutboundProxy.UAS.receiveCallback(AppAttach): "
                            + "No SIP request with key '" + requestId
                            + "' was present in the pending " + "requests table! "
                            + "Size of the table: " + pendingRequests.size());
        }
       
        URI uri = request.getRequestURI();
        this.proxy.logger
                .debug("OutboundProxy.receiveCallback(AppAttach): "
                        + "The AppAttach procedure was " + "initiated to send a "
                        + request.getMethod() + " request to '"
                        + uri.toString() + "'.");

        if (attachStatus == 0) {
            // The AppAttach was successful => forward the request.
            // 1. Store the connection in SipIPConnection.
            connection.setCore(this.proxy.publicUas);
            IPEndpoint remoteIp;
            String destIp;
            int port;
            try {
                destIp = connection.getRemoteAddress();
                port = connection.getRemotePort();
            } catch (SipException e) {
                this.proxy.logger
                        .error("OutboundProxy.UAS.receiveCallback( ): "
                                + "A SipException was caught: " + e.toString());               
                // The entry is removed here because this early return skips the removal at the end
                // of the method.
                pendingRequests.removeRequest(requestId);
                try {
                    int errorResponseCode = 500; // default
                    if (request.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
                        errorResponseCode = 480; // Temporarily unavailable
                    }
                    this.sendResponse(request, errorResponseCode);
                } catch (SipException e1) {
                    this.handleException(e1);
                }
                return;
            }
            remoteIp = new IPEndpoint(destIp, port,
                    "udp");                   
            // Registering the connection lets a later lookup for the same peer find it through
            // hasConnection and skip the AppAttach step.
            SipIPConnection.addConnection(connection, destIp, port, "udp");
            // The lookup result is null on this path, so with useHIP enabled
            // handleSuccessfulLookup would need its HIP address; only the non-HIP branch uses
            // remoteIp alone.
            this.handleSuccessfulLookup(null, remoteIp, request,
                    connection.getIPEOfSelectedLocalCandidate());
        } else {
            try {
                int errorResponseCode = 500; // default
                if (request.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
                    errorResponseCode = 480; // Temporarily unavailable
                }
                this.proxy.logger
                        .warning("OutboundProxy.receiveCallback(AppAttach): "
                                + "The AppAttach request failed. Sending a SIP "
                                + errorResponseCode + " (" + request.getMethod()
                                + ") response.");
                this.sendResponse(request, errorResponseCode);
            } catch (SipException e) {
                this.handleException(e);
            }
            try {
                connection.terminate();
            } catch (SipException e) {
                this.proxy.logger
                        .warning("OutboundProxy.receiveCallback( ): "
                                + "A SipException was caught while closing a SipICEConnection( ): "
                                + e.toString());
            }
        }
        // Every path that reaches this point removes the entry exactly once; the success path
        // relies on it after handing the request to the forwarder.
        pendingRequests.removeRequest(requestId);
        this.proxy.logger.exit("OutboundProxy.receiveCallback(int, SipICEConnection, String)");

    } // receiveCallback(int, SipICEConnection)

    /**
     * Handles a successful lookup operation.
     * 
     * @param lookupResult The result of the lookup operation.
     * @param remoteIp The remote IP address and port.
     * @param request The locally received SIP request which will be forwarded.
     * @param iceClientIp Public IP address of the source, if ICE is
     *            being used.
     */
    private void handleSuccessfulLookup(LookupResult lookupResult,
            IPEndpoint remoteIp, SipRequest request, IPEndpoint iceClientIp) {

        this.proxy.logger
                .debug("OutboundProxy.UAS.handleSuccessfulLookup( ): The lookup was successful.");

        // A clone of the SipRequest is created for forwarding, so that the
        // original could be used for sending a response, if needed.
        SipRequest newRequest = (SipRequest) request.clone();
        
        // If the request is an INVITE, the SDP has to be extracted from
        // the body and incoming RTP packets must be tapped.
        if(this.proxy.useMediaProxy &&
                MediaUtils.handleSDPOfferFromLocalSide(request, newRequest, 
                        this.proxy.sdpHandler, this.proxy.mediaProxy, 
                        this.proxy.p2pEngine, this.proxy.configData) == false) {
            // Handling the SDP using the media proxy failed => SIP 500 error.
            try {
                // The response goes out on the original request; the clone's session is
                // invalidated only if one was created.
                this.sendResponse(request, 500);
                SipSession session = newRequest.getSession();
                if (session != null) {
                    this.proxy
                            .logger
                            .debug("UAS.handleSuccessfulLookup( ): "
                                    + "Invalidating the session that was created for a "
                                    + newRequest.getMethod()
                                    + " transaction.");
                    session.invalidate();
                }
            } catch (SipException e1) {
                this.handleException(e1);
            }
            return;
        }
        
        // Remove the top route header that contained this
        // peer's local IP address.
        SipHeaderManipUtils.removeTopRoute(newRequest);
        
        // Without ICE, the local or public route of this peer is added; with ICE, the source
        // address of the ICE connection becomes the Route, so responses come back over that
        // connection.
        if (iceClientIp == null) {
            this.proxy.logger
                    .debug("OutboundProxy.UAS.handleSuccessfulLookup( ): "
                            + "Adding a regular Record-Route");

            SipHeaderManipUtils.addRecordRoute(newRequest, 
                    1, 
                    this.proxy.configData);
            
        } else {
            this.proxy.logger
                    .debug("OutboundProxy.UAS.handleSuccessfulLookup( ): "
                            + "Adding an ICE Record-Route");
            SipHeaderManipUtils
                    .addICERecordRoute(newRequest, iceClientIp);
        }
        
        // With HIP, the next hop is the remote HIT; otherwise the remote IP.
        String nextHopIp;
        if (this.proxy.configData.getBooleanProperty("useHIP")) {
            try {
                // getHipAddress supplies the raw bytes of the remote HIT; a 16-byte value gives an
                // Inet6Address, and the HIP resolver entry then maps that HIT to the real remote
                // endpoint.
                Inet6Address remoteHit = (Inet6Address) InetAddress
                        .getByAddress(lookupResult.getHit());
                nextHopIp = remoteHit.getHostAddress();

                // Create a HIP resolver entry for the request to be sent.
                Hit hit = new Hit(
                        remoteHit);
                this.proxy.logger.debug("OutboundProxy.UAS.handleSuccessfulLookup( ): "
                        + "Setting a HIP resolver entry: " + hit.toString() + " -> "
                        + remoteIp.toStringWithoutTransport());

                Hip.getInstance().setResolverEntry(hit, remoteIp);
            } catch (UnknownHostException e) {
                // An unknown host is turned into an unchecked exception, so it propagates to the
                // lookup callback instead of producing a SIP response.
                throw new IllegalArgumentException(
                        "OutboundProxy.UAS.handleSuccessfulLookup( ): "
                                + "Unknown host exception was caught!");
            }
        } else {
            nextHopIp = remoteIp.getIpAddress();
        }
        
        // The request is forwarded in a separate worker thread.
        new SipForwarderWorker2(this, request, newRequest, this.getRouteTable(), 
                nextHopIp, remoteIp.getPort()).start();        
    }
    
    /**
     * Handles an AppAttach SPP connection.
     * 
     * @param connection The SipICEConnection that was just established.
     */
    public void incomingAppAttach(SipICEConnection connection) {
        this.proxy.logger
                .enter("OutboundProxy.UAS.incomingAppAttach( )");

        String destIp;
        int port;
        try {
            destIp = connection.getRemoteAddress();
            port = connection.getRemotePort();
        } catch (SipException e) {
            this.proxy.logger
                    .error("AppAttachConnCheckWorker.run( ): Failed to read the remote "
                            + "transport address: " + e.toString());
            return;
        }

        // Incoming connections are answered by this UAS, unlike locally initiated AppAttach
        // connections, whose listener is the public UAS.
        connection.setCore(this);
        // The connection's own label is used as the transport here, while the locally initiated
        // path registers it as "udp".
        SipIPConnection.addConnection(connection, destIp, port,
                connection.getTransport());

        this.proxy.logger
                .exit("OutboundProxy.UAS.incomingAppAttach( )");
    } 
    
}
