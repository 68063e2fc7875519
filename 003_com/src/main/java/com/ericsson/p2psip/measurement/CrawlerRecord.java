package com.ericsson.p2psip.measurement;

import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.CrawlerData;
import com.ericsson.p2psip.util.Peer;

import java.util.Date;

/**
 * This container class is used to store the values received from the response of the DHTCrawler.
 * It contains the received network size, the trip-delay for this crawler, the current time,
 * the traversal-direction as well as the transaction-id of the corresponding request.
 * Moreover, the queue-length of the <code>ConnectionManager</code> (number of queued outgoing
 * messages) is stored as it can be an indicator for the reliability of the results.
 * An errorCode of 2 marks a successful measurement.
 * 
 * @see #toString( )
 * @see DHTCrawler
 */
public class CrawlerRecord {
	
	/**
	 * This is the network size as sent by the crawler receiver.
	 */
	private int networkSize;

	/**
	 * This is the delay of the crawler query-response tuple.
	 * It will be calculated by the DHTCrawler and transferred into this class.
	 */
	private int delay;
	
	/**
	 * The timestamp of this measurement.
	 */
	private long time;
	
	/**
	 * This is the result of the 'send( )' method.
	 * If it is not equal to 2 (success), the results can't be trusted!
	 */
	private int errorCode;
	
	/**
	 * This value indicates the direction in which the DHTCrawler was traversing the network.
	 */
	private byte direction;
	
	/**
	 * This is the peer who sent a routing error (instead of a crawler response).
	 */
	private Peer senderOfCrawlerError;
	
	/**
	 * This is the IP of an overlay-peer to which the crawler request could not be sent because there is no route.
	 */
	private String failedPeersIP;
	
	/**
	 * This is the transaction-id of the crawler's request for this specific measurement.
	 */
	private long transactionID;
	
	/**
	 * These counter values indicate how many obviously bogus records the crawler receiver encountered.
	 */
	private int[ ] bogusCounters;
	
	/**
	 * This value is the queue-length of the <code>ConnectionManager</code> when the current measurement was executed.
	 * This may allow interpretation of the measurement results.
	 */
	private int queueLength;
	
	
	/**
	 * Constructs a <code>CrawlerRecord</code> with default values; further values
	 * can be added via the setter methods.
	 */
	public CrawlerRecord( ) {
		// -1 marks a field not yet set; errorCode stays 0 here, which toString reports as failed.
		this.networkSize = -1;
		this.delay = -1;
		this.time = -1;
		this.direction = -1;
		this.senderOfCrawlerError = null;
		this.failedPeersIP = null;
		this.transactionID = -1;
		this.bogusCounters = null;
		this.queueLength = -1;
	}

	
	/**
	 * Creates a record with the given parameters for it.
	 * 
	 * @param networkSize Store this one as the 'networkSize' member
	 * @param delay Store this one in the 'delay' value
	 * @param time Store this time-stamp...
	 * @param errorCode Store this errorCode of the 'send' method
	 * @param direction Store this one in 'direction' so we know how the overlay was traversed
	 * @param failedPeersIP Store this IP address as a peer to whom the crawler-request could not be sent
	 * @param transactionID Store this transaction-id of the last performed measurement
	 * @param context Used to access the queue length in the <code>ConnectionManager</code>
	 */
	public CrawlerRecord( int networkSize, int delay, long time, int errorCode,
			byte direction, String failedPeersIP,
			long transactionID, ChordStateContext context ) {
		this.networkSize = networkSize;
		this.delay = delay;
		this.time = time;
		this.errorCode = errorCode;
		this.direction = direction;
		this.failedPeersIP = failedPeersIP;
		this.transactionID = transactionID;
		this.bogusCounters = null;
		// Queue length is read at construction time; context and its connection manager must not
		// be null.
		this.queueLength = context.getConnectionManager( ).getMessageQueueSize( );
	}
	
	
	public long getTransactionID( ) {
		return this.transactionID;
	}
	
	
	public int getNetworkSize( ) {
		return this.networkSize;
	}
	
	
	public void setNetworkSize( int networkSize ) {
		this.networkSize = networkSize;
	}
	
	
	public int getDelay( ) {
		return this.delay;
	}
	
	
	public int getDirection( ) {
		return this.direction;
	}
	
	
	public int getErrorCode( ) {
		return this.errorCode;
	}

	
	public void setDelay( int delay ) {
		this.delay = delay;
	}
	
	
	public long getTime( ) {
		return this.time;
	}
	
	
	/**
	 * Sets the peer which sent a routing error instead of a crawler response.
	 * This is used to detect <i>peers possibly involved in routing problems</i>.
	 * 
	 * @param peer The sender of the crawler error
	 */
	public void setSenderOfCrawlerError( Peer peer ) {
		this.senderOfCrawlerError = peer;
	}
	
	
	/**
	 * Sets the bogus record counters; the given array is stored, not copied.
	 * 
	 * @param counters The array containing values of bogus record counters
	 */
	public void setBogusRecordCounters( int[ ] counters ) {
		// Changes that the caller later makes to the array show up in this record.
		this.bogusCounters = counters;
	}
	
	
	/**
	 * Returns the counter values as a comma-separated list of values.
	 * 
	 * @return The values of the counters as a comma-separated string...
	 * @see #bogusCounters
	 */
	public String getBogusCounterValues( ) {
		String result = "";

		// The array must be non-null and non-empty; an empty array throws when the last element is
		// read.
		for( int i = 0; i < this.bogusCounters.length - 1; i++ ) {
			result += this.bogusCounters[ i ] + ",";
		}
		result += this.bogusCounters[ this.bogusCounters.length - 1 ];
		return result;
	}
	
	
	/**
	 * Returns all properties of a crawler-record as a <code>String</code>.
	 * 
	 * @return All data as a <code>String</code>
	 */
	@Override
	public String toString( ) {
		String result = new Date( this.time ).toString( );
		
		// Only errorCode 2 counts as success; every other code is reported as failed.
		if( this.errorCode != 2 ) {
			result += ", failed";
		}
		else {
			result += ", success";
		}
		result += ", id: " + this.transactionID + ", size: " + this.networkSize + ", delay: " + this.delay;
		result += ", direction: " + CrawlerData.getDirectionAsString( this.direction );
		result += ", '" + DHTCrawler.getCrawlerSendResultAsText( this.errorCode ) + "'";
		result += ", queue: " + this.queueLength;
		if( this.senderOfCrawlerError != null ) {
			result += ", sender: " + this.senderOfCrawlerError.toStringWithoutPeerID( );
		}

		if( this.failedPeersIP != null ) {
			result += ", target: " + this.failedPeersIP;
		}

		if( this.bogusCounters != null ) {
			result += ", counters: ";
			result += getBogusCounterValues( );
		}
		
		return result;
	}
}
