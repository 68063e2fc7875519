/*
 * Subscription whose expiry is the current time in milliseconds plus the argument minus 5000; -1
 * is stored unchanged. Example: argument 60000 gives now + 55000.
 */
package com.ericsson.p2psip.connection;

import com.ericsson.p2psip.ui.Buddy;
import com.ericsson.p2psip.ui.Subscription;

import java.util.Date;

public class EarlyExpiryTimer extends Subscription {
    private static final int OFFSET_MS = 5000;

    public EarlyExpiryTimer(Buddy buddy) {
        super(buddy);
    }

    @Override
    public void setExpiryTime(int seconds) {
        if(seconds == -1)
            expiryTime = seconds;
        else
            expiryTime = new Date().getTime() + seconds - OFFSET_MS;
    }
}
