package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.util.ContactRecord;

import java.util.Date;
import java.util.Random;

/**
 * This class keeps track of the task information needed for the timer that
 * once initiated, makes a call attempt after a call attempt, forever and ever,
 * until the MIDlet is manually terminated. Each attempt sends an INVITE to a
 * looked-up user (or a random bogus record, if those are enabled) and an
 * INVITE to the successor.
 */
class MakeCallsTimerTask extends ScheduledTask {

  final JIAMMidlet midlet;

  /**
   * Constructor.
   */
  MakeCallsTimerTask(JIAMMidlet midlet) { this.midlet = midlet; }

  /**
   * This is the run method for this timer. Sends an INVITE to a selected user
   * and an INVITE to the successor, and records the time of each.
   */
  @Override
  public void run() {
    try {
      String uriToMakeCallTo;
      midlet.logger.logWithoutTimestamp("JIAMMidlet.makeCalls( ): The 'make calls' timer fired.", 5);

      if (!JIAMMidlet.bogusRecordsEnabled) {
        uriToMakeCallTo = midlet.config.getUserNameGenerator().getRandomUserName();
      }
      else {
        // We do have a list of bogus entries.
        Random rand = new Random();
        int maxVal = midlet.bogusRecords.size();
        // nextInt throws when there are no bogus records; the catch below then logs it.
        int randomInt = rand.nextInt(maxVal);
        ContactRecord rd = (ContactRecord)midlet.bogusRecords.elementAt(randomInt);
        uriToMakeCallTo = rd.getUserName();
      }
      midlet.logger.logWithoutTimestamp("JIAMMIDlet.makeCalls(): A call will "
	  + "be made to user " + uriToMakeCallTo + ".", 5);
      String sdp = "v=0\n" +
           "o=alice 2890844526 2890844526 IN IP4 client.atlanta.example.com\n" +
           "s=-\n" +
           "c=IN IP4 " + midlet.config.getLocalIP().getIpAddress() + "\n" +
           "t=0 0\n" +
           "m=audio 49172 RTP/AVP 0\n" +
           "a=rtpmap:0 PCMU/8000\n";
      // joinStartMillis is taken just before the INVITE to the user, and lookupStartMillis just
      // before the INVITE to the successor.
      midlet.joinStartMillis = (new Date()).getTime();
      midlet.sendInvite(uriToMakeCallTo, sdp);
      midlet.lookupStartMillis = (new Date()).getTime();
      midlet.sendInviteToSuccessor(sdp);
      // One event is counted per attempt, not per INVITE.
      midlet.statistics.incrementCounter(16);
    }
    catch (Exception e) {
      midlet.logger.logWithoutTimestamp("JIAMMidlet.makeCalls( ): ERROR: An exception was "
      	+ "caught: " + e.toString(), 1);
	      e.printStackTrace();
    }
  }
}
