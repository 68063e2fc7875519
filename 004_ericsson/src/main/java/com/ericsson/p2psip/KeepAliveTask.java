/*
 * Timer task that, each time it fires, makes the manager's connection table send keepalives with
 * the manager's interval, then asks the manager to schedule the next run.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.timer.ScheduledTask;

class KeepAliveTask extends ScheduledTask
{
    final ConnectionManager connectionManager;
    KeepAliveTask(ConnectionManager connectionManager){
        this.connectionManager = connectionManager;
    }
    @Override
    public void run()
    {
        // Exceptions are caught here so the restart call after this block still runs.
        try {
            connectionManager.logger.debug( "ConnectionManager.sendKeepAlivesTimer(): The 'send keepalives' timer fired." );
            connectionManager.connectionTable.sendKeepAlives( connectionManager.keepaliveInterval );
        }
        catch( Exception e ) {
            connectionManager.logger.error( "ConnectionManager.sendKeepAlivesTimer( ): An Exception was caught: " + e );
            e.printStackTrace();
        }
        // Restart
        connectionManager.sendKeepAlivesTimer();
    }
}
