package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.header.CSeqHeader;
import com.ericsson.jiam.header.ViaHeader;
import com.ericsson.jiam.header.ViaHeaderValue;
import com.ericsson.jiam.sip.uri.HostPort;
import com.ericsson.jiam.sip.util.TagUtil;

import java.util.Enumeration;

/**
 * This is the super class for all SIP transactions.
 */
public abstract class SipTransaction implements ExceptionListener {

    /* Constants definition */

    protected static final byte STATE_INITIAL = 1;
    /**
     * States follow the SIP transaction state machine; terminated is the last one.
     */
    protected static final byte STATE_CALLING = 2;
    protected static final byte STATE_PROCEEDING = 3;
    protected static final byte STATE_COMPLETED = 4;
    protected static final byte STATE_CONFIRMED = 5;
    protected static final byte STATE_TERMINATED = 6;

    /* Object variables */

    protected byte state;

    /** The branch id of this transaction. The branch id is a part of the transaction id. */
    protected String branch;
    
    protected SipRequest request;
    protected TransactionId transactionId;
    
    /** Transaction table, in which all the active transactions (server and client) reside. */
    protected static final TransactionTable transactions = new TransactionTable();

    /* Constructors */

    protected SipTransaction() {
    	SipLog.logInfo("Created " + this, 64);
        // Each transaction gets a fresh branch at creation; addViaHeader puts it into outgoing Via
        // headers.
        this.branch = TagUtil.generateTag();
        transactionId = null;
    }

    /* Class methods */

    /**
     * Returns the transaction with the given identifier from the transaction table.
     * 
     * @param id the transaction identifier to look up.
     * @return the matching transaction, or null.
     */
    protected static SipTransaction findTransaction(TransactionId id) {
        return transactions.get(id);
    }

    /**
     * Finds the transaction whose branch equals the branch parameter of the
     * first Via header of the given message and whose CSeq method matches
     * (for requests the sent-by parameter must match too).
     * 
     * @param message the received SIP message (containing a Via header)
     * @return the matching transaction if exists, or null.
     */
    protected static SipTransaction matchTransaction(SipMessage message) {
        SipLog.logInfo("Entering method SipTransaction.matchTransaction( ).",
                       64);

        // Only the top Via hop counts. This throws NullPointerException if the message has no Via
        // header.
        final ViaHeaderValue viaHeaderValue = ((ViaHeader)
        message.getHeader("Via")).getValue(0);
        String branch = null;

        if (viaHeaderValue != null) {
            branch = viaHeaderValue.getParam("branch");

            if (branch != null) {
                final Enumeration enumTransaction = transactions.enumerate();
                while (enumTransaction.hasMoreElements()) {
                    final SipTransaction localTransaction = (SipTransaction) enumTransaction.nextElement();
                    // Branch equality alone is not enough: the CSeq method must also match,
                    // checked below separately for responses and requests.
                    if (localTransaction.branch.equals(branch)) {
                        SipLog.logInfo("SipTransaction.matchTransaction( ): " +
                                       "The branch tag of the message (" +
                                       branch + ") equals the branch tag of ".concat(
                                        "an existing transaction."),
                                       64);

                        // A response matches only a client transaction whose request used the same
                        // method as the CSeq.
                        if (message instanceof SipResponse &&
                            localTransaction instanceof ClientTransaction2) {

                            final CSeqHeader cSeqHeader = (CSeqHeader)
                            message.getHeader("CSeq");
                            if (cSeqHeader != null &&
                                localTransaction.getRequest().getMethod().
                                equals(cSeqHeader.getMethod())) {

                                SipLog.logInfo(
                                    "Exiting method SipTransaction.matchTransaction( ): "
                                    .concat("Found matching ") + localTransaction,
                                    64);
                                return localTransaction;
                            }
                }

                if (message instanceof SipRequest &&
                    localTransaction instanceof ServerTransaction2) {

                    final CSeqHeader cSeqHeader = (CSeqHeader)
                    message.getHeader("CSeq");
                    if (cSeqHeader != null) {
                        SipLog.logInfo(
                            "SipTransaction.matchTransaction( ): CSeq method of initial request: "
                            + localTransaction.getRequest().getMethod() +
                            ", CSeq method of current".concat(" message: ") +
                            cSeqHeader.getMethod(), 64);
                    }

                    // An ACK matches the INVITE server transaction it acknowledges. For example,
                    // CSeq "1 ACK" matches a transaction whose request is INVITE, as long as
                    // sent-by also matches.
                    if (cSeqHeader != null &&
                        (localTransaction.getRequest().getMethod().equals(cSeqHeader.
                                                              getMethod()) ||
                         ("INVITE".equals(localTransaction.getRequest().getMethod()) &&
                          "ACK".equals(cSeqHeader.getMethod()))) &&
                        localTransaction.equalsSentBy(viaHeaderValue.getParams())) {

                        SipLog.
                            logInfo(
                                "Exiting method SipTransaction.matchTransaction( ): "
                                .concat("Found matching ") + localTransaction,
                                64);
                        return localTransaction;
                    }
                }
                    }// end if the branches match
                }// end loop through all transactions
            }
        } // endif at least one Via header exists

        SipLog.logInfo(
            "Exiting method SipTransaction.matchTransaction( ): No matching transaction found. "
            .concat("Branch: ") + branch + ", Via: " + viaHeaderValue, 64);
        return null;
    }

