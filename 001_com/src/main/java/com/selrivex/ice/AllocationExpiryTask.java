package com.selrivex.ice;

import java.util.TimerTask;

/**
 * Timer task that closes and removes the allocation named by the server's nearestExpiryKey.
 */
class AllocationExpiryTask extends TimerTask
{
	final TurnServer server;
	
	/**
	 * Only accessible within the package.
	 */
	AllocationExpiryTask(TurnServer server)
	{
		super();
		this.server = server;
	}


	/**
	 * The method called after specified timeout.
	 * <p>
	 * Stops and removes the allocation that expires next.
	 */
	public void run()
	{
		// Holds the same monitor as the server's request handlers, so the key cannot change
		// between the lookup and the removal.
		synchronized (this.server.allocations)
		{
			// Stop allocation
			( (TurnAllocation) this.server.allocations.get(this.server.nearestExpiryKey) ).setConnectionClosed();
			
			// Remove allocation
			this.server.logger.logMessage("TURN: Allocation removed\n"
					+ "--------------- Key is " + this.server.nearestExpiryKey, 5);
			
			this.server.allocations.remove(this.server.nearestExpiryKey);
			
			// Update timer
			this.server.nearestExpiryKey = "";
			// Clearing the key and passing null forces a full rescan for the next expiry. An empty
			// table leaves no timer scheduled.
			this.server.updateExpiryTimer(null);
		}
		
	}
	
}
