/*
 * Holds open transactions in a Hashtable under string keys supplied by the caller. After each add
 * or remove, it passes the current size to the stack's measurement data. Lookups go either by key
 * or by a linear scan on the remote peer's ID.
 */
package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.PeerID;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Transactions keyed by Transaction.buildKey; every method touching the map except size() is
 * synchronized on the table.
 */
public class P2ppTransactionTable {
	private Hashtable transactions = new Hashtable();
	
	public synchronized void addTransaction(Transaction transaction, String key, P2ppCore stack) {
		// An existing entry with the same key is replaced without notice.
		transactions.put(key, transaction);
		stack.getMeasurementData().updateAverage(2, transactions.size());
		
	}
	
	public synchronized Transaction getTransaction(String key) {
		return (Transaction)transactions.get(key);
	}
	
	/**
	 * Returns the first entry whose remote peer ID compares equal. Hashtable enumeration order is
	 * unspecified, so when several entries match, any one of them may be returned. Entries with no
	 * peer or no peer ID are logged and skipped.
	 */
	public synchronized Transaction findByPeerId(PeerID peerId) {
		Transaction t = null;
		int res;
		
		for (Enumeration e = transactions.elements(); e.hasMoreElements();) {
			t = (Transaction)e.nextElement();
			if (t.getRemotePeer() == null) {
			    P2pSipLogger.getInstance().log("P2ppTransactionTable.get( ): WARNING: Remote peer of" +
			    " transaction is NULL!", 2);
			    continue;
			}
			else if (t.getRemotePeer().getPeerID() == null) {
			    P2pSipLogger.getInstance().log("P2ppTransactionTable.get( ): WARNING: Remote peer-ID" +
			    		" of transaction.getRemotePeer() is NULL!", 2);
			    continue;
			}
			res = t.getRemotePeer().getPeerID().compareTo(peerId);
			
			if (res == 0) {
				
				return t;
			}
		}
		
		return null;
		
	}
	
/**
 * Returns true only when the key was present; the size is measured whether or not anything was
 * removed.
 */
public synchronized boolean removeTransaction(String key, P2ppCore stack) {
		P2pSipLogger.getInstance().log("Entering P2ppTransactionTable.remove( ): size of the table is " +
			transactions.size(), 6);
		
		Transaction transaction = (Transaction)transactions.remove(key);
		
		P2pSipLogger.getInstance().log("Exiting P2ppTransactionTable.remove( ):size of the table is " +
			transactions.size(), 6);
		stack.getMeasurementData().updateAverage(2, transactions.size());
		if (transaction == null) {

			return false;
		}
		else {
			
			return true;
		}
	}
	
	
	public int size() {
		return transactions.size();
	}
	
}
