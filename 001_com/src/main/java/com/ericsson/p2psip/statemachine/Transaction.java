/*
 * Tracks one request exchange with a remote peer. It builds a 64-bit transaction ID, stamps it on
 * outgoing messages, and sends them either inline (transport "simu") or on a SendWorker thread.
 * Timers T1, T2, T3 and T3_B are scheduled as tasks that call back into the timer handlers: T1
 * resends with a doubling delay, and the others terminate the transaction and notify the stack.
 * The timer handlers and send-error handling end a transaction through terminate, while holding
 * the stack's lock. terminate cancels timers, sets STATE_RESPONSE_RECEIVED and removes the
 * transaction from the stack's table.
 */
package com.ericsson.p2psip.statemachine;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppth.P2ppThStateId;

import com.ericsson.p2psip.ConnectionNotFoundException;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.Transport;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;
import java.util.Date;

/**
 * This class is used to do transaction level stuff, like retransmission and
 * timer mangement.
 *  
 */
public class Transaction {

    /**
     * These codes serve both as the state and as the cause passed to terminate.
     * STATE_RESPONSE_RECEIVED is also the state that terminate always leaves behind, and the timer
     * handlers test for it to detect a finished transaction.
     */
    public static final int STATE_ACK_RECEIVED = 0;

    public static final int STATE_RESPONSE_RECEIVED = 1;

    public static final int STATE_T2_FIRED = 2;

    public static final int STATE_T3_FIRED = 3;

    public static final int STATE_T3B_FIRED = 4;

    public static final int STATE_SEND_ERROR = 5;

    public static final int STATE_RESPONSE_SENT = 6;

    public static final int STATE_CONNECTION_CLOSED = 7;

    /**
     * The role selects how placeOutgoingMessage stamps the ID. It is stored as bit 15 of the ID
     * and passed to the stack when the transaction is removed.
     */
    public static final int ROLE_CLIENT = 0;

    public static final int ROLE_SERVER = 1;

    /**
     * Starts at STATE_ACK_RECEIVED in init and is set to STATE_RESPONSE_RECEIVED by terminate or
     * by handleSendException.
     */
    private int state;

    private int role;

    /**
     * Used as the method code in getKey. Its low five bits go into the transaction ID, and
     * outbound transactions are counted under it.
     */
    private int cseq;

    /**
     * The owning stack. Its lock guards state changes made by timer tasks and send workers.
     */
    P2ppCore stack;

    /**
     * The ID of this transaction.
     */
    long transactionId;

    /**
     * Number of retransmissions. Retransmission is triggered by timer T1.
     */
    private int retransmissions;

    /**
     * T1 resends this message, and the timeout and send-error paths hand it to the stack.
     */
    P2ppMessage request;

    /**
     * Each timer field keeps the most recently scheduled task so that it can be cancelled.
     * terminate cancels the tasks but keeps the references; the cancelTimer methods clear a field
     * only when cancel succeeds.
     */
    private ScheduledTask timerT1;

    private ScheduledTask timerT2;

    /**
     * Also holds the T3_B task when startTimerT3B was used, so cancelTimerT3 and terminate stop
     * whichever of the two is set.
     */
    private ScheduledTask timerT3;

    /**
     * True for a locally initiated transaction. It is counted in init and passed to each stack
     * callback made here.
     */
    boolean outbound;

    /**
     * The destination peer for this transaction.
     */
    Peer remotePeer;

    /**
     * The key is a combination of the method and the transaction ID for a
     * certain message. It is used to store the transaction in the hash table.
     */
    private String transactionKey;

    /**
     * The time when the last request of a client transaction was sent.
     */
    private long lastSentTime;

    /**
     * Read once from p2ppTimerT3_B in init. It is package-visible because TimerT3BTask logs it.
     */
    int timerT3BMillis;

    private int spare;

    /**
     * Base delay for T1 resends, read from p2ppTimerT0 in init.
     */
    private int timerT0Millis;

    /**
     * One slot per bubbleStormSplitFactor, all zero at creation.
     */
    private int[] bubbleSlots;

    /**
     * Maintained only through the pending methods below; nothing in this class changes it on its
     * own.
     */
    private int pending;

    private boolean acked;

    /**
     * Stays -1 until terminate records a cause; describeState shows -1 as unknown.
     */
    private int terminationCause;

    private boolean finished;

    /**
     * Set after the first successful send, so the crawler success notification in sendMessage
     * happens at most once.
     */
    private boolean sent;

    /**
     * Builds a fresh ID from the local IP and the stack's counter before init runs.
     */
    public Transaction(int role, Peer remotePeer, P2ppCore stack, int cseq,
            boolean outbound, byte branchByte) {

        transactionId = buildTransactionId(cseq, role, branchByte, stack
                .getConfigData().getLocalIP(), stack);
        init(role, remotePeer, stack, cseq, outbound);

    }

