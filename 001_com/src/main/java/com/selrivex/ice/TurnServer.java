package com.selrivex.ice;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import com.ericsson.p2psip.log.Log;

/**
 * Implements TURN server functionality of STUN/TURN extension.
 * <p>
 * Processes Allocations, Refreshes and send-indications.
 */
public class TurnServer
{
    /**
     * UDP connection associated with this TURN Server.
     */
    private StunIO transport;
    
    /**
     * Hashtable of client-allocation mapping entries.
     */
    Hashtable allocations;

    /**
     * Timer for expiring the allocation that will timeout next.
     */
    private Timer expiryTimer;

    /**
     * Key of the allocation that expires next.
     */
    String nearestExpiryKey;

    /**
     * Variable to indicate whether TURN Server is stopped.
     */
    private boolean stopped;

    Log logger = Log.createDefault();
    
    /**
     * Constructor for TURN Server.
     */
    public TurnServer(StunIO transport)
    {
        // Initialize
        this.transport = transport;
        // Keyed by sourceTA.toString(). updateExpiryTimer looks entries up by
        // getClientsReflexiveAddress().toString(), so the two must be equal for each allocation.
        this.allocations = new Hashtable();
        // "" means no allocation has been chosen as next to expire.
        this.nearestExpiryKey = "";
        this.stopped = false;
    }

    /**
     * Gets called to stop the TURN Server.
     */
    protected void setConnectionClosed()
    {
        // Once stopped, send failures are no longer logged.
        this.stopped = true;
        
		// Stop all allocations
		Enumeration values = this.allocations.elements();
		while (values.hasMoreElements())
			( (TurnAllocation) values.nextElement() ).setConnectionClosed();

    }


	/**
	 * Callback function to process Allocate Requests.
	 * <p><ul>
	 * <li>Generates/Updates Allocation
	 * <li>Sets a response to be sent
	 * <li>Sends Allocate Response
	 * </ul><p>
	 *
	 * @param sourceTA Transport address of the sender.
	 * @param request The allocate request message.
	 */
    protected void processAllocateRequest(Address sourceTA, StunMessage request)
    {
    	this.logger.logMessage("TURN SERVER: Receives Allocate Request from "
    			+ sourceTA, 5);
    
    	// Check that the request doesn't contain DONT-FRAGMENT attribute (by specification)
    	if (request.getStunAttributes().containsKey(
    			String.valueOf(TurnClient.DONT_FRAGMENT)))
    	{
    		this.logger.logMessage("TURN SERVER: Allocate request discarded " +
    				"(Contains DONT-FRAGMENT attribute)", 1);
    
    		return;
    	}
    
    	// Check the existence of active allocation
    	synchronized (this.allocations)
    	{
    		// A retransmitted Allocate Request from the same address finds the allocation made by
    		// the first one.
    		TurnAllocation allocation = (TurnAllocation) this.allocations.get( sourceTA.toString() );
    		
    		// At first allocate request
    		if (allocation == null)
    		{
    			// Check the validity of the REQUESTED-TRANSPORT attribute (by specification)
    			if (request.getStunAttributes().containsKey(
    					String.valueOf(StunMessage.REQUESTED_TRANSPORT)) &&
    					request.getRequestedTransportProtocol() != StunMessage.CODEPOINT_UDP)
    			{
    				this.logger.logMessage("TURN SERVER: Allocate request " +
    						"discarded (Incorrect transport protocol value)", 1);
    
    				return;
    			}
    
    			// If the message is valid
    			try
    			{
    				// Generate allocation
    				allocation = new TurnAllocation(sourceTA,
    						request.getStunHeader().getTransactionID(), this.transport);
    
    				allocation.setTimeToExpiry(request.getTimeToExpiry());
    
    				// Must be stored before updateExpiryTimer, which returns early on an empty
    				// table and finds the next expiry by scanning the table.
    				this.allocations.put(sourceTA.toString(), allocation);
    
    				this.logger.logMessage("TURN SERVER: A new allocation\n"
    						+ "--------------- Relayed Transport Address: "
    						+ allocation.getRelayedTransportAddress() + "\n"
    						+ "--------------- " + "Time To Expiry: "
    						+ allocation.getTimeToExpiry(), 5);
    
    				// Generate Allocate Response
    				sendAllocateResponse(allocation, request, sourceTA);
    
    				// Reset timer of allocation or generate new one
    				updateExpiryTimer(allocation);
    			}
    			catch (Exception e)
    			{
    				if (! this.stopped)
    					logger.logMessage("TurnServer.processAllocateRequest(): " +
    							e.toString(), 5);
    			}
    		}
    		
    		// Allocation exist for this client
    		else
    		{
    			// Check if the message matches the one that started allocation procedure
    			if (BytesUtil.equalBytes(allocation.getTransactionID(),
    					request.getStunHeader().getTransactionID()))
    			{
    				logger.logMessage("TURN SERVER: Retransmits Allocate Response to "
    						+ sourceTA, 5);
    
    				// Generate Allocate Response
    				sendAllocateResponse(allocation, request, sourceTA);
    
    				// Reset timer of allocation or generate new one
    				updateExpiryTimer(allocation);
    			}
    			else
    				logger.logMessage("TURN SERVER: Allocate request discarded " +
    						"(TransactionID doesn't match or allocation already exists)",
    						5);
    		}
    	}
    }
    

