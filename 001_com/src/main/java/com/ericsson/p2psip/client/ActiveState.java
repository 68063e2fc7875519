/*
 * Handles traffic while the client is an active DHT member. In processMessage, incoming requests
 * are logged and dropped, and responses are routed by their request type to the DHT object, to the
 * core, or to the ICE core. startLeave builds a RemoveObject request for the user's resource ID
 * and sends it to the routing table's successor. It then sets the chord state to
 * RemoveObject-sent, or to 1 (STATE_TERMINATED) if it cannot send. The AppAttach and Tunnel
 * overrides replace the base state's error replies: AppAttach requests go to the ICE core, and
 * Tunnel requests become an OK response that carries whatever bytes the DHT returns.
 */
package com.ericsson.p2psip.client;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.Payload;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;

/**
 * This class implements the active state of the client: the client has joined to the 
 * DHT and it is an active member of the DHT. It processes the responses to the requests
 * sent in this state.
 */
public class ActiveState extends ClientState 
{
	@Override
	public void processMessage(P2ppMessage message, ChordStateContext ctx) 
	{
		P2pSipLogger log = ctx.getLogger();
		log.enter("ClientStateActive.processMessage( )");
		
		// Used only to build log text.
		String methodname = message.getRequestTypeAsStr();
		// The request type in a response's header tells which request it answers, and the switch
		// below dispatches on it.
		short response_type = message.getCommonHeader().getRequestType();
		// Holds the common header's response code, which appears only in the debug message below.
		short sequence = message.getCommonHeader().getResponseCode();
		
		// Requests return before the exit log is written.
		if (message.isRequest())
		{
			log.warning("ClientStateActive.processMessage( ): A " + methodname + "rquest was "
					+ "received although expecting only responses");
			return;
		}
		else
		{
			log.debug("ClientStateActive.processMessage( ): A " + methodname + " " + sequence
					+ " response was received.");
			
			// Each handled type passes the whole response on unchanged; LEAVE does nothing, and
			// unknown types are only logged.
			switch (response_type)
			{
			// Leave responses are deliberately ignored in this state.
			case P2ppConstants.LEAVE:
				break;
			case P2ppConstants.PUBLISH:
				ctx.getLogger().debug("ClientStateActive.processMessage( ): A Publish response "
						+ "was received. Informing Chord.");
				ctx.getChordData().getCore().getDHT().publishResponseReceived(message);
				
				break;
			case P2ppConstants.LOOKUP_OBJECT:
				ctx.getLogger().logWithoutTimestamp("ClientStateActive.processMessage( ): A LookupObject "
						+ "response was received. Informing upper layers.", 6);
				// LookupObject is the one response given to the core itself rather than to its DHT
				// object.
				ctx.getChordData().getCore().lookupResponseReceived(message);
				break;
			case P2ppConstants.REMOVE_OBJECT:
				ctx.getLogger().logWithoutTimestamp("ClientStateActive.processMessage( ): A RemoveObject "
						+ "response was received. Informing upper layers.", 6);
				ctx.getChordData().getCore().getDHT().removeResponseReceived(message);
				break;
			case P2ppConstants.TUNNEL:
				log.debug("ClientStateActive.processMessage( ): A Tunnel response received!");
				
				ctx.getChordData().getCore().getDHT().tunnelResponseReceived(message);
				break;
			case P2ppConstants.APP_ATTACH:
				ctx.getLogger().logWithoutTimestamp("ClientStateActive.processMessage( ): An AppAttach "
						+ "response was received.", 6);
				// The context is passed along with the response so the ICE core can reach the
				// shared chord data.
				ctx.getIceCore().receiveAppAttachResponse(message, ctx);
				break;
			case P2ppConstants.MULTIHOP_PING:
				ctx.getChordData().getCore().getDHT().multihopPingResponseReceived(message);	
				break;
			default:
				log.warning("ClientStateActive.processMessage( ): An unsupported response type was received: " 
					+ methodname);
			}
		}
		
		log.exit("ClientStateActive.processMessage( )");
	}
	
