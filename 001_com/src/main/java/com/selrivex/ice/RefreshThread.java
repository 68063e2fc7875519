package com.selrivex.ice;

/**
 * Sends TURN Refresh Requests for one client until the connection closes, the lifetime is set to
 * zero, or a refresh goes unanswered.
 */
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
			// Wakes 60 s before the lifetime ends. A lifetime under 60000 ms makes the argument
			// negative, and Thread.sleep then throws IllegalArgumentException.
			Thread.sleep(client.timeToExpiry - 60000L);
		}
		catch (InterruptedException e)
		{
			// Generates exception when sleep is interrupted
			if (!client.connectionClosed)
				client.logger.log("TurnClient.refreshAllocation() "
						+ this.client.iceID + ": " + e.toString(), 5);

			// An interrupt ends the thread. It is logged only while the connection is still open.
			return;
		}

		// Send Refresh Requests periodically
		while (true)
		{
			// Check if allocation should continue
			if (client.connectionClosed)
			{
				client.logger.log("TURN CLIENT" + this.client.iceID
						+ ": Stops sending Refresh Requests " + "from "
						+ this.client.turnIO.getHostAddress() + " to "
						+ this.client.turnServerAddress, 5);

				return;
			}


			// Generate TURN Refresh Request
			StunMessage request = new StunMessage(
					StunMessage.REFRESH_METHOD,
					StunMessage.REQUEST,
					StunMessage.createTransactionID() );


			// If the allocated lifetime differs from the requested one, send it
			if (this.client.newTimeToExpiry != this.client.timeToExpiry)
			{
				// The LIFETIME attribute carries the new lifetime converted to seconds as a 4-byte
				// big-endian int.
				request.addAttribute(
						TurnClient.LIFETIME,
						BytesUtil.intToBytes( (int) (this.client.newTimeToExpiry
								/ TurnClient.TO_SECONDS) ));
			}


			// Create transaction
			this.client.refreshRequestTransaction = new StunTransaction(this.client.turnIO,
					request, this.client.turnServerAddress, this.client.turnServerAddress, false);


			// Add username
			this.client.refreshRequestTransaction.setIceID(this.client.iceID);


			// Start retransmission
			this.client.refreshRequestTransaction.sendStunMessage();

			////////////////////////////////////////////////////////////////////
			// TURN SERVER should now respond to the request...
			////////////////////////////////////////////////////////////////////

			// Check if Allocation deleted
			if (this.client.newTimeToExpiry == 0)
				break;

			// Sleep
			try
			{
				// The response check comes after this sleep, so the transaction has the whole
				// interval to be answered.
				Thread.sleep(client.newTimeToExpiry - 60000L);
			}
			catch (InterruptedException e)
			{
				// Generates exception when sleep is interrupted
				if (! client.connectionClosed)
					client.logger.log("TurnClient.refreshAllocation()"
							+ this.client.iceID + ": " + e.toString(), 5);

				return;
			}

			// Continue only while the last refresh got a response
			if (! client.refreshRequestTransaction.getResponseReceived())
			{
				// No refresh response received after retransmissions, give up..
				if (! client.connectionClosed)
					client.logger.log("TURN CLIENT: No Refresh Response from " +
							client.turnServerAddress + " to " + client.turnIO.getHostAddress(),
							1);

				// One unanswered refresh ends the refresh cycle for good.
				break;
			}
		}
	}
	
}
