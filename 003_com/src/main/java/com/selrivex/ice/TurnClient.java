package com.selrivex.ice;

import com.ericsson.p2psip.logger.P2pSipLogger;

/**
 * This class represents a TURN client.
 * 
 */ 

public class TurnClient {
	/**
	 * Time before expiry (in milliseconds) when the refresh request is 
	 * sent.
	 */
	private final static long TIME_BEFORE_EXPIRY = 60000;
	/**
	 * Divisor for converting milliseconds to the seconds carried in LIFETIME.
	 */
	protected static final int TO_SECONDS = 1000;

	// Values used in STUN messages.
	protected final static short LIFETIME = 0x000D;
	protected final static short PEER_ADDRESS = 0x0012;
	protected final static short DONT_FRAGMENT = 0x001A;

	// Variables.
	StunIO turnIO;
	Address turnServerAddress;
	StunTransaction refreshRequestTransaction;
	
	P2pSipLogger logger = P2pSipLogger.getInstance();
	
	boolean connectionClosed;
	long timeToExpiry;
	volatile long newTimeToExpiry;
	String iceID;
	
	
	/**
	 * Constructor for this class.
	 * @param stunIO StunIO object to be used by the TURN client to send and receive messages.
	 */
	public TurnClient(StunIO stunIO) {
		turnIO = stunIO;
		turnServerAddress = null;
		
		connectionClosed = false;

		iceID = "";
	}
	
	
	/**
	 * Sets the TURN server address into this TurnClient object
	 * @param turnServer The TURN server address.
	 */
	protected void setTurnServerAddress(Address turnServer) {
		turnServerAddress = new Address(turnServer.getAddress(), turnServer.getPort());
	}
	
	/**
	 * Closes the connection to the TURN server.
	 */
	protected void setConnectionClosed() {
		connectionClosed = true;

		if (refreshRequestTransaction != null) {
			// Closes the refreshRequestTransaction.
			refreshRequestTransaction.setConnectionClosed();
		}
	}
	
	/**
	 * Sets new timeToExpiry if the refresh request has a new LIFETIME value.
	 * @param newTime New timeToExpiry.
	 */
	protected void setNewTimeToExpiry(long newTime) {
		newTimeToExpiry = newTime;
	}
	
	/**
	 * Gets the TURN server address.
	 * @return TURN server address.
	 */
	protected Address getTurnServerAddress() {
		return turnServerAddress;
	}
	
	/**
	 * Sets the time to expiry of this allocation.
	 * @param time Time to expiry in milliseconds.
	 */
	public void setTimeToExpiry(long time) {
		timeToExpiry = time;
		newTimeToExpiry = timeToExpiry;
	}
	
	/**
	 * Starts a new thread that sends refresh requests to the TURN server.
	 */
	protected void refreshAllocation() {
		Thread thread = new Thread() {
			public void run() {

				try {
					Thread.sleep(timeToExpiry - TIME_BEFORE_EXPIRY);
				} catch (InterruptedException e) {
					if (!connectionClosed) {
						logger.log("TurnClient.refreshAllocation() " + iceID + ": " + e.toString(), 5);
					}
					return;
				}
				
				do {
					if (connectionClosed) {
						logger.log("TURN CLIENT" + iceID + ": Stops sending Refresh Requests " +
								"from " + turnIO.getHostAddress() + " to " + turnServerAddress, 5);
						return;
					}

					// Creates a new Refresh Request (method 4, request class 0) and the transaction.
					StunMessage refreshRequest = new StunMessage(StunMessage.REFRESH_METHOD, StunMessage.REQUEST,
							StunMessage.createTransactionID());
					// LIFETIME is added only when a different lifetime was requested. For example,
					// 1200000 ms is sent as 1200.
					if (newTimeToExpiry != timeToExpiry) {
						refreshRequest.addAttribute(LIFETIME, BytesUtil.intToBytes((int)(newTimeToExpiry / TO_SECONDS)));
					}
					refreshRequestTransaction = new StunTransaction(turnIO, refreshRequest,
							turnServerAddress, turnServerAddress, false);
					refreshRequestTransaction.setIceID(iceID);
					refreshRequestTransaction.sendStunMessage();

					// A zero lifetime requests deletion, so no further refreshes follow.
					if (newTimeToExpiry == 0) {
						return;
					}

					try {
						// The sleep uses the lifetime most recently granted by the server.
						Thread.sleep(newTimeToExpiry - TIME_BEFORE_EXPIRY);
					} catch (InterruptedException e) {
						if (!connectionClosed) {
							logger.log("TurnClient.refreshAllocation()" + iceID + ": " + e.toString(), 5);
						}
						return;
					}
				} while (refreshRequestTransaction.getResponseReceived());
				
				if (!connectionClosed) {
					logger.log("TURN CLIENT: No Refresh Response from " + 
							turnServerAddress + " to " + 
							turnIO.getHostAddress(), 1);
				}
			}
		};
		thread.start();
	}
	
	
	/**
	 * Processes the Refresh Response.
	 * @param source Address where the Refresh Response was received from.
	 * @param message Refresh Response.
	 */
	protected void processRefreshResponse(Address source, StunMessage message) {
		logger.log("TURN CLIENT: Receives Refresh Response to " + 
				turnIO.getHostAddress() + " from " +  source, 5);
		
		// Checks the transaction ID to be sure that the received response 
		// is related to the correct Refresh Request.
		if (BytesUtil.equalBytes(message.getStunHeader().getTransactionID(),
				refreshRequestTransaction.getTransactionID())) {

			// A lifetime of 0 from the server marks the allocation as gone, which stops the
			// refresh loop on its next pass.
			newTimeToExpiry = message.getTimeToExpiry();
			if (newTimeToExpiry == 0) {
				// TURN allocation is deleted
				connectionClosed = true;
			}

			refreshRequestTransaction.setResponseReceived();
		}
		else {
			logger.log("TURN CLIENT: Message discarded (Transaction ID doesn't match)", 1);
		}
	}
	
	/**
	 * Sets the ICE ID.
	 * @param iceID ICE ID associated with this TURN client.
	 */
	protected void setIceID(String iceID) {
		this.iceID = iceID;
	}
	
}
