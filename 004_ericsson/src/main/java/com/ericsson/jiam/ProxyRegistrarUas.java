/*
 * Serves SIP requests for a registrar proxy, acting on the local side when getCoreType returns 0
 * and on the public side for any other type. Local REGISTER and OPTIONS requests are answered
 * directly, and REGISTER adds, refreshes or removes entries in the registrar's state map, which is
 * keyed by the AoR string without URI parameters. Other local requests are relayed only when the
 * sender is registered. Relaying clones the request, pops the top Route, adds a Record-Route and
 * hands the copy to the UAC chosen by selectTarget, either through registrar.sendRequest or on a
 * SipForwarderWorker thread. Failed sends are answered on the original request, and SipExceptions
 * go to the inherited handleException.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.ExtensionHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.p2psip.util.IPEndpoint;

/**
 * Every side-dependent choice below reads getCoreType, so the core type reported by the base class
 * fixes how an instance behaves.
 */
class ProxyRegistrarUas
extends ProxyUas
{
  /**
   * The owning registrar, which is also passed to the base class. Its config, state map, log and
   * counters are the same objects every other user of that registrar sees, so updates made here
   * are visible to them.
   */
  final ProxyRegistrar registrar;

  protected ProxyRegistrarUas(
              ProxyRegistrar registrar,
              SipExceptionHandler stack,
              int port)
    throws SipException
  {
    super(registrar, stack, port);
    this.registrar = registrar;
  }

  /**
   * Picks the UAC that relayed requests go out through: core type 1 yields unregisterHandler and
   * any other type yields registerHandler. Both relay paths and receiveCallback call this, so
   * changing the mapping redirects all forwarding.
   */
  public ProxyUac selectTarget()
  {
    if (getCoreType() == 1) {
      return registrar.unregisterHandler;
    }
    else {
      return registrar.registerHandler;
    }
  }

  /**
   * A UAS expects only requests here; a response is reported on stderr and then dropped without
   * being forwarded.
   */
  @Override
  public void doResponse(SipResponse response)
  {
    System.err.println(
                 "OutboundProxy.UAS.doResponse( ): " +
                 "ERROR: UAS received a SIP response!");
  }

  /**
   * Builds the reply for the given status code from the request, sends it, and then logs the user
   * part of the From URI. A SipException from creating or sending the reply propagates before
   * anything is logged.
   */
  public void sendResponse(SipRequest request, int code)
                  throws SipException
  {
    SipResponse response = request.createResponse(code);
    response.send();
    Address userAddr =
      ((FromHeader)request.getHeader("From")).getAddress();
    registrar.logDetail(
                    "Sending a SIP " + code + " response to " +
                    userAddr.getURI().getUserInfo().getUser());
  }

  /**
   * Relays a response coming back from downstream. The topmost Via is removed first so the
   * response travels to the hop named in the next Via, as SIP proxies do. Status, reason and the
   * original request's method are logged after sending.
   */
  public void forwardResponse(SipResponse response)
                  throws SipException
  {
    SipHeaderManipUtils.removeTopVia(response);
    response.send();
    registrar.logDetail(
                    "Forwarding a SIP " + response.getStatusCode() + " " +
                    response.getReasonPhrase() + " (" +
                    response.getRequest().getMethod() +
                    ") response.");
  }

  /**
   * Wrapper around sendResponse for callers that cannot throw. A SipException is only logged, so
   * the request may go unanswered.
   */
  private void trySendResponse(SipRequest request, int responseCode)
  {
    try {
      sendResponse(request, responseCode);
    }
    catch (SipException ie) {
      registrar.logInfo(
                          "UAS.sendErrorResponse( ): " +
                          "An exception was caught: " + ie.toString());
    }
  }

  /**
   * Handles a REGISTER whose expiry is 0. If the Request-URI host does not match the p2pOverlay
   * property, ignoring case, the reply is 404 and the state map is left untouched; for example,
   * host overlay1 against a configured OVERLAY1 passes.
   */
  public void doDeregister(SipRequest request)
  {
    String localOverlay = request.getRequestURI().getHostPort().getHost();
    int responseCode = -1;  // Initialized to avoid compiler warnings.
    String sipServerOverlay =
      registrar.config.getProperty("p2pOverlay");
    // A missing p2pOverlay property makes equalsIgnoreCase return false, so every request then
    // gets 404.
    if (!(localOverlay.equalsIgnoreCase(sipServerOverlay))) {
      registrar.logInfo(
                         "ProxyRegistrar.doDeregister( ): " +
                         "WARNING: registration domain ('" +
                         localOverlay + "') does not " +
                         "equal the configured overlay identifier ('" +
                         sipServerOverlay + "')");
      responseCode = 404;
      trySendResponse(request, responseCode);
    }
    else {
      FromHeader fromHeader = (FromHeader)request.getHeader("From");
      Address fromNameAddr = fromHeader.getAddress();
      IPEndpoint registrarEp = request.getSourceIP();
      String userAgentIP = "unknown";
      if (registrarEp != null) {
        userAgentIP = registrarEp.toString();
      }
      registrar.logDetail(
                          "A SIP deregistration request was received from " +
                          fromNameAddr.getURI().getUserInfo().getUser());
      // The To AoR without parameters is the state key. It must be built the same way as in
      // doRegister, or removal would miss the entry.
      String aor =
        ((ToHeader)request.getHeader("To")).getAddress().getURIWithoutParams();
      // With red5AsSipClient set, deregistration is acknowledged with 200 without touching the
      // state map, so the entry is kept.
      if (!registrar.config.getBooleanProperty(
                                                 "red5AsSipClient")) {
        // remove reports whether the key was present, so a second deregistration of the same AoR
        // gets 404.
        if (registrar.state.remove(aor)) {
          // AoR found and removed.
          registrar.logDetail(
                                  "AoR " + aor + " was found and removed.");
          responseCode = 200;
        }
        else {
          // AoR was not found.
          registrar.logDetail(
                                  "UAS.doDeregister( ): " +
                                  "The AoR " + aor + " was not found.");
          responseCode = 404;
        }
      }
      else {
        responseCode = 200;
      }
      trySendResponse(request, responseCode);
    }
  }

  /**
   * Adds or refreshes the registration for the To AoR and always sends a reply, even on a domain
   * mismatch. The reply carries a Service-Route header naming this server.
   */
  public void doRegister(SipRequest request, int expires)
  {
    int localPort = 5060, responseCode = -1;
      // 'responseCode' is initialized to prevent
      // the compiler from giving a warning.

    String localOverlay = request.getRequestURI().getHostPort().getHost();
    String sipServerOverlay =
      registrar.config.getProperty("p2pOverlay");
    // On a mismatch the 404 still goes through the common send block below, so it also receives a
    // Service-Route header.
    if (!(localOverlay.equalsIgnoreCase(sipServerOverlay))) {
      registrar.logInfo(
                         "ProxyRegistrar.doRegister( ): " +
                         "WARNING: registration domain ('" +
                         localOverlay + "') does not " +
                         "equal the configured overlay identifier ('" +
                         sipServerOverlay + "')");
      responseCode = 404;
    }
    else {
      FromHeader fromHeader = (FromHeader)request.getHeader("From");
      Address fromNameAddr = fromHeader.getAddress();
     
      IPEndpoint registrarEp = request.getSourceIP();
      
	  String userAgentIP = "unknown";
      if (registrarEp != null) {
        userAgentIP = registrarEp.toString();
      }
      registrar.logDetail(
                          "Received a SIP REGISTER request from " +
                          fromNameAddr.getURI().getUserInfo().getUser() +
                          ", source IP: " + userAgentIP);

      ContactHeader contact =
        (ContactHeader)request.getHeader("Contact");
      int uacPort =
        contact.getContact(0).getAddress().getURI().getHostPort().getPort();
      if (uacPort <= 0) {
    	  uacPort = localPort;  // Default port.
      }
      // The stored endpoint is the packet's source rather than the Contact URI, so the entry
      // records where the REGISTER actually came from.
      IPEndpoint uacEp = registrarEp;  
        
      int expiryTimeFromRegister =
        request.getReceivedOnPort();

      // The key is built exactly as in doDeregister, so a later deregistration finds this entry.
      String aor =
        ((ToHeader)request.getHeader("To")).getAddress().getURIWithoutParams();
      registrar.logDetail( 
                          "Registering AoR: " + aor +
                          ", contact IP: " +
                          uacEp.toStringWithoutTransport());
      // Presence is checked before add, because after add every AoR would look registered. The
      // flag only selects the log line, since both branches answer 200.
      boolean registered = registrar.state.get(aor) != null;
      // A new AoR is added; a known one gets its contact refreshed.
      registrar.state.add(new Registration(aor, uacEp, expiryTimeFromRegister), aor);
      if (registered) {
        responseCode = 200;  // The user has already registered.
        registrar.logDetail(
                                "ProxyRegistrar.doRegister( ): " +
                                "The user has already registered previously.");

      }
      else { // New user.
        // The count is read after the add, so the first registration logs 1.
        registrar.log.logToConsole(
                      "Registered UAs: " + registrar.state.size(),
                      5, "proxy");
        responseCode = 200;

       
      }
    }
   
    try {
      registrar.logDetail(
                          "Sending a SIP " + responseCode +
                          " response to REGISTER.");
      // The reply uses whichever code the branches chose: 200 after a registration or 404 on a
      // domain mismatch.
      SipResponse response = request.createResponse(
                                      responseCode);
      // Include my service route in the response.
      int localSipPort =
        registrar.config.getIntProperty("sipServerPortLocal");
      String localSipIp =
        SipHeaderManipUtils.getLocalIP(0, registrar.config);
      registrar.log.debug(
                      "UAS.doRegister( ): " +
                      "Registrar IP address and port: " +
                      localSipIp + ":" + localSipPort);
      String serviceRouteValue =
        "<sip:" + localSipIp + ":" +
        localSipPort + ";lr>";
      ExtensionHeader serviceRouteHeader =
        new ExtensionHeader("Service-Route", serviceRouteValue);
      response.setHeader(serviceRouteHeader);
      response.send();

      // Invalidate the SIP session created for this transaction.
      SipSession session = request.getSession();
      // Done only after send, once the REGISTER transaction needs nothing more; when there is no
      // session, nothing is released.
      if (session != null) {
        registrar.log.debug(
                        "UAS.doRegister( ): " +
                        "Invalidating the session that was created for " +
                        "a REGISTER transaction.");
        session.invalidate();
      }
    }
    catch (SipException ie) {
      handleException(ie);
    }
  }

  /**
   * Chooses between registration and deregistration from the Expires header. A missing header logs
   * an error and falls back to 3600; a present one is parsed as an int. A value of 0 deregisters
   * and any other value, negative included, registers. A non-numeric value throws
   * NumberFormatException out of this method, and the request goes unanswered.
   */
  private void handleRegister(SipRequest request)
  {
    ExtensionHeader expiresHeader =
      (ExtensionHeader)request.getHeader("Expires");
    int expirationTime = 3600;  // Default value
    if (expiresHeader == null) {
      // No Expires header in the REGISTER.
      registrar.log.error(
                     "UAS.handleRegister: No Expires header " +
                     "included in the REGISTER request!");
    }
    else {
      // Expires header field included in the REGISTER request.
      expirationTime =
        Integer.parseInt(expiresHeader.getValue());
      registrar.log.debug(
                      "UAS.handleRegister( ): " +
                      "Expires header field value of the " +
                      "REGISTER request: " +
                      expirationTime);
    }
    if (expirationTime == 0) {
      // Deregistration
      doDeregister(request);
    }
    else {
      doRegister(request, expirationTime);
    }
  }
  
  
  /**
   * Answers OPTIONS with 200 and a plain-text body of four semicolon-terminated fields: a name
   * from the proxy server, the locator's join delay, the networkSize property and a deregistration
   * delay.
   */
  private void handleOptions(SipRequest request)
  {
    registrar.logDetail(
                    "Received a SIP OPTIONS request. A 200 OK will be sent.");
    try {
      SipResponse response = request.createResponse(200);

      int n = registrar.config.getIntProperty(
                                                 "networkSize");
      int registrationDelay =
        registrar.locator.getJoinDelay();
      // This is joinDelayInterval times networkSize minus the join delay, floored at 0. For
      // example, interval 2, size 10 and join delay 5 give 15, while a join delay of 25 gives -5,
      // which becomes 0.
      int deregistrationDelay =
        registrar.config.getIntProperty("joinDelayInterval") * n -
        registrationDelay;
      if (deregistrationDelay < 0) {
        deregistrationDelay = 0;
      }

      // retryCount indexes the name and is incremented afterwards, so successive OPTIONS requests
      // receive successive names starting from the counter's current value.
      String Name = registrar.proxyServer.getNameAt(registrar.retryCount);
      // With name n1 and the numbers above, the body is n1;5;10;15;.
      String lines = Name + ";" + registrationDelay + ";" + n + ";" + deregistrationDelay + ";";
      registrar.retryCount++;
      registrar.log.logToConsole(
                          "OPTIONS count: " + registrar.retryCount + ", " +
                          "registration delay: " + registrationDelay +
                          " name: " + Name,
                          5, "proxy");

      response.setBody(lines.getBytes());
      ContentTypeHeader contentTypeHeader =
        new ContentTypeHeader("text", "plain");
      response.setHeader(contentTypeHeader);
      // The length is the byte count of the same default-charset encoding used for the body, not
      // the character count.
      ContentLengthHeader contentLengthHeader =
        new ContentLengthHeader(lines.getBytes().length);
      response.setHeader(contentLengthHeader);

      FromHeader fromHeader = (FromHeader)request.getHeader("From");
      Address fromNameAddr = fromHeader.getAddress();
      registrar.logDetail(
                          "Sending a SIP 200 response to " +
                          fromNameAddr.getURI().getUserInfo().getUser());
      response.send();

      // Invalidate the SIP session created for this transaction.
      SipSession session = request.getSession();
      // Unlike doRegister, this path logs when there is no session to invalidate.
      if (session != null) {
        registrar.log.debug(
                        "UAS.doRegister( ): " +
                        "Invalidating the session that was created for " +
                        "an OPTIONS transaction.");
        session.invalidate();
      }
      else {
        registrar.log.debug(
                        "UAS.doRegister( ): " +
                        "Cannot invalidate the session since it is NULL.");
      }
    }
    catch (SipException ie) {
      handleException(ie);
    }
  }

  /**
   * Relays any local request other than REGISTER or OPTIONS. The sender's From AoR must be in the
   * state map, otherwise the reply is 403.
   */
  public void handleIncomingRequestFromLocalSide(SipRequest request)
  {
    SipHeaderManipUtils.checkBody(request);
    SipHeaderManipUtils.checkMaxForwards(request);

    FromHeader fromHeader = (FromHeader)request.getHeader("From");
    Address fromAddr = fromHeader.getAddress();
    String from = fromAddr.getURIWithoutParams();
    registrar.logDetail(
                    "Received a SIP " + request.getMethod() + " request from " +
                    from);

    // An INVITE gets 100 Trying at once and increments the registrar's timeoutCount, which counts
    // INVITEs here. This runs before the sender check, so an unregistered sender still receives
    // 100 before its 403.
    if ("INVITE".equals(request.getMethod())) {
      registrar.timeoutCount++;
      registrar.log.logToConsole(
                        "INVITEs received: " + registrar.timeoutCount,
                        5, "proxy");

      // Send a 100 Trying response.
      try {
        sendResponse(request, 100);
      }
      catch (SipException ie) {
        handleException(ie);
      }
    }

    Registration registration =
      registrar.state.get(from);
    if (registration != null) {
      registrar.log.debug(
                  "UAS.handleIncomingRequestFromLocalSide( ): " +
                  "The sender's registration record was found.");
      // With zero or one Route header, the target is looked up by the To AoR and delivered through
      // receiveCallback. With two or more, the request carries a route set and is relayed through
      // the selected UAC.
      int nRouteHeaders =
        SipHeaderManipUtils.numberOfRoutes(request);
      if (nRouteHeaders == 0 || nRouteHeaders == 1) {
        registrar.log.debug(
                      "UAS.handleIncomingRequestFromLocalSide( ): " +
                      "Number of routes is " + nRouteHeaders + ", so " +
                      "routing using Request-URI.");
        String destAor =
          ((ToHeader)request.getHeader("To")).getAddress().getURIWithoutParams();
        // The sender's record is replaced by the target's, so from here on registration refers to
        // the callee.
        registration =
          registrar.state.get(destAor);
        if (registration == null) {
          registrar.logInfo(
                              "UAS.handleIncomingRequestFromLocalSide( ): " +
                              "The target user is not registered, so " +
                              "rejecting the " + request.getMethod() + " request.");
          try {
            sendResponse(request, 404);
          }
          catch (SipException ie) {
            handleException(ie);
          }
        }
        else {
          registrar.logDetail(
                              "Forwarding SIP " + request.getMethod() + " to " +
                              destAor + ", " +
                              registration.getAddress().toString());

          receiveCallback(
                           registration.getAddress(),
                           request,
                           registration.getPosition());
        }
      }
      else {
        // Forward a copy of the request through the selected UAC.
        SipRequest copiedRequest =
          (SipRequest)request.clone();
        // Only the clone is modified and sent, which keeps the original intact for any error reply
        // on it.
        SipHeaderManipUtils.removeTopRoute(copiedRequest);
        // Record-Route is added with argument 1, the same as in receiveCallback; the public side
        // passes 0.
        SipHeaderManipUtils.addRecordRoute(
                                              copiedRequest,
                                              1,
                                              registrar.config);
        int responseCode =
          registrar.sendRequest(copiedRequest, selectTarget());
        // The failure code itself is returned to the caller, unlike the public side, which always
        // answers 500; the clone's session is then released.
        if (responseCode != 200) {
          // Could not send the request.
          try {
            sendResponse(request, responseCode);
            SipSession session =
              copiedRequest.getSession();
            if (session != null) {
              registrar.log.debug(
                              "UAS.doIncomingRequestFromLocalSide( ): " +
                              "Invalidating the session that was created for " +
                              "a " + copiedRequest.getMethod() + " transaction.");
              session.invalidate();
            }
          }
          catch (SipException ie) {
            handleException(ie);
          }
        }
        // The NOTIFY's subscription state is inspected whether or not the relay succeeded, and it
        // only affects logging.
        if (request.getMethod().equals("NOTIFY")) {
          handleSubscriptionState(request);
        }
      }
    }
    else {
      // Sender not registered
      registrar.logInfo(
                          "UAS.handleIncomingRequestFromLocalSide( ): " +
                          "The sender is not registered, so rejecting " +
                          "the " + request.getMethod() + " request.");
      try {
        sendResponse(request, 403);
      }
      catch (SipException ie) {
        handleException(ie);
      }
    }
  }

  /**
   * Looks for a terminated Subscription-State on a NOTIFY and logs whether the reason mentions
   * probation; no state changes. Only the lowercase and capitalised spellings match, so TERMINATED
   * is not recognised, and a missing header logs nothing.
   */
  public void handleSubscriptionState(SipRequest request)
  {
    ExtensionHeader subscriptionStateHeader =
      (ExtensionHeader)request.getHeader("Subscription-State");
    if (subscriptionStateHeader != null) {
      String subscriptionStateValue =
        subscriptionStateHeader.getValue();
      if (subscriptionStateValue.indexOf("Terminated") >= 0 ||
          subscriptionStateValue.indexOf("terminated") >= 0) {
        registrar.logDetail(
                        "The local user's Subscription-State has " +
                        "become 'Terminated'");
        if (subscriptionStateValue.indexOf("Probation") >= 0 ||
            subscriptionStateValue.indexOf("probation") >= 0) {
          registrar.logDetail(
                         "Reason for terminating is probation." +
                         " Considering that the local user goes offline.");
        }
        else {
          registrar.logDetail(
                           "UAS.doIncomingRequestFromLocalSide( ): " +
                           "reason for terminating is not 'probation'.");
        }
      }
    }
  }

  /**
   * Method names are compared case-sensitively, so a lowercase register falls through to the
   * generic relay path.
   */
  public void dispatchLocalRequest(SipRequest request)
  {
    if ("REGISTER".equals(request.getMethod())) {
   
      handleRegister(request);
    }
    else if ("OPTIONS".equals(request.getMethod())) {
      handleOptions(request);
    }
    else {
      handleIncomingRequestFromLocalSide(request);
    }
  }

  /**
   * Delivers a request arriving from the public side to a registered local user, addressed by the
   * To AoR.
   */
  public void handleIncomingRequestPublicSide(SipRequest request)
  {
    // The clone is taken before the lookup, so the original stays unchanged for any reply.
    SipRequest copiedRequest =
      (SipRequest)request.clone();
    String recipient =
     ((ToHeader)request.getHeader("To")).getAddress().getURIWithoutParams();
   
    Registration registration =
      registrar.state.get(recipient);
    registrar.logDetail(
                      "Received an incoming " + request.getMethod() +
                      " request from the public side.");

    if (registration == null) {
      registrar.logInfo(
                        "UAS.doIncomingRequestPublicSide( ): " +
                        "The destination UA (" + recipient + ") " +
                        "is not registered");
      try {
        // An unknown recipient gets 404, except for SUBSCRIBE, which is left without any response.
        if (!(request.getMethod().equalsIgnoreCase("SUBSCRIBE"))) {
          sendResponse(request, 404); // Not Found.
        }
      }
      catch (SipException ie) {
        handleException(ie);
      }
    }
    else {
      // A SUBSCRIBE to a registered user is refused with 480 and not relayed; only other methods
      // continue.
      if (request.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
        registrar.logInfo(
                            "UAS.doIncomingRequestPublicSide( ): " +
                            "Another user is trying to subscribe to the " +
                            "presence status of the local user although the " +
                            "local user has terminated the subscription.");
        try {
          sendResponse(request, 480);
        }
        catch (SipException ie) {
          handleException(ie);
        }
        return;
      }
      // The copy is rewritten to the p2p scheme and given the registered endpoint's formatted IP
      // and port as the Request-URI host and port.
      copiedRequest.getRequestURI().setScheme("p2p");
      copiedRequest.setIsP2P(true);
      // Use the registered contact address as the Request-URI host.
      IPEndpoint recipientEndpoint = registration.getAddress();
      HostPort recipientAddr =
        new HostPort(
                           recipientEndpoint.getFormattedIpAddress(),
                           recipientEndpoint.getPort());
      copiedRequest.getRequestURI().setHostPort(recipientAddr);
      SipHeaderManipUtils.removeTopRoute(copiedRequest);
      SipHeaderManipUtils.addRecordRoute(
                 copiedRequest, 0, registrar.config);
      int responseCode = registrar.sendRequest(copiedRequest, selectTarget());
      // Any failure is answered with 500, whatever code sendRequest returned.
      if (responseCode != 200) {
        try {
          sendResponse(request, 500);
          SipSession session = copiedRequest.getSession();
          if (session != null) {
            registrar.log.debug(
                            "UAS.doIncomingRequestPublicSide( ): " +
                            "Invalidating the session that was created for " +
                            "a " + copiedRequest.getMethod() + " transaction.");
            session.invalidate();
          }
        }
        catch (SipException ie) {
          handleException(ie);
        }
      }
    }
  }

  /**
   * Entry point for every request: core type 0 goes to the local dispatcher and any other type to
   * the public-side handler. The console line is written only after handling returns.
   */
  @Override
  public void doRequest(SipRequest request)
  {
    if (getCoreType() == 0) {
      // Local side
      dispatchLocalRequest(request);
    }
    else {
      handleIncomingRequestPublicSide(request);
    }
    Logger.logToConsole(
                      "UAS.doRequest(" + request.toShortString() + ")",
                      1);
  }

  /**
   * Sends a request through the given UAC in a session created for the forward and reports the
   * outcome as a status code. It returns 200 when the request is sent and also when no forwarded
   * request is created. It returns 500 after any exception: SipExceptions go to handleException,
   * and others are logged with a stack trace.
   */
  public int forwardRequest(
                          SipRequest request,
                          ProxyUac target,
                          String recipient,
                          int contentLength)
  {
    try {
      registrar.logDetail(
                          "Forwarding " + request.toShortString());
      SipRequest forwardedRequest =
        SipSession.createSessionForForwardedRequest(target, request);
      if (forwardedRequest == null) {
        registrar.log.warning(
                          "ProxyRegistrar.UAS.forwardSIPRequest( ): " +
                          "WARNING: The request is NULL!");
        return 200;
      }
      forwardedRequest.send(
                            recipient,
                            contentLength);
      return 200;
    }
    catch (SipException ie) {
      handleException(ie);
      return 500;
    }
    catch (Exception ex) {
      registrar.logInfo(
                         "ProxyRegistrar.UAS.forwardSIPRequest( ): " +
                         "WARNING: An exception was caught: " + ex.toString());
      ex.printStackTrace();
      return 500;
    }
  }

  public void receiveCallback(
                      IPEndpoint uacEndpoint,
                      SipRequest request,
                      int contentLength)
  {
    // Only the local side may be called back; a public-side instance throws RuntimeException to
    // its caller.
    if (getCoreType() != 0) {
      throw new RuntimeException(
                      "ERROR: A non-local-side UAS received a callback!");
    }
    SipRequest copiedRequest =
      (SipRequest)request.clone();
    // The third argument is stored as the copy's received-on port before the routing headers are
    // changed.
    copiedRequest.setReceivedOnPort(contentLength);

    SipHeaderManipUtils.removeTopRoute(copiedRequest);
    SipHeaderManipUtils.addRecordRoute(
                 copiedRequest, 1, registrar.config);
    registrar.log.debug(
                    "ProxyRegistrar.UAS.receiveCallback( ): " +
                    "The lookup was successful.");
    ProxyUac uac = selectTarget();
    // Forward the request on a separate thread.
    String destIP = uacEndpoint.getIpAddress();
    int destPort = uacEndpoint.getPort();
    // The worker receives the original request, the modified copy, the UAC and the endpoint's IP
    // and port. start runs it on its own thread, so this method returns without waiting for the
    // send and its caller never learns the outcome.
    new SipForwarderWorker(
                     this, request, copiedRequest, uac,
                     destIP, destPort).start();
    registrar.log.exit(
                      "ProxyRegistrar.UAS.receiveCallback( )");
  }
  
  
}
