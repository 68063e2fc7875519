package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.redir.RedirServiceProvider;
import com.ericsson.p2psip.timer.MyTimerTask;

/**
 * Runs the retry when the timer fires, calling get or put on the scheduler's client.
 */
class RedirRetryTimerTask extends MyTimerTask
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
      owner.scheduler.debug(
      "RedirRetryScheduler.execute( ): About to call IPutGet.get( )"
      );
      // The get count is incremented before the get is issued, the put count after the put.
      owner.request.incrementGetCount(  );
      owner.scheduler.dht.get(
                     owner.request.getResourceID(  ),
                     owner.request.getId(),
                     owner.request.getNamespace());
    }
    else
    {
      owner.scheduler.debug(
      "RedirRetryScheduler.execute( ): About to call IPutGet.put( )"
      );
      // The put carries the service provider record; this requires getValue to be non-null for put
      // retries.
      RedirServiceProvider rsp = owner.request.getValue();
      owner.scheduler.dht.put(owner.request.getResourceID(),
                              owner.request.getDictionaryKey(),
                              rsp.getBytes(),
                              owner.request.getNamespace(),
                              owner.request.getId());
      owner.request.incrementPutCount();
    }
  }

}
