package com.ericsson.p2psip.p2ppth;

/**
 * Constants used in the transaction handler.
 */
public interface P2ppThConstants {
  /**
   * Success return value.
   */
  public static final int SUCCESS = 1;


  /**
   * Failure return value.
   */
  public static final int FAILURE = 2;

}
