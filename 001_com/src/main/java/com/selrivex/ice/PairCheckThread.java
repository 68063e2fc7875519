package com.selrivex.ice;

/**
 * Gathers the candidates of one local address and component, then always reports to
 * onTransactionDone, even on error, so the owner's count stays balanced.
 */
class PairCheckThread extends Thread
{
    final IceAgent owner;
    private final int index;
    private final short componentId;
    private final TransportAddress remoteAddress;
    private final Object context;
    
    PairCheckThread(IceAgent owner, int index, short componentId, TransportAddress remoteAddress, Object context)
    {
        this.owner = owner;
        this.index = index;
        this.componentId = componentId;
        this.remoteAddress = remoteAddress;
        this.context = context;
    }
    
    @Override
    public void run()
    {
        try
        {
           StunClient clientSocket =
                new StunClient((String)owner.localAddresses.elementAt(index), 0);
                clientSocket.initialize(owner, owner.logPrefix);
            
            TransportAddress localAddress = clientSocket.getLocalAddress();
            
            // The remaining transaction count is the local preference, so addresses gathered
            // earlier get higher priorities.
            int localPref = owner.remainingTransactions;
            
            // First add the HOST candidate
            Candidate host = new Candidate(localAddress,
                Candidate.TYPE_PREF_HOST, localPref, componentId,
                localAddress, new TransportAddress(),
                localAddress, clientSocket);
            owner.localCandidates.addElement(host);
            
            // Without a server only the host candidate is produced.
            if(remoteAddress == null)
            {
                owner.onTransactionDone(context);
                return;
            }
            
            StunResponse response;
            
            if(remoteAddress.getType() == TransportAddress.TYPE_SERVER_REFLEXIVE)
            {
                // Get the candidate from STUN server
                   response = clientSocket.connectToStun(remoteAddress);
            }
            else
            {
                // Get the candidate from TURN server
                   response = clientSocket.connectToTurn(remoteAddress);

            }
            
            // Add a server reflexive candidate
            Candidate serverReflexive = new Candidate(response.getMappedAddress(),
                Candidate.TYPE_PREF_SERVER_REFLEXIVE, owner.remainingTransactions,
                componentId, localAddress, remoteAddress, localAddress, clientSocket);
            owner.localCandidates.addElement(serverReflexive);
            
            // Add the relayed candidate when the TURN server gave an address other than the local one
            if((remoteAddress.getType() != TransportAddress.TYPE_SERVER_REFLEXIVE)&&
               !clientSocket.getLocalAddress().matches(response.getOtherAddress()))
            {
                Candidate relayed =
                    new Candidate(response.getOtherAddress(),
                        (byte) 0, owner.remainingTransactions, componentId,
                        response.getOtherAddress(), remoteAddress, localAddress, clientSocket);
                owner.localCandidates.addElement(relayed);
            }
            
            owner.onTransactionDone(context);
        }
        catch (Exception e)
        {
            owner.onTransactionDone(context);
        }
    }
}
