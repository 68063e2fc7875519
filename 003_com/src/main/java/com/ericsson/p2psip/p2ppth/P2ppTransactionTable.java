package com.ericsson.p2psip.p2ppth;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.PeerID;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Handles all added transaction.
 */

public class P2ppTransactionTable {

    /**
     * Keyed by transaction id string; add with an existing tid replaces the earlier transaction.
     */
    private Hashtable transactionTable;

    /** Creates new P2ppTransactionTable */

    public P2ppTransactionTable() {
        transactionTable = new Hashtable();
    }

    /**
     * Adds the transaction to the table using the transaction id as a key.
     *
     * @param transaction the transaction to be stored.
     * @param tid the transaction id.
     */

    public synchronized void add(P2ppTransaction transaction, String tid, P2ppCore core) {
        // Add the transaction to the table with transaction id as key
        transactionTable.put(tid, transaction);
        // measurement
        core.getMeasurementData().updateAverage(
                2,
                transactionTable.size());
    }

    /**
     * Finds the transaction from the table that is stored with the given transaction id.
     *
     * @return the transaction that was found, null if was not found.
     */

    public synchronized P2ppTransaction get(String tid) {
        return (P2ppTransaction) transactionTable.get(tid);
    }

    /**
     * Linear scan over every stored transaction; returns the first whose remote peer ID compares
     * equal, so with several matches the one returned depends on table order.
     */
    public synchronized P2ppTransaction get(PeerID remotePeerID){
        for(Enumeration e = transactionTable.elements(); e.hasMoreElements();){
            P2ppTransaction trans = (P2ppTransaction)e.nextElement();
            // Transactions without a remote peer or peer ID are logged and skipped rather than
            // ending the scan.
            if(trans.getRemotePeer( ) == null){
                P2pSipLogger.getInstance( ).log(
                        "P2ppTransactionTable.get( ): WARNING: Remote peer of transaction is NULL!",
                        2);
                continue;
            }
            if(trans.getRemotePeer( ).getPeerID( ) == null){
                P2pSipLogger.getInstance( ).log(
                        "P2ppTransactionTable.get( ): WARNING: Remote peer-ID of transaction.getRemotePeer() is NULL!",
                        2);
                continue;
            }
			if (trans.getRemotePeer( ).getPeerID( ).compareTo(remotePeerID) == 0){
                return trans;
            }
        }
        return null;
    }

    /**
     * Removes the transaction from the table that is stored with the given transaction id.
     *
     * @return true if the transaction was found and removed, false if was not found.
     */

    public synchronized boolean remove(String tid, P2ppCore core) {
        P2pSipLogger.getInstance().log("Entering P2ppTransactionTable.remove( ): size of the table is " +
                transactionTable.size(),6);

        // Hashtable.remove returns the previous value, so a null here means no transaction was
        // stored under tid.
        P2ppTransaction transaction = (P2ppTransaction) transactionTable.remove(tid);

        P2pSipLogger.getInstance().log("Exiting P2ppTransactionTable.remove( ):size of the table is " +
                transactionTable.size(),6);

        // measurement
        core.getMeasurementData().updateAverage(
                2,
                transactionTable.size());

        if(transaction == null) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Returns the size of the transactionTable
     */

    public int size() {
        return transactionTable.size();
    }
    
    
}
