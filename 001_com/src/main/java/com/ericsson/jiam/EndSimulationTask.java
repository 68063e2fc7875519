package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;

class EndSimulationTask extends ScheduledTask {

    final Simulator simulator;
    
    
    /**
     * Creates a new ScheduledTask.
     */

    EndSimulationTask(Simulator sim) {
        simulator = sim;
    }

    /**
	* This method will terminate the whole simulation.
 	*/
    public void run() {
        // terminate runs before the exit so the simulator can shut down first. The process always
        // ends here.
        simulator.printEmphasized("Simulator.endSimulationTimer( ): The simulation is over.");
        simulator.terminate();
        System.exit(0);
    }
}
