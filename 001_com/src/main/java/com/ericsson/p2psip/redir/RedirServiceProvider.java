package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.bits.ByteArray;
import com.ericsson.p2psip.bits.Ordered;
import com.ericsson.p2psip.util.BitUtils;

/**
 * This class stores the values of a Service Provider. A service provider
 * represents a lower or higher level entry in the hierarchy.
 */
public class RedirServiceProvider implements Ordered {
 

  private static final int VERSION_SIZE = 2;
  private static final int LEVEL_SIZE = 2;
  private static final int POSITION_SIZE = 8;
  private static final int FLAG_SIZE = 1;
  private static final int TYPE_SIZE = 1;
  private static final int COUNT_SIZE = 1;
  private static final int LOAD_SIZE = 2;
  private static final int MAX_LOAD_SIZE = 2;
  
  /**
   * Full length in bytes.
   */
  private short length;
  /** The Level of the node in the ID hierarchy, zero excluded. */
  private short level;
  /** The current measured load of the node. */
  private short load;
  /** The maximum load allowed for the node handling this ID. */
  private short maxLoad;
  /** The position, in the corresponding level, of the node handling this ID. */
  private long position;
  /** ID for looking up the node that has the position. */
  private byte[] nodeId;
  
  private byte[] namespace;
 
  /**
   * Creates a valid copy of the given instance.
   * 
   * @param src The source instance to be copied.
   */
  public RedirServiceProvider (RedirServiceProvider src) {
    this.length = src.length;
    this.level = src.level;
    this.load = src.load;
    this.maxLoad = src.maxLoad;
    this.position = src.position;
    
    this.nodeId = new byte[src.nodeId.length];
    this.namespace = new byte[src.namespace.length];
    
    System.arraycopy(src.nodeId, 0, this.nodeId, 0, src.nodeId.length);
    System.arraycopy(src.namespace, 0, this.namespace, 0, src.namespace.length);

  }

  /**
   * This constructor takes in object and sets the attributes. It also
   * calculates the size by itself.
   * 
   * @param level The level of the Provider.
   * @param position The position of the Provider.
   * @param nodeId The ID of the node hosting the Provider.
   * @param namespace The namespace of the Provider.
   * @param load The load of the Provider.
   * @param maxLoad The max load of the Provider.
   */
  public RedirServiceProvider (short level, long position, byte[] nodeId, byte[] namespace, short load, short maxLoad) 
  {
    this.level = level;
    this.position = position;
    this.load = load;
    this.maxLoad = maxLoad;
    this.nodeId = nodeId;
    this.namespace = namespace;
    // Type byte, length, level, load, max load, position and the two length bytes take 19 bytes.
    this.length = (short) (19 + this.nodeId.length + this.namespace.length);
  }

  /**
   * Creates a Service Provider object from a ByteCursor.
   * 
   * @param cursor The ByteCursor from where to create the Provider.
   * 
   * @throws RedirException An exception is thrown if the input string was incorrect.
   */
  public RedirServiceProvider(ByteCursor cursor) 
  throws RedirException {
    
    byte[] buffer = cursor.getData();

    // Minimum length is 6 bytes.
    final int minLength = 6;

    if (buffer.length - cursor.getOffset() < minLength) {
      throw new RedirException("RedirServiceProvider.<init>: The input sequence is too short!");
    }
    int i = cursor.getOffset() + 0x01;

    this.length = BitUtils.fromBytes2(buffer[i], buffer[i + 1]);
    i+=LEVEL_SIZE;
    
    this.level = BitUtils.fromBytes2(buffer[i], buffer[i + 1]);

    // Already processed
    i+=LEVEL_SIZE;

    // Set the load of the provider.
    this.load = BitUtils.fromBytes2(buffer[i], buffer[i + 1]);
    // Processed.
    i += LOAD_SIZE;

    // Set the max load of the provider.
    this.maxLoad = BitUtils.fromBytes2(buffer[i], buffer[i + 1]);
    // Processed.
    i += MAX_LOAD_SIZE;

    // to know position of the next field
    this.position = BitUtils.fromBytes8(buffer[i], buffer[i + 1], buffer[i + 2], buffer[i + 3],
        buffer[i + 4], buffer[i + 5], buffer[i + 6], buffer[i + 7]);
    i+=POSITION_SIZE;
    
    // Read the node-ID. Its length is 1 byte.
    int length = buffer[i];           
    i++;

    if (length <= 0) {
      throw new RedirException("RedirServiceProvider.<init>: " 
          + "The length of the node-ID is invalid: " 
          + length);                                    
    }

    this.nodeId = new byte[length];
    System.arraycopy(buffer, i, this.nodeId, 0, this.nodeId.length);
    i += nodeId.length;
    
    // Read the namespace.
    length = buffer[i];          
    i++;

    if (length <= 0) {
      throw new RedirException("RedirServiceProvider.<init>: " 
          + "The length of the namespace is invalid: " 
          + length);                                    
    }

    this.namespace = new byte[length];
    System.arraycopy(buffer, i, this.namespace, 0, this.namespace.length);

    i += namespace.length;
    
    cursor.setOffset(i);
  }
  
