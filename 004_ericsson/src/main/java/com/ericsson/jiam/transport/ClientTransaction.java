/*
 * Runs one SIP client transaction from sending a request to closing, keeping its phase in the int
 * state: 1 Calling or 2 Trying at start, 3 Proceeding, 4 Completed and 6 closed. The constructor
 * registers it in transactionTable, sends the request and arms RetransmitTask (timer A, UDP only)
 * and TimeoutTask (timer B). receive() moves the state, sends an ACK for failed INVITEs, passes
 * the response to the core and closes at 6. Over UDP, a final response that leaves the transaction
 * in 4 arms CompletionTask (timer D/K). The timer tasks call back into scheduleTimerA(), close()
 * and handleException() and read the host, port, transport and retransmitInterval fields.
 */
package com.ericsson.jiam.transport;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipTransaction;
import com.ericsson.jiam.sip.SipTransactionID;
import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.Header;
import com.ericsson.jiam.sip.header.MaxForwardsHeader;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;

public class ClientTransaction extends SipTransaction {
    protected ClientTransaction(SipRequest request, String host,
                                int port, String transport)
                throws SipException {

        if (request == null || host == null || transport == null)
            throw new IllegalArgumentException();

        // Timer A starts at T1, which is 500 ms unless sipTimerT1 is configured; RetransmitTask
        // grows it from here.
        retransmitInterval = Configuration.getProperty("sipTimerT1", 500);

        setInitialRequest(request);
        this.host = host;
        this.port = port;
        this.transport = transport;

        // An INVITE begins in Calling (1) and every other method in Trying (2); receive() branches
        // on these numbers.
        if (isInvite())
            state = 1;
        else
            state = 2;

        // The order matters. The Via goes on first, then the ID is taken from the finished
        // request, and the transaction is registered before the send so a quick response can
        // already be matched by findTransaction.
        addViaHeader(request);
        transactionID = new SipTransactionID(request);

        transactionTable.put(this);

        Logger.log(this + " is sending " + request.toShortString(), 64);

        // A failed first send closes the transaction again, since no timer would ever close it.
        try {
            SipClientTransport.sendRequest(getRequest().getCore(), request, host, port, transport);
        } catch (SipException e) {
            close();
            throw e;
        }

        // The Timer A is irrelevant for conveying the request over TCP and SCTP.
        if ("udp".equals(transport))
            scheduleTimerA();

        // Start the T1 x 64 timer.
        scheduleTimerB();
    }

    /**
     * Schedules a new RetransmitTask after retransmitInterval ms and keeps it in timerA for
     * cancelling. It runs once from the constructor and again from each firing task. A scheduling
     * failure is only logged; this ends retransmission, while timer B still limits the
     * transaction.
     */
    protected void scheduleTimerA() {
        timerA = new RetransmitTask(this);

        try {
            new Clock().schedule2(timerA, retransmitInterval);
        }
        catch (IllegalStateException e)
        {
            Logger.log("SipClientTransaction.setTimerAorE(): ERROR: " +
                    "An IllegalStateException was caught: " + e.toString() +
                    ", state: " + state + ", transaction: " + this + ".",
                    64);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Logger.log("SipClientTransaction.setTimerAorE(): ERROR: " +
                    "An exception was caught while scheduling a timer: " + e.toString(),
                    64);
        }
    }

    /**
     * timer1 << 6 is T1 x 64, which is 32000 ms with the default T1 of 500. T1 is read afresh here
     * because retransmitInterval changes as timer A backs off.
     */
    protected void scheduleTimerB() {
        timerB = new TimeoutTask(this);

        try {
            int timer1 = Configuration.getProperty("sipTimerT1", 500);

            new Clock().schedule2(timerB, timer1 << 6);  // Aka T1 x 64.
        }
        catch (IllegalStateException e)
        {
            Logger.log("SipClientTransaction.setTimerBorF(): ERROR: " +
                    "An IllegalStateException was caught: " + e.toString() +
                    ", state: " + state + ", transaction: " + this + ".", 64);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Logger.log("SipClientTransaction.setTimerBorF(): ERROR: " +
                    "An exception was caught while scheduling a timer: " + e.toString(),
                    64);
        }
    }

    /**
     * Sets how long a completed transaction waits before CompletionTask closes it: a fixed 32000
     * ms for INVITE, otherwise T4, which is 5000 ms unless sipTimerT4 is set. receive() calls it
     * only over UDP.
     */
    protected void scheduleTimerDK()  {
        // Create a new timer task and schedule the timer.
        timerDK = new CompletionTask(this);

        try
        {
           int timer4 = Configuration.getProperty("sipTimerT4", 5000);  // Aka T4.
           int timing = isInvite() ? 32000 : timer4;

           new Clock().schedule2(timerDK, timing);
        }
        catch (IllegalStateException e)
        {
            Logger.log("SipClientTransaction.setTimerDorK(): ERROR: An IllegalStateException" +
                    " was caught: " + e.toString() + ", state: " + state + ", transaction: " +
                    this + ".", 64);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Logger.log("SipClientTransaction.setTimerDorK(): ERROR: An exception was caught " +
                    "while scheduling a timer: " + e.toString(), 64);
        }
    }

