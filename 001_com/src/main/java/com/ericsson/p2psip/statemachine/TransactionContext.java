package com.ericsson.p2psip.statemachine;
import com.ericsson.p2psip.logger.P2pSipLogger;

import com.ericsson.p2psip.util.ConfigData;

/**
 * Stores information about the transactions which are needed by the state machine.
 */
public class TransactionContext
{   
  /**
   * Null until setTransaction is called; getTransaction and getConfig depend on it being set
   * first.
   */
  private Transaction transaction;
  private P2pSipLogger logger;
  
  public TransactionContext( P2pSipLogger logger)
  {
    this.logger = logger;
    this.transaction = null;
  }
  
  
  /**
   * @return Transaction that is using this transaction context.
   */
  public Transaction getTransaction()
  {
    return this.transaction;
  }
  
  
  /**
   * Sets the transaction that is using this transaction context.
   * @param transaction The transaction that is using this transaction context.
   */
  public void setTransaction( Transaction transaction)
  {
    this.transaction = transaction;
  }
  
  
  public void log( String theText, int logLevel)
  {
    this.logger.logWithoutTimestamp( theText, logLevel);
  }
  
  
  public P2pSipLogger getLogger()
  {
    return this.logger;
  }
  
  
  /**
   * Throws NullPointerException if no transaction has been set yet.
   */
  public ConfigData getConfig()
  {
    return this.transaction.getStack().getConfigData();
  }
}
