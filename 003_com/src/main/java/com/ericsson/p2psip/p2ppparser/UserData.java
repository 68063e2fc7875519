package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitOperations;

/**
 * P2pp UserData TLV.
 *
 * <pre>
 *                                                   1  1  1  1  1  1  1  1
 *                                                   0  1  2  3  4  5  6  7
 *                                                  |--|--|--|--|--|--|--|--|
 *                                               0  |          JoinDelay    |
 *                                                  |--|--|--|--|--|--|--|--|
 *                                               1  |R | Uptime            |
 *                                                  |--|--|--|--|--|--|--|--|
 *                                               2  |       FastStartTime   |
 *                                                  |--|--|--|--|--|--|--|--|
 *                                               3  |   Time to end of meas.|
 *                                                  |--|--|--|--|--|--|--|--|
 *                                               4  |      Username         |
 *                                                  |--|--|--|--|--|--|--|--|
 *                                               5  |        :              |
 *                                                  |--|--|--|--|--|--|--|--|
 *
 *   R = A fast start has taken place in the overlay
 * </pre>
 */
public class UserData extends TlvObject {

  /**
   * The used user name.
   */
  private byte [] userName;

  /**
   * The join delay in milliseconds.
   */
  private int joinDelay;

  /**
   * The used start mechanism.
   */
  private boolean isFastStart;

  /**
   * The uptime in milliseconds (peers fairly stable)
   */
  private int uptime;

  /**
   * The fast start time in milliseconds.
   */
  private int fastStartTime;

  /**
   * The time to end of measurement. 0 means that no information
   * about the end of the measurement.
   */
  private int timeToEndOfMeasurement;


  /**
   * Copy constructor: the user name bytes are copied into a new array, so later changes to the
   * source array do not show in this copy. Throws NullPointerException if another.userName is
   * null.
   */
  public UserData( UserData another ) {
    super( another );
    userName = new byte[ another.userName.length ];
    System.arraycopy( another.userName, 0, userName,
                      0, another.userName.length );
    joinDelay =  another.joinDelay;
    uptime = another.uptime;
    isFastStart = another.isFastStart;
    fastStartTime = another.fastStartTime;
    timeToEndOfMeasurement = another.timeToEndOfMeasurement;
  }
  /**
   * Constructs a UserData TLV.
   * @param AB is the AB field of the TLV header.
   * @param userName is the used user name.
   * @param joinDelay is the join delay.
   * @param uptime is uptime of the peer.
   * @param isFastStart indicates whether a fast start took place.
   * @param fastStartTime is the fast start time.
   * @param timeToEndOfMeasurement is the time to end of measurement.
   */
  public UserData( int AB, byte [] userName, int joinDelay,
                   int uptime, boolean isFastStart,
                   int fastStartTime, int timeToEndOfMeasurement ) {
    // The type byte is 85 and the starting object length is 0. The four int fields and the user
    // name add their sizes to objectLength below.
    super( AB, P2ppConstants.USER_DATA, 0 );
    //Set the user name.
    int unLength = userName.length;
    // The caller's array is copied, so later edits to it do not change this TLV. A null userName
    // throws NullPointerException, and an empty one adds 0 bytes.
    this.userName = new byte[ unLength ];
    System.arraycopy( userName , 0,
                      this.userName, 0 , unLength );
    //Add the length of the username to the object length.
    objectLength += unLength;
    this.joinDelay = joinDelay;
    //Add the join delay to the object length.
    objectLength += 4;
    this.isFastStart = isFastStart;
    this.uptime = uptime;
    //Add the uptime to the object length.
    objectLength += 4;
    this.fastStartTime = fastStartTime;
    //Add the fast start time to the object length.
    objectLength += 4;
    this.timeToEndOfMeasurement = timeToEndOfMeasurement;
    //Add the time to end of measurement to the object length.
    objectLength += 4;
  }

