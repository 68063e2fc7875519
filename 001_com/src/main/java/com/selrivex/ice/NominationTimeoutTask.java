package com.selrivex.ice;

import java.util.TimerTask;

/**
 * Runs when the wait for higher-priority pairs ends; nominates with flag false, and unlike the
 * connectivity timeout, leaves the list state unchanged if that fails.
 */
class NominationTimeoutTask extends TimerTask
{
    final IceAgent agent;
    
    NominationTimeoutTask(IceAgent agent)
    {
        this.agent = agent;
    }
    
    @Override
    public void run()
    {
        agent.logger.logMessage("ICE"+agent.logPrefix+": Maximum time for highest priorities exceeded!", 5);
        // If this is the controlling agent and not all components are nominated,
        // we nominate the highest priority pairs
        if(agent.controlling && !agent.nominationDone)
        {
            agent.nominationDone = agent.nominateBestPairs(false);
            
            if(agent.nominationDone)
            {
                agent.logger.logMessage("ICE"+agent.logPrefix+": All Nominations are done!", 5);
            }
        }
    }
}
