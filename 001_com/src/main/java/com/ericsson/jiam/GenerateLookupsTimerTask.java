package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;

import java.util.Date;

/**
 * This class keeps track of the task information needed for the timer that
 * once initiated, generates lookup after lookup, forever and ever, until
 * the MIDlet is manually terminated.
 */
class GenerateLookupsTimerTask extends ScheduledTask {

  final JIAMMidlet midlet;

  GenerateLookupsTimerTask(JIAMMidlet midlet) { this.midlet = midlet; }

  @Override
  public void  run() {
    try {
      midlet.logger.logWithoutTimestamp(
	  "JIAMMidlet.generateLookups( ): The 'generate lookups' "
	  + "timer fired.", 5);
      String userNameToLookupFor;
      // With this option set, the lookup string is chosen from the time elapsed since
      // registration.
      if (midlet.config.getBooleanProperty("dontQueryNonExistUsers")) {
        // The lookup string depends on the time elapsed since registration.
	int millisecondsSinceRegistration = 
			(int)((new Date()).getTime() - midlet.registerTimeMillis);
        userNameToLookupFor = midlet.config.getUserNameGenerator()
			.getRandomUserName(millisecondsSinceRegistration);
      }
      else {
        userNameToLookupFor = midlet.config.getUserNameGenerator().getRandomUserName();
      }
      System.out.println("Generate lookups timer fired. A Lookup request will "
	  + "be sent. Lookup string: '" + userNameToLookupFor + "'.");
      midlet.sendInstantMessage(userNameToLookupFor, "Hello, world!");
    }
    catch (Exception e) {
      midlet.logger.logWithoutTimestamp(
	  "JIAMMidlet.generateLookups( ): ERROR: An exception was caught: "
	  + e.toString(), 1);
      e.printStackTrace();
    }
    finally {
      // Calling this schedules the next firing, which keeps the lookups going, also after a
      // lookup that failed.
      midlet.generateLookups();
    }
  }
}
