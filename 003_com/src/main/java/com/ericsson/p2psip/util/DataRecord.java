package com.ericsson.p2psip.util;

import com.ericsson.p2psip.logger.P2pSipLogger;

/**
 * 
 * Class<b>DataRecord</b>
 */
public class DataRecord extends ResourceRecord {

  // /// Data to be stored
  private byte[] data;

  // /// Name of Resource
  private String name;

  /**
   * Constructor
   * 
   * @param resourceId
   * @param data
   * @param ttl
   * @param kid
   */
  public DataRecord(byte[] resourceId, byte[] data, int ttl, int kid) {
    // The data array is stored by reference, not copied.
    super(resourceId, kid, ttl);
    this.data = data;
    this.name = null;
  }
  
  /**
   * 
   * @param name
   * @param kid
   * @param ttl
   * @param data
   */
  public DataRecord(String name, int kid, int ttl, byte[] data) {
    super((byte[]) null, kid, ttl);
    P2pSipLogger logger = P2pSipLogger.getInstance("DataRcrd");
    logger.log("DataRecord.<init>( ): name: " + name + ", length of data: " + data.length, 6);

    this.name = name;

    // The resource ID is the SHA-1 of the name's default-charset bytes, the same as for
    // ContactRecord.
    byte[] nameToHash = name.getBytes();
    byte[] sha1;
    sha1 = new byte[20];
    SecureHashAlgorithm.computeMessageDigest(nameToHash, nameToHash.length, sha1);
    // Set Resource-ID
    PeerID id = new PeerID(sha1, sha1.length);
    setResourceID(id);

    this.data = data;
  }

  /**
   * The internal array itself is returned, so changes by the caller alter this record.
   */
  public byte[] getBytes() {
    return data;
  }

  /**
   * 
   * @param another
   *          DataRecord
   * @return true if equal, false otherwise
   */
  public boolean equals(DataRecord another) {
    // This overloads rather than overrides Object.equals; the name is not compared.
    if (!super.equals(another)) {
      return false;
    }

    int cnt = this.data.length;
    if (cnt != another.data.length) {
      return false;
    }

    for (int i = 0; i < cnt; ++i) {
      if (this.data[i] != another.data[i]) {
        return false;
      }
    }

    return true;
  }

  /**
   * see Object.toString( )
   */
  public String toString() {
    String result = super.toString();

    if ((this.name != null) && (this.name.length() > 0)) {
      result += "Name: " + this.name + "\n";
    }
    result += "Data length: " + this.data.length + "\n";

    return result;
  }

  /**
   * Length estimate
   * 
   * @return int
   */
  public int getLengthEstimate() {
    // For 100 data bytes the estimate is 20 + 4 + 100 = 124.
    int sum = 0;

    // Resource-ID: 20B
    sum += 20;
    // length field: 4B
    sum += 4;
    // data
    sum += this.data.length;

    return sum;
  }
}
