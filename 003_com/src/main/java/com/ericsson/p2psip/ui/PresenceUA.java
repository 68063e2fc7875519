package com.ericsson.p2psip.ui;

import com.ericsson.jiam.sip.SipDialog;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.CallIDHeader;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.ExtensionHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Presence User agent class. 
 * Handles the presence specific requests acting as a UAS and UAC.
 */
public class PresenceUA {
   //
   // Constants
   //
   
   private static final String SUBSCRIPTION_STATE = "Subscription-State";

   /**
    * mime type for Accept header 
    */
   private static final String ACCEPT_HEADER = "application/pidf+xml";
   /**
    * These values are also matched as substrings against the Subscription-State of a received
    * NOTIFY.
    */
   public static final String STATE_ACTIVE = "active";
   public static final String STATE_TERMINATED = "terminated";
   
   /**
    * Default value of the Expires header (in seconds) of a SUBSCRIBE request
    */
   public static final int DEFAULT_SUBSCRIPTION_EXPIRY_TIME = 3600;

   //
   // Member variables
   //
   private P2pSipLogger logger = P2pSipLogger.getInstance("PresenceUA");
   
   /**
    * Table of incoming (UAS) subscriptions
    */
   private SubscriptionTable incomingSubscriptions
                            = new SubscriptionTable();

   /**
    * Table of outgoing (UAC) subscriptions
    */
   private SubscriptionTable outgoingSubscriptions
                            = new SubscriptionTable();

   
   /**
    * Reference to the controller in the UI
    */
   private IUIController buddyListController;
   
   /**
    * True if the presence UA is terminating
    */
   private boolean terminating;
   
   /**
    * Timer task for checking the expiry of subscriptions
    */
   private TimerTask refreshTimer;
   
   
   /**
    * Constructor places the parameters into member variables
    * 
    * @param blc Reference to the UI controller
    */
   public PresenceUA(IUIController blc) {
      buddyListController = blc;
      terminating = false;
   }

   /**
    * Creates an initial SUBSCRIBE request to send it, but does not yet send it.
    * 
    * @param receiver SIP URI of the receiver buddy
    * @param uac The UAC component that should be used for sending
    * @param toUri SIP URI to set in the To header
    * @return A new SUBSCRIBE request
    * @throws SipException 
    */
   private SipRequest createInitialSubscribeRequest(final String receiver,
                                                    final SipUserAgent.UAC uac,
                                                    final String toUri) 
      throws SipException {
      // create a new SUBSCRIBE request from the UAC
      SipRequest request = null;

      request = SipSession.createInitialRequest(uac, "SUBSCRIBE", receiver);

      // Add the Event, Accept and Expires headers
      request.setHeader(new ExtensionHeader("Event", "presence"));
      request.setHeader(new ExtensionHeader("Accept", ACCEPT_HEADER));
      request.setHeader(new ExtensionHeader("Expires", 
                        new Integer(DEFAULT_SUBSCRIPTION_EXPIRY_TIME).toString()));

      // Explicitly set the Content-Length header to 0
      ContentLengthHeader clh =
         (ContentLengthHeader) request.getHeader("Content-Length");
      // The request carries no body, so Content-Length is forced to 0.
      clh.setNumber(0);

      Address to = new Address(new com.ericsson.jiam.sip.address.URI(toUri));
      // The To header carries the buddy's SIP URI, while the Request-URI points straight at its IP
      // endpoint.
      request.setHeader(new ToHeader(to));
      
      return request;
   }

   private SipRequest createSubsequentSubscribe(final Subscription subscription,
                                                final int expiresValue) {
      
      if (subscription == null) {
         throw new IllegalArgumentException("PresenceUA.createSubsequentSubscribe( ): Subscription is NULL!");
      }
      SipDialog dialog = subscription.getDialog();
      if (dialog == null) {
         Buddy remoteBuddy = subscription.getRemoteBuddy();
         String temp = "unknown";
         if (remoteBuddy != null) {
            temp = remoteBuddy.getName();
         }
         logger.error("PresenceUA.createSubsequentSubscribe( ): Dialog is NULL for the subscription! Remote buddy: '" + 
                      temp + "'");
         // Returns null when the subscription has no dialog yet. For an outgoing subscription, the
         // dialog is set only when a 200 or 202 response arrives.
         return null;
      }
      
      // Create a SUBSCRIBE request from the dialog and fill its headers
      SipRequest request = dialog.createRequest("SUBSCRIBE");
      request.setHeader(new ExtensionHeader("Event", "presence"));
      request.setHeader(new ExtensionHeader("Accept", ACCEPT_HEADER));
      // An expiresValue of 0 makes this an un-SUBSCRIBE, as terminateOutgoingSubscriptions uses
      // it.
      request.setHeader(new ExtensionHeader("Expires", new Integer(expiresValue).toString()));

      // Explicitly set the Content-Length header to 0
      ContentLengthHeader clh =
         (ContentLengthHeader) request.getHeader("Content-Length");
      clh.setNumber(0);
      
      return request;
   }
   
