package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.util.Peer;

/**
 * <h1>Description:</h1><br>
 * A record of a peer in a {@link FingerSet}, holding the delay and the status
 * of the PingRequest sent to that peer while calculating the proximity
 * neighbours.
 * 
 * <h1>Relation to RFC:</h1><br>
 * Not defined in an RFC-document.<br>
 */
public class FingerSetRecord
{
	/**
	 * The peer stored as record.
	 */
	private Peer	peer;

	/**
	 * The delay value for the PingRequest sent to this peer. Holds the
	 * request sending time until the response arrives, then the round trip
	 * time.
	 */
	private long	delay;
	
	/**
	 * Status of the PingRequest sent to this peer, one of the PING_ values.
	 */
	private int status;
	
	/**
	 * Indicates that a ping request has been sent, but no response has been received.
	 */
	public static final int PING_OUT = 0;
	
	/**
	 * Indicates that a ping request has been sent and response that indicated 
	 * that the sender was the closest one has been received.
	 */
	public static final int PING_RECEIVED_CLOSEST = 1;
	
	/**
	 * Indicates that a ping request has been sent and response that indicated 
	 * that the sender was NOT the closest one has been received.
	 */
	public static final int PING_RECEIVED_NOT_CLOSEST = 2;
	
	/**
	 * Indicates that a ping request has been sent and the response failed (i.e. timeout or error)
	 */
	public static final int PING_FAILED = 3;
	

	/**
	 * Constructor for the class.
	 * 
	 * @param peer
	 *            The peer entry added as record
	 * @param delay
	 *            The round trip time delay for the peer
	 */
	public FingerSetRecord( Peer peer, long delay )
	{
		// The peer may be null, as FingerSet.clear() does; compareTo() then throws.
		this.peer = peer;
		this.delay = delay;
		// Every new record counts as an outstanding ping until a response, timeout or error
		// changes its status.
		this.status = PING_OUT;
	}

	/**
	 * Method used to access the peer stored as record in the presently handled
	 * FingerSet
	 * 
	 * @return the peer in the record
	 */
	public Peer getPeer()
	{
		return peer;
	}

	/**
	 * Changes the existing Peer and replaces it with the given peer.
	 * 
	 * @param peer The peer.
	 */
	public void setPeer( Peer peer )
	{
		this.peer = peer;
	}

	/**
	 * Method to access the delay of the peer entry in the record recording
	 * 
	 * @return The round trip time delay for the peer entry
	 */
	public long getDelay()
	{
		return delay;
	}

	/**
	 * Method to set the delay value of the peer entry in the record recording.
	 * 
	 * @param delay The roundtrip time to be set
	 */
	public void setDelay( long delay )
	{
		// No check is made on the value; it is read as a send time before the response and as a
		// round trip time after.
		this.delay = delay;
	}

	/** 
	 * @return The status of the PingRequest sent to this peer.
	 */
	public int getStatus( )
	{
		return status;
	}
	
	/**
	 * Sets the status of the PingRequest sent to this peer.
	 * @param status the PING_X value.
	 */
	public void setStatus( int status )
	{
		this.status = status;
	}

    /**
     * Compares two finger set records for equality of peers.
     * @param another is the record to compare to.
     * @return negative value if this peer has lower ID, 0 if 
     * the IDs are equal and a positive value if the ID is greater.
     */
    public int compareTo( FingerSetRecord another )
    {
        // Only the peer IDs are compared, so two records for the same peer compare equal whatever
        // their delay or status. Both records must hold non-null peers.
        return this.peer.getPeerID().compareTo(another.getPeer().getPeerID());
    }

}
