package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;

/**
 * Represents the payload data object as a TLV object.
 *
 */
public class Payload extends TlvObject {
  private byte[] data;

  protected Payload () {
    super(0, (byte)0, 0);
  }

  /**
   * Creates a P2PP payload data object of type 91 holding a copy of 'data'.
   * 
   * @param data the data to be used in this P2PP payload data object
   */
  public Payload(int ab, byte[] data) {
    // The object length covers the data and the 2-byte length field written by getBytes().
    super(ab, (byte)91, data.length + 2);
    this.data = new byte[data.length];
    System.arraycopy(data, 0, this.data, 0, data.length);
  }

  /**
   * Creates a P2PP payload data object, read from an encoded message.
   * @param encMsg The encoded message to read from
   */
  public Payload (EncodedMsg encMsg, int ab) {
    // Reads a 2-byte length and then that many bytes of data; the object is given type 6 and
    // a length covering the data and the length field.
    super(ab, (byte)6, 0);
    data = encMsg.getNextNBytes(encMsg.getNextShort());
    objectLength(data.length + 2);
  }

  /**
   *
   * Constructor. Copy constructor.
   */
  public Payload(Payload orig) {
    super(orig);
    data = new byte[orig.data.length];
    System.arraycopy(orig.data, 0, data, 0, orig.data.length);
  }

  /**
   * Returns the P2PP payload data as a byte array.
   */
  public byte[] getBytes() {
    byte[] buf = new byte[this.tlvSize()];
    byte[] tmp;
    int i = 0;

    // Enter the TLV data in the beginning of the buffer.
    tmp = super.getBytes();
    System.arraycopy(tmp, 0, buf, 0, 6);
    i = i + 6;

    // Length
    tmp = BitOperations.splitShortToBytes((short)data.length);
    System.arraycopy(tmp, 0, buf, i, 2);
    i = i + 2;
    
    System.arraycopy(data, 0, buf, i, data.length);
    
    return buf;
  }

  /**
   * Returns the payload.
   */
  public byte[] getData() {
    return data;
  }

  /**
   * Returns a string representation of a P2PP payload object.
   */
  public String toString(){
    String tmp = new String("<Payload>\n");
    tmp = tmp + super.toString();
    tmp += "  Length: " + data.length + "\n";
    String tmp2 = "";
    for (int i = 0; i < data.length; i++) {
      tmp2 = tmp2 + ((int)0xFF & data[i]) + " ";
    }
    tmp += "  Payload: " + tmp2 + "\n";
    tmp = tmp + "</Payload>\n";

    return tmp;
  }
}
