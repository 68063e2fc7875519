package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.IpAddressUtil;

/**
 * Extends the base encoding with a 1-byte IP version, a 2-byte port and a 4- or 16-byte address.
 * IPv4 adds 7 bytes to the length and other versions add 19.
 */
public class RedirIpServiceProvider extends RedirServiceProvider {

  private final static int PORT_SIZE = 2;
  private final static int IP_VERSION_SIZE = 1;

  private String ipAddress;
  private short port;
  private byte ipVersion;

  /**
   * Creates a valid copy of the given instance.
   * 
   * @param src The source instance to be copied.
   */
  public RedirIpServiceProvider(RedirIpServiceProvider src) {
    super(src);
    
    this.port = src.port;
    this.ipVersion = src.ipVersion;
    this.ipAddress = src.ipAddress; // Strings are immutable.
  }

  /**
   * This constructor takes in object and sets the attribute. It also calculates
   * the size by itself.
   * 
   * @param level The level of the Provider.
   * @param position The position of the Provider.
   * @param nodeId The ID of the node hosting the Provider.
   * @param namespace The namespace of the Provider.
   * @param ipVersion The IP version code of the IP Provider.
   * @param ipAddress The IP address of a node in String format.
   * @param port The port number of the IP Provider.
   * @param load The load of the Provider.
   * @param maxLoad The max load of the Provider.
   */
  public RedirIpServiceProvider (short level,
      long position,
      byte[] nodeId,
      byte[] namespace,
      byte ipVersion,
      String ipAddress,
      short port,
      short load,
      short maxLoad) {
    
    super(level, position, nodeId, namespace, load, maxLoad);

    // Must be set before getAddressLength() below, which reads it to size the address.
    this.ipVersion = ipVersion;
    
    // Get the length depending on the type of IP.
    short addressLength = this.getAddressLength();
    this.setLength((short) (this.getLength() + addressLength + PORT_SIZE + IP_VERSION_SIZE)); 

    this.ipAddress = ipAddress;
    this.port = port;    
  }

  /**
   * Creates a Service Provider object from an EncodedData sequence.
   * 
   * @param cursor The EncodedData to parse.
   * 
   * @throws RedirParseException An exception is thrown if the input string was incorrect.
   */
  public RedirIpServiceProvider(EncodedData cursor)
  throws RedirParseException {
    
    super(cursor);

    byte buffer[] = cursor.getData();
    int offset = cursor.getPos();
    
    // Order read here: one version byte, two port bytes, then the address bytes.
    this.ipVersion = buffer[offset];
    offset += IP_VERSION_SIZE;
    
    // IP port                                                            
    this.port = BitUtils.fromBytes2(buffer[offset], buffer[offset + 1]);
    offset += PORT_SIZE;     
    
    // Get the IP address as bytes. Get the length depending on the IP type.
    short addressLength = this.getAddressLength();
    byte[] addressBytes = new byte[addressLength];                                
    System.arraycopy(buffer, offset, addressBytes, 0, addressLength);
    
    // Convert the address bytes into a String format.
    String address = IpAddressUtil.bytesToIpString(addressBytes);                      
    this.ipAddress = address;
  }

  /**
   * Returns the length of the IP address of the Provider.
   * 
   * @return The length of the IP address of the instance.
   */
  private short getAddressLength() {
    // Only version 4 gives 4 bytes; any other version value is treated as a 16-byte address.
    int addressLength;  

    // Get the length depending on the type of IP.
    if (this.ipVersion == 4) {
      addressLength = 4;

    } else {
      addressLength = 16;
    }

    return (short) addressLength;
  }

  /** 
   * Writes a IP Service Provider object to sequence of bytes.
   * 
   * @return The Provider encoded into a byte array.
   */
  @Override
  public byte[] getBytes() {
    // Also writes the IP provider type code 0 into byte 0, matching getType().
    byte[] buffer = super.getBytes();
    // The IP fields fill the last address+3 bytes, e.g. IPv4 in a 40-byte buffer starts at offset
    // 33.
    int offset = buffer.length - this.getAddressLength() - PORT_SIZE - IP_VERSION_SIZE;

    // IP version.
    buffer[offset] = this.ipVersion;
    offset += IP_VERSION_SIZE;

    byte[] bytes = BitUtils.toBytes(this.port);
    System.arraycopy(bytes, 0, buffer, offset, bytes.length);
    offset += bytes.length;

    // Get the IP address.
    if (this.ipVersion == 4) {
      // Convert the IP address into bytes.
      bytes = IpAddressUtil.ip4StrToBytes(this.ipAddress);

    } else {
      // Convert the IP address into bytes.
      bytes = IpAddressUtil.ip6StrToBytes(this.ipAddress);  
    }

    System.arraycopy(bytes, 0, buffer, offset, bytes.length);
    offset += bytes.length;

    // Type code of an IP Provider.
    buffer[0] = 0;

    return buffer;
  }

  /**
   * Returns the IP address of the IP Provider.
   * 
   * @return The IP address of the Provider.
   */
  public String getIpAddress() {
    return this.ipAddress;
  }

  /**
   * Returns the port number of the Provider.
   * 
   * @return The port number of the Provider.
   */
  public short getPort() {
    return this.port;
  }

  /**
   * Returns the IP version of the given Provider.
   * 
   * @return The IP version of the Provider.
   */
  public byte getIpVersion() {
    return this.ipVersion;
  }

  /**
   * Returns the type code of an IP Provider.
   * 
   * @return The type code of an IP Provider.
   */
  @Override
  public int getType() {
    // The same code that getBytes() writes into byte 0.
    return 0;
  }

  /**
   * Returns a string presentation of the instance.
   * 
   * @return A String presentation of the instance.
   */
  public String toString() {
    // Get the data from the super first.
    String printout = super.toString();    
    printout += ", IP version: " + this.ipVersion;
    printout += ", IP address: " + this.ipAddress;
    printout += ", port: " + this.port;

    return printout;
  }

}
