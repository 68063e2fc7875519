package com.ericsson.p2psip.presence;

import com.ericsson.jiam.sip.header.CallIDHeader;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.ExtensionHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.SipDialog;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.IPEndpoint;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PresenceUA {

    Log log = Log.create("PresenceUA");
    private ClientEventListener service;
    private SessionTable incomingSubscriptions = new SessionTable();
    private SessionTable outgoingSubscriptions = new SessionTable();
    private static final String SUBSCRIPTION_STATE_HEADER = "Subscription-State";
    private static final String PIDF_CONTENT_TYPE = "application/pidf+xml";
    public static final String STATE_ACTIVE = "active";
    public static final String STATE_TERMINATED = "terminated";
    public static final int DEFAULT_EXPIRES = 3600;
    private boolean terminating;
    TimerTask refreshTask;

    /**
     * The constructor initialize the reference of the short information service.
     */
    public PresenceUA(ClientEventListener service) {
        this.service = service;
        this.terminating = false;
    }

    /**
     * This method creates a SIP SUBSCRIBE request with the required headers.
     *
     * @param requestUri The address of the Presence Service (=the buddy).
     * @param uac The UAC adapter to use.
     * @param buddyUri The SIP URI of the buddy.
     * @return A SIP request object representing the SUBSCRIBE request.
     * @throws SipException When a SIP protocol error occurs.
     */
    private SipRequest createInitialSubscribe(String requestUri, UacAdapter uac, String buddyUri) throws SipException {

        // Create an empty SIP request with the specified method and message type.
        SipRequest subscribe = SipSession.createInitialRequest(uac, "SUBSCRIBE", requestUri);

        // Add Event: Presence header
        final String eventHeaderValue = "presence";
        ExtensionHeader eventHeader = new ExtensionHeader("Event", eventHeaderValue);
        subscribe.setHeader(eventHeader);

        // Add Accept header.
        ExtensionHeader acceptHeader = new ExtensionHeader("Accept", PIDF_CONTENT_TYPE);
        subscribe.setHeader(acceptHeader);

        // Add an Expires header.
        ExtensionHeader expiresHeader = new ExtensionHeader("Expires", new Integer(DEFAULT_EXPIRES).toString());
        subscribe.setHeader(expiresHeader);

        // Add 0-length message body.
        ContentLengthHeader contentLength = (ContentLengthHeader) subscribe.getHeader("Content-Length");
        contentLength.setNumber(0);

        // Add To header with the SIP URI of the buddy as the destination.
        Address recipientAddress = new Address(new URI(buddyUri));
        ToHeader to = new ToHeader(recipientAddress);
        subscribe.setHeader(to);

        return subscribe;
    }

    /**
     * This method creates a SUBSCRIBE request for an ongoing subscription dialog.
     * @param subscription The ongoing subscription.
     * @param expiresValue The value of the Expires header of the request.
     * @return The SIP request representing the SUBSCRIBE request, or null if the subscription has no dialog.
     */
    private SipRequest createSubsequentSubscribe(Session subscription, int expiresValue) {

        if (subscription == null) {
            throw new IllegalArgumentException("PresenceUA.createSubsequentSubscribe( ): Subscription is NULL!");
        }

        // Get the dialog for the subscription
        SipDialog dialog = subscription.getHandler();
        if (dialog == null) {
            Buddy buddy = subscription.getBuddy();
            String remoteBuddy = "unknown";
            if (buddy != null) {
                remoteBuddy = buddy.getDisplayName();
            }
            log.error("PresenceUA.createSubsequentSubscribe( ): Dialog is NULL for the subscription! Remote buddy: '" + remoteBuddy + "'");
            return null;
        }

        // Create an empty SIP request with the specified method and message type.
        SipRequest subscribe = dialog.createRequest("SUBSCRIBE");

        // Add Event: Presence header
        final String eventHeaderValue = "presence";
        ExtensionHeader eventHeader = new ExtensionHeader("Event", eventHeaderValue);
        subscribe.setHeader(eventHeader);

        // Add Accept header.
        ExtensionHeader acceptHeader = new ExtensionHeader("Accept", PIDF_CONTENT_TYPE);
        subscribe.setHeader(acceptHeader);

        // Add an Expires header with the specified value.
        ExtensionHeader expiresHeader = new ExtensionHeader("Expires", new Integer(expiresValue).toString());
        subscribe.setHeader(expiresHeader);

        // Add 0-length message body.
        ContentLengthHeader contentLength = (ContentLengthHeader) subscribe.getHeader("Content-Length");
        contentLength.setNumber(0);

        return subscribe;
    }

    /**
     * This method creates a NOTIFY request for a buddy.
     *
     * @param subscription The subscription of the buddy.
     * @param subscriptionState SubscriptionState parameter of the body of the NOTIFY request.
     * @param status The status of the user.
     * @return The SIP request representing the NOTIFY request.
     */
    private SipRequest createNotifyRequest(Session subscription, String subscriptionState, int status) {
        log.logMethodEntry("PresenceUA.createNotifyRequest( )");

        if (subscription == null) {
            throw new IllegalArgumentException("PresenceUA.createNotifyRequest( ): The Subscription object provided as input is NULL!");
        }

        // Get the dialog for the subscription
        SipDialog dialog = subscription.getHandler();
        if (dialog == null) {
            log.error("PresenceUA.createNotifyRequest( ): The dialog of the subcription is NULL!");
        }

        // Create an empty SIP request with the specified method and message type.
        SipRequest notify = dialog.createRequest("NOTIFY");

        // Add Event: Presence header
        final String eventHeaderValue = "presence";
        ExtensionHeader eventHeader = new ExtensionHeader("Event", eventHeaderValue);
        notify.setHeader(eventHeader);

        // Add Subscription-State header with the specified value.
        ExtensionHeader subscriptionStateHeader = new ExtensionHeader(SUBSCRIPTION_STATE_HEADER, subscriptionState);
        notify.setHeader(subscriptionStateHeader);

        // Add Content-Type header.
        ContentTypeHeader contentType = new ContentTypeHeader("application", "pidf+xml");
        notify.setHeader(contentType);

        ContentLengthHeader contentLength = (ContentLengthHeader) notify.getHeader("Content-Length");

        // Create message body as a PIDF XML document.
        String body = PresenceStatus.buildDocument(status, service.getBuddy(), subscriptionState);
        contentLength.setNumber(body.getBytes().length);
        notify.setBody(body.getBytes());

        log.logMethodExit("PresenceUA.createNotifyRequest( )");

        return notify;
    }

    /**
     * This method creates a subscription to a buddy. It
     * constructs the SUBSCRIBE request, creates a new subscription object,
     * puts it to the hash table of outgoing subscription and finally sends
     * the request.
     * @param buddy The buddy whose status is to be monitored.
     * @param uac The UAC adapter, which knows the local SIP URI of the sender etc.
     * @param buddyEndPoint If not null, the host and port to put into the Contact header of the request.
     */
    public void createSubscription(Buddy buddy, UacAdapter uac, IPEndpoint buddyEndPoint) {
        log.logMethodEntry("PresenceUA.createSubscription( )");

        Session subscription = new OutgoingSubscription(buddy);

        SipRequest subscribe = null;

        // Get the IP address of the buddy to send the request to
        IPEndpoint destination = buddy.getContact();
        if (destination == null) {
            throw new NullPointerException("PresenceUA.createSubscription( ): Sending to a NULL IP address!");
        }
        log.info("PresenceUA.createSubscription( ): Remote IP: " + destination.toString());

        // Create a Request-URI.
        URI uri = new URI(buddy.getUri());
        // The Request-URI takes the user part of the buddy URI and the host and port of its
        // contact endpoint; the user info is concatenated straight with the address, so it must
        // already end with '@'.
        String requestUri = "sip:" + uri.getUserInfo() + destination.getIpAddress() + ":" + destination.getPort();
        log.debug("PresenceUA.createSubscription( ): Request-URI: " + requestUri);

        // Create an initial SUBSCRIBE request for the buddy.
        try {
            subscribe = createInitialSubscribe(requestUri, uac, buddy.getUri());
        } catch (SipException e) {
            log.error("PresenceUA.createSubscription( ): Failed to create a SUBSCRIBE request: " + e.toString());
            e.printStackTrace();
            return;
        }

        // Store the call-id of the new subscription.
        String callId = ((CallIDHeader) subscribe.getHeader("Call-ID")).getCallId();

        // Associate the client transaction with the new subscription.
        subscription.setDialog(subscribe.getSession());
        subscription.setUri(callId);

        // Set new hostport
        if (buddyEndPoint != null) {
            ContactHeader cl = (ContactHeader) subscribe.getHeader("Contact");
            HostPort hp = cl.getContact(0).getAddress().getURI().getHostPort();
            hp.setHost(buddyEndPoint.getIpAddress());
            hp.setPort(buddyEndPoint.getPort());
            log.debug("PresenceUA.createSubscription( ): Contact hostport was replaced.");
        }

        subscribe.setIsP2P(true);
        try {
            service.scheduleTask(new OutgoingMessage(subscribe));
            // The subscription is stored only after send returns without an exception, so a failed
            // send leaves no table entry; a fast response arriving before the put would find no
            // subscription.
            synchronized(this) {
                // Put the new subscription to the table of outgoing subscriptions.
                outgoingSubscriptions.put(callId, subscription);
            }
            log.info("PresenceUA.createSubscription( ): An outgoing subscription with id '" + callId + " ' was stored.");
        } catch (Exception e) {
            log.error("PresenceUA.createSubscription( ): Failed to send a SUBSCRIBE request: " + e.toString());
            e.printStackTrace();
        }

        log.logMethodExit("PresenceUA.createSubscription( )");
    }

    /**
     * This method is responsible for handling SUBSCRIBE requests, which refresh an existing subscription.
     * @param request The request to process.
     * @param expires The expires value specified in the request.
     * @param callId The call-id of the subscription.
     */
    public void receiveRefreshSubscribe(SipRequest request, int expires, String callId) {
        log.logMethodEntry("PresenceUA.receiveRefreshSubscribe( )");

        try {
            // A refresh while terminating is rejected with 480 and the subscription keeps its old
            // timeout.
            if (this.terminating == true) {
                // The presence UA has been terminated, so send a 480 response and exit.
                log.debug("Rejecting a refresh SUBSCRIBE request since the presence UA is terminating.");
                sendResponse(request, 480);
                return;
            }

            // The 200 OK is sent before the subscription is looked up, so the refresh is
            // acknowledged even if the timer or NOTIFY step fails below.
            SipResponse response = request.createResponse(200);
            // Add Expires header.
            ExtensionHeader expiresHeader = new ExtensionHeader("Expires", new Integer(expires).toString());
            response.setHeader(expiresHeader);

            // Send the response.
            log.debug("PresenceUA.receiveRefreshSubscbribe( ): Sending a 200 OK response to refresh SUBSCRIBE.");
            service.scheduleTask(new OutgoingMessage(response));

            Session subscription = null;
            synchronized(this) {
                // Get the subscription with the matching call-id from the incoming subscriptions.
                subscription = (Session) incomingSubscriptions.get(callId);
            }

            // Refresh timeout of the subscription.
            startRefreshTimer(expires, subscription);

            // NOTIFY back the current status.
            SipRequest notify = createNotifyRequest(subscription, STATE_ACTIVE, service.getBuddy().getStatus());
            notify.setIsP2P(true);
            log.debug("PresenceUA.receiveRefreshlSubscribe( ): About to send a NOTIFY request.");
            service.scheduleTask(new OutgoingMessage(notify));

        } catch (Exception e) {
            log.error("PresenceUA.receiveRefreshSubscribe( ): An exception was caught: " + e.toString());
        }

        log.logMethodExit("PresenceUA.receiveRefreshSubscribe( )");
    }

    /**
     * This method handles initial SUBSCRIBE requests.
     *
     * @param request The SIP request to process.
     * @param expires The expires value specified in the SUBSCRIBE request.
     * @param callId The call-id of the new subscription.
     */
    private void receiveInitialSubscribe(SipRequest request, int expires, String callId) {

        // Get sender's SIP URI from the From header.
        String senderUri = ((FromHeader) request.getHeader("From")).getAddress().getURIWithoutParams();

        log.info("PresenceUA.UAS.receiveSubscribe( ): Sender's SIP URI: " + senderUri);

        // Make sure that the sender of the SUBSCRIBE is included in the buddy list.
        Buddy sender = service.getBuddyList().getBuddy(senderUri);
        // Only senders found in the buddy list by their From URI are accepted; everyone else gets
        // 480, even while terminating.
        if (sender != null) {
            if (this.terminating == true) {
                // The presence UA has been terminated, so send a 480 response and exit.
                log.info("Rejecting an initial SUBSCRIBE request since the presence UA is terminating.");
                sendResponse(request, 480);
                return;
            }    // Create a new  subscription.
            Session subscription = new IncomingSubscription(sender);

            try {
                SipResponse response = request.createResponse(200);

                // Add Expires header.
                ExtensionHeader expiresHeader = new ExtensionHeader("Expires", new Integer(expires).toString());
                response.setHeader(expiresHeader);

                // The 200 OK (its To tag set by createResponse) is sent before the dialog is read from
                // the response, so the subscription's handler is a dialog carrying the local tag.
                response.send();

                subscription.setHandler(response.getDialog());
                subscription.setDialog(request.getSession());
                subscription.setUri(callId);

                // Start supervision timer for the new subscription.
                startRefreshTimer(expires, subscription);

                synchronized(this) {
                    // Put the subscription to the table of  subscriptions.
                    incomingSubscriptions.put(callId, subscription);
                }

                // NOTIFY back the current status.
                SipRequest notify = createNotifyRequest(subscription, STATE_ACTIVE, service.getBuddy().getStatus());
                notify.setIsP2P(true);
                log.info("PresenceUA.receiveInitialSubscribe( ): About to send a NOTIFY request.");
                service.scheduleTask(new OutgoingMessage(notify));
            } catch (SipException e) {
                log.error("PresenceUA.receiveSubscribe( ): An exception was caught: " + e.toString());
                e.printStackTrace();
            }

            // Check whether to initiate an out-of-turn presence lookup for the watcher.
            if (sender.getStatus() == 1) {
                if (service.getPendingLookups().add(sender, 1) == true) {
                    log.info("PresenceUA.receiveInitialSubscribe( ): Sending a triggered lookup for " + sender.getUri());
                    service.getTaskPool().put(new LookupTask(sender));
                }
            }
        } else {    // Sender is not a buddy; reject.
            log.warning("PresenceUA.receiveInitialSubscribe( ): A SUBSCRIBE request was received from a non-buddy (" + senderUri + "). Rejecting with a 480 response. Size of buddy list: " + service.getBuddyList().getBuddyCount());
            sendResponse(request, 480);
        }
    }

    // Returns the expiry time of the earliest expiring outgoing or incoming subscription or -1
    // if there are no subscriptions.
    final long getEarliestExpiry() {
        long earliest = -1;
        synchronized (this) {
            long in = incomingSubscriptions.getEarliestExpiry();
            long out = outgoingSubscriptions.getEarliestExpiry();
            if (out == -1) {
                earliest = in;
            } else if (in == -1) {
                earliest = out;
            } else if (in < out) {
                earliest = in;
            } else {
                earliest = out;
            }
            return earliest;
        }
    }

    /**
     * Starts (or replaces/refreshes) the refresh timer associated with a subscription
     */
    private void startRefreshTimer(int expiresValue, Session subscription) {
        long newExpiry;
        long earliest;

        // Negative values clamp to 0 and values above Integer.MAX_VALUE / 1000 clamp to that
        // bound, so the multiplication by 1000 below cannot overflow an int; for example 3600
        // becomes 3600000 ms.
        if (expiresValue < 0) {
            expiresValue = 0;
        } else if (expiresValue > Integer.MAX_VALUE / 1000) {
            expiresValue = Integer.MAX_VALUE / 1000;
        }
        expiresValue *= 1000;

        // The expiry is derived from the millisecond timeout passed here and read back by
        // getExpiry, so the clamp above must run first.
        subscription.handleTimeout(expiresValue);
        newExpiry = subscription.getExpiry();
        // Schedule the new timeout only if the new subscription expires before any other
        // (already existing) subscription or if there are no other subscriptions.
        if (refreshTask == null) {
            // No previous refresh task, simply start a new one.
            log.debug("PresenceUA.startRefreshTimer( ): The refresh timer is not running yet. It will fire in " + expiresValue / 1000 + " seconds.");
            synchronized(this) {
                setRefreshTimer(newExpiry);
            }
        } else {
            // getEarliestExpiry already includes this subscription's new expiry if it is stored in
            // a table, so newExpiry equal to earliest still reschedules; that is why the test is
            // <= and not <.
            earliest = getEarliestExpiry();
            if (earliest == -1 || newExpiry <= earliest) {
                // Kill the old timeout task
                log.debug("PresenceUA.startRefreshTimer( ): The new subscription expires earlier than any existing one. Setting the refresh timer to fire in " + expiresValue / 1000 + " seconds. Earliest expiring existing subscription: " + earliest + "ms.");
                synchronized(this) {
                    // The old task is cancelled before a new one is made, so two RefreshTask
                    // instances never both stay scheduled from this path; setRefreshTimer replaces
                    // refreshTask.
                    refreshTask.cancel();
                    // Start a new timer and start it.
                    setRefreshTimer(newExpiry);
                }
            }
        }
    }

    /**
     * Collect all subscriptions, whose refresh timer has fired.
     */
    public Vector getAllSubscriptions() {
        Vector expired = new Vector();

        synchronized(this) {
            incomingSubscriptions.collectExpired(expired);
            outgoingSubscriptions.collectExpired(expired);
        }
        return expired;
    }

    /**
     * When a subscription expires, the subscription is either terminated (incoming subscription)
     * or refreshed (outgoing subscription).
     */
    void processExpiredSubscription(Session subscription) {

        if (subscription instanceof IncomingSubscription) {
            // Incoming subscription; terminate it and send NOTIFY request.
            synchronized (this) {
                // Send NOTIFY request
                SipRequest notify = createNotifyRequest(subscription, STATE_TERMINATED, 1);
                notify.setIsP2P(true);
                log.debug("PresenceUA.processExpiredSubscription( ): An incoming subscription was not refreshed on time." + "About to send a NOTIFY request to terminate the subscription.");
                // State 1 marks the subscription for removal; receiveNotifyResponse removes it
                // from the table once the NOTIFY is answered.
                subscription.setState(1);
                service.scheduleTask(new OutgoingMessage(notify));  // This removes the incoming subscription after a response received.

                // Disable the timeout; the subscription is removed on the response in receiveNotifyResponse().
                subscription.handleTimeout(-1);
            }
        } else {    // Outgoing subscription; refresh the subscription.
            synchronized(this) {

                // Request with a default expires value
                log.debug("PresenceUA.processExpiredSubscription( ): About to refresh an outgoing subscription.");
                // Returns null when the subscription has no dialog yet; setRetransmittable on the
                // next line would then throw.
                SipRequest subscribe = createSubsequentSubscribe(subscription, PresenceUA.DEFAULT_EXPIRES);
                subscribe.setIsP2P(true);
                service.scheduleTask(new OutgoingMessage(subscribe));

                int expires = PresenceUA.DEFAULT_EXPIRES;
                expires *= 1000;
                // The next refresh is armed for the full DEFAULT_EXPIRES of 3600000 ms, regardless
                // of what Expires the answer grants; a later 200 or 202 with Expires resets it.
                subscription.handleTimeout(expires);
            }
        }
    }

    /** Start (or restart) the subscription refresh timer */
    void setRefreshTimer(long expiry) {
        // Each call creates a new Timer, so every rescheduling runs on its own timer thread; the
        // task fires once at the absolute time expiry, in milliseconds since the epoch.
        refreshTask = new RefreshTask(this);
        try {
            Timer timer = new Timer();
            timer.schedule(refreshTask, new Date(expiry));
            // Only used for the log message; a negative value means the expiry is already past and
            // the task runs at once.
            long seconds = (expiry - (new Date()).getTime()) / 1000;
            log.debug("PresenceUA.setRefreshTimer( ): The subscription refresh timer (" + expiry + "ms) was started " + "(will fire in " + seconds + " seconds).");
        } catch (Exception e) {
            log.error("PresenceUA.setRefreshTimer( ): ERROR: An exception was caught while scheduling a timer: " + e.toString());
        }
    }

    /**
     * This method is responsible for handling SUBSCRIBE requests.
     * @param request The request to process.
     */
    public void receiveSubscribe(SipRequest request) {

        // Check what is the expires value of the SUBSCRIBE request.
        ExtensionHeader expires = (ExtensionHeader) request.getHeader("Expires");
        // A SUBSCRIBE without Expires is dropped with no response at all, while an unparsable
        // value gets a 400.
        if (expires == null) {
            log.warning("PresenceUA.receiveSubscribe( ): The SUBSCRIBE request does not contain an Expires header!");
            return;
        }
        int expiresValue;
        try {
            expiresValue = Integer.parseInt(expires.getValue());
        } catch (NumberFormatException e) {
            log.warning("PresenceUA.receiveSubscribe( ): The SUBSCRIBE request contains an invalid Expires header value.");
            sendResponse(request, 400);
            return;
        }
        // An Expires value of zero or below is treated as an un-SUBSCRIBE; a positive value is
        // matched by Call-ID against the incoming subscriptions to decide between a new
        // subscription and a refresh.
        if (expiresValue > 0) {
            // Check if the subscription is known.
            String callId = ((CallIDHeader) request.getHeader("Call-ID")).getCallId();
            Session subscription = null;
            synchronized(this) {
                // Search for the incoming subscription of the sender
                subscription = (Session) incomingSubscriptions.get(callId);
            }
            // Process the SUBSCRIBE request depending on whether it creates a new subscription or
            // whether it is a refresh of an existing subscription.
            if (subscription == null) {
                receiveInitialSubscribe(request, expiresValue, callId);
            } else {
                receiveRefreshSubscribe(request, expiresValue, callId);
            }
        } else {
            receiveUnsubscribe(request);
        }
    }

    private void receiveUnsubscribe(SipRequest request) {
        log.debug("PresenceUA.receiveSubscribe( ): An un-SUBSCRIBE request was received.");

        // Get to the subscription.
        String callId = ((CallIDHeader) request.getHeader("Call-ID")).getCallId();
        Session subscription = null;
        synchronized(this) {
            // Search for the incoming subscription of the sender
            subscription = (Session) incomingSubscriptions.get(callId);
        }
        if (subscription == null) {
            // An un-SUBSCRIBE should always refer to an existing subscription.
            sendResponse(request, 481);
            log.warning("PresenceUA.receiveTerminatingSubscribe( ): Could not find and outgoing subscription with call-ID '" + callId + "'");
            return;
        }

        sendResponse(request, 200);

        // Send NOTIFY request to terminate the subscription.
        SipRequest notify = createNotifyRequest(subscription, STATE_TERMINATED, 1);
        notify.setIsP2P(true);
        log.debug("PresenceUA.receiveTerminatingSubscribe( ): About to send a final NOTIFY request.");
        service.scheduleTask(new OutgoingMessage(notify));

        // Mark subscription as terminated (to be removed when NOTIFY has been responded to)
        subscription.setState(1);
        subscription.handleTimeout(-1);
    }

    /**
     * This method is responsible for handling SUBSCRIBE responses.
     * @param response The response to process.
     */
    public void receiveSubscribeResponse(SipResponse response) {

        // Get the subscription for which the response was received.
        String callId = ((CallIDHeader) response.getHeader("Call-ID")).getCallId();
        Session subscription = null;
        synchronized(this) {
            subscription = (Session) outgoingSubscriptions.get(callId);
        }

        // Check what is the status code of the response.
        int responseCode = response.getStatusCode();
        log.info("PresenceUA.receiveSubscribeResponse( ): Received a SUBSCRIBE " + responseCode + " response.");

        if (subscription != null) {
            if (responseCode == 200 || responseCode == 202) {
                // Store the dialog, if this is the first subscribe-retry to be accepted.
                if (subscription.getHandler() == null) {
                    SipDialog dialog = response.getDialog();

                    if (dialog == null) {
                        throw new NullPointerException("PresenceUA.receiveSubscribeResponse( ): The dialog of the response is NULL!");
                    }

                    subscription.setHandler(dialog);
                    log.debug("PresenceUA.receiveSubscribeResponse( ): The dialog of the subscription was set to '" + dialog.toString() + "'");

                    // Set the remote target if it was not set by the stack.
                    if (dialog.getRemoteTarget() == null) {
                        Buddy buddy = subscription.getBuddy();
                        IPEndpoint remoteHost = buddy.getContact();
                        URI buddyUri = new URI(buddy.getUri());
                        URI remoteTarget = new URI("sip:" + buddyUri.getUserInfo().toString() + remoteHost.getIpAddress() + ":" + remoteHost.getPort());
                        dialog.setRemoteTarget(remoteTarget);
                    }
                }

                // Check how long subscription lasts and set a timer to refresh it if needed.
                ExtensionHeader expires = (ExtensionHeader) response.getHeader("Expires");
                // A missing or unparsable Expires falls back to DEFAULT_EXPIRES rather than
                // dropping the subscription.
                if (expires == null) {
                    log.warning("PresenceUA.receiveSubscribeResponse( ): The SUBSCRIBE response does not contain an Expires header!");
                    startRefreshTimer(DEFAULT_EXPIRES, subscription);
                } else {
                    int expiresValue;
                    try {
                        expiresValue = Integer.parseInt(expires.getValue());
                    } catch (NumberFormatException e) {
                        log.warning("PresenceUA.receiveSubscribeResponse( ): The SUBSCRIBE response contains an invalid Expires header value!");
                        expiresValue = DEFAULT_EXPIRES;
                    }
                    startRefreshTimer(expiresValue, subscription);
                }
            } else if (responseCode == 200 || responseCode == 202) {
                // Do nothing
            } else {
                // We get here due to an error.
                Buddy buddy = subscription.getBuddy();
                String remoteBuddy = "unknown";
                if (buddy != null) {
                    remoteBuddy = buddy.getDisplayName();
                }
                log.warning("PresenceUA.receiveSubscribeResponse( ): An error response was received to a SUBSCRIBE request: " + responseCode + ", remote buddy: '" + remoteBuddy + "'");
            }
        } else {
            log.warning("PresenceUA.receiveSubscribeResponse( ): Could not find a subscription for a SUBSCRIBE response!");
        }
    }

    /**
     * This method is responsible for handling NOTIFY responses.
     * @param response The response to process.
     */
    public void receiveNotifyResponse(SipResponse response) {
        log.debug("PresenceUA.receiveNotifyResponse( ): A NOTIFY response was received.");
        Session subscription = null;
        String callId = ((CallIDHeader) response.getHeader("Call-ID")).getCallId();

        synchronized(this) {
            subscription = (Session) incomingSubscriptions.get(callId);

            // If there is a subscription associated with the response and it is a subscription
            // to be terminated, remove it.
            if (subscription != null && subscription.isActive()) {
                log.debug("PresenceUA.receiveNotifyResponse( ): A response to a final NOTIFY, so removing the incoming subscription.");
                incomingSubscriptions.remove(callId);
                log.debug("PresenceUA.receiveNotifyResponse( ): Remaining number of incoming subscriptions: " + incomingSubscriptions.size());
            }
        }
    }

    /**
     * Sends a response to a request.
     * @param request The request to which the response is sent.
     * @param responseCode The response code to send the request.
     */
    private void sendResponse(SipRequest request, int responseCode) {
        log.debug("PresenceUA.sendResponse( ): Sending a " + responseCode + " response to a " + request.getMethod() + " request.");

        try {
            SipResponse response = request.createResponse(responseCode);
            service.scheduleTask(new OutgoingMessage(response));
        } catch (SipException e) {
            log.warning("PresenceUA.sendResponse( ): An exception was caught: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * This method sends NOTIFY requests to all the watchers of the user.
     * @param status The status of the user.
     */
    public void notifyWatchers(int status) {
        log.logMethodEntry("PresenceUA.notifyWatchers()");

        // Go through the current incoming subscriptions and send a NOTIFY request for each.
        Enumeration subscriptions = null;
        Vector requests = new Vector();
        Session subscription = null;
        SipRequest notify = null;
        int totalNumber;
        int remaining = 1;
        // NOTIFYs are built under the lock and sent after releasing it, so a slow send does not
        // block other table access.
        synchronized(this) {
            subscriptions = incomingSubscriptions.elements();
            totalNumber = incomingSubscriptions.size();
            while (subscriptions.hasMoreElements() == true) {
                subscription = (Session) subscriptions.nextElement();
                notify = createNotifyRequest(subscription, "active", status);
                notify.setIsP2P(true);
                log.debug("PresenceUA.notifyWatchers( ): About to send a NOTIFY request with new presence state to a watcher (" + remaining + "/" + totalNumber + ")");
                requests.addElement(notify);
                remaining++;
            }
        }
        for (int i = 0; i<requests.size(); i++) {
            notify = (SipRequest) requests.elementAt(i);
            service.scheduleTask(new OutgoingMessage(notify));
        }

        log.logMethodExit("PresenceUA.notifyWatchers()");
    }

    /**
     * This method handles NOTIFY requests.
     * @param request The request to process.
     */
    public void receiveNotify(SipRequest request) {
        log.logMethodEntry("PresenceUA.receiveNotify( )");
        // Check the subscription state.

        ExtensionHeader hdr = (ExtensionHeader) request.getHeader(SUBSCRIPTION_STATE_HEADER);
        if (hdr == null) {
            log.warning("PresenceUA.receiveNotify( ): No Subscription-State header field was present in NOTIFY.");
            sendResponse(request, 400);
            return;
        }

        // Get to the outgoing subscription to which the NOTIFY refers.
        String callId = ((CallIDHeader) request.getHeader("Call-ID")).getCallId();
        Session subscription = null;
        synchronized(this) {
            subscription = (Session) outgoingSubscriptions.get(callId);
        }

        if (subscription == null) {
            // We did not find an outgoing subscription with the call-id.
            sendResponse(request, 481);
            log.warning("PresenceUA.receiveNotify( ): Could not find an outgoing subscription with call-ID '" + callId + "'");
            return;
        }

        // Get the actual subscription state from the header.
        String state = hdr.getValue();
        // The check is by substring, so a value such as "active;expires=3600" also matches;
        // "active" is tested before "terminated".
        if (state.indexOf(STATE_ACTIVE) >= 0 || state.indexOf("Active") >= 0) {

            // Send a response to the NOTIFY request.
            sendResponse(request, 200);

            // There should be a PIDF document in the body of the request.
            String body = new String(request.getBody());
            log.info("PresenceUA.receiveNotify( ): A NOTIFY was received from " + subscription.getBuddy().getDisplayName() + ". New status: '" + body + "'.");
            try {
                int statusValue = PresenceStatus.parseStatus(body);
                String statusStr = PresenceStatus.statusText(statusValue);
                log.debug("PresenceUA.receiveNotify( ): New status of the buddy: " + statusStr);
                service.getBuddyList().updateBuddyStatus(subscription.getBuddy(), statusValue);
            } catch (ParserException e) {
                log.error("PresenceUA.receiveNotify( ): An exception wascaught: " + e.toString());
            }
        } else if (state.indexOf(STATE_TERMINATED) >= 0 || state.indexOf("Terminated") >= 0) {
            log.info("PresenceUA.receiveNotify( ): A NOTIFY with Subscription-State: terminated was received from " + subscription.getBuddy().getDisplayName());

            // Send a  200 OK response to the NOTIFY; The terminated outgoing subscription will be
            // removed.
            sendResponse(request, 200);
            service.getBuddyList().updateBuddyStatus( subscription.getBuddy(), 1);

            synchronized(this) {
                outgoingSubscriptions.remove(callId);
                log.debug("PresenceUA.receiveNotify( ): Remaining number of outgoing subscriptions: " + outgoingSubscriptions.size());
            }
        }

        log.logMethodExit("PresenceUA.receiveNotify( )");
    }

    /**
     * This method terminates all the incoming subscriptions by sending NOTIFY requests with
     * Subscription-State "terminated". The method is used before the presence UA is terminated.
     */
    public void terminateIncomingSubscriptions() {
        log.logMethodEntry("PresenceUA.terminateIncomingSubscriptions()");
        // The flag is set before the lock, so new or refreshing SUBSCRIBEs get 480 from then on.
        this.terminating = true;
        Vector requests = new Vector();
        synchronized(this) {
            Enumeration subscriptions = incomingSubscriptions.elements();
            int remaining = 1;
            int totalNumber = incomingSubscriptions.size();
            while (subscriptions.hasMoreElements() == true) {
                try {
                    Session subscription = (Session) subscriptions.nextElement();
                    // Send NOTIFY request to terminate an incoming subscription.
                    SipRequest notify = createNotifyRequest(subscription, STATE_TERMINATED, 1);
                    notify.setIsP2P(true);
                    log.debug("PresenceUA.terminateIncomingSubscriptions( ):About to send a NOTIFY request to terminate an incoming subscription (" + remaining + "/" + totalNumber + ")");
                    requests.addElement(notify);

                    // Mark the subscription as terminated.
                    subscription.setState(1);
                    // Disable the timeout of the subscription.
                    subscription.handleTimeout(-1);
                    remaining++;
                } catch (Exception e) {
                    log.error("PresenceUA.terminateIncomingSubscriptions( ): An exception was caught: " + e.toString());
                    e.printStackTrace();
                }
            }
        }
        // Sending happens outside the lock, for the same reason as in notifyWatchers.
        for (int i = 0; i<requests.size(); i++) {
            SipRequest notify = (SipRequest) requests.elementAt(i);
            service.scheduleTask(new OutgoingMessage(notify));
        }
        log.logMethodExit("PresenceUA.terminateIncomingSubscriptions()");
    }

    /**
     * This method terminates all the outgoing subscriptions by sending SUBSCRIBE requests with
     * Expires header value 0. The method is used before the presence UA is terminated.
     */
    public void terminateOutgoingSubscriptions() {
        log.logMethodEntry("PresenceUA.terminateOutgoingSubscriptions()");
        this.terminating = true;
        Vector requests = new Vector();
        synchronized(this) {
            Enumeration subscriptions = outgoingSubscriptions.elements();
            int remaining = 1;
            int totalNumber = outgoingSubscriptions.size();
            while (subscriptions.hasMoreElements() == true) {
                try {
                    Session subscription = (Session) subscriptions.nextElement();
                    SipRequest subscribe = createSubsequentSubscribe(subscription, 0);

                    // Subscriptions with no dialog are skipped; they stay in the table with their
                    // timeout unchanged.
                    if (subscribe != null) {
                        subscribe.setIsP2P(true);
                        log.debug("PresenceUA.terminateIncomingSubscriptions( ): About to send a SUBSCRIBE request to terminate an outgoing subscription (" + remaining + "/" + totalNumber + ")");

                        // Mark the subscription as terminated.
                        subscription.setState(1);
                        // Disable the timeout of the subscription.
                        subscription.handleTimeout(-1);
                        requests.addElement(subscribe);
                    }
                    remaining++;
                } catch (Exception e) {
                    log.error("PresenceUA.terminateOutgoingSubscriptions( ): An exception was caught: " + e.toString());
                    e.printStackTrace();
                }
            }
        }
        for (int i = 0; i<requests.size(); i++) {
            SipRequest subscribe = (SipRequest) requests.elementAt(i);
            service.scheduleTask(new OutgoingMessage(subscribe));
        }
        log.logMethodExit("PresenceUA.terminateOutgoingSubscriptions()");
    }
}
