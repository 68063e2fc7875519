package com.ericsson.jiam.sip;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.CallIDHeader;
import com.ericsson.jiam.sip.header.RouteHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.parser.SipParser;
import com.ericsson.jiam.sip.util.SipLock;
import com.ericsson.p2psip.util.ConfigData;

import java.util.Enumeration;
import java.util.Hashtable;

/***********************************************************************
 *                                                                     *
 *                              SipCore                                *
 *                                                                     *
 *    A SipCore represents a unit that may send and receive SIP        *
 *    messages and process them for use.  It keeps track of its        *
 *    sessions, routes outgoing messages to transactions or the        *
 *    transport, and matches incoming messages to sessions and         *
 *    dialogs before handing them to the subclass.                     *
 *                                                                     *
 ***********************************************************************/

public abstract class SipCore {

    /**
     * Values for coreType, passed to the constructor and returned by getCoreType.
     */
    public final static int LOCAL  = 0;
    public final static int PUBLIC = 1;

    /**
     * Maps session id to SipSession. Incoming messages are matched by their Call-ID, so a session
     * id is expected to equal that Call-ID.
     */
    private final Hashtable sessionTable = new Hashtable();
    private int coreType;
    private P2PEngine p2pEngine;

    protected SipExceptionHandler exceptionHandler;
    
    //
    // Constructor
    //

    protected SipCore(SipExceptionHandler exceptionHandler, int type, P2PEngine engine) {
        // A handler is required, since handleException calls it with no null check.
        if( exceptionHandler==null )
            throw new NullPointerException();
        this.exceptionHandler = exceptionHandler;
        coreType = type;
        p2pEngine = engine;
    }

    //
    // Public methods
    //

    public int getCoreType() {
        return coreType;
    }

    //
    // Protected methods
    //

    protected void handleException(SipException e) {
        exceptionHandler.handleException(e);
    }

    /**
     * Registers the new session under the id SipSession picked for itself.
     */
    protected SipSession createSipSession() throws SipException {
        SipSession session = new SipSession(this);
        sessionTable.put(session.getId(),session);
        return session;
    }

    /**
     * An existing entry with the same id is replaced and is no longer reachable from the table.
     */
    protected SipSession createSipSession(String id) throws SipException {
        SipSession session = new SipSession(this);
        session.setId(id);
        sessionTable.put(session.getId(), session);
        return session;
    }

    /**
     * Returns null when the message has no Call-ID header or no session holds that id.
     */
    protected SipSession matchSipSession(SipMessage message) {
        CallIDHeader callId =
            (CallIDHeader)message.getHeader(SipConstants.SIP_HEADER_CALL_ID);
        
        if (callId != null) {
            return (SipSession)sessionTable.get(callId.getCallId());
        }
        return null;
    }

    protected void unregisterSipSession(SipSession session) {
        sessionTable.remove(session.getId());
    }

    /**
     * Invalidates all SipSessions of this SipCore and empties the
     * session table.
     */
        
    protected void closeAllSipSessions() {
    
        //
        // Invalidate each session in the session table, then empty
        // the table
        //
        
        Enumeration e = sessionTable.elements();
        // Every session is invalidated before the table is cleared, so none is dropped while still
        // valid.
        while (e.hasMoreElements()) {
            ((SipSession)e.nextElement()).invalidate();
        }
        sessionTable.clear();
    }

    /**
     * All outgoing messages are routed through here for processing and
     * transport.
     *
     * @exception SipException
     */

    protected void send(SipMessage message) throws SipException {
        
        Logger.log("SipCore.send( ): Trying to obtain the lock.", 32);
        // All outgoing sends share one global lock, so messages from different cores and threads
        // are sent one at a time.
        synchronized(SipLock.getInstance()) {
        Logger.log("SipCore.send( ): Got the lock.", 32);
        dispatchOutgoingMessage(message);
	    }
   }

    /**
     * Sends to a given address and port, skipping Route and outbound proxy lookup.
     */
    protected void send(SipRequest message, String destIP, int destPort) throws SipException {
        Logger.log("SipCore.send(SipRequest msg, String ip, int port): Trying to obtain the lock.", 32);
        synchronized(SipLock.getInstance()) {
        Logger.log("SipCore.send( ): Got the lock.", 32);
        dispatchOutgoingRequest(message, destIP, destPort);
	    }
   }

   /**
    * Only INVITE and SUBSCRIBE count as dialog creating here; null gives false.
    */
   public static boolean isDialogInitiatingRequest(String requestMethod) {
        if(    !( SipConstants.SIP_METHOD_INVITE.equals(requestMethod) ) &&
            !( SipConstants.SIP_METHOD_SUBSCRIBE.equals(requestMethod) ) ) {
            Logger.log("SipCore.isDialogInitiatingRequest( ): The " +
                        "request is not a dialog-creating request.", 32);
            return false;
        }
        else {
            Logger.log("SipCore.isDialogInitiatingRequest( ): The " +
                        "request is a dialog-initiating request.", 32);
            return true;
        }
   }