   /**
    * Creates a NOTIFY request from the dialog of the subscription with its
    * headers and body filled.
    * 
    * @param subscription The subscription where the dialog object should be taken from
    * @param subsState The value of the Subscription-State header
    * @param presenceStatus The presence status to put into the body
    * @return A NOTIFY request
    */
   private SipRequest createNotifyRequest(Subscription subscription,
                                          String subsState,
                                          final int presenceStatus) {
      logger.enter("PresenceUA.createNotifyRequest( )");
      
      if (subscription == null) {
         throw new IllegalArgumentException("PresenceUA.createNotifyRequest( ): The Subscription object provided as input is NULL!");
      }
      
      SipDialog dialog = subscription.getDialog();
      if (dialog == null) {
         logger.error("PresenceUA.createNotifyRequest( ): The dialog of the subcription is NULL!");
      }
      
      SipRequest notify = dialog.createRequest("NOTIFY");

      notify.setHeader(new ExtensionHeader("Event", "presence"));
      notify.setHeader(new ExtensionHeader(SUBSCRIPTION_STATE, subsState));
      notify.setHeader(new ContentTypeHeader("application", "pidf+xml"));

      // Set the Content-Length header to the length of the body
      ContentLengthHeader clh =
         (ContentLengthHeader) notify.getHeader("Content-Length");
      
      String body = PresenceStatus.getNotifyContent(presenceStatus,
                                                    buddyListController.getLocalUser(),
                                                    subsState);
      // Content-Length counts bytes in the platform default charset, not characters. A character
      // encoded as two bytes makes the length one more than the string length. The body is encoded
      // the same way on the next line, so the header and body agree.
      clh.setNumber(body.getBytes().length);
      notify.setBody(body.getBytes());
      
      logger.exit("PresenceUA.createNotifyRequest( )");
      
      return notify;
   }
   
  /**
    * Creates an initial SUBSCRIBE request to a buddy and sends it out. 
    * A new outgoing subscription is also created.
    * 
    * @param remoteBuddy The buddy that should receive the SUBSCRIBE request
    * @param uac The UAC instace to be used for sending the SUBSCRIBE
    * @param localIP The IP address that should be put into the Contact header 
    */
   public void createSubscription(Buddy remoteBuddy, SipUserAgent.UAC uac, IPEndpoint localIP) {
      logger.enter("PresenceUA.createSubscription( )");
      
      Subscription subscription = new OutgoingSubscription(remoteBuddy);

      SipRequest subscribe = null;
      IPEndpoint remoteIP = remoteBuddy.getIPEndpoint();
      
      // remoteIP is checked first because the Request-URI takes both its host and port from it.
      if (remoteIP == null)
         throw new NullPointerException("PresenceUA.createSubscription( ): Sending to a NULL IP address!");
      
      logger.info("PresenceUA.createSubscription( ): Remote IP: " +
                  remoteIP.toString());
      
      URI remoteUri = new URI(remoteBuddy.getUri());
      
      // Create Request URI
      String requestURI =
         "sip:" + remoteUri.getUserInfo() +
         remoteIP.getIpAddress() +
         ":" +
         remoteIP.getPort();
      // The Request-URI keeps the user info of the buddy's URI and uses the buddy's current IP
      // address and port as the host part.
      logger.debug("PresenceUA.createSubscription( ): Request-URI: " + requestURI);
      
      try {
        subscribe = createInitialSubscribeRequest(requestURI, uac, remoteBuddy.getUri());
      } catch (SipException e) {
         logger.error("PresenceUA.createSubscription( ): Failed to create a SUBSCRIBE request: " +
                      e.toString());
         e.printStackTrace();
         return;
      }
      
      // Set subscription's callID
      String callID =
         ((CallIDHeader)subscribe.getHeader("Call-ID")).getCallId();
      
      // The Call-ID is the key used to match responses and NOTIFYs back to this subscription in
      // outgoingSubscriptions.
      subscription.setSession(subscribe.getSession());
      subscription.setCallID(callID);

      // Replace the host and port of the Contact header with the local endpoint
      if(localIP != null) {
         // The Contact is pointed at the local endpoint, so the buddy sends its NOTIFYs and
         // in-dialog requests there. With a null localIP the Contact stays as created.
         Address contactAddr = 
            ((ContactHeader) subscribe.getHeader("Contact")).getContact(0).getAddress();
         HostPort hostPort = contactAddr.getURI().getHostPort();
         hostPort.setHost(localIP.getIpAddress());
         hostPort.setPort(localIP.getPort());
         logger.debug("PresenceUA.createSubscription( ): Contact hostport was replaced.");
      }

      // Set the P2P flag
      subscribe.setIsP2P(true);
      
      // Finally, queue the request for sending
      try {
         // The subscription is stored only if queuing succeeds. If queuing throws, no entry
         // exists, and later responses for this Call-ID are logged as unmatched.
         buddyListController.addTaskToQueue(new SendSipMessageTask(subscribe));
         
         // Store the newly created susbcription in the subscription table
         synchronized (this) {
            outgoingSubscriptions.put(callID, subscription);
         }
         
         logger.info("PresenceUA.createSubscription( ): An outgoing subscription with id '" +
                     callID + " ' was stored.");
      } catch (Exception e) {
         logger.error("PresenceUA.createSubscription( ): Failed to send a SUBSCRIBE request: " +
                      e.toString());
         e.printStackTrace();
      }
      
      logger.exit("PresenceUA.createSubscription( )");
   }
   
