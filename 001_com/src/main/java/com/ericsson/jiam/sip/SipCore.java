package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.Settings;
import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.jiam.header.CSeqHeader;
import com.ericsson.jiam.header.CallIdHeader;
import com.ericsson.jiam.header.RouteHeader;
import com.ericsson.jiam.header.ToHeader;
import com.ericsson.jiam.sip.element.ElementLock;
import com.ericsson.jiam.sip.lexer.ParseException;
import com.ericsson.jiam.sip.lexer.SipParser;
import com.ericsson.jiam.sip.uri.SipUri;
import com.ericsson.p2psip.util.ConfigData;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class <code>SipCore</code> manages SIP client and server transactions and
 * dispatches SIP messages. It works directly with the P2P engine.
 *
 * Dialog states used here: 2 confirmed, 3 terminated.
 */
public abstract class SipCore {

    /**
     * Endpoint operates in local network topology mode.
     */
    public static final int LOCAL_MODE = 0;

    /**
     * Endpoint operates in public network topology mode.
     */
    public static final int PUBLIC_MODE = 1;

    /**
     * The listener that will react to exceptions occurring during SIP transaction processing.
     * <p/>
     * Throwing exceptions is not possible, as the transaction processing flow is interrupted;
     * Therefore we call the listener explicitly.
     */
    protected ExceptionListener stack;

    /**
     * Dictionary of storing sessions.
     */
    private final Hashtable sessions = new Hashtable();

    /**
     * Value specifies whether the core works in public mode or local mode.
     */
    private int mode;

    /**
     * The <code>P2PEngine</code> associated with this stack.
     */
    private P2PEngine handler;

    /**
     * Class constructor.
     *
     * @param listener exception listener implemented by application and
     *                 notified when exceptions occur during JIAM business logic processing
     * @param mode     specifies public mode or local mode
     * @param handler  the P2P engine object
     */
    protected SipCore(ExceptionListener listener, int mode, P2PEngine handler) {
        // Only the listener is required. handler may be null, but getSettings() and the p2p path
        // dereference it.
        if (listener == null) {
            throw new NullPointerException();
        }

        this.stack = listener;
        this.mode = mode;
        this.handler = handler;
    }

    /**
     * Returns the network topology mode of the stack.
     *
     * @return the network topology mode of the stack
     */
    public int getMode() {
        return mode;
    }

    /**
     * Reports exception occurred during SIP transaction processing.
     *
     * @param exc an exception to report
     */
    protected void reportException(SipException exc) {
        stack.onException(exc);
    }

    /**
     * Creates a SIP session object and registers it in the session dictionary.
     *
     * @return a new SIP session object
     * @throws SipException if something goes wrong
     */
    protected SipSession createSession() throws SipException {
        SipSession s = new SipSession(this);
        // Sessions are keyed by Call-ID; a second session with the same Call-ID replaces the first
        // in the table.
        this.sessions.put(s.getCallId(), s);
        return s;
    }

    /**
     * Creates a SIP session object with the given Call-ID and registers it in
     * the session dictionary.
     *
     * @param callId the Call-ID associated with the session
     * @return a new SIP session object
     * @throws SipException if something goes wrong
     */
    protected SipSession createSession(String callId) throws SipException {
        SipSession s = new SipSession(this);
        s.setCallId(callId);
        this.sessions.put(s.getCallId(), s);
        return s;
    }

    /**
     * Tries to find a SIP session matching the SIP message.
     *
     * @param m a SIP message to match
     * @return a matching SIP session for this message, or null
     */
    protected SipSession findSession(SipMessage m) {
        CallIdHeader callId = (CallIdHeader) m.getHeader(SipConstants.HEADER_CALL_ID);
        if (callId != null) {
            // A message without a Call-ID header never matches a session.
            return (SipSession) this.sessions.get(callId.getCallId());
        }
        return null;
    }

    /**
     * Removes the SIP session from the session dictionary.
     *
     * @param s a SIP session to remove
     */
    protected void removeSession(SipSession s) {
        this.sessions.remove(s.getCallId());
    }

    /**
     * Closes all registered SIP sessions.
     */
    protected void closeSessions() {
        // Each session is invalidated before the table is cleared.
        for (Enumeration e = sessions.elements(); e.hasMoreElements(); ) {
            ((SipSession) e.nextElement()).invalidate();
        }
        sessions.clear();
    }

    /**
     * Sends a client-sent SIP message.
     *
     * @param msg a SIP message to send
     * @throws SipException if something goes wrong
     */
    protected void send(SipMessage msg) throws SipException {
        SipLog.logInfo("SipCore.send( ): Trying to obtain the lock.", 32);

        // Both send paths hold the global ElementLock, so outgoing dispatch and transaction
        // creation are serialized.
        synchronized (ElementLock.getLock()) {
            SipLog.logInfo("SipCore.send( ): Got the lock.", 32);
            this.dispatchOutgoing(msg);
        }
    }

