/*
 * Builds and encodes the crawler-failure element, a TLV object of type 87 that reports an error
 * code along a crawl direction, together with the hops left, a send timestamp, a transaction id
 * and a host name. The constructor adds to objectLength field by field, and getBytes writes the
 * body in the same order after the 6-byte parent header, so the two must change together.
 * Direction text comes from CrawlerData.getDirectionAsString and error text from
 * DhtCrawler.describeResult.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.crawler.DhtCrawler;
import com.ericsson.p2psip.util.BitOperations;

/**
 * Crawler Failed.
 * 
 * Contains:
 * <ol>
 *   <li>error code,</li>
 *   <li>timestamp,</li>
 *   <li>hops left,</li>
 *   <li>direction (predecessors or successors),</li>
 *   <li>transaction id,</li>
 *   <li>host name.</li>
 * </ol>
 *
 */
public class CrawlerFailed extends TlvObject{
	/**
	 * Direction via successors or predecessors where CrawlingFailed should be sent.
	 */
	private byte direction;
	/**
	 * Number of hops CrawlingFailed has to be propagated.
	 */
	private int hopsLeft;
	/**
	 * Error code.
	 */
	private int errorCode;
	/**
	 * Timestamp of time when CrawlingFailed was sent.
	 */
	private long sendTime;
	/**
	 * Transaction ID.
	 */
	private long transactionID;
	
	/**
	 * Hostname.
	 */
	private byte[] hostname;
	
	public CrawlerFailed( int padding, long timestamp, int hopsLeft, int errorCode, byte direction, long transactionID, byte[] hostname ){
		// Length starts at zero and is summed below as 4 + 4 + 8 + 8 + hostname length + 2; a
		// 9-byte host name, for example, gives 35 bytes.
		super(padding,(byte) 87,(short)0);
		this.direction = direction;
		this.hopsLeft = hopsLeft;
		// hopsLeft and direction share this one 4-byte word.
		this.objectLength += 4;
		this.errorCode = errorCode;
		this.objectLength += 4;
		this.sendTime = timestamp;
		this.objectLength += 8;
		this.transactionID = transactionID;
		this.objectLength += 8;
		this.hostname = hostname;
		// hostname must be non-null; the extra 2 bytes hold its length prefix.
		this.objectLength += this.hostname.length + 2;
	}
	
	/**
	 * The hostname array is shared with other rather than copied.
	 */
	public CrawlerFailed( CrawlerFailed other){
		super(other);
		this.sendTime = other.sendTime;
		this.hopsLeft = other.hopsLeft;
		this.errorCode = other.errorCode;
		this.direction = other.direction;
		this.transactionID = other.transactionID;
		this.hostname = other.hostname;
	}
	
	public byte[] getBytes(){
		byte[] b = new byte[this.tlvSize()];
        int pos = 0;
        
        // TLV Object part
        byte[] tlvPart = super.getBytes();
        System.arraycopy(tlvPart,0,b,pos,6);
        pos += 6;
        int dataBuilder = 0;
        // Same packing as CrawlerData: hopsLeft in a 31-bit field from bit 0, direction in bit 31.
        dataBuilder = BitOperations.setBitsInInt(dataBuilder,0,31,hopsLeft);
        dataBuilder = BitOperations.setBitInInt(dataBuilder,31,direction);
        byte[] myConverter = BitOperations.splitIntToBytes(dataBuilder);
        System.arraycopy(myConverter,0,b,pos,4);
        pos += 4;
        
        //Error code
        myConverter = BitOperations.splitIntToBytes(errorCode);
        System.arraycopy(myConverter,0,b,pos,4);
        pos += 4;
        
        myConverter = BitOperations.splitLongToBytes(sendTime);
        System.arraycopy(myConverter,0,b,pos,8);
        pos += 8;
        
        myConverter = BitOperations.splitLongToBytes(transactionID);
        System.arraycopy(myConverter,0,b,pos,8);
        pos += 8;
        
        // Hostname Length
        myConverter = BitOperations.splitShortToBytes( (short) hostname.length);
        // The 2-byte length prefix comes from a short cast of hostname.length and precedes the raw
        // name bytes.
        b[pos] = myConverter[0]; pos++;
        b[pos] = myConverter[1]; pos++;
        
        // Hostname
        System.arraycopy(hostname,0,b,pos,hostname.length);
        pos += hostname.length;
        
        return b;
	}
	
	public String toString(){
        String s = new String("");
        s = s.concat("<CrawlerFailed>\n");
        s = s.concat(super.toString());
        s = s.concat("  Direction: " + getDirectionAsString() + "\n");
        s = s.concat("  HopsLeft: " + hopsLeft + "\n");
        s = s.concat("  ErrorCode: " + errorCode + " (" + DhtCrawler.describeResult( errorCode ) + ")\n");
        s = s.concat("  SendTime: " + sendTime + "\n");
        s = s.concat("  Transaction-ID: " + transactionID + "\n");
        if( hostname != null){
            s = s.concat("  Hostname length: " + hostname.length +"\n");
            s = s.concat("  Hostname: " + new String(hostname) + "\n");
        }
        s = s.concat("</CrawlerFailed>\n");
        return s;
	}
	
	public byte getDirection(){
		return direction;
	}
	
	public String getDirectionAsString(){
		return CrawlerData.getDirectionAsString(direction);
	}
	
    public long getSendTime(){
        return sendTime;
    }
    
    public int getHopsLeft(){
        return hopsLeft;
    }
    
	public int getErrorCode(){
		return errorCode;
	}
	
    public long getTransactionID(){
        return transactionID;
    }
    
    /**
     * No lower bound is enforced on hopsLeft.
     */
    public void decrementHopsLeft(){
        hopsLeft--;
    }
    
    public String getHostname(){
    	if( hostname != null){
    		// Bytes become text in the platform default charset.
    		return new String(hostname);
    	}
    	return null;
    }
}