   /**
    * Processes a SUBSCRIBE refresh request and also sends a NOTIFY with active susbcription state
    * 
    * @param subscribe The refresh SUBSCRIBE request
    * @param expiresValue The new value of the Expires header
    * @param callID The call-ID of the dialog
    */
   public void receiveRefreshSubscribe(SipRequest subscribe, int expiresValue, String callID) {
      logger.enter("PresenceUA.receiveRefreshSubscribe( )");
      
      try {
         if (terminating) {
            logger.debug("Rejecting a refresh SUBSCRIBE request since the presence UA is terminating.");
            sendResponse(subscribe, 480); // Temporarily unavailable error code
            return;
         }
         
         // A refresh is answered with 200 that echoes the accepted Expires value. An active NOTIFY
         // with the current local status follows it.
         SipResponse response = subscribe.createResponse(200);
         
         // Put the correct Expires header into the 200 OK response
         response.setHeader(new ExtensionHeader("Expires", new Integer(expiresValue).toString()));
         
         logger.debug("PresenceUA.receiveRefreshSubscbribe( ): Sending a 200 OK response to refresh SUBSCRIBE.");
         
         buddyListController.addTaskToQueue(new SendSipMessageTask(response));
         
         Subscription subscription = null;
         synchronized (this) {
            subscription = (Subscription) incomingSubscriptions.get(callID);
         }
         
         // Start the subscription refresh timer since we are now sending
         // a response to a refresh subsribe
         startRefreshTimer(expiresValue, subscription);
         
         // Now, we create a NOTIFY request and send it
         SipRequest notify = createNotifyRequest(subscription,
                                   STATE_ACTIVE,
                                   buddyListController.getLocalUser().getStatus());
         notify.setIsP2P(true);
         
         logger.debug("PresenceUA.receiveRefreshlSubscribe( ): About to send a NOTIFY request.");
         buddyListController.addTaskToQueue(new SendSipMessageTask(notify));
      } catch (Exception e) {
         logger.error("PresenceUA.receiveRefreshSubscribe( ): An exception was caught: " +
                      e.toString());
      }

      logger.exit("PresenceUA.receiveRefreshSubscribe( )");
   }
   
   /**
    * Receives an initial SUBSCRIBE request and sends a 200 OK response
    * to it if the sender is in the buddy list. If the sender is not a buddy, the
    * request is rejected with a 480 response.
    * A NOTIFY with subscription-state active is also sent for the newly
    * created subscription.
    * 
    * @param subscribe The initial SUBSCRIBE request
    * @param expiresValue The new value of the Expires header
    * @param callID The call-ID of the dialog
    */
   private void receiveInitialSubscribe(SipRequest subscribe, int expiresValue, String callID) {
      
      // First of all, we check if the user sending us the SUBSCRIBE request
      // is in the buddy list at all. If so, we accept the subscription.
      // If not, we reject it immediately with a 480 response
      Address fromAddress = ((FromHeader) subscribe.getHeader("From")).getAddress();
      String fromUri = fromAddress.getURIWithoutParams();
      logger.info("PresenceUA.UAS.receiveSubscribe( ): Sender's SIP URI: " +
                  fromUri);

      // Get buddy from the buddy list
      Buddy remoteBuddy = buddyListController.getBuddyList().getBuddy(fromUri);
      
      // If it is not a real buddy, send 480 response back
      if (remoteBuddy != null) {
         // The terminating check is reached only for buddies; a non-buddy gets 480 in the else
         // branch either way.
         if (terminating) {
            logger.info("Rejecting an initial SUBSCRIBE request since the presence UA is terminating.");
            sendResponse(subscribe, 480); // Temporarily unavailable error code
            return;
         }
         
         // Now, create a new subscription object, send the 200 OK response
         // and start the expiry timer
         Subscription subscription = new IncomingSubscription(remoteBuddy);
         SipResponse response;

         try {
            response = subscribe.createResponse(200);
            
            // Put the correct Expires header into the 200 OK response
            response.setHeader(new ExtensionHeader("Expires", new Integer(expiresValue).toString()));
            // Explicitly send the 200 OK now
            response.send(); 
            
            // Dialog is created at this point in case of a 200 OK to a SUBSCRIBE.
            subscription.setDialog(response.getDialog());
            
            subscription.setSession(subscribe.getSession());
            subscription.setCallID(callID);

            // The timer is started before the subscription is stored, so the earliest-expiry check
            // does not yet count this subscription.
            startRefreshTimer(expiresValue, subscription);
            
            // Store the newly created susbcription in the subscription table
            synchronized (this) {
               incomingSubscriptions.put(callID, subscription);
            }
            
            // Now, we create a NOTIFY request and send it
            SipRequest notify = createNotifyRequest(subscription,
                                                    STATE_ACTIVE,
                                                    buddyListController.getLocalUser().getStatus());
            notify.setIsP2P(true);
            
            logger.info("PresenceUA.receiveInitialSubscribe( ): About to send a NOTIFY request.");
            buddyListController.addTaskToQueue(new SendSipMessageTask(notify));
         } catch (SipException e) {
            logger.error("PresenceUA.receiveSubscribe( ): An exception was caught: " +
                         e.toString());
            e.printStackTrace();
         }
         
         // If the buddy is offline and no lookup is pending for it yet,
         // trigger a lookup for the buddy
         if (remoteBuddy.getStatus() == 1 &&
             buddyListController.getPendingLookupTable().put(remoteBuddy,
                                                             1)) {
            logger.info("PresenceUA.receiveInitialSubscribe( ): Sending a triggered lookup for " +
                        remoteBuddy.getUri());
            
            (buddyListController.getOutgoingEventQueue()).put(new LookupTask(remoteBuddy));
         }
      } else {
         logger.warning("PresenceUA.receiveInitialSubscribe( ): A SUBSCRIBE request was received from a non-buddy (" +
                        fromUri + "). Rejecting with a 480 response. Size of buddy list: " +
                        buddyListController.getBuddyList().size());
         sendResponse(subscribe, 480);
      }
   }
   
