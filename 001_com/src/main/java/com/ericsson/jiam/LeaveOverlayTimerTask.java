package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * This class keeps track of the task information needed for the timer that
 * is responsible for having the node leave the overlay, after a certain period
 * of time.
 */
class LeaveOverlayTimerTask extends ScheduledTask {

  final JIAMMidlet midlet;

  LeaveOverlayTimerTask(JIAMMidlet midlet) { this.midlet = midlet; }

  @Override
  public void run() {
    // Nothing here catches exceptions, so a failure in leaveProcedure escapes this task.
    midlet.logger.logWithoutTimestamp(
	"JIAMMidlet.leaveOverlay( ): The 'leave overlay' timer fired.", 5);
    System.out.println("'Leave overlay' timer fired, "
	+ "so starting the leave procedure.");
    midlet.leaveProcedure();
  }
}
