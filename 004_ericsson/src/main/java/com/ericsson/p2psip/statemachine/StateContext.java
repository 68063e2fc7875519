package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.ConfigData;

/**
 * P2ppThStateContext is a context class for a state machine.
 * 
 *
 */

public class StateContext {

   /** Contains the current transaction. */
   private Transaction transaction;

   /** Provides logging for the transaction layer. */
   private P2pSipLogger logger;
   


   public StateContext(P2pSipLogger logger) {	   
      // Until setTransaction is called, getTransaction returns null and getConfig throws.
      this.transaction = null; //Initialized at later time.
      this.logger = logger;
   }
   


   /**
    * Returns the P2ppTransaction object that this context object is handling.
    *
    * @return transaction the transaction under context
    */

   public Transaction getTransaction() {
      return transaction;
   }
   



   /**
    * Set the transaction in this context.
    *
    * @param transaction
    */

   public void setTransaction(Transaction transaction) {
      this.transaction = transaction;
   }
   



   /**
    * Sends log message to logger component.
    *
    * @param message log message
    * @param severity the level of severity
    */

   public void log(String message, int severity) {
      logger.log(message, severity);
   }




   /**
    * Returns a logger object that can be used for logging purposes.
    *
    * @return logger logging related object
    */

   public P2pSipLogger getLogger() {
      return logger;
   }




   /**
    * Returns the config data of the transaction's stack.
    *
    * @return config data config data
    */

   public ConfigData getConfig() {
      // Requires a transaction to be set.
      return transaction.getStack().getConfigData();
   }
   
}