   /**
    * Returns the minimum of the expiry times of the incoming and outgoing subscriptions.
    * @return A timestamp when the first subscription expires (-1 if none of them has an
    *         explicitly set expiry time)
    */
   private long getEarliestExpiringSubscription() {
      long earliestExpiringIncSubs;
      long earliestExpiringOutSubs;
      
      // Both tables are read under one lock, so the two values come from the same moment.
      synchronized (this) {
         earliestExpiringIncSubs = incomingSubscriptions.getEarliestExpiryTime();
         earliestExpiringOutSubs = outgoingSubscriptions.getEarliestExpiryTime();
      }

      // -1 means a table has no subscription with an expiry time, so it is left out of the
      // minimum. For example, incoming -1 and outgoing 5000 gives 5000, incoming 3000 and outgoing
      // 5000 gives 3000, and both -1 gives -1.
      if (earliestExpiringOutSubs == -1) {
         return earliestExpiringIncSubs;
      }
      if ((earliestExpiringIncSubs != -1) && (earliestExpiringIncSubs < earliestExpiringOutSubs)) {
         return earliestExpiringIncSubs;
      }
      
      return earliestExpiringOutSubs;
   }
   
   /**
    * Sets the subscription expiry timer.
    * @param expiresValue The subscription duration (in seconds)
    * @param subscription The subscription
    */
   private void startRefreshTimer(int expiresValue, Subscription subscription) {
      // Set timer to refresh the subscription
      expiresValue *= 1000;
      // setExpiryTime receives a duration in milliseconds (an Expires of 3600 becomes 3600000).
      // The value read back is passed to setRefreshTimer, which treats it as an absolute time.
      subscription.setExpiryTime(expiresValue);
      long expiryTime = subscription.getExpiryTime();
      
      // refreshTimer is null before the first subscription. It is null again after a firing that
      // found no subscription with an expiry time left.
      if (refreshTimer == null) {
         logger.debug("PresenceUA.startRefreshTimer( ): The refresh timer is not running yet. It will fire in " +
               (expiresValue / 1000) + " seconds.");
         synchronized (this) {
            setRefreshTimer(expiryTime);
         }
      } else {
         // If the running timer fires earlier than this subscription, it is left alone. When it
         // fires, it reschedules itself for the earliest remaining expiry, so this subscription is
         // still picked up.
         long earliestExp = getEarliestExpiringSubscription();
         
         // If the new subscription should expire earlier 
         // than the earliest expiring one, or if no subscription
         // has an expiry time yet, restart refresh timer
         if (earliestExp == -1 || (expiryTime <= earliestExp)) { 
            logger.debug("PresenceUA.startRefreshTimer( ): The new subscription expires earlier than any existing one. " +
                  "Setting the refresh timer to fire in " + (expiresValue / 1000) +
                  " seconds. Earliest expiring " + 
                  "existing subscription: " + 
                  earliestExp + "ms.");
            synchronized (this) {
               // A TimerTask can only be scheduled once. So the old task is cancelled and
               // setRefreshTimer builds a new task instead of rescheduling the old one.
               refreshTimer.cancel();
               setRefreshTimer(expiryTime);
            }
         }
      }
   }
   
   /**
    * Checks the subscription timers and finds those subscriptions
    * that have an expiry time less or equal to the current time. If no subscription
    * has been subscribed yet, an empty vector is returned.
    * @return Vector of expired subscriptions
    */
   public Vector getExpiredSubscriptions() {
      // Expired subscriptions from both tables are appended to one vector; an empty vector means
      // nothing has expired.
      Vector result = new Vector();
      
      synchronized (this) {
         incomingSubscriptions.getExpiredSubscriptions(result);
         outgoingSubscriptions.getExpiredSubscriptions(result);
      }
      
      return result;
   }
   
