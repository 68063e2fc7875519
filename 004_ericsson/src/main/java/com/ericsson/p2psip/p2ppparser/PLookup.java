package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.PeerID;

/**
 * The P-Lookup data object is used to structure contents of the message 
 * body when doing P-Lookup. It is represented as a TLV object with Type 4.
 *
 */
public class PLookup extends TlvObject {
  /**
   * The field Num indicates the number of requested peers.
   */ 
  private byte num;

  /**
   * The field R (range) is a flag indicating whether it is a range lookup 
   * or not.
   */
  private boolean rBit;

  // The 1st Peer-ID.
  private byte[] firstPeerID;

  // The 2nd Peer-ID (may not be present).
  private byte[] secondPeerID;

  // The length of each Peer-ID.
  private short peerIdLength;

  // 'true' if the length fields of the peer ID(s) are set in the parameters.
  private boolean hasLengthFields;

  // The length of the Peer ID length fields.
  private static final byte LENGTH_FIELD_SIZE = 2;

  /**
   * Protected constructor used to create a PLookup.
   */
  protected PLookup(){
    super(0, (byte)0, 0);
  }

  /**
   * Constructor. Initializes a P-Lookup with the specified number of 
   * requested peers, a range lookup flag 'range' and the Peer-ID(s) passed 
   * as byte[]s in the parameters 'p1' and 'p2'. The length of the Peer IDs
   * is specified in 'l1'. If a zero length is specified, the length of 'p1'
   * is used and a length field will be included. NOTE: if peer 2 is not
   * needed, then put p2 = null. 
   */
  public PLookup(int ab, int num, boolean range, byte[] p1, byte[] p2, 
                    int l1) {

    // The object length starts at 0 and grows as each field is added, so it matches what
    // getBytes() writes.
    super(ab, (byte)4, 0);

    // Set the R bit.
    rBit = range;

    // Set the number of requested peers.
    this.num = (byte)num;

    // Determine the length of the peer IDs.
    if (l1 == 0) {
      // With a length of 0, the size of 'p1' is used and an explicit 2-byte length field is
      // written before each peer ID. For example, a 20-byte ID with no 'p2' gives 2 + 1 + 20 = 23.
      l1 = p1.length;
      hasLengthFields = true;
      objectLength += LENGTH_FIELD_SIZE;
    }
    else {
      hasLengthFields = false;
    }

    // The length is cast to short, and both IDs are copied at that same length; a 'p2' shorter
    // than 'p1' makes the arraycopy throw.
    peerIdLength = (short)l1;
    firstPeerID = new byte[peerIdLength];
    System.arraycopy(p1, 0, firstPeerID, 0, peerIdLength);

    // One byte holds the R flag and the Num field, followed by the first peer ID.
    objectLength += 1 + l1;

    if(p2 != null){
      // the Peer-ID length field is needed
      if (hasLengthFields) {
        objectLength += LENGTH_FIELD_SIZE;
      }

      secondPeerID = new byte[peerIdLength];
      System.arraycopy(p2, 0, secondPeerID, 0, peerIdLength);

      objectLength += l1;
    }
    else{
      secondPeerID = null;
    }
  }

  /**
   * Copy constructor.
   */
  public PLookup(PLookup orig) {
    super(orig);
    num = orig.num;
    rBit = orig.rBit;

    firstPeerID = new byte[orig.firstPeerID.length];
    System.arraycopy(orig.firstPeerID, 0, firstPeerID, 0, orig.firstPeerID.length);

    if (orig.secondPeerID != null) {
      secondPeerID = new byte[orig.secondPeerID.length];
      System.arraycopy(orig.secondPeerID, 0, secondPeerID, 0, orig.secondPeerID.length);
    }
    else {
      secondPeerID = null;
    }

    peerIdLength = orig.peerIdLength;
    hasLengthFields = orig.hasLengthFields;
  }