    /**
     * Sends a client-sent SIP request when destination is explicitly given.
     *
     * @param request a SIP request to send
     * @param ip      the intended IP
     * @param port    the intended port
     * @throws SipException if something goes wrong
     */
    protected void sendRequest(SipRequest request, String ip, int port) throws SipException {
        SipLog.logInfo("SipCore.send(SipRequest msg, String ip, int port): "
                + "Trying to obtain the lock.", 32);

        synchronized (ElementLock.getLock()) {
            SipLog.logInfo("SipCore.send( ): Got the lock.", 32);
            this.sendRequestInternal(request, ip, port);
        }
    }

    /**
     * Checks if the outgoing/sent request is a dialog-initiating request.
     *
     * @param method the request method
     * @return true if this is a dialog-initiating request
     */
    public static boolean isDialogInitiating(String method) {
        /* check if the SIP request is dialog-initiating */
        boolean isDialogInitiating = ("INVITE".equals(method)
                || "SUBSCRIBE".equals(method));

        if (isDialogInitiating) {
            SipLog.logInfo("SipCore.isDialogInitiatingRequest( ): "
                    + "The request is a dialog-initiating request.", 32);
        } else {
            SipLog.logInfo("SipCore.isDialogInitiatingRequest( ): "
                    + "The request is not a dialog-creating request.", 32);
        }

        return isDialogInitiating;
    }


    /**
     * Sends a request to the given destination, choosing the transport from
     * the Request-URI.
     *
     * @param request the sent request
     * @param ip      the destination IP
     * @param port    the destination port
     * @throws SipException if something goes wrong
     */
    protected void sendRequestInternal(SipRequest request, String ip, int port)
            throws SipException {
        request.setOwner(this);
        SipUri uri = request.getClientInfo();
        String transport = uri.getParameter(SipConstants.PARAM_TRANSPORT);

        if (transport == null) {
            // The sip scheme defaults to UDP; any other scheme, such as sips, defaults to TCP.
            if (SipConstants.SCHEME_SIP.equals(uri.getScheme())) {
                transport = SipConstants.TRANSPORT_UDP;
            } else {
                transport = SipConstants.TRANSPORT_TCP;
            }
        }

        // An ACK gets no client transaction and is sent once.
        if (SipConstants.METHOD_ACK.equals(request.getMethod())) {
            SipClientTransport.send(this, request, ip, port, transport);
        } else {
            new ClientTransaction2(request, ip, port, transport);
        }
    }

