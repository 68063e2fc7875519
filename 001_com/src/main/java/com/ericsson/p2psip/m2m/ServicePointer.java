/*
 * Holds one service pointer record (an id, a name, an IP endpoint and two long timestamps) and
 * converts it to and from a binary layout. writeTo and toBytes emit the same field order: int id,
 * 32-byte name, endpoint, lastUpdate, then expiration. readFrom parses in that order, so a record
 * written by either can be read back. readFrom fills a default instance through the setters.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;
import java.io.Serializable;

public class ServicePointer implements Serializable
{
  private static final long serialVersionUID = -6334752500624757412L;

  // size of the respective elements in the ServicePointer record
  public static final int INT_SIZE    = 4;
  public static final int NAME_SIZE   = 32;
  public static final int HASH_SIZE   = 16;
  public static final int IP_SIZE     = 4;
  public static final int LONG_SIZE   = 8;
  
  /**
   * Fixed capacity that toBytes allocates; the id, name and two longs take 52 of these bytes, and
   * the rest is left for the endpoint encoding.
   */
  public static final int RECORD_SIZE = 72;

  private int       id;
  private String    name;
  private IPEndpoint endpoint;
  
  private long      lastUpdate;
  private long      expiration;

  public ServicePointer()
  {
    // -1 marks an unset id and unset timestamps; the name starts empty and the endpoint starts as
    // a fresh default object.
    id = -1;
    name = "";
    endpoint = new IPEndpoint();
    lastUpdate = -1;
    expiration = -1;
  }
  
  /**
   * Copies field by field; the endpoint reference is shared with the source, so a change to that
   * endpoint object shows in both pointers.
   */
  public ServicePointer(ServicePointer servicePointer)
  {
    this.id = servicePointer.id;
    this.name = servicePointer.name;
    this.endpoint = servicePointer.endpoint;
    this.lastUpdate = servicePointer.lastUpdate;
    this.expiration = servicePointer.expiration;
  }

  public ServicePointer(int id, String name, IPEndpoint endpoint, long lastUpdate, long expiration)
  {
    this.id = id;
    this.name = name;
    this.endpoint = endpoint;
    this.lastUpdate = lastUpdate;
    this.expiration = expiration;
  }

  public void writeTo(EncodedSequence encodedSequence)
  {
    encodedSequence.addInt(this.id);

    // The name always takes exactly NAME_SIZE bytes: it is encoded with the platform default
    // charset, cut after 32 bytes if longer, and padded with zero bytes if shorter, e.g. "temp"
    // gives 4 bytes then 28 zeros.
    byte nameBytes[] = new byte[NAME_SIZE];

    System.arraycopy(this.name.getBytes(), 0, nameBytes, 0, Math.min(this.name.getBytes().length, NAME_SIZE));
    encodedSequence.add(nameBytes);

    endpoint.encode(encodedSequence);

    encodedSequence.addLong(this.lastUpdate);
    encodedSequence.addLong(this.expiration);
  }

  public static ServicePointer readFrom(EncodedSequence encodedSequence)
  {
    ServicePointer servicePointer = new ServicePointer();

    servicePointer.setId(encodedSequence.parseInt());
    // trim() drops the zero padding, and any leading or trailing spaces the name had, so "temp"
    // followed by 28 zeros comes back as "temp".
    servicePointer.setName(new String(encodedSequence.parseByteArray(NAME_SIZE)).trim());
    servicePointer.setEndpoint(IPEndpoint.parse(encodedSequence));
    servicePointer.setLastUpdate(encodedSequence.parseLong());
    servicePointer.setExpiration(encodedSequence.parseLong());

    return servicePointer;
  }

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public IPEndpoint getEndpoint()
  {
    return endpoint;
  }

  public void setEndpoint(IPEndpoint endpoint)
  {
    this.endpoint = endpoint;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public long getLastUpdate()
  {
    return lastUpdate;
  }

  public void setLastUpdate(long lastUpdate)
  {
    this.lastUpdate = lastUpdate;
  }

  public long getExpiration()
  {
    return expiration;
  }

  public void setExpiration(long expiration)
  {
    this.expiration = expiration;
  }

  public byte[] toBytes()
  {
    // Same encoding as writeTo, but into a new sequence of RECORD_SIZE capacity whose bytes are
    // returned.
    EncodedSequence encodedSequence = new EncodedSequence(RECORD_SIZE);

    encodedSequence.addInt(id);

    byte byteName[] = new byte[NAME_SIZE];

    System.arraycopy(this.name.getBytes(), 0, byteName, 0, Math.min(this.name.getBytes().length, NAME_SIZE));
    encodedSequence.add(byteName);

    endpoint.encode(encodedSequence);

    encodedSequence.addLong(this.lastUpdate);
    encodedSequence.addLong(this.expiration);
    
    return encodedSequence.getBytes();
  }

  public String toString()
  {
    StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append("[").append(this.id).append(" | ").append(this.name)
      .append(" | ").append(this.endpoint.getIpAddress().toString()).append(":")
      .append(this.endpoint.getPort()).append(" | ").append(this.lastUpdate)
      .append(" | ").append(this.expiration).append("]");
    
    return stringBuilder.toString();
  }
}