    protected void dispatchOutgoingRequest(SipRequest request, String destIP, 
      int destPort) throws SipException {

        //
        // Connect the request to this SipCore
        //

        request.setCore(this);

        //
        // Determine the transport based on the URI
        // if none is specified.  If the URI scheme
        // is sip, then the default transport will be
        // udp, and if it is sips, the default transport
        // will be tcp
        //

        URI uri = request.getRequestURI();
        // With no transport parameter, a sip URI uses UDP and any other scheme, such as sips, uses
        // TCP.
        String transport = uri.getParameter(SipConstants.SIP_URI_PARAMETER_TRANSPORT);
        if (transport == null) {
            if( SipConstants.SIP_SCHEME.equals(uri.getScheme()) )
                transport = SipConstants.TRANSPORT_UDP;
            else
                transport = SipConstants.TRANSPORT_TCP;
        }

        //
        // Create the transaction with according to the request type.
        // In all cases except for an ACK, there must be a transaction
        // to support the sending operation.  In the ACK case there is
        // no transaction since it is used to terminate a transaction.
        //

        if (SipConstants.SIP_METHOD_ACK.equals(request.getMethod())) {

            //
            // Send the ack directly
            //

            SipClientTransport.send(this,request,destIP,destPort,transport);
        } else {

            //
            // Construct a client transaction and wait for the response.
            // The transaction will send the message from within its
            // constructor.
            //

            new SipClientTransaction(request,destIP,destPort,transport);
        }
    }

    /**
     * Determines the target of an outgoing message and sends it through
     * the transport or a transaction.
     * @exception SipException
     */

