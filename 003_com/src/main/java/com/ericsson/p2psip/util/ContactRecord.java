package com.ericsson.p2psip.util;

import com.ericsson.p2psip.logger.P2pSipLogger;

/**
 * 
 * Class<b>ContactRecord</b>
 * 
 * This class represents a Resource-Record that describes a contact. It contains the user name, the
 * peer-ID of the peer hosting this contact and the IP end point. The Resource-ID is a SHA-1 hash
 * of the user name.
 * 
 * The stored Resource is encoded in the following way:
 * 
 * <pre>
 * &lt; peer ID length &gt; - Peer ID
 * &lt;   2 bytes   &gt; - IP end point&#146;s port
 * &lt;   4 bytes   &gt; - IPv4 address of peer or &lt; 16 bytes &gt; IPv6 address
 * </pre>
 * 
 */
public class ContactRecord extends ResourceRecord {

  public static final int lengthOfResourceRecordIPv4 = 46;

  // /// UserName
  private String userName;

  // /// PeerID
  private PeerID peerID;

  // /// IP endpoint
  private IPEndpoint ipEndpoint;

  /**
   * Constructor
   * 
   * @param resourceId
   * @param data
   * @param peerIdLen
   * @param ttl
   * @param kid
   */
  public ContactRecord(byte[] resourceId, byte[] data, int peerIdLen, int ttl, int kid) {
    super(resourceId, kid, ttl);
    int rrLength; // minimum resource record length
    P2pSipLogger.getInstance().log("Entering ContactRecord.ContactRecord( ).", 5);
    int start = 0; // index of the first byte of some information fragment

    // Safety check
    rrLength = 6 + peerIdLen + 4;
    // The minimum assumes an IPv4 address: peer ID, 2-byte port and 4-byte address, plus 6 bytes;
    // for a 20-byte peer ID that is 30 bytes.
    if (data.length < rrLength) {
      throw new RuntimeException("ContactRecord.ContactRecord( ): the input sequence is of "
          + "incorrect length: " + data.length + ". The length of a Resource Record is "
          + rrLength);
    }

    // User name
    this.userName = null;

    // Peer-ID
    byte[] tmpData = new byte[peerIdLen];
    // The peer ID is the first field, so its length must come from the caller; the data does not
    // carry it.
    System.arraycopy(data, start, tmpData, 0, peerIdLen);
    start += peerIdLen;
    this.peerID = new PeerID(tmpData, peerIdLen);

    // IP endpoint
    int port = BitOperations.mergeBytesToShort(data[start], data[start + 1]) & 0xFFFF;
    int size = 0;
    // Size of the IP address
    if (data.length == rrLength) {
      size = 4;
    } else {
      size = 16;
    }
    start += 2;
    tmpData = new byte[size];
    System.arraycopy(data, start, tmpData, 0, size);
    start += size;
    String addr = IPAddrUtils.ipBytesToStr(tmpData);
    this.ipEndpoint = new IPEndpoint(addr, port, "");

    P2pSipLogger logger = P2pSipLogger.getInstance();
    if (logger.checkLevel() >= 5) {
      P2pSipLogger.getInstance().log(
          "ContactRecord.ContactRecord( ): Address in the Resource-Record: "
              + this.ipEndpoint.toString(), 5);
      P2pSipLogger.getInstance().log("Exiting ContactRecord.ContactRecord().", 5);
    }
  }

  /**
   * Constructor
   * 
   * @param userName
   * @param peerData
   * @param kid
   */
  public ContactRecord(String userName, Peer peerData, int kid) {
    this(userName, peerData, kid, -1); // assign default TTL
  }

