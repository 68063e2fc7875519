package com.ericsson.p2psip.util;

import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.math.ByteArray;
import com.ericsson.p2psip.math.MathUtils;
import com.ericsson.p2psip.math.SumOfByteArrays;

/**
 * PeerID class represents a peer-ID. It is basically a byte-array of a certain length.
 * In P2PSIP system all Peer IDs have the same length. 
 *  
 */
public class PeerID {

  //
  //Members
  //

  private ByteArray id;

  //
  //Constructors
  //

  /**
   * Returns a new Peer-ID (i.e. an array of bytes)
   */
  public PeerID(PeerID another) {
    id = new ByteArray(another.getId());
  }

  /**
   * Returns a new Peer-ID (i.e. an array of bytes)
   */
  public PeerID(ByteArray ba) {
    // The given ByteArray is stored without copying, so later changes to it alter this ID. The
    // copy constructor instead wraps another's ByteArray in a new one.
    id = ba;
  }

  /**
   * Returns a new Peer-ID with the given length (i.e. an array of bytes)
   * The value is composed of the first len bytes of the provided byte array
   *
   * @throws IllegalArgumentException if the
   * provided Peer-ID is NULL.
   */
  public PeerID(byte[] id, int len) {
    if (id == null)
      throw new IllegalArgumentException("PeerID.PeerID( ): ERROR: argument 'id' is NULL!");

    this.id = new ByteArray(id, len);
  }

  /**
   * Returns a Peer-ID with the given value and length
   */
  public PeerID(byte value, int length) {
    id = new ByteArray(value, length);
  }

  /**
   * Returns a new Peer-ID (i.e. an array of bytes)
   */
  public PeerID(byte[] id) {
    this(id, id.length);
  }

  /**
   * Returns a Peer-ID with the given value and length
   */
  public PeerID(int value, int length) {
    id = new ByteArray(value, length);
  }

  /**
   * Returns a Peer-ID given a 128-bit HIT
   * @param hit a 128-bit HIT
   * @param peerIDLength length of new Peer-ID in bytes.
   */
  public PeerID(Hit hit, int peerIDLength) {

    //leftmost 4 bits are not used in HIT
    //4+8*12+4 = 4+8*13 = 108 bits is the length of HIT part that is used.

    byte[] temp = hit.getBytes();
    // peerIDLength must be at least 13, since 13 bytes are always written. Any bytes past index 12
    // are left zero.
    byte[] myId = new byte[peerIDLength];

    int peerIDIndex = 0;

    // Packs the low 4 bits of each HIT byte with the high 4 bits of the next one. Bytes 3 to 14
    // produce peer-ID bytes 0 to 11, so the top 4 bits of temp[3] are dropped.
    for (int i=3; i<15; i++) {

      byte fourBitsA = BitOperations.getBitsInByteAsByte(temp[i], 0, 4);
      byte fourBitsB = BitOperations.getBitsInByteAsByte(temp[i+1], 4, 4);

      byte merged = 0;
      merged = BitOperations.setBitsInByte(merged, 4, 4, fourBitsA);
      merged = BitOperations.setBitsInByte(merged, 0, 4, fourBitsB);

      myId[peerIDIndex] = merged;
      peerIDIndex ++;
    }

    // The final peer-ID byte carries the low 4 bits of temp[15] in its high half and zero below.
    // This gives 12*8+8 = 104 bits taken from the HIT.
    byte fourBitsA = BitOperations.getBitsInByteAsByte(temp[15], 0, 4);
    byte fourBitsB = 0x00;

    byte merged = 0;
    merged = BitOperations.setBitsInByte(merged, 4, 4, fourBitsA);
    merged = BitOperations.setBitsInByte(merged, 0, 4, fourBitsB);

    myId[peerIDIndex] = merged;
    peerIDIndex ++;

    for (; peerIDIndex<peerIDLength; peerIDIndex++)
      myId[peerIDIndex] = 0;

    id = new ByteArray(myId, myId.length);

  }

  //
  //Accessors
  //

