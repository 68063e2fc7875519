package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.util.ContactRecord;

/**
 * This class keeps track of the task information needed for the timer that
 * once initiated, generates lookup after lookup, forever and ever, until
 * the MIDlet is manually terminated. The difference to the normal lookup
 * generator task, is that this one only looks for non-existing user records.
 */
class GenerateBogusLookupsTimerTask extends ScheduledTask {

  final JIAMMidlet midlet;

  GenerateBogusLookupsTimerTask(JIAMMidlet midlet) { this.midlet = midlet; }

  @Override
  public void run() {
    try {
      midlet.logger.logWithoutTimestamp(
	  "JIAMMidlet.generateLookupsForBogusRecords( ): The 'generate lookups' "
	  + "timer fired.", 5);
      String userNameToLookupFor;
      // The counter wraps with modulo, so records are taken in turn; an empty list throws and is
      // logged by the catch.
      ContactRecord rd = (ContactRecord)midlet.bogusRecords.elementAt(
			   midlet.counter % midlet.bogusRecords.size());
      // Move on to the next bogus record.
      midlet.counter++;
      userNameToLookupFor = rd.getUserName();
      System.out.println("Generate bogus lookups timer fired. A Lookup request "
	  + "will be sent. Lookup string: '" + userNameToLookupFor + "'.");
      midlet.sendInstantMessage(userNameToLookupFor, "Bogus lookup!!!");

      // Calling this schedules the next firing.
      midlet.generateBogusLookups();
    }
    catch (Exception e) {
      midlet.logger.logWithoutTimestamp(
	  "JIAMMidlet.generateLookupsForBogusRecords( ): ERROR: An exception was caught: "
	  + e.toString(), 1);
      e.printStackTrace();
    }
  }
}