   /**
    * Processes the expiry of an incoming or an outgoing subscription.
    * An expired incoming subscription is terminated with a NOTIFY with
    * terminated state. An expired outgoing subscription is refreshed
    * with a new SUBSCRIBE request.
    * @param subscription The expired subscription
    */
   private void processExpiredSubscription(Subscription subscription) {
      // This runs on the refresh timer's thread, and any exception thrown here is caught and
      // logged by the timer task.
      if (subscription instanceof IncomingSubscription) {
         synchronized (this) {
            SipRequest notify = createNotifyRequest(subscription,
                                                    STATE_TERMINATED,
                                                    1);
            notify.setIsP2P(true);
            
            logger.debug("PresenceUA.processExpiredSubscription( ): An incoming subscription was not refreshed on time." +
                         "About to send a NOTIFY request to terminate the subscription.");

            // Set the subscribed state to terminated
            subscription.setState(1);
            
            buddyListController.addTaskToQueue(new SendSipMessageTask(notify));
            // Expiry -1 keeps this subscription out of later expired lists and out of the
            // earliest-expiry search, so the timer does not fire for it again. The entry stays in
            // the table until the final NOTIFY is answered.
            subscription.setExpiryTime(-1);
         }
      } else {
         synchronized (this) {
            logger.debug("PresenceUA.processExpiredSubscription( ): About to refresh an outgoing subscription.");
            
            SipRequest subsReq = createSubsequentSubscribe(subscription,
                                                           DEFAULT_SUBSCRIPTION_EXPIRY_TIME);
            subsReq.setIsP2P(true);
            
            buddyListController.addTaskToQueue(new SendSipMessageTask(subsReq));
            // The new expiry is set when the refresh is queued, not when it is answered.
            // receiveSubscribeResponse later sets it again from the response. 3600 * 1000 =
            // 3600000 ms.
            subscription.setExpiryTime(DEFAULT_SUBSCRIPTION_EXPIRY_TIME * 1000);
         }
      }
   }
   
   /**
    * Sets the timer that will fire when next time a buddy's subscription expires.
    * @param value The absolute time (in ms) when the timer should fire
    */
   private void setRefreshTimer(long value) {
      // Each call creates a new TimerTask and a new java.util.Timer. After processing, the task
      // reschedules itself for the earliest remaining expiry, or clears refreshTimer when every
      // subscription has expiry -1.
      refreshTimer = new TimerTask() {
         public void run() {
            try {
               
               logger.debug("PresenceUA.setRefreshTimer( ): The subscription refresh timer fired.");
               
               // Get expired subscriptions and process them one by one
               Vector expired = getExpiredSubscriptions();
               
               logger.debug("PresenceUA.setRefreshTimer( ): There are " + expired.size() + " expired subscriptions.");
               
               for (int i = 0; i < expired.size(); i++) {
                  Subscription subs = (Subscription)expired.elementAt(i);
                  processExpiredSubscription(subs);
               }
               
               long nextExpiryTime = getEarliestExpiringSubscription();
               if (nextExpiryTime == -1) {
                  refreshTimer = null;
               } else {
                  setRefreshTimer(nextExpiryTime);
               }
            } catch (Exception e) {
               logger.error("PresenceUA.setRefreshTimer( ): ERROR: An exception was caught: " +
                             e.toString());
               e.printStackTrace();
            }
         }
      };
      
      // Schedule the timer
      try {
         // If the date is already in the past, the task runs immediately. Scheduling a cancelled
         // task throws IllegalStateException, which the catch below logs.
         new Timer().schedule(refreshTimer, new Date(value));
         
         long currentTime = (new Date()).getTime();
         long diff = value - currentTime;
         diff /= 1000;
         logger.debug("PresenceUA.setRefreshTimer( ): The subscription refresh timer (" +
               value + "ms) was started (will fire " +
               "in " + diff + " seconds).");
      } catch (Exception e) {
         logger.error("PresenceUA.setRefreshTimer( ): ERROR: An exception was caught while scheduling a timer: " +
                       e.toString());
      }
   }
   
   /**
    * Processes an incoming SUBSCRIBE request.
    * 
    * A request with a positive Expires value is handled as an initial or
    * a refresh SUBSCRIBE, depending on whether an incoming subscription with
    * its call-ID exists. Otherwise it is handled as an un-SUBSCRIBE.
    */
   public void receiveSubscribe(SipRequest subscribe) {
      
      ExtensionHeader expires =
         (ExtensionHeader)subscribe.getHeader("Expires");
      // Without an Expires header the request is dropped and no response is sent.
      if (expires == null) {
         logger.warning("PresenceUA.receiveSubscribe( ): The SUBSCRIBE request does not contain an Expires header!");
         return;
      }
      
      // A non-numeric Expires value makes parseInt throw NumberFormatException, which is not
      // caught here.
      int expiresValue = Integer.parseInt(expires.getValue());

      // Zero and any negative Expires value are both handled as an un-SUBSCRIBE.
      if (expiresValue > 0) { // Initial or refresh SUBSCRIBE received
         String callID = ((CallIDHeader) subscribe.getHeader("Call-ID")).getCallId();
         Subscription subscription = null;
         
         synchronized (this) {
            subscription = (Subscription) incomingSubscriptions.get(callID);
         }
         
         // Whether a SUBSCRIBE is initial or a refresh depends only on its Call-ID being present
         // in the incoming table.
         if (subscription == null) {
            receiveInitialSubscribe(subscribe, expiresValue, callID);
         } else {
            receiveRefreshSubscribe(subscribe, expiresValue, callID);
         }
      } else {
         receiveTerminatingSubscribe(subscribe);
      }
   }
   