  /**
   * 
   * @param userName
   * @param peerData
   * @param kid
   * @param ttl
   */
  public ContactRecord(String userName, Peer peerData, int kid, int ttl) {
    // The resource ID is not known until the user name is hashed, so it is set below with
    // setResourceID.
    super((byte[]) null, kid, ttl);
    P2pSipLogger logger = P2pSipLogger.getInstance("RsrcRcrd");
    if (logger.checkLevel() >= 6) {
      logger.log("ContactRecord.<init>( ): userName: " + userName + ", peerData: "
          + peerData.toHexString() + " " + peerData.toString(2), 6);
    }
    this.userName = userName;
    // ////////////////////////////////////////////////////////////
    // Get SHA-1 hash of the user name
    // ////////////////////////////////////////////////////////////
    byte[] nameToHash = userName.getBytes();
    byte[] sha1;

    // SHA-1 yields a 20-byte digest, which becomes the resource ID.
    sha1 = new byte[20];

    SecureHashAlgorithm.computeMessageDigest(nameToHash, nameToHash.length, sha1);

    // Set Resource-ID
    PeerID resID = new PeerID(sha1, sha1.length);
    setResourceID(resID);

    // ////////////////////////////////////////////////////////////
    // Get data to be stored
    // ////////////////////////////////////////////////////////////

    this.ipEndpoint = new IPEndpoint(peerData.getIpEndpoint());

    // The check comes after the copy constructor call, so a null endpoint from the peer fails
    // inside that constructor before reaching this test.
    if (this.ipEndpoint == null) {
      throw new NullPointerException(
          "ContactRecord.<init>: IPEndpoint that was provided as an argument is NULL!");
    }

    peerID = peerData.getPeerID();
  }

  public byte[] getBytes() {

    if (this.ipEndpoint == null) {
      throw new NullPointerException("ContactRecord.getBytes( ): IP endpoint is null!");
    }
    if (this.peerID == null) {
      throw new NullPointerException("ContactRecord.getBytes( ): Peer-ID is null!");
    }
    byte[] ipAddr = IPEndpoint.ipStrToBytes(this.ipEndpoint.getIpAddress());
    byte[] port = BitOperations.splitShortToBytes((short) this.ipEndpoint.getPort());
    byte[] peerIDBytes = this.peerID.getBytes();

    int resourceObjLen;
    // The length adds 4 bytes that are never written, so the array ends in 4 zero bytes; an IPv4
    // record with a 20-byte peer ID is 20 + 2 + 4 + 4 = 30 bytes, which matches the minimum the
    // decoding constructor checks.
    resourceObjLen = 4 + ipAddr.length + port.length + peerIDBytes.length;

    byte[] resourceObj = new byte[resourceObjLen];
    int start;

    start = 0;

    // The write order (peer ID, port, address) must match the read order in the byte-array
    // constructor.
    System.arraycopy(peerIDBytes, 0, resourceObj, start, peerIDBytes.length);
    start += peerIDBytes.length;

    System.arraycopy(port, 0, resourceObj, start, port.length);
    start += port.length;

    System.arraycopy(ipAddr, 0, resourceObj, start, ipAddr.length);
    start += ipAddr.length;

    return resourceObj;
  }

  /**
   * @return the peerID
   */
  public PeerID getPeerID() {
    return peerID;
  }

  /**
   * @return the ipEndpoint
   */
  public IPEndpoint getIpEndpoint() {
    return ipEndpoint;
  }

  /**
   * @return the userName
   */
  public String getUserName() {
    return userName;
  }

  /**
   * @param un
   */
  public void setUserName(String un) {
    this.userName = un;
  }

  /**
   * @param id
   */
  public void setPeerID(PeerID id) {
    this.peerID = id;
  }

  /**
   * see Object.toString( )
   */
  public String toString() {
    String result = super.toString();

    if ((this.userName != null) && (this.userName.length() > 0)) {
      result += "User name: " + this.userName + "\n";
    }
    result += "IP endpoint: " + this.ipEndpoint.toString() + "\n";
    result += "Peer ID: " + this.peerID.toString();

    return result;
  }

  /**
   * 
   * @return int
   */
  public int getLengthEstimate() {
    int ipl = 0;
    if (this.ipEndpoint != null) {
      if (this.ipEndpoint.getVersion() == 4) {
        ipl += 4;
      } else {
        ipl += 16;
      }
      ipl += 2;
    }
    // The 44 bytes are a fixed overhead added to the address and port sizes; for IPv4 the estimate
    // is 44 + 6 = 50.
    return 44 + ipl;
  }

  /**
   * 
   * @param another
   *          ContactRecord
   * @return true if equal, false otherwise
   */
  public boolean equals(ContactRecord another) {
    // This overloads rather than overrides Object.equals, so collections that call equals(Object)
    // do not use it; the user name is not compared.
    if (!super.equals(another)) {
      return false;
    }

    if (this.peerID.compareTo(another.peerID) != 0) {
      return false;
    }

    if (!this.ipEndpoint.equals(another.ipEndpoint)) {
      return false;
    }

    return true;
  }
}
