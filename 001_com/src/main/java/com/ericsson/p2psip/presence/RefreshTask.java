package com.ericsson.p2psip.presence;

import java.util.Vector;

/**
 * Runs on the timer thread; it processes every expired subscription and then reschedules itself
 * for the earliest remaining expiry.
 */
class RefreshTask extends java.util.TimerTask {

	final PresenceUA p;

	RefreshTask(PresenceUA p) {
		this.p = p;
	}
	    /**
	     * This method is the entry point of the timer when it is associated with a
	     * subscription.
	     */
	    @Override
	    public void run()
	    {
		try
		{
		    p.log.debug("PresenceUA.setRefreshTimer( ): The subscription refresh timer fired.");

		    // Collect all the expired subscriptions from the hashtable of subscriptions.
		    Vector expired = p.getAllSubscriptions();
                    p.log.debug("PresenceUA.setRefreshTimer( ): There are " + expired.size() +
		        " expired subscriptions.");

                    // Go through all the expired subscriptions.
                    for (int i = 0; i < expired.size(); i++)
                    {
                        Session subscription = (Session)expired.elementAt(i);
                        p.processExpiredSubscription(subscription);
                    }

                    // Checked after processing, since handling an expiry changes the expiry times.
                    long expiry = p.getEarliestExpiry();

                    if (expiry == -1)
                    {
                        // Timer is no longer running.
                        p.refreshTask = null;
                    }
                    else
                    {
			p.setRefreshTimer(expiry);
                    }
		}
		catch (Exception e)
		{
		    p.log.error("PresenceUA.setRefreshTimer( ): ERROR: An exception was caught: " +
		        e.toString());
		    e.printStackTrace();
		}
	    }
    }
