package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the transaction table, which holds both client and
 * server transactions.
 */
public class TransactionTable {

	/**
	 * Variable that holds the entries.
	 */
	private Vector entries = new Vector();

	/**
	 * Inserts the specified object into the table.
	 * 
	 * @param element the element to insert.
	 */
	public void add(SipTransaction element) {
		SipLog.logInfo("SipTransactionTable.put( ): Inserting transaction "
				+ element.getTransactionID().toString(), 64);

		// Duplicates are not checked; get and remove act only on the first entry with an equal id.
		entries.addElement(element);
	}

	/**
	 * Returns the element referred to by the specified key.
	 * 
	 * @param key denoting the element to get.
	 * @return the element referred to by the specified key.
	 */
	public SipTransaction get(SipTransactionID key) {
		for (int i = 0; i < entries.size(); i++) {
			SipTransaction element = (SipTransaction) entries.elementAt(i);
			SipTransactionID tid = element.getTransactionID();
			// Throws NullPointerException if a stored transaction has no id yet.
			if (tid.equals(key)) {
				return element;
			}

			SipLog.logInfo("SipTransactionTable.get( ): element at [" + i
					+ "]: " + tid.toString(), 64);
		}

		SipLog.logInfo("SipTransactionTable.get( ): "
				+ "Returning null. Size of transaction table: "
				+ entries.size(), 64);
		return null;
	}

	/**
	 * Returns the index of the specified element, or -1 if it is not included
	 * in the table.
	 */
	public int indexOf(SipTransactionID tid) {
		for (int i = 0; i < entries.size(); i++) {
			SipTransaction curr = (SipTransaction) entries.elementAt(i);
			// A transaction whose id is still null makes this throw, so ids must be set before
			// add.
			if (curr.getTransactionID().equals(tid)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns an enumeration of the transactions in this table.
	 * 
	 * @return an enumeration of the transactions in this table.
	 */
	public Enumeration enumerate() {
		// The enumeration reads the Vector live, so removing entries during iteration can skip
		// elements.
		return entries.elements();
	}

	/**
	 * Removes all transactions from this table.
	 */
	public void clear() {
		entries.removeAllElements();
	}

	/**
	 * Removes the transaction with the given identifier from this table.
	 * 
	 * @param key the identifier of the transaction to remove.
	 */
	public void remove(SipTransactionID key) {
		int i = indexOf(key);
		if (i >= 0) {
			entries.removeElementAt(i);
		}
	}
}
