package com.ericsson.p2psip.ui;

import java.util.Date;

/**
 * This class represents a single outgoing presence subscription
 *
 */
public class OutgoingSubscription extends Subscription {
    // The re-SUBSCRIBE is done this many milliseconds before the subscription expires
    private static final int ADVANCE_REFRESH_BEFORE_EXPIRES = 5000; 

    public OutgoingSubscription(Buddy buddy) {
        super(buddy);
    }
    
    // Call this to set the expiry time. The "expires" value is the value that the
    // client put in the Expires: header in the SIP Subscribe. -1 marks that the
    // subscription should live forever
    public void setExpiryTime(int value) {
        if (value == -1)
        {
           expiryTime = value;
        }
        else
        {
            long currentTime = new Date( ).getTime( );
            
            // The refresh is moved 5000 ms earlier: with value 60000 at time T, expiryTime becomes
            // T + 55000.
            expiryTime = currentTime + value - ADVANCE_REFRESH_BEFORE_EXPIRES;
        }
    }
}