    protected void dispatchOutgoingMessage(SipMessage message)
        throws SipException {
            
        Logger.log(this + " is sending " + message.toShortString(), 32);
    
        URI uri = null;
        
        //
        // Set the target URI
        //
        // [1] If the outbound proxy is set, it should be used as the URI
        // [2] The URI of the Route header should be used, if present
        // [3] If a request message is being sent, then the request URI
        //     is the intended target
        //

        String outboundProxyURI = Configuration.getProperty("SIP_PROXY_URI");
        // An outbound proxy comes first, but P2P messages never use it. A proxy URI that fails to
        // parse leaves uri null, so routing falls through to the Route header.
        if (outboundProxyURI != null && !message.isP2P()) {
            try {
                uri = new URI();
                SipParser parser = SipParser.getParser(outboundProxyURI);
                parser.SipURI(uri);    // Set the target URI to the proxy URI
                Logger.log("Target URI set based on " +
                            "outbound proxy.", 32);
            } catch(ParseException e) {
                uri = null;            // Just to make sure
            }    
        }
        
        if (uri == null) {   // Check the route header
            RouteHeader routeHeader =
                (RouteHeader)message.getHeader(SipConstants.SIP_HEADER_ROUTE);
            // Only the first Route entry sets the next hop.
            if (routeHeader != null && routeHeader.getNumberOfRoutes() > 0) {
                uri = routeHeader.getRoute(0).getAddress().getURI();
                Logger.log("Target URI set based on " +
                          "Route header.", 32);
            }
        }
        
        if (message instanceof SipRequest) {
            SipRequest request = (SipRequest)message;

            //
            // Connect the request to this SipCore
            //

            request.setCore(this);
            // Reached only for requests. A response keeps any uri found above but sends through
            // its server transaction instead.
            URI requestURI = request.getRequestURI();

            //
            // Get the URI to send to
            //

            if( requestURI.getParameter(SipConstants.SIP_URI_PARAMETER_P2P) != null) {
                // For p2p request URIs the engine's answer overrides any proxy or Route target. A
                // null answer drops the request without error.
                uri = p2pEngine.resolveURI(requestURI);
                if (uri==null) {
                    Logger.log( "SipCore.dispatchOutgoingMessage( ): " +
                        "A null URI was returned by P2P Engine.", 32);
                    return;
                }
                // With disableSIP set, p2p requests stop here, while other requests are still sent
                // with a console note below.
                if (getP2PConfig().getBooleanProperty("disableSIP")) {
                    Logger.log("SipCore.dispatchOutgoingMessage( ): " +
                               "The SIP request will not really be sent, " +
                               "since SIP has been disabled.", 32);
                    Logger.logToConsole("SIP has been disabled (1), so the message will not be sent.", 32);
                    return;
                }
            }
            else if (uri == null) {   // Use the request URI
                uri = requestURI;
                Logger.log("Target URI set based on " +
                          "Request-URI.", 32);
            }

            //
            // Determine the transport based on the URI
            // if none is specified.
            //

            String transport = uri.getParameter(SipConstants.SIP_URI_PARAMETER_TRANSPORT);
            if (transport == null) {
                // A host name without a port would need a DNS lookup, which is not supported, so
                // it fails. An IP address or an explicit port is required.
                if( !uri.getHostPort().isIPAddress() && uri.getHostPort().getPort() == -1)
                    throw new RuntimeException("DNS lookup is not implemented in " + this);
                
                if( SipConstants.SIP_SCHEME.equals(uri.getScheme()) )
                    transport = SipConstants.TRANSPORT_UDP;
                else
                    transport = SipConstants.TRANSPORT_TCP;
            }

            //
            // Create the transaction with according to the request type.
            // In all cases except for an ACK, there must be a transaction
            // to support the sending operation.  In the ACK case there is
            // no transaction since it is used to terminate a transaction.
            //

            if( getP2PConfig().getBooleanProperty("disableSIP") ) {
                Logger.logToConsole("SIP has been disabled (2), but the message will be sent anyway.", 32);
            }

            // ACK is sent straight through the transport because it has no transaction of its own.
            if (SipConstants.SIP_METHOD_ACK.equals(request.getMethod())) {

                //
                // Send the ACK directly
                //

                SipClientTransport.send(this,request,
                    uri.getHostPort().getHost(),uri.getSchemedPort(),transport);

            } else {

                //
                // Construct a client transaction and wait for the response.
                // The transaction will send the message from within its
                // constructor.
                //

                new SipClientTransaction(request,
                    uri.getHostPort().getHost(),uri.getSchemedPort(),transport);
            }

        } else if (message instanceof SipResponse) {
            SipResponse response = (SipResponse)message;

            //
            // Get the transaction id to find out who to send the
            // message to
            //

            SipTransactionID id = new SipTransactionID(response);

            //
            // Get the transaction associated with the id
            //

            SipTransaction transaction = SipTransaction.getTransaction(id);
            // A response can only be sent through an existing server transaction. A missing or
            // client transaction is logged and raises a RuntimeException.
            if( !( transaction instanceof SipServerTransaction ) ) { 
                if( transaction == null ) {
                    Logger.log("SipCore.dispatchOutgoingMessage( ): " +
                                "Transaction is NULL!", 32);
                }
                else if ( transaction instanceof SipClientTransaction ) {
                    Logger.log("SipCore.dispatchOutgoingMessage( ): " +
                    "Expected a server transaction, but got a client transaction.", 32);
                }
                
                throw new RuntimeException(this + " could not obtain Server " +
                                           "Transaction to send " + response.toShortString());
            }

            // 
            // Match, create or update the dialog of the response
            //

           SipDialog dialog =
               SipDialog.matchSipDialog(response, false);
      
            // On the sending side, provisional 101 to 199 and final 2xx answers to INVITE or
            // SUBSCRIBE create the dialog. A 100 never does.
            boolean isDialogInitiatingRequest =
                isDialogInitiatingRequest(response.getRequest().getMethod());

            if(
              	( isDialogInitiatingRequest &&
                    response.getStatusCode() > 100 && response.getStatusCode() <= 299 
                )
              ) {
                if( dialog == null ) {
                    dialog = new SipDialog(response, false);
                }
                else {
                    // Only a 2xx to an existing dialog confirms it, state 2, and resets its route
                    // set.
                    if( response.getStatusCode() >= 200 && response.getStatusCode() <= 299 ) {
                        response.setDialog(dialog);
                        dialog.setState((byte) 2);    // confirmed
                        
                        dialog.recomputeRouteSet(response,false);
                    }
                }

        	}
            else if(
            	 ( dialog!=null ) && 
		              (
		                (response.getStatusCode()>=300&&response.getStatusCode()<=699) ||
		                  ( 
		                    (response.getStatusCode()>=200 && response.getStatusCode()<=299) && 
		                    SipConstants.SIP_METHOD_BYE.equals(response.getRequest().getMethod())
		                  )
		              )
	          ) {
                dialog.setState((byte) 3);    // terminated
            }
	    
            //
            // Send the response using the server transaction
            //

            ((SipServerTransaction)transaction).send(response);
        }
    }

    /**
     * A request that arrives from the transport gets a new server transaction and is not
     * dispatched yet. Anything coming from a transaction goes straight to dispatch.
     */
    public void receive(SipMessage message,SipTransaction transaction)
        throws SipException {

        Logger.log(this + " received " + message.toShortString() +
                   " from " + (((transaction != null)? transaction.toString() : "transport")),
                   32);

        if (message instanceof SipRequest &&
            transaction == null) {

            //
            // Create a new server transaction for the incoming request
            //

            new SipServerTransaction((SipRequest)message);
        } else {
            dispatchIncomingMessage(message);
        }
    }

