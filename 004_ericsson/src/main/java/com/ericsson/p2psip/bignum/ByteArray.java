package com.ericsson.p2psip.bignum;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.math.BitPos;
import com.ericsson.p2psip.math.MyComparable;
import com.ericsson.p2psip.util.BitOperations;

/**
 * An arbitrary length array of bytes.
 * 
 * Used for storing Peer IDs.
 * 
 */

public class ByteArray implements MyComparable {

  /**
   * Big-endian storage: index 0 is the most significant byte and offset 7 within a byte is its
   * most significant bit.
   */
  private byte[] bytes;

  /**
   * Logical length; every loop except shiftLeft, shiftLeftWithCarry and hashCode stops here rather
   * than at bytes.length, so the two must stay equal after setBytes.
   */
  private int L_length;

  /** Log level at which the common prefix computation is traced. */
  private static final int DEBUG_LEVEL = 6;

  private static final int BYTES_PER_INT = 4;

  /** Mask of the bits kept from the previous value in hashCode( ). */
  private static final int HASH_MASK = 0xfc000000;

  /**
   * Constructor with a byte array argument.
   * 
   * Constructs the bignum out of a byte array.
   * 
   * @param id
   *          a byte array with an id.
   */
  public ByteArray(byte[] id) {
    // Throws NullPointerException rather than IllegalArgumentException when id is null, because
    // id.length is read before the null check.
    this(id, id.length);
  }

  /**
   * Copy-Constructor.
   * 
   * @param id
   *          a bignum id
   */
  public ByteArray(ByteArray id) {
    // The two-argument constructor copies the bytes, so the new object does not share storage with
    // the source.
    this(id.getBytes(), id.getLength());
  }

  /**
   * Construct a fixed-length bignum byte array with all bytes set to one given value.
   * 
   * @param aByte
   *          the value to set each byte in the array to.
   * @param length
   *          the length of the bignum.
   */
  public ByteArray(byte aByte, int length) {

    // Allocate memory for internal storage:
    // -------------------------------------
    bytes = new byte[length];
    L_length = length;

    // Set all bytes in the array to one and the same value:
    // -----------------------------------------------------
    for (int i = 0; i < length; i++) {
      bytes[i] = aByte;
    }

  }

  /**
   * Constructs the number out of a byte array, while providing the length.
   * 
   * @param id
   *          the byte array
   * @param length
   *          the length of the byte array.
   * @throws IllegalArgumentException
   *           when the byte array is null
   */
  public ByteArray(byte[] id, int length) {
    // The array is copied, so later changes to the caller's array do not reach this number; a
    // length longer than id makes arraycopy throw.
    if (id == null) {
      throw new IllegalArgumentException("ByteArray.ByteArray( ): ERROR: argument 'id' is NULL!");
    } else {
      bytes = new byte[length];
      System.arraycopy(id, 0, bytes, 0, length);
      L_length = length;
    }
  }

  /**
   * Constructs a byte array out of an int id
   * 
   * The int id is stored in the last 4 bytes. If the given length is less than 4, an
   * IllegalArgumentException is thrown.
   * 
   * @param id
   *          an int id, usually a test-id.
   * @param length
   *          the length of the uid, this will be the length of the returned Peer-ID
   */
  public ByteArray(int id, int length) {

    // The length is stored before the range check, but the check throws, so no object is ever left
    // with a short array.
    L_length = length;

    if (length < 4) {
      throw new IllegalArgumentException("ByteArray.<init>: too small length value: " + length);
    } else {

      byte b[] = BitOperations.splitIntToBytes(id);
      bytes = new byte[length];
      // Right-aligned: with length 6 and id 0x01020304 the bytes are 00 00 01 02 03 04, so the int
      // reads back unchanged through getValueAsInt.
      System.arraycopy(b, 0, bytes, length - 4, 4);
    }
  } // ByteArray( int id,... )

  /**
   * Constructs a byte array out of a long id
   * 
   * The long id is stored in the last 8 bytes. If the given length is less than 8, an
   * IllegalArgumentException is thrown.
   * 
   * @param id
   *          the long id
   * @param length
   *          the length of the uid, this will be the length of the returned Peer-ID
   */
  public ByteArray(long id, int length) {

    L_length = length;

    if (length < 8) {
      throw new IllegalArgumentException("ByteArray.<init>: too small length value: " + length);
    } else {

      byte b[] = BitOperations.splitLongToBytes(id);
      bytes = new byte[length];
      // Right-aligned in the last 8 bytes; any leading bytes stay zero.
      System.arraycopy(b, 0, bytes, length - 8, 8);
    }

  } // ByteArray( long id,... )

