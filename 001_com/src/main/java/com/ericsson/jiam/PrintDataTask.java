package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;

class PrintDataTask extends ScheduledTask {

    final Simulator simulator;
    
    
    /**
     * Creates a new ScheduledTask.
     */

    PrintDataTask(Simulator sim) {
        simulator = sim;
    }
    

    /**
	* This method collects finger statistics and schedules the next run.
 	*/
    public void run() {
    
    	// Check the fingers!
        try {
            // Errors are caught so the hourly reschedule below still happens.
            simulator.checkFingers();
        } catch (Exception e) {
            simulator.logger.error("Simulator.printData( ): An Exception was caught while collecting finger" +
                    " statistics: " + e.toString() );
            e.printStackTrace();
        }
    
        
    
    
        // This will create the timer for the next event
        simulator.startPrintInFingerCountsTimer();
    } // end printData

}
