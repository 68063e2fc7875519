package com.selrivex.ice;

class RefreshThread extends Thread
{
	final TurnClient client;

	RefreshThread(TurnClient client)
	{
		super();
		this.client = client;
	}

	public void run()
	{
		// Sleep before sending Refresh Requests (60 s margin before the lifetime ends)
		try
		{
			Thread.sleep(client.requestedLifetime - 60000L);
		}
		catch (InterruptedException e)
		{
			// Generates exception when sleep is interrupted
			if (!client.stopped)
				client.logger.logMessage("TurnClient.refreshAllocation() "
						+ this.client.username + ": " + e.toString(), 5);

			return;
		}

		// Send Refresh Requests periodically
		while (true)
		{
			// Check if allocation should continue
			if (client.stopped)
			{
				client.logger.logMessage("TURN CLIENT" + this.client.username
						+ ": Stops sending Refresh Requests " + "from "
						+ this.client.context.getLocalAddress() + " to "
						+ this.client.relayAddress, 5);

				return;
			}


			// Generate TURN Refresh Request
			StunMessage request = new StunMessage(
					(short) 4,
					(byte) 0,
					StunMessage.generateTransactionId() );


			// If the allocated lifetime differs from the requested one, send it
			if (this.client.allocatedLifetime != this.client.requestedLifetime)
			{
				request.addRawAttribute(
						TurnClient.LIFETIME_ATTR,
						BytesUtil.intToBytes( (int) (this.client.allocatedLifetime
								/ TurnClient.MILLIS_PER_SECOND) ));
			}


			// Create transaction
			this.client.refreshRequest = new StunTransaction(this.client.context,
					request, this.client.relayAddress, this.client.relayAddress, false);


			// Add username
			this.client.refreshRequest.setDebugName(this.client.username);


			// Start retransmission
			this.client.refreshRequest.startRetransmission();

			////////////////////////////////////////////////////////////////////
			// TURN SERVER should now respond to the request...
			////////////////////////////////////////////////////////////////////

			// Check if Allocation deleted
			if (this.client.allocatedLifetime == 0)
				break;

			// Sleep
			try
			{
				Thread.sleep(client.requestedLifetime - 60000L);
			}
			catch (InterruptedException e)
			{
				// Generates exception when sleep is interrupted
				if (! client.stopped)
					client.logger.logMessage("TurnClient.refreshAllocation()"
							+ this.client.username + ": " + e.toString(), 5);

				return;
			}

			// Continue only while the last refresh got a response
			if (! client.refreshRequest.isActive())
			{
				// No refresh response received after retransmissions, give up..
				if (! client.stopped)
					client.logger.logMessage("TURN CLIENT: No Refresh Response from " +
							client.relayAddress + " to " + client.context.getLocalAddress(),
							1);

				break;
			}
		}
	}
	
}
