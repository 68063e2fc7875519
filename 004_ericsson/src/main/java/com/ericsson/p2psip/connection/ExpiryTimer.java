/*
 * Subscription whose expiry is the current time in milliseconds plus the argument, with no offset;
 * -1 is stored unchanged.
 */
package com.ericsson.p2psip.connection;

import com.ericsson.p2psip.ui.Buddy;
import com.ericsson.p2psip.ui.Subscription;

import java.util.Date;

public class ExpiryTimer extends Subscription {

    public ExpiryTimer(Buddy buddy) {
        super(buddy);
    }

    @Override
    public void setExpiryTime(int seconds) {
        if(seconds == -1)
            expiryTime = seconds;
        else
            expiryTime = new Date().getTime() + seconds;
    }
}
