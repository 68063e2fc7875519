package com.ericsson.jiam.sip;

import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.ViaHeader;
import com.ericsson.jiam.sip.header.ViaHop;

public class SipTransactionID
{

	/**
	 * Sent-by, branch, CSeq number and method concatenated; may be null after copying a null ID.
	 */
	String transactionID;

	public SipTransactionID(SipRequest request) {
		transactionID = getBeginningOfTransactionID(request);
		// The request's method is appended to form the full ID.
		transactionID += request.getMethod();
	}

	public SipTransactionID(String transID) {
		transactionID = transID;
	}

	public SipTransactionID() {
		transactionID = "";
	}

	/**
	 * Returns the beginning of the transactionID that is shared by a request and
	 * its responses: the sent-by and branch of the topmost Via hop followed by
	 * the CSeq number. The constructors append the method.
	 * 
	 * @param message
	 *            SipRequest or SipResponse
	 * @return String containing the beginning of TransactionID
	 */
	private String getBeginningOfTransactionID(SipMessage message)
	{
		ViaHeader via = (ViaHeader) message.getHeader("Via");
		if (via == null) {
			throw new NullPointerException("SipTransactionID.<init>: "
			        + "The request provided as an argument does not have a Via "
			        + "header.");
		}

		CSeqHeader cseq = (CSeqHeader) message.getHeader("CSeq");
		if (cseq == null) {
			throw new NullPointerException("SipTransactionID.<init>: "
			        + "The request provided as an argument does not have a CSeq "
			        + "header.");
		}

		ViaHop viaHop = via.getHop(0);
		if (viaHop == null) {
			throw new NullPointerException("SipTransactionID.<init>: "
			        + "The Via header of the request does not have any " + "hops.");
		}
		// No separators are placed between the parts.
		return viaHop.getSentBy() + viaHop.getParameter("branch")
		        + cseq.getNumber();
	}

	public SipTransactionID(SipResponse response) {
		transactionID = getBeginningOfTransactionID(response);
		// Responses take the method from CSeq, so a response yields the same ID as the request it
		// answers.
		transactionID += ((CSeqHeader) response.getHeader("CSeq")).getMethod();
	}

	/**
	 * Copy constructor.
	 * 
	 * @param another
	 *            SipTransactionID to copy, may be null
	 */
	public SipTransactionID(SipTransactionID another) {
		if (another == null) {
			transactionID = null;
		} else {
			transactionID = another.transactionID;
		}
	}

	public boolean equals(Object another) {
		if (another == null) {
			return false;
		}

		SipTransactionID otherID = (SipTransactionID) another;
		// Throws ClassCastException for a non-SipTransactionID argument and NullPointerException
		// when this ID's value is null.
		return transactionID.equals(otherID.transactionID);
	}

	public String toString() {
		return transactionID;
	}

	/**
	 * @return String containing the transaction ID
	 */
	public String getValue()
	{
		return transactionID;
	}
}
