package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.bits.ByteArray;
import com.ericsson.p2psip.bits.MathUtils;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.Sha1;

/**
 * This class contains the utility functions used with the REDIR DHT.
 */
public abstract class RedirUtils {

  /**
   * The inputs are joined as decimal text with no separator, e.g. "abc", 2, 15 become "abc215",
   * and that text is hashed.
   */
  public static byte[] generateKey( String dataId, int level, long position ) {
    // Generate a hash from the ID and create the key.
    String ID = dataId + level + position;

    // Encoded with the platform default charset, so non-ASCII IDs depend on it.
    byte[] key = ID.getBytes();

    // Sized to NODE_ID_SIZE, the 20-byte SHA-1 output.
    byte[] digest = new byte[ RedirConstants.NODE_ID_SIZE ];
    Sha1.computeSha1( key, key.length, digest );

    return digest;
  }

  /**
   * Using the given dividend, divisor and partition we can check
   * whether the node responsible is one or more steps away.
   * 
   * @param dividendBytes The ID to be divided.
   * @param partition The number of last digits following the
   * initial number.
   * 
   * @return Distance from the smallest binary number at
   * the beginning and the partition.
   * 
   */
  public static long getNodeResponsibleFor(byte[] dividendBytes, int partition) {
    // With partition 2, the divisor is 100 and the boundary is the all-0xFF value of the ID's
    // width divided by 100. The result is the ID divided by that boundary, the index of its slice.
    Log LOG = Log.create("RedirUtils");

    // Take the highest number possible for the given width and divide it
    // with partition.
    long divisor = pow( (long) 10, (long) partition );

    // Divide the dividend - ID we're trying to store - by the divisor.
    ByteArray zeroStartByte;
    // Width follows the dividend, so IDs of different lengths get different boundaries.
    zeroStartByte = new ByteArray( (byte)255, dividendBytes.length );

    ByteArray dividendBytes2 = new ByteArray( dividendBytes );
    ByteArray dividerBytes2 = MathUtils.divideByLong( zeroStartByte, divisor );

    // The dividend is smaller than the divisor.
    if ( dividendBytes2.compareTo( dividerBytes2 ) < 0 ) {
      // IDs below the first boundary fall in slice 0.
      return 0;
    }

    ByteArray result = MathUtils.divide( dividendBytes2, dividerBytes2 );

    // The check avoids building the debug string when not logging at level 5.
    if ( LOG.getLevel() >= 5 ) {
      LOG.debug( "RedirUtils.getNodeResponsibleFor( ):\ndividend: "
          + dividendBytes2.toString()
          + "\ndivisor:  "
          + dividerBytes2.toString()
          + "\nresult:   "
          + result.toString() );
    }

    // The result can be larger than (1024 * 1024) - 1.
    long resultLong = result.getValueAsLong();
    
    return resultLong;
  }

  /**
   * Power calculation.
   * 
   * @param number The number to be powered.
   * @param exponent The power.
   * 
   * @return The value after the mathematical operation.
   */
  public static long pow(long number, long exponent) {
    // Repeated multiplication; an exponent of 0 or below returns 1. The first band whose base
    // floor the number reaches decides, e.g. base 10 passes up to exponent 19. Numbers below 4 are
    // not checked.
    long sum = 1;
    
    // Check the implementation limitations.
    if (number >= 34 && exponent > 12) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    else if (number >= 30 && exponent > 13) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    else if (number >= 26 && exponent > 13) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    else if (number >= 24 && exponent > 13) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    else if (number >= 22 && exponent > 14) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    else if (number >= 20 && exponent > 14) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    else if (number >= 18 && exponent > 15) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    else if (number >= 16 && exponent > 16) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    else if (number >= 14 && exponent > 16) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    else if (number >= 12 && exponent > 17) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent);      
    }
    else if (number >= 10 && exponent > 19) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    else if (number >= 8 && exponent > 21) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    else if (number >= 6 && exponent > 24) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    else if (number >= 4 && exponent > 32) {
      throw new NumberFormatException("RedirUtils.pow( ): "
          + "Too high exp: "
          + exponent
          + ", number: "
          + number);      
    }
    
    // Calculate the power.
    for (int i = 0; i < exponent; i++) {
      sum *= number;
    }    

    return sum;
  }

}
