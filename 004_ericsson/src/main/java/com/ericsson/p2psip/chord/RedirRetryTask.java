package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.redir.PendingOperation;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;

/**
 * Holds one pending retry: the request, whether it is a get, and the delay.
 */
public class RedirRetryTask
{
  private int delay;
  private MyTimerTask timerTask;
  final RedirRetryScheduler scheduler;
  PendingOperation request;
  boolean isGet; 


  public RedirRetryTask(RedirRetryScheduler s, PendingOperation request, int delay, boolean isGet)
  {
    scheduler = s;
    this.request = request;
    this.delay = delay;
    this.isGet = isGet;
  }


  final void start( )
  {
    timerTask = new RedirRetryTimerTask(this);
    scheduler.debug(
        "RedirRetryScheduler.execute( ): Starting a timer. Delay: " + delay
     );
    // A new MyTimer is created for each retry to schedule the timer task after the delay in
    // milliseconds.
    new MyTimer( ).schedule(timerTask, delay);
  }

} // END class RedirRetryTask
