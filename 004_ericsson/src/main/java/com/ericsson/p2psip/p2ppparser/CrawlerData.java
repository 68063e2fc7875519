/*
 * Builds and encodes the crawler request element, a TLV object of type 86 that carries a crawl
 * direction, the hops still to go, a send timestamp, twelve small counters and an address-info
 * element. The constructor grows objectLength field by field, and getBytes writes the body in that
 * same order after the 6-byte header taken from the parent, so the two must be changed together.
 * Counters are kept as ints but sent as 5-bit fields, which is why incrementCounter stops at
 * MAX_COUNTER_VALUE. CrawlerFailed reuses the static getDirectionAsString for its own direction
 * text.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.BitOperations;

public class CrawlerData extends TlvObject {
    public static final byte DIRECTION_SUCCESSORS = 0;
    public static final byte DIRECTION_PREDECESSORS = 1;
    
	/**
	 * Only DIRECTION_SUCCESSORS and DIRECTION_PREDECESSORS are named; on the wire this value takes
	 * bit 31 of the first body word, which it shares with hopsLeft.
	 */
	private byte direction;
    /**
     * Number of hops left to crawl.
     */
    private int hopsLeft;
    /**
     * Timestamp when the request was send.
     */
    private long sendTime;
    /**
     * Holds COUNTERS_PER_ROW * ROW_COUNT (12) entries, created zeroed; indices 0-5 form the first
     * encoded row and 6-11 the second.
     */
    private int[] counters;
    
    public static final int COUNTERS_PER_ROW = 6;
    public static final int ROW_COUNT = 2;
    /**
     * Largest value a 5-bit counter field can hold; incrementCounter saturates here.
     */
    public static final int MAX_COUNTER_VALUE = 31;
    
    private AddressInfo addressInfo = null;

    public CrawlerData( int padding, long sendTime,int hopsLeft, AddressInfo addressInfo, byte direction){
        // Length starts at zero and grows below by each field's encoded size.
        super(padding,(byte) 86,(short)0);
        this.direction = direction;
        this.hopsLeft = hopsLeft;
        this.objectLength += 4; //The int direction and hopsleft
        this.sendTime = sendTime;
        this.objectLength += 8; //The long sendTime
        counters = new int[COUNTERS_PER_ROW * ROW_COUNT];
        for(int i=0; i<counters.length; i++){
            counters[i] = 0;
        }
        // Eight bytes because each row of six 5-bit counters packs into one 4-byte word.
        this.objectLength += 8; //The two rows of the counters
        this.addressInfo = addressInfo;
        // addressInfo must not be null here, since its size is read without a check.
        this.objectLength += addressInfo.tlvSize(); //Address info
    }
    
    /**
     * Builds a new counters array and a new AddressInfo from the other's, so changing this copy's
     * counters leaves the original's untouched.
     */
    public CrawlerData( CrawlerData other){
        super(other);
        this.sendTime = other.sendTime;
        this.hopsLeft = other.hopsLeft;
        addressInfo = new AddressInfo(other.addressInfo);
        this.direction = other.direction;
        counters = new int[other.counters.length];
        System.arraycopy(other.counters,0,counters,0,other.counters.length);
    }
    
    public byte[] getBytes(){
        byte[] b = new byte[this.tlvSize()];
        int pos = 0;
        
        // TLV Object part
        byte[] tlvPart = super.getBytes();
        // Only the first 6 bytes of the parent encoding are used as the header; the buffer is
        // sized by tlvSize, so the writes below must add up to objectLength.
        System.arraycopy(tlvPart,0,b,pos,6);
        pos += 6;
        int dataBuilder = 0;
        // hopsLeft fills a 31-bit field from bit 0 and direction the single bit 31, so both travel
        // in one 4-byte word.
        dataBuilder = BitOperations.setBitsInInt(dataBuilder,0,31,hopsLeft);
        dataBuilder = BitOperations.setBitInInt(dataBuilder,31,direction);
        byte[] myConverter = BitOperations.splitIntToBytes(dataBuilder);
        System.arraycopy(myConverter,0,b,pos,4);
        pos += 4;
        
        myConverter = BitOperations.splitLongToBytes(sendTime);
        System.arraycopy(myConverter,0,b,pos,8);
        pos += 8;
        
        //Creates two rows of 6 counters each
        pos = addCounterRow(pos,b,COUNTERS_PER_ROW);
        // This second row ends at counters.length (12), covering indices 6-11; the call above
        // ended at 6, covering 0-5.
        pos = addCounterRow(pos,b,counters.length);
        
        if( addressInfo != null){
            System.arraycopy(addressInfo.getBytes(),0,b,pos,addressInfo.tlvSize());
            pos += addressInfo.tlvSize();
        }
        
        return b;
    }
    
    /**
     * Encodes the rows of counters.
     * 
     * @param pos start position in b.
     * @param b byte array to which to add the counters.
     * @param rowEnd the index after the last counter of the current row.
     * @return updated position
     */
    private int addCounterRow(int pos, byte[] b, int rowEnd){
    	int dataBuilder = 0;
    	byte[] myConverter;
    	// Fields start at bit 2 and advance by 5, so six counters fill bits 2-31 and the two
    	// lowest bits stay zero.
    	int position = 2;
    	int bitsOfCounters = 5;
    	for(int j = 1 ; j <= COUNTERS_PER_ROW ; j++)
        {
            // Counters are read from the row's end backwards: with rowEnd 6, counters[5] goes to
            // bit 2, counters[4] to bit 7, and so on down to counters[0] at bit 27.
            dataBuilder = BitOperations.setBitsInInt( dataBuilder, position, bitsOfCounters, counters[rowEnd-j]);
            position += bitsOfCounters;
        }
        myConverter = BitOperations.splitIntToBytes(dataBuilder);
        System.arraycopy(myConverter,0,b,pos,4);
        pos += 4;
        
        return pos;
    }
    
    public String toString(){
        String s = new String("");
        s = s.concat("<CrawlerData>\n");
        s = s.concat(super.toString());
        s = s.concat("  Direction: " + getDirectionAsString(direction) + "\n");
        s = s.concat("  HopsLeft: " + hopsLeft + "\n");
        s = s.concat("  SendTime: " + sendTime + "\n");
        if( addressInfo != null){
            s = s.concat(addressInfo.toString());
        }
        for( int i = 0; i< COUNTERS_PER_ROW*ROW_COUNT; i++)
        {
            s = s.concat("  Counters[" + i + "]: " + counters[i] + "\n");
        }
        s = s.concat("</CrawlerData>\n");
        return s;
    }
    
    public byte getDirection() {
    	return this.direction;
    }
	
	public String getDirectionAsString(){
		return getDirectionAsString(direction);
	}
    
    /**
     * Any value other than DIRECTION_SUCCESSORS is reported as predecessors.
     */
    public static String getDirectionAsString(byte direction){
    	String myDirection = "";
    	if( direction == DIRECTION_SUCCESSORS){
    		myDirection = "via successors";
    	} else {
    		myDirection = "via predecessors";
    	}
    	return myDirection;
    }
    
    public long getSendTime(){
        return sendTime;
    }
    
    public int getHopsLeft(){
        return hopsLeft;
    }
    
    public AddressInfo getAddressInfo(){
        return addressInfo;
    }
    
    /**
     * No lower bound is enforced, so hopsLeft can go below zero.
     */
    public void decrementHopsLeft(){
        hopsLeft--;
    }
    
    /**
     * Indices at or above 12 are logged at level 2 and ignored; the count saturates at
     * MAX_COUNTER_VALUE, so it still fits its 5-bit field.
     */
    public void incrementCounter( int nr){
        if( nr >= counters.length){
            Logger.getInstance().log("CrawlerData.incrementCounter( ): WARNING: Index out of bounds: " + nr + ".", 2);
            return;
        }
        if( counters[nr] < MAX_COUNTER_VALUE){
            counters[nr]++;
        }
    }
    
    /**
     * Indices at or above the array length are logged and ignored.
     */
    public void setCounterValue( int nr, int v){
        if( nr >= counters.length){
            Logger.getInstance().log("CrawlerData.setCounterValue( ): WARNING: Index out of bounds: " + nr + ".", 2);
            return;
        }
        counters[nr] = v;
    }
    
    /**
     * Returns -1 for indices at or above the array length, after logging a warning.
     */
    public int getCounterValue( int nr){
        if( nr >= counters.length){
            Logger.getInstance().log("CrawlerData.getCounterValue( ): WARNING: Index out of bounds: " + nr + ".", 2);
            return -1;
        }
        return counters[nr];
    }
    
    /**
     * Returns the internal array itself, so writes through it change what getBytes encodes.
     */
    public int[] getCounters(){
    	return counters;
    }
}