  /**
   * Encodes the member variables of the UserData into a
   * byte array.
   * @return byte [] is the byte array.
   *
   */
  @Override
  public byte [] getBytes() {
    // Layout: 6 header bytes, then four 4-byte rows, then the user name. A 5-byte name gives 6 +
    // 16 + 5 = 27 bytes, which must match tlvSize().
    int i = 0; //Location within the array.
    byte [] b = new byte[ tlvSize() ];
    byte [] bytes =  super.getBytes();
    // Only the first 6 bytes of the base encoding are taken as the TLV header.
    System.arraycopy( bytes, 0, b, i, 6 );
    i += 6;
    //Set the join delay.
    bytes = BitOperations.splitIntToBytes( joinDelay );
    System.arraycopy( bytes, 0, b, i, 4 );
    i += 4;
    //Set the uptime and the isFastStart fields.
    int row = 0;
    // Uptime fills bits 0..30 only, and bit 31 carries the fast start flag R. An uptime that needs
    // more than 31 bits cannot be encoded here.
    row = BitOperations.setBitsInInt( row, 0, 31, uptime );
    // Bit 31 is set or cleared explicitly on every call, so R always reflects isFastStart.
    if ( isFastStart ) {
      row = BitOperations.setBitInInt( row, 31, 1 );
    }
    else {
      row = BitOperations.setBitInInt( row, 31, 0 );
    }
    bytes = BitOperations.splitIntToBytes( row );
    System.arraycopy( bytes, 0, b, i, 4 );
    i += 4;
    //Set the fast start time
    bytes = BitOperations.splitIntToBytes( fastStartTime );
    System.arraycopy( bytes, 0, b, i, 4 );
    i += 4;
    //Set the time to end of measurement.
    bytes = BitOperations.splitIntToBytes( timeToEndOfMeasurement );
    System.arraycopy( bytes, 0, b, i, 4 );
    i += 4;
    //Set the user name.
    System.arraycopy( userName, 0, b, i, userName.length );
    i += userName.length;
    return b;
  }

  /**
   * Gets the string presentation of the UserData.
   * @return String is the string presentation of the UserData.
   */
  @Override
  public String toString() {
    String contents = new String( "" );

    contents += "<UserData>\n";
    contents += super.toString();
    contents += "  Join delay: " + joinDelay + "\n";
    contents += "  Fast start: " + isFastStart + "\n";
    contents += "  Uptime: " + uptime + "\n";
    contents += "  Fast start time: " + fastStartTime + "\n";
    contents += "  Time to end of measurement: " + timeToEndOfMeasurement + "\n";
    contents += "  Username: ";
    // The name is shown as signed decimal byte values separated by spaces, then decoded with the
    // platform default charset.
    for ( int i = 0; i < userName.length; i++ ) {
      contents += userName[ i ];
      if ( i < userName.length - 1 ) {
        contents += " ";
      }
    }

    contents += " (" + new String( userName ) + ")";

    contents += "\n";

    contents += "</UserData>\n";

    return contents;
  }

  /**
   * Gets the used user name.
   * @return String is the user name.
   *
   */
  public String getUserName() {
    // Decoded with the platform default charset, so non-ASCII names may not round-trip.
    return ( new String( userName ) );
  }

  /**
   * Gets the join delay of the receiver peer.
   * @return int is the join delay in milliseconds.
   */
  public int getJoinDelay() {
    return ( joinDelay );
  }

  /**
   * Indicates whether a fast start took place in the overlay.
   * @return boolean is true if a fast start took place in the overlay.
   */
  public boolean isFastStart() {
    return ( isFastStart );
  }

  /**
   * Gets the provided uptime of the peers in the overlay.
   * @return int is the uptime in milliseconds.
   */
  public int getUptime() {
    return ( uptime );
  }

  /**
   * Gets the fast start time value in milliseconds.
   * @return int is the fast start time in milliseconds.
   */
  public int getFastStartTime() {
    return ( fastStartTime );
  }

  /**
   * Gets the time (in milliseconds) to the end of the
   * measurement.
   * @return int is the time to end of measurement in milliseconds.
   */
  public int getTimeToEndOfMeasurement() {
    return (timeToEndOfMeasurement);
  }
}
