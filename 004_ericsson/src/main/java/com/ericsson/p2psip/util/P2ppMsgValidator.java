/*
 * Checks a message field that may only be 0 or 1, logging any other value at level 2 and returning
 * false.
 */
package com.ericsson.p2psip.util;

import com.ericsson.p2psip.log.Logger;

public class P2ppMsgValidator {
      private P2ppMsgValidator() {

      }

      public static boolean validateAB(int n) {
              if ((n == 0) || (n == 1))
                return true;
            else {
                  Logger.getInstance().log("P2ppMsgValidator.validateAB( ): Invalid " +
                                     "AB value: "+n, 2);
                  return false;
          }
      }
}
