package com.ericsson.jiam;

import com.ericsson.jiam.transport.IceException;
import com.ericsson.jiam.transport.SipRequest;
import com.ericsson.jiam.transport.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.SipStack;
import com.ericsson.jiam.sip.UserAgentServer;
import com.ericsson.jiam.address.HostPort;
import com.ericsson.jiam.sip.address.NameAddr;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.GenericHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.p2psip.util.IPEndpoint;

class ProxyRegistrarUas
extends UserAgentServer
{
  final ProxyRegistrar registrar;

  protected ProxyRegistrarUas(
              ProxyRegistrar registrar,
              SipStack stack,
              int port)
    throws IceException
  {
    super(stack, port, registrar.dispatcher);
    this.registrar = registrar;
  }

  public ProxyUac selectTarget()
  {
    if (getSide() == 1) {
      return registrar.publicSideUac;
    }
    else {
      return registrar.localSideUac;
    }
  }

  @Override
  public void doResponse(SipResponse response)
  {
    System.err.println(
                 "OutboundProxy.UAS.doResponse( ): " +
                 "ERROR: UAS received a SIP response!");
  }

  public void sendResponse(SipRequest request, int code)
                  throws IceException
  {
    SipResponse response = request.createResponse(code);
    response.send();
    NameAddr userAddr =
      ((FromHeader)request.getHeader("From")).getNameAddr();
    registrar.logInfo(
                    "Sending a SIP " + code + " response to " +
                    userAddr.getUri().getUserInfo().getUser());
  }

  public void forwardResponse(SipResponse response)
                  throws IceException
  {
    SipHeaderManipUtils.removeTopVia(response);
    response.send();
    registrar.logInfo(
                    "Forwarding a SIP " + response.getStatusCode() + " " +
                    response.getReasonPhrase() + " (" +
                    response.getRequest().getMethod() +
                    ") response.");
  }

  private void sendErrorResponse(SipRequest request, int responseCode)
  {
    try {
      sendResponse(request, responseCode);
    }
    catch (IceException ie) {
      registrar.logWarning(
                          "UAS.sendErrorResponse( ): " +
                          "An exception was caught: " + ie.toString());
    }
  }

  public void doDeregister(SipRequest request)
  {
    String localOverlay = request.getRequestUri().getHostPort().getHost();
    int responseCode = -1;  // Initialized to avoid compiler warnings.
    String sipServerOverlay =
      registrar.properties.getProperty("p2pOverlay");
    if (!(localOverlay.equalsIgnoreCase(sipServerOverlay))) {
      registrar.logWarning(
                         "ProxyRegistrar.doDeregister( ): " +
                         "WARNING: registration domain ('" +
                         localOverlay + "') does not " +
                         "equal the configured overlay identifier ('" +
                         sipServerOverlay + "')");
      responseCode = 404;
      sendErrorResponse(request, responseCode);
    }
    else {
      FromHeader fromHeader = (FromHeader)request.getHeader("From");
      NameAddr fromNameAddr = fromHeader.getNameAddr();
      IPEndpoint registrarEp = request.getSourceEndpoint();
      String userAgentIP = "unknown";
      if (registrarEp != null) {
        userAgentIP = registrarEp.toString();
      }
      registrar.logInfo(
                          "A SIP deregistration request was received from " +
                          fromNameAddr.getUri().getUserInfo().getUser());
      String aor =
        ((ToHeader)request.getHeader("To")).getNameAddr().getAor();
      if (!registrar.properties.getBooleanProperty(
                                                 "red5AsSipClient")) {
        if (registrar.registrations.remove(aor)) {
          // AoR found and removed.
          registrar.logInfo(
                                  "AoR " + aor + " was found and removed.");
          responseCode = 200;
        }
        else {
          // AoR was not found.
          registrar.logInfo(
                                  "UAS.doDeregister( ): " +
                                  "The AoR " + aor + " was not found.");
          responseCode = 404;
        }
      }
      else {
        responseCode = 200;
      }
      sendErrorResponse(request, responseCode);
    }
  }

  public void doRegister(SipRequest request, int expires)
  {
    int localPort = 5060, responseCode = -1;
      // 'responseCode' is initialized to prevent
      // the compiler from giving a warning.

    String localOverlay = request.getRequestUri().getHostPort().getHost();
    String sipServerOverlay =
      registrar.properties.getProperty("p2pOverlay");
    if (!(localOverlay.equalsIgnoreCase(sipServerOverlay))) {
      registrar.logWarning(
                         "ProxyRegistrar.doRegister( ): " +
                         "WARNING: registration domain ('" +
                         localOverlay + "') does not " +
                         "equal the configured overlay identifier ('" +
                         sipServerOverlay + "')");
      responseCode = 404;
    }
    else {
      FromHeader fromHeader = (FromHeader)request.getHeader("From");
      NameAddr fromNameAddr = fromHeader.getNameAddr();
     
      IPEndpoint registrarEp = request.getSourceEndpoint();
      
	  String userAgentIP = "unknown";
      if (registrarEp != null) {
        userAgentIP = registrarEp.toString();
      }
      registrar.logInfo(
                          "Received a SIP REGISTER request from " +
                          fromNameAddr.getUri().getUserInfo().getUser() +
                          ", source IP: " + userAgentIP);

      ContactHeader contact =
        (ContactHeader)request.getHeader("Contact");
      int uacPort =
        contact.getContactAt(0).getNameAddr().getUri().getHostPort().getPort();
      if (uacPort <= 0) {
    	  uacPort = localPort;  // Default port.
      }
      IPEndpoint uacEp = registrarEp;  
        
      int expiryTimeFromRegister =
        request.getExpiryTime();

      String aor =
        ((ToHeader)request.getHeader("To")).getNameAddr().getAor();
      registrar.logInfo( 
                          "Registering AoR: " + aor +
                          ", contact IP: " +
                          uacEp.toStringWithoutTransport());
      if (registrar.registrations.lookup(aor) != null) {
        responseCode = 200;  // The user has already registered.
        registrar.logInfo(
                                "ProxyRegistrar.doRegister( ): " +
                                "The user has already registered previously.");

      }
      else { // New user.
        registrar.registrations.add(
                                new Registration(
                                           aor,
                                           uacEp,
                                           expiryTimeFromRegister),
                                aor);
        registrar.logger.log(
                      "Registered UAs: " + registrar.registrations.getCount(),
                      5, "proxy");
        responseCode = 200;

       
      }
    }
   
    try {
      registrar.logInfo(
                          "Sending a SIP " + responseCode +
                          " response to REGISTER.");
      SipResponse response = request.createResponse(
                                      responseCode);
      // Include my service route in the response.
      int localSipPort =
        registrar.properties.getIntProperty("sipServerPortLocal");
      String localSipIp =
        SipHeaderManipUtils.getLocalHost(0, registrar.properties);
      registrar.logger.debug(
                      "UAS.doRegister( ): " +
                      "Registrar IP address and port: " +
                      localSipIp + ":" + localSipPort);
      String serviceRouteValue =
        "<sip:" + localSipIp + ":" +
        localSipPort + ";lr>";
      GenericHeader serviceRouteHeader =
        new GenericHeader("Service-Route", serviceRouteValue);
      response.addHeader(serviceRouteHeader);
      response.send();

      // Invalidate the SIP session created for this transaction.
      SipSession session = request.getSession();
      if (session != null) {
        registrar.logger.debug(
                        "UAS.doRegister( ): " +
                        "Invalidating the session that was created for " +
                        "a REGISTER transaction.");
        session.invalidate();
      }
    }
    catch (IceException ie) {
      handleException(ie);
    }
  }

  private void handleRegister(SipRequest request)
  {
    GenericHeader expiresHeader =
      (GenericHeader)request.getHeader("Expires");
    int expirationTime = 3600;  // Default value
    if (expiresHeader == null) {
      // No Expires header in the REGISTER.
      registrar.logger.notice(
                     "UAS.handleRegister: No Expires header " +
                     "included in the REGISTER request!");
    }
    else {
      // Expires header field included in the REGISTER request.
      expirationTime =
        Integer.parseInt(expiresHeader.getValue());
      registrar.logger.debug(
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
  
  
  private void handleOptions(SipRequest request)
  {
    registrar.logInfo(
                    "Received a SIP OPTIONS request. A 200 OK will be sent.");
    try {
      SipResponse response = request.createResponse(200);

      int n = registrar.properties.getIntProperty(
                                                 "networkSize");
      int registrationDelay =
        registrar.joinController.getJoinDelay();
      int deregistrationDelay =
        registrar.properties.getIntProperty("joinDelayInterval") * n -
        registrationDelay;
      if (deregistrationDelay < 0) {
        deregistrationDelay = 0;
      }

      String Name = registrar.nameList.getNameAt(registrar.optionsCount);
      String lines = Name + ";" + registrationDelay + ";" + n + ";" + deregistrationDelay + ";";
      registrar.optionsCount++;
      registrar.logger.log(
                          "OPTIONS count: " + registrar.optionsCount + ", " +
                          "registration delay: " + registrationDelay +
                          " name: " + Name,
                          5, "proxy");

      response.setBody(lines.getBytes());
      ContentTypeHeader contentTypeHeader =
        new ContentTypeHeader("text", "plain");
      response.addHeader(contentTypeHeader);
      ContentLengthHeader contentLengthHeader =
        new ContentLengthHeader(lines.getBytes().length);
      response.addHeader(contentLengthHeader);

      FromHeader fromHeader = (FromHeader)request.getHeader("From");
      NameAddr fromNameAddr = fromHeader.getNameAddr();
      registrar.logInfo(
                          "Sending a SIP 200 response to " +
                          fromNameAddr.getUri().getUserInfo().getUser());
      response.send();

      // Invalidate the SIP session created for this transaction.
      SipSession session = request.getSession();
      if (session != null) {
        registrar.logger.debug(
                        "UAS.doRegister( ): " +
                        "Invalidating the session that was created for " +
                        "an OPTIONS transaction.");
        session.invalidate();
      }
      else {
        registrar.logger.debug(
                        "UAS.doRegister( ): " +
                        "Cannot invalidate the session since it is NULL.");
      }
    }
    catch (IceException ie) {
      handleException(ie);
    }
  }

  public void handleIncomingRequestFromLocalSide(SipRequest request)
  {
    SipHeaderManipUtils.prepareIncomingRequest(request);
    SipHeaderManipUtils.validateIncomingRequest(request);

    FromHeader fromHeader = (FromHeader)request.getHeader("From");
    NameAddr fromAddr = fromHeader.getNameAddr();
    String from = fromAddr.getAor();
    registrar.logInfo(
                    "Received a SIP " + request.getMethod() + " request from " +
                    from);

    if ("INVITE".equals(request.getMethod())) {
      registrar.inviteCount++;
      registrar.logger.log(
                        "INVITEs received: " + registrar.inviteCount,
                        5, "proxy");

      // Send a 100 Trying response.
      try {
        sendResponse(request, 100);
      }
      catch (IceException ie) {
        handleException(ie);
      }
    }

    Registration registration =
      registrar.registrations.lookup(from);
    if (registration != null) {
      registrar.logger.debug(
                  "UAS.handleIncomingRequestFromLocalSide( ): " +
                  "The sender's registration record was found.");
      int nRouteHeaders =
        SipHeaderManipUtils.countRouteHeaders(request);
      if (nRouteHeaders == 0 || nRouteHeaders == 1) {
        registrar.logger.debug(
                      "UAS.handleIncomingRequestFromLocalSide( ): " +
                      "Number of routes is " + nRouteHeaders + ", so " +
                      "routing using Request-URI.");
        String destAor =
          ((ToHeader)request.getHeader("To")).getNameAddr().getAor();
        registration =
          registrar.registrations.lookup(destAor);
        if (registration == null) {
          registrar.logWarning(
                              "UAS.handleIncomingRequestFromLocalSide( ): " +
                              "The target user is not registered, so " +
                              "rejecting the " + request.getMethod() + " request.");
          try {
            sendResponse(request, 404);
          }
          catch (IceException ie) {
            handleException(ie);
          }
        }
        else {
          registrar.logInfo(
                              "Forwarding SIP " + request.getMethod() + " to " +
                              destAor + ", " +
                              registration.getContact().toString());

          receiveCallback(
                           registration.getContact(),
                           request,
                           registration.getExpires());
        }
      }
      else {
        // Forward a copy of the request through the selected UAC.
        SipRequest copiedRequest =
          (SipRequest)request.clone();
        SipHeaderManipUtils.prepareForwardedRequest(copiedRequest);
        SipHeaderManipUtils.addRecordRoute(
                                              copiedRequest,
                                              1,
                                              registrar.properties);
        int responseCode =
          registrar.routeRequest(copiedRequest, selectTarget());
        if (responseCode != 200) {
          // Could not send the request.
          try {
            sendResponse(request, responseCode);
            SipSession session =
              copiedRequest.getSession();
            if (session != null) {
              registrar.logger.debug(
                              "UAS.doIncomingRequestFromLocalSide( ): " +
                              "Invalidating the session that was created for " +
                              "a " + copiedRequest.getMethod() + " transaction.");
              session.invalidate();
            }
          }
          catch (IceException ie) {
            handleException(ie);
          }
        }
        if (request.getMethod().equals("NOTIFY")) {
          handleSubscriptionState(request);
        }
      }
    }
    else {
      // Sender not registered
      registrar.logWarning(
                          "UAS.handleIncomingRequestFromLocalSide( ): " +
                          "The sender is not registered, so rejecting " +
                          "the " + request.getMethod() + " request.");
      try {
        sendResponse(request, 403);
      }
      catch (IceException ie) {
        handleException(ie);
      }
    }
  }

  public void handleSubscriptionState(SipRequest request)
  {
    GenericHeader subscriptionStateHeader =
      (GenericHeader)request.getHeader("Subscription-State");
    if (subscriptionStateHeader != null) {
      String subscriptionStateValue =
        subscriptionStateHeader.getValue();
      if (subscriptionStateValue.indexOf("Terminated") >= 0 ||
          subscriptionStateValue.indexOf("terminated") >= 0) {
        registrar.logInfo(
                        "The local user's Subscription-State has " +
                        "become 'Terminated'");
        if (subscriptionStateValue.indexOf("Probation") >= 0 ||
            subscriptionStateValue.indexOf("probation") >= 0) {
          registrar.logInfo(
                         "Reason for terminating is probation." +
                         " Considering that the local user goes offline.");
        }
        else {
          registrar.logInfo(
                           "UAS.doIncomingRequestFromLocalSide( ): " +
                           "reason for terminating is not 'probation'.");
        }
      }
    }
  }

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

  public void handleIncomingRequestPublicSide(SipRequest request)
  {
    SipRequest copiedRequest =
      (SipRequest)request.clone();
    String recipient =
     ((ToHeader)request.getHeader("To")).getNameAddr().getAor();
   
    Registration registration =
      registrar.registrations.lookup(recipient);
    registrar.logInfo(
                      "Received an incoming " + request.getMethod() +
                      " request from the public side.");

    if (registration == null) {
      registrar.logWarning(
                        "UAS.doIncomingRequestPublicSide( ): " +
                        "The destination UA (" + recipient + ") " +
                        "is not registered");
      try {
        if (!(request.getMethod().equalsIgnoreCase("SUBSCRIBE"))) {
          sendResponse(request, 404); // Not Found.
        }
      }
      catch (IceException ie) {
        handleException(ie);
      }
    }
    else {
      if (request.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
        registrar.logWarning(
                            "UAS.doIncomingRequestPublicSide( ): " +
                            "Another user is trying to subscribe to the " +
                            "presence status of the local user although the " +
                            "local user has terminated the subscription.");
        try {
          sendResponse(request, 480);
        }
        catch (IceException ie) {
          handleException(ie);
        }
      }
      copiedRequest.getRequestUri().setScheme("p2p");
      copiedRequest.setProxied(true);
      // Use the registered contact address as the Request-URI host.
      IPEndpoint recipientEndpoint = registration.getContact();
      HostPort recipientAddr =
        new HostPort(
                           recipientEndpoint.getFormattedIpAddress(),
                           recipientEndpoint.getPort());
      copiedRequest.getRequestUri().setHostPort(recipientAddr);
      SipHeaderManipUtils.prepareForwardedRequest(copiedRequest);
      SipHeaderManipUtils.addRecordRoute(
                 copiedRequest, 0, registrar.properties);
      int responseCode = registrar.routeRequest(copiedRequest, selectTarget());
      if (responseCode != 200) {
        try {
          sendResponse(request, 500);
          SipSession session = copiedRequest.getSession();
          if (session != null) {
            registrar.logger.debug(
                            "UAS.doIncomingRequestPublicSide( ): " +
                            "Invalidating the session that was created for " +
                            "a " + copiedRequest.getMethod() + " transaction.");
            session.invalidate();
          }
        }
        catch (IceException ie) {
          handleException(ie);
        }
      }
    }
  }

  @Override
  public void doRequest(SipRequest request)
  {
    if (getSide() == 0) {
      // Local side
      dispatchLocalRequest(request);
    }
    else {
      handleIncomingRequestPublicSide(request);
    }
    Logger.logToConsole(
                      "UAS.doRequest(" + request.getRequestLine() + ")",
                      1);
  }

  public int forwardRequest(
                          SipRequest request,
                          ProxyUac target,
                          String recipient,
                          int contentLength)
  {
    try {
      registrar.logInfo(
                          "Forwarding " + request.getRequestLine());
      SipRequest forwardedRequest =
        SipSession.createForwardRequest(target, request);
      if (forwardedRequest == null) {
        registrar.logger.warning(
                          "ProxyRegistrar.UAS.forwardSIPRequest( ): " +
                          "WARNING: The request is NULL!");
        return 200;
      }
      forwardedRequest.sendTo(
                            recipient,
                            contentLength);
      return 200;
    }
    catch (IceException ie) {
      handleException(ie);
      return 500;
    }
    catch (Exception ex) {
      registrar.logWarning(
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
    if (getSide() != 0) {
      throw new RuntimeException(
                      "ERROR: A non-local-side UAS received a callback!");
    }
    SipRequest copiedRequest =
      (SipRequest)request.clone();
    copiedRequest.setContentLength(contentLength);

    SipHeaderManipUtils.prepareForwardedRequest(copiedRequest);
    SipHeaderManipUtils.addRecordRoute(
                 copiedRequest, 1, registrar.properties);
    registrar.logger.debug(
                    "ProxyRegistrar.UAS.receiveCallback( ): " +
                    "The lookup was successful.");
    ProxyUac uac = selectTarget();
    // Forward the request on a separate thread.
    String destIP = uacEndpoint.getIpAddress();
    int destPort = uacEndpoint.getPort();
    new ForwardRequestThread(
                     this, request, copiedRequest, uac,
                     destIP, destPort).start();
    registrar.logger.dev(
                      "ProxyRegistrar.UAS.receiveCallback( )");
  }
  
  
}
