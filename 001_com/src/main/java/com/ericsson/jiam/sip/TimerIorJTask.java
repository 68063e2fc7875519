package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.p2psip.timer.ScheduledTask;

class TimerIorJTask
extends ScheduledTask
{
  final ServerTransaction2 transaction;

  TimerIorJTask(ServerTransaction2 aTransaction) {
    this.transaction = aTransaction;
  }

  @Override
  public void run() {
    try {
      SipLog.logInfo("SipServerTransaction.setTimerIorJ(): " +
                    "Timer I or J fired. Closing the transaction.", 64);
      // This will terminate this transaction quietly. 
      // (This removes it from the ServerTransport's list).
      transaction.close();
    }
    catch ( Exception ex ) {
      // A failing close() is only logged; unlike timer H, this task does not report anything to
      // the transaction.
      SipLog.logInfo("SipServerTransaction.setTimerIorJ(): ERROR: An exception was caught: " +
                       ex.toString(), 64);
    } 
  } 
}
