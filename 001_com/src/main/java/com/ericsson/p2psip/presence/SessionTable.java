package com.ericsson.p2psip.presence;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Table of Session objects. Adds to Hashtable some additional features
 * for handling session expiry.
 */
public class SessionTable extends Hashtable {
    /**
     * Gets the time when the next subscription will expire.
     * @return the expiry time as milliseconds. If no expiry times are found
     *         -1 will be returned.
     */
    public long getEarliestExpiry() {
        Enumeration e = elements();
        // Long.MAX_VALUE acts as the "none found" sentinel, so a real expiry equal to it would
        // also read as none and return -1.
        long next_expiry = Long.MAX_VALUE;
        long temp;

        while (e.hasMoreElements()) {
            temp = ((Session) e.nextElement()).getExpiry();

            if ((temp != -1) && (temp < next_expiry)) {
                next_expiry = temp;
            }
        }
        if (next_expiry == Long.MAX_VALUE) { // Not found!
            next_expiry = -1;
        }

        return next_expiry;
    }

    /**
     * For collecting the timed out Session objects into a vector.
     * @param expired Vector to collect the expired into.
     */
    public void collectExpired(Vector expired) {
        // An expiry equal to the current time counts as expired, and entries without expiry (-1)
        // never do. Sessions are only collected, not removed from the table.
        long now = new Date().getTime();
        Enumeration e = elements();
        while(e.hasMoreElements()) {
            Session sos = (Session)e.nextElement();
            long expiry = sos.getExpiry();
            if (expiry != -1) {
                if (expiry <= now) {
                    expired.addElement(sos);
                }
            }
        }
    }
}
