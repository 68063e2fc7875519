package com.selrivex.ice;

import java.util.TimerTask;

/**
 * Runs once the connectivity check time runs out: the controlling agent forces nomination of the
 * best pairs, and marks the check list failed (state 2) if some component still has none.
 */
class ConnectivityTimeoutTask extends TimerTask
{
    final IceAgent agent;
    
    ConnectivityTimeoutTask(IceAgent agent)
    {
        this.agent = agent;
    }
    
    @Override
    public void run()
    {
        agent.logger.logMessage("ICE"+agent.logPrefix+": Maximum time for connectivity checks exceeded!", 5);
        
        // If this is the controlling agent and not all components are nominated,
        // we nominate the remaining components with highest priority regardless of flag
        if(agent.controlling && !agent.nominationDone)
        {
            agent.nominationDone = agent.nominateBestPairs(true);
            
            // If still not all the components are nominated, then check list failed
            if(!agent.nominationDone)
            {
                agent.logger.logMessage("ICE"+agent.logPrefix+": Changes check list state to failed.", 5);
                agent.checkListState = 2;
            }
        }
    }
}
