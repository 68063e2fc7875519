/*
 * Gathers the local candidates for one local address on its own thread. It opens a Stun socket on
 * the address at index in the owner's localAddresses and adds a host candidate. When a server
 * address is given, it queries that server as STUN or TURN to add a server-reflexive candidate and
 * possibly a relayed one. Every candidate is appended to the owner's shared localCandidates, and
 * owner.onTransactionDone(context) is called on each exit path, including failure.
 */
package com.selrivex.ice;

class PairCheckThread extends Thread
{
    final IceAgent owner;
    private final int index;
    private final short componentId;
    private final Address remoteAddress;
    private final Object context;
    
    PairCheckThread(IceAgent owner, int index, short componentId, Address remoteAddress, Object context)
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
           Stun clientSocket =
                new Stun((String)owner.localAddresses.elementAt(index), 0);
                clientSocket.setIce(owner, owner.logPrefix);
            
            Address localAddress = clientSocket.getHostAddress();
            
            // Read once here for the host candidate, while the later candidates read the owner
            // field again, so they get a different value if it changes in between.
            int localPref = owner.remainingTransactions;
            
            // First add the HOST candidate
            Candidate host = new Candidate(localAddress,
                Candidate.HOST_TYPE, localPref, componentId,
                localAddress, new Address(),
                localAddress, clientSocket);
            owner.localCandidates.addElement(host);
            
            // Without a server address, only the host candidate is produced.
            if(remoteAddress == null)
            {
                owner.onTransactionDone(context);
                return;
            }
            
            Response response;
            
            if(remoteAddress.getServerType() == Address.STUN_SERVER)
            {
                // Get the candidate from STUN server
                   response = clientSocket.connectToStunServer(remoteAddress);
            }
            else
            {
                // Get the candidate from TURN server
                   response = clientSocket.connectToTurnServer(remoteAddress);

            }
            
            // Add a server reflexive candidate
            Candidate serverReflexive = new Candidate(response.getReflexiveAddress(),
                Candidate.REFLEXIVE_TYPE, owner.remainingTransactions,
                componentId, localAddress, remoteAddress, localAddress, clientSocket);
            owner.localCandidates.addElement(serverReflexive);
            
            // Add the relayed candidate when the TURN server gave an address other than the local one
            if((remoteAddress.getServerType() != Address.STUN_SERVER)&&
               !clientSocket.getHostAddress().compareTo(response.getRelayedAddress()))
            {
                // Added only for a TURN server whose relayed address differs from the local host
                // address; its base is the relayed address, while its host stays the local one.
                Candidate relayed =
                    new Candidate(response.getRelayedAddress(),
                        Candidate.RELAYED_TYPE, owner.remainingTransactions, componentId,
                        response.getRelayedAddress(), remoteAddress, localAddress, clientSocket);
                owner.localCandidates.addElement(relayed);
            }
            
            owner.onTransactionDone(context);
        }
        catch (Exception e)
        {
            // A failure still reports completion, and any candidates added before it stay in the
            // list.
            owner.onTransactionDone(context);
        }
    }
}
