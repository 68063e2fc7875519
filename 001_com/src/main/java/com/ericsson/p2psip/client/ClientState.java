package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.Expires;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.message.RequestOptions;
import com.ericsson.p2psip.message.ResourceObject;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * This class is the base class for all classes implementing specific states of the P2PP client. It
 * will contain methods common for all states.
 */
public abstract class ClientState
{
	/**
	 * This method process messages received by the P2PP client.
	 */
	public abstract void processMessage(P2ppMessage message, MessageContext ctx);
	
	/**
	 * This method processes AppAttach requests received by the client.
	 * This implementation is used usually for error cases.
	 */
	public void receiveAppAttach(P2ppMessage request, MessageContext ctx)
	{
		// Default for states that cannot take AppAttach: it logs and answers the request with a
		// 493 error response, so the requester is not left waiting.
		Log log = ctx.getLog();
		log.warning("ClientState.receiveAppAttach( ): The AppAttach request is not "
				+ "supported in state " + ClientStates.stateName(ctx.getChord().getState()));
		sendMessage(RequestBuilder.createResponse(request, 493, ctx), ctx);
	}
	
	/**
	 * This method processes Leave requests received by the P2PP client.
	 */
	public void receiveLeave(P2ppMessage request, MessageContext ctx)
	{
		// Leave requests are only logged here; no response is sent, so the requester must rely on
		// its own timeout.
		Log log = ctx.getLog();
		log.warning("ClientState.receiveLeave( ): The Leave request is not "
				+ "supported in state " + ClientStates.stateName(ctx.getChord().getState()));
	}
	
	/**
	 * This method processes ExchangeTable requests received by the P2PP client.
	 */
	public void receiveExchangeTable(P2ppMessage request, MessageContext ctx)
	{
		Log log = ctx.getLog();
		log.warning("ClientState.receiveExchangeTable( ): The ExchangeTable request is not "
				+ "supported in state " + ClientStates.stateName(ctx.getChord().getState()));
	}
	
	/**
	 * This method processes KeepAlive requests received by the P2PP client.
	 */
	public void receiveKeepAlive(P2ppMessage request, MessageContext ctx)
	{
		Log log = ctx.getLog();
		log.warning("ClientState.receiveKeepAlive( ): The KeepAlive request is not "
				+ "supported in state " + ClientStates.stateName(ctx.getChord().getState()));
	}
	
	/**
	 * This method processes Probe requests received by the P2PP client.
	 */
	public void receiveProbe(P2ppMessage request, MessageContext ctx)
	{
		Log log = ctx.getLog();
		log.warning("ClientState.receiveProbe( ): The Probe request is not "
				+ "supported in state " + ClientStates.stateName(ctx.getChord().getState()));
	}
	
	/**
	 * This method is called when a RemoveObject request is to be sent.
	 */
	public void sendRemoveObject(P2ppMessage request, MessageContext ctx)
	{
		Log log = ctx.getLog();
		log.warning("ClientState.sendRemoveObject( ): The sending of a RemoveObject request is not "
				+ "supported in state " + ClientStates.stateName(ctx.getChord().getState()));
	}
	
	/**
	 * This method processes sendError callbacks.
	 */
	public void receiveSendError(P2ppMessage message, Peer target, MessageContext ctx)
	{
		// Send errors are only logged in the base state; a state that must recover from failed
		// sends has to override this.
		Log log = ctx.getLog();
		log.warning("ClientState.receiveSendError( ): The receiveSendError method is not implemented "
				+ "in state " + ClientStates.stateName(ctx.getChord().getState()));
	}
	
	/**
	 * This method processes ICE error callbacks.
	 */
	public void receiveIceError(MessageContext ctx)
	{
		Log log = ctx.getLog();
		log.warning("ClientState.receiveIceError( ): The receiveIceError method is not implemented "
				+ "in state " + ClientStates.stateName(ctx.getChord().getState()));
	}
	

	
	/**
	 * This method receives timeout events from the Chord layer.
	 */
	public void receiveTimeout(int timerType, MessageContext ctx)
	{
		// Timeouts are ignored apart from logging unless the current state overrides this, so any
		// timer that fires in such a state has no effect.
		Log log = ctx.getLog();
		log.warning("ClientState.receiveTimeout( ): The receiveTimeout method is not implemented "
				+ "in state " + ClientStates.stateName(ctx.getChord().getState()));		
	}
	