	/**
	 * Callback function to process Refresh Requests.
	 * <p><ul>
	 * <li>Updates Allocation
	 * <li>Sends Refresh Response
	 * </ul><p>
	 *
	 * @param sourceTA Transport address of the sender.
	 * @param request The refresh request message.
	 */
	protected void processRefreshRequest(Address sourceTA, StunMessage request)
	{
		this.logger.logMessage("TURN SERVER: Receives Refresh Request from "
				+ sourceTA, 5);

		// Check the existence of active allocation
		synchronized (this.allocations)
		{
			
			TurnAllocation allocation = (TurnAllocation) this.allocations.get( sourceTA.toString() );
	
			if (allocation == null)
			{
				this.logger.logMessage("TURN SERVER: The allocation to refresh "
						+ "doesn't exist", 5);
	
				return;
			}
	
			// Update allocation
			allocation.setTimeToExpiry(request.getTimeToExpiry());
	
			updateExpiryTimer(allocation);
	
			// Generate refresh response
			StunMessage response = new StunMessage(StunMessage.REFRESH_METHOD,
					StunMessage.SUCCESS_RESPONSE, request.getStunHeader()
							.getTransactionID());
	
			// Send lifetime
			response.addAttribute(
					TurnClient.LIFETIME,
					BytesUtil.intToBytes( (int) (
							allocation.getTimeToExpiry() / TurnClient.TO_SECONDS )));
	
			this.logger.logMessage("TURN SERVER: Sends Refresh Response to "
					+ sourceTA, 5);
	
			// Send Refresh Response
			try
			{
				this.transport.send(sourceTA, response.toDatagram());
			}
			catch (Exception e)
			{
				if (!this.stopped)
					this.logger.logMessage("TurnServer.processRefreshRequest(): "
							+ e.toString() + ".", 1);
			}
		}
	}


	/**
	 * Callback function to process Send Indications.
	 * <p><ul>
	 * <li>Installs/Refreshes permissions
	 * <li>Send data to intended peer (if applicable)
	 * </ul><p>
	 *
	 * @param sourceTA Transport address of the sender.
	 * @param request The send indication message.
	 */
	protected void processSendIndication(Address sourceTA, StunMessage request)
	{
		// Filled in by hasAddressAttribute when the peer-address attribute is present.
		Address remoteTA = new Address();
		
		synchronized (this.allocations)
		{
			TurnAllocation allocation = (TurnAllocation) this.allocations.get(sourceTA.toString());
	
			// Check that there is existing allocation
			if (allocation == null)
			{
				logger.logMessage("TURN SERVER: No allocation with key "
						+ sourceTA, 5);
	
				return;
			}
	
			// Check if Send Indication contains peer-address attribute
			if (!request.hasAddressAttribute(TurnClient.PEER_ADDRESS, remoteTA))
			{
				logger.logMessage("TURN SERVER: Send Indication discarded " +
						"(No peer-address attribute.", 5);
	
				return;
			}
	
			// Refresh permission
			allocation.getListOfPermissions().put(
					remoteTA.getAddress(), new Long(System.currentTimeMillis()));
	
			logger.logMessage("TURN SERVER: Permission approved for "
					+ remoteTA + " at time " + System.currentTimeMillis(), 5);
			
			// Check if Send Indication contains intended data
			if (request.getStunAttributes().containsKey(String.valueOf(
					19)))
			{
				logger.logMessage("TURN SERVER: Sends data to "
						+ remoteTA, 5);
	
				try
				{
					// Send data
					allocation.send(remoteTA,
							request.getStunAttributes().get(
									String.valueOf(StunMessage.DATA)).getValue());
				}
				catch (Exception e)
				{
					if (!this.stopped)
						logger.logMessage("TurnServer.processSendIndication(): "
								+ e.toString() + ".", 1);
				}
			}
		}
	}

	
	/**
	 * Sends an Allocate Response.
	 * 
	 * @param allocation Allocation used to generate Allocate Response.
	 * @param request Incoming Allocate Request causing the response
	 * @param clientTA The destination transport address defined by the client.
	 */
	private void sendAllocateResponse(TurnAllocation allocation, StunMessage request,
			Address clientTA)
	{
		// Generate Allocate Response	
		StunMessage response = new StunMessage(
				StunMessage.ALLOCATE_METHOD,
				StunMessage.SUCCESS_RESPONSE,
				request.getStunHeader().getTransactionID() );
		
		
		// Add client transport address
		response.addAddressAttribute(
				StunMessage.XOR_MAPPED_ADDRESS, clientTA, false);

		// Add relayed transport address
		response.addAddressAttribute(
				StunMessage.RELAYED_ADDRESS,
				allocation.getRelayedTransportAddress(), false);

		// Add lifetime
		response.addAttribute( TurnClient.LIFETIME, BytesUtil.intToBytes(
				(int) (allocation.getTimeToExpiry() / TurnClient.TO_SECONDS) ) );
		
		// Send Allocate Response
		try
		{
			this.logger.logMessage("TURN SERVER: Sends Allocate Response to "
					+ clientTA, 5);
			
			
			transport.send(clientTA, response.toDatagram());
		}
		catch (Exception e)
		{
			if (! this.stopped)
				this.logger.logMessage("TurnServer.sendAllocateResponse(): " +
						e.toString(), 1);
		}
	}


