package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.Header;
import com.ericsson.jiam.sip.header.MaxForwardsHeader;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;

/**
 * Class <code>ClientTransaction2</code> is used to represent a client SIP
 * transaction based on RFC 3261.
 *
 * Transaction states used here: 1 Calling, 2 Trying, 3 Proceeding,
 * 4 Completed, 6 Terminated.
 */
public class ClientTransaction2 extends SipTransaction {

    /**************** case specific timers start *****************/

    /**
     * Timer A or E: retransmission of the request over unreliable transport
     * (UDP).
     */
    protected ScheduledTask timerA;

    /**
     * Timer B or F: terminates the transaction after a timeout of 64*T1.
     */
    protected ScheduledTask timerB;

    /**
     * Timer D or K: closes the transaction after completion. It expires after
     * 32 sec for INVITE, or after T4 for non-INVITE requests.
     */
    protected ScheduledTask timerDK;

    /**************** end of specific timers *****************/

    /**
     * The destination/next hop IP to which the request is being sent.
     */
    String host;

    /**
     * The transport over which the request is being sent.
     */
    String transport;

    /**
     * The port to which the request is being sent.
     */
    int port;

    /**
     * Interval for Timer A retransmissions, in milliseconds.
     */
    long retransmitInterval;

    /**
     * Constructor of the class. Creates a new transaction object for the
     * client-sent SIP request.
     *
     * @param request
     *          the client-sent request
     * @param host
     *          the destination host
     * @param port
     *          the destination port
     * @param transport
     *          the transport protocol used
     * @throws SipException
     *           if the request cannot be sent
     */
    protected ClientTransaction2(SipRequest request, String host, int port,
            String transport) throws SipException {
        // Port is not checked, so 0 or a negative port reaches send(); only request, host and
        // transport must be non-null.
        if (request == null || host == null || transport == null) {
            throw new IllegalArgumentException();
        }

        // Timer A starts at T1 (500 ms unless sipTimerT1 overrides it), and RetransmitTask doubles
        // this value after each firing.
        this.retransmitInterval = Configuration.getProperty("sipTimerT1", 500);
        this.setInitialRequest(request);
        this.host = host;
        this.port = port;
        this.transport = transport;

        // receive() branches on these starting states: an INVITE begins in Calling (1), any other
        // method in Trying (2).
        if (isInvite()) {
            this.state = 1; // Calling
        } else {
            this.state = 2; // Trying
        }

        // The Via header is added before the TransactionId is built from the request. The
        // transaction is registered before the first send, so it is already present when a
        // response comes back.
        this.addViaHeader(request);
        this.transactionID = new SipTransactionID(request);
        transactionTable.put(this);

        SipLog.logInfo(this + " is sending " + request.toShortString(), 64);
        // A SipException from this first send closes the transaction before leaving the
        // constructor, and neither timer is started then.
        try {
            SipClientTransport.send(this.getInitialRequest().getCore(), request, this.host, this.port,
                    this.transport);
        } catch (SipException e) {
            this.close();
            throw e;
        }

        /* retransmit the request at the appropriate intervals */
        if (SipConstants.TRANSPORT_UDP.equals(this.transport)) {
            // Only UDP retransmits; TCP and TLS rely on the transport and get just Timer B.
            this.scheduleTimerA();
        }

        // Timer B runs for every transport and ends the transaction unless a response cancels it
        // first.
        this.scheduleTimerB();
    }

    /**
     * Used to schedule/re-schedule a repeating task (retransmission of requests
     * for UDP). It is not used for TCP.
     */
    protected void scheduleTimerA() {
        // Each call creates a new one-shot task. RetransmitTask calls this again after every
        // firing, which produces the repeating schedule. The field always holds the latest task,
        // so cancel() stops only the pending one.
        timerA = new RetransmitTask(this);
        try {
            // Scheduling failures are only logged, so the request is then no longer retransmitted.
            new TimerFacade().schedule2(this.timerA, retransmitInterval);
        } catch (IllegalStateException e) {
            SipLog.logInfo("SipClientTransaction.setTimerAorE(): "
                    + "ERROR: An IllegalStateException was caught: " + e.toString()
                    + ", state: " + state + ", transaction: " + this.toString() + ".", 64);
            e.printStackTrace();
        } catch (Exception e) {
            SipLog.logInfo("SipClientTransaction.setTimerAorE(): "
                    + "ERROR: An exception was caught while scheduling a timer: "
                    + e.toString(), 64);
        }
    }