    /**
     * Shared by both constructors and run after the transaction ID is set. It resets flags and
     * timers and reads the timer and bubble settings from the config at each creation.
     */
    private void init(int role, Peer remotePeer, P2ppCore stack, int cseq,
            boolean outbound) {
        // The initial state is code 0, not the terminated code, so the timer handlers treat a new
        // transaction as live.
        this.state = STATE_ACK_RECEIVED;

        this.role = role;
        this.stack = stack;
        this.remotePeer = remotePeer;

        this.timerT1 = null;
        this.timerT2 = null;
        this.timerT3 = null;
        this.acked = false;
        this.finished = false;
        this.sent = false;

        this.cseq = cseq;

        this.retransmissions = 0;

        this.outbound = outbound;
        // Only locally initiated transactions are counted, keyed by cseq.
        if (this.outbound) {
            stack.getMeasurementData().incrementLocallyInitiatedTransactions(cseq);
        }

        ConfigData config = stack.getConfigData();

        // The key stays null until setTransactionKey is called. lastSentTime stays -1 until a
        // client send stamps it.
        this.transactionKey = null;
        this.lastSentTime = -1;

        // Both delays are fixed for this transaction at creation; later config changes do not
        // reach it.
        this.timerT3BMillis = config.getIntProperty("p2ppTimerT3_B");
        this.timerT0Millis = config.getIntProperty("p2ppTimerT0");

        this.bubbleSlots = new int[config
                .getIntProperty("bubbleStormSplitFactor")];
        this.pending = 0;
        this.terminationCause = -1;
    }

    /**
     * Create a transaction with the given transaction ID.
     */
    public Transaction(int role, Peer remotePeer, P2ppCore stack, int cseq,
            long transactionId, boolean outbound) {

        // Unlike the other constructor, no counter value is consumed here.
        this.transactionId = transactionId;

        init(role, remotePeer, stack, cseq, outbound);

    }

    /**
     * The upper four bytes come from firstHalf and the lower four from the current time. firstHalf
     * holds, from offset 0: a 10-bit value, the low 5 bits of cseq at offset 10, the role bit at
     * 15, IP byte 1 at 16 and IP byte 0 at 24.
     */
    public static long buildTransactionId(int cseq, int role, byte branchByte, IPEndpoint endpoint, P2ppCore stack) {
        long id = 0;

        int firstHalf = 0;
        // Only this cseq takes the branch byte and leaves the stack counter unchanged. Every other
        // cseq uses one counter value and advances the counter.
        if (cseq == 24) {
            firstHalf = BitUtils.setBitField(firstHalf, 0, 10, branchByte);
        } else {
            // The cast binds before the modulo, so the int counter value is reduced modulo 1024 to
            // fit ten bits. For example, a counter of 1030 gives 6.
            firstHalf = BitUtils.setBitField(firstHalf, 0, 10, (int) stack
                    .getTransIDGenCounter() % 1024);

            stack.incrementTransIDGenCounter();
        }

        // Only five bits of cseq fit here, so for example cseq 3 and 35 give the same field.
        firstHalf = BitUtils.setBitField(firstHalf, 10, 5, BitUtils
                .getBitFieldByte(cseq, 0, 5)); // Low bits of cseq
        firstHalf = BitUtils.setBit(firstHalf, 15, role); // Role flag

        // ip[0] and ip[1] are read, so the address must convert to at least two bytes.
        byte[] ip = IPEndpoint.ipStrToBytes(endpoint.getIpAddress());

        firstHalf = BitUtils.setBitField(firstHalf, 16, 8, ip[1]); // Second byte
                                                                    // of IP
        firstHalf = BitUtils.setBitField(firstHalf, 24, 8, ip[0]); // First byte
                                                                    // of IP

        byte[] msBytes = BitUtils.toBytes(TimerFacade.currentTime());

        byte[] firstBytes = BitUtils.toBytes(firstHalf);

        // fromBytes8 joins bytes 0 to 3 of firstHalf with bytes 4 to 7 of the eight-byte time
        // array.
        id = BitUtils.fromBytes8(firstBytes[0], firstBytes[1], firstBytes[2],
                firstBytes[3], msBytes[4], msBytes[5], msBytes[6], msBytes[7]);

        return id;
    }

    public int getState() {

        return state;
    }

    /**
     * Updates the state to the supplied state variable.
     * 
     * @param state
     */
    public void setState(int state) {

        // The name is looked up through P2ppThStateId only for the log. The stored value is what
        // terminate and the timer handlers test.
        stack.getLogger().log(
                "P2ppTransaction.setState( ): " + "Switching to state "
                        + P2ppThStateId.stateName(state), 5);

        this.state = state;

    }

