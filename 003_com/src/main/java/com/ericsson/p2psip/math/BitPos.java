package com.ericsson.p2psip.math;

/**
 * Byte index counts from the left of the array; bit index counts 7 down to 0 inside each byte.
 */
public class BitPos {
  int bytePos;
  int bitPos;
  int length; // if many arrays are compared

  public BitPos() {
    // -1 in either field marks an empty position; see isEmpty.
    this.bytePos = -1;
    this.bitPos = -1;
    this.length = 0;
  }
  
  public BitPos(int bytePos, int bitPos, int length) {
    this.bytePos = bytePos;
    this.bitPos = bitPos;
    this.length = length;
  }

  public int getBit() { return this.bitPos; }

  public int getByte() { return this.bytePos; }

  public int getBitPosFromRight() { 
    // Counts bits from the right starting at 1, e.g. length 4, byte 2, bit 3 gives 8*1 + 4 = 12.
    int temp = 8*(length - bytePos - 1);
    return temp + this.bitPos + 1;
  }

  /**
   * Method checks if the BitPos is empty (i.e byte pos or bit pos set to -1).
   * @return true if BitPos is empty, false otherwise.
   */
  public boolean isEmpty() {
    if ((bitPos == -1) || (bytePos == -1)) return true;
    else return false;
  }

  /**
   * Method sets byte and bit position to correspond to given absolute position. Expects bit position 
   * to be counted from the right side of the array.
   * @param pos
   */
  public void setPosToBitNumber(int pos) {
    // Takes a 0-based bit number counted from the right, e.g. pos 10 with length 4 gives byte 2,
    // bit 2.
    this.bytePos = length - pos/8 -1;
    this.bitPos = pos - (8*(pos / 8));
  }

  /**
   * Method increments current byte and bit position so that position will be more towards the left side of the array.
   */
  public void incrementPos() {
    this.bitPos++;
    if (this.bitPos > 7) {
     
      // Moving left past bit 7 steps into the next byte to the left.
      this.bytePos--;
      if (this.bytePos < 0) {
        // Thrown after bytePos has already been changed, so the object is left in a moved state.
        throw new ArrayIndexOutOfBoundsException("BitPos.incrementPos( ): bytePos = " + this.bytePos);
      }
      this.bitPos = 0;
    }
  }

  /**
   * Method decrements current byte and bit position so that position will be more towards the right side of the array.
   */
  public void decrementPos() {
    this.bitPos--;
    if (bitPos < 0) {
      // Moving right past bit 0 steps into the next byte to the right.
      this.bytePos++;
      if (bytePos >= length) {
        throw new ArrayIndexOutOfBoundsException("BitPos.decrementPos( ): bytePos = " + bytePos +
                                                 ", length= " + length);
      }
      this.bitPos = 7;
    }
    
  }

  /**
   * Method decrements (decreases bit position by 1 increment) the bit and byte positions by the
   * amount given by the parameter.
   * @param value
   */
  public void decrementPos(int value) {
    // Calls the single step value times; zero or negative values leave the position unchanged.
    for (int i = 0; i < value; i++) {
      this.decrementPos();
    }
    
  }

  /**
   * Method checks if the BitPos is pointing to the first (leftmost) bit in the array.
   * Returns true if it is, false otherwise.
   */
  public boolean isFirstPos() {
    if ((this.bytePos == 0) && (this.bitPos == 7)) {
     
      return true;
    }
    else return false;
  }

  /**
   * Method checks if the BitPos is pointing to the last (rightmost) bit in the array.
   * Returns true if it is, false otherwise.
   */
  public boolean isLastPos() {
    if ((this.bytePos == (length-1)) && (this.bitPos == 0)) {
     
      return true;
    }
    else return false;
  }

  
  @Override
  public String toString() {
    return  new  StringBuilder ( "{byte position: " ) . append ( bytePos ) . append ( ", bit position: " ) . append ( bitPos ) . append ( ", length: " ) . append ( length ) . append ( "}" ) . toString(  ) ;
  }
  
  /**
   * Method creates an exact replica of the BitPos and returns it.
   */
  public BitPos copy() {
    return new BitPos(bytePos, bitPos, length);
  }
}