   /**
    * This method is called if an un-SUBSCRIBE (i.e. a SUBSCRIBE with Expires: 0) was received.
    * @param subscribe The un-SUBSCRIBE request
    */
   private void receiveTerminatingSubscribe(SipRequest subscribe) {
      logger.debug("PresenceUA.receiveSubscribe( ): An un-SUBSCRIBE request was received.");
      
      String callID = ((CallIDHeader) subscribe.getHeader("Call-ID")).getCallId();
      Subscription subscription = null;
      
      synchronized (this) {
         subscription = (Subscription) incomingSubscriptions.get(callID);
      }
      
      // 481 answers an un-SUBSCRIBE whose Call-ID has no incoming subscription.
      if (subscription == null) {
         sendResponse(subscribe, 481);
         logger.warning("PresenceUA.receiveTerminatingSubscribe( ): Could not find and outgoing subscription with call-ID '" +
                      callID + "'");
         return;
      }
      
      sendResponse(subscribe, 200);
      
      SipRequest notify = createNotifyRequest(subscription,
                                    STATE_TERMINATED,
                                    1);
      notify.setIsP2P(true);
      
      logger.debug("PresenceUA.receiveTerminatingSubscribe( ): About to send a final NOTIFY request.");
      buddyListController.addTaskToQueue(new SendSipMessageTask(notify));
      
      // The subscription is not removed here. receiveNotifyResponse removes it once the response
      // to this final NOTIFY arrives.
      subscription.setState(1);
      subscription.setExpiryTime(-1);
   }
   
   /**
    * Processes a response to an outgoing SUBSCRIBE request and starts 
    * a timer that should refresh the subscription when needed.
    * @param response The response to the SUBSCRIBE request
    */
   public void receiveSubscribeResponse(SipResponse response) {
      String callID = ((CallIDHeader)response.getHeader("Call-ID")).getCallId();
      Subscription subscription = null;
      
      synchronized (this) {
         subscription = (Subscription) outgoingSubscriptions.get(callID);
      }
      
      int statusCode = response.getStatusCode();
      logger.info("PresenceUA.receiveSubscribeResponse( ): Received a SUBSCRIBE " +
                  statusCode + " response.");
      
      if (subscription != null) {
         // Both 200 and 202 are treated as accepting the subscription.
         if (statusCode == 200 || statusCode == 202) {
            
            // Set the dialog for the subscription
            if (subscription.getDialog() == null) {
               SipDialog dialog = response.getDialog();
               if (dialog == null) {
                  throw new NullPointerException("PresenceUA.receiveSubscribeResponse( ): The dialog of the response is NULL!");
               }
               subscription.setDialog(dialog);
               
               logger.debug("PresenceUA.receiveSubscribeResponse( ): The dialog of the subscription was set to '" +
                            dialog.toString() + "'");
               
               // Without a remote target, later requests in this dialog go to the buddy's known IP
               // endpoint. The target is built from the user info of the buddy's URI and the
               // endpoint's address and port.
               if (dialog.getRemoteTarget() == null) {
                  Buddy remoteBuddy = subscription.getRemoteBuddy();
                  
                  IPEndpoint buddysIP = remoteBuddy.getIPEndpoint();
                  URI buddysUri = new URI(remoteBuddy.getUri());
                  URI remoteTarget = new URI("sip:" + 
                                             buddysUri.getUserInfo().toString() +
                                             buddysIP.getIpAddress()+ ":" +
                                             buddysIP.getPort());
                  dialog.setRemoteTarget(remoteTarget);
               }
            }

            // Set timer to refresh the subscription
            ExtensionHeader expires =
               (ExtensionHeader)response.getHeader("Expires");
            if (expires == null) {
               logger.warning("PresenceUA.receiveSubscribeResponse( ): The SUBSCRIBE response does not contain an Expires header!");
               // A success response without Expires falls back to 3600 seconds.
               startRefreshTimer(DEFAULT_SUBSCRIPTION_EXPIRY_TIME, subscription);
            } else {
               int expiresValue = Integer.parseInt(expires.getValue());
               startRefreshTimer(expiresValue, subscription);
            }
         }
         else if (statusCode != 200 || statusCode != 202) {
            // An error response is only logged; the subscription stays in the outgoing table.
            Buddy buddy = subscription.getRemoteBuddy();
            String temp = "unknown";
            if (buddy != null) {
               temp = buddy.getName();
            }
            logger.warning("PresenceUA.receiveSubscribeResponse( ): An error response was received to a SUBSCRIBE request: " +
                           statusCode + ", remote buddy: '" + temp + "'");
         }
      } else {
         logger.warning("PresenceUA.receiveSubscribeResponse( ): Could not find a subscription for a SUBSCRIBE response!");
      }
   }
   
