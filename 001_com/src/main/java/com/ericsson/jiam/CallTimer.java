package com.ericsson.jiam;

import com.ericsson.p2psip.timer.MyTimerTask;

/**
 * Timer that makes the peer send a lookup when it fires.
 */
class CallTimer extends MyTimerTask {
    
    final SimuPeer peer;

    CallTimer(SimuPeer peer) {
        super();
        this.peer = peer;
    }

    @Override
    public void run() {
        // The lookup target is the user name of a random peer the simulator knows of, not a peer
        // chosen by this timer.
        String s = Simulator.getInstance().getRandomActivePeer().getChordData()
                .getUserData().getUserName();
        peer.log.debug("SimuPeer.startCallTimer( ): The timer fired. " +
                "Sending a lookup to " + s);
        // Sends exactly one lookup per firing; the timer does not reschedule itself.
        peer.doLookup(s);
    }
}
