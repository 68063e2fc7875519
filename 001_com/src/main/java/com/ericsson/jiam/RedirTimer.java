/*
 * Timer task for a SimuPeer. When it fires, it logs at console level 3 and hands discovery to the
 * ReDiR component in the peer's Chord data. It passes MyTimer's current time as the start time of
 * the search.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.ResourceRecord;

class RedirTimer extends MyTimerTask {

    final SimuPeer peer;

    RedirTimer(SimuPeer peer) {
        super();
        this.peer = peer;
    }

    @Override
    public void run() {

        Simulator.getInstance().getRandomActivePeer().getChordData()
                .getLocalPeerData().toStringWithoutPeerID();
        peer.log.logToConsole("SimuPeer.startRedirTimer( ): The timer " +
                "fired. Initiating ReDiR discovery.", 3,
                "SimuPeer");
        // Starts the ReDiR discovery of a TURN server (kind 4) for this peer's own ID.
        peer.getChordData().getRedir().findService( ResourceRecord.kindToStr( 4 ),
                peer.getPeerID().getBytes(), MyTimer.getTime() );
    }
}