    /**
     * Used to schedule a one-time task (transaction timeout).
     */
    protected void scheduleTimerB() {
        timerB = new TimeoutTask(this);

        try {
            // 64*T1
            int timerT1 = Configuration.getProperty("sipTimerT1", 500);
            // Shifting left by 6 multiplies by 64, so the default is 500 << 6 = 32000 ms.
            new TimerFacade().schedule2(this.timerB, timerT1 << 6);
        } catch (IllegalStateException e) {
            SipLog.logInfo("SipClientTransaction.setTimerBorF(): "
                    + "ERROR: An IllegalStateException was caught: " + e.toString()
                    + ", state: " + state + ", transaction: " + this.toString() + ".", 64);
            e.printStackTrace();
        } catch (Exception e) {
            SipLog.logInfo("SipClientTransaction.setTimerBorF(): "
                    + "ERROR: An exception was caught while scheduling a timer: "
                    + e.toString(), 64);
        }
    }

    /**
     * Used to schedule the TimerD/TimerK. The delay is 32 sec for INVITE
     * requests, or T4 (5 sec by default) for non-INVITE requests.
     */
    protected void scheduleTimerDK() {
        timerDK = new TimerDKTask(this);

        try {
            int timerT4 = Configuration.getProperty("sipTimerT4", 5000);
            // INVITE uses the constant T1, not sipTimerT1, giving 64 * 500 = 32000 ms. A
            // non-INVITE request uses T4, 5000 ms by default.
            new TimerFacade().schedule2(timerDK, isInvite() ? 64 * 500 : timerT4);
        } catch (IllegalStateException e) {
            SipLog.logInfo("SipClientTransaction.setTimerDorK(): "
                    + "ERROR: An IllegalStateException was caught: " + e.toString()
                    + ", state: " + state + ", transaction: " + this.toString() + ".", 64);
            e.printStackTrace();
        } catch (Exception e) {
            SipLog.logInfo("SipClientTransaction.setTimerDorK(): "
                    + "ERROR: An exception was caught while scheduling a timer: "
                    + e.toString(), 64);
        }
    }

    /**
     * Builds an ACK request to confirm receiving a 3xx, 4xx, 5xx, or 6xx
     * response.
     *
     * @param response
     *          the negative response that has been received
     * @return this client transaction's ACK request
     */
    private SipRequest buildAck(SipResponse response) {
        // construct the ACK request
        SipRequest ack = new SipRequest(SipConstants.SIP_METHOD_ACK, this.getInitialRequest()
                .getRequestURI());

        // Call-ID header
        ack.setHeader(this.getInitialRequest().getHeader(SipConstants.SIP_HEADER_CALL_ID));

        // From header
        ack.setHeader(this.getInitialRequest().getHeader(SipConstants.SIP_HEADER_FROM));

        // To header with tag
        ack.setHeader(response.getHeader(SipConstants.SIP_HEADER_TO));

        // Via header
        ack.setHeader(this.getInitialRequest().getHeader(SipConstants.SIP_HEADER_VIA));

        // CSeq header
        CSeqHeader cseq = (CSeqHeader) this.getInitialRequest().getHeader(
                SipConstants.SIP_HEADER_CSEQ);
        // The ACK keeps the request's CSeq number but carries method ACK. Reusing the request's
        // Via keeps the same branch, so the ACK matches this transaction.
        ack.setHeader(new CSeqHeader(cseq.getNumber(), SipConstants.SIP_METHOD_ACK));

        // Route header
        if (this.isInvite()) {
            Header[] routes = this.getInitialRequest().getHeaders(SipConstants.SIP_HEADER_ROUTE);
            if (routes != null && routes.length > 0) {
                ack.setHeaders(routes);
            }
        }

        // Max-Forwards header
        ack.setHeader(new MaxForwardsHeader(70));

        // the ACK belongs to the same core as the response
        ack.setCore(response.getCore());

        // Route headers are copied only for INVITE; Max-Forwards is always reset to 70.
        return ack;
    }

