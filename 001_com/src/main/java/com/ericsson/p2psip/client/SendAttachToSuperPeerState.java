package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PLookup;
import com.ericsson.p2psip.message.PeerInfo;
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
    public void processMessage(P2ppMessage message, MessageContext msgCtx)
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
    public void startJoin(MessageContext ctx)
    {
    	Log log = ctx.getLog();
    	log.logMethodEntry("ClientStateSendAttachToSP.startJoin( )");
    	
    	ChordData chord = ctx.getChord();
    	Peer successor = chord.getSuccessorId();
    	ctx.setTarget(successor);
    	ctx.setRetryCount(0);
    	
    	ConfigData cfgData = ctx.getConfig();
    	// TCP goes through LookupPeer to the super peer; otherwise ICE with TURN server discovery
    	// is tried before a direct Attach is sent.
    	if (chord.getConfig().usesTcp())
    	{
    		sendLookupPeer(ctx);
    		// This overwrites the state that sendLookupPeer set, so a failed send there (state 1)
    		// is replaced by STATE_ATTACH_SENT.
    		chord.setState(ClientStates.STATE_ATTACH_SENT);
    	}
        else if (cfgData.getBooleanProperty("useICE")
        		&& cfgData.getBooleanProperty("useTURNServerDiscovery"))
        {
        	ChordUtils.doTurnServerDiscovery(ctx, chord.getSuccessorId());
        	chord.setState(ClientStates.STATE_TURN_DISCOVERY);
        }
        else
        {
	    	ChordUtils.sendAttachToAdmittingPeer(ctx, successor);	
	    	chord.setState(ClientStates.STATE_ATTACH_SENT);
        }
    	
    	log.logMethodExit("ClientStateSendAttachToSP.startJoin( )");
    }
    
    /**
     * This method is called when not forwarding an Attach request through the Chord
     * layer but rather making a standard P2PP request to the super peer.
     */
    private void sendLookupPeer(MessageContext ctx)
    {
    	Log log = ctx.getLog();
    	log.logMethodEntry("ClientStateSendAttachToSP.sendLookupPeer( )");
    	
        Peer localPeerId = ctx.getChord().getNodeId();
        
        ChordData chord = ctx.getChord();
        chord.showStatus("Sending a LookupPeer to the super peer");
        
        Peer superPeer = chord.getSuccessorId();
        
        P2ppMessage request = new P2ppMessage(0, false, 6);
        PeerInfo peerInfo = ChordUtils.createLocalPeerInfo(ctx);
	    request.attributes.addElement(peerInfo);
	    
	    // The lookup key is this node's own peer id, using the overlay's resource type.
	    PLookup lookup = new PLookup(0, 1, false, localPeerId.getPeerId().getBytes(),
	    		null, ctx.getChord().getOverlayConfig().getResourceType());
	    request.lookup = lookup;
    
        // Then, send the request.
	    ctx.setTarget(superPeer);
	    ctx.setRetryCount(0);
    	SendResult sendResult = ctx.getChord().getScheduler().sendRequest(request, superPeer, true);
    	if (!sendResult.isSuccess())
        {
    		chord.setErrorCode(28);
    		chord.setState(1);
            ctx.getTimers().notifyResult(5);
        }
    	else
    	{
    		chord.setState(ClientStates.STATE_ATTACH_SENT);
    	}
        
        log.logMethodExit("ClientStateSendAttachToSP.sendAttachTCP( )");
    }
}