    /**
     * Dispatches the SIP message to the target. Use this method for sending
     * client-sent messages. The target is determined based on the following
     * hierarchy: <br>
     * 1. Outbound proxy set in Jiam settings;<br>
     * 2. Route header (if present);<br>
     * 3. Request-URI<br>
     * <p/>
     * If the Request-URI carries the p2p parameter, the target is obtained from
     * the P2P engine. Requests are sent by a new client transaction (ACK
     * directly); responses are sent by their server transaction.
     *
     * @param message the message to send
     * @throws SipException if something goes wrong
     */
    protected void dispatchOutgoing(SipMessage message) throws SipException {
        SipLog.logInfo(this + " is sending " + message.describe(), 32);
        SipUri target = null;
        String handlerMode = Settings.getProperty("SIP_PROXY_URI");

        // An outbound proxy in SIP_PROXY_URI overrides Route and the Request-URI unless the
        // message is lenient. An unparsable proxy URI falls back to Route.
        if (handlerMode != null && !message.isLenient()) {
            try {
                target = new SipUri();
                SipParser.parseUri(handlerMode).populate(target);
                SipLog.logInfo("Target URI set based on outbound proxy.", 32);
            } catch (ParseException e) {
                target = null;
            }
        }

        if (target == null) {
            RouteHeader route = (RouteHeader) message.getHeader(SipConstants.HEADER_ROUTE);
            if (route != null && route.getRouteCount() > 0) {
                target = route.getRoute(0).getNameAddr().getUri();
                SipLog.logInfo("Target URI set based on Route header.", 32);
            }
        }

        if (message instanceof SipRequest) {
            SipRequest request = (SipRequest) message;
            request.setOwner(this);
            SipUri ruri = request.getClientInfo();

            // A p2p Request-URI overrides both the proxy and Route; the engine's URI becomes the
            // target.
            if (ruri.getParameter(SipConstants.PARAM_P2P) != null) {
                // P2P handling
                target = handler.handle(ruri);

                if (target == null) {
                    SipLog.logInfo("SipCore.dispatchOutgoingMessage( ): "
                            + "A null URI was returned by P2P Engine.", 32);
                    return;
                }
                // disableSIP suppresses sending only on the p2p path. Further down it is just
                // logged.
                if (getSettings().getBooleanProperty("disableSIP")) {
                    SipLog.logInfo("SipCore.dispatchOutgoingMessage( ): "
                            + "The SIP request will not really be sent, since SIP has been disabled.", 32);
                    SipLog.logDebug("SIP has been disabled (1), so the message will not be sent.", 32);
                    return;
                }
            } else if (target == null) {
                target = ruri;
                SipLog.logInfo("Target URI set based on Request-URI.", 32);
            }

            // determine transport
            String transport = target.getParameter(SipConstants.PARAM_TRANSPORT);

            if (transport == null) {
                // No lookup is attempted when the host is valid or a port is set; otherwise this
                // throws.
                if (target.getHostPort().isValidHost()
                        || target.getHostPort().getPort() != -1) {
                    // host or port is known, no lookup needed
                } else {
                    // TODO: implement DNS lookup
                    throw new RuntimeException("DNS lookup is not implemented in " + this);
                }

                if (SipConstants.SCHEME_SIP.equals(target.getScheme())) {
                    transport = SipConstants.TRANSPORT_UDP;
                } else {
                    transport = SipConstants.TRANSPORT_TCP;
                }
            }

            if (getSettings().getBooleanProperty("disableSIP")) {
                SipLog.logDebug("SIP has been disabled (2), but the message will be sent anyway.", 32);
            }

            // A non-ACK request is sent by constructing the transaction; the constructor performs
            // the send.
            if (SipConstants.METHOD_ACK.equals(request.getMethod())) {
                SipClientTransport.send(this, request,
                        target.getHostPort().getHost(), target.getPort(), transport);
            } else {
                new ClientTransaction2(request, target.getHostPort().getHost(),
                        target.getPort(), transport);
            }
        } else if (message instanceof SipResponse) {
            SipResponse response = (SipResponse) message;

            // Obtain a matching server transaction
            SipTransaction trans = SipTransaction.find(new TransactionId(response));

            // A response can be sent only through an existing ServerTransaction2; anything else
            // throws.
            if (!(trans instanceof ServerTransaction2)) {
                if (trans == null) {
                    SipLog.logInfo("SipCore.dispatchOutgoingMessage( ): "
                            + "Transaction is NULL!", 32);
                } else if (trans instanceof ClientTransaction2) {
                    SipLog.logInfo("SipCore.dispatchOutgoingMessage( ): "
                            + "Expected a server transaction, but got a client transaction.", 32);
                }
                throw new RuntimeException(this + " could not obtain Server "
                        + "Transaction to send " + response.describe());
            }

            // On the sending side, 101-299 to INVITE or SUBSCRIBE creates a dialog, so a 100 does
            // not. A 2xx also confirms an existing dialog (state 2).
            SipDialog dialog = SipDialog.matchSipDialog((SipMessage) response, false);

            // a dialog-initiating request answered with 101-299
            if (SipCore.isDialogInitiating(response.getRequest().getMethod())
                    && response.getStatusCode() > 100 && response.getStatusCode() <= 299) {

                if (dialog == null) {
                    dialog = new SipDialog(response, false);
                } else if (response.getStatusCode() >= 200 && response.getStatusCode() <= 299) {
                    // the dialog is confirmed
                    response.setDialog(dialog);
                    dialog.setState((byte) 2);
                    dialog.initFromMessage(response, false);
                }
            }

            // The dialog terminates (state 3) on any 3xx-6xx, or on a 2xx to BYE.
            if (dialog != null
                    && ((response.getStatusCode() >= 300 && response.getStatusCode() <= 699)
                    || (response.getStatusCode() >= 200 && response.getStatusCode() <= 299
                    && SipConstants.METHOD_BYE.equals(response.getRequest().getMethod())))) {
                // the dialog is terminated
                dialog.setState((byte) 3);
            }

            ((ServerTransaction2) trans).sendResponse(response);
        }
    }

    /**
     * Dispatches messages received from incoming transactions.
     *
     * @param message     the received message
     * @param transaction the transaction through which the message was received
     * @throws SipException if something goes wrong
     */
    protected void dispatchMessage(SipMessage message, SipTransaction transaction)
            throws SipException {
        SipLog.logInfo(this + " received " + message.describe() + " from "
                + (transaction != null ? transaction.toString() : "transport"), 32);

        // Only a request with no transaction starts a server transaction. Responses, and requests
        // passed on by a transaction, go to dispatchIncoming.
        if (message instanceof SipRequest && transaction == null) {
            // a new request gets a server transaction
            new ServerTransaction2((SipRequest) message);
        } else {
            dispatchIncoming(message);
        }
    }