  /**
   * Returns Peer ID as bytes
   */
  public byte[] getBytes() {

    // This guard only matters if the ByteArray(ByteArray) constructor was given null, since every
    // other constructor assigns a new ByteArray.
    if (id == null)
      return null;

    return id.getBytes();
  }

  /**
   * Returns ID as byte array
   */
  public ByteArray getId() {
    return id;
  }

  /**
   * Sets the ID
   */
  public void setId(byte[] id) {
    // The existing ByteArray is changed in place, so every PeerID sharing it through the ByteArray
    // constructor or getId() sees the change.
    this.id.setBytes(id);
  }

  /**
   * Returns the length of the ID in bytes.
   * This value can be different for different ID
   */
  public int getLength() {
    return id.getLength();
  }
  
  /**
   * Returns String representation of ID
   */
  @Override
  public String toString() {
    return id.toString();
  }

  /**
   * Returns String representation of ID
   */
  public String toHexString() {
    return id.toHexString();
  }

  /**
   * Returns a short String represenation of ID
   */
  public String toShortHexString() {
    return id.toShortHexString();
  }

  /**
   * Returns String representation of ID without any spaces
   */
  public String toHexStringWithoutSpaces() {
    return id.toHexStringWithoutSpaces();
  }

  /**
   * Returns String representation of ID
   */
  public String toString(int bytesToInclude) {
    return id.toString(bytesToInclude);
  }

  /**
   * Returns the bit at the given position as an integer value.
   */
  public int getBitOfId(int position) {
    return id.getBitOfId(position);
  }

  /**
   * Calculates id XOR x and returns a new Peer-ID containing
   * the result
   *
   * @returns a peer ID which is the result of calculating
   *          'id XOR x'.
   */
  public PeerID distanceTo(PeerID x) {

    byte[] distance = new byte[id.getLength()];

    int myByte=0;
    int othersByte=0;
    // Masking with 0xFF undoes sign extension, so a byte like 0x80 stays 128 and the XOR stays
    // within 8 bits.
    int mask = 0x000000FF;

    byte[] myId = id.getBytes();

    for (int i=0; i<id.getLength(); i++) {

      myByte = myId[i]; //copy the current byte
      myByte &= (mask);

      // The other ID is indexed by this ID's length, so x must be at least as long as this one.
      othersByte = x.getId().getBytes()[i]; //copy the current byte
      othersByte &= mask;

      distance[i] = (byte) (myByte ^ othersByte);
    }

    return new PeerID(distance, id.getLength());
  }

  /**
   * Compares two IDs.
   *
   * @return  the value 0 if this id is numerically equal to the another id;
   *          a value less than 0 if this id is numerically less than the
   *                  another id;
   *            and a value greater than 0 if this id is numerically
   *             greater than the provided id.
   */
  public int compareTo(PeerID pid) {
    return id.compareTo(pid.getId());
  }

  /**
   * Compares two IDs
   * @return true if this and another represent the same ID
   * value; false if another is NULL or not a Peer ID
   */
  @Override
  public boolean equals(Object another) {
    // As the usual equals contract asks, a null or non-PeerID argument returns false.
    if (another == null)
      return false;

    if (!(another instanceof PeerID)) {
      return false;
    }

    PeerID pid = (PeerID) another;

    if (this.compareTo(pid) == 0)
      return true;

    return false;
  }

  /**
   * Returns hash value of this peer id (for hash tables).
   */
  @Override
  public int hashCode() {
    return id.hashCode();
  }

  /**
   * Returns the length of common prefix among two Peer IDs.
   * @param pid - the second Peer ID
   * @return bit length of common prefix.
   */
  public int lengthOfCommonPrefix(PeerID pid) {
    return id.lengthOfCommonPrefix(pid.getId());
  }

  /**
   * Returns first bits of this peer ID as a String
   * @param bits number of bits to return.
   * @return the first bits of id as String.
   */
  public String getBitsOfIdAsString(int bits) {
    return id.getBitsOfIdAsString(bits);
  }

  /**
   * Adds one to a peer ID.
   */
  public void incrementByOne() {
    id.incrementByOne();
  }

