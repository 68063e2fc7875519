package com.ericsson.p2psip.client;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.PLookup;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * This state is used by the P2PP client right after its creation. It uses the Chord
 * layer to set up a connection to a super peer which forwards Attach commands to the AP.
 */
public class SendAttachToSuperPeerState extends ClientState
{

    /**
     * {@inheritDoc}
     */
	@Override
    public void processMessage(P2ppMessage message, ChordStateContext msgCtx)
    {
        // We should not process any requests or responses in this state.
        throw new RuntimeException("ClientStateSendAttachToSP( ): Not expecting messages "
                + "in this state!");
    }
    
    /**
     * This method is called when the client starts the joining process. First, it chooses
     * the peer that admits the joining peer into the DHT, i.e., the successor of this node
     * and then uses Chord to relay the Attach request to it.
     */
    public void startJoin(ChordStateContext ctx)
    {
    	P2pSipLogger log = ctx.getLogger();
    	log.enter("ClientStateSendAttachToSP.startJoin( )");
    	
    	ChordData chord = ctx.getChordData();
    	Peer successor = chord.getBootstrapPeer();
    	ctx.setDestination(successor);
    	ctx.setMessageDirection(0);
    	
    	ConfigData cfgData = ctx.getConfigData();
    	// TCP goes through LookupPeer to the super peer; otherwise ICE with TURN server discovery
    	// is tried before a direct Attach is sent.
    	if (chord.getConfigData().isTransportTCP())
    	{
    		// sendLookupPeer sets the resulting state itself
    		sendLookupPeer(ctx);
    	}
        else if (cfgData.getBooleanProperty("useICE")
        		&& cfgData.getBooleanProperty("useTURNServerDiscovery"))
        {
        	ChordUtils.doTURNServerDiscovery(ctx, chord.getBootstrapPeer());
        	chord.setState(ClientStates.STATE_TURN_DISCOVERY);
        }
        else
        {
	    	ChordUtils.sendAttachToAdmittingPeer(ctx, successor);	
	    	chord.setState(ClientStates.STATE_ATTACH_SENT);
        }
    	
    	log.exit("ClientStateSendAttachToSP.startJoin( )");
    }
    
    /**
     * This method is called when not forwarding an Attach request through the Chord
     * layer but rather making a standard P2PP request to the super peer.
     */
    private void sendLookupPeer(ChordStateContext ctx)
    {
    	P2pSipLogger log = ctx.getLogger();
    	log.enter("ClientStateSendAttachToSP.sendLookupPeer( )");
    	
        Peer localPeerId = ctx.getChordData().getLocalPeerData();
        
        ChordData chord = ctx.getChordData();
        chord.infoMessageToApplication("Sending a LookupPeer to the super peer");
        
        Peer superPeer = chord.getBootstrapPeer();
        
        P2ppMessage request = new P2ppMessage(0, false, P2ppConstants.LOOKUP_PEER);
        PeerInfo peerInfo = ChordUtils.createPeerInfoWithAddress(ctx);
	    request.peerInfos.addElement(peerInfo);
	    
	    // The lookup key is this node's own peer id, using the overlay's hash length.
	    PLookup lookup = new PLookup(0, 1, false, localPeerId.getPeerID().getBytes(),
	    		null, ctx.getChordData().getOverlayData().getHashAlgorithmLength());
	    request.pLookup = lookup;
    
        // Then, send the request.
	    ctx.setDestination(superPeer);
	    ctx.setMessageDirection(0);
    	SendResult sendResult = ctx.getChordData().getCore().sendRequest(request, superPeer, true);
    	if (!sendResult.isSuccessful())
        {
    		chord.informApplication(28);
    		chord.setState(1);
            ctx.getMeasurementData().setJoinResult(5);
        }
    	else
    	{
    		chord.setState(ClientStates.STATE_ATTACH_SENT);
    	}
        
        log.exit("ClientStateSendAttachToSP.sendAttachTCP( )");
    }
}
