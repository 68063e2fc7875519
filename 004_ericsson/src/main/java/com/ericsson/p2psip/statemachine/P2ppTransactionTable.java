package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.PeerID;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Transactions keyed by P2ppTransaction.makeKey; every method touching the map except size() is
 * synchronized on the table.
 */
public class P2ppTransactionTable {
	private Hashtable transactions = new Hashtable();
	
	/**
	 * An existing entry with the same key is replaced; statistic 2 tracks the table size.
	 */
	public synchronized void addTransaction(P2ppTransaction transaction, String key, P2ppCore stack) {
		transactions.put(key, transaction);
		stack.getStatistics().setValue(2, transactions.size());
		
	}
	
	public synchronized P2ppTransaction getTransaction(String key) {
		return (P2ppTransaction)transactions.get(key);
	}
	
	/**
	 * Returns the first match in Hashtable enumeration order, which is unspecified when several
	 * transactions share a peer; entries without a peer or peer-ID are skipped.
	 */
	public synchronized P2ppTransaction findByPeerId(PeerID peerId) {
		P2ppTransaction t = null;
		int res;
		
		for (Enumeration e = transactions.elements(); e.hasMoreElements();) {
			t = (P2ppTransaction)e.nextElement();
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
 * Returns false when no transaction had the key; statistic 2 is updated in either case.
 */
public synchronized boolean removeTransaction(String key, P2ppCore stack) {
		P2pSipLogger.getInstance().log("Entering P2ppTransactionTable.remove( ): size of the table is " +
			transactions.size(), 6);
		
		P2ppTransaction transaction = (P2ppTransaction)transactions.remove(key);
		
		P2pSipLogger.getInstance().log("Exiting P2ppTransactionTable.remove( ):size of the table is " +
			transactions.size(), 6);
		stack.getStatistics().setValue(2, transactions.size());
		if (transaction == null) {

			return false;
		}
		else {
			
			return true;
		}
	}
	
	
	/**
	 * Not synchronized; Hashtable.size() is itself synchronized on the map.
	 */
	public int size() {
		return transactions.size();
	}
	
}