  /**
   * Adds any number value to this peer ID by repeated increments.
   */
  public void add(long value) {
    // This runs value increments, so the cost is linear in value, and a value of zero or less does
    // nothing.
    for (int i = 0; i < value; i++)
      incrementByOne();
  }

  /**
   * Quick summation of an integer value with a peer ID.
   * Any negative value will produce wrong result!
   * @return result of addition.
   */
  public static PeerID addToPeerID(PeerID pid, int value) {

    byte[] temp = BitOperations.splitIntToBytes(value);


    int length = pid.getLength();
    byte[] valueBytes = new byte[length];

    // The int is placed big-endian in the last 4 bytes, so length must be at least 4. A value of 5
    // on a 16-byte ID gives twelve zero bytes followed by 00 00 00 05.
    valueBytes[length-4] = temp[0];
    valueBytes[length-3] = temp[1];
    valueBytes[length-2] = temp[2];
    valueBytes[length-1] = temp[3];

    for (int i=length-5; i>=0; i--)
      valueBytes[i] = 0;


    PeerID valueAsPeerID = new PeerID(valueBytes, length);

    return new PeerID ((addToPeerID(pid, valueAsPeerID)).getSum());

  }

  /**
   * Adds the value of "value" to peer ID "pid".
   * Result is stored in SOBA.
   */
  public static SumOfPeerIDs addToPeerID(PeerID pid, PeerID value) {
    SumOfByteArrays soba = MathUtils.addToPeerID(pid.getId(), value.getId());
    return new SumOfPeerIDs(soba);
  }

  /**
   * Maps one bit-subtraction result (-1, 0 or 1) to the result bit and returns 1 as the borrow for
   * -1. Any other value throws.
   */
  private static int setBitBasedOnSubtraction (int difference,
          byte[] result, int i, int k) {

    int carry = 0;

    if (difference == 0)
      result[i] = BitOperations.setBitInByte(result[i], k, 0);
    else if (difference == 1)
      result[i] = BitOperations.setBitInByte(result[i], k, 1);
    else if (difference == -1) {
      result[i] = BitOperations.setBitInByte(result[i], k, 1);
      carry = 1;
    }
    else {
      throw new RuntimeException(
        "PeerID.subtract( ): Subtraction of two bits produced an invalid value: "
          + difference);
    }

    return carry;
  }

  /**
   * Returns value_one - value_two
   */
  public static PeerID subtract(PeerID first, PeerID second) {

    ByteArray result = MathUtils.subtract(first.getId(), second.getId());
    return new PeerID(result);

  }

  /**
   * Shift to left by one position
   */
  public void shiftToLeftByOne3() {
    id.shiftToLeftByOne3();
  }

  /**
   * Returns PeerID after division by divisor.
   */
  public PeerID divide(int divisor) {
    return divide(this, divisor);
  }

  /**
   * Returns PeerID after division by divisor.
   */
  public PeerID divide(PeerID divisor) {
    return divide(this, divisor);
  }

  /**
   * Returns pidA/divisor
   */
  public static PeerID divide(PeerID dividend, int divisorVal) {

    // The divisor is widened to the dividend's length so that both operands have equal size.
    PeerID divisor = new PeerID(divisorVal, dividend.getLength());
    return divide(dividend, divisor);
  }

  /**
   * Returns pidA/pidB
   */
  public static PeerID divide(PeerID dividend, PeerID divisor) {
    return new PeerID(MathUtils.divide(dividend.getId(), divisor.getId()));
  }

