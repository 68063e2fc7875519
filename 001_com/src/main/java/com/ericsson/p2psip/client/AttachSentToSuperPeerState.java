package com.ericsson.p2psip.client;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.ice.PendingPeer;
import com.ericsson.p2psip.chord.ChordStateAttachSentToAP;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * This class implements the state in which the Attach request has been sent to
 * the super peer.
 */
public class AttachSentToSuperPeerState extends ClientState
{
	/**
	 * This method receives an Attach response from the super peer and starts the Join 
	 * procedure with the AP.
	 */
	@Override
	public void processMessage(P2ppMessage message, ChordStateContext ctx)
	{
		P2pSipLogger log = ctx.getLogger();
		
		// Only responses are expected in this state.
		if (message.isRequest())
		{
			// Any request in this state is treated as a protocol error and thrown, not answered.
			throw new IllegalArgumentException("ClientStateAttachSentToSP.processMessage( "
					+ "): Expecting a response but got a " + message.getRequestTypeAsStr() 
					+ " request.");
		}

		// 25 is the Attach response, 6 the LookupPeer response (the TCP path), and 28 is accepted
		// and ignored.
		short methodid = message.commonHeader.getRequestType();
		
		// Check what kind of response was received.
		if (methodid == 25)
		{
			processAttachResponse(ctx, message);
		}
		else if (methodid == 6)
		{
			processLookupPeerResponse(ctx, message);
		}
		else if (methodid == 28)
		{
			// Nothing to do for this response.
		}
		else
		{
			throw new IllegalArgumentException(
					"ClientStateAttachSentToSP.processMessage( ): Expecting an Attach response, "
					+ "but got a " + message.getRequestTypeAsStr() + " response.");
		}
	}
	
	/**
	 * This method process a LookupPeer response sent by the super peer to the client
	 * as a response to a LookupPeer request.
	 */
	private void processLookupPeerResponse(ChordStateContext ctx, 
			P2ppMessage resp)
	{
		P2pSipLogger log = ctx.getLogger();
		
		// Only a 200 leads to a Join; every other code ends the join attempt.
		short res_code = resp.getCommonHeader().getResponseCode();
		
		log.enter("ClientStateAttachSentToSP.processLookupPeerResponse( ): A "
				+ "response was received to a LookupPeer response: " + res_code);
		
		if (res_code == P2ppConstants.OK)
		{
			// The Join goes to the peer that sent the LookupPeer response.
			Peer requester = ChordUtils.getSender(resp, ctx);	
			
			try
			{
				SendResult res = sendJoin(ctx, requester);
						
				if (!res.isSuccessful())
				{
					log.logToConsole("ClientStateAttachSentToSP.processLookupPeerResponse( ): "
							+ "Failed to send a Join request!", 1, "Attach2SP");
					
					// Both a failed send and an exception fall back to the same ICE/TURN error
					// handling.
					ChordStateAttachSentToAP.joinSendError(ctx);
				}
				else
				{
					ctx.getChordData().setState(ClientStates.STATE_JOIN_SENT);
				}
			}
			catch (Exception e)
			{
				log.log("ClientStateAttachSentToSP.processLookupPeerResponse( ): An "
						+ "Exception was caught: " + e.toString(), 1);
				e.printStackTrace();
				
				ChordStateAttachSentToAP.joinSendError(ctx);
			}
		}
		else
		{
			log.error("ClientStateAttachSentToSP.processLookupPeerResponse( ): A LookupPeer "
					+ "request failed, an error response received.");
			
			ChordData chord = ctx.getChordData();
			DHTEvent error = new DHTEvent(3);
			chord.informApplication(error);
			chord.setState(1);
			// notifyResult(5) is the same failure result used by the other join-start failures in
			// this package.
			ctx.getMeasurementData().setJoinResult(5);
		}
		
		log.exit("ClientStateAttachSentToSP.processLookupPeerResponse( ).");
	}
	
