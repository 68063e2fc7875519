package com.selrivex.ice;

import com.ericsson.p2psip.log.Log;

//-----------------------------------------------------------------------------------------------
/**
 * Implements TURN client functionality.
 * <p>
 * Keeps the TURN allocation alive by sending periodic Refresh Requests.
 */
public class TurnClient
{
	// Margin subtracted from the requested lifetime before each refresh
    private static final long REFRESH_MARGIN_MS = 60000;

    /**
     * UDP connection associated with this TURN Client session.
     */
    UdpConnection context;

    /**
     * TURN relay transport address.
     */
    TransportAddress relayAddress;

    /**
     * TURN refresh request.
     */
    StunTransaction refreshRequest;
    Log logger = Log.createDefault();
    
    /**
     * TURN Client active state.
     */
    boolean stopped;

    /**
     * Requested life time in milliseconds.
     */
    long requestedLifetime;

    /**
     * Allocated life time in milliseconds.
     */
    long allocatedLifetime;
    
    /**
     * Username of the ICE session.
     */
    String username;
    
    protected static final int MILLIS_PER_SECOND = 1000;

    // Attributes needed to send TURN message
    protected static final short LIFETIME_ATTR = 0x000D;
	protected static final short PEER_ADDRESS_ATTR = 0x0012;
	protected static final short DONT_FRAGMENT_ATTR = 0x001A;
    
    /**
     * Constructor for TURN Client.
     * 
     * @param context Session information
     */
    public TurnClient(UdpConnection context)
    {
        // Initialize
        this.context = context;
        // No relay address until setRelayAddress is called.
        this.relayAddress = null;
        this.stopped = false;
        this.username = "";
    }


	protected void setRelayAddress(TransportAddress relayAddress)
	{
		// Stores a new TransportAddress built from host and port, not the caller's object.
		this.relayAddress = new TransportAddress(
				relayAddress.getHost(), relayAddress.getPort());
	}

	
	/** Stops the TURN client by halting the Refresh Thread. */
	protected void stop()
	{
		this.stopped = true;
		// refreshRequest is null until a refresh has been created, so there may be nothing to
		// cancel.
		if (this.refreshRequest != null)
			this.refreshRequest.markCancelled();
	}

	
    protected void setAllocatedLifetime(long lifetimeMs)
	{
		this.allocatedLifetime = lifetimeMs;
	}
    
    
	protected TransportAddress getRelayAddress()
	{
		return this.relayAddress;
	}
	
	
	public void setRequestedLifetime(long lifetimeMillis)
	{
		this.requestedLifetime = lifetimeMillis;
        // The allocated lifetime follows the requested one until a Refresh Response sets it.
        this.allocatedLifetime = this.requestedLifetime;
	}


	/** Starts periodic TURN refresh. */
	protected void startRefreshThread()
	{
		// Each call starts a separate refresh thread.
		Thread thread = new RefreshThread(this);
		thread.start();
	}


	/**
	 * Callback function to process Refresh Response.
	 *
	 * @param sourceTransportAddress Transport address of the sender.
	 * @param response The refresh response message.
	 */
	protected void onRefreshResponse(TransportAddress sourceTransportAddress, StunMessage response)
	{
		this.logger.logMessage("TURN CLIENT: Receives Refresh Response to " +
				context.getLocalAddress() + " from " + sourceTransportAddress, 5);

		// Check if the transaction ids match and update allocation
		if (BytesUtil.equalBytes(
				response.getMessage().getTransactionId(), this.refreshRequest.getTransactionId()))
		{
			// The lifetime granted by the server replaces the local value. Zero means the
			// allocation is gone, so the client stops.
			this.allocatedLifetime = response.getLifetimeMillis();

			// Zero lifetime may be acknowledged by a success response
			if (this.allocatedLifetime == 0)
				this.stopped = true;

			this.refreshRequest.setActive();
		}
		else
			this.logger.logMessage("TURN CLIENT: Message discarded " +
					"(Transaction ID doesn't match)", 1);		
	}

	protected void setUsername(String username)
	{
		this.username = username;
	}
	
	
}
//-----------------------------------------------------------------------------------------------
