package com.ericsson.jiam.sip;

import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.ViaHeader;
import com.ericsson.jiam.sip.header.ViaHop;

/**
 * This class represents the ID of a SIP transaction. The ID is a combination of
 * the method, the branch tag, the CSeq number and the sent-by parameter.
 * 
 */
public class TransactionId {

	/**
	 * Contains the computed id.
	 */
	String value;

	/**
	 * Calculates the transaction id of a request.
	 * 
	 * @param request
	 *            the request to calculate the transaction id from
	 */
	public TransactionId(SipRequest request) {
		// Method comes last: for example, sent-by "host:5060", branch "z9hG4bKx", CSeq 3 and
		// INVITE give "host:5060z9hG4bKx3INVITE".
		value = createKey(request);

	    value += request.getMethod();
	}

	public TransactionId(String id) {
		value = id;
	}

	/**
	 * Creates an empty identifier.
	 */
	public TransactionId() {
		value = "";
	}

    /**
     * Creates the key from the sent-by and branch of the first Via hop and
     * the CSeq number of the given message.
     */
    private String createKey(SipMessage request) {
        final ViaHeader viaHeader = (ViaHeader) request.getHeader("Via");
        if (viaHeader == null) {
            // Missing headers are reported as NullPointerException with a message instead of
            // failing later on a plain null dereference.
            throw new NullPointerException("SipTransactionID.<init>: ".concat(
                "The request provided as an argument does not have a Via header."));
        }

        final CSeqHeader cSeqHeader = (CSeqHeader) request.getHeader("CSeq");
        if (cSeqHeader == null) {
            throw new NullPointerException("SipTransactionID.<init>: ".concat(
                "The request provided as an argument does not have a CSeq header."));
        }

        final ViaHop viaHeaderValue = viaHeader.getHop(0);
        if (viaHeaderValue == null) {
            throw new NullPointerException("SipTransactionID.<init>: ".concat(
                "The Via header of the request does not have any hops."));
        }

        // The parts are joined with no separator, so two different sets of parts can produce the
        // same key.
        return (viaHeaderValue.getSentBy() + viaHeaderValue.getParameter("branch") +
                cSeqHeader.getNumber());
    }

    /**
     * Calculates the transaction id of a response.
     * 
     * @param response
     *            the response to calculate the transaction id from
     */
    public TransactionId(SipResponse response) {
        value = createKey(response);

        final CSeqHeader cSeqHeader = (CSeqHeader) response.getHeader("CSeq");
        // Taking the method from CSeq lets a response get the same id as the request it answers.
        value += cSeqHeader.getMethod();
    }

    /**
     * Constructor for cloning another <code>TransactionId</code>.
     */
    public TransactionId(TransactionId other) {
        if (other == null) {
            value = null;
        } else {
            value = other.value;
        }
    }

    /**
     * Two <code>TransactionId</code>s equal if their values are the same
     * (String comparison).
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Any object that is not a TransactionId throws ClassCastException here. hashCode is not
        // overridden, so these ids do not work as keys in hash-based collections.
        TransactionId xid = (TransactionId) obj;
        return value.equals(xid.value);
    }

    /**
     * @return the canonical form of this identifier
     */
    @Override
    public String toString() {
        return value;
    }

    public String getValue() {
        return value;
    }
}
