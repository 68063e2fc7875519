/*
 * Timer task that ends a SimuPeer: when it runs, it logs a warning and calls the peer's
 * terminate(true). Any exception thrown during that is caught and logged as an error instead of
 * propagating out of run.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.MyTimerTask;

/**
 * Terminates the SimuPeer when the 'leave supervision' timer fires.
**/
class LeaveSupervisionTask extends MyTimerTask {

    final SimuPeer peer;

    LeaveSupervisionTask( SimuPeer peer ) {
        super( );

        this.peer = peer;
    }

    @Override
    public void run( ) {
        try {
            this.peer.log.warning( "SimuPeer.leaveSupervision( ): WARNING: The 'leave supervision' timer fired." );
            this.peer.terminate( true );
        }
        catch( Exception e ) {
            this.peer.log.error( "SimuPeer.leaveSupervision( ): ERROR: An exception was caught: " + e.toString( ) );
        }
    }

}