	/**
     * Updates expiry timer.
     * <p><ul>
     * <li>Reset timer if allocation has recently been refreshed
     * <li>Allocation given as null resets timer in any case
     * </ul><p>
     * 
     * @param allocation The allocation to consider.
     */
    void updateExpiryTimer(TurnAllocation allocation)
    {
		// Callers already hold this monitor. Java monitors are reentrant, so this does not block.
		synchronized (this.allocations)
		{
	        // Reset allocation timeout
			if (allocation != null)
				allocation.setExpiryTime();
	
			// Check if there are any allocations left
			if (this.allocations.size() == 0)
			{
				this.logger.logMessage("TURN SERVER: No allocations.",
						5);
	
				return;
			}
	
			// Determine timeout of next expiring allocation
			// Check if allocations is given
			if (allocation == null ||
					// Check if allocation expires next
					this.nearestExpiryKey.equals(allocation.getClientsReflexiveAddress().toString()) ||
					// Check if nearest expiry timer not initialized
					this.nearestExpiryKey.equals(""))
			{
				// Timer.cancel discards the pending expiry task.
				if (this.expiryTimer != null)
					this.expiryTimer.cancel();
	
				Enumeration keys = this.allocations.keys();
				// The table is known to be non-empty here, so the first key is a valid starting
				// candidate.
				String nextKey = ( (TurnAllocation) this.allocations.get( (String) keys
						.nextElement() ) ).getClientsReflexiveAddress().toString();
				long nextExpiry = ( ( TurnAllocation) allocations.get(nextKey) ).getExpiryTime();
	
				// Search the allocation with nearest expiry time
				while (keys.hasMoreElements())
				{
					allocation = (TurnAllocation) this.allocations.get( (String) keys
							.nextElement() );
	
					if (allocation.getExpiryTime() < nextExpiry)
					{
						nextExpiry = allocation.getExpiryTime();
						nextKey = allocation.getClientsReflexiveAddress().toString();
					}
				}
	
				this.nearestExpiryKey = nextKey;
				// The delay is negative if the expiry has already passed. scheduleExpiryTimer
				// turns that into an immediate run.
				scheduleExpiryTimer(nextExpiry - System.currentTimeMillis());
			}
	
			// Reschedule only if the given allocation now expires first
			else
			{
				long nearestExpiryTime = ( ( TurnAllocation) this.allocations.get(nearestExpiryKey) )
						.getExpiryTime();
	
				// Strict comparison: an equal expiry time keeps the current timer and key.
				if (nearestExpiryTime > allocation.getExpiryTime())
				{
					if (this.expiryTimer != null)
						this.expiryTimer.cancel();
	
					this.nearestExpiryKey = allocation.getClientsReflexiveAddress().
					toString();
					scheduleExpiryTimer(allocation.getExpiryTime()
							- System.currentTimeMillis());
				}
			}
		}
    }


	/**
	 * Schedules an expiry timer.
	 *
	 * @param delayMillis Delay of next allocation timeout. Immediate if negative.
	 */
	private void scheduleExpiryTimer(long delayMillis)
	{
		// Timer.schedule throws IllegalArgumentException for a negative delay.
		if (delayMillis < 0)
			delayMillis = 0;

		// Generate scheduler
		AllocationExpiryTask task = new AllocationExpiryTask(this);
		// A new Timer, with its own thread, per schedule. Both callers cancel the previous Timer
		// first.
		this.expiryTimer = new Timer();

		this.logger.logMessage("TURN SERVER: Allocation with key "
				+ this.nearestExpiryKey + " expires in " + delayMillis + " ms", 5);

		this.expiryTimer.schedule(task, delayMillis);
	}

}
