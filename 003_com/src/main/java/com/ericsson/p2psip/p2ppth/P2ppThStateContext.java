package com.ericsson.p2psip.p2ppth;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.ConfigData;

/**
 * Base class for the state objects context
 * (see the state pattern described in GOF.)
 */
public class P2ppThStateContext {
  /**
   * The variable that is needed to point to the base transaction that all states
   * know about to put contextual information to the master class -transaction.
   */
  private P2ppTransaction transaction;

  /**
   * The reference to the logger.
   */
  private P2pSipLogger logger;

  /**
   * The transaction starts as null and must be set before transaction() or getConfigData() is
   * used.
   */
  public P2ppThStateContext( P2pSipLogger logger ) {
    this.logger = logger;
    transaction = null;
  }

  public P2ppTransaction transaction() {
    return ( transaction );
  }

  public void transaction( P2ppTransaction transaction ) {
    this.transaction = transaction;
  }

  /**
   * Logs a string presentation of the parameter.
   * @param msg is the logged object.
   * @param logLevel is the logging level.
   */
  public void log( String msg, int logLevel ) {
    logger.log( msg, logLevel );
  }

  /**
   * Gets the reference to the logger.
   * @return P2pSipLogger is the logging utility.
   *
   */
  public P2pSipLogger getLogger() {
    return( logger );
  }

  /**
   * Gets the reference to the config data.
   * @return the configuration data object.
   */
  public ConfigData getConfigData() {
    // Throws NullPointerException if no transaction has been set yet.
    return ( transaction.getCore().getConfigData() );
  }

}
