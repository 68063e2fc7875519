package com.ericsson.p2psip.p2ppparser;

/**
 * The class 'P2ppParseException' raises exceptions for the parser. The class
 * also returns the exception message (with a meaningful description the
 * exception that has occurred).
 */
public class P2ppParseException extends Exception {
  
  /**
   * Constructor. Used to store the exception message.
   */
  public P2ppParseException(String msg){
    // The message should say what failed while parsing, since callers get no other detail.
    super(msg);
  }

}
