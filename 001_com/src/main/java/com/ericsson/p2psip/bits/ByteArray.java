package com.ericsson.p2psip.bits;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.BitUtils;

public class ByteArray implements Ordered
{

  /**
   * length may differ from bytes.length after setBytes, which stores the array without updating
   * length.
   */
  private byte[] bytes;
  private int length;

  private static final int DEV_LOG_LEVEL = Log.LEVEL_DEV;
  private static final int MIN_INT_LENGTH = 4;
  private static final int HASH_HIGH_MASK = 0xFC000000;

  public ByteArray( byte[] bytes ) 
  {
    // A copy is made, so later changes to the argument do not affect this object.
    this( bytes, bytes.length ); 
  }
  
  public ByteArray( ByteArray id ) 
  {
    // Copies the other array, so the two do not share storage.
    this( id.getBytes(), id.getLength() ); 
  }
 
  public ByteArray( byte initialValue, int size ) 
  {
    bytes = new byte[size];
    length = size;
    for (int n=0; n<size; n++)
      bytes[n] = initialValue;
  }
  
  /**
   * Create a new ByteArray instance from the first 'length' bytes of the given byte-array.
   * 
   * @param bytes   A byte array
   * @param length  Length of the new ByteArray
   */
  public ByteArray( byte[] bytes, int length ) 
  {
    if ( bytes==null )
      throw new IllegalArgumentException("ByteArray.ByteArray( ): ERROR: argument 'id' is NULL!");
    this.bytes = new byte[length];
    System.arraycopy( bytes, 0, this.bytes, 0, length );
    this.length = length;
  }
 
  /**
   * Big-endian, right-aligned, with the upper bytes left zero. Example: value 1, size 6 gives 00
   * 00 00 00 00 01.
   */
  public ByteArray( int value, int size ) 
  {
    length = size;
    if ( length<MIN_INT_LENGTH )
      throw new IllegalArgumentException("ByteArray.<init>: too small length value: " + size );
    byte[] valueBytes = BitUtils.toBytes( value );
    bytes = new byte[length];
    System.arraycopy( valueBytes, 0, bytes, length-MIN_INT_LENGTH, MIN_INT_LENGTH );
  }
  
  /**
   * Same as the int form, but needs at least 8 bytes.
   */
  public ByteArray( long value, int size ) 
  {
    length = size;
    if ( length<2*MIN_INT_LENGTH )
      throw new IllegalArgumentException("ByteArray.<init>: too small length value: " + size );
    byte[] valueBytes = BitUtils.toBytes( value );
    bytes = new byte[length];
    System.arraycopy( valueBytes, 0, bytes, length-2*MIN_INT_LENGTH, 2*MIN_INT_LENGTH );
  }
  
  public int getLength( ) 
  {
    return length;
  }
  
  public byte[] getBytes( ) 
  {
    return bytes;
  }
  
  public void setBytes( byte[] bytes ) 
  {
    this.bytes = bytes;
  }
 
  /**
   * Compare a set of bits in this ByteArray with the corresponding bits in another ByteArray
   * @param bitCopyStart   The position of the first bit in arr to compare
   * @param bitCopyEnd     The position in this ByteArray from which the comparison starts
   * @param noOfBits       The overall number of bits which will be compared
   * @param arr            The ByteArray to compare with
   * @return 0 if the bits in this ByteArray are the same as in .arr. -1 if this object is less than arr, 
   *         1 if this object is larger
   */
  public int compareBits( BitPos bitCopyStart, BitPos bitCopyEnd, int noOfBits, ByteArray arr ) 
  {
    // The Log created here is discarded.
    Log.create("ByteArray");
    /* Position of the first bit to be compared */
    BitPos start = bitCopyStart.copy();
    /*
     * Loop through the bytes in this ByteArray and compare with the corresponding
     * bit at position bitCopyStart.bytePos in the ByteArray arr
     */
    int bitPos = bitCopyEnd.getBitPos();
    int noOfCopied = 0;
    // Walks this array rightward from bitCopyEnd while walking arr from start. Equal bits continue
    // until noOfBits have been matched.
    for ( int bytePos=bitCopyEnd.getBytePos(); bytePos<getLength(); bytePos++ )
    {
      for ( int n=bitPos; n>=0; n-- )
      {
        byte bb1 = BitUtils.getBit( bytes[bytePos], n );
        byte bb2 = BitUtils.getBit( arr.getBytes()[start.getBytePos()], start.getBitPos() );
        if ( bb1<bb2 )
          return -1;
        if ( bb1>bb2 )
          return 1;
        noOfCopied++;
        if ( noOfCopied==noOfBits )
        {
          // Setting n and bytePos ends both loops once noOfBits have been compared.
          n = -1;
          bytePos = getLength();
        }
        else
          start.decrementPos();
      }
      // Every byte after the first starts at its top bit.
      bitPos = 7;
    }
    return 0;
  }

