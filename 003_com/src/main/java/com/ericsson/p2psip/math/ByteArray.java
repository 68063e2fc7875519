package com.ericsson.p2psip.math;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.BitOperations;

public class ByteArray implements MyComparable {

  /**
   * Only the first length bytes take part in comparisons and conversions.
   */
  private byte[] id;
  private int    length;
  
  private static final int SHIFT = 6;
  private static final int SIZE_OF_INT = Integer.SIZE/8;
  /**
   * Keeps the top 6 bits of the running hash, which the 6-bit left shift would otherwise push out.
   */
  private static final int MASK = 0xFC000000;
  
  
  /**
   * Constructor of a ByteArray instance.
   * @param id
   */
  public ByteArray(byte[] id) {
    this(id, id.length);
  }

  public ByteArray(ByteArray another) {
    this(another.getBytes(), another.getLength());
  }

  public ByteArray(byte value, int length) {
    this.id = new byte[length];
    this.length  = length;
    for (int i = 0; i < length; i++) {
      this.id[i] = value;
    }
  }

  /**
   * Constructor used for separating several fixed size ByteArrays from one bytesequence. Length
   * variable containts the size of constructed array and the value of it could be much smaller
   * than the length of value array.
   * @param value
   * @param length
   */
  public ByteArray(byte[] value, int length) {
    if (value == null) {
      throw new IllegalArgumentException("ByteArray.ByteArray( ): ERROR: argument 'id' is NULL!");
    }

    this.id = new byte[length];
    // Copies only the first length bytes; throws if value is shorter than length.
    System.arraycopy(value, 0, this.id, 0, length);
    this.length = length;
  }
  
  /**
   * The constructor converts the argument of type int to four byte value and pads it with zeros up to
   * the length given as argument.
   * @param value
   * @param length
   */
  public ByteArray(int value, int length) {
    this.length = length;
    if (length < SIZE_OF_INT) {
      throw new IllegalArgumentException("ByteArray.<init>: too small length value: " + length);  
    }
    byte[] b = BitOperations.splitIntToBytes(value);
    this.id = new byte[length];
    // The int goes into the last 4 bytes and the leading bytes stay zero, e.g. value 1 with length
    // 6 gives 00 00 00 00 00 01.
    System.arraycopy(b, 0, this.id, length-SIZE_OF_INT, SIZE_OF_INT); 
  
  }

  /**
   * The constructor converts the argument of type long to eight byte value and pads it with zeros up to
   * the length given as argument.
   * @param value
   * @param length
   */
  public ByteArray(long value, int length) {
    this.length = length;
    if (length < Long.SIZE/8 ) {
      throw new IllegalArgumentException("ByteArray.<init>: too small length value: " + length);  
    }
    byte[] b = BitOperations.splitLongToBytes(value);
    this.id = new byte[length];
    // Same as the int case with 8 bytes right-aligned.
    System.arraycopy(b, 0, this.id, length - Long.SIZE/8, Long.SIZE/8);  
  
  }


  /**
   * Method returns the current length of the byte array this ByteArray object contains.
   */
  public int getLength() { return this.length; }
  

  public byte[] getBytes() {
    // Returns the internal array, not a copy; changes to it change this object.
    return this.id;
  }

  public void setBytes(byte[] id) {
    this.id = id;
  }


  /**
   * Method compares a subsequence of this array with subsequence of given length of the other array. Subsequences are compared starting 
   * from the given bitpositions. Returns 0 if comparison of both subsequences is the same
   * up to ssLen length. Returns 1 if this array has larger bit value in some position than
   * the compared array. Returns -1 if this array has smaller bit value in some position than
   * the compared array.
   *@param pOthersPos, position to start comparing from in other array, this instance is not altered
   * @param myPos, position to start comparing subsequence from in this array
   * @param ssLen, length of subsequence compared
   */
  public int compareSubSequence(BitPos pOthersPos, BitPos myPos, int ssLen,
                                ByteArray other) {
    P2pSipLogger.getInstance("ByteArray");
    // Works on a copy so the caller's position is left unchanged.
    BitPos othersPos = pOthersPos.copy();
    int myBit;
    int othersBit;
    int startBit = myPos.getBit();
    int bitCount = 0;
    for (int i = myPos.getByte(); i < this.getLength(); i++) {
        for (int k = startBit; k >= 0; k--) {
            myBit = BitOperations.getBitInByte(this.id[i], k);
            othersBit = BitOperations.getBitInByte(other.getBytes()[othersPos.getByte()],
                     othersPos.getBit());
                          
                    if (myBit < othersBit) { return -1; }  
                    else if (myBit > othersBit) { return 1; }
                    bitCount++;
                    // Setting i and k past their ends leaves both loops once ssLen bits have
                    // matched.
                    if (bitCount == ssLen) { i = this.getLength(); k = -1; }
                    else {
                      othersPos.decrementPos();
                    }
              } 
          // Only the first byte starts at myPos's bit; every later byte starts at bit 7.
          startBit = 7;
        
      }
    return 0;
      
  }
  

