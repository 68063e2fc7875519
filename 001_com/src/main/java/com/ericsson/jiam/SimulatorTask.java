/*
 * Timer task whose run only forwards to the simulator's script-timer handler.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;

class SimulatorTask extends ScheduledTask {

    final Simulator simulator;
    
    
    /**
     * Creates a new ScheduledTask.
     */

    SimulatorTask(Simulator sim) {
        simulator = sim;
    }
    
    
    public void run() {
        simulator.simuScriptTimerFired();
    }

}