  /**
   * Returns distance between the two peer IDs. Result is an absolute value (positive)
   */
  public static PeerID distance(PeerID first, PeerID second) {

    int compResult = (first).compareTo(second);

    PeerID result;

    // Only -1, 0 or 1 are handled. A compareTo that returns any other magnitude falls to the
    // default case and throws.
    switch (compResult) {

    case 1:

      P2pSipLogger.getInstance().dev(
        "PeerID.distance( ): first argument is larger than the second one.");

      //compute first - second
      result = subtract(first, second);

      break;

    case 0:

      P2pSipLogger.getInstance().dev(
        "PeerID.distance( ): the two Peer-IDs are equal!");

      //return zero
      result = new PeerID(new byte[first.getLength()]);

      break;

    case -1:

      P2pSipLogger.getInstance().dev(
        "PeerID.distance( ): second argument is larger than the first one.");

      //wrap-around distance: max PeerID - second + first + 1

      byte[] maxB = new byte[first.getLength()];

      for (int i=0; i<first.getLength(); i++)
        maxB[i] = (byte) 0xff;

      //max peer ID
      PeerID max = new PeerID(maxB);
      //difference
      PeerID a = PeerID.subtract(max, second);
      //add this difference to the first id
      result = new PeerID ((PeerID.addToPeerID(first, a)).getSum());
      result.incrementByOne();

      break;

    default:

      throw new RuntimeException(
        "PeerID.distance( ): An invalid return value from PeerID.compare( ): "
          + compResult);
    }

    return result;
  }

  /**
   * Returns TRUE if this PeerID is within the range defined
   * by arguments start and end, wrapping around the ID space.
   * 'end' is included in the interval, whereas 'start' is not.
   *
   * @param start start of ID range (not a part of the interval)
   * @param end end of range (included)
   * @return TRUE if this ID is within the interval (start, end].
   */
  public boolean isWithinRange(PeerID start, PeerID end) {

    PeerID key = this;

    int E_to_k = end.compareTo(key);
    int E_to_s = end.compareTo(start);
    int s_to_k = start.compareTo(key);

    //Invariance: if all three are zero, i.e. E = s = k; then result is false!

    if (E_to_k >= 0 && E_to_s > 0 && s_to_k < 0) {
      P2pSipLogger.getInstance().log(
        "PeerID.isWithinRange( ): case 1: end => key, end > start and start < key.", 6);
      return true;
    }
    else if (E_to_k >= 0 && E_to_s < 0 && s_to_k > 0) {
      P2pSipLogger.getInstance().log(
        "PeerID.isWithinRange( ): case 2: end => key, end < start and start > key.", 6);
      return true;
    }
    else if (E_to_k <= 0 && E_to_s < 0 && s_to_k < 0) {
      P2pSipLogger.getInstance().log(
        "PeerID.isWithinRange( ): case 3: end < key, end < start and start < key.", 6);
      return true;
    }

    return false;
  }

  /**
   * Converts Peer ID to Host Identity Tag (HIT)
   * @return peer id as a HIT
   */
  public Hit peerIDToHit() {

    byte[] myId = id.getBytes();

    byte[] hitBytes = new byte[16];

    hitBytes[0] = 0x20; //Prefix = 2001:001
    hitBytes[1] = 0x01;
    hitBytes[2] = 0x00;
    hitBytes[3] = 0x10;

    // Reverses the HIT constructor. The high 4 bits of myId[0] become the low half of hitBytes[3],
    // under the fixed 28-bit prefix set above.
    byte temp = BitOperations.getBitsInByteAsByte(myId[0], 4, 4);
    hitBytes[3] = BitOperations.setBitsInByte(hitBytes[3], 0, 4, temp);

    // Each HIT byte i is built from the low half of myId[i-4] and the high half of myId[i-3]. The
    // loop reads up to myId[12], so the ID must be at least 13 bytes long.
    for (int i=4; i<16; i++) {

      byte fourBitsA = BitOperations.getBitsInByteAsByte(myId[i-4], 0, 4);
      byte fourBitsB = BitOperations.getBitsInByteAsByte(myId[i-3], 4, 4);

      byte merged = 0;
      merged = BitOperations.setBitsInByte(merged, 4, 4, fourBitsA);
      merged = BitOperations.setBitsInByte(merged, 0, 4, fourBitsB);

      hitBytes[i] = merged;
    }

    Hit hit = new Hit(hitBytes);

    return hit;
  }

  public boolean isZero() {
    return id.isZero();
  }

  /** 
   * Returns the value of Peer ID as integer.
   */
  public int getValueAsInt() throws NumberFormatException {

    return id.getValueAsInt();

  }
  
  
  public int getFirstTwoBytes(){
  	return id.getFirstTwoBytes();
  }
}
