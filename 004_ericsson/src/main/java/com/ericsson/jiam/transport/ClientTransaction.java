package com.ericsson.jiam.transport;

import com.ericsson.jiam.Log;
import com.ericsson.jiam.transport.header.CSeqHeader;
import com.ericsson.jiam.transport.header.Header;
import com.ericsson.jiam.transport.header.MaxForwardsHeader;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Client side of a SIP transaction. States: 1 Calling (INVITE), 2 Trying (non-INVITE), 3
 * Proceeding, 4 Completed, 6 Terminated. Timers A/E, B/F and D/K are the ScheduledTask fields.
 */
public class ClientTransaction extends Transaction {
    protected ClientTransaction(SipRequest request, String host,
                                int port, String transport)
                throws IceException {

        // port is not checked; host and transport must be non-null or construction fails before
        // any side effect.
        if (request == null || host == null || transport == null)
            throw new IllegalArgumentException();

        // The first retransmit waits T1, 500 ms by default; RetransmitTask doubles it from there.
        retransmitInterval = com.ericsson.jiam.Config.getInt("sipTimerT1", 500);

        setRequest(request);
        this.host = host;
        this.port = port;
        this.transport = transport;

        if (isInvite())
            state = 1;
        else
            state = 2;

        setMessage((SipMessage)request);
        serverTransaction = new ServerTransaction(request);

        // Registration happens before sending so a fast response can find this transaction.
        transactionManager.register(this);

        Log.log(this + " is sending " + request.getStartLine(), 64);

        SipClientTransport.sendRequest(getRequest().getCore(), request, host, port, transport);

        // The Timer A is irrelevant for conveying the request over TCP and SCTP.
        if ("udp".equals(transport))
            scheduleTimerA();

        // Start the T1 x 64 timer.
        scheduleTimerB();
    }

    /**
     * Schedules one retransmit; RetransmitTask reschedules itself by calling this again.
     * Scheduling errors are logged but not thrown, so the request simply is not retransmitted.
     */
    protected void scheduleTimerA() {
        timerA = new RetransmitTask(this);

        try {
            new Clock().schedule2(timerA, retransmitInterval);
        }
        catch (IllegalStateException e)
        {
            Log.log("SipClientTransaction.setTimerAorE(): ERROR: " +
                    "An IllegalStateException was caught: " + e.toString() +
                    ", state: " + state + ", transaction: " + this + ".",
                    64);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Log.log("SipClientTransaction.setTimerAorE(): ERROR: " +
                    "An exception was caught while scheduling a timer: " + e.toString(),
                    64);
        }
    }

    protected void scheduleTimerB() {
        timerB = new TimeoutTask(this);

        try {
            int timer1 = com.ericsson.jiam.Config.getInt("sipTimerT1", 500);

            // T1 shifted left by 6 is T1 x 64; with the default of 500 ms that is 32000 ms.
            new Clock().schedule2(timerB, timer1 << 6);  // Aka T1 x 64.
        }
        catch (IllegalStateException e)
        {
            Log.log("SipClientTransaction.setTimerBorF(): ERROR: " +
                    "An IllegalStateException was caught: " + e.toString() +
                    ", state: " + state + ", transaction: " + this + ".", 64);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Log.log("SipClientTransaction.setTimerBorF(): ERROR: " +
                    "An exception was caught while scheduling a timer: " + e.toString(),
                    64);
        }
    }

    /**
     * INVITE waits a fixed 32000 ms (timer D); other requests wait T4, 5000 ms by default (timer
     * K). The transaction is terminated when this fires.
     */
    protected void scheduleTimerDK()  {
        // Create a new timer task and schedule the timer.
        timerDK = new CompletionTask(this);

        try
        {
           int timer4 = com.ericsson.jiam.Config.getInt("sipTimerT4", 5000);  // Aka T4.
           int timing = isInvite() ? 32000 : timer4;

           new Clock().schedule2(timerDK, timing);
        }
        catch (IllegalStateException e)
        {
            Log.log("SipClientTransaction.setTimerDorK(): ERROR: An IllegalStateException" +
                    " was caught: " + e.toString() + ", state: " + state + ", transaction: " +
                    this + ".", 64);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Log.log("SipClientTransaction.setTimerDorK(): ERROR: An exception was caught " +
                    "while scheduling a timer: " + e.toString(), 64);
        }
    }

    /**
     * ACK for a non-2xx final response. It reuses the request's Call-ID, From, Via and CSeq
     * number, but takes To from the response so it carries the remote tag.
     */
    private SipRequest buildAck(SipResponse response) {
        SipRequest ack = new SipRequest("ACK", getRequest().getRequestUri());

        ack.addHeader(getRequest().getHeader("Call-ID"));

        ack.addHeader(getRequest().getHeader("From"));
        ack.addHeader(response.getHeader("To"));

        ack.addHeader(getRequest().getHeader("Via"));

        CSeqHeader cseq = (CSeqHeader)getRequest().getHeader("CSeq");
        ack.addHeader(new CSeqHeader(cseq.getSequenceNumber(), "ACK"));

        // Copy the Route headers of an INVITE request.
        if (isInvite()) {
            Header[] routes = getRequest().getHeaders("Route");

            if (routes != null && routes.length > 0) {
                ack.addHeaders(routes);
            }
        }

        // Add the mandatory Max-Forwards.
        ack.addHeader(new MaxForwardsHeader(70));

        ack.setCore(response.getCore());

        return ack;
    }

    /**
     * Runs the state machine for one response, passes the response to the core, and terminates if
     * the new state is 6.
     */
    protected void receive(SipResponse response) throws IceException {
        // 17.1 Client transaction
        Log.log("Entering method SipClientTransaction.receive( )", 64);

        if (response == null)
            throw new IllegalArgumentException();

        response.setRequest(getRequest());

        Log.log(this + " received " + response.getStartLine(), 64);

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
                if (timerDK != null)
                   timerDK.cancel();

                // 17.1.1.3 ACK
                SipRequest ack = buildAck(response);

                SipClientTransport.sendRequest(getRequest().getCore(), ack, host, port, transport);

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
                if (timerA != null) {
                    Log.log("SipClientTransaction.receive( ): Timer A or E was cancelled.",
                            64);

                    timerA.cancel();
                }

                if (timerB != null) {
                    Log.log("SipClientTransaction.receive( ): Timer B or F was cancelled.",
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
            getRequest().getCore().dispatchResponse(response, this);

        // Termination comes after dispatch so the core sees the final response while the
        // transaction is still alive.
        if (state == 6)
            terminate();

        Log.log("Exiting method SipClientTransaction.receive( )", 64);
    }

    /**
     * Idempotent: cancels whatever timers exist and forces state 6 before the base cleanup.
     */
    protected void terminate() {
        if (timerA != null)
            timerA.cancel();

        if (timerB != null)
            timerB.cancel();

        if (timerDK != null)
            timerDK.cancel();

        state = 6;

        super.terminate();
    }

    public String toString() {
        return "Client Transaction (" + Integer.toHexString(hashCode()) + ")";
    }

    /* package private. */ String    host;
    /* package private. */ int       port;
    /* package private. */ String    transport;
    /* package private. */ long      retransmitInterval;
    protected ScheduledTask timerA, timerB, timerDK;
}
