package com.ericsson.p2psip.measurement;

/**
 * This class is used to cache the transaction-id's of the <code>DHTCrawler</code>.
 * Its objects contain the transaction-id, the time-to-live (ttl) of the crawler-request
 * and the direction in which the crawler was traversing the network.
 * 
 * @see DHTCrawler
 */
public class CrawlerCacheRecord {
	
	private Long transactionId;
	private int ttl;
	private byte direction;

	
	/**
	 * The transaction id is boxed, so it may be null.
	 */
	public CrawlerCacheRecord( Long transactionId, int ttl, byte dir ) {
		this.transactionId = transactionId;
		this.ttl = ttl;
		this.direction = dir;
	}
	
	
	public Long getTransactionId( ) {
		return this.transactionId;
	}
	
	
	public int getTtl( ) {
		return this.ttl;
	}
	
	
	public byte getDirection( ) {
		return this.direction;
	}
}
