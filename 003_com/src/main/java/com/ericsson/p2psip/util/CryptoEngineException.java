package com.ericsson.p2psip.util;

/**
 * This class represents crypto exceptions
 * 
 *
 */
public class CryptoEngineException extends Exception {
  /**
   * Constructor
   * @param message exception's message
   */
  public CryptoEngineException(String message) {
    // The message is the only state this exception holds.
    super(message);
  }
}