  /**
   * Extract a number of bits from this ByteArray and return them as a separate ByteArray
   * @param srcBitStart    The position (in terms of a byte and a bit position inside the byte) from which bits are
   *                       extracted (including the bit in this position).
   * @param noOfBits       The total number of bits to extract
   * @return a copy of the bits
   */
  public ByteArray extractBits( BitPos srcBitStart, int noOfBits ) 
  {
    byte[] copy = new byte[length];
    /* Position of the first bit to be copied */
    BitPos srcBitPos = srcBitStart.copy();
    // srcBitStart is the leftmost bit extracted. Moving back noOfBits-1 goes to the rightmost one,
    // which is copied first; both positions then move left together.
    srcBitPos.moveBack( noOfBits-1 );
    boolean moreBits = true;
    // The output is right-aligned. Example: extracting 3 bits puts them in bits 2..0 of the last
    // byte.
    BitPos destBitPos =  new BitPos( length-1, 0, length );
    int noOfCopied = 0;
    while (moreBits) 
    {
      byte srcBit = BitUtils.getBit(bytes[srcBitPos.getBytePos()], srcBitPos.getBitPos() );
      copy[destBitPos.getBytePos()] = BitUtils.setBit( copy[destBitPos.getBytePos()], destBitPos.getBitPos(), srcBit );
      noOfCopied++;
      if ( noOfCopied>=noOfBits )
        moreBits = false;
      else 
      {
        destBitPos.incrementPos();
        srcBitPos.incrementPos();
      }
    }
    return new ByteArray(copy);
  }
  
  /**
   * Identify the position of the first one-bit in the ByteArray. If no one-bit is found, an invalid
   * position (-1, -1) is returned.
   *
   * @return  The position of the first one-bit
   */
  public BitPos findFirstOne( ) 
  {
    for (int bytePos=0; bytePos<length; bytePos++)
    {
      for (int bitPos=7; bitPos>=0; bitPos--)
      {
        if (BitUtils.getBit(bytes[bytePos], bitPos)==1)
          return new BitPos( bytePos, bitPos, length );
      }
    }
    return new BitPos( -1, -1, length );
  }
  
  /**
   * Compare the value of this ByteArray with the value of another ByteArray. The comparison is done
   * by comparing the byte integer values from left to right.
   * 
   * @param   e1   The ByteArray which the value of this ByteArray is compared to 
   * @return  1, if value(this ByteArray) > value(e1)
   *          0, if value(this ByteArray) = value(e1)
   *          -1, if value(this ByteArray) < value(e1) 
   */
  @Override
  public int compareTo( Ordered e1 ) 
  {
    // Unsigned big-endian comparison over this object's length. arr must be at least as long, and
    // a non-ByteArray throws ClassCastException.
    ByteArray e11 = (ByteArray) e1;
    int b1, b2;
    b1 = b2 = 0;
 
    for (int n=0; n<length; n++) 
    {
      b1 = (short) (bytes[n]&0x00FF);
      b2 = (short) (e11.bytes[n]&0x00FF);
      if ( b1>b2 )
        return 1;
      if ( b1<b2 )
        return -1;
    }
    return 0;
  }
  
