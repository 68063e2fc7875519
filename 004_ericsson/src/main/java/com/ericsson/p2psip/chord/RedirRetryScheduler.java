package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.putget.PutGetClient;
import com.ericsson.p2psip.putget.PutGetRequest;
import com.ericsson.p2psip.putget.RetryScheduler;

/**
 * Retries redirected put and get requests after a delay, using a timer per request.
 */
public class RedirRetryScheduler implements RetryScheduler
{
    PutGetClient putGetClient;
    private Logger log;
    
    public RedirRetryScheduler(PutGetClient p)
    {
        putGetClient = p;
        log = Logger.getLogger("RdrRtrSched");
    }

    
  /**
   * Schedules a retry of the request after the given delay.
   *
   * @param request the request to retry
   * @param delay The delay time in milliseconds. 
   * @param isGet if true, then this is a GET request. In this case, the retry
   *              is done using a get( ) method. Otherwise, a put( ) is done.
   */
  @Override
  public void scheduleRetry(PutGetRequest request, int delay, boolean isGet)
  {
    // Each retry gets its own task and timer; nothing here cancels or limits them.
    RedirRetryTask task = new RedirRetryTask(this, request, delay, isGet);
    task.start();
  }


  /**
   * This gives the task classes access to this scheduler's logger.
   */
  final void logMessage(String msg)
  {
    log.info(msg);
  }

} // END class RedirRetryScheduler
