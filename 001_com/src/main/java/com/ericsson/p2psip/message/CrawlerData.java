/*
 * Carries the state of a crawl through the overlay and encodes it as one TLV. That state is a hop
 * budget, a direction (successors or predecessors), a send time, twelve counters capped at 5 bits
 * and an AddressInfo. The constructor adds each part's encoded size to length. getBytes writes the
 * parts in the same order: a word with hops and direction, the 8-byte send time, two words of
 * packed counters, then the address bytes.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.BitUtils;

public class CrawlerData extends TlvObject
{
    public static final byte DIRECTION_SUCCESSORS = 0;

    public static final byte DIRECTION_PREDECESSORS = 1;

    /**
     * Counters packed per 32-bit word. Six 5-bit fields take 30 bits, which together with
     * BIT_OFFSET 2 fill bits 2-31.
     */
    public static final int WINDOW_SIZE = 6;

    public static final int BIT_OFFSET = 2;

    /**
     * The largest value a 5-bit field holds. incrementCounter stops here, while setCounterValue
     * does not check it.
     */
    public static final int MAX_COUNTER = 31;

    private long sendTime;

    private int  hopsLeft;

    private int[] counters;

    private AddressInfo address = null;

    private byte direction;

    public CrawlerData( int ab, long sendTime, int hopsLeft, AddressInfo address, byte direction )
    {
        // length starts at 0 and grows by each part: 4 + 8 + 8 = 20 bytes plus the address's total
        // length.
        super( ab, P2ppConstants.CRAWLER_DATA, 0 );

        this.direction = direction;
        this.hopsLeft = hopsLeft;

        length += 4;

        this.sendTime = sendTime;
        length += 8;

        // initialize counters
        counters = new int[12];
        for( int i = 0; i < 12; i++ )
        {
            counters[i] = 0;
        }

        length += 8;

        this.address = address;
        // address is dereferenced here, so it must not be null, even though getBytes and toString
        // test it for null.
        length += address.getTotalLength( );
    }

    public CrawlerData( CrawlerData crawlerData )
    {
        super( crawlerData );

        this.sendTime = crawlerData.sendTime;
        this.hopsLeft = crawlerData.hopsLeft;

        // The address is deep-copied through AddressInfo's copy constructor and the counters are
        // cloned, so the two objects share no arrays.
        this.address = new AddressInfo( crawlerData.address );

        this.direction = crawlerData.direction;

        this.counters = new int[crawlerData.counters.length];
        System.arraycopy( crawlerData.counters, 0, this.counters, 0, crawlerData.counters.length );
    }

    @Override
    public byte[] getBytes( )
    {
        int pos = 0;
        int length = getTotalLength( );
        byte[] data = new byte[length];

        byte[] b = super.getBytes( );
        System.arraycopy( b, 0, data, pos, 6 );
        pos += 6;

        int newVal = 0;

        // hopsLeft takes 31 bits and the direction takes the remaining bit 31.
        newVal = BitUtils.setBitField( newVal, 0, 31, hopsLeft );
        newVal = BitUtils.setBit( newVal, 31, direction );

        b = BitUtils.toBytes( newVal );
        System.arraycopy( b, 0, data, pos, 4 );
        pos += 4;

        b = BitUtils.toBytes( sendTime );
        System.arraycopy( b, 0, data, pos, 8 );
        pos += 8;

        // The first word holds counters 5 down to 0 and the second holds counters 11 down to 6.
        pos = encodeCounters( pos, data, 6 );
        pos = encodeCounters( pos, data, 12 );

        if( address != null )
        {
            b = address.getBytes( );
            System.arraycopy( b, 0, data, pos, address.getTotalLength( ) );
            pos += address.getTotalLength( );
        }

        return data;
    }

    // packs the six counters below 'position' as 5-bit fields, starting at bit 2
    private int encodeCounters( int pos, byte[] data, int position )
    {
        int bits = 0;
        int shift = BIT_OFFSET;

        // i = 1 puts counters[position - 1] at bits 2-6, and i = 6 puts counters[position - 6] at
        // bits 27-31. For position 6, counters[5] comes first and counters[0] last.
        for( int i = 1; i <= WINDOW_SIZE; i++ )
        {
            bits = BitUtils.setBitField( bits, shift, 5, counters[position - i] );
            shift += 5;
        }

        byte[] bytes = BitUtils.toBytes( bits );
        System.arraycopy( bytes, 0, data, pos, 4 );
        pos += 4;
        return pos;
    }

    public String toString( )
    {
        String s = new String( "" );
        s += "<CrawlerData>\n";
        s += super.toString( );
        s += "  Direction: " + directionName( direction ) + "\n";
        s += "  HopsLeft: " + hopsLeft + "\n";
        s += "  SendTime: " + sendTime + "\n";

        if( address != null )
        {
            s += address.toString( );
        }

        for( int i = 0; i < 12; i++ )
        {
            s += "  Counters[" + i + "]: " + counters[i] + "\n";
        }
        s += "</CrawlerData>\n";

        return s;
    }

    public byte getDirection( )
    {
        return direction;
    }

    public String getDirectionName( )
    {
        return directionName( direction );
    }

    public static String directionName( byte dir )
    {
        String name = "";

        // Any value other than 0 is named as the predecessor direction.
        if( dir == DIRECTION_SUCCESSORS )
        {
            name = "via successors";
        }
        else
        {
            name = "via predecessors";
        }
        return name;
    }

    public long getSendTime( )
    {
        return sendTime;
    }

    public int getHopsLeft( )
    {
        return hopsLeft;
    }

    public AddressInfo getAddress( )
    {
        return address;
    }

    public void decrementHopsLeft( )
    {
        // Not floored at 0.
        hopsLeft--;
    }

    public void incrementCounter( int offset )
    {
        // Only the upper bound is checked; a negative offset throws
        // ArrayIndexOutOfBoundsException.
        if( offset >= 12 )
        {
            Log.createDefault( ).logMessage( "CrawlerData.incrementCounter( ): WARNING: Index out of bounds: " + offset + ".", 2 );
            return;
        }

        // Saturates at 31, so a value reached only through this method always fits its 5-bit
        // field.
        if( counters[offset] >= MAX_COUNTER )
        {
            return;
        }

        counters[offset]++;
    }

    public void setCounterValue( int offset, int value )
    {
        if( offset >= 12 )
        {
            Log.createDefault( ).logMessage(
                                             "CrawlerData.setCounterValue( ): WARNING: Index out of bounds: " + offset + ".",
                                             2 );
            return;
        }
        // Stored as given, so values above 31 or below 0 reach encoding unchanged.
        counters[offset] = value;
    }

    public int getCounterValue( int offset )
    {
        if( offset >= 12 )
        {
            Log.createDefault( ).logMessage(
                                             "CrawlerData.getCounterValue( ): WARNING: Index out of bounds: " + offset + ".",
                                             2 );
            // Returns -1 for an offset of 12 or more.
            return -1;
        }
        return counters[offset];
    }

    public int[] getCounters( )
    {
        // Returns the internal array, so writes to it change what getBytes encodes.
        return counters;
    }
}