  /**
   * Method returns the subsequence of this byte array as long as it fits in the remaining bits of this byte array. 
   * Position starting from which the subsequence is taken is given as a parameter.
   * @param start
   * @param ssLen
   */
  public ByteArray getSubsequence(BitPos start, int ssLen) {
   
    byte[] result = new byte[this.length];
    boolean keepGoing = true;
    BitPos myPos = start.copy();
    // Moves start ssLen-1 bits to the right, to the low end of the subsequence, and copies from
    // there leftwards.
    myPos.decrementPos(ssLen-1);
    // The result is written into the rightmost bits of an array of the same length, so it reads as
    // a right-aligned number.
    BitPos othersPos = new BitPos(this.length-1, 0, this.length);
    int count = 0;
    while (keepGoing) {
       int bit = BitOperations.getBitInByte(this.id[myPos.getByte()], myPos.getBit());
       result[othersPos.getByte()] = BitOperations.setBitInByte(result[othersPos.getByte()], othersPos.getBit(), bit);
       count++;
       if (count >= ssLen) {
         keepGoing = false;
       } else {
         othersPos.incrementPos();
         myPos.incrementPos();
       }
    }
    
    return new ByteArray(result);
  }

  /**
   * Method returns BitPos containing the position of first non-zero bit in this array. If the array does not contain
   * a non-zero bit, then a BitPos with byte and bit positions -1 is returned.
   */
  public BitPos getFirstNonZeroBit() {
    int bit;
    for (int i = 0; i < this.length; i++) {
      for (int k = 7; k >= 0; k-- ) {
        bit = BitOperations.getBitInByte(this.id[i], k);
        if (bit == 1) {
          return new BitPos(i, k, this.length);
        }
      }
    }
    // An all-zero array returns an empty BitPos.
    return new BitPos(-1,-1, this.length);
  }
  
  
  /**
	* Compares this object with the specified object for order. Returns a
	* negative integer, zero, or a positive integer as this object is less than,
	* equal to, or greater than the specified object.
	*/
  @Override
  public int compareTo(MyComparable another) {

	 // Assumes the other array is a ByteArray at least this.length bytes long.
	 ByteArray pid = (ByteArray)another;
	 short myByte = 0;
	 short othersByte = 0;
	 short mask = 0x00FF;
	 for(int i=0; i<this.length; i++ ) {
        myByte = this.id[i];
        // Masking with 0xFF compares bytes as unsigned; without it 0x80 would sort below 0x7F.
        myByte = (short)(myByte & mask);
        
		    othersByte = pid.id[i];
		    othersByte = (short)(othersByte & mask);

        if (myByte > othersByte) return 1;
	      else if (myByte < othersByte) return -1;        
	 }
	 return 0;
  }





  /**
   * Returns the length of the prefix that is common to the two Peer-ID:s.
   * @param pid
   */
  public int lengthOfCommonPrefix(ByteArray pid) {
    P2pSipLogger logger = P2pSipLogger.getInstance();
    int myByte = 0;
    int othersByte = 0;
    int mask = 0x000000FF;
    int lengthOfCommonPrefix = 0;

    for (int i = 0; i < this.length; i++) {
      myByte = this.id[i];
      myByte = myByte & mask;
      othersByte = pid.id[i];
      othersByte = othersByte & mask;
      int xor = myByte ^ othersByte;
      if (xor != 0) {
 
        for (int j = 7; j >= 0; j--) {
          int bit = BitOperations.getBitInInt(xor, j);
          if (bit == 1) {
            // Adds the number of equal high bits in the first differing byte, e.g. xor 0x10 has
            // its top set bit at j=4, which adds 3.
            lengthOfCommonPrefix += 7 - j;
            if (logger.checkLevel() >= 6) {
              logger.log("ByteArray.lengthOfCommonPrefix( ): lengthOfCommonPrefix is "
                       + lengthOfCommonPrefix, 6);
              logger.log("ByteArray.lengthOfCommonPrefix( ): The Peer-IDs:\n" +
                         "(1) " + this.toString() + "\n" + 
                         "(2) " + pid.toString(), 6);
            }
           return lengthOfCommonPrefix;
          }
        }
      } else lengthOfCommonPrefix += 8;
    }
    
    return lengthOfCommonPrefix;

  }