    /**
     * Later client sends stamp the new ID, but a key already built by setTransactionKey keeps the
     * old one.
     */
    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * 
     * @param source
     */
    public void setTransactionKey(P2ppMessage source) {
        // The key comes from the message's own header ID and request type. It can therefore differ
        // from getKey, which uses this.transactionId and cseq.
        this.transactionKey = buildKey(source.commonHeader.transactionId(),
                source.commonHeader.getRequestType());
    }

    /**
     * Get the key of the transaction. This is used to store the transaction in
     * the hash table.
     * 
     * @return
     */
    public String getTransactionKey() {
        return this.transactionKey;
    }

    public long getTransactionId() {

        return this.transactionId;
    }

    /**
     * 
     * @param transactionId
     * @param method
     * @return
     */
    public static String buildKey(long transactionId, int method) {
        // Joins the decimal ID and the message name. For example, ID 42 with a method named N
        // gives "42N".
        String key = "";

        key = key + transactionId;

        key = key + P2ppUtils.getMessageName(method);

        return key;
    }

    public String getKey() {
        // Uses cseq as the method. terminate removes the table entry under this key, not under
        // transactionKey.
        return buildKey(this.transactionId, this.cseq);
    }

    public int getCseq() {
        return this.cseq;
    }

    /**
     * 
     * @param lastSentTime
     */
    public void setLastSentTime(long lastSentTime) {
        this.lastSentTime = lastSentTime;

    }

    public long getLastSentTime() {
        return this.lastSentTime;
    }

    public int getRole() {
        return this.role;
    }

    /**
     * Get a string describing whether this is a client or server transaction.
     * 
     * @return
     */
    public String getRoleName() {
        // Any role value other than the two constants gives "invalid".
        String role = null;

        if (this.role == Transaction.ROLE_CLIENT) {
            role = "client";
        } else if (this.role == Transaction.ROLE_SERVER) {
            role = "server";
        } else {
            role = "invalid";
        }

        return role;
    }

    public P2ppCore getStack() {
        return this.stack;
    }

    /**
     * Get the IP address of the destination peer for this transaction.
     * 
     * @return
     */
    public IPEndpoint getRemoteAddress() {
        return this.remotePeer.getIpEndpoint();
    }

    /**
     * @param request
     */
    public void setRequest(P2ppMessage request) {
        // Set this before starting T1, because T1 resends this message and the timeout handlers
        // pass it to the stack.
        this.request = request;
    }

    public boolean isOutbound() {
        return this.outbound;
    }

    public void setRemotePeer(Peer source) {
        this.remotePeer = source;
    }

    public Peer getRemotePeer() {
        return this.remotePeer;
    }