   /**
    * Processes a response to a NOTIFY request. If the incoming subscription
    * is terminating, it is removed.
    * @param response The response to the NOTIFY request
    */
   public void receiveNotifyResponse(SipResponse response) {
      logger.debug("PresenceUA.receiveNotifyResponse( ): A NOTIFY response was received.");
      
      String callID = ((CallIDHeader) response.getHeader("Call-ID")).getCallId();
      Subscription subscription = null;
      
      synchronized (this) {
         // Only a response to a final NOTIFY removes the subscription. Responses to active NOTIFYs
         // leave the table unchanged.
         subscription = (Subscription) incomingSubscriptions.get(callID);
         // Check if it is a final NOTIFY
         if (subscription != null && subscription.isTerminating()) {
            logger.debug("PresenceUA.receiveNotifyResponse( ): A response to a final NOTIFY, so removing the incoming subscription.");

            incomingSubscriptions.remove(callID);
            logger.debug("PresenceUA.receiveNotifyResponse( ): Remaining number of incoming subscriptions: "
               + incomingSubscriptions.size());
         }
      }
   }

   /**
    * Sends a response with a statusCode that is being passed as parameter
    * @param request The request that we are sending a response to (which is taken as the template for the response)
    * @param statusCode Status code of the response
    */
   private void sendResponse(SipRequest request, int statusCode) {
      logger.debug("PresenceUA.sendResponse( ): Sending a " + statusCode +
                   " response to a " + request.getMethod() + " request.");
      
      try {
         SipResponse resp = request.createResponse(statusCode);
         buddyListController.addTaskToQueue(new SendSipMessageTask(resp));
      } catch (SipException e) {
         logger.warning("PresenceUA.sendResponse( ): An exception was caught: " +
                        e.toString());
         e.printStackTrace();
      }
   }

   /**
    * Sends a NOTIFY with the given presence status to each watcher. 
    */
   public void notifyWatchers(final int presenceStatus) {
      logger.enter("PresenceUA.notifyWatchers()");
      
      // NOTIFYs are built while the lock is held and queued after it is released, so queuing
      // happens without this object's monitor held.
      Vector requestsToSend = new Vector();
      
      int i;
      
      synchronized (this) {
         // Every incoming entry is notified. This includes entries already marked terminated that
         // are still waiting for the response to their final NOTIFY.
         Enumeration subscriptions = incomingSubscriptions.elements();
         int all = incomingSubscriptions.size();
         int counter = 1;
   
         // Loop through all incoming susbcriptions and create a NOTIFY with
         // the new presence status
         while (subscriptions.hasMoreElements()) {
            Subscription subs = (Subscription)subscriptions.nextElement();
            SipRequest notify = createNotifyRequest(subs,
                                                    STATE_ACTIVE,
                                                    presenceStatus);
            notify.setIsP2P(true);
            
            logger.debug("PresenceUA.notifyWatchers( ): About to send a NOTIFY request with new presence state to a watcher (" +
                         counter + "/" + all + ")");
            
            // Add the request to the vector to send it later
            requestsToSend.addElement(notify);
            counter++;
         }
      } // synchronized
      
      // Send the requests outside the synchronized block
      for(i = 0; i < requestsToSend.size(); i ++) {
         SipRequest notify = (SipRequest)requestsToSend.elementAt(i);
         buddyListController.addTaskToQueue(new SendSipMessageTask(notify));
      }
      
      logger.exit("PresenceUA.notifyWatchers()");
   }
      
   /**
    * Processes an incoming NOTIFY request of an outgoing subscription.
    * @param request The NOTIFY request
    */
   public void receiveNotify(final SipRequest request) {
      logger.enter("PresenceUA.receiveNotify( )");
      
      // Check the Subscription-State header
      ExtensionHeader subscriptionState =
         (ExtensionHeader)request.getHeader(SUBSCRIPTION_STATE);

      if (subscriptionState == null) {
         logger.warning("PresenceUA.receiveNotify( ): No Subscription-State header field was present in NOTIFY.");
         // A NOTIFY without Subscription-State is rejected with 400 before its Call-ID is looked
         // up.
         sendResponse(request, 400);
         return;
      }
      
      String callID = ((CallIDHeader) request.getHeader("Call-ID")).getCallId();
      Subscription subscription = null;
      
      synchronized (this) {
         subscription = (Subscription) outgoingSubscriptions.get(callID);
      }
      
      if (subscription == null) {
         // 481 answers a NOTIFY whose Call-ID matches no outgoing subscription.
         sendResponse(request, 481);
         logger.warning("PresenceUA.receiveNotify( ): Could not find an outgoing subscription with call-ID '" +
                        callID + "'");
         return;
      }
      
      // Matching is by substring, in lower or capitalised form, so a value with parameters such as
      // "active;expires=3600" still matches. A state matching neither branch gets no response and
      // leaves the subscription as it is.
      String state = subscriptionState.getValue();

      if (state.indexOf(STATE_ACTIVE) >= 0 || state.indexOf("Active") >= 0) {
         // The 200 is sent before the body is parsed. A body that fails to parse is still answered
         // with 200, and the failure is only logged.
         sendResponse(request, 200);
         
         // Get the status out of the NOTIFY's body
         String body = new String(request.getBody());
         logger.info("PresenceUA.receiveNotify( ): A NOTIFY was received from " +
                     subscription.getRemoteBuddy().getName() +
                     ". New status: '" + body + "'.");
         
         try {
            int statusInt = PresenceStatus.getStatusFromNotifyBody(body);
            logger.debug("PresenceUA.receiveNotify( ): New status of the buddy: " +
                         PresenceStatus.getStatusString(statusInt));
            buddyListController.getBuddyList().statusOfBuddyChanged(subscription.getRemoteBuddy(),
                                                                    statusInt);
         } catch (XMLParseException e) {
            logger.error("PresenceUA.receiveNotify( ): An exception wascaught: " +
                         e.toString());
         }
      } else if (state.indexOf(STATE_TERMINATED) >= 0 || state.indexOf("Terminated") >= 0) {
         logger.info("PresenceUA.receiveNotify( ): A NOTIFY with Subscription-State: terminated was received from " +
                     subscription.getRemoteBuddy().getName());
         
         sendResponse(request, 200);
         buddyListController.getBuddyList().statusOfBuddyChanged(subscription.getRemoteBuddy(),
                                                                 1);
         
         // This is the only place an outgoing entry is removed: when the remote side ends the
         // subscription.
         synchronized (this) {
            // Remove the subscription from the outgoing subscription
            // table
            outgoingSubscriptions.remove(callID);
            logger.debug("PresenceUA.receiveNotify( ): Remaining number of outgoing subscriptions: " +
                         outgoingSubscriptions.size());
         }
      }
      
      logger.exit("PresenceUA.receiveNotify( )");
   }
   
