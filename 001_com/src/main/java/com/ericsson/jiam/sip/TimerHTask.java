package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.p2psip.timer.ScheduledTask;

class TimerHTask
extends ScheduledTask
{
  final ServerTransaction2 transaction;

  TimerHTask(ServerTransaction2 aTransaction) {
    transaction = aTransaction;
  }

  @Override
  public void run() {
    // Closing also removes the transaction from the ServerTransport connection table.
    try {
      // This will terminate this transaction quietly.
      transaction.close();
    }
    catch ( Exception ex ) {
      SipLog.logInfo("SipServerTransaction.setTimerH(): ERROR: An exception was caught: " + 
                      ex.toString(),64);
    }

    // Use the exception handler to inform the user
    transaction.handleException(new com.ericsson.jiam.sip.SipException(this + " failed (timer H expired)"));
  }
}
