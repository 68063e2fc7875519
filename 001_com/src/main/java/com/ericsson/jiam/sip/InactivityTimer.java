/*
 * Scheduled task that closes its SIP connection when the inactivity timer fires.
 * SipIPConnection.setTimer creates and schedules it, and resetTimer cancels it whenever a message
 * arrives.
 */
package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.p2psip.timer.ScheduledTask;

/** Class InactivityTimer runs when the SIP inactivity timer fires
 * and closes the connection.
 */
class InactivityTimer extends ScheduledTask {

    final SipIPConnection connection;

    InactivityTimer ( SipIPConnection c) {
        super();
        connection= c;
    }


    @Override
    public void run() {
        try {
            SipLog.logInfo( "SipIPConnection.setTimer(): Timer fired, closing the connection.", 256);
            System.out.println("SipIPConnection.setTimer(): SIP Inactivity timer fired, closing the connection.");
            connection.close();
        } catch ( Exception e) {
            SipLog.logInfo( "SipIPConnection.setTimer(): An exception was caught: " + e.toString(), 256);
            e.printStackTrace();
            // A failure while closing goes to the connection's core, so it is reported instead of
            // escaping run().
            connection.core.handleException( new SipException( e.getMessage()));
        }
    }
}