	/**
	 * This method is called when this peer has received an Attach response from the AP.
	 * Then the client sends a Join request to the AP. 
	 */
	private void processAttachResponse(ChordStateContext ctx, P2ppMessage message)
	{
		P2pSipLogger log = ctx.getLogger();
		log.logWithoutTimestamp("ClientStateAttachSentToSP.processAttachResponse( ): An Attach "
				+ "response was received.", 5);
		
		// A processing result of 1 means send the Join, 0 means ICE failure, 2 means nothing to do
		// yet; any other value throws.
		int iceResult = 0;
		
		if (ctx.getConfigData().isUseICE())
		{
			iceResult = ctx.getIceCore().synchReceiveAttachResponse(message, ctx, false);
		}
		else
		{
			try
			{
				iceResult = ctx.getIceCore().receiveNonICEAttachResponse(message, ctx);
			}
			catch (Exception e)
			{
				log.log("ClientStateAttachSentToAP( ): An Exception was caught: " + e.toString(),
						1);
				e.printStackTrace();
				// An exception during non-ICE processing counts as an ICE failure (result 0).
				iceResult = 0;
			}
		}
		
		/*
		 * If the Attach response was processed successfully, send a Join to the AP
		 * for this node.
		 */
		if (iceResult == 1)
		{
			// The pending entry is looked up by the response's transaction uid and gives the peer
			// to send the Join to.
			PendingPeer pendAttEntry = ctx.getIceCore().getPendingAttachTable()
					.get(message.getCommonHeader().transactionId());
			
			ctx.getConfigData();
			if (pendAttEntry == null)
			{
				// For each missing piece of the pending entry, an Attach error is sent first and
				// then the method throws, so the error reaches the peer before the exception
				// unwinds.
				ChordStateAttachSentToAP.informApp(ctx, message);
				
				String errorText = "ClientStateAttachSentToSP.processAttachResponse( ): "
						+ "Couldn't find a pending peer!";
				log.log(errorText, 1);
				throw new NullPointerException(errorText);
			}
			
			Peer target = pendAttEntry.getRemotePeer();
			if (target == null)
			{
				ChordStateAttachSentToAP.informApp(ctx, message);
				
				String errorText = "ClientStateAttachSentToSP.processAttachResponse( ): "
						+ "target peer is NULL!";
				log.log(errorText, 1);
				throw new NullPointerException(errorText);
			}
			else if (target.getPeerID() == null)
			{
				ChordStateAttachSentToAP.informApp(ctx, message);
				
				String errorText = "ClientStateAttachSentToSP.processAttachResponse( ): "
						+ "target.peerID is NULL!";
				log.log(errorText, 1);
				throw new NullPointerException(errorText);
			}
			else if (target.getIpEndpoint() == null)
			{
				ChordStateAttachSentToAP.informApp(ctx, message);
				
				String errorText = "ClientStateAttachSentToSP.processAttachResponse( ): "
						+ "target.ipEndpoint is NULL!";
				log.log(errorText, 1);
				throw new NullPointerException(errorText);
			}
			
			try
			{
				SendResult res = sendJoin(ctx, target);
				// The Join's transaction id is saved in the pending entry before the send result
				// is checked, so failed sends record it as well.
				pendAttEntry.setAttachTransID(res.getTransactionID());
						
				if (!res.isSuccessful())
				{
					log.logToConsole("ClientStateAttachSentToSP.processAttachResponse( ): "
							+ "Failed to send a Join request!", 1, "Attach2AP");
					
					ChordStateAttachSentToAP.joinSendError(ctx);
				}
				else
				{
					// sendJoin has already set this state on success; the call here repeats it.
					ctx.getChordData().setState(ClientStates.STATE_JOIN_SENT);
				}
			}
			catch (Exception e)
			{
				log.log("ClientStateAttachSentToSP.processAttachResponse( ): An "
						+ "Exception was caught: " + e.toString(), 1);
				e.printStackTrace();
				
				ChordStateAttachSentToAP.joinSendError(ctx);
			}
		}
		else if (iceResult == 0)
		{
			ChordStateAttachSentToAP.iceFailedErrorResponse(ctx, message);
		}
		else if (iceResult == 2)
		{
			// Nothing to do here.
		}
		else
		{
			throw new RuntimeException("ClientStateAttachSentToSP.processAttachResponse( "
					+ "): An invalid return value: " + iceResult);
		}
	}
	
	private SendResult sendJoin(ChordStateContext ctx, Peer target)
	{
		P2pSipLogger log = ctx.getLogger();
		
		// Create the Join request.
		log.logWithoutTimestamp("Entering method ClientStateAttachSentToSP.sendJoin( ).", 5);
		
		ChordData chord = ctx.getChordData();
		chord.infoMessageToApplication("Sending a Join request.");
		
		P2ppMessage joinRequest = createJoinMessage(ctx, target);
		SendResult result = ctx.getChordData().getCore().sendRequest(joinRequest, target, true);
		// Only status 1 counts as sent. On any other status the error code, state and timer result
		// are set here, and callers still react to isSuccess as well.
		if (result.getResult() != 1)
		{
			chord.informApplication(18);
			chord.setState(1);
			
			ctx.getMeasurementData().setJoinResult(5);
		}
		else
		{
			chord.setState(ClientStates.STATE_JOIN_SENT);
		}
		
		log.exit("ClientStateAttachSentToSP.sendJoin( ).");
		
		return result;
	}
	
	/**
	 * This method is called while creating the Join request sent to the AP.
	 */
	private P2ppMessage createJoinMessage(ChordStateContext ctx, Peer target)
	{
		RequestOptions opts = new RequestOptions( 0, false, false, false, 
				false, false, false, false);
		
		// Create the Join request.
		P2ppMessage join = new P2ppMessage(0, false, P2ppConstants.JOIN);
		join.requestOptions = opts;
		
		// Add a PeerInfo payload to the message.
		PeerInfo peerInfo = ChordUtils.createPeerInfoWithAddress(ctx);
		join.peerInfos.addElement(peerInfo);
				
		// The context target and retry count are set here while the message is built, so callers
		// do not set them before sending the Join.
		ctx.setDestination(target);
		ctx.setMessageDirection(0);
		
		return join;
	}
}
