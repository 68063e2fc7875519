package com.ericsson.p2psip.redir;

/**
 * REDIR related exceptions.
 */
public class RedirException extends Exception {

  /**
   * Constructor.
   * 
   * @param message The details message.
   */
  public RedirException(String message) {
    // Carries only a message; no cause is chained.
    super(message);
  }
}