	public void receiveTunnel(P2ppMessage request, MessageContext ctx)
	{
		Log log = ctx.getLog();
		// Unlike the other defaults, an unsupported Tunnel request gets an error response with
		// code 406, built through ChordUtils rather than RequestBuilder.
		log.debug("ClientState.receiveTunnel( ): Tunnel request is not supported in state "
				+ ClientStates.stateName(ctx.getChord().getState()) + ", sending an "
						+ "error response.");
		
		sendMessage(ChordUtils.createResponse(request, 406, ctx), ctx);
		
	}

	/**
	 * This method sends a message to the Chord layer, which adds the message to the queue for
	 * sending.
	 */
	public static void sendMessage(P2ppMessage message, MessageContext ctx)
	{
		// Sending only queues the message on the scheduler together with the context description;
		// delivery happens later and no result is returned to the caller.
		ctx.getChord().getScheduler().queueMessage(message, ctx.getDescription());
	}
	
	/**
	 * This method sends a Publish request to the DHT.
	 */
	public static void sendPublish(Peer target, MessageContext ctx)
	{
		Log log = ctx.getLog();
        log.logMessage("ClientState.sendPublish( ): A Publish request will be sent to insert "
        		+ "the resource record into the DHT.", 5);
        
        // First, create the P2PP message
        P2ppMessage publishReq = new P2ppMessage(0, false, 9);
        
        // Construct the PeerInfo payload message
        PeerInfo peerInfo = ChordUtils.createPeerInfo(ctx.getChord().getNodeId(), ctx.getConfig());
	    
	    publishReq.attributes.addElement(peerInfo);
	    publishReq.routing = new RequestOptions( 0, false, false, false,
	    								false, false, false, false);
	    ChordData data = ctx.getChord();
	    ContactRecord rec = data.getUserData();				
	    // The resource key is the user id bytes and the value is the serialized contact record;
	    // the resource type comes from the overlay configuration.
	    ResourceObject object = new ResourceObject(0, true, (short) 0, rec.getUserId().getBytes(),
	        		rec.toBytes(), data.getOverlayConfig().getResourceType());
	    // The published record carries an expiry of 600, after which it has to be published again
	    // to stay in the DHT.
	    object.setExpires(new Expires(0, 600));
	    publishReq.resources.addElement(object);

        // Then, send the request.
        if (target != null)
        {
        	// A peer without an IP endpoint cannot be sent to, so this is treated as a broken
        	// routing table rather than a send failure.
        	if (target.getIpEndpoint() == null)
        	{
        		String errorText = "ClientState.sendPublish( ): The routing table returned a peer "
        				+ "with a null IP endpoint!";
        		throw new RuntimeException(errorText);
        	}

        	// Target and retry count are reset before sending so that retries of this Publish
        	// start from zero against this peer.
        	ctx.setTarget(target);
        	ctx.setRetryCount(0);
        	SendResult sendResult = ctx.getChord().getScheduler().sendRequest(publishReq, target, true);
        	if (!sendResult.isSuccess())
            {
        		// On a failed send the client moves to state 1 (STATE_TERMINATED) and posts event
        		// 18 for the upper layers.
        		data.setState(1);
                log.error("ClientState.sendPublish( ): Failed to send a Publish request.");
                ClientEvent error = new ClientEvent(18);
                data.postEvent(error);
            }
        }
        else
        {
        	// A null target means no successor was found for the key; this throws instead of
        	// failing quietly.
        	String errorText = "ClientState.sendPublish( ): WARNING: Could not find the successor of a key.";
        	throw new RuntimeException(errorText);
        }
	}
}
