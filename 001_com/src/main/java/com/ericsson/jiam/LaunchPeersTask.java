/*
 * Timer task that starts one peer per run on the simulator's current P2P and SIP ports and then
 * moves both ports up by one for the next peer. It re-arms its own timer until peersStarted
 * exceeds peersToStart.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;

class LaunchPeersTask extends ScheduledTask {

    final Simulator simulator;
    
    
    /**
     * Creates a new ScheduledTask.
     */

    LaunchPeersTask(Simulator sim) {
        simulator = sim;
    }

    /**
     * This method will start all the peers, according to the specified schedule.
     */
    public void run() {
    
        try {
            // A zero gap between starts turns launching off: the task returns without starting a
            // peer or re-arming.
            if (simulator.sleepTimeBetweenStartingPeers == 0)
                return;
            
            // Launch a peer
            simulator.startPeer(simulator.currentP2PPortNumber, simulator.currentSIPPortNumber);
            
            simulator.currentP2PPortNumber++;
            simulator.currentSIPPortNumber++;
            
            if (simulator.peersStarted <= simulator.peersToStart) {
                simulator.startLaunchPeersTimer();
            } else {
                System.out.println("Simulator.startLaunchPeers( ): All peers have been started.");
            }
        } catch (Exception e) {
            String msg = "Simulator.startLaunchPeers( ): ERROR: An exception was caught: " + e.toString();
            System.out.println(msg);
            simulator.logger.error(msg);
            e.printStackTrace();
            // Any exception while launching ends the whole process.
            System.exit(0);
        }
        
    }

}