    /**
     * Removes a transaction from the global transaction table.
     * 
     * @param t the transaction to remove.
     */
    protected static void remove(SipTransaction t) {
        transactions.remove(t.getTransactionId());
    }

    /**
     * Terminates all client and server transactions.
     *  
     */
    protected static void terminateAll() {
        // Every transaction is closed first and the table is cleared afterwards. close() removes
        // entries from the same Vector being walked, so the sweep can skip some, and clear()
        // catches those.
        final Enumeration enumTransaction = transactions.enumerate();
        while (enumTransaction.hasMoreElements()) {
            final SipTransaction transaction = (SipTransaction) enumTransaction.nextElement();
    		transaction.close();
        }
        transactions.clear();
    }

    /* Object methods */

    /**
     * An exception has occurred in this layer. Send it to the upper layer.
     */
    @Override
    public void onException(SipException exception) {
		// Assumes the request has already been set; before setRequest this throws
		// NullPointerException.
		getRequest().getOwner().reportException(exception);
    }

    /**
     * Adds a Via header with the branch of this transaction to the locally
     * originating SIP message, unless its first Via hop already carries it.
     * 
     * @param message The message to add the Via header to.
     */
    protected void addViaHeader(SipMessage message) {

    	ViaHeader viaHeader = (ViaHeader)message.getHeader("Via");

        // The new Via is added only if the top hop lacks this branch, so resending a message does
        // not stack duplicate hops.
        if (viaHeader == null ||
            !branch.equals(viaHeader.getValue(0).getParam("branch"))) {
            viaHeader = new ViaHeader(branch);
            message.addHeader(viaHeader, true);
        }
    }

    /**
     * Compares the sent-by parameter in the Via header of the initial request
     * of this transaction with the given sent-by parameter.
     * 
     * @param sentBy the sentBy parameter to compare the initial sentBy
     * parameter against
     * @return true if this sent-by parameter provided as an argument equals
     * the one in the Via header of the initial request.
     */
    protected boolean equalsSentBy(HostPort sentBy) {
        if (sentBy != null && request != null) {
            // Assumes the stored request still has a Via header; without one this throws
            // NullPointerException.
            final ViaHeader viaHeader = (ViaHeader) request.getHeader("Via");
            final ViaHeaderValue viaHeaderValue = viaHeader.getValue(0);

            SipLog.logInfo("SipTransaction.equalsSentBy( ): sent-by: \'" +
                           sentBy.toString() + "\'", 64);
            if (viaHeaderValue != null) {
                SipLog.logInfo("SipTransaction.equalsSentBy( ): sent-by of initial request: \'" +
                               viaHeaderValue.getParams().toString() + "\'", 64);
                if (sentBy.equals(viaHeaderValue.getParams())) {
                    return true;
                }
            } else {
                SipLog.logInfo(
                        "SipTransaction.equalsSentby( ): WARNING: First Via hop of the ".concat(
                        "initial request is NULL!"), 64);
            }
        }

        SipLog.logInfo("SipTransaction.equalsSentBy( ): The sent-by parameters don\'t match.",
                       64);
        return false;
    }

    /**
     * Removes this transaction from the transaction table.
     */
    protected void close() {
        // Only removes this transaction from the table; any timers or connections are left to
        // subclasses.
        remove(this);
        SipLog.logInfo("Closed " + this, 64);
    }

    /**
     * Returns the initial request of this transaction.
     * 
     * @return The initial request of this transaction.
     */
    protected SipRequest getRequest() {
        return request;
    }
    
    /**
     * Sets the initial request of this transaction.
     * 
     * @param request The initial request of this transaction.
     */
    protected void setRequest(SipRequest request) {
        this.request = request;
    }
    
    /**
     * Checks if this is an INVITE transaction.
     * 
     * @return True if this is an INVITE transaction, false otherwise.
     */
    protected boolean isInvite() {
        // A null method gives false rather than throwing.
        return "INVITE".equals(getRequest().getMethod());
    }
        
    /**
     * Returns the transaction identifier of this transaction.
     * @return The transaction identifier of this transaction.
     */
    public TransactionId getTransactionId() {
        return transactionId;
    }
}
