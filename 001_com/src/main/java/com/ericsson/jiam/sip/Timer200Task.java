/*
 * Sends the transaction's most recently stored response once the 200 ms timer fires, then sets
 * ackReceived so that send() drops any later 100 response.
 */
package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.p2psip.timer.ScheduledTask;

class Timer200Task
extends ScheduledTask
{
  final ServerTransaction2 transaction;

  Timer200Task(ServerTransaction2 aTransaction) {
    transaction = aTransaction;
  }

  @Override
  public void run() {
    try {
      transaction.sendResponse(transaction.lastResponse);
      transaction.ackReceived = true; // Prevents sending another 100 Trying later
    }
    catch ( com.ericsson.jiam.sip.SipException ex )  {
      // A send failure has already closed the transaction inside sendResponse(); here it is only
      // reported.
      transaction.handleException(ex);
    }
    catch ( Exception ex )  {
      SipLog.logInfo("SipServerTransaction.setTimer200ms(): ERROR: An Exception was caught: " + 
                    ex.toString(),64);
    }
  }
}
