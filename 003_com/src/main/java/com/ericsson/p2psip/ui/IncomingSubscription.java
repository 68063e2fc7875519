package com.ericsson.p2psip.ui;

import java.util.Date;

/**
 * This class represents a single incoming presence subscription
 */
public class IncomingSubscription extends Subscription {
    /**
     * Class constructor
     * @param buddy
     */
    public IncomingSubscription(Buddy buddy) {
        super(buddy);
    }

    public void setExpiryTime(int value) {
        if (value == -1)
        {
            // -1 marks a subscription that never expires and is stored unchanged.
            expiryTime = value;
        }
        else
        {
            long currentTime = new Date( ).getTime( );
            
            // The value is added directly to milliseconds, so it must already be in milliseconds.
            this.expiryTime = currentTime + value;
        }
    }
}
