/*
 * Timer task that, when fired, calls the simulator's endSimulationTimer and then passes the sorted
 * peer store to SimuUtils.startSensors, logging before and after.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;

class StartSensorsTask extends ScheduledTask {

    final Simulator simulator;
    
    
    /**
     * Creates a new ScheduledTask.
     */

    StartSensorsTask(Simulator sim) {
        simulator = sim;
    }

    
    /**
     * Starts the sensors of all peers.
     */
    public void run() {
        simulator.logger.log("Simulator.waitBeforeStartingSensorsTimer( ): Starting the sensors.", 3);
        
        simulator.endSimulationTimer();
        
        SimuUtils.startSensors(simulator.peersSorted);

        simulator.logger.log("Simulator.waitBeforeStartingSensorsTimer( ): Started the sensors.", 3);
    }

}
