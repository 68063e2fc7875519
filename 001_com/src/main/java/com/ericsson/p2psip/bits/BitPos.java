package com.ericsson.p2psip.bits;

/**
 * Class for representing a position of a bit in an array of bytes. This class is used in functions like 
 * ByteArray.extractBits to identify the position in the byte array.
 */
public class BitPos 
{
  
  /**
   * Bytes run left to right, with byte 0 the most significant. Bit 7 is the leftmost bit of its
   * byte. length is the array length in bytes.
   */
  int bytePos;
  int bitPos;
  int length;
  
  public BitPos( ) 
  {
    // -1 marks an invalid position, see isInvalid.
    bytePos = -1;
    bitPos  = -1;
    length  = 0;
  }
  
  public BitPos( int bytePos, int bitPos, int length ) 
  {
    this.bytePos = bytePos;
    this.bitPos = bitPos;
    this.length = length;
  }
 
  /**
   * Get the position inside the byte (0-7)
   */
  public int getBitPos( ) 
  {
    return bitPos;
  }
  
  /**
   * Get the byte position in the array
   */
  public int getBytePos( ) 
  {
    return bytePos;
  }
  
  /**
   * Obtain the absolute index of the bit as a 1-based index from right to left
   *
   * @return The 1-based index of the bit
   */
  public int getAbsoluteIndex( ) 
  {
    // Counted from the right end. Example: length 2, bytePos 1, bitPos 0 gives 1, and bytePos 0,
    // bitPos 7 gives 16.
    return (8*(length-bytePos-1) + bitPos + 1);
  }
  
  public boolean isInvalid( ) 
  {
    if ( bitPos==-1 || bytePos==-1 )
      return true;
    return false;
  }
  
  /**
   * Set the position values according to a 0-based index from right to left
   *
   * @param index The index of the bit
   */
  public void setAbsoluteIndex( int index ) 
  {
    // The index here is 0-based, unlike getAbsoluteIndex. Example: length 2, index 9 gives bytePos
    // 0, bitPos 1.
    bytePos = length - index/8 - 1;
    bitPos = index - (8*(index/8));
  }
  
  /**
   * Moves one bit to the left, into the next more significant bit. Passing bit 7 of byte 0 throws.
   */
  public void incrementPos( ) 
  {
    bitPos++;
    if ( bitPos>7 )
    {
      bytePos--;
      if ( bytePos<0 )
        throw new ArrayIndexOutOfBoundsException("BitPos.incrementPos( ): bytePos = " + bytePos );
      bitPos = 0;
    }
  }
  
  /**
   * Moves one bit to the right. Passing bit 0 of the last byte throws.
   */
  public void decrementPos( ) 
  {
    bitPos--;
    if ( bitPos<0 )
    {
      bytePos++;
      if ( bytePos>=length )
        throw new ArrayIndexOutOfBoundsException("BitPos.decrementPos( ): bytePos = " + bytePos + ", length= " + length );
      bitPos = 7;
    }
  }
  
  /**
   * 'Move back' the position of the index, i.e. decrement the 1-based index
   */
  public void moveBack( int value ) 
  {
    for (int n=0; n<value; n++)
      decrementPos();
  }
  
  public boolean isFirst( ) 
  {
    if (bytePos==0 && bitPos==7)
      return true;
    return false;
  }
  
  public boolean isLast( ) 
  {
    if (bytePos==length-1 && bitPos==0)
      return true;
    return false;
  }
  
  @Override
  public String toString( ) 
  {
    return "{byte position: " + bytePos + ", bit position: " + bitPos + ", length: " + length + "}";
  }
  
  public BitPos copy( ) 
  {
    return new BitPos(bytePos, bitPos, length);
  }
}
