package com.ericsson.p2psip.connection;

import java.util.Date;

/**
 * Same as ExpiryTimer but fires 5000 ms early, so renewal can happen before real expiry.
 */
public class EarlyExpiryTimer extends TimerBase {
    private static final int OFFSET_MS = 5000;

    public EarlyExpiryTimer(BuddyContact buddy) {
        super(buddy);
    }

    @Override
    public void setTimeout(int seconds) {
        if(seconds == -1)
            expiry = seconds;
        else
            expiry = new Date().getTime() + seconds - OFFSET_MS;
    }
}
