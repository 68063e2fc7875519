package com.ericsson.jiam.sip;

import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.ViaHeader;
import com.ericsson.jiam.sip.header.ViaHop;
import com.ericsson.jiam.sip.util.TagUtil;

import java.util.Collections;
import java.util.Enumeration;

/**
 * This class corresponds to the RFC 3261 concept of a transaction. It is
 * implemented as an abstract class; the <code>SipServerTransaction</code> and
 * <code>SipClientTransaction</code> extend it and have specific functionality
 * related to server and client transactions, respectively.
 */
public abstract class SipTransaction
        implements SipExceptionHandler
{

	/**
	 * Transaction states; the byte value stored in state is one of CALLING through TERMINATED.
	 */
	protected static final byte CALLING = 1;

	protected static final byte TRYING = 2;

	protected static final byte PROCEEDING = 3;

	protected static final byte COMPLETED = 4;

	protected static final byte CONFIRMED = 5;

	protected static final byte TERMINATED = 6;

	protected byte state;

	/**
	 * This field corresponds with the correspondingly named field in the Via
	 * header.
	 */
	protected String branch;

	/**
	 * The first request that initiated the transaction.
	 */
	protected SipRequest initialRequest;

	/**
	 * The transactionID that these messages (this transaction) belong to.
	 */
	protected SipTransactionID transactionID;

	/**
	 * Table holding all registered transactions, looked up by transaction ID.
	 */
	protected static final SipTransactionTable transactionTable = new SipTransactionTable();

	/**
	 * Creates a transaction with a freshly generated branch ID.
	 */
	protected SipTransaction() {
		Logger.log("Created " + this, 64);
		// Each transaction gets its own branch, which matchTransaction and addViaHeader compare
		// against the topmost Via hop.
		branch = TagUtil.createBranch();
		// The ID stays null until set elsewhere; the table logging and lookups call it and need it
		// set by then.
		transactionID = null;
	}

	protected static SipTransaction getTransaction(SipTransactionID stid) {
		return transactionTable.get(stid);
	}

	/**
	 * Find the transaction that corresponds to the given message
	 * 
	 * @param message
	 *            message that corresponds to the transaction
	 * @return SipTransaction object corresponding to the message
	 * @throws NullPointerException
	 *             if the message does not have a Via header
	 */
	protected static SipTransaction matchTransaction(SipMessage message)
	{
		Logger.log("Entering method SipTransaction.matchTransaction( ).",
		        64);

		// Throws NullPointerException when the message has no Via header, as the method contract
		// states.
		ViaHop via = ((ViaHeader) message.getHeader("Via")).getHop(0);

		String branch = null;

		if (via != null) {
			branch = via.getParameter("branch");
			if (branch != null) {

				// A linear scan: matching uses the branch, method and sent-by rather than the
				// stored transaction ID.
				Enumeration e = transactionTable.elements();

				while (e.hasMoreElements()) {
					SipTransaction transaction = (SipTransaction) e.nextElement();

					// A branch match alone is not enough; the method checks below decide.
					if (transaction.branch.equals(branch)) {
						Logger
						        .log("SipTransaction.matchTransaction( ): The branch tag of the message ("
						                + branch
						                + ") equals the branch tag of an existing "
						                + "transaction.", 64);
						// A client transaction is associated with the response by the
						// branch parameter in the topmost Via header and the CSeq method.
						if (message instanceof SipResponse
						        && (transaction instanceof SipClientTransaction)) {
							// A response matches a client transaction only when its CSeq method
							// equals the initial request's method.
							CSeqHeader cseq = (CSeqHeader) message.getHeader("CSeq");
							if (cseq != null) {
								if (transaction.getInitialRequest().getMethod()
								        .equals(cseq.getMethod())) {
									Logger.log("Exiting method "
									        + "SipTransaction.matchTransaction( ): "
									        + "Found matching " + transaction,
									        64);
									return transaction;
								}
							}
						}

						// a server transaction is associated with the request by the value of the
						// branch parameter in the topmost Via header field.
						if (message instanceof SipRequest
						        && (transaction instanceof SipServerTransaction)) {
							CSeqHeader cseq = (CSeqHeader) message.getHeader("CSeq");
							if (cseq != null) {
								Logger.log("SipTransaction.matchTransaction( ): "
								        + "CSeq method of initial request: "
								        + transaction.getInitialRequest().getMethod()
								        + ", CSeq method of current" + " message: "
								        + cseq.getMethod(), 64);
							}
							// An ACK also matches the INVITE transaction it belongs to.
							if (cseq != null
							        && (transaction.getInitialRequest().getMethod()
							                .equals(cseq.getMethod()) || ("INVITE"
							                .equals(transaction.getInitialRequest()
							                        .getMethod()) && "ACK".equals(cseq
							                .getMethod())))
							        && (transaction.equalsSentBy(via.getSentBy()))) {
								Logger.log("Exiting method "
								        + "SipTransaction.matchTransaction( ): "
								        + "Found matching " + transaction,
								        64);
								return transaction;
							}
						}
					}
				}
			}
		}
		Logger.log("Exiting method SipTransaction.matchTransaction( ): "
		        + "No matching transaction found. Branch: " + branch + ", Via: "
		        + via, 64);
		return null;
	}

	protected static void unregisterTransaction(SipTransaction transaction) {
		transactionTable.remove(transaction.getTransactionID());
	}

	protected static void closeAllTransactions() {
		// Each close unregisters from the same table, and the clear afterwards empties it whatever
		// remains.
		// The transactions are closed from a copy of the table, so none is skipped.
		for (Object t : Collections.list(transactionTable.elements())) {
			((SipTransaction) t).close();
		}
		transactionTable.clear();
	}

	public void handleException(SipException e) {
		getInitialRequest().getCore().handleException(e);
	}

	protected void addViaHeader(SipMessage message) {

		ViaHeader via = (ViaHeader) message.getHeader("Via");

		// Adds our Via only when the topmost hop lacks our branch, so sending the same message
		// again does not stack duplicate hops.
		if (via == null || !branch.equals(via.getHop(0).getParameter("branch"))) {
			// No existing Via header or one with different branch ID, we add ours.
			message.addHeader(new ViaHeader(branch), true);
		}
	}

	/**
	 * Compares the sent-by parameter of the current transaction with the given
	 * one.
	 * 
	 * @param sentBy
	 *            the sent-by field to compare with.
	 * @return true if the two match, false otherwise.
	 */
	protected boolean equalsSentBy(HostPort sentBy) {
		if (sentBy != null && initialRequest != null) {
			// Throws NullPointerException if the initial request has no Via header.
			ViaHop via = ((ViaHeader) initialRequest.getHeader("Via")).getHop(0);

			Logger.log("SipTransaction.equalsSentBy( ): sent-by: '"
			        + sentBy.toString() + "'", 64);

			if (via != null) {
				Logger
				        .log("SipTransaction.equalsSentBy( ): sent-by of initial request: '"
				                + via.getSentBy().toString() + "'", 64);

				if (sentBy.equals(via.getSentBy())) {
					return true;
				}
			} else {
				Logger.log("SipTransaction.equalsSentby( ): WARNING: First Via hop "
				        + "of the initial request is NULL!", 64);
			}
		}
		Logger.log("SipTransaction.equalsSentBy( ): The sent-by parameters don't "
		        + "match.", 64);
		return false;
	}

	/**
	 * Override for closing transaction-specific objects (timers etc).
	 */
	protected void close() {
		unregisterTransaction(this);
		Logger.log("Closed " + this, 64);
	}

	protected SipRequest getInitialRequest() {
		return initialRequest;
	}

	protected void setInitialRequest(SipRequest request) {
		this.initialRequest = request;
	}

	protected boolean isInvite() {
		// Throws NullPointerException while no initial request is set.
		return "INVITE".equals(getInitialRequest().getMethod());
	}

	public SipTransactionID getTransactionID() {
		return transactionID;
	}
}