  public void shiftToLeftByOne2() {
    
    for (int i = 0; i < this.id.length; i++) {
      byte bit;
      this.id[i] = (byte)(this.id[i] << 1);
      if (i < this.length-1) {
        // Carries the top bit of the next byte into bit 0; the last byte gets 0.
        bit = (byte)BitOperations.getBitInByte(this.id[i + 1], 7);
      } else bit = 0;
      if (bit != 0) {
        this.id[i] = BitOperations.setBitInByte(this.id[i], 0, bit);
       }
    }
  }


   public void shiftToLeftByOne3() {
    
    for (int i = 0; i < this.id.length; i++) {
      byte result;
      this.id[i] = (byte)(this.id[i] << 1);
      // Does the same shift as shiftToLeftByOne2, testing the carry with a mask instead.
      byte mask = (byte)0x80;
     
      if (i < this.length-1) {
        result = (byte) (this.id[i + 1] & mask);
      } else result = 0;
       if (result != 0) {
         this.id[i] = (byte) (this.id[i] + 0x01);
       }
    }
  }

  /**
   * Method gets the bit from this byte array in given position.
   */
  public int getBit(BitPos pos) {
    return BitOperations.getBitInByte(this.id[pos.getByte()], pos.getBit());
  }

  /**
   * Method sets the bit to given value to given position in byte array.
   */
  public void setBit(BitPos pos, int value) {
    this.id[pos.getByte()] = BitOperations.setBitInByte(this.id[pos.getByte()], pos.getBit(),  value);
  }



  /**
   * This method returns the bit from the Peer-ID that has the same position as
   * in peer-ID of the peer that invokes the method. The note is that the bit
   * positions start counting from left to right, from most significant bit to
   * less significant.
   * 
   * @param position
   */
  public int getBitOfId(int position) {


    int byteToCompare = position / 8;
    // Positions count from the most significant bit, so position 0 is bit 7 of byte 0.
    int bitToCompare = 7 - (position % 8);
    return BitOperations.getBitInByte(this.id[byteToCompare], bitToCompare);

  }

  /**
   * Method checks if the byteArray contains all zeroes only, and if it does, return
   * true, else returns false.
   */
  public boolean isZero() {
    for (int i = 0; i < this.length; i++) {
      if (this.id[i] != 0) return false;
    }
    return true;
  }
  
  public int getValueAsInt() throws NumberFormatException {
    BitPos fnzb = this.getFirstNonZeroBit();
    // Throws if any set bit lies before the last 4 bytes; arrays shorter than 4 bytes fail on
    // indexing.
    if (!fnzb.isEmpty() && fnzb.getByte() < this.length - 4) {
      throw new NumberFormatException("ByteArray.getValueAsInt(): The value of the Peer-ID is too large!");
    }
    // A set top bit in the last 4 bytes gives a negative int.
    return BitOperations.mergeBytesToInt(this.id[this.length - 4], this.id[this.length - 3], 
                                         this.id[this.length - 2], this.id[this.length - 1]);
  }



  public long getValueAsLong() throws NumberFormatException {
    BitPos fnzb = this.getFirstNonZeroBit();
    // Same check as getValueAsInt, over the last 8 bytes.
    if (!fnzb.isEmpty() && fnzb.getByte() < this.length - 8) {
      throw new NumberFormatException("ByteArray.getValueAsLong(): The value of the Peer-ID is too large!");
    }
    return BitOperations.mergeBytesToLong(this.id[this.length - 8], this.id[this.length - 7], 
                                         this.id[this.length - 6], this.id[this.length - 5],
                                         this.id[this.length - 4], this.id[this.length - 3], 
                                         this.id[this.length - 2], this.id[this.length - 1]);
  }