    /**
     * Processes the received SIP response depending on its status code and
     * the state of the transaction.
     *
     * @param response
     *          the received response
     * @throws SipException
     *           if the ACK cannot be sent
     */
    protected void receive(SipResponse response) throws SipException {
        SipLog.logInfo("Entering method SipClientTransaction.receive( )", 64);

        if (response == null) {
            throw new IllegalArgumentException();
        }

        // The response is linked to its request so that SipCore can read the original method
        // through response.getInitialRequest().
        response.setRequest(this.getInitialRequest());

        SipLog.logInfo(this + " received " + response.toShortString(), 64);

        /* get the response code for further logic processing */
        int statusCode = response.getStatusCode();

        if (this.isInvite()) {
            // in state Calling, any response stops the retransmissions (timer A)
            if (state == 1 && timerA != null) {
                // Both timers are cancelled only in Calling. A provisional response moves the
                // transaction to Proceeding, so they are already stopped when a later response
                // arrives.
                timerA.cancel();
            }

            // ... and the transaction timeout (timer B)
            if (state == 1 && timerB != null) {
                timerB.cancel();
            }

            // A 2xx ends the INVITE transaction directly (state 6), and no ACK is built for it
            // here. 1xx moves it to Proceeding.
            if ((state == 1 || state == 3) && statusCode >= 100
                    && statusCode <= 299) {
                if (statusCode >= 100 && statusCode <= 199) {
                    // if a provisional response is received, change to Proceeding state
                    this.state = 3;
                } else {
                    // if a final response is received, change to Terminated state
                    this.state = 6;
                }
            }

            // a negative final response has to be acknowledged
            if ((state == 1 || state == 3 || state == 4)
                    && statusCode >= 300 && statusCode <= 699) {
                // Any earlier Timer D is cancelled so that a retransmitted negative response
                // restarts it instead of adding a second task.
                if (this.timerDK != null) {
                    this.timerDK.cancel();
                }

                // send an ACK request
                SipClientTransport.send(this.getInitialRequest().getCore(), this.buildAck(response),
                        this.host, this.port, this.transport);

                if (SipConstants.TRANSPORT_UDP.equals(this.transport)) {
                    // start Timer D for UDP
                    this.scheduleTimerDK();
                    // In Completed, a retransmitted negative response is ACKed again and Timer D
                    // restarts, but the method returns before the response reaches the core a
                    // second time.
                    if (this.state == 4) {
                        return;
                    }
                    this.state = 4; // Completed
                } else {
                    // close connection (transition to Terminated state) for TCP
                    this.state = 6;
                }

            }
            // end of if for INVITE
        } else {
            // for Non-INVITE
            // if a retransmission comes after the final response has been received
            if (this.state == 4) {
                // In Completed, retransmitted responses to a non-INVITE request are dropped
                // without being dispatched.
                return;
            }

            if ((state == 2 || state == 3) && statusCode >= 100
                    && statusCode <= 199) {
                // change to state Proceeding after receiving a provisional response
                this.state = 3;
            }

            // This check follows the provisional check, which may already have set state 3, so a
            // 1xx never reaches here.
            if ((this.state == 2 || this.state == 3) && statusCode >= 200
                    && statusCode <= 699) {
                // a final response stops the retransmissions (timer E)
                if (this.timerA != null) {
                    SipLog.logInfo(
                            "SipClientTransaction.receive( ): Timer A or E was cancelled.",
                            64);
                    this.timerA.cancel();
                }

                // ... and the transaction timeout (timer F)
                if (this.timerB != null) {
                    SipLog.logInfo(
                            "SipClientTransaction.receive( ): Timer B or F was cancelled.",
                            64);
                    this.timerB.cancel();
                }

                // Timer K applies only to UDP. Over TCP the transaction terminates and is closed
                // below.
                if (SipConstants.TRANSPORT_UDP.equals(this.transport)) {
                    // start timer K for UDP
                    this.scheduleTimerDK();
                    this.state = 4; // Completed
                } else {
                    // close connection (transition to Terminated state) for TCP
                    this.state = 6;
                }
            }
        }

        /*********************************************************************/

        if (this.getInitialRequest() != null && this.getInitialRequest().getCore() != null) {
            // The response is dispatched before close(), so the owner still sees it while the
            // transaction exists.
            this.getInitialRequest().getCore().receive(response, this);
        }

        if (this.state == 6) {
            // Every path that sets state 6 ends here with close().
            this.close();
        }

        SipLog.logInfo("Exiting method SipClientTransaction.receive( )", 64);
    }

    /**
     * Closes and tears down the client transaction. It also cancels the retransmit
     * timer (Timer A), the transaction timer (Timer B), and timer D/K.
     */
    @Override
    protected void close() {
        // close() may run from receive() and from the timer tasks, so each timer is checked for
        // null and cancelled every time.
        if (this.timerA != null) this.timerA.cancel();
        if (this.timerB != null) this.timerB.cancel();
        if (this.timerDK != null) this.timerDK.cancel();
        this.state = 6;
        super.close();
    }

    /**
     * Returns the string description of the transaction object.
     *
     * @return the string description of the transaction object
     */
    @Override
    public String toString() {
        // The hash code is the only identity shown in the log lines.
        return "Client Transaction (" + Integer.toHexString(this.hashCode()) + ")";
    }
}
