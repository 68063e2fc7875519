package com.ericsson.jiam;

import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.timer.ScheduledTask;

class RedirTimer extends ScheduledTask {

    final SimuPeer peer;

    RedirTimer(SimuPeer peer) {
        super();
        this.peer = peer;
    }

    @Override
    public void run() {

        // The described string is computed and thrown away; it only requires that a last peer
        // exists.
        Simulator.getInstance().getLastPeer().getNetworkContext()
                .getLocalPeer().describe();
        // Logged at level 3 under the SimuPeer context.
        peer.log.logWithContext("SimuPeer.startRedirTimer( ): The timer " +
                "fired. Initiating ReDiR discovery.", 3,
                "SimuPeer");
        MessageContext mctx = new MessageContext( peer.getNetworkContext(),
                peer.log );
        // A null message asks the dispatcher to start discovery for this peer's network context.
        peer.getNetworkContext().getRedir().dispatch( mctx, null );
    }
}