	/**
	 * This method starts the Leave protocol.
	 */
	public DHTEvent startLeave(ChordStateContext ctx)
	{
		P2pSipLogger log = ctx.getLogger();
		log.enter("ClientStateActive.startLeave( )");
		
		// Each branch below assigns the result, so null is never returned.
		DHTEvent result = null;
		ChordData chord = ctx.getChordData();
		chord.getConfigData();
		ConfigData cfgData = chord.getConfigData(); 
		
		// The local peer's info, including its address, goes in the request so the receiver can
		// identify who is removing the record.
		PeerInfo info = ChordUtils.createPeerInfoWithAddress(ctx.getChordData().getLocalPeerData(), cfgData );
		P2ppMessage removeObjReq = new P2ppMessage(0, false, P2ppConstants.REMOVE_OBJECT);
		removeObjReq.peerInfos.addElement(info);
		
		// Construct the contents of the PURL object
		PeerID key = chord.getUserData().getResourceID();
		// The object carries only the key bytes of the user's resource ID, with a null value, so
		// it names the record to remove rather than supplying new data.
		ResourceObject resource = new ResourceObject(0, false, (short) 0,
														key.getBytes(), null,
														20);
		removeObjReq.resourceObjects.addElement(resource);
		
		// The successor is the only target tried; there is no fallback peer.
		Peer superPeer = ctx.getChordData().getRoutingTable().getSuccessor();
		if (superPeer == null)
		{
			log.error("ClientStateActive.startLeave(): WARNING: The super peer is NULL!");
			chord.showInfo("Leave not done (super peer is null", toString());
			// State 1 is STATE_TERMINATED, so a leave with no successor ends the client without
			// sending anything.
			chord.setState(1);
			
			// Both failure paths return event 13, and a successful send returns event 14.
			result = new DHTEvent(13);
		}
		else
		{
			// Destination and direction are stored on the shared context before sending, so later
			// processing of this exchange sees this target.
			ctx.setDestination(superPeer);
			ctx.setMessageDirection(0);
			
			// Measurement slot 0 gets the current time just before the send.
			ctx.getMeasurementData().setLongOneTimeEventValue(0, TimerFacade.currentTime());
			
			SendResult res = ctx.getChordData().getCore().sendRequest(removeObjReq, superPeer, true);
			if (!res.isSuccessful())
			{
				chord.setState(1);
				log.error("ClientStateActive.startLeave( ): Failed to send a RemoveObject request.");
				result = new DHTEvent(13);
			}
			else
			{
				// The next response is then handled by the RemoveObject-sent state, not by this
				// class.
				chord.setState(ClientStates.STATE_REMOVE_OBJECT_SENT);
				log.exit("ClientStateActive.startLeave( )");
				result = new DHTEvent(14);
			}
		}
		
		return result;
	}
	
	/**
	 * This method processes an AppAttach request.
	 */
	@Override
	public void receiveAppAttach(P2ppMessage msg, ChordStateContext ctx) 
	{
		P2pSipLogger log = ctx.getLogger();
		log.enter("ClientStateActive.receiveAppAttach( )");
		
		ctx.getIceCore().receiveAppAttachRequest(msg, ctx);
		
		log.exit("ClientStateActive.receiveAppAttach( )");
	}
	
	/**
	 * This method processes a Tunnel request received by the P2PP client.
	 * The request is handed to the Chord layer, and any data it returns is
	 * added to the Tunnel response as payload.
	 */
	@Override
	public void receiveTunnel(P2ppMessage request, ChordStateContext ctx)
	{
		P2pSipLogger log = ctx.getLogger();
		log.enter("ClientStateActive.receiveTunnel( )");
		
		// A null return means no data, and the OK response is then sent without a payload.
		byte[] appData = ctx.getChordData().getCore().getDHT().tunneledDataReceived(request);
		
		// Create the response
		P2ppMessage response = RequestBuilder.createResponse(request, P2ppConstants.OK, ctx);
		if (appData != null)
		{
			// The returned bytes are wrapped as payload type 1.
			Payload payload = new Payload(1, appData);
			response.setPayload(payload);
		}
		
		sendResponse(response, ctx);
		
		log.exit("ClientStateActive.receiveTunnel( )");
	}
}