  /**
   * Compute the length of the common prefix of two ByteArrays
   * @param ca   The ByteArray to be compared with this one
   * @return     The length of the common prefix (number of bits) of the two ByteArrays
   */
  public int commonPrefixLength( ByteArray ca ) 
  {
    Log log = Log.createDefault();
    int bb1, bb2, xor;
    int lengthOfCommonPrefix = 0;
    for (int n=0; n<length; n++) 
    {
      bb1 = bytes[n]&0xFF;
      bb2 = ca.bytes[n]&0xFF;
      xor = bb1 ^ bb2;
      if ( xor!=0 )
      {
        for (int c=7; c>=0; c--) 
        {
          if ( BitUtils.getBit(xor, c)==1 ) 
          {
            // Bits are counted from the most significant end. Example: the first byte differs at
            // bit 5, so the result is 2.
            int res = lengthOfCommonPrefix + (7-c);
            if ( log.getLevel()>=DEV_LOG_LEVEL )
            {
              log.logMessage( "ByteArray.lengthOfCommonPrefix( ): lengthOfCommonPrefix is " + res, DEV_LOG_LEVEL );
              log.logMessage( "ByteArray.lengthOfCommonPrefix( ): The Peer-IDs:\n" + "(1) " + toString() + "\n(2) " + ca.toString(), DEV_LOG_LEVEL );
            }
            return res;
          }
        }
      }
      else
        lengthOfCommonPrefix += 8;
    }
    // Identical arrays return length*8.
    return lengthOfCommonPrefix;
  }

  /**
   * Perform a left shift on this ByteArray. The most significant bit is dropped, the others are
   * shifted one step to the left and a zero is inserted from the right.
   */
  public void shiftLeftBits( ) 
  {
    byte b, next;
    // Iterates over bytes.length but pulls carry bits only within length.
    for (int n=0; n<bytes.length; n++)
    {
      b = bytes[n];
      b <<= 1;
      if (n<length-1)
        next = BitUtils.getBit(bytes[n+1], 7);
      else
        next = 0;
      if ( next!=0 )
        b = BitUtils.setBit(b, 0, next);
      bytes[n] = b;
    }
  }
  
  /**
   * Perform a left shift on this ByteArray with a carry bit from the right. The most significant bit is nullified, 
   * the others are shifted one step to the left and the most significant bit of the byte to the right (coming next)
   * is inserted to the rightmost position of this byte.
   */
  public void shiftLeftBitsCarry( ) 
  {
    byte b, carry;
    
    for (int n=0; n<bytes.length; n++)
    {
      // Adding 1 is enough because the shift cleared bit 0.
      b = (byte) (bytes[n] << 1);
      carry = 0x00;
      if ( n<length-1 )
        carry = (byte)(bytes[n+1] & 0x80);
      if ( carry!=0 )
        b = (byte)(b+1);
      bytes[n] = b;
    }
  }

  /**
   * Get the value of a certain bit in the ByteArray
   *
   * @param bitPos The position of the bit to obtain
   *
   * @return The bit value (1 or 0)
   */  
  public int getBit( BitPos bitPos ) 
  {
    return BitUtils.getBit( bytes[bitPos.getBytePos()], bitPos.getBitPos() );
  }
  
  /**
   * Set the value of a certain bit of the ByteArray
   *
   * @param bitPos The position of the bit to set
   * @param value The value to set (1 or 0)
   */  
  public void setBit( BitPos bitPos, int value ) 
  {
    bytes[bitPos.getBytePos()] = BitUtils.setBit( bytes[bitPos.getBytePos()], bitPos.getBitPos(), value );
  }
  
  public int getBitAt( int index ) 
  {
    // Index 0 is the leftmost bit of byte 0.
    int byteIndex = index/8;
    int bitIndex  = 7-(index%8);
    return BitUtils.getBit( bytes[byteIndex], bitIndex );  
  }
  
  public boolean isZero( ) 
  {
    for (int n=0; n<length; n++)
    {
      if (bytes[n]!=0)
        return false;
    }
    return true;
  }
  
  public int getValueAsInt ( )
    throws NumberFormatException
  {
    // Throws when a one-bit lies left of the last 4 bytes. An all-zero array returns bytePos -1,
    // which passes.
    int firstOneBytePos = findFirstOne().getBytePos();
    if ( firstOneBytePos>=0 && firstOneBytePos < length-MIN_INT_LENGTH )
      throw new NumberFormatException("ByteArray.getValueAsInt(): The value of the Peer-ID is too large!");
    // The result is signed, so a top bit set in byte length-4 gives a negative value.
    return BitUtils.fromBytes4( bytes[length-4], bytes[length-3], bytes[length-2], bytes[length-1] );
  }
  
