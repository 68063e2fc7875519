/*
 * Keeps pending SIP requests in a Hashtable under a caller-chosen string key, so a later step can
 * find or take out the request stored by an earlier one. The store, get and remove methods are
 * synchronized on the table object, while size and toString read the Hashtable without that lock.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stores pending SIP requests by key.
 *
 */
public class PendingRequestTable {
    private Hashtable requests = new Hashtable();
    private P2pSipLogger log = P2pSipLogger.getInstance("PendingRequestTable");

    public PendingRequestTable() {
    }   
    
    /**
     * Stores a pending request.
     */
    public synchronized void storeRequest(String key, SipRequest req) {
        log.debug("PendingRequestTable.put(): Inserting key '" + key + "'");
        // Hashtable.put replaces any request already stored under the same key, and nothing is
        // logged when that happens; a null key or request throws NullPointerException.
        requests.put(key, req);
    }
    
    public synchronized SipRequest getRequest(String key) {
        return (SipRequest) requests.get(key);
    }
    
    /**
     * Deletes a pending request.
     */
    public synchronized SipRequest removeRequest(String key) {
        SipRequest req = (SipRequest) requests.remove(key);
        // A null result only means the key was absent, because Hashtable never holds null values;
        // the caller still receives null.
        if (req == null) {
            log.warning("PendingRequestTable.remove( ): The key '" + key
                    + "' was not found from the table.");
        }

        return req;
    }
    
    /**
     * Returns the number of pending requests in the Hashtable.
     */
    public int size() {
        return requests.size();
    }
    
    /**
     * Returns a string including the stored pending requests
     */
    @Override
    public String toString() {
        SipRequest req = null;
        Enumeration e = requests.keys();
        String key = null;
        String ret = "";
        int i = 0;
        
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            req = (SipRequest) requests.get(key);
            // The index i counts entries in the Hashtable's enumeration order, which is not the
            // order in which they were inserted.
            ret += "Keys[" + i + "]: " + key + ", value: " + req.toShortString() + "\n";
 
            i++;
        }
        
        return ret;
    }
    
}