  /** 
   * Writes a Service Provider object to sequence of bytes.
   * 
   * @return The Provider encoded into a byte array.
   */
  public byte[] toBytes() {
    byte[] buffer = new byte[this.length];
    int offset = 0;

    // Type code of a plain Provider.
    buffer[offset] = 1;
    offset++;
    
    byte bytes[];
    
    // Size of the Provider entry in bytes.
    bytes = BitUtils.toBytes(this.length);
    System.arraycopy(bytes, 0, buffer, offset, bytes.length);
    offset+=bytes.length;
    
    // The level of the Provider entry.
    bytes = BitUtils.toBytes(this.level);
    System.arraycopy(bytes, 0, buffer, offset, bytes.length);
    offset+=bytes.length;

    // The load of the Provider entry.
    bytes = BitUtils.toBytes(this.load);
    System.arraycopy(bytes, 0, buffer, offset, bytes.length);
    offset+=bytes.length;

    // The max load of the Provider entry.
    bytes = BitUtils.toBytes(this.maxLoad);
    System.arraycopy(bytes, 0, buffer, offset, bytes.length);
    offset+=bytes.length;
    
    // The position of the Provider entry.
    bytes = BitUtils.toBytes(this.position);
    System.arraycopy(bytes, 0, buffer, offset, bytes.length);
    offset+=bytes.length;

    // The nodeID comes first, size followed by the bytes themselves.
    buffer[offset] = (byte) this.nodeId.length;
    offset++;

    System.arraycopy(this.nodeId, 0, buffer,  offset, this.nodeId.length);
    offset += this.nodeId.length;
    
    // The namespace comes last, size followed by the namespace string itself.
    buffer[offset] = (byte) this.namespace.length;
    offset++;

    System.arraycopy(this.namespace, 0, buffer,  offset, this.namespace.length);
    offset += this.namespace.length;

    return buffer;
  }

  /** 
   * Returns the level of the Provider.
   * 
   * @return The level of the Provider.
   */
  public short getLevel() {
    return this.level;
  }

  /**
   * Returns the position of the Provider.
   * 
   * @return The position of the Provider.
   */
  public long getPosition() {
    return this.position;
  }

  /**
   * Returns the load of the Provider.
   * 
   * @return The load of the Provider.
   */
  public short getLoad() {
    return this.load;
  }

  /**
   * Returns the max load of the Provider.
   * 
   * @return The max load of the Provider.
   */
  public short getMaxLoad() {
    return this.maxLoad;
  }

  /**
   * Returns the node-ID.
   */
  public byte[] getNodeId() {
    return this.nodeId;
  }

  /**
   * Sets the node-ID.
   */
  public void setNodeId(byte[] nodeId) {
    this.nodeId = nodeId;
  }

  /**
   * Returns the namespace.
   */
  public byte[] getNamespaceBytes() {
    return this.namespace;
  }
  
  /**
   * Returns the namespace.
   */
  public String getNamespace() {
    String nspace = new String(this.namespace);
  
    return nspace;
  }

  public short getLength() {
    return length;
  }
  
  public void setLength(short length) {
    this.length = length;
  }
  
  public void setLevel(short level) {
    this.level = level;
  }
  
  public short incrementLevel() {
    this.level += 1;
    
    return this.level;
  }

  public short decrementLevel() {
    this.level -= 1;
    
    return this.level;
  }
  
  public void setPosition(long position) {
    this.position = position;
  }
  
  /**
   * Compares the current RedirServiceProvider with the other RedirServiceProvider.
   * 
   * @return The comparison result: -1 smaller, 0 is equal and 1 bigger
   */
  @Override
  public int compareTo( Ordered otherEntry ) {
    RedirServiceProvider other = (RedirServiceProvider) otherEntry;
    int comparison;
    
    comparison = (new ByteArray(this.nodeId)).compareTo(new ByteArray(other.getNodeId()));
    
    return comparison;
  }
  
  /** 
   * Checks whether the Provider has already been allocated or not.
   * Returns true if the Provider is available.
   */
  public boolean isAvailable() {
    boolean isAvailable = false;

    // Load has not achieved maximum yet.
    if (this.load < this.maxLoad) {
      isAvailable = true;
    }
    
    return isAvailable;
  }

  /**
   * Returns the type code of the instance.
   * 
   * @return The type code of the instance.
   */
  public int getTypeCode() {
    return 1;
  }

  /**
   * Returns a string presentation of the instance.
   * 
   * @return A String presentation of the instance.
   */
  public String toString() {
    ByteArray hexString = new ByteArray(this.nodeId);
    String nspace = new String(this.namespace);
    String printout = "";

    printout += "length: " + this.length;    
    printout += ", level: " + this.level;
    printout += ", load: " + this.load;
    printout += ", max load: " + this.maxLoad;
    printout += ", position: " + this.position;
    printout += ", node-ID: " + "{" + hexString.toShortHexString() + "}";
    printout += ", namespace: " + nspace;

    return printout;
  }  
}