    /**
     * Handles a received incoming request or response: matches it to a
     * session and a dialog and passes it on to <code>handleMessage</code>.
     *
     * @param msg the received message
     * @throws SipException if something goes wrong
     * @see #dispatchMessage
     */
    protected void dispatchIncoming(SipMessage msg) throws SipException {
        SipLog.logInfo("SipCore.dispatchIncomingMessage( ): " + "Size of session table: "
                + sessions.size(), 32);
        // Obtain a matching incomingSession
        SipSession session = findSession(msg);

        if (session != null) {
            msg.setSession(session);
            SipLog.logInfo(this + " found matching " + session, 32);
        } else if (msg instanceof SipRequest) {
            // An unmatched request creates a new session, but an unmatched response does not.
            new SipSession(this, (SipRequest) msg);
        }

        // check if the To header has a Tag, which will indicate that the
        // received message is part of a dialog.
        ToHeader toHeader = (ToHeader) msg.getHeader(SipConstants.HEADER_TO);
        if (toHeader != null && toHeader.getParameter("tag") != null) {
            // see if the message matches a dialog
            SipDialog dialog = SipDialog.matchSipDialog(msg, true);
            msg.setDialog(dialog);

            if (msg instanceof SipResponse) {
                SipResponse response = (SipResponse) msg;

                // On the receiving side, 100 also creates a dialog, unlike the outgoing path,
                // which needs 101 or more.
                if (SipCore.isDialogInitiating(response.getRequest().getMethod())
                        && response.getStatusCode() >= 100 && response.getStatusCode() <= 299) {
                    if (dialog == null) {
                        dialog = new SipDialog(response, true);
                    } else if (response.getStatusCode() >= 200 && response.getStatusCode() <= 299) {
                        // the dialog is confirmed
                        dialog.setState((byte) 2);
                        dialog.initFromMessage(response, true);
                    }
                }

                // Any response to BYE, even a 1xx, marks the dialog terminated.
                if (dialog != null
                        && ((response.getStatusCode() >= 300 && response.getStatusCode() <= 699)
                        || SipConstants.METHOD_BYE.equals(response.getRequest().getMethod()))) {
                    // the dialog is terminated
                    dialog.setState((byte) 3);
                }
            }

            if (msg instanceof SipRequest) {
                SipRequest request = (SipRequest) msg;

                if (dialog == null) {
                    String proxyMode = Settings.getProperty("PROXY_MODE");
                    // Outside proxy mode (PROXY_MODE unset or "no"), a tagged request with no
                    // dialog is answered with 481.
                    if (proxyMode == null || proxyMode.equalsIgnoreCase("no")) {
                        // If not in proxy mode, send a "481 Call Leg/Transaction Does Not
                        // Exist" response
                        request.createResponse(481).notifyOwner();
                    } else {
                        SipLog.logInfo("SipCore.dispatchIncomingMessage( ): "
                                + "No dialog was found for the request, but since in proxy mode, "
                                + "the request will be forwarded anyway.", 32);
                    }
                } else {
                    /* check if sequence number is out of order */
                    int cseqNum = ((CSeqHeader) request.getHeader(SipConstants.HEADER_CSEQ))
                            .getSequence();

                    // -1 means no remote sequence number has been recorded yet. A lower CSeq gets
                    // a 500, while an equal one is accepted and stored.
                    if ((dialog.getRemoteSeq() != -1) && (cseqNum < dialog.getRemoteSeq())) {
                        request.createResponse(500).notifyOwner();
                    } else {
                        dialog.setRemoteSeq(cseqNum);
                    }
                }
            }
        }

        // handleMessage is called even after a 481 or 500 has been generated.
        this.handleMessage(msg);
    }

    /**
     * Handles the received message and passes it to proper servers.
     *
     * @param msg the incoming SIP message
     */
    protected abstract void handleMessage(SipMessage msg);

    /**
     * Perform a "graceful" termination of the SIP core.
     *
     * @throws SipException if something goes wrong
     */
    public void shutdown() throws SipException {
        // Transactions are closed first so their timers stop before the connections close, and
        // sessions are invalidated last.
        SipTransaction.terminateAll(); // close all transactions
        SipIPConnection.closeAllConnections(); // close all connections
        closeSessions();
    }

    public ConfigData getSettings() {
        // Settings come from the P2P engine, so handler must not be null here.
        return handler.getConfig();
    }
}
