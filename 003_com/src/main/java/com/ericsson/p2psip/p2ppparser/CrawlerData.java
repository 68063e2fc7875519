package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.BitOperations;

/**
 * This class implements the CrawlerData attribute.
 */
public class CrawlerData extends TlvObject {
    // Class variables
    /** Value indicating request to be sent hop-by-hop along successor pointers. */
    public static final byte ALONG_SUCCESSOR_POINTERS = 0;
    
    /** Value indicating request to be sent hop-by-hop along predecessor pointers. */
    public static final byte ALONG_PREDECESSOR_POINTERS = 1;
    // Object variables
    private long sendTime; // 8 bytes
    private int hops; // encoded in the lower 31 bits; the top bit carries the direction flag
    private AddressInfo addressInfo = null;
    private byte direction; // See constants 'ALONG_SUCCESSOR_POINTERS' etc
    
    /** One row for each direction: succ/pred. Each counter is 5 bits. Unused bits are set to 0. There are 12
     * counters. */
    private int[] counters;
    
    /** Number of counters per row, 32-bit integer. */
    public static final int numberOfCountersPerRow = 6;
    
    /** Number of rows. First one for successor direction, second one for predecessor */
    public static final int numberOfCounterRows = 2;
    
    /** Maximum counter value */
    public static final int maxCounterValue = 31;
    // Constructors
    
    /**
     * Constructor that takes all the parameters as arguments.
     * 
     * @param AB Int (of format 0x0000000X) !
     * @param direction Char indicating direction of crawler. valid values are the constants 'ALONG_PREDECESSOR_POINTERS'
     * and 'ALONG_SUCCESSOR_POINTERS'.
     * @param sendTime Current time, i.e. when this PEER sends the CRAWLER_REQ packet.
     * @param hops Int denoting the number of hops the crawler may still travel.
     * @param ai AddressInfo of the receipient of the CrawlerReq
     */
    public CrawlerData(int AB, long sendTime, int hops, AddressInfo ai, byte direction) {
        // The value length starts at 0 and each field below adds its encoded size, so getBytes can
        // size its buffer from tlvSize(); a null ai fails here on tlvSize().
        super(AB, P2ppConstants.CRAWLER_DATA, 0); // The length is calculated below
        
        this.direction = direction;
        this.hops = hops;
        // Hops and direction share one 4-byte word on the wire.
        objectLength += 4;
        
        this.sendTime = sendTime;
        objectLength += 8;
        
        // Create the counters:
        counters = new int[numberOfCounterRows * numberOfCountersPerRow]; // each row has the same number of entries
        for (int i = 0; i < (numberOfCounterRows * numberOfCountersPerRow); i++) {
            counters[i] = 0;
        }
        // The 12 counters take 8 bytes: two rows of six 5-bit counters, each row packed into one
        // 4-byte int.
        objectLength += 8;
        
        addressInfo = ai;
        objectLength += ai.tlvSize();
    }
    
    /** Copy constructor */
    public CrawlerData(CrawlerData another) {
        super(another);
        this.sendTime = another.sendTime;
        this.hops = another.hops;
        // The AddressInfo is duplicated, so changes to the copy do not reach the original.
        this.addressInfo = new AddressInfo(another.addressInfo);
        this.direction = another.direction;
        // The counter array is duplicated too, so incrementing counters on a forwarded copy leaves
        // the source untouched.
        this.counters = new int[another.counters.length];
        System.arraycopy(another.counters, 0, this.counters, 0, another.counters.length); // Copy over the contents
    }
    
    /**
     * @see com.ericsson.p2psip.p2ppparser.TlvObject#getBytes()
     */
    public byte[] getBytes() {
        byte[] b = new byte[tlvSize()]; // create byte[] to store all the bytes in
        
        byte[] temp;
        
        // ==== Get the TypeLengthValue
        temp = super.getBytes();
        int index = 0;
        System.arraycopy(temp, 0, b, index, 6);
        index += 6;
        
        // ===== Hops and direction
        int entry = 0; // big endian, with direction in most sign.
        // Only the low 31 bits of hops are kept; bit 31 is then overwritten with the direction, so
        // hops must stay below 2^31.
        entry = BitOperations.setBitsInInt(entry, 0, 31, hops); // with direction in most sign.
        entry = BitOperations.setBitInInt(entry, 31, direction); // with direction in most sign.
        temp = BitOperations.splitIntToBytes(entry);
        System.arraycopy(temp, 0, b, index, 4);
        index += 4;
        
        // SendTime:
        temp = BitOperations.splitLongToBytes(sendTime);
        System.arraycopy(temp, 0, b, index, 8);
        index += 8;
        
        // Add the counters: ======================================================================================
        index = addCounterRow(index, b, numberOfCountersPerRow); // add row for the successor direction
        index = addCounterRow(index, b, 2 * numberOfCountersPerRow); // add row for the predecessor direction
        
        // ===== Add the AddressInfo
        if (addressInfo != null) {
            temp = addressInfo.getBytes();
            System.arraycopy(temp, 0, b, index, addressInfo.tlvSize());
            index += addressInfo.tlvSize();
        }
        
        return b;
    }
    
