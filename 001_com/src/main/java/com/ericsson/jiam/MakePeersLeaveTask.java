package com.ericsson.jiam;

import com.ericsson.p2psip.measurement.SimuMeasurementData;
import com.ericsson.p2psip.timer.ScheduledTask;

import java.util.Vector;

class MakePeersLeaveTask extends ScheduledTask {

    final Simulator simulator;
    
    
    /**
     * Creates a new ScheduledTask.
     */

    MakePeersLeaveTask(Simulator sim) {
        simulator = sim;
    }


    /**
     * This method will order a set of peers to leave the overlay.
     */
    public void run() {
        Vector peers;
        SimuPeer peer;
        
        try {
            synchronized (simulator.peersSorted) {
                // First, get the peers that are leaving next
                Long ts = simulator.peersSorted.firstKey();
                peers = simulator.peersSorted.remove(ts);
                
                // Now we go through the peers and order them to leave:
                for (int i = 0; i < peers.size(); i++) {
                    simulator.logger.logToConsole("Ordering a peer (" + (i + 1) + "/" +
                                        peers.size() + ") to leave.", 3, "Simulator");
                    peer = (SimuPeer)peers.elementAt(i);
                    
                    SimuMeasurementData md = (SimuMeasurementData)peer.getChordData().getMeasurementData();
                    
                    simulator.doLeaveOrCrash(peer);
                }
            }
        } catch (Exception e) {
            simulator.logger.logToConsole("Simulator.makePeersLeave( ): An Exception was caught: " + e.toString(), 1,
                    "Simulator");
            e.printStackTrace();
        }
        
        // Called even after an exception, so the leave cycle keeps going.
        simulator.makePeersLeave();
    } // end makePeersLeave()

}
