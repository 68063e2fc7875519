package com.ericsson.p2psip.connection;

import java.util.Date;

/**
 * Timer whose expiry is an absolute millisecond timestamp; -1 is stored unchanged as a sentinel.
 */
public class ExpiryTimer extends TimerBase {

    public ExpiryTimer(BuddyContact buddy) {
        super(buddy);
    }

    @Override
    public void setTimeout(int seconds) {
        // The argument is added to the current millisecond time as is, without multiplying by
        // 1000.
        if(seconds == -1)
            expiry = seconds;
        else
            expiry = new Date().getTime() + seconds;
    }
}
