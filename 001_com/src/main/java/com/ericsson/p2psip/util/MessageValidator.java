package com.ericsson.p2psip.util;

import com.ericsson.p2psip.log.Log;

/**
 * Class for validating P2P-Psp messages.
 */
public class MessageValidator {

	// constructor
	private MessageValidator() {};

    /**
	 * Validates the AB flag of a message
     *
	 * @param ab The AB flag value
	 * @return True if the flag value is correct, false otherwise
     */
	public static boolean isValidAb(int ab) {
		// Only 0 and 1 are valid. Other values are logged at level 2 and rejected.
		if ((ab == 0 || ab == 1)) {
			return true;
		}
		Log.createDefault().logMessage("P2ppMsgValidator.validateAB( ): Invalid AB value: " + ab, 2);
		return false;
	}

}