  /**
   * Get the value of the long represented by the ByteArray. If the actual value is too large
   * to be represented by one long, an exception is thrown.
   */
  public long getValueAsLong( ) 
  throws NumberFormatException 
  {
    int firstOneBytePos = findFirstOne().getBytePos();
    if ( firstOneBytePos>=0 && firstOneBytePos < length-2*MIN_INT_LENGTH )
      throw new NumberFormatException("ByteArray.getValueAsLong(): The value of the Peer-ID is too large!");
    return BitUtils.fromBytes8( bytes[length-8], bytes[length-7], bytes[length-6], bytes[length-5], 
        bytes[length-4], bytes[length-3], bytes[length-2], bytes[length-1] );   
  }
  
  public int getLeadingUnsignedShort( ) 
  { 
    // Masking yields 0..65535 from the first two bytes.
    return 0xFFFF & BitUtils.fromBytes2( bytes[0], bytes[1] );
  }
  
  public String toBitString( int noOfBits )
  {
    int bitCount = 0;
    int bitPos;
    byte b;
    String s = "";
    for (int n=0; n<length; n++) 
    {
      b = bytes[n];
      for (bitPos=0; bitPos<8; bitPos++) 
      {
        s += BitUtils.getBit( b, 7-bitPos );
        bitCount++;
        if ( bitCount==noOfBits )
        {
          n = length;
          break;
        }
      }
      // Bytes are separated by "|", with none after the final requested bit.
      if ( bitCount!=noOfBits )
        s += "|";
    }
    return s;
  }
  
  /**
   * Big-endian increment with carry. All 0xFF wraps to all zero.
   */
  public void increment( ) 
  {
    for (int n=length-1; n>=0; n--) 
    {
      if ((this.bytes[n] & 0x000000FF) < 255)
      {
        bytes[n]++;
        break;
      }
      bytes[n] = 0x00;
    }
  }
  
  @Override
  public String toString( )
  {
    String s = "";
    for (int n=0; n<length; n++) 
      s += BitUtils.toBinaryByteString( bytes[n] );
    return s;
  }
  
  public String toSpacedHex( ) 
  { 
    String s = "";
    for (int byteCounter=0; byteCounter<length; byteCounter++) 
    {
      // No zero padding, so 0x05 prints as "5".
      s += Integer.toHexString(bytes[byteCounter]&0x000000FF);
      if ( byteCounter<length-1 )
        s += " ";
    }
    return s;
  }
  
  public String toShortHexString( ) 
  { 
    String s = "";
    // Assumes at least 4 bytes.
    for (int byteCounter=0; byteCounter<4; byteCounter++) 
    {
      s += Integer.toHexString(bytes[byteCounter]&0x000000FF);
      if ( byteCounter<4-1 )
        s += " ";
    }
    return s;
  }
  
  public String toHex( ) 
  { 
    String s = "";
    for (int byteCounter=0; byteCounter<length; byteCounter++) 
    {
      s += Integer.toHexString( bytes[byteCounter]&0x000000FF );
    }
    return s;
  }
  
  public String toStringOfBytes( int len )
  {
    String s = "";
    for (int byteCounter=0; byteCounter<len; byteCounter++) 
    {
      s += BitUtils.toBinaryByteString(bytes[byteCounter]);
    }
    return s;
  }
  

  @Override
  public boolean equals( Object arr ) 
  {
    // Unlike the usual equals contract, null or another type throws instead of returning false.
    if ( arr==null )
      throw new IllegalArgumentException("ByteArray.equals( ): The object provided as an argument is NULL!");
    if ( !(arr instanceof ByteArray))
      throw new IllegalArgumentException("ByteArray.equals( ): The object provided as an argument is not a ByteArray.");
    if ( compareTo( (ByteArray)arr ) == 0)
      return true;
    return false;
  }
  
  @Override
  public int hashCode( ) 
  {
    int hash = 0;
    for(int i=0; i<bytes.length; i++)
      hash = (hash & HASH_HIGH_MASK) ^ (hash<<6) ^ (bytes[i]);
    return hash;
  }
  
  /**
   * Fast retrieval of the first byte value.
   * 
   * @return The unsigned value of the first byte
   */
  public int getFirstByteUnsigned( )
  {
    return 0x00FF & (int)bytes[0];
  }
  
  public int getLeadingThreeBytesValue( ) 
  { 
    // Unsigned 24-bit value of the first three bytes, for example 01 02 03 gives 66051.
    return BitUtils.fromBytes4( (byte)0, bytes[0], bytes[1], bytes[2] );
  }
  
}
