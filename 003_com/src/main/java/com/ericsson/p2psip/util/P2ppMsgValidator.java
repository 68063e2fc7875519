package com.ericsson.p2psip.util;

import com.ericsson.p2psip.logger.P2pSipLogger;

/**
 * This class contains methods for validating messageheader and -body fields.
 */
public class P2ppMsgValidator {

  /**
   * A private constructor that prevents instantiating this class.
   */
  private P2ppMsgValidator() {}

  /**
   * Checks to see if the AB-bit is set correctly. AB-bit can be 0 or 1.
   * 
   * @param AB
   *          AB bit
   * @return false if AB is incorrect.
   */
  public static boolean validateAB(int AB) {
    // The byte casts are just 0 and 1; any other int, including negatives, is rejected.
    if ((AB != (byte) 0) && (AB != (byte) 1)) {
      P2pSipLogger.getInstance().log(
          "P2ppMsgValidator.validateAB( ): Invalid AB value: " + AB,
          2);
      return false;
    }
    return true;
  }
}
