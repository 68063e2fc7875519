package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Used to query for a specific SipRequest from a P2P-SIP entity.
 * The SIP sent messages are put to the hashtable.
 *
 */

public class PendingRequestTable {

    private Hashtable table = new Hashtable();
    private P2pSipLogger logger;

    /**
     * Default constructor
     */
    public PendingRequestTable() {
        logger = P2pSipLogger.getInstance("PendingRequestTable");
    }

    /**
     * Insert a SipRequest object to the hashtable.
     *
     * @param key the key to insert (name of the procedure)
     * @param request the SIP request to insert
     */
    public synchronized void put(String key, SipRequest request) {
         logger.debug("PendingRequestTable.put(): Inserting key '" + key + "'");
        // An existing entry for the same procedure name is replaced silently.
        table.put(key, request);
    }

    /**
     * Returns the value to which this table holds the specified procedure.
     * @param key procedure name
     * @return the value to which this table holds the specified procedure.
     */
    public synchronized SipRequest get(String key) {
        return (SipRequest)table.get(key);
    }

    /**
     * Removes the key (and its corresponding value) from this hashtable.
     * Returns the value of the key.
     * @param key procedure name
     * @return the removed value.
     */
    public synchronized SipRequest remove(String key) {
        SipRequest sr = (SipRequest)table.remove(key);
        if(sr == null) {
            logger.warning("PendingRequestTable.remove( ): The key '" + key + "' was not found from the table.");
        }
        return sr;
    }

    /**
     * Returns the number of entries in the table.
     * @return the number of entries in the table.
     */
    public int size() {
        // This method is not synchronized, unlike put, get and remove.
        return table.size();
    }

    /**
     * Returns the content of the hashtable as a string.
     */
    public String toString() {
        // Enumerating without holding the lock can interleave with concurrent puts and removes.
        String result = "";
        int i = 0;
        Enumeration e = table.keys();
        while(e.hasMoreElements()) {
            String key = (String)e.nextElement();
            SipRequest sr = (SipRequest)table.get(key);
            result += "Keys[" + i + "]: " + key + ", value: " + sr.toShortString() + "\n";
            i++;
        }
        return result;
    }
}