    protected void dispatchIncomingMessage(SipMessage message)
    throws SipException {
        
        Logger.log( "SipCore.dispatchIncomingMessage( ): " +
                    "Size of session table: " +  sessionTable.size(), 32);

        // With no matching session, a request gets a new SipSession. A response without one is
        // passed on with no session.
        SipSession session = matchSipSession(message);
        if (session != null) {
            message.setSession(session);
            Logger.log(this +" found " +
                             "matching " + session, 32);
        }
        else {
            if( message instanceof SipRequest )
                session = new SipSession(this,(SipRequest)message);
        }

        // If the message has a tag in the To header, then it should be part of a dialog
        // Find the appropriate SipDialog object and assign it to the message
        ToHeader toHeader =  (ToHeader)message.getHeader(SipConstants.SIP_HEADER_TO);
        SipDialog dialog;

        // Only a To tag marks a message as inside a dialog, so untagged requests skip the dialog
        // checks.
        if(    toHeader != null &&
            toHeader.getParameter(SipConstants.SIP_PARAMETER_TAG) != null
        ) {
            dialog = SipDialog.matchSipDialog(message, true);
            message.setDialog(dialog);
            
            if(message instanceof SipResponse ) {
                SipResponse response = (SipResponse) message;
                boolean isDialogInitiatingRequest =
                    isDialogInitiatingRequest(response.getRequest().getMethod());

                // Unlike the sending path, this range includes 100.
                if(
              	  ( isDialogInitiatingRequest &&
                        response.getStatusCode() >= 100 && response.getStatusCode() <= 299
                    )
                  ) {
                    if( dialog == null ) {
                        dialog = new SipDialog(response, true);
                    }
                    else {
                        if( response.getStatusCode() >= 200 && response.getStatusCode() <= 299 ) {
                            dialog.setState((byte) 2);    // confirmed
                            dialog.recomputeRouteSet(response,true);
                        }
                    }

            	}
                else if(
               	 ( dialog!=null ) &&
			             (
			               (response.getStatusCode()>=300&&response.getStatusCode()<=699) ||
			                 SipConstants.SIP_METHOD_BYE.equals(response.getRequest().getMethod())
			             )
		          ) {
                    dialog.setState((byte) 3);    // terminated
                }
	        }

            if(message instanceof SipRequest) {
                SipRequest request = (SipRequest) message;
                if( dialog == null ) {
                    
                    String proxyMode = Configuration.getProperty("PROXY_MODE");
                    
                    // Outside proxy mode, an in-dialog request with no known dialog is answered
                    // with 481 but is still passed to doMessage.
                    if (proxyMode != null && !proxyMode.equalsIgnoreCase("no")) {
                        Logger.log("SipCore.dispatchIncomingMessage( ): " +
                                    "No dialog was found for the request, " +
                                    "but since in proxy mode, the request will be forwarded anyway.", 32);
                    } else {
                        SipResponse response = request.createResponse(481);
                        response.send();
                    }

                }
                else {
                    // Even if a dialog is found for this request, we still need to 
                    // check the sequence number and send a 500, if needed.

                    CSeqHeader cseqHeader = 
                        (CSeqHeader) request.getHeader(SipConstants.SIP_HEADER_CSEQ);
                    int rsn = cseqHeader.getNumber();

                    // Remote sequence -1 means none seen yet. A lower CSeq draws a 500 but still
                    // reaches doMessage. An equal one is accepted and stored.
                    if( (dialog.getRemoteSeqN() != -1) && (rsn < dialog.getRemoteSeqN()) ) {
                        SipResponse response = request.createResponse(500);
                        response.send();
                    }
                    else
                        dialog.setRemoteSeqN(rsn);
                }
            }
        }
        
        // Every incoming message ends up here, including ones already rejected above.
        doMessage (message);
    }

    /***********************************************************************
     *                                                                     *
     *                      Abstract Protected Methods                     *
     *                                                                     *
     ***********************************************************************/

    /**
     * Processes an incoming SIP message after it has been matched to its
     * session and dialog.
     *
     * @param message The incoming SIP message 
     */    
    protected abstract void doMessage(SipMessage message);
    
    /**
     * Closes down all transactions, connections and sessions.
     */
    
    public void close() throws SipException {
        // Transactions close before connections, and sessions are invalidated last.
        SipTransaction.closeAllTransactions();
        SipIPConnection.closeAllConnections();
        closeAllSipSessions();
    }
    
    /**
     * p2pEngine may be null from the constructor, and this method uses it without a check.
     */
    public ConfigData getP2PConfig() {
        return p2pEngine.getP2pConfigData();
    }
}
