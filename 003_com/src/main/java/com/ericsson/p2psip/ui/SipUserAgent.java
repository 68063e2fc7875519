/*
 * Builds a UAS and a UAC on the controller's P2PEngine and routes SIP traffic by method to the
 * chat, presence and call helpers. Incoming requests are dispatched in UAS.doRequest and responses
 * in UAC.doResponse; each side forwards the other kind to its twin, so either engine entry point
 * reaches the same dispatch. SipExceptions reported by the engine or thrown during request
 * dispatch end up in handleException. Outgoing actions pass the UAC to the matching helper, and
 * terminate closes both engine objects.
 */
package com.ericsson.p2psip.ui;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.SipUAC;
import com.ericsson.jiam.sip.SipUAS;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;

/**
 * This class contains all the logic of a SIP user agent. To keep this class
 * as simple as possible, the logic related to a particular service is split
 * into logically separate compartements: ChatUA, PresenceUA and CallUA for
 * MESSAGE, SUBSCRIBE/NOTIFY and INVITE/ACK/BYE respectively.
 */
public class SipUserAgent implements SipExceptionHandler {
  private P2pSipLogger logger;
  private UAS uas;                            //SIP engine's
  private UAC uac;                            //SIP engine's
  private ChatUA chatUA;                      //handles Instant Messaging
  private PresenceUA presenceUA;              //handles Presence (SUBSCRIBE/NOTIFY)
  private CallUA callUA;                      //handles SIP Call (INVITE/ACK/BYE)
  private IUIController blc;
    
  /**
   * The helpers are created before the engine check, so a null engine throws NullPointerException
   * only after they exist; a SipException from either engine object becomes a RuntimeException
   * carrying the cause, so no SipUserAgent is returned without both.
   */
  public SipUserAgent(IUIController blc) {
    logger = P2pSipLogger.getInstance("SipUserAgent");
    this.blc = blc;
    chatUA = new ChatUA(blc);
    presenceUA = new PresenceUA(blc);
    callUA = new CallUA(blc);
    P2PEngine p2pEngine = blc.getP2pEngine();
    if (p2pEngine == null) {
      throw new NullPointerException("SipUserAgent.<init>: P2PEngine is NULL!");
    }
    try {
      // This object is the exception handler for both engine objects, which is how engine errors
      // reach handleException.
      uas = new UAS(this, p2pEngine);
      uac = new UAC(this, p2pEngine);
    } catch (SipException exp) {
      logger.warning("SipUserAgent.<init>: A SipException was caught: " + exp.toString());
      exp.printStackTrace();
      throw new RuntimeException("SipUserAgent.<init>: Failed to create UAS or UAC", exp);
    }
  }
  
  /** SipExceptionHandler method */
  public void handleException(SipException exp) {
    logger.error("SipUserAgent.handleException( ): ERROR: " + exp.toString());
    // Closed-socket and client-timeout messages are only logged; every other message, including a
    // null one, opens a dialog showing the text, e.g. "An error occurred: null".
    String expStr = exp.getMessage();
    if ((expStr != null) && (expStr.indexOf("Socket closed") >= 0)) {
      logger.debug("SipUserAgent.handleException( ): Socket was closed.");
    } else if ((expStr != null) && (expStr.indexOf("Timeout in Client") >= 0)) {
      logger.debug("SipUserAgent.handleException( ): Timeout in client transaction.");
    } else {
      blc.showInfoDialog("Error", "An error occurred: " + expStr);
      exp.printStackTrace();
    }
  }
  
  public void sendInstantMessage(String text, Buddy remoteBuddy, IPEndpoint localIP) {
    chatUA.sendInstantMessage(text, remoteBuddy, uac, localIP);
  }
  
  public void createSubscription(Buddy remoteBuddy, IPEndpoint localIP) {
    presenceUA.createSubscription(remoteBuddy, uac, localIP);
  }
  
  public void initiateCall(Buddy remoteBuddy, IPEndpoint localIP, PeerID localPeerID) {
    callUA.initiateCall(remoteBuddy, uac, localIP, localPeerID);
  }
    
  public ChatUA getChatUA() {
    return chatUA;
  }
  
  public PresenceUA getPresenceUA() {
    return presenceUA;
  }
  
  public CallUA getCallUA() {
    return callUA;
  } 
  
  /**
   * Inner class, so it reaches the outer helpers and uac directly.
   */
  class UAS extends SipUAS {
    protected UAS(SipExceptionHandler exceptionHandler, P2PEngine p2pEngine) throws SipException {
      super(exceptionHandler, p2pEngine);
    }
    
    public void doResponse(SipResponse response) {
      // Responses delivered on the server side go through the UAC dispatch.
      uac.doResponse(response);
    }
    
