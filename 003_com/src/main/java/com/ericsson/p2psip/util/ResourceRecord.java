package com.ericsson.p2psip.util;

import com.ericsson.p2psip.timer.MyTimer;

/**
 * ResourceRecord abstract class represents the basic
 * record found in P2PSIP protocol's databases.
 */
public abstract class ResourceRecord {

  //
  //Constants
  //

  public static final int CONTACT_RECORD_KIND = 0;
  public static final String CONTACT_RECORD = "contact-record";
  public static final int TURN_SERVER_KIND = 1;
  public static final String TURN_SERVER_RECORD = "turn-server";
  public static final int TEST_KIND = 2;
  public static final String TEST_RECORD = "test-record";
  public static final int BYTE_SEQUENCE_KIND = 3;
  public static final String BYTE_SEQUENCE_RECORD = "byte-sequence-record";
  public static final int REDIR_KIND = 4;
  public static final String REDIR_RECORD = "redir-record";
  public static final int INVALID_KIND = -1;

  //
  //Members
  //

  private PeerID resourceID; //use getResourceID() and setResourceID()
  private int kindID; //use getKindID() and setKindID()

  //absolute time in milliseconds when the record expires
  //if set to -1 then the record will NOT expire
  private long expiryTime;

  //
  //Constructors
  //

  /**
   * Constructs a new ResourceRecord, specifying
   * resource's ID, kind ID and life time in milliseconds
   * from now.
   */
  public ResourceRecord(byte[] resID, int kindID, long lifeTime) {

    this.kindID = kindID;

    // A null resID leaves resourceID null, and then compareTo, equals and toString throw
    // NullPointerException.
    if (resID == null)
      this.resourceID = null;
    else
      resourceID = new PeerID(resID, resID.length);

    // A lifetime of zero or less stores -1, meaning the record never expires.
    if (lifeTime > 0)
      expiryTime = MyTimer.getTime() + lifeTime;
    else
      expiryTime = -1; //never expires
  }

  /**
   * Constructs a new ResourceRecord, specifying
   * resource's ID, kind ID and life time in milliseconds
   * from now.
   */
  public ResourceRecord(PeerID resID, int kindID, int lifeTime) {

    resourceID = resID;
    this.kindID = kindID;

    // This has the same rule as the byte[] constructor: a non-positive lifetime means the record
    // never expires.
    if (lifeTime > 0)
      setExpiryTime(MyTimer.getTime() + lifeTime);
    else
      setExpiryTime(-1);
  }

  //
  //Accessors
  //

  /**
   * Returns the ID of this resource
   */
  public PeerID getResourceID() {
    return resourceID;
  }

  /**
   * Sets the ID of this resource
   */
  public void setResourceID(PeerID id) {
    resourceID = id;
  }

  /**
   * Sets the expiry time of this resource
   */
  public void setExpiryTime(long value) {
    expiryTime = value;
  }

  /**
   * Returns the expiry time of this resource
   */
  public long getExpiryTime() {
    return expiryTime;
  }

  /**
   * Returns the time in milliseconds from now until
   * the expiry time of the record.
   */
  public int getRemainingLifeTime() {

    long currentTime = MyTimer.getTime();
    // If the record never expires (-1), this returns Integer.MAX_VALUE. The long difference is
    // clamped to the int range, so a lifetime longer than about 24.8 days gives Integer.MAX_VALUE.
    if (expiryTime == -1)
      return Integer.MAX_VALUE;
    return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, expiryTime - currentTime));
  }

  /**
   * Returns the kind ID of this resource
   */
  public int getKindID() {
    return kindID;
  }

  /**
   * Sets the kind of this resource
   */
  public void setKindID(int value) {
    kindID = value;
  }

  /**
   * Compares this resource's ID with another record's ID.
   * Returns <0 if this ID is smaller, >0 if it is greater
   * and 0 if both IDs are equal.
   */
  public int compareTo(ResourceRecord another) {
    // This compares only the resource IDs, so records of different kinds with the same ID compare
    // as 0.
    return resourceID.compareTo(another.resourceID);
  }

  /**
   * Compares this resource's ID with the given Peer ID.
   * Returns <0 if this ID is smaller, >0 if it is greater
   * and 0 if both IDs are equal.
   */
  public int compareTo(PeerID pid) {
    return resourceID.compareTo(pid);
  }

  /**
   * Prints out ResourceRecord's key and value pairs
   */
  @Override
  public String toString() {
    String result = "";

    result += ("Resource ID: " + resourceID.toShortHexString() + "\n");
    result += ("Kind-ID: " + kindID + "\n");
    result += ("Expires: " + expiryTime + "\n");

    return result;
  }

  /**
   * Compares two resource record objects and returns TRUE
   * if they contain same resource key and same value kind ID.
   * Any other values are not taken into account
   */
  public boolean equals(ResourceRecord another) {

    if (kindID != another.kindID)
      return false;

    if (resourceID.compareTo(another.resourceID) != 0)
      return false;

    return true;
  }

  /**
   * Returns a string representation of kind value from
   * integer value given to it
   */
  public static String kindToStr(int kind) {
    String result;
    switch (kind) {
    case CONTACT_RECORD_KIND:
      result = CONTACT_RECORD;
      break;
    case TURN_SERVER_KIND:
      result = TURN_SERVER_RECORD;
      break;
    case TEST_KIND:
      result = TEST_RECORD;
      break;
    case BYTE_SEQUENCE_KIND:
      result = BYTE_SEQUENCE_RECORD;
      break;
    case REDIR_KIND:
      result = REDIR_RECORD;
      break;
    // Any kind without a name here, including INVALID_KIND, maps to "Unknown", so strToKind cannot
    // reverse it.
    default:
      result = "Unknown";
    }

    return result;
  }

  /**
   * Returns a value from string representation of
   * kind to integer format
   */
  public static int strToKind(String namespace) {

    // Names are matched case-insensitively. An unmatched name yields INVALID_KIND (-1), but a null
    // name throws.
    int result = INVALID_KIND;

    if (namespace.equalsIgnoreCase(CONTACT_RECORD))
      result = CONTACT_RECORD_KIND;
    else if (namespace.equalsIgnoreCase(TURN_SERVER_RECORD))
      result = TURN_SERVER_KIND;
    else if (namespace.equalsIgnoreCase(BYTE_SEQUENCE_RECORD))
      result = BYTE_SEQUENCE_KIND;
    else if (namespace.equalsIgnoreCase(TEST_RECORD))
      result = TEST_KIND;
    else if (namespace.equalsIgnoreCase(REDIR_RECORD))
      result = REDIR_KIND;

    return result;
  }

  /**
   * Returns an estimate of the encoded length. This
   * is an approximation and might not be accurate.
   */
  public abstract int getLengthEstimate();

  /**
   * Returns this ResourceRecord encoded as byte string
   */
  public abstract byte[] getBytes();

  }
