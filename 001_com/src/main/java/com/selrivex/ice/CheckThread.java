package com.selrivex.ice;

/**
 * Runs one connectivity check for a pair on its own thread; results are applied only while the
 * check list state is 0.
 */
class CheckThread extends Thread
{
    final IceAgent agent;
    private final CandidatePair pair;

    CheckThread(IceAgent agent, CandidatePair pair)
    {
        super();
        this.agent = agent;
        this.pair = pair;
    }

    @Override
    public void run()
    {
        Response response = null;
        Candidate localCandidate = pair.getLocalCandidate();
        Candidate remoteCandidate = pair.getRemoteCandidate();

        try
        {
            response = pair.generateCheck(agent.controlling, agent.tieBreaker);
        }
        catch(Exception e)
        {
            agent.logger.logMessage("ICE"+agent.logPrefix+": Check FAILED! No response for: "
                                              +localCandidate.getBase()+" - "
                                              +remoteCandidate.getTransportAddress(), 5);

            // A finished or failed list ignores late failures, so a pair is not marked failed
            // after completion.
            if(agent.checkListState != 0)
                return;

            // No response, so the check for this pair failed
            pair.setState(CandidatePair.FAILED_STATE);

            // In check list if all the candidate pairs are failed, then we
            // set the check list state to failed.
            agent.checkForFailure();

            agent.logCheckLists();

            return;
        }

        if(response != null && agent.checkListState == 0)
        {
            // Verify whether the source transport address matches the transport address to which
            // the Binding request was send to.
            if(!remoteCandidate.getTransportAddress().compareTo(response.getSourceAddress()))
            {
                pair.setState(CandidatePair.FAILED_STATE);

                agent.logger.logMessage("ICE"+agent.logPrefix+": Check FAILED! Source address doesn\'t"
                                              +" match for "+localCandidate.getBase()+" - "
                                              +remoteCandidate.getTransportAddress()+", "
                                              +"Source Address: "+response.getSourceAddress(), 5);

                // If all pairs are failed
                agent.checkForFailure();

                agent.logCheckLists();

                return;
            }

            agent.logger.logMessage("ICE"+agent.logPrefix+": Check SUCCEEDED! Candidate pair: "
                                          +localCandidate.getBase()+" - "+remoteCandidate.getTransportAddress()
                                          +", Reflexive address: "+response.getReflexiveAddress()
                                          +", Source Address: "+response.getSourceAddress(), 5);

            agent.handleCheckResponse(pair, response);
        }
    }
}