   /**
    * Sends a NOTIFY to each respected watcher that we are going to be terminated.
    */
   public void terminateIncomingSubscriptions() {
      logger.enter("PresenceUA.terminateIncomingSubscriptions()");
      
      // Set the termination flag
      terminating = true;
      
      Vector requestsToSend = new Vector();
      
      int i;
      
      synchronized (this) {
         int counter = 1;
         Enumeration subscriptions = incomingSubscriptions.elements();
         int all = incomingSubscriptions.size();
         
         while (subscriptions.hasMoreElements()) {
            // Each subscription has its own try block, so one failure does not stop the others
            // from being terminated.
            try {
               Subscription subs = (Subscription)subscriptions.nextElement();
               SipRequest notify = createNotifyRequest(subs, STATE_TERMINATED, 1);
               notify.setIsP2P(true);
               
               logger.debug("PresenceUA.terminateIncomingSubscriptions( ):About to send a NOTIFY request to terminate an incoming subscription (" +
                            counter + "/" + all + ")");
               
               requestsToSend.addElement(notify);
               // Entries stay in the incoming table. Each is removed when the response to its
               // terminating NOTIFY arrives.
               subs.setState(1);
               // Clear subscription's expiry time
               subs.setExpiryTime(-1);
               
               counter++;
            } catch (Exception e) {
               logger.error("PresenceUA.terminateIncomingSubscriptions( ): An exception was caught: " +
                            e.toString());
               e.printStackTrace();
            }
         }
      } // synchronized
      
      // Send the requests outside the synchronized block
      for (i = 0; i < requestsToSend.size(); i++) {
         SipRequest notify = (SipRequest)requestsToSend.elementAt(i);
         buddyListController.addTaskToQueue(new SendSipMessageTask(notify));
      }
      
      logger.exit("PresenceUA.terminateIncomingSubscriptions()");
   }

   /**
    * Sends a SUBSCRIBE request with Expires: 0 to each respected
    * buddy to unsubscribe them
    */
   public void terminateOutgoingSubscriptions() {
      logger.enter("PresenceUA.terminateOutgoingSubscriptions()");
      
      // Set the termination flag
      terminating = true;
      
      Vector requestsToSend = new Vector();
      
      int i;
      
      synchronized (this) {
         // Loop through all outgoing susbcriptions and send a SUBSCRIBE with
         // the Expires header set to 0
         Enumeration subscriptions = outgoingSubscriptions.elements();
         int all = outgoingSubscriptions.size();
         int counter = 1;
   
         while (subscriptions.hasMoreElements()) {
            try {
               Subscription subs = (Subscription)subscriptions.nextElement();
               SipRequest subscribe = createSubsequentSubscribe(subs, 0);
               
               // A subscription without a dialog makes createSubsequentSubscribe return null and
               // is skipped. The counter still advances.
               if(subscribe != null) {
                  subscribe.setIsP2P(true);
                  
                  logger.debug("PresenceUA.terminateIncomingSubscriptions( ): About to send a SUBSCRIBE request to terminate an outgoing subscription (" +
                               counter + "/" + all + ")");
                  
                  // Set the state of the subscription row to terminated
                  subs.setState(1);
                  // Outgoing entries stay in the table after the un-SUBSCRIBE; they are removed
                  // only when a terminated NOTIFY arrives.
                  subs.setExpiryTime(-1);
                  
                  requestsToSend.addElement(subscribe);
               }
               counter++;
            } catch (Exception e) {
               logger.error("PresenceUA.terminateOutgoingSubscriptions( ): An exception was caught: " +
                            e.toString());
               e.printStackTrace();
            }
         }
      } // synchronized
      
      // Send the requests outside the synchronized block
      for (i = 0; i < requestsToSend.size(); i ++) {
         SipRequest subscribe = (SipRequest) requestsToSend.elementAt(i);
         buddyListController.addTaskToQueue(new SendSipMessageTask(subscribe));
      }
      
      logger.exit("PresenceUA.terminateOutgoingSubscriptions()");
   }
}
