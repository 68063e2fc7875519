/*
 * Resends the last response and doubles the retransmit interval, capping it at T2; for example
 * 500, 1000, 2000, 4000, 4000 with the defaults. It then schedules itself again.
 */
package com.ericsson.jiam.sip;

import com.ericsson.jiam.Configuration;
import com.ericsson.p2psip.timer.ScheduledTask;

class TimerGTask
extends ScheduledTask
{
  final ServerTransaction2 transaction;

  TimerGTask(ServerTransaction2 aTransaction) {
    transaction = aTransaction;
  }

  @Override
  public void run() {
    try {
      transaction.sendResponse(transaction.lastResponse);
      int timerT2 = Configuration.getProperty("sipTimerT2",4000);
      // Transaction.retransmitInterval = Min(Transaction.retransmitInterval * 2, timerT2)
      transaction.retransmitInterval = Math.min(transaction.retransmitInterval << 1,timerT2);
      // Restart the timer with the new interval
      transaction.scheduleTimerG();
    }
    catch ( com.ericsson.jiam.sip.SipException ex )  {
      transaction.handleException(ex);
    }
  }
}
