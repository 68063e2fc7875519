package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.util.MyQueue;

/**
 *
 * Table of transactions of requests sent to the finger peers. 
 * The table is used for mapping transaction identifiers (TID) and finger indices.
 *
 */

public class TransactionTable extends MyQueue
{

    /**
     * Constructor for a new transaction table.
     *
     * @param maxSize  the maximum number of transactions in the table
     */
    public TransactionTable(int maxSize)
    {
        // The queue is bounded at maxSize. Once full, older transactions are dropped and their
        // late responses can no longer be matched.
        super(maxSize);
    }


    /**
     * Finds the finger transaction of a given transaction ID.
     *
     *
     * @param tid  the transaction ID used for finding the finger transaction
     * @return the respective finger transaction. <B>NULL</B>, if not found.
     */
    public PingRecord findByTransactionId(long tid)
    {
        
        // This is a linear search from the start, so if a transaction ID is duplicated the first
        // match wins.
        for(int i = 0; i < table.size(); i++)
        {
            PingRecord elem = (PingRecord)elementAt(i);
            
            // This is a plain numeric compare of the 64-bit transaction IDs.
            if(elem.getTransID() == tid)
            {
                return elem;
            }
        }
        
        return null;
    }
} // END class TransactionTable