  public int getFirstTwoBytes() {
    short value = BitOperations.mergeBytesToShort(this.id[0], this.id[1]);
    int mask = 0x0000FFFF;
    // The mask removes sign extension, so the result is 0 to 65535.
    return mask & value;
  }

  public String getBitsOfIdAsString(int bits) {
    int bitCount = 0;
    String result = "";
    byte b;
    for (int i = 0; i < this.length; i++) {
      b = this.id[i];
      for (int z = 0; z < 8; z++) {
        result += BitOperations.getBitInByte(b, 7-z);
        bitCount++;
        // Setting i to length also ends the outer loop after exactly bits digits.
        if (bitCount == bits) {
          i = this.length;
          break;
        }
      }
      if (bitCount != bits) {
        // A bar separates whole bytes; none is added after the last digit.
        result += "|";
      }
    }
    return result;
  }

  /**
   * Method increments the bit array (value of the byte array) by one, starting from the least significant byte.
   */
  public void incrementByOne() {
    int mask = 0x000000FF;
    int myByte;
    for (int i = this.length-1; i >= 0; i--) {
        myByte = this.id[i];
        myByte = (myByte & mask);
        // Propagates the carry from the right; an all-0xFF array wraps round to all zeros.
        if (myByte < 0xFF) { 
          this.id[i]++;
          break;
        }
        else { 
          this.id[i] = (byte)0x0;
        }
     }
  }
    /**
     * This method returns the PEER-ID as String in binary.
     */
    @Override
    public String toString() {

        String idStr = "";
        for (int i = 0; i < this.length; i++) {
            idStr += BitOperations.byteToString(this.id[i]);
        }
        return idStr;
    }
    
	/**
	* This method returns the PEER-ID as String in hex.
	*/
	public String toHexString() {

        String result = "";
        for (int i = 0; i < this.length; i++) {
        	// Digits are not zero padded, so 0x05 prints as "5" and the output can be ambiguous.
        	result += Integer.toHexString(this.id[i]&0xFF);
        	if (i<this.length-1) {
        		result +=" ";
        	}	
        }
       return result;
    }
   
	public String toShortHexString() {

        String result = "";
        // Always reads 4 bytes, so shorter arrays throw.
        int length=4;
        for (int i = 0; i < length; i++) {
        	result += Integer.toHexString(this.id[i]&0xFF);
        	if (i<length-1) {
        		result +=" ";
        	}	
        }
       return result;
    }
	
    public String toHexStringWithoutSpaces() {

        String result = "";
        for (int i = 0; i < this.length; i++) {
        	result += Integer.toHexString(this.id[i]&0xFF);
        }
       return result;
    }
    /**
     * This method returns the PEER-ID as String in binary.
     */
    public String toString(int bytesToInclude) {

        String idStr = "";
        for (int i = 0; i < bytesToInclude; i++) {
            idStr += BitOperations.byteToString(this.id[i]);
        }
        return idStr;
    }


    /**
     * Returns true if the byte values of the ByteArray provided as argument
     * are equal to those of this instance.
     * @param another
     */
    @Override
    public boolean equals(Object another) {
      // Throws on null or on another type instead of returning false, as Object.equals would.
      if (another == null) throw new IllegalArgumentException("ByteArray.equals( ): The object provided as an "
                                                              + "argument is NULL!");
      if (!(another instanceof ByteArray)) throw new IllegalArgumentException("ByteArray.equals( ): The object provided as an "
                                                                              + "argument is not a ByteArray.");
    
      ByteArray ba = (ByteArray)another;
      // Only the first length bytes are compared, while hashCode reads the whole array.
      if (this.compareTo(ba) == 0) return true;
      return false;
    }
    

    @Override
    public int hashCode() {
       int result = 0;
       for (int i = 0; i < id.length; i++) {
         // Sign extension of id[i] affects the hash; arrays equal by value still hash the same.
         result = (result & MASK) ^ ((result << SHIFT)) ^ id[i];
       }

       return result;
    }

    public int getFirstByteAsInt() {
      int mask = 0x000000FF;
      return mask&this.id[0];
    }
    public int getThreeFirstBytesAsInt() {
      // A zero high byte keeps the result between 0 and 16777215.
      return BitOperations.mergeBytesToInt((byte)0, this.id[0], this.id[1], this.id[2]);
    }
}
