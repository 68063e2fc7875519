package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.putget.PeerRedirect;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Runs the retry when the timer fires, calling get or put on the scheduler's client.
 */
class RedirRetryTimerTask extends ScheduledTask
{
  final RedirRetryTask owner;


  RedirRetryTimerTask(RedirRetryTask owner )
  {
    this.owner = owner;
  }


  @Override
  public void run( )
  {
    if(owner.isGet)
    {
      owner.scheduler.logMessage(
      "RedirRetryScheduler.execute( ): About to call IPutGet.get( )"
      );
      // beforeGetRetry runs before the get is issued, while afterPutRetry runs after the put.
      owner.request.beforeGetRetry(  );
      owner.scheduler.putGetClient.get(
                     owner.request.getKey(  ),
                     owner.request.getListener(),
                     owner.request.getOptions());
    }
    else
    {
      owner.scheduler.logMessage(
      "RedirRetryScheduler.execute( ): About to call IPutGet.put( )"
      );
      // The put goes to the redirect target; this requires getRedirect to be non-null for put
      // retries.
      PeerRedirect redir = owner.request.getRedirect();
      owner.scheduler.putGetClient.put(owner.request.getKey(),
                              owner.request.getValue(),
                              redir.getTarget(),
                              owner.request.getOptions(),
                              owner.request.getListener());
      owner.request.afterPutRetry();
    }
  }

}