    /* Add all the counters for a certain row. This method basically makes the global method shorter (and easier readable */
    private int addCounterRow(int index, byte[] b, int idOfLastCounterToAdd) {
        int counterRow = 0;
        // Bits 0 and 1 stay zero; six counters then fill bits 2 to 31 (2 + 6*5 = 32).
        int startIndex = 2; // not 0, since 2 bits are reserved
        for (int i = 1; i <= numberOfCountersPerRow; i++) {
            // Counters are taken from the end of the row backwards, so for row 0 counter 5 lands
            // at bit 2 and counter 0 at bit 27; values above 31 do not fit in 5 bits.
            counterRow = BitOperations.setBitsInInt(counterRow, startIndex, 5,
                    counters[idOfLastCounterToAdd - i]);
            startIndex += 5;
        }
        
        byte[] temp = BitOperations.splitIntToBytes(counterRow);
        System.arraycopy(temp, 0, b, index, 4);
        index += 4;
        return index;
    }
    
    public String toString() {
        String contents = new String("");
        contents = contents + "<CrawlerData>" + "\n";
        contents = contents + super.toString();
        // ======= Direction, flags, hops, sendTime
        contents = contents + "  Direction: " + getDirectionAsString(direction) + "\n";
        contents = contents + "  HopsLeft: " + hops + "\n";
        contents = contents + "  SendTime: " + sendTime + "\n";
        // ======= AddrInfo
        if (addressInfo != null)
            contents = contents + addressInfo.toString();
        for (int i = 0; i < (numberOfCounterRows * numberOfCountersPerRow); i++) {
            contents = contents + "  Counters[" + i + "]: " + counters[i] + "\n";
        }
        
        contents = contents + "</CrawlerData>" + "\n";
        return contents;
    }
    
    /**
     * @return Returns the direction.
     */
    public byte getDirection() {
        return direction;
    }
    
    /**
     * @return Returns the direction as a human readable string.
     */
    public String getDirectionAsString() {
        return getDirectionAsString(direction);
    }
    
    public static String getDirectionAsString(byte direction) {
        String result = "";
        // Any value other than ALONG_SUCCESSOR_POINTERS is reported as predecessors.
        if (direction == ALONG_SUCCESSOR_POINTERS) {
            result = "via successors";
        } else {
            result = "via predecessors";
        }
        return result;
    }
    
    /**
     * @return Returns the original send time.
     */
    public long getSendTime() {
        return sendTime;
    }
    
    /**
     * @return Returns the hopsLeft.
     */
    public int getHopsLeft() {
        return hops;
    }
    
    /**
     * @return Returns the addressInfo.
     */
    public AddressInfo getAddressInfo() {
        return addressInfo;
    }
    
    /** Decrement hopsleft in crawler data */
    public void decrementHopsLeft() {
        hops--;
    }
    
    /**
     * Increment the counter with the specified ID.
     * 
     * @param id ID of the counter to increase. Valid values are from 0 to max count (see static constants in this class).
     */
    public void incrementCounter(int id) {
        // Only the upper bound is checked; a negative id throws ArrayIndexOutOfBoundsException.
        if (id >= (numberOfCounterRows * numberOfCountersPerRow)) {
            P2pSipLogger
                    .getInstance()
                    .log(
                            "CrawlerData.incrementCounter( ): WARNING: Index out of bounds: " + id
                                    + ".", 2);
            return;
        }
        // Do not increment it if we reached the max value:
        if (counters[id] >= maxCounterValue)
            return;
        counters[id]++;
    }
    
    /**
     * Set the specified counter to the specified value.
     * 
     * @param id Identifier of the counter to set.
     * @param value Value to set the counter to.
     */
    public void setCounterValue(int id, int value) {
        if (id >= (numberOfCounterRows * numberOfCountersPerRow)) {
            P2pSipLogger
                    .getInstance()
                    .log(
                            "CrawlerData.setCounterValue( ): WARNING: Index out of bounds: " + id
                                    + ".", 2);
            return;
        }
        // The value is not clamped, unlike incrementCounter; values above 31 do not fit the 5-bit
        // wire field.
        counters[id] = value;
    }
    
    /**
     * Get the current value of the counter.
     */
    public int getCounterValue(int id) {
        if (id >= (numberOfCounterRows * numberOfCountersPerRow)) {
            P2pSipLogger
                    .getInstance()
                    .log(
                            "CrawlerData.getCounterValue( ): WARNING: Index out of bounds: " + id
                                    + ".", 2);
            // -1 signals an out-of-range id, since valid counters are never negative.
            return -1;
        }
        
        return counters[id];
    }
    
    /**
     * Get all the counters.
     * 
     * @return Array with all the counters, starting with all the counters in row 0 (successor), then all the counters in
     * row 1 for predecessor.
     */
    public int[] getCounters() {
        // The internal array is returned, so changes by the caller alter this object.
        return counters;
    }
}
