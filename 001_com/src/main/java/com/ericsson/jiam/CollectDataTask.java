/*
 * Timer task that runs the simulator's data collection and then schedules the next run, so
 * collection keeps repeating.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;

class CollectDataTask extends ScheduledTask {

    final Simulator simulator;
    
    
    /**
     * Creates a new ScheduledTask.
     */

    CollectDataTask(Simulator sim) {
        simulator = sim;
    }
    

    public void run() {

        // A failure here is only logged, so the next timer is still started.
        try {
            simulator.collectDataRedir();
        } catch (Exception e) {
            simulator.logger.logToConsole("Simulator.startCollectDataTimer( ): An Exception was caught: " + e.toString(), 1, "Simulator" );
            e.printStackTrace();
        }
        
        // Create the next timer
        simulator.startCollectDataTimer();
    }

}
