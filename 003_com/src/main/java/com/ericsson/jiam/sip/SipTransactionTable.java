package com.ericsson.jiam.sip;

import com.ericsson.jiam.Logger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the basic functionality of a transaction table.
 */
public class SipTransactionTable
{

	/**
	 * Plain list searched linearly; put does not reject duplicate IDs, so get and remove act on
	 * the first match.
	 */
	private Vector table;

	/**
	 * The constructor of the SipTransactionTable class.
	 */
	public SipTransactionTable() {
		table = new Vector();
	}

	/**
	 * This method inserts a new SIP transaction into the transaction table.
	 * 
	 * @param transaction
	 *            the transaction that is inserted into the transaction table.
	 */
	public void put(SipTransaction transaction) {
		Logger
		        .log(
		                "SipTransactionTable.put( ): Inserting transaction "
		                        + transaction.getTransactionID().toString(),
		                64);
		// The transaction ID must already be set, or the log line above throws
		// NullPointerException.
		table.addElement(transaction);
	}

	/**
	 * This method returns a SipTransaction object corresponding to the key
	 * provided as an argument.
	 * 
	 * @param key
	 *            the key of the transaction that is returned.
	 * @return the SipTransaction object corresponding to the key.
	 */
	public SipTransaction get(SipTransactionID key) {
		for (int i = 0; i < table.size(); i++) {
			SipTransaction current = (SipTransaction) table.elementAt(i);
			SipTransactionID transID = current.getTransactionID();
			// Throws NullPointerException for a stored transaction whose ID is null.
			if (transID.equals(key)) {
				return current;
			} else {
				Logger.log("SipTransactionTable.get( ): element at [" + i + "]: "
				        + transID.toString(), 64);
			}
		}
		Logger.log(
		        "SipTransactionTable.get( ): Returning null. Size of transaction "
		                + "table: " + table.size(), 64);
		return null;
	}

	/**
	 * This method returns the index of a transaction, corresponding to the key
	 * provided as an argument, in the transaction table.
	 * 
	 * @param key
	 *            the key of the transaction.
	 * @return the index of the transaction in the table (-1 if the transaction
	 *         doesn't exist in the table).
	 */
	public int indexOf(SipTransactionID key) {
		for (int i = 0; i < table.size(); i++) {
			SipTransaction current = (SipTransaction) table.elementAt(i);
			SipTransactionID currentKey = current.getTransactionID();
			// Same equality as get, so remove finds the same entry that get would return.
			if (currentKey.equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * This method returns the transactions in the table as an enumerator.
	 * 
	 * @return the transactions in the table as an enumerator.
	 */
	public Enumeration elements() {
		return table.elements();
	}

	/**
	 * This method clears the transaction table by removing all the transactions
	 * that was included in it.
	 */
	public void clear() {
		table.removeAllElements();
	}

	/**
	 * This method removes the transaction corresponding to a transaction key
	 * provided as an argument from the transaction table.
	 * 
	 * @param key
	 *            the key of the transaction that is removed.
	 */
	public void remove(SipTransactionID key) {
		int index = indexOf(key);
		if (index >= 0) {
			// Only the first matching entry is removed; duplicates remain.
			table.removeElementAt(index);
		}
	}
}
