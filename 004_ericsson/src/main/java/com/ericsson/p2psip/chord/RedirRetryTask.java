package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.putget.PutGetRequest;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Holds one pending retry: the request, whether it is a get, and the delay.
 */
public class RedirRetryTask
{
  private int delay;
  private ScheduledTask timerTask;
  final RedirRetryScheduler scheduler;
  PutGetRequest request;
  boolean isGet; 


  public RedirRetryTask(RedirRetryScheduler s, PutGetRequest request, int delay, boolean isGet)
  {
    scheduler = s;
    this.request = request;
    this.delay = delay;
    this.isGet = isGet;
  }


  final void start( )
  {
    timerTask = new RedirRetryTimerTask(this);
    scheduler.logMessage(
        "RedirRetryScheduler.execute( ): Starting a timer. Delay: " + delay
     );
    // A new Clock is created for each retry to schedule the timer task after the delay in
    // milliseconds.
    Clock clk = new Clock( );
    clk.schedule(timerTask, delay);
  }

} // END class RedirRetryTask