  /**
   * Returns the P-Lookup object encoded as a byte array.
   */
  public byte[] getBytes()  {
    byte[] buf = new byte[this.tlvSize()];
    byte[] tmp;
    int i = 0;
    byte flags;

    // Enter the TLV data in the beginning of the buffer.
    tmp = super.getBytes();
    // Only the first 6 bytes of the TLV header are copied, and the object's own fields start at
    // offset 6.
    System.arraycopy(tmp, 0, buf, 0, 6);

    i = i + 6;

    // Set the r bit
    if (rBit) {
      flags = BitOperations.setBitInByte((byte)0, 0, 1);
    }
    else {
      flags = BitOperations.setBitInByte((byte)0, 0, 0);
    }
    
    // clear bits 1-2 and set the Num field
    buf[i] = BitOperations.setBitsInByte(
        BitOperations.setBitsInByte(flags, 1, 2, (byte)0), 3, 5, num);
    i++;
    
    if (hasLengthFields) {
      byte[] length = BitOperations.splitShortToBytes(peerIdLength);
      buf[i] = length[0];
      i++;
      buf[i] = length[1];
      i++;
    }

    // Add the first peer ID.
    System.arraycopy(firstPeerID, 0, buf, i, peerIdLength);
    i = i + peerIdLength;

    // add the second peer ID if present
    if(secondPeerID != null){
      // When length fields are used, each peer ID has its own length in front of it, matching the
      // two additions made in the constructor.
      if (hasLengthFields) {
        byte[] len = BitOperations.splitShortToBytes(peerIdLength);

        buf[i] = len[0];
        i++;
        buf[i] = len[1];
        i++;
      }

      System.arraycopy(secondPeerID, 0, buf, i, peerIdLength);

      i += peerIdLength;
    }

    return buf;
  }

  /**
   * Returns a string representation of the P-Lookup data object.
   */
  public String toString(){
    String tmp = new String("<PLookup>\n");
    tmp = tmp + super.toString();
    tmp += "  Num: " + num + "\n";
    tmp += "  R-bit: " + rBit + " ";
    if (rBit) {
      tmp = tmp + "(range lookup)\n";
    }
    else {
      tmp = tmp + "(not a range lookup)\n";
    }

    if (hasLengthFields) {
      tmp += "  Length of Peer-ID 1: " + peerIdLength + "\n";
    }

    tmp += "  Peer-ID: ";
    for (int i = 0; i < peerIdLength; i++) {
      tmp += firstPeerID[i];
    }
    tmp = tmp + "\n";

    if(secondPeerID != null) {
      if (hasLengthFields) {
        tmp = tmp + "Length of Peer-ID 2: " + peerIdLength + "\n";
      }

      tmp += "  Peer-ID: ";

      for (int i = 0; i < peerIdLength; i++) {
        tmp += Integer.toHexString(secondPeerID[i] & 0xFF) + " ";
      }
    }
    tmp = tmp + "\n</PLookup>\n";

    return tmp;
  }

  /**
   * Returns the num field.
   */
  public byte getNum() {
    return num;
  }

  /**
   * Set the num field to 'num'.
   */
  public void setNum(byte num) {
    this.num = num;
  }


  /**
   * Returns the r bit.
   */
  public boolean getRBit() {
    return rBit;
  }

  /**
   * Sets the R-bit of this P-lookup. If the R-bit is true, this a range 
   * lookup.
   */
  public void setRBit(boolean rBit) {
    this.rBit = rBit;
  }

  /**
   * Returns the first peer ID.
   */
  public byte[] getFirstPeerID() {
    return firstPeerID;
  }

  /**
   * Returns the first peer ID as a PeerID object.
   */
  public PeerID getFirstPeerIDObj() {
    return new PeerID(firstPeerID, firstPeerID.length);
  }

  /**
   * Sets the first peer ID to 'peerID'.
   */
  public void setFirstPeerID(byte[] peerID) {
    // The array is stored without copying and without updating the stored peer ID length, so a
    // different length makes getBytes() and the object length disagree.
    this.firstPeerID = peerID;
  }
}