    /**
     * Builds the ACK for a 300-699 response to an INVITE. Call-ID, From, Via and Route come from
     * the original request and To from the response. CSeq keeps the request's number with the
     * method ACK, and Max-Forwards 70 is added.
     */
    private SipRequest buildAck(SipResponse response) {
        SipRequest ack = new SipRequest("ACK", getRequest().getRequestURI());

        ack.setHeader(getRequest().getHeader("Call-ID"));

        ack.setHeader(getRequest().getHeader("From"));
        ack.setHeader(response.getHeader("To"));

        ack.setHeader(getRequest().getHeader("Via"));

        CSeqHeader cseq = (CSeqHeader)getRequest().getHeader("CSeq");
        ack.setHeader(new CSeqHeader(cseq.getNumber(), "ACK"));

        // Copy the Route headers of an INVITE request.
        if (isInvite()) {
            Header[] routes = getRequest().getHeaders("Route");

            if (routes != null && routes.length > 0) {
                ack.setHeaders(routes);
            }
        }

        // Add the mandatory Max-Forwards.
        ack.setHeader(new MaxForwardsHeader(70));

        ack.setCore(response.getCore());

        return ack;
    }

    /**
     * For an INVITE, a 1xx in state 1 or 3 gives 3, a 2xx gives 6, and a 300-699 in state 1, 3 or
     * 4 sends an ACK and gives 4 over UDP or 6 otherwise. For other methods, a 1xx gives 3, and a
     * 200-699 cancels timers A and B and gives 4 over UDP or 6 otherwise.
     */
    protected void receive(SipResponse response) throws SipException {
        // 17.1 Client transaction
        Logger.log("Entering method SipClientTransaction.receive( )", 64);

        if (response == null)
            throw new IllegalArgumentException();

        response.setRequest(getRequest());

        Logger.log(this + " received " + response.toShortString(), 64);

        int code = response.getStatusCode();

        if (isInvite()) {
            // 17.1.1.2 Calling
            if (state == 1 && timerA != null)
                timerA.cancel();

            // 17.1.1.2 Calling
            if (state == 1 && timerB != null)
                timerB.cancel();

            // 17.1.1.2 Calling
            if ((state == 1 || state == 3) && code >= 100 && code <= 299) 
            {
                if (code >= 100 && code <= 199) {
                    // 17.1.1.2 Calling: ( 1xx)
                    state = 3;
                }
                else {
                    // 17.1.1.2 Calling: (2xx)
                    state = 6;
                }
            }

            // 17.1.1.2 Calling; 17.1.1.2 Proceeding; 17.1.1.2 Completed
            if ((state == 1 || state == 3 || state == 4)
                && code >= 300 && code <= 699) 
            {
                // Cancelling first keeps a repeated final response from leaving a second timer D
                // pending.
                if (timerDK != null)
                   timerDK.cancel();

                // 17.1.1.3 ACK
                SipRequest ack = buildAck(response);

                SipClientTransport.sendRequest(getRequest().getCore(), ack, host, port, transport);

                // Example: a 486 over UDP in Calling sends an ACK, arms timer D for 32000 ms and
                // enters state 4. The same 486 arriving again in state 4 resends the ACK, re-arms
                // timer D and returns early, so the core sees the final response only once.
                if ("udp".equals(transport)) {
                    scheduleTimerDK();

                    if (state == 4)
                        return;

                    state = 4;
                }
                else {
                    state = 6;
                }
            }
        }
        else {  // not INVITE.
            // 17.1.2.2 Completed
            if (state == 4)
                return;

            // 17.1.2.2 Trying: ( 1xx); 17.1.2.2 Proceeding: ( 1xx)
            if ((state == 2 || state == 3) && code >= 100 && code <= 199)
                state = 3;

            // 17.1.2.2 Trying: (2xx-699); 17.1.2.2 Proceeding: (2xx-699)
            if ((state == 2 || state == 3) && code >= 200 && code <= 699)
            {
                // This is a final response in Trying or Proceeding. State 4 already returned
                // above, so retransmitted final responses never reach the core.
                if (timerA != null) {
                    Logger.log("SipClientTransaction.receive( ): Timer A or E was cancelled.",
                            64);

                    timerA.cancel();
                }

                if (timerB != null) {
                    Logger.log("SipClientTransaction.receive( ): Timer B or F was cancelled.",
                            64);

                    timerB.cancel();
                }

                // Over UDP, stay completed until timer K fires.
                if ("udp".equals(transport))
                {
                    scheduleTimerDK();

                    state = 4;
                }
                else {
                    state = 6;
                }
            }
        }

        // Pass the response to the core.
        if (getRequest() != null && getRequest().getCore() != null)
            getRequest().getCore().receive(response, this);

        // The close comes after the core call, so the core handles the response first. State 6
        // here means a 2xx to an INVITE or a final response over a transport other than UDP.
        if (state == 6)
            close();

        Logger.log("Exiting method SipClientTransaction.receive( )", 64);
    }

    /**
     * Also called by CompletionTask, TimeoutTask and a failed first send. Each timer is
     * null-checked because timer A exists only over UDP and timer D only after a final response.
     */
    protected void close() {
        if (timerA != null)
            timerA.cancel();

        if (timerB != null)
            timerB.cancel();

        if (timerDK != null)
            timerDK.cancel();

        state = 6;

        super.close();
    }

    /* package private. */ SipRequest getRequest() {
        return getInitialRequest();
    }

    /* package private. */ int getState() {
        return state;
    }

    /* package private. */ static SipTransaction findTransaction(SipResponse response) {
        return matchTransaction(response);
    }

    public String toString() {
        return "Client Transaction (" + Integer.toHexString(hashCode()) + ")";
    }

    /* package private. */ String    host;
    /* package private. */ int       port;
    /* package private. */ String    transport;
    /* package private. */ long      retransmitInterval;
    /**
     * host, port and transport are the destination that each RetransmitTask resends to, and
     * retransmitInterval is the next timer A delay in ms. The timer fields hold the latest task of
     * each kind so it can be cancelled.
     */
    protected ScheduledTask timerA, timerB, timerDK;
}
