package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.log.Log;

/**
 * Schedules the retry of a lookup after a given delay.
 */
public class RetryScheduler implements StateListener {

  /*
   * The Configuration.
   */
  Store config;

  /*
   * Allows easy writing to the log.
   */
  private Log logger;

  public RetryScheduler (Store config) {
    super();
    
    this.config = config;

    // Writes debug output for every scheduled retry through log().
    this.logger = Log.create("RetrySched");
  }

  /**
   * Callback by a DHT lookup.
   * 
   * @param state The StateInfo used for the lookup.
   * @param delay The number of milliseconds to delay the data sending with.
   * @param lastRouting TRUE if this is the last routing attempt.
   */
  @Override
  public void onStateChange(LookupState state, int delay, boolean lastRouting) {
    // Every callback schedules a separate execution; repeated calls for the same state are not
    // merged.
    RetryExecution exec = new RetryExecution(this, state, delay , lastRouting );

    exec.execute();
  }

  /** 
   * Outputs a debug string.
   * 
   * @param msg The message to be written the DEBUG level.
   */
  final void log(String msg) {
    // Written at DEBUG level only.
    this.logger.debug(msg);
  }
}