    public void doRequest(SipRequest request) {
      // Methods other than the six below fall through without calling any helper.
      String method = request.getMethod();
      logger.debug("UAS.doRequest(" + request.toShortString() + ")");
      try {
        if ("MESSAGE".equals(method)) {
          chatUA.receiveInstantMessage(request);
        } else if ("SUBSCRIBE".equals(method)) {
          presenceUA.receiveSubscribe(request);
        } else if ("NOTIFY".equals(method)) {
          presenceUA.receiveNotify(request);
        } else if ("INVITE".equals(method)) {
          callUA.receiveInvite(request);
        } else if ("BYE".equals(method)) {
          callUA.receiveBye(request);
        } else if ("ACK".equals(method)) {
          callUA.receiveAck(request);
        }
      } catch (SipException exp) {
        // Only SipException is caught here; other exceptions from the helpers propagate out of
        // doRequest.
        handleException(exp);
      }
    }
  }
  
  /**
   * Unlike UAS, constructing this does not declare SipException.
   */
  class UAC extends SipUAC {
    protected UAC(SipExceptionHandler exceptionHandler, P2PEngine p2pEngine) {
      super (exceptionHandler, p2pEngine);
    }
    
    public void doRequest(SipRequest request) {
      // Requests delivered on the client side go through the UAS dispatch.
      uas.doRequest(request);
    }
    
    public void doResponse(SipResponse response) {
      logger.debug("UAC.doResponse(" + response.toShortString() + ")");
      // Dispatch is keyed on the method of the request that produced the response, since a
      // response carries only a status code.
      String method = response.getRequest().getMethod();
      if ("MESSAGE".equals(method)) {
        String sender;
        // For a MESSAGE response the sender is the To display name, or the user part of the To URI
        // when there is none; it is only logged, and the session is then invalidated, so each
        // instant message ends its session once answered.
        Address address = ((ToHeader)response.getHeader("To")).getAddress();
        if (address.getDisplayName() != null) {
          sender = address.getDisplayName();
        } else {
          sender = address.getURI().getUserInfo().getUser();
        }
        logger.debug("UAC.doResponse( ): A SIP " + response.getStatusCode() + " (" +
                           response.getRequest().getMethod() + ") response was received from " +
                           sender + ".");
        invalidateSipSession(response);
      } else if ("SUBSCRIBE".equals(method)) {
        presenceUA.receiveSubscribeResponse(response);
      } else if ("NOTIFY".equals(method)) {
        presenceUA.receiveNotifyResponse(response);
      } else if ("INVITE".equals(method)) {
        callUA.receiveInviteResponse(response);
      } else if ("BYE".equals(method)) {
        callUA.receiveByeResponse(response);
      }
    }
    
    public void invalidateSipSession(SipResponse response) {
      // A response with no matching session is only logged.
      SipSession sessionOfResp = matchSipSession(response);
      if (sessionOfResp != null) {
        logger.dev("SipUserAgent.UAC.invalidateSipSession( ): Invalidating a SIP session.");
        sessionOfResp.invalidate();
      } else {
        logger.debug("SipUserAgent.UAC.invalidateSipSession( ): Cannot invalidate the session " +
                           "since the session is NULL.");
      }
    }
  }
  
  /**
   * Both closes share one try, so if uas.close throws, uac.close is not attempted.
   */
  public void terminate() {
    try {
      uas.close();
      uac.close();
    } catch (SipException exp) {
      logger.error("SipUserAgent.terminate( ): Failed to close UAS or UAC: " +
                         exp.toString());
      exp.printStackTrace();
    }
  }
  
  public UAC getUAC() {
    return uac;
  }
  
  public UAS getUAS() {
    return uas;
  }
  
  /**
   * Changes the request in place: the host and port of the first Contact entry become the local
   * ICE candidate's endpoint, and the request is left untouched when no ICE connection to remote
   * exists.
   */
  public static void overWriteContactIfNecessary(SipRequest request, IPEndpoint remote) {
    IPEndpoint localIP = getLocalIPUsedToSendTo(remote);
    if (localIP != null) {
      Address contactAddr = ((ContactHeader)request.getHeader("Contact")).getContact(0).getAddress();
      HostPort hostPort = contactAddr.getURI().getHostPort();
      hostPort.setHost(localIP.getIpAddress());
      hostPort.setPort(localIP.getPort());
    }
  }
  
  public static IPEndpoint getLocalIPUsedToSendTo(IPEndpoint remote) {
    // Only an existing UDP connection is looked up; a plain IP connection or no connection at all
    // fails the instanceof test and yields null.
    SipIPConnection conn = SipIPConnection.getExistingConnection(remote.getIpAddress(), remote.getPort(), "udp");
    if (conn instanceof SipICEConnection) {
      SipICEConnection iceConn = (SipICEConnection)conn;
      return iceConn.getIPEOfSelectedLocalCandidate();
    }
    return null;
  }
  
}
