package com.ericsson.jiam;

import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * This class keeps track of the task information needed for the timer that
 * supervises the time the node has been connected. When it fires, the node
 * is terminated.
 */
class LeaveSupervisionTimerTask extends ScheduledTask {

  final JIAMMidlet midlet;

  /**
   * Constructor.
   * 
   * @param midlet the midlet instance to notify when the timer has fired.
   */
  LeaveSupervisionTimerTask(JIAMMidlet midlet) {
    this.midlet = midlet;
  }

  /**
   * This is the run method for this timer. Terminates the JIAM node in a 
   * somewhat brutal way. To be used when the supervision timer issues a
   * termination.
   */
  @Override
  public void run() {
    try {
      midlet.logger.logWithoutTimestamp("JIAMMidlet.leaveSupervision( ): "
          + "WARNING: The 'leave supervision' timer fired.", 2);
      System.out.println("Leave supervision timer fired. Terminating.");
      // If terminate throws, the log is closed and the JVM is exited outright.
      midlet.terminate();
    }
    catch (Exception e) {
      midlet.logger.logWithoutTimestamp(
          "JIAMMidlet.leaveSupervision( ): ERROR: An exception was caught: " + e.toString(), 1);
      e.printStackTrace();
      // The logger is closed before exiting so that buffered output is written.
      LogWriter.getInstance( ).close( );
      System.exit(0);
    }
  }
}