    /**
     * Start timer T3_B.
     */
    public void startTimerT3B() {

        // The T3_B task is kept in the timerT3 field. It replaces any earlier T3 reference and is
        // stopped by cancelTimerT3 and terminate.
        this.timerT3 = new TimerT3BTask(this);

        try {
            // A new TimerFacade is created for each schedule. If scheduling throws, the error is
            // only logged and the field still points to the unscheduled task.
            TimerFacade timer = new TimerFacade();
            timer.schedule2(this.timerT3, this.timerT3BMillis);
            stack.getLogger().logWithoutTimestamp(
                    "P2ppTransaction.setTimerT3_B( ): " + "Timer T3_B ("
                            + timerT3BMillis + "ms) was started.", 5);
        }
        catch (Exception ex) {
            stack.getLogger().error("P2ppTransaction.setTimerT3_B(): ERROR: An Exception was "
                            + "caught while scheduling a timer: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Maps 2 to STATE_T2_FIRED; every other value, 3 included, maps to STATE_T3_FIRED.
     */
    private int selectCloseState(int expected) {
        if (expected == 2) {
            return Transaction.STATE_T2_FIRED;
        } else {
            return Transaction.STATE_T3_FIRED;
        }
    }

    /**
     * T1 timer has fired. If the transaction is already terminated nothing is
     * done (an error is raised if timer T2 is still set). Otherwise the
     * request is retransmitted and timer T1 is restarted with a doubled delay.
     */
    final void timerT1Fired() {

        // The whole handler runs under the stack lock. A failing send worker waits for the lock,
        // and its terminate then cancels the T1 that was restarted here.
        synchronized (this.stack.getLock()) {
            // The transaction is already terminated.
            if (this.state == Transaction.STATE_RESPONSE_RECEIVED) {
                String localNode = stack.getDHT().getData()
                        .getLocalPeerData().getPeerID().toString(2);
                // A terminated transaction whose T2 field was cleared, by timerT2Fired or a
                // successful cancelTimerT2, is ignored. If the field is still set, the exception
                // below is thrown and TimerT1Task logs it.
                if (this.timerT2 == null) {

                } else {
                    throw new RuntimeException(
                            "P2ppTransaction.timerT1Fired( ): "
                                    + "Timer T1 fired although the transaction is in "
                                    + "state TERMINATED! Transaction type: "
                                    + this.getRoleName() + ", message: "
                                    + this.request.toShortString()
                                    + ", peer-ID: " + localNode
                                    + ", retransmissions: "
                                    + this.retransmissions
                                    + ", terminated because: "
                                    + this.describeTerminationCause()
                                    + ", execution time: "
                                    + this.timerT1.getScheduledTime()
                                    + ", current time: "
                                    + TimerFacade.currentTime());
                }

            }
            // No response received. We resend the message and start new timer
            // T1.
            else {
                stack.getMeasurementData()
                        .incrementCounter(37);
                // Incremented before the resend, so the first firing logs 1.
                this.retransmissions++;

                stack.getLogger().logWithoutTimestamp(
                        "P2ppTransaction.timerT1Fired( ): "
                                + "Timer T1 fired for transaction "
                                + this.transactionId + " for the "
                                + this.retransmissions
                                + "th time. Retransmitting the message.", 4);

                // Resends the same request; for a client this restamps the ID and lastSentTime. A
                // return of 2 leaves T1 unscheduled, so resending stops. Outside simu, 1 is
                // returned once the worker starts, even if that send later fails.
                int retVal = this.placeOutgoingMessage(this.request);

                // 1 means the message was sent (or handed to a send worker).
                if (retVal == 1) {
                    // Compute how long to wait before the next retransmission.

                    int delay = 1;

                    // The delay is 2^retransmissions times timerT0Millis. With a T0 of 500 ms, the
                    // first resend schedules 1000 ms, the second 2000 ms and the third 4000 ms.
                    for (int i = 0; i < retransmissions; i++)
                        delay *= 2;

                    delay = delay * timerT0Millis;

                    // Set timer T1.
                    this.startTimerT1(delay);
                    stack.getLogger().logWithoutTimestamp(
                            "P2ppTransaction.timerT1Fired( ): Timer T1 ("
                                    + delay + "ms) was restarted for "
                                    + "transaction " + this.transactionId, 5);
                }
            }
        }

    }

    /**
     * Called when timer T2 fires. Terminates the transaction and forwards the
     * request to the upper layer.
     */
    final void timerT2Fired() {
        try {

            synchronized (this.stack.getLock()) {
                // Reaching here after termination means terminate's cancel did not stop this task.
                // The exception is caught and logged below.
                if (state == Transaction.STATE_RESPONSE_RECEIVED) {
                    throw new RuntimeException(
                            "P2ppTransaction.timerT2Fired( ): "
                                    + "Timer T2 fired although the transaction is in "
                                    + "state TERMINATED!");
                }
                // Close the transaction and notify upper layer.
                String msg = "";
                // The request may still be null, and then the message detail is left out of the
                // log.
                if (this.request != null) {
                    msg = msg + " (Message: "
                            + P2ppUtils.getMessageName(this.request.commonHeader
                                    .getRequestType()) + " "
                            + this.request.getReqOrRespString() + ")";
                }

                stack.getLogger().logWithoutTimestamp(
                        "P2ppTransaction.setTimerT2( ): "
                                + "Timer T2 fired for transaction "
                                + this.transactionId + msg
                                + ". Terminating the "
                                + "transaction.", 4);

                // Terminate before notifying, so the timers are stopped and the table entry is
                // gone when the upper layer reacts.
                this.terminate(Transaction.STATE_T2_FIRED);

                // T2 expiry is reported through timeoutSinceNoAck; T3 and T3_B use
                // transactionTimedOut.
                stack.timeoutSinceNoAck(this.request, this.outbound,
                        this.getTransactionKey(), this.remotePeer);

                // Clearing the field lets a later T1 firing on this terminated transaction be
                // ignored instead of raising an error.
                this.timerT2 = null;
            }

        }
        catch (Exception exp) {
            stack.getLogger().logWithoutTimestamp(
                    "P2ppTransaction.setTimerT2( ): " + "ERROR: An exception"
                            + " was caught: " + exp.toString(), 1);
            exp.printStackTrace();
        }
    }

    /**
     * Called when timer T3 fires. Terminates the transaction and notifies the
     * upper layer.
     */
    final void timerT3Fired() {

        try {
            synchronized (stack.getLock()) {
                // A terminated transaction is ignored silently only when its cause was
                // STATE_RESPONSE_RECEIVED. Any other cause means T3 outlived a termination, which
                // is reported as an error.
                if (this.state == Transaction.STATE_RESPONSE_RECEIVED) {
                    if (this.terminationCause != Transaction.STATE_RESPONSE_RECEIVED) {
                        throw new RuntimeException(
                                "P2ppTransaction.timerT3Fired( ): "
                                        + "Timer T3 fired although the transaction is in "
                                        + "state TERMINATED! Transaction key: "
                                        + this.getKey());
                    }
                    // Already terminated because a response or its ACK was
                    // received.
                    return;
                }
                // Terminate the transaction and notify upper layer.
                stack.getLogger().logWithoutTimestamp(
                        "P2ppTransaction.timerT3Fired( ): "
                                + "Timer T3 fired for transaction "
                                + this.transactionId + ".", 4);

                this.terminate(Transaction.STATE_T3_FIRED);

                stack.transactionTimedOut(this.request, this.outbound,
                        this.getTransactionKey(), this.remotePeer);

                // Cleared here because terminate cancels the timers but keeps their references.
                this.timerT3 = null;
            }
        }
        catch (Exception exp) {
            stack.getLogger().logWithoutTimestamp(
                    "P2ppTransaction.timerT3Fired( ): ERROR: An "
                            + "exception was caught\n" + exp.toString(), 1);
            exp.printStackTrace();
        }
    }

    /**
     * Stop Timer T1.
     */
    public void cancelTimerT1() {
        // If cancel reports failure, for example when the task could not be stopped, the reference
        // is kept. The same rule applies to the T2 and T3 variants below.
        if (this.timerT1 != null) {
            if (this.timerT1.cancel()) {
                this.timerT1 = null;
            }
        }
    }

    /**
     * Stop Timer T2.
     */
    public void cancelTimerT2() {
        if (this.timerT2 != null) {
            if (this.timerT2.cancel()) {
                this.timerT2 = null;
            }
        }
    }

    /**
     * Stop Timer T3
     */
    public void cancelTimerT3() {
        if (this.timerT3 != null) {
            if (this.timerT3.cancel()) {
                this.timerT3 = null;
            }
        }
    }

    /**
     * T1 timer triggers the retransmission of the request.
     * 
     * @param timeout time in milli seconds for firing T1.
     */
    public void startTimerT1(int timeout) {

        // Overwrites the field without cancelling an earlier T1 task, so only the newest task
        // stays reachable for cancelling. The timeout is in milliseconds.
        this.timerT1 = new TimerT1Task(this);

        try {
            TimerFacade timer = new TimerFacade();
            timer.schedule2(this.timerT1, timeout);
            stack.getLogger().logWithoutTimestamp(
                    "P2ppTransaction.setTimerT1( ): " + "Timer T1 (" + timeout
                            + "ms) was started for transaction "
                            + this.transactionId, 5);

        }
        catch (Exception ex) {
            stack.getLogger().error("P2ppTransaction.setTimerT1(): ERROR: An Exception was "
                            + "caught while scheduling a timer: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * The transaction is terminated when T2 fires.
     * 
     * @param timeout time in milli seconds for firing T2.
     */
    public void startTimerT2(int timeout) {

        // Follows the same pattern as startTimerT1. On expiry, timerT2Fired terminates the
        // transaction.
        this.timerT2 = new TimerT2Task(this);

        try {
            TimerFacade timer = new TimerFacade();
            timer.schedule2(this.timerT2, timeout);
            stack.getLogger().logWithoutTimestamp(
                    "P2ppTransaction.setTimerT2( ): " + "Timer T2 (" + timeout
                            + "ms) was started for transaction "
                            + this.transactionId, 5);
        }
        catch (Exception ex) {
            stack.getLogger().error("P2ppTransaction.setTimerT2(): ERROR: An Exception was "
                            + "caught while scheduling a timer: " + ex.toString());
            ex.printStackTrace();
        }

    }

    /**
     * Start timer T3 with the configured timeout.
     */
    public void startTimerT3() {

        this.timerT3 = new TimerT3Task(this);

        try {
            // The timeout is read from p2ppTimerT3 at every call, unlike T3_B, whose delay was
            // read in init. A failure to read it is caught like a scheduling failure.
            int timeout = stack.getConfigData().getIntProperty("p2ppTimerT3");
            TimerFacade timer = new TimerFacade();
            timer.schedule2(this.timerT3, timeout);

            stack.getLogger().logWithoutTimestamp(
                    "P2ppTransaction.setTimerT3( ): " + "Timer T3 (" + timeout
                            + "ms) was started.", 5);

        }
        catch (Exception ex) {
            stack.getLogger().error("P2ppTransaction.setTimerT3(): ERROR: An Exception was "
                            + "caught while scheduling a timer: " + ex.toString());
            ex.printStackTrace();
        }

    }

    /**
     * Terminate P2ppTransaction. Upper layer should take care of closing any
     * other transaction associated with.
     * 
     */
    public void terminate(int terminationCause) {
        // The cause is recorded before anything else, so describeTerminationCause reflects it even
        // if a later step fails.
        this.terminationCause = terminationCause;

        String transactionKey = this.getKey();

        // Each set timer is cancelled but its field is kept, and timerT1Fired later inspects the
        // T2 field.
        if (this.timerT1 != null) {
            stack.getLogger().logWithoutTimestamp(
                    "P2ppTransaction.close( ): "
                            + "Timer T1 will be stopped for transaction "
                            + transactionKey + ".", 5);
            this.timerT1.cancel();
        }

        if (this.timerT2 != null) {
            stack.getLogger().logWithoutTimestamp(
                    "P2ppTransaction.close( ): "
                            + "Timer T2 will be stopped for transaction "
                            + transactionKey + ".", 5);
            this.timerT2.cancel();
        }

        if (this.timerT3 != null) {
            // Stop timer.
            this.timerT3.cancel();

            stack.getLogger().logWithoutTimestamp(
                    "P2ppTransaction.close( ): "
                            + "Timer T3 was stopped for transaction "
                            + transactionKey + ".", 5);
        }

        // The guard skips a redundant state log when a caller already set the state, as
        // handleSendException does.
        if (this.getState() != Transaction.STATE_RESPONSE_RECEIVED) {
            this.setState(Transaction.STATE_RESPONSE_RECEIVED);
        }

        // Removal uses getKey, which is built from cseq, together with the role. A false result is
        // only logged.
        if (stack.removeTransaction(transactionKey, this.role)) {
            stack.getLogger().logWithoutTimestamp(
                    "P2ppTransaction.close( ): " + "The transaction "
                            + transactionKey + " was removed from "
                            + "transactionTable.", 5);
        }
        else {
            stack.getLogger().logWithoutTimestamp(
                    "P2ppTransaction.close( ): ERROR: Failed to "
                            + "remove the transaction " + transactionKey
                            + " from the transaction table.", 1);
        }
    }

    /**
     * Handle an exception generated when sending a message. The transaction
     * is terminated; on an IOException the remote peer is blacklisted if its
     * peer-ID is known.
     * 
     * @param exp Exception that was caught.
     */
    private void handleSendException(Exception exp, P2ppMessage message) {
        
        // This branch ends the transaction without calling sendErrorOccurred or the send-exception
        // counters, unlike the two branches below.
        if (exp instanceof ConnectionNotFoundException) {
            // The connection is already closed: terminate the transaction and
            // log the error.
            synchronized (this.stack.getLock()) {
                // Setting the state first makes terminate skip its setState call.
                this.state = Transaction.STATE_RESPONSE_RECEIVED;
                this.terminate(Transaction.STATE_SEND_ERROR);
                String msg = "P2ppTransaction.handleExceptionOnSend( ): "
                        + "A ConnectionNotFoundException was caught: "
                        + exp.toString();
                stack.getLogger().error(msg);

            }
        }
        else if (exp instanceof IOException) {
            // The local peer data is used only for the log text.
            Peer peer = stack.getDHT().getData().getLocalPeerData();

            if (message.isRequest()) {
                String msg = "P2ppTransaction.handleExceptionOnSend"
                        + ": WARNING: Peer <"
                        + peer.getPeerID().toHexString()
                        + "> caught an IOException. Time: "
                        + new Date().toString()
                        + ". Exp: "
                        + exp.toString()
                        + ". Message: "
                        + P2ppUtils.getMessageName(message.commonHeader.getRequestType())
                        + " request."
                        + " Transaction ID: "
                        + message.commonHeader.transactionId()
                        + ", "
                        + stack.getConfigData().getLocalIP().getIpAddress()
                        + "->"
                        + this.remotePeer.getIpEndpoint().toStringWithoutTransport()
                        + " (" + (this.remotePeer.getPeerID() != null
                                ? this.remotePeer.getPeerID().toHexString() : "unknown")
                        + ")";
                stack.getLogger().error(msg);

                // Outside simulation, the text also goes to the main log with a stack trace. The
                // response branch below does the same.
                if (!stack.getConfigData().isSimulation()) {

                    stack.getLogger().log(msg, 1);
                    exp.printStackTrace();
                }
            }
            else {
                String msg = "P2ppTransaction.handleExceptionOnSend"
                        + ": WARNING: Peer <"
                        + peer.getPeerID().toHexString()
                        + "> caught an IOException. Time: "
                        + new Date().toString()
                        + ". Exp: "
                        + exp.toString()
                        + ". Message: "
                        + P2ppUtils.getMessageName(message.commonHeader.getRequestType())
                        + " response ("
                        + message.commonHeader.getResponseCode()
                        + "). Transaction ID: "
                        + message.commonHeader.transactionId()
                        + ", "
                        + stack.getConfigData().getLocalIP().getIpAddress()
                        + "->"
                        + this.remotePeer.getIpEndpoint().toStringWithoutTransport()
                        + " (" + (this.remotePeer.getPeerID() != null
                                ? this.remotePeer.getPeerID().toHexString() : "unknown")
                        + ")";
                stack.getLogger().error(msg);

                if (!stack.getConfigData().isSimulation()) {
                    stack.getLogger().log(msg, 1);
                    exp.printStackTrace();
                }

            }

            // If we encountered an IO Exception while sending we blacklist
            // the peer.
            boolean wasBlacklisted = false;

            // The flag records whether the routing table counts the remote peer as a neighbour,
            // and is checked only when the peer's ID is known. It is used only by the measurement
            // call below.
            if (this.remotePeer.getPeerID() != null) {
                wasBlacklisted = stack.getDHT().getData()
                        .getRoutingTable().isNeighbor(this.remotePeer);
            }

            // The connection table is printed only at log level 6 or higher.
            if (stack.getLogger().checkLevel() >= 6) {
                stack.getConnectionManager().printConnectionTable();
            }

            // Send the message to the upper layers for failure processing
            synchronized (this.stack.getLock()) {
                // Terminating, notifying and counting happen in one hold of the lock. The stored
                // transactionKey is passed, which is null if setTransactionKey was never called.
                this.state = Transaction.STATE_RESPONSE_RECEIVED;
                this.terminate(Transaction.STATE_SEND_ERROR);
                stack.sendErrorOccurred(message, this.outbound, this.transactionKey,
                        this.remotePeer);

                stack.getMeasurementData().incrementIOExceptionsAtSend(message.isRequest(),
                        message.commonHeader.getRequestType(), wasBlacklisted,
                        this.outbound, exp.toString());
            }
        }
        else {
            // Logging is skipped only when a simulated stack is shutting down. The termination
            // below runs in every case.
            if (!(stack.getConnectionManager().isShuttingDown() && stack.getConfigData()
                    .isSimulation())) {
                String msg = "P2ppTransaction.handleExceptionOnSend: WARNING: caught an Exception: "
                        + exp.toString()
                        + ". Message: "
                        + P2ppUtils.getMessageName(message.commonHeader.getRequestType())
                        + " "
                        + message.getReqOrRespString()
                        + ". Transaction ID: "
                        + message.commonHeader.transactionId()
                        + ". Target: "
                        + this.remotePeer.getIpEndpoint().toStringWithoutTransport();
                this.logMessage(msg, 1);
                exp.printStackTrace();
            }

            synchronized (this.stack.getLock()) {
                this.state = Transaction.STATE_RESPONSE_RECEIVED;
                this.terminate(Transaction.STATE_SEND_ERROR);
                stack.sendErrorOccurred(message, this.outbound, this.transactionKey,
                        this.remotePeer);

                stack.getMeasurementData().incrementExceptionsAtSend(message.isRequest(),
                        message.commonHeader.getRequestType());
            }
        }
    }

    /**
     * Log a message in both the main log and the secondary log.
     * 
     * @param message A string describing the event that needs to be logged.
     * @param category Category of the message.
     */
    private void logMessage(String message, int category) {
        stack.getLogger().logWithoutTimestamp(message, category);
        stack.getLogger().log(message, category);
    }

    /**
     * Send a message. This is called directly by placeOutgoingMessage() if
     * the transport protocol is "simu", otherwise from a separate thread.
     * 
     * @param message Message that needs to be sent out.
     * @return 1 on success, 2 on a send error.
     */
    int sendMessage(P2ppMessage message) {
        try {
            // Runs on the caller's thread with simu, otherwise on a SendWorker. On failure,
            // handleSendException terminates the transaction and 2 is returned.
            Transport.send(this.stack, message, this.remotePeer);
        }
        catch (Exception exp) {
            stack.getLogger().error("P2ppTransaction.sendMessage( ): "
                    + "An Exception was caught: " + exp.toString());
            this.handleSendException(exp, message);
            return 2;
        }
        // Only crawler requests trigger sendingOfRequestSucceeded, and only before the first
        // successful send, so resends do not notify again. An exception from the callback is
        // logged and the send still returns 1.
        if (message.commonHeader.getRequestType() == P2ppConstants.CRAWLER && message.isRequest()) {
            synchronized (this.stack.getLock()) {
                try {
                    if (sent == false) {
                        stack.sendingOfRequestSucceeded(message, this.outbound,
                                this.transactionKey, this.remotePeer);

                    }
                }
                catch (Exception ex) {
                    P2pSipLogger.getInstance().error(
                            "P2ppTransaction.sendMessage( ): "
                                    + "An exception was caught: "
                                    + ex.toString());
                }
            }

        }
        // Set for every successful send, crawler or not, and outside the lock.
        this.sent = true;
        return 1;
    }

    /**
     * Sets the transaction ID on the message where needed and sends it,
     * either directly or through a separate send worker thread.
     * 
     * @param message Message to send.
     * @return 1 on success, 2 on failure.
     */
    public int placeOutgoingMessage(P2ppMessage message) {

        // Client transactions restamp the ID and send time on every send, T1 resends included.
        // Server transactions keep the message's ID, except for ACKs.
        if (this.role == Transaction.ROLE_CLIENT) {
            message.commonHeader.transactionId(this.transactionId);

            // Remember when the request was sent.
            this.lastSentTime = TimerFacade.currentTime();
        }
        else if (message.commonHeader.getRequestType() == P2ppConstants.ACK) {
            message.commonHeader.transactionId(this.transactionId);
        }

        short method = message.commonHeader.getRequestType();

        // A missing destination returns 2 without sending, terminating or touching timers.
        // Outbound transactions are also counted as failed.
        if (this.remotePeer == null) {
            stack.getLogger()
                    .logWithoutTimestamp(
                            "P2ppTransaction.placeOutgoingMessageToQueue( ): WARNING: "
                                    + "Destination (remotePeer) is NULL for a "
                                    + P2ppUtils.getMessageName(method)
                                    + " request!", 2);

            if (this.isOutbound()) {
                stack.getMeasurementData().incrementFailedLocallyInitiatedRequests(method,
                        496);
            }

            return 2;
        }
        else if (this.remotePeer.getIpEndpoint() == null) {
            stack.getLogger()
                    .logWithoutTimestamp(
                            "P2ppTransaction.placeOutgoingMessageToQueue( ): WARNING: "
                                    + "Destination IP address is null for a "
                                    + P2ppUtils.getMessageName(method)
                                    + " request!", 2);
            if (this.isOutbound()) {
                stack.getMeasurementData().incrementFailedLocallyInitiatedRequests(method,
                        496);
            }

            return 2;
        }

        String transportProtocol = stack.getConfigData().getProperty(
                "transportProtocol");

        // The comparison ignores case. With simu, the send runs inline and its result is returned.
        // Otherwise a SendWorker thread sends, 1 is returned at once, and a later failure is seen
        // only in handleSendException.
        if (transportProtocol.equalsIgnoreCase("simu")) {
            return this.sendMessage(message);
        }
        else {
            // The worker calls sendMessage on this transaction, so all send outcomes go through
            // the same success and error handling.
            SendWorker worker = new SendWorker(this, stack, message);

            worker.start();

            return 1;
        }

    }

    /**
     * @return Returns the message.
     */
    public P2ppMessage getMessage() {
        return this.request;
    }

    /**
     * Add one to the pending (already sent but still awaiting ACK or response)
     * bubbles.
     */
    public void incrementPending() {
        this.pending++;
    }

    /**
     * Set the number of pending .
     */
    public void setPending(int pending) {
        this.pending = pending;
    }

    /**
     * Get the number of pending (already sent but still awaiting ACK or
     * response) bubbles.
     */
    public int getPending() {
        return this.pending;
    }

    /**
     * Returns the count after decrementing, so a caller can test for zero in the same call.
     */
    public int decrementPending() {
        this.pending--;
        return pending;
    }

    /**
     * Get the slot vector for outgoing traversal requests.
     */
    public int[] getBubbleSlots() {
        // Returns the field itself, so a caller's writes change this transaction's slots.
        return this.bubbleSlots;
    }

    /**
     * A peer sent an ACK for this request.
     */
    public boolean isAcked() {
        return this.acked;
    }

    /**
     * Mark that this request sent an ACK
     */
    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    /**
     * Turns a state or cause code into text. Any other value, such as the initial cause of -1,
     * gives "unknown".
     */
    public static String describeState(int state) {

        String description = "";

        switch (state) {
        case STATE_ACK_RECEIVED:
            description = "ack received";
            break;

        case STATE_RESPONSE_RECEIVED:
            description = "resp or resp ACK received";
            break;

        case STATE_T2_FIRED:
            description = "T2 fired";
            break;

        case STATE_T3_FIRED:
            description = "T3 fired";
            break;

        case STATE_T3B_FIRED:
            description = "T3B fired";
            break;

        case STATE_SEND_ERROR:
            description = "send error";
            break;

        case STATE_RESPONSE_SENT:
            description = "response sent";
            break;

        case STATE_CONNECTION_CLOSED:
            description = "connection closed";
            break;

        default:
            description = "unknown";
            break;
        }

        return description;
    }

    public String describeTerminationCause() {
        return Transaction.describeState(this.terminationCause);
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return this.finished;
    }
}
