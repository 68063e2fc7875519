package com.ericsson.p2psip.statemachine;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.logger.P2pSipLogger;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.util.PeerID;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Transaction table of the P2P-IP stack.
 *  
 */
public class TransactionTable {
    /**
     * Stores transaction calls, String(key)/P2ppTransaction(value) pairs. The
     * key is a combination of method and transaction ID.
     */
    private Hashtable transactions;

    public TransactionTable() {
        this.transactions = new Hashtable();

    }

    /**
     * Insert the supplied transaction into the transaction map under the
     * supplied key.
     * 
     * @param transaction P2ppTransaction.
     * @param transactionKey Key of the transaction.
     * @param stack Stack whose statistics are updated.
     */
    public synchronized void addTransaction(Transaction transaction, String transactionKey, P2ppCore stack) {
        // An existing entry under the same key is replaced silently, and the statistics count is
        // the table size, not the number of inserts.
        this.transactions.put(transactionKey, transaction);

        stack.getMeasurementData().updateAverage(2,
                this.transactions.size());

    }

    /**
     * Get an active transaction based on the supplied key. The key is typically
     * generated as method+transactionID of the message
     * 
     * @param key String.
     * @return The active transaction. If none found, NULL is returned.
     */
    public synchronized Transaction getTransaction(String key) {

        Transaction transaction = (Transaction) this.transactions.get(key);

        return transaction;
    }

    /**
     * Search for a transaction whose remote peer has the supplied peer-ID.
     * 
     * @param peerId PeerID.
     * @return The found transaction.
     */
    public synchronized Transaction findTransaction(PeerID peerId) {
        // Linear scan over all transactions; with several matches the one returned depends on
        // Hashtable enumeration order.
        Enumeration enumeration = this.transactions.elements();
        Transaction transaction = null;

        while (enumeration.hasMoreElements()) {
            transaction = (Transaction) enumeration.nextElement();

            // Transactions with no remote peer or no peer-ID are logged and skipped rather than
            // failing the search.
            if (transaction.getRemotePeer() == null) {
                P2pSipLogger.getInstance()
                        .logWithoutTimestamp(
                                "P2ppTransactionTable.get( ): WARNING: "
                                        + "Remote peer of transaction is NULL!",
                                2);
            }
            else {
                if (transaction.getRemotePeer().getPeerID() == null) {

                    P2pSipLogger.getInstance()
                            .logWithoutTimestamp(
                                    "P2ppTransactionTable.get( ): "
                                            + "WARNING: Remote peer-ID of "
                                            + "transaction.getRemotePeer() is NULL!",
                                    2);

                }
                else if (transaction.getRemotePeer().getPeerID().compareTo(
                        peerId) == 0) {
                    return transaction;
                }
            }
        }

        return null;
    }

    public synchronized boolean removeTransaction(String key, P2ppCore stack) {
        Log
                .createDefault()
                .logMessage(
                        "Entering P2ppTransactionTable.remove( ): size of the table is "
                                + this.transactions.size(), 6);
        // Hashtable.remove() returns null for an absent key, which is reported as false; the size
        // statistic is updated either way.
        Transaction transaction = (Transaction) this.transactions.remove(key);

        Log
                .createDefault()
                .logMessage(
                        "Exiting P2ppTransactionTable.remove( ):size of the table is "
                                + this.transactions.size(), 6);

        stack.getMeasurementData().updateAverage(2,
                this.transactions.size());

        if (transaction == null) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Not synchronized, unlike the other methods; it relies on Hashtable's own synchronization for
     * the read.
     */
    public int size() {
        return this.transactions.size();
    }
}
