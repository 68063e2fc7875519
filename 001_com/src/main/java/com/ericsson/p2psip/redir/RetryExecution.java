package com.ericsson.p2psip.redir;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Executes the re-send of a message (if needed) after a given
 * period of delay or immediately if the delay is not set.
 */
public class RetryExecution {
  /**
   * Held with lastRouting and owner for the RedirRetryTask built in execute().
   */
  LookupState request;

  /**
   * The number of milliseconds to delay the data sending with.
   */
  private int delay;

  /**
   * The state retry delay task held by an instance.
   */
  private TimerTask stateRetryTask;

  /**
   * Indicates whether this is the final go at this lookup, the
   * last retry.
   */
  boolean lastRouting;

  /**
   * The RetryScheduler that owns this RetryExecution object.
   */
  final RetryScheduler owner;

  /**
   * Constructor.
   * 
   * @param request The request that is being handled by the DHT.
   * @param delay The number of milliseconds to delay the data sending with.
   * @param lastRouting TRUE if this is the last routing attempt.
   */
  public RetryExecution (RetryScheduler owner, LookupState request, int delay, boolean lastRouting) {
    // The owner supplies logging through log().
    this.owner = owner;
    this.request = request;
    this.delay = delay;
    this.lastRouting = lastRouting;
  }

  /**
   * Set the TimerTask.
   */
  final void execute() {
    // When retrying a connection the same task is used.
    this.stateRetryTask = new RedirRetryTask(this);
    this.owner.log( "RedirRetryScheduler.execute( ): Starting a timer. Delay: " + this.delay );
    // Each call creates its own Timer and thread. Timer.schedule throws IllegalArgumentException
    // for a negative delay, and a delay of 0 runs at once.
    Timer timer = new Timer();
    timer.schedule (this.stateRetryTask, this.delay);
  }
}