  public int getLength() {
    return L_length;
  }

  public byte[] getBytes() {
    // Returns the internal array itself, so callers that write to it change this number.
    return bytes;
  }

  /**
   * Replaces the storage without updating L_length; the new array must have at least L_length
   * bytes.
   */
  public void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }

  /**
   * Starting at a given bit-position in a given ByteArray, and proceeding to the right, compare a
   * sequence of a given number of bits with the bits of the current number, starting at a given
   * bit-position in the current number.
   * 
   * @param pos1
   *          the position in the 2nd ByteArray to start the comparison (it then goes to the
   *          right).
   * @param pos2
   *          the position in this ByteArray to start the comparison (it then goes to the right).
   * @param numBits
   *          the number of bits from each bignum to be compared.
   * @param second
   *          the 2nd bignum to compare with.
   * 
   * @return -1: if the leading-part from the current bignum is < the bits from the 2nd bignum.<br>
   *         0: if the leading-part from the current bignum is == the bits from the 2nd bignum.<br>
   *         +1: if the leading-part from the current bignum is > the bits from the 2nd bignum.
   */
  public int compareSubsequence(BitPos pos1, BitPos pos2, int numBits,
          ByteArray second) {

    P2pSipLogger.getInstance("ByteArray");

    // pos1 is moved as bits are consumed, so a copy keeps the caller's position unchanged.
    BitPos pos1i = pos1.copy(); // 'Cause pos1 otherwise gets changed !!!
    int usedBits = 0;

    int startBitOffset = pos2.getBit();

    // Compare the bits:
    // -----------------

    for (int byteNo = pos2.getByte(); byteNo < this.getLength(); byteNo++) {

      // Only the first byte starts at pos2's offset; every later byte starts at bit 7, which is
      // reset below.
      for (int bitOffset = startBitOffset; bitOffset >= 0; bitOffset--) {

        int thisBit = BitOperations.getBitInByte(this.bytes[byteNo], bitOffset);
        // The second number is read at pos1i, which advances in step with this number's bit; it
        // must not run off the end before numBits are compared.
        int argBit = BitOperations.getBitInByte(second.getBytes()[pos1i.getByte()], pos1i.getBit());

        // The 2ndNum is greater
        // ---------------------
        if (thisBit < argBit)
          return -1;

        // "this" number is greater
        // ------------------------
        else if (thisBit > argBit)
          return 1;

        // The compared bits are equal, so go on comparing:
        else {
          usedBits++;

          // All bits were compared --> we are done!
          // ---------------------------------------
          if (usedBits == numBits) {
            // Forces the outer loop to end, since the break only leaves the inner loop.
            byteNo = this.getLength(); // to stop the outer loop.
            break;
          }

          else {
            pos1i.decrementPos(); // Because we have more bits to compare with !
          }

        }

      } // for all offsets inside the byte

      startBitOffset = 7; // Start at the highest offset of the next byte
    } // for all bytes in the UID

    // Also returned when this number runs out of bits before numBits were compared, so a short
    // tail counts as equal.
    return 0;
  } // compareSubsequence( )

  /**
   * Take a subsequence of a given number of bits from the leading (=most significant) part of the
   * current number.
   * 
   * The resulting number is returned as a newly allocated ByteArray of the same length as this one,
   * where the n rightmost bits are set equal to the ones of this bignum while the rest of the bits
   * all are 0.
   * 
   * @param pos
   *          the position in the ByteArray where the subsequence starts.
   * @param numBits
   *          the number of bits that the subsequence should have.
   * 
   * @return a new ByteArray with L_length bytes length where all bits are 0, except those the
   *         numBits from-the-left bits that are equal (bit-by-bit) with this ByteArray's leading
   *         bits.
   */
  public ByteArray takeLeadingBits(BitPos pos, int numBits) {

    byte[] newByteAry = new byte[L_length]; // The result.

    // Start at the last bit of the subsequence in this ByteArray:
    // -----------------------------------------------------------
    BitPos posThis = pos.copy();
    // Starts at the last bit of the subsequence and copies it leftwards, so the copied bits end up
    // right-aligned in the result.
    posThis.decrementPos(numBits - 1); // remember we move to the left!

    // Start at the rightmost bit in the result:
    // -----------------------------------------
    boolean more = true;
    int usedBits = 0;
    // Offset 0 of the last byte is the least significant bit of the result.
    BitPos posResult = new BitPos(L_length - 1, 0, L_length);
    int angb;

    // Now fill up the bits of the result, one by one:
    // -----------------------------------------------
    while (more == true) {

      // numBits must be at least 1; the first bit is copied before usedBits is tested, so a count
      // of 0 still copies one bit.
      angb = BitOperations.getBitInByte(bytes[posThis.getByte()], posThis.getBit());

      newByteAry[posResult.getByte()] = BitOperations.setBitInByte(newByteAry[posResult.getByte()],
              posResult.getBit(), angb);

      // Move one bit to the left both in this ByteArray and in the result:
      // ------------------------------------------------------------------
      usedBits++;
      if (usedBits >= numBits) {
        more = false;
      } else {
        posResult.incrementPos();
        posThis.incrementPos();
      }

    } // while

    // newByteAry is the result...
    // ---------------------------
    return new ByteArray(newByteAry);

  } // takeLeadingBits( )

  /**
   * Find the most significant bit position that is set in this ByteArray.
   * 
   * @return an object holding the position of the most significant bit that is set (=1) in this
   *         ByteArray, if such exists, otherwise the returned object holds the position -1.
   */
  public BitPos findMostSignificantBit() {

    // Scans from the most significant byte down, so the first set bit found is the highest one.
    for (int i = 0; i < L_length; i++) {
      for (int j = 7; j >= 0; j--) {
        if (BitOperations.getBitInByte(bytes[i], j) == 1) {
          return new BitPos(i, j, L_length);
        }
      }
    } // for all bytes in the ByteArray.

    // -1 signifies that the bignum is 0
    return new BitPos(-1, -1, L_length);

  } // findMostSignificantBit( )

  /**
   * Compare this number with a second number 'num' (argument to the method) of the same length
   * (assumes that bignums cannot be of different length!).
   * 
   * @param second
   *          the number to compare with
   * 
   * @return <li>-1 --> this number < the argument 'num'</li>
   *         <li>0 --> this number == the argument 'num'</li>
   *         <li>+1 --> this number > the argument 'num'</li>
   */
  @Override
  public int compareTo(MyComparable second) {

    int i = 0;
    short int1 = 0;
    short b1;
    short int2 = 0;
    short b2;
    // Masking with 255 reads each byte as unsigned; without it 0x80 would sort below 0x7f.
    int maxUnsignedByte = (int) (Math.pow(2, 8)) - 1; // 255

    // Only another ByteArray of at least this length is accepted; any other MyComparable throws
    // ClassCastException.
    ByteArray argByteAry = (ByteArray) second;

    // Compares byte by byte from the most significant end, so the first unequal byte decides the
    // result.
    for (i = 0; i < L_length; i++) {
      b1 = bytes[i];
      int1 = (short) (b1 & maxUnsignedByte);
      b2 = argByteAry.bytes[i];
      int2 = (short) (b2 & maxUnsignedByte);

      if (int1 > int2) {
        return 1;
      } else if (int1 < int2) {
        return -1;
      }
    } // for i

    return 0;
  } // compareTo( )

  /**
   * Compare this bignum with a second bignum ('num') and return the length of the common prefix
   * (one of the relevant properties of a set of bignumers).
   * 
   * @param num
   *          the bignum to compare with
   * @return the length of the common prefix of this number and the argument (as an integer).
   */
  public int commonPrefixLength(ByteArray num) {

    P2pSipLogger logger = P2pSipLogger.getInstance();

    int maxUnsignedByte = 255;

    int int1 = 0;
    int int2 = 0;
    int result = 0;
    short b1;
    short b2;

    for (int i = 0; i < L_length; i++) {

      // The and'ing here is to get rid of the ALWAYS 0xFF in front ( all
      // bits set) of the byte-value
      // due to Java sign-extension:
      // --------------------------------------------------------
      b1 = bytes[i];
      int1 = b1 & maxUnsignedByte;
      b2 = num.bytes[i];
      int2 = b2 & maxUnsignedByte;

      // The XOR has a 1 wherever the two bytes differ, so its highest set bit marks the first
      // difference.
      int xorResultBits = int1 ^ int2;

      // The bytes differ: find the first differing bit
      // ---------------------------------------------------------------------------------
      if (xorResultBits != 0) {

        for (int bit = 7; bit >= 0; bit--) {
          if (BitOperations.getBitInInt(xorResultBits, bit) == 1) {
            // 7 - bit counts the equal leading bits within this byte; for 0b10110000 against
            // 0b10100000 the XOR is 0b00010000, bit 4, giving 3.
            result = result + (7 - bit);
            break;
          }
        }

        if (logger.checkLevel() >= DEBUG_LEVEL) {
          logger.log("ByteArray.lengthOfCommonPrefix( ): lengthOfCommonPrefix is " + result, 6);
          logger.log("ByteArray.lengthOfCommonPrefix( ): The Peer-IDs:\n" + "(1) " + this.toString()
                  + "\n" + "(2) " + num.toString(), 6);
        }
        return result;
      } else {
        // A fully equal byte adds all 8 bits; equal numbers give 8 * L_length.
        result = result + 8;
      }

    }// for (i ...)

    return result;

  } // commonPrefixLength( )

  /**
   * Do a bitwise inplace left-shift of the bignum.
   * 
   * The most significant bit (=0) is dropped.<br>
   * The least significant bit (=L_length - 1) is set to zero.
   */
  public void shiftLeft() {

    int nextBit; // The bit, represented as an int value, to concatenate with the
    // shifted byte
    for (int i = 0; i < bytes.length; i++) {

      // The shift drops bit 7 of the byte; bit 0 is then filled from the next byte before that
      // byte is shifted itself.
      bytes[i] = (byte) (bytes[i] << 1);

      // The least significant byte gets no bit from a following byte
      // -------------------------------------------------------------------------------------------------
      if (i < L_length - 1)
        nextBit = BitOperations.getBitInByte(bytes[i + 1], 7);
      else
        nextBit = 0;

      if (nextBit != 0)
        bytes[i] = BitOperations.setBitInByte(bytes[i], 0, nextBit);

    } // for i

  } // shiftLeft( )

  /**
   * Do a bitwise inplace left-shift of the bignum.
   * 
   * The most significant bit (=0) is dropped; the top bit of each following byte is carried into
   * the lowest bit of the byte before it, by adding 1.<br>
   * The least significant bit (=L_length - 1) is set to zero.
   */
  public void shiftLeftWithCarry() {

    byte nextBit;
    for (int i = 0; i < bytes.length; i++) {

      bytes[i] = (byte) (bytes[i] << 1);

      // The least significant byte gets no bit from a following byte
      // -------------------------------------------------------------------------------------------------
      nextBit = 0;
      int maskMSBit = 0x80;
      if (i < L_length - 1)
        nextBit = (byte) (bytes[i + 1] & (byte) maskMSBit); // 0x80 = 0b10000000

      if (nextBit != 0)
        bytes[i] = (byte) (bytes[i] + 1);

    } // for i

  } // shiftLeftWithCarry( )

  /**
   * Get the value of the bit at the given position.
   * 
   * @param pos
   *          the position of the bit to get inside the bignum.
   * @return the value of the bit at position 'pos' as an 'int' value (either 0 or 1).
   */
  public int getBit(BitPos pos) {
    return BitOperations.getBitInByte(bytes[pos.getByte()], pos.getBit());
  }

  /**
   * Set the bit of a given value at a given position in the bignum.
   * 
   * @param pos
   *          the position of the bit to set inside the bignum.
   * @param newValue
   *          is either 0 or 1.
   */
  public void setBit(BitPos pos, int newValue) {
    bytes[pos.getByte()] = BitOperations.setBitInByte(bytes[pos.getByte()], pos.getBit(), newValue);
  }

  /**
   * Get the value of the bit at the given index inside the bignum.
   * 
   * @param index
   *          the index of the bit.
   * @return the value of the bit at 'index' as an 'int' value (either 0 or 1).
   */
  public int getBitAt(int index) {
    int byteNum = index / 8;
    // Bit index 0 is the most significant bit of byte 0, so index 9 reads byte 1, offset 6.
    int bitPos = 7 - index % 8;
    return BitOperations.getBitInByte(bytes[byteNum], bitPos);
  }

  /**
   * Check whether the number is zero, i.e. if all bits are set to zero.
   * 
   * @return TRUE if the number is zero<br>
   *         FALSE if 1 or more bits are set.
   */
  public boolean isZero() {
    for (int i = 0; i < L_length; i++) {

      if (bytes[i] != 0) {
        return false;
      }
    }

    // If we get here, all bits where 0 ==> the bignum is 0
    // -----------------------------------------------------------------
    return true;
  }

  /**
   * Get the int value, if it is fit into the range of an integer value.
   * 
   * @return the int value of the number, if the value of the bignum fits in 4 bytes.
   * @exception NumberFormatException
   *              if the value of the bignum is > 4 bytes.
   */
  public int getValueAsInt() throws NumberFormatException {

    // Check that the value of the Peer ID is 4 bytes or less
    // ------------------------------------------------------
    BitPos msb = findMostSignificantBit();
    // A zero value gives byte -1, which is let through, and L_length must be at least 4; 0x80 in
    // the top kept byte comes back as a negative int.
    if (msb.getByte() >= 0 && msb.getByte() < (L_length - 4))
      throw new NumberFormatException(
              "ByteArray.getValueAsInt(): The value of the Peer-ID is too large!");

    return BitOperations.mergeBytesToInt(bytes[L_length - 4], bytes[L_length - 3],
            bytes[L_length - 2], bytes[L_length - 1]);

  } // getValueAsInt( )

  /**
   * Get the long value, if it is fit into the range of a long value.
   * 
   * @return the long value of the number, if the value of the bignum fits in 8 bytes.
   * @exception NumberFormatException
   *              if the value of the bignum is > 8 bytes.
   */
  public long getValueAsLong() throws NumberFormatException {

    // Check that the value of the Peer ID is 8 bytes or less
    // ------------------------------------------------------
    BitPos msb = findMostSignificantBit();
    // Same check for 8 bytes; a top kept byte of 0x80 or more gives a negative long.
    if (msb.getByte() >= 0 && msb.getByte() < (L_length - 8))
      throw new NumberFormatException(
              "ByteArray.getValueAsLong(): The value of the Peer-ID is too large!");

    return BitOperations.mergeBytesToLong(bytes[L_length - 8], bytes[L_length - 7],
            bytes[L_length - 6], bytes[L_length - 5], bytes[L_length - 4], bytes[L_length - 3],
            bytes[L_length - 2], bytes[L_length - 1]);

  } // getValueAsLong( )

  public int getLeadingShort() {
    int result = BitOperations.mergeBytesToShort(bytes[0], bytes[1]);
    // Keeps only the low 16 bits, so the first two bytes read as an unsigned value from 0 to
    // 65535.
    return result & 0x0000FFFF;
  }

  /**
   * Return the first 'numBits' bits of the bignum as a bit-string (with bits separated by '|' for
   * each byte).
   * 
   * @param numBits
   *          the number of bits to return (from-the-left).
   * @return the first 'numBits' bits of the bignum as a bit-string (with bits separated by '|' for
   *         each byte).
   */
  public String toBitString(int numBits) {

    String result = "";
    int usedBits = 0;

    for (int i = 0; i < L_length; i++) {

      byte thisByte = bytes[i];

      for (int bitPos = 0; bitPos < 8; bitPos++) {

        // Get the bit into the result:
        // ----------------------------
        int b = BitOperations.getBitInByte(thisByte, 7 - bitPos);
        result += b;
        usedBits++;

        // Setting i ends the byte loop too, so no separator follows the last bit.
        if (usedBits == numBits) {
          i = L_length;
          break;
        }

      } // for bitPos (bits within byte)
      // The separator goes between bytes, and is also added after the last byte when numBits
      // exceeds the total bit count.
      if (usedBits != numBits)
        result += "|";

    } // for (bytes)

    return result;

  } // toBitString( )

  /**
   * Add 1 to the number such that the resulting number is 1 larger than the previous value.
   */
  public void increment() {

    int maxUnsignedByte = (int) (Math.pow(2, 8)) - 1;

    for (int i = L_length - 1; i >= 0; i--) {
      // A byte below 255 takes the increment and stops the carry; 255 wraps to 0 and carries left.
      // All 0xff wraps to zero without an error.
      if ((bytes[i] & maxUnsignedByte) < maxUnsignedByte) {
        bytes[i]++;
        break;
      } else
        bytes[i] = 0;
    }

  } // increment( )

  /**
   * Return a string of bits.
   * 
   * @return the bignum in bit-format WITHOUT any separator character between bytes.
   */
  @Override
  public String toString() {

    String result = "";

    for (int i = 0; i < L_length; i++) {
      result += BitOperations.byteToString(bytes[i]);
    }

    return result;

  } // toString( )

  /**
   * Return a string of the hexadecimal representation of the bignum, with the bytes separated by
   * spaces.
   * 
   * @return the bignum in hex-string format.
   */
  public String toSpacedHexString() {
    String result = "";
    for (int i = 0; i < L_length; i++) {
      // Leading zeros are not padded, so 0x0a prints as "a".
      result += Integer.toHexString(0xFF & bytes[i]);
      if (i < L_length - 1) {
        result += " ";
      }
    }
    return result;
  }

  public String toShortHexString() {
    String result = "";
    // Always reads the first 4 bytes, whatever L_length is.
    int toLength = 4;

    for (int i = 0; i < toLength; i++) {
      result += Integer.toHexString(0xFF & bytes[i]);
      if (i < toLength - 1) {
        result += " ";
      }
    }
    return result;
  }

  /**
   * Return a string of the hexadecimal representation of the bignum.
   * 
   * @return the bignum in hex-string format.
   */
  public String toHexString() {

    String result = "";

    for (int i = 0; i < L_length; i++) {
      // No padding and no separator, so different numbers can print the same, e.g. 01 23 and 12 03
      // both give "123".
      result += Integer.toHexString(0xFF & bytes[i]);
    }

    return result;

  } // toHexString( )

  /**
   * Return a string describing the first 'length' bytes of the bignum, starting from the
   * left/most significant byte.
   * 
   * @param length
   *          the number of bytes to print (from left to right).
   * @return a bits string description of the leading part of the bignum (according to the specified
   *         length argument).
   */
  public String toPrefixString(int length) {

    String result = "";

    for (int i = 0; i < length; i++) {
      result += BitOperations.byteToString(bytes[i]);
    }

    return result;

  } // toPrefixString( )

  /**
   * Check whether one bignum is the same as another bignum.
   * 
   * @param object
   *          a bignum object to compare with.
   * @return TRUE if 'object' has the same content as this object (i.e. this object).<br>
   *         FALSE otherwise
   * 
   * @exception IllegalArgumentException
   *              when the argument to the method, 'object', is NULL, or if it is not a bignum.
   */
  @Override
  public boolean equals(Object object) {

    // Differs from the usual equals contract: null or another type throws instead of returning
    // false.
    if (object == null)
      throw new IllegalArgumentException(
              "ByteArray.equals( ): The object provided as an argument is NULL!");
    else if (!(object instanceof ByteArray))
      throw new IllegalArgumentException(
              "ByteArray.equals( ): The object provided as an argument is not a ByteArray.");
    else {

      // Equality goes by byte content, and only the first L_length bytes are compared.
      if (compareTo((ByteArray) object) == 0) /* Numbers equal */
        return true;
      else

        return false;
    }

  } // equals( )

  /**
   * Get a hash code for the bignum.
   * 
   * Note. Do not use the Object.hashCode() method, because it is NOT consistent with
   * ByteArray.equals(Object obj).
   * 
   * @return a hashcode value as an integer.
   */
  @Override
  public int hashCode() {

    // Keep the 6 leftmost bits, shift the value 6 bits to the left and mix in each byte:
    // ---------------------------------------------------------------------------------
    int mask = HASH_MASK;
    int result = 0;

    for (int i = 0; i < bytes.length; i++) {

      // Uses the signed byte, so bytes of 0x80 or more fold sign bits into the hash; equal
      // contents give equal hashes, as equals requires.
      result = (result & mask) ^ (result << 6) ^ bytes[i];

    } // for i

    return result;

  } // hashCode( )

  /**
   * Get the leading (= most significant) byte of the bignum.
   * 
   * @return the most significant byte of the bignum.
   */
  public int getFirstByte() {

    int maxUnsignedByte = (int) (Math.pow(2, 8)) - 1;

    return maxUnsignedByte & bytes[0];

  } // getFirstByte( )

  /**
   * Get values of 3 bytes from the leading part of bignum.
   * 
   * @return the most significant 24 bits of the bignum as an integer value.
   */
  public int getLeadingInt24() {

    final int MSByte = 0;
    // A zero high byte keeps the result in 0 to 16777215, never negative.
    return BitOperations.mergeBytesToInt((byte) 0, bytes[MSByte], bytes[1], bytes[2]);

  }

}// classByteArray
