package com.ericsson.p2psip.chord;

import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.P2ppTURNServerConnection;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.ice.PendingPeer;
import com.ericsson.p2psip.io.P2ppStunIO;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.DHTCrawler;
import com.ericsson.p2psip.p2ppparser.AddressInfo;
import com.ericsson.p2psip.p2ppparser.ConnectInfo;
import com.ericsson.p2psip.p2ppparser.Expires;
import com.ericsson.p2psip.p2ppparser.NeighborTable;
import com.ericsson.p2psip.p2ppparser.P2pOptions;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.RoutingTable;
import com.ericsson.p2psip.p2ppparser.UserData;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.redir.RedirStats;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.DelayGenerator;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.ResourceRecordTable;
import com.ericsson.p2psip.util.SendResult;
import com.ericsson.p2psip.util.UserNameGenerator;

import java.util.Vector;

// A class that represents a state in Chord's finite state machine.
public abstract class ChordState
{
	// Processes a message received by lower layers. The steps that are taken 
	// is different in each state, depending on the message type. 
	public abstract void processMessage(P2ppMessage message,
									   ChordStateContext context);

	// Processes a Query request. <BR>
	public void receiveQuery(P2ppMessage request, ChordStateContext context)
	{
		Peer localPeerData = context.getChordData().getLocalPeerData();
		OverlayData overlayData = context.getChordData().getOverlayData();
		
		context.getLogger().dev("ChordState.receiveQuery( ): Generating a response to" +
				" a Query request.");

		P2ppMessage response = new P2ppMessage(2, true,
				                               P2ppConstants.QUERY, P2ppConstants.OK);
				
		// Copies the transaction-id to the response:
		response.commonHeader.transactionId(request.commonHeader.transactionId());

		// Adds the local peer-info to the response:
		PeerInfo peerInfo = new PeerInfo(0,
						     			 localPeerData.getPeerID().getLength(),
						     			 localPeerData.getPeerID().getBytes(),
						     			 (short)localPeerData.getPeerID().getLength());
		response.peerInfos.addElement(peerInfo);
		
		// Copies the timestamp:
		response.setTimestamp(request.getTimestamp());
		
		// Adds the address of the Query requester:
		if (!context.getConfigData().getBooleanProperty("dnsBasedBPDiscovery") &&
			 MyDatagramSocket.getJavaVersion() != 0) 
		{
			// Reached only when DNS-based BP discovery is off and getJavaVersion() is non-zero.
			// The requester's address is the request's source IP as seen here, returned without
			// ICE candidates.
			Peer sender = ChordUtils.getSender(request, context);
			PeerInfo sendersInfo = new PeerInfo(
					0, 
	                sender.getPeerID().getLength(), sender.getPeerID().getBytes(), 
	                (short) sender.getPeerID().getLength());		

			AddressInfo ai = IceUtils.createNonIceAddressInfo(request.getSourceIP());
			sendersInfo.add(ai);

			response.peerInfos.addElement(sendersInfo);
		}
		
		// Adds a p2p-options header to the response:
		P2pOptions po = new P2pOptions(0, false, overlayData.getHashAlgorithm(),
				             overlayData.getHashAlgorithmLength(), 0, 
				             overlayData.getOverlayIDLength(), 
				             overlayData.getOverlayID());
		response.p2pOptions = po;

		// If centralized user-name assignment is being used, the local peer
		// allocates a name and returns it in the response.
		if (UserNameGenerator.isCentralizedUserNameAssignment())
		{
			// Allocates a user name:
			UserNameGenerator ung = context.getConfigData().getUserNameGenerator();
			// Each Query takes a name from getNextName, even when the request is rejected below.
			DelayGenerator dg = context.getChordData().getDelayGenerator();
			
			// Constructs the user data:
			UserData ud = new UserData(1, 
							           ung.getNextName().getBytes(),
							           dg.getJoinDelay(),
							           dg.getUptime(context.getConfigData()),
				 			           dg.isCurrentPeerFastStartPeer(), 
				 			           dg.getRemainingFastStartTime(),
				 			           dg.getTimeToEndOfMeasurement());
			response.userData = ud;
			
			// Checks if this is the first Query request that has been received. 
			// If it is, the fast startup phase will be started together with a 
			// timer that monitors the time spent in the phase:
			boolean useFastStartup = context.getConfigData().getBooleanProperty("useFastStartUp");  
			// The phase timers are armed only when dg.getCount() is 1 and fast startup is
			// configured. Later Query requests leave the timers alone.
			if (dg.getCount() == 1 && useFastStartup)
			{
				context.getLogger().debug("ChordState.receiveQuery( ): The first Query request " +
						"was received by the BP. Starting the fast startup phase supervision timer.");
	
				// Starts the fast startup phase and a timer that monitors the 
				// time spent in the phase:
				context.getChordData().setFastStartPhaseTimerValue(dg.getFastStartupPhaseDuration());
				context.getChordData().fastStartPhase();
				
				// Starts a timer which fires when it's time to send the measurement
				// results:
				context.getChordData().setSendMeasurementDataTimerValue(dg.getTimeToEndOfMeasurement());
				context.getChordData().returnResultsAtEndOfMeasurement();
			}
			
			// If fast startup is being used, if the current peer wouldn't be able to 
			// join the overlay before the end of the measurement, the Query request will
			// be rejected:
			if (useFastStartup && dg.isMeasurementOver())
			{
				context.getLogger().warning("ChordState.receiveQuery( ): The " +
						" current peer wouldn't be able to join the overlay " +
						"before the end of the measurement, so rejecting the " +
						"Query request.");
				
				// Replacing the response discards the peer-info, p2p-options and user data built
				// above, including the name already taken.
				response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_END_OF_MEASUREMENT, context);
			}
		}
				
		// Sends the response:
		sendResponse(response, context);
	}


	// Processes a Bootstrap request. <BR>
	public void receiveBootstrap(P2ppMessage request, ChordStateContext context)
	{
		Peer sender = ChordUtils.getSender(request, context);
		Peer localPeerData = context.getChordData().getLocalPeerData();
		OverlayData overlayData = context.getChordData().getOverlayData();
		
		// Checks if a peer is sending a Bootstrap request to itself:
		if (sender.compareTo(context.getChordData().getLocalPeerData()) == 0)
		{
			// Self-sent requests are diverted before any response is built. Whether they get an
			// answer depends on broadcastBPDiscovery.
			handleBootstrapRequestFromYourself(request, context);
				return;
		}
		
		context.getLogger().dev("ChordState.receiveBootstrap( ): Generating a response to" +
				" a Bootstrap request.");

		P2ppMessage response = new P2ppMessage(2, true,
				                               P2ppConstants.BOOTSTRAP, P2ppConstants.OK);
				
		// Copies the transaction-id to the response:
		response.commonHeader.transactionId(request.commonHeader.transactionId());

		// Adds the local peer-info to the response:
		PeerInfo peerInfo = ChordUtils.createPeerInfoWithAddress(localPeerData, 
				                                                 context.getConfigData());
		if (context.getConfigData().isUnreliableTransport())
		{
			// Over unreliable transport, the local server connection's address is added to the
			// local peer-info.
			AddressInfo ai = IceUtils.createAddressInfoForLocalServerConn(context);
			peerInfo.add(ai);
		}
		
		response.peerInfos.addElement(peerInfo);
		
		// Copies the timestamp:
		response.setTimestamp(request.getTimestamp());

		// Adds a p2p-options header to the response:
		P2pOptions po = new P2pOptions(0, false, overlayData.getHashAlgorithm(),
				             overlayData.getHashAlgorithmLength(), 0, 
				             overlayData.getOverlayIDLength(), 
				             overlayData.getOverlayID());
		response.p2pOptions = po;

		// Sends the response:
		sendResponse(response, context);
	}
	
	
	// Handles a Bootstrap request that was received from the local peer.
	private void handleBootstrapRequestFromYourself(P2ppMessage request, 
										     ChordStateContext context)
	{
		// If broadcast-based BP discovery is being used, the Bootstrap request
		// will be ignored:
		if (context.getConfigData().getBooleanProperty("broadcastBPDiscovery"))
		{
			context.getLogger().debug("ChordState.handleBootstrapRequestFromYourself( ): " +
					"The local peer received a Bootstrap request from itself. The request " +
					"will be ignored.");
		}
		else
		{
			// If broadcast-based BP discovery is NOT being used, the Bootstrap request
			// will be rejected with status code 492:
			context.getLogger().debug("ChordState.handleBootstrapFromYourself( ): " +
			"The local peer received a Bootstrap request from itself. The request " +
			"will be rejected.");
			P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_SEND_TO_SELF, context);
			this.sendResponse(response, context);
		}
	}
	

	// Processes a Ping request. <BR>
	public void receivePing(P2ppMessage ping, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receivePing( ): A Ping request was received.");
		
		P2ppMessage response = createResponse(ping, context);
		
		sendResponse(response, context);
	}

	
	// Processes a MultihopPing request. <BR>
	public void receiveMultihopPing(P2ppMessage ping, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receiveMultihopPing( ): A MultihopPing request was received.");
		P2ppMessage response = createResponse(ping, context);		
		sendResponse(response, context);
	}


	// Processes a Probe request. <BR>
	public void receiveProbe(P2ppMessage probe, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receiveProbe( ): A Probe request was received.");
		// A Probe's ConnectInfo, when present, is echoed back as a copy in the 200 response.
		P2ppMessage response = createResponse(probe, context);
		
		// Adds a ConnectInfo object if needed:
		if (probe.getConnectInfo() != null)
			response.setConnectInfo(new ConnectInfo(probe.getConnectInfo()));

		sendResponse(response, context);			
	}
	
	
	// Processes a KeepAlive request. <BR>
	public void receiveKeepAlive(P2ppMessage keepAlive, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receiveKeepAlive( ): The KeepAlive request " +
				"is not supported in state " + ChordStateId.stateName(context.getChordData().getState()));
		// The default handlers in this class answer with RESPONSE_CODE_REJECTED_STATE,
		// RESPONSE_CODE_REJECTED_SUPER or RESPONSE_CODE_REJECTED, depending on the request. A
		// state accepts a request only by overriding its method.
		P2ppMessage response = ChordUtils.createResponse(keepAlive, P2ppConstants.RESPONSE_CODE_REJECTED_STATE, context);
		sendResponse(response, context);
	}
	

	// Processes a Crawler message by forwarding the message to the next peer
	// or terminating the crawl procedure. 
	public void receiveCrawler(P2ppMessage crawler, ChordStateContext context)
	{
		// A peer in bootstrap mode ends the crawl, and any other peer passes the Crawler on.
		if (context.getConfigData().getBooleanProperty("bootstrapMode"))
			context.getCrawlerHandler().terminateCrawler(crawler, context);
		else
			context.getCrawlerHandler().forwardCrawler(crawler, context);
	}
	

	// Handles a Crawler response reception.
	public void receiveCrawlerResponse(P2ppMessage crawlerResp, ChordStateContext context)
	{
		// A 200 Crawler response needs no handling. Only error responses are reported to
		// DHTCrawler.
		if(crawlerResp.commonHeader.responseCode() != P2ppConstants.OK)
			DHTCrawler.errorResponseReceivedToCrawler(crawlerResp, context);
	}

	
	// Handles a Crawler error
	public void receiveCrawlerError(P2ppMessage crawlerError, ChordStateContext context)
	{
		context.getCrawlerHandler().crawlerError(crawlerError, context);
	}


	// Processes a LookupPeer request. <BR>
	public void receiveLookupPeer(P2ppMessage request, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receiveLookupPeer( ): The LookupPeer request " +
				"is not supported in state " + ChordStateId.stateName(context.getChordData().getState()));
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
		sendResponse(response, context);
	}
	
	
	// Processes a SelfLookup request. <BR>
	public void receiveSelfLookup(P2ppMessage request, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receiveSelfLookup( ): The SelfLookup request " +
				"is not supported in state " + ChordStateId.stateName(context.getChordData().getState()));
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
		sendResponse(response, context);
	}
	
	
	// Processes a GetPredecessor request. <BR>
	public void receiveGetPredecessor(P2ppMessage getPredecessor, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receiveSelfLookup( ): The GetPredecessor request " +
				"is not supported in state " + ChordStateId.stateName(context.getChordData().getState()));
		P2ppMessage response = ChordUtils.createResponse(getPredecessor, P2ppConstants.RESPONSE_CODE_REJECTED, context);
		sendResponse(response, context);
	}

	
	// Processes a Join request. <BR>
	public void receiveJoin(P2ppMessage request, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receiveJoin( ): The Join request " +
				"is not supported in state " + ChordStateId.stateName(context.getChordData().getState()));
		context.getChordData().showText("Join request was rejected with a 406 response " +
				"in state " + ChordStateId.stateName(context.getChordData().getState()));
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_STATE, context);
		sendResponse(response, context);
	}
	
	
	// Processes a Transfer request. <BR>
	public void receiveTransfer(P2ppMessage request, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receiveTransfer( ): Transfer request is not supported " +
				"in state " + ChordStateId.stateName(context.getChordData().getState())  + 
				", sending an error response.");
				P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
				sendResponse(response, context);			
	}
	
	
	// Processes a Tunnel request. <BR>
	public void receiveTunnel(P2ppMessage request, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receiveTunnel( ): Tunnel request is not supported " +
		"in state " + ChordStateId.stateName(context.getChordData().getState())  + 
		", sending an error response.");
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
		sendResponse(response, context);			
	}
	
	
	// Processes a Publish request. <BR>
	public void receivePublish(P2ppMessage request, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receivePublish( ): Publish request is not supported " +
				"in state " + ChordStateId.stateName(context.getChordData().getState()));
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
		sendResponse(response, context);
	}
	
	
	// Processes a LookupObject request. <BR>
	public void receiveLookupObject(P2ppMessage request, ChordStateContext context)
	{
				context.getLogger().debug("ChordState.receiveGetPredecessor( ): LookupObject request is not supported " +
				"in state " + ChordStateId.stateName(context.getChordData().getState()));
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
		sendResponse(response, context);
	}
	
	
	// Processes a ExchangeTable request. <BR>
	public void receiveExchangeTable(P2ppMessage request, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receiveExchangeTable( ): ExchangeTable request is not supported " +
				"in state " + ChordStateId.stateName(context.getChordData().getState()));
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
		sendResponse(response, context);		
	}
	

	// Processes a Update request. <BR>
	public void receiveUpdate(P2ppMessage request, ChordStateContext context)
	{
		context.getLogger().log("ChordState.receiveExchangeTable( ): Update request is not supported " +
						           "in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
		sendResponse(response, context);		
	}
	

	// Processes a Connect request. <BR>
	public void receiveConnect(P2ppMessage request, ChordStateContext context)
	{
			context.getLogger().log("ChordState.receiveConnect( ): Connect request is not supported " +
					"in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
			context.getChordData().showText("Connect request was rejected with a 406 response " +
					"in state " + ChordStateId.stateName(context.getChordData().getState()));
			P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_SUPER, context);
			sendResponse(response, context);		
	}
	
	
	// Processes a Attach request. <BR>
	public void receiveAttach(P2ppMessage request, ChordStateContext context)
	{
			context.getLogger().log("ChordState.receiveAttach( ): Attach request is not supported " +
				 					   "in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
			context.getChordData().showText("Attach request was rejected with a 493 response " +
					"in state " + ChordStateId.stateName(context.getChordData().getState()));
			P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_STATE, context);
			sendResponse(response, context);		
	}
	
	
	// Processes a AppAttach request. <BR>
	public void receiveAppAttach(P2ppMessage request, ChordStateContext context)
	{
			context.getLogger().log("ChordState.receiveAppAttach( ): AppAttach request is not supported " +
				 					   "in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
			context.getChordData().showText("AppAttach request was rejected with a " +
					" 406 response in state " + ChordStateId.stateName(context.getChordData().getState()));
			P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_SUPER, context);
			sendResponse(response, context);		
	}
	
	
	// Processes a RemoveObject request. <BR>
	public void receiveRemoveObject(P2ppMessage request, ChordStateContext context)
	{
			context.getLogger().log("ChordState.receiveRemoveObject( ): RemoveObject request is not supported " +
					"in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
			P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
			sendResponse(response, context);
	}
	

	// Processes a RemoveReplica request. <BR>
	public void receiveRemoveReplica(P2ppMessage request, ChordStateContext context)
	{
			context.getLogger().log("ChordState.receiveRemoveReplica( ): RemoveReplica request is not supported " +
					"in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
			P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
			sendResponse(response, context);
	}
	
	
	// Processes a Leave request. <BR>
	public void receiveLeave(P2ppMessage request, ChordStateContext context)
	{
			context.getLogger().log("ChordState.receiveLeave( ): Leave request is not supported " +
					"in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
			P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
			sendResponse(response, context);
	}
	
	
	// Processes a Replicate request. <BR>
	public void receiveReplicate(P2ppMessage request, ChordStateContext context)
	{
			context.getLogger().log("ChordState.receiveReplicate( ): Replicate request is not supported " +
					"in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
			P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
			sendResponse(response, context);
	}

	
	// Processes a CheckFinger request. <BR>
	public void receiveCheckFinger(P2ppMessage request, ChordStateContext context)
	{
			context.getLogger().log("ChordState.receiveCheckFinger( ): CheckFinger request is not supported " +
					"in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
			P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
			sendResponse(response, context);
	}

	
	// Processes a BubbleStorm request. <BR>
	public void receiveBubbleStorm(P2ppMessage request, ChordStateContext context)
	{
		context.getLogger().debug("ChordState.receiveBubbleStorm( ): BubbleStorm request is not supported " +
				"in state " + ChordStateId.stateName(context.getChordData().getState()));
		P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED, context);
		sendResponse(response, context);
	}

		
	// Sends a RemoveObject request. <BR>
	public void sendRemoveObject(P2ppMessage request, ChordStateContext context)
	{
		// Nothing is sent by this default. The request is only logged.
		context.getLogger().log("ChordState.sendRemoveObject( ): Sending of RemoveObject request is not supported in state " + 
		                        ChordStateId.stateName(context.getChordData().getState()), 5);
	}

    // Handles a timeout event.
	public void receiveTimeout(int timeoutType, ChordStateContext context)
	{
		// An unhandled timeout is only logged at level 2. The state does not change.
		context.getLogger().log("ChordState.receiveTimeout( ): WARNING: receiveTimeout(" + 
				 ChordUtils.getTimeoutName(timeoutType) + ") is not implemented by state " + 
		                        ChordStateId.stateName(context.getChordData().getState()), 2);
	}	

	
	// Receives a Redir result (either new child or no new child) and takes 
	// actions to insert pointers into redirection tree or repeat query.
	public void receiveRedirResult(RedirResult result, ChordStateContext context)
	{
		context.getLogger().warning("ChordState.receiveRedirResult( ): WARNING: receiveRedirResult( ) is not " +
		         "implemented by state " + ChordStateId.stateName(context.getChordData().getState()) +
		         ", result: " + result.toString());
	}

	
	// Creates a 200 response to a request.
	public static P2ppMessage createResponse(P2ppMessage request, ChordStateContext context)
	{
		// Same as the three-argument form with P2ppConstants.OK.
		return createResponse(request, context, P2ppConstants.OK);
	}

	
	// Creates a response with the given response code to a request.
	public static P2ppMessage createResponse(P2ppMessage request, ChordStateContext context, int respCode)
	{
		int reqType = request.commonHeader.requestType();
		context.getLogger().log("ChordState.createResponse( ): Generating a response to" +
				" a " + P2ppUtils.getMessageName(reqType) + " request.", 6);

		// The response reuses the request's type, so one helper serves every request kind. The
		// local peer-info added below is the first peer-info put into the response.
		P2ppMessage response = new P2ppMessage(2, true,
				                               reqType, respCode);
				
		// Copies the timestamp:
		response.setTimestamp(request.getTimestamp());
		
		// Copies the transaction-id to the response:
		response.commonHeader.transactionId(request.commonHeader.transactionId());

		// Adds the local peer-info to the response:
		PeerInfo peerInfo = ChordUtils.createPeerInfoWithAddress(context.getChordData().getLocalPeerData(), 
				                                      context.getConfigData());
		response.peerInfos.addElement(peerInfo);
		
		// Copies the information saying whether or not the request was redir-related.
		// This information is needed by the remote peer since it may not have stored
		// the transaction id in a transaction table but needs to know if this is a 
		// redir-related transaction. 
		if (request.getIsRedirRelated())
			response.setIsRedirRelated(true);
		
		// The redir flag is set only when the request carried it. Otherwise it is left at whatever
		// the new message holds.
		return response;
	}
	

	// Initializes the finger and neighbor tables upon reception of a Join response.
	public void updateRoutingTableOnJoin(P2ppMessage message, 
									     ChordStateContext context)
	{
		ChordRoutingTable crt = context.getChordData().getRoutingTable();
		PeerInfo pi = (PeerInfo)message.peerInfos.firstElement();
		
		if (pi == null)
		{
			context.getLogger().log("ChordState.updateRoutingTableOnJoin( ): " +
					"WARNING: Join response does not contain any Peer-Info objects!", 
					2);
			return;
		}
		
		// The successor is read before the finger pointers are initialized, and this earlier value
		// is what updateNeighborsOnJoin receives.
		Peer successor = crt.getSuccessor();
		
		// Updates the finger-table:
		RoutingTable rt = message.routingTable;
		// An absent or empty routing table in the response leaves the finger pointers as they
		// were.
		if (rt != null && !rt.getEntries().isEmpty())
			crt.initializeFingerPointers(rt.getEntries(), context);
		
		// Updates the predecessor and successor lists:
		Vector predecessors = null;
		Vector successors = null;
		
		// Neighbor table 0 holds predecessors and table 1 holds successors. A missing table is
		// passed on as null.
		if (!message.neighborTables.isEmpty())
			predecessors = ((NeighborTable)message.neighborTables.elementAt(0)).getEntries();
		
		if (message.neighborTables.size() > 1)
			successors = ((NeighborTable)message.neighborTables.elementAt(1)).getEntries();
		
		crt.updateNeighborsOnJoin(successor, predecessors, successors, context);
	}
	
	
	// Handles reception of a Transfer or Replicate request.
	public void handleTransferOrReplicateReception(P2ppMessage transferOrReplicate, 
									  			   ChordStateContext context)
	{
		P2pSipLogger logger = context.getLogger();
		// The response goes out before the type check and before any record is stored. Both
		// TRANSFER_FH and other requests are therefore answered with 200, whatever the records
		// hold.
		P2ppMessage response = createResponse(transferOrReplicate, context);
		sendResponse(response, context);

		transferOrReplicate.getFailureHistory();
		
		// No further processing is needed for request type 31:
		if (transferOrReplicate.requestType() == P2ppConstants.TRANSFER_FH)
			return;
		
		// Adds all new resource-records into the resource-object table:
		for (int i=0; i<transferOrReplicate.resourceObjects.size(); i++)
		{
			// Gets resource-records one-by-one.
			ResourceObject p2ppResourceObj = (ResourceObject)transferOrReplicate.resourceObjects.elementAt(i);
			ResourceRecord rr = p2ppResourceObj.getResourceRecordObj(context.getChordData().getOverlayData().getHashAlgorithmLength());
			
			// Stores the resource-records in the resource-records table:
			if (logger.checkLevel() >= 5)
				logger.log("ChordState.handleTransferOrReplicateReception( ): " +
				  		"Adding a Resource-Record to the resource object table.", 
				  		5);
			context.getChordData().getResourceObjectTable().addElement(rr);
		}

		if (context.getLogger().checkLevel() >= 5)
			context.getLogger().debug("Contents of the resource object table:\n" +
					context.getChordData().getResourceObjectTable().toString());
	}


	// Processes reception of a RemoveObject request.
	public void handleRemoveObjectReception(P2ppMessage removeObject, 
								   			 ChordStateContext context)
	{
		P2pSipLogger logger = context.getLogger();
		
		// Gets the resource-records that is to be removed.
		ResourceObject p2ppResourceObj = (ResourceObject)removeObject.resourceObjects.firstElement();
		PeerID resourceID = p2ppResourceObj.getResourceIDAsPeerID();
		int kindID = p2ppResourceObj.getContentType();

		// Removes the resource-records from the resource-records table:
		ResourceRecordTable rrt = context.getChordData().getResourceObjectTable();
		
		// Kind 4 is handled as ReDiR. It needs a second resource object whose resource ID is the
		// dictionary key, and only that dictionary entry is removed. Any other kind removes by
		// resource ID and kind.
		boolean result = false;
		if (kindID == 4)
		{
			// Makes sure that the RemoveObject request contains a dictionary key
			if (removeObject.resourceObjects.size() < 2)
			{
				logger.warning("ChordState.handleRemoveObjectReception( ): " +
						"The kind id is ReDiR kind but the request does not contain " +
						"a dictionary key! Rejecting the request.");
				// A ReDiR removal without the key is rejected with BAD_REQUEST before anything is
				// removed or replicated.
				P2ppMessage response = ChordUtils.createResponse(removeObject, P2ppConstants.BAD_REQUEST, context);
				sendResponse(response, context);
				return;
			}
			
			ResourceObject ro2 = (ResourceObject)removeObject.resourceObjects.elementAt(1);
			result = rrt.removeDictionaryEntry(
					resourceID, ro2.getResourceID(), context.getMeasurementData(), kindID);
		}
		else
			result = rrt.removeObject(resourceID, context.getMeasurementData(), p2ppResourceObj.getContentType());

		// Creates the response:
		P2ppMessage response;
		if (result)
		{
			// Creates a RemoveObject response:
			context.getLogger().log("ChordState.handleRemoveObjectReception( ): " +
					  "Resource record to be deleted was found. A RemoveObject 200 Ok response " +
					  "will be sent.", 5);			
			response = createResponse(removeObject, context);
		}
		else
		{
			// Creates an error response:
			context.getLogger().log("ChordState.handleRemoveObjectReception( ): " +
					  "Resource record to be deleted was not found. A RemoveObject 404 " +
					  "'Not found' response will be sent.", 5);			
			response = ChordUtils.createResponse(removeObject, P2ppConstants.RESPONSE_CODE_NOT_FOUND, context);
		}
		
		// Sends the response:
		sendResponse(response, context);
		
		// Sends the RemoveReplica requests:
		if (kindID != 4 && 
			ChordConstants.getInstance().getBooleanProperty(0))
		{
			// Replica removal runs only for non-ReDiR kinds and only when ChordConstants flag 0 is
			// set, the same flag that gates storeReplicas. It runs whether or not the local
			// removal found the record.
			PeerInfo pi = ChordUtils.createPeerInfoWithAddress(
						context.getChordData().getLocalPeerData(),
						context.getConfigData());
			P2ppMessage removeReplica = new P2ppMessage(
					0, true, P2ppConstants.REMOVE_REPLICA);
			removeReplica.peerInfos.addElement(pi);
			removeReplica.resourceObjects.addElement(p2ppResourceObj);
			SuccessorList sList = context.getChordData().getRoutingTable().getSuccessorList();

			// At most replication-factor successors are asked, in list order. With a factor of 3
			// and two successors, two requests are sent and the loop stops with a log entry.
			for (int i=0; i<context.getReplicaSet().getReplicationFactor(); i++)
			{
				if (i>=sList.size())
				{
					context.getLogger().log("ChordState.handleRemoveObjectReception( ): " + 
					  "Cannot send further RemoveReplica requests, since there aren't " +
					  "enough successors.", 5);					
					break;
				}
				
				context.getLogger().log("ChordState.handleRemoveObjectReception( ): " + 
						  "Sending a RemoveReplica request to successor " + (i+1) +
						  " to remove a replica.", 5);					

				Peer successor = sList.elementAt(i);
				
				// Sets the destination and direction of the message:
				context.setDestination(successor);
				// The destination and direction are set on the context right before each
				// sendRequest. The same pattern precedes every request sent in this class.
				context.setMessageDirection(0);
				
				SendResult sendResult = context.getChordData().getCore().sendRequest(removeReplica, successor, true);
				// A failed send is only logged, and the remaining successors are still tried. The
				// same message object goes to every successor.
				if (sendResult.getResult() != 1)
					context.getLogger().log("ChordState.handleRemoveObjectReception( ): " +
							  "WARNING: Couldn't send a RemoveReplica request to remove a replica.", 2);					
			}
		}
	}
	

	// Processes reception of a RemoveReplica request.
	public void handleRemoveReplicaReception(P2ppMessage removeReplica, 
											 ChordStateContext context)
	{
		// Gets the resource-records that is to be removed.
		ResourceObject p2ppResourceObj = (ResourceObject)removeReplica.resourceObjects.firstElement();
		PeerID resourceID = p2ppResourceObj.getResourceIDAsPeerID();

		// Removes the resource-records from the resource-records table:
		ResourceRecordTable rrt = context.getChordData().getResourceObjectTable();
		
		// Unlike RemoveObject, there is no ReDiR dictionary handling here and no further replica
		// messages are sent.
		boolean result = rrt.removeObject(resourceID, context.getMeasurementData(), p2ppResourceObj.getContentType());

		// Creates the response:
		P2ppMessage response;
		if (result)
		{
			// Creates a RemoveReplica response:
			context.getLogger().log("ChordState.handleRemoveReplicaReception( ): " +
					  "Resource record to be deleted was found. A RemoveReplica 200 Ok response " +
					  "will be sent.", 5);			
			response = createResponse(removeReplica, context);
		}
		else
		{
			// Creates an error response:
			context.getLogger().log("ChordState.handleRemoveReplicaReception( ): " +
					  "Resource record to be deleted was not found. A RemoveReplica 404 " +
					  "'Not found' response will be sent.", 5);			
			response = ChordUtils.createResponse(removeReplica, P2ppConstants.RESPONSE_CODE_NOT_FOUND, context);
		}
		
		// Sends the response:
		sendResponse(response, context);
	}

	
	// Sends a response message.
	public static void sendResponse(P2ppMessage response, ChordStateContext context)
	{
		ChordUtils.sendResponse(response, context);		
	}
	
	
	// Inserts the ExchangeTable sender into the predecessor list if appropriate.
	// Checks for the special case where the predecessor list contains only one
	// entry that is not responding by replacing it with the ET sender if the number
	// of timeouts has reached the configured maximum.
	// Returns the number of updates. 
	private int insertETSenderToPredecessorList(Peer exchangeTableSender,
														ChordStateContext context)
	{
		ChordRoutingTable crt = context.getChordData().getRoutingTable();

		// Checks for a one-item predecessor list that is not responding:
		if (crt.getPredecessorList().size() == 1)
		{
			// Only a single remaining predecessor gets this check. With two or more entries, the
			// sender goes straight to updatePredecessorsIfAppropriate.
			Peer predecessor = crt.getPredecessor();
			P2ppIPConnection conn = context.getConnectionManager().getConnection(predecessor);
			
			// -1 stands for no known connection, so with a non-negative maxAllowedTimeouts the
			// predecessor is not replaced on that basis. Example: with maxAllowedTimeouts 3, three
			// recorded timeouts replace it and two do not.
			int timeouts = -1;
			if (conn != null)
				timeouts = conn.getTimeouts();
			
			int maxTimeouts = context.getConfigData().getIntProperty("maxAllowedTimeouts");
			if (exchangeTableSender.compareTo(predecessor) != 0 &&
			    timeouts >= maxTimeouts)
			{
				context.getLogger().log("ChordState.insertETSenderToPredecessorList( ): " +
								  "WARNING: Only one predecessor on predecessor list, and the " +
								  "only predecessor has too many (" + timeouts + ") timeouts. Replacing it with " +
								  "the sender of the ET request.", 2);
				context.getChordData().showInfo("Replacing unresponsive last predecessor on ET reception.",
						                        toString());
				ErrorHandler.removeNonRespondingPeer(predecessor, "first predecessor", context, true);
				crt.setFirstPredecessor(exchangeTableSender, context);
				// Reports one update and skips the normal list update, since the sender has become
				// the only predecessor.
				return 1;
			}
		}
			
		// Updates the predecessor list:
		return crt.updatePredecessorsIfAppropriate(exchangeTableSender, context, false);
	}
	
	
	// Handles reception of a GetPredecessor request<BR>
	public void handleGetPredecessorReception(P2ppMessage getPredecessor, 
											  ChordStateContext context)
	{
		context.getLogger().log("Entering method ChordState.handleGetPredecessorReception( ).", 6);

		Peer sender = ChordUtils.getSender(getPredecessor, context);
		P2ppMessage response = createResponse(getPredecessor, context);
		// Adds the predecessor table to the response:
		ChordUtils.addPredecessorTableToMessage(context, response, sender);				
		sendResponse(response, context);

		context.getLogger().log("Exiting method ChordState.handleGetPredecessorReception( ).", 6);
	}
	
	
	// Extracts resource objects carried in a Leave request and stores them in the
	// local resource record table.
	public void storeResourceObjectsCarriedInLeave(P2ppMessage leave, 
										 ChordStateContext context)
	{
		// An absent or empty list is allowed and only logged. handleLeaveReception still goes on
		// to update the routing table.
		if (leave.resourceObjects == null || leave.resourceObjects.isEmpty())
		{
			context.getLogger().log("ChordState.storeResourceObjectsCarriedInLeave( ): The Leave request " +
					"does not contain any resource objects.", 5);
			return;
		}
		
		for (int i=0; i<leave.resourceObjects.size(); i++)
		{
			// Gets resource-records one-by-one.
			ResourceObject p2ppResourceObj = (ResourceObject)leave.resourceObjects.elementAt(i);
			ResourceRecord rr = p2ppResourceObj.getResourceRecordObj(context.getChordData().getOverlayData().getHashAlgorithmLength());
			
			// Stores the resource-records in the resource-records table.
			if (context.getLogger().checkLevel() >= 5)
				context.getLogger().log("ChordState.storeResourceObjectsCarriedInLeave( ): " +
				  		"Adding a Resource-Record to the resource object table.", 
				  		5);
			context.getChordData().getResourceObjectTable().addElement(rr);
		}
	}


	// Handles Leave reception.
	public void handleLeaveReception(P2ppMessage leave, ChordStateContext context)
	{
		// Carried records are stored before the sender is removed from the routing table.
		storeResourceObjectsCarriedInLeave(leave, context);
		// The sender's neighbor type has to be read before removePeer runs below. Once the sender
		// is removed it is no longer a predecessor or successor, and the neighbor list it carried
		// would only be logged as coming from a non-neighbor.
		ChordRoutingTable crt = context.getChordData().getRoutingTable();

		// Gets the leaving peer's identity.
		Peer sender = ChordUtils.getSender(leave, context);
		
		// Checks whether the sender was a neighbor:
		int sendersNeighborType = crt.isPredecessorOrSuccessor(sender);

		// Removes the leaving peer from the finger/neighbor table if it is there.
		boolean result = context.getChordData().removePeer(sender.getPeerID(), context, true);
		if (result)
			context.getChordData().showText("A peer was removed from routing table due to Leave reception.");

		// Extracts neighbor data if any:
		if (leave.neighborTables != null && !leave.neighborTables.isEmpty())
		{
			Vector neighborList = ((NeighborTable)leave.neighborTables.elementAt(0)).getEntries();
			
			context.getLogger().log("ChordState.handleLeaveReception( ): The Leave request contains " +
					neighborList.size() + " neighbor pointers.", 5);
			
			// Only a predecessor or successor, types 0 and 1, may hand over neighbors. Each one is
			// offered on the same side that the sender occupied.
			if(sendersNeighborType == 0 ||
			   sendersNeighborType == 1)
			{
				// Store the received neighbors to be successor/predecessor neighbor:
				for (int i=0; i<neighborList.size(); i++)
				{
					Peer peer = ((PeerInfo)neighborList.elementAt(i)).getPeerObject();
					crt.updateNeighborsIfAppropriate(peer, context, true, sendersNeighborType);			
				}
			}
			else
			{
				context.getLogger().log("ChordState.handleLeaveReception( ): " +
						                     "WARNING: A Leave request with a neighbor list was received from a non-neighbor!",
						                     2);
			}
		}
		
		// Creates a Leave response:
		P2ppMessage response = createResponse(leave, context);

		// Sends the response:
		sendResponse(response, context);
		
	  // Closes the connection to the leaving peer if ICE is being used:
		if (context.getConfigData().getBooleanProperty("useICE"))
			SipIPConnection.close(sender.getPeerID());
	}
	

	// Processes reception of a KeepAlive request.
	public void handleKeepAliveReception(P2ppMessage keepAlive, 
			ChordStateContext context)
	{	
		context.getLogger().log("ChordState.handleKeepAliveReception( ): " +
				"A KeepAlive request was received.", 5);

		// Processes successor table/predecessor information in the KeepAlive.
		if (ChordConstants.getInstance().getBooleanProperty(3))
		{
			context.getLogger().log("ChordState.handleKeepAliveReception( ): " +
			"Predecessor stabilization is being used.", 5);

			Peer sender = ChordUtils.getSender(keepAlive, context);
			ChordRoutingTable crt = context.getChordData().getRoutingTable();
			
			// Tries adding the sender to the successor list:
			int updates = 0;
			// The sender itself is offered with flag true. Peers from its list below use
			// ChordConstants flag 1 instead.
			updates += crt.updateSuccessorsIfAppropriate(sender, context, true);
			
			// Processes neighbor tables if any:
			if (keepAlive.neighborTables != null && !keepAlive.neighborTables.isEmpty())
			{
				// Extracts the successor's successor list:
				Vector successorsSuccessorPeerInfos = ((NeighborTable)keepAlive.neighborTables.firstElement()).getEntries();
				Vector successorsSuccessorPeers = ChordUtils.convertPeerInfoTableToPeers(successorsSuccessorPeerInfos);

				context.getLogger().log("ChordState.handleKeepAliveReception( ): " +
				"going through the successor's successor list.", 5);
				
				for (int i=0; i<successorsSuccessorPeers.size(); i++)
				{
					Peer peer = (Peer)successorsSuccessorPeers.elementAt(i);
					updates += crt.updateSuccessorsIfAppropriate(peer, context, 
							          ChordConstants.getInstance().
							          getBooleanProperty(1));
				}
				
				context.getLogger().log("ChordState.handleKeepAliveReception( ): " +
						"updates based on successor's successor list: " + updates + ".", 4);
			}
		}
		
		// Creates a KeepAlive response:
		P2ppMessage response = createResponse(keepAlive, context);
		
		// The Expires object carries the local check-predecessor interval, not a record lifetime.
		Expires exp = new Expires(0, context.getChordData().getCheckPredecessorInterval());
		response.expires = exp;
		
		// Adds predecessor/successor tables to the response, if needed:		
		if (ChordConstants.getInstance().getBooleanProperty(3))
		{
			// Added in this order so the KeepAlive response has the predecessor table at index 0
			// and the successor table at index 1, which is how handleKeepAliveRespReception reads
			// them.
			ChordUtils.addPredecessorTableToMessage(context, response, null);
			ChordUtils.addSuccessorTableToMessage(context, response);
		}

		// Adds self-tuning data:
		ChordUtils.addSelfTuningData(context, response);
		
		// Sends the KeepAlive response.
		sendResponse(response, context);
		context.getLogger().log("ChordState.handleKeepAliveReception( ): " +
				"A KeepAlive response was sent.", 5);
	}


	// Processes reception of a KeepAlive response.
	public void handleKeepAliveRespReception(P2ppMessage keepAliveResp, 
			ChordStateContext context)
	{	
		context.getLogger().log("ChordState.handleKeepAliveRespReception( ): " +
				"A KeepAlive response was received.", 5);
		context.getChordData().showText("The predecessor is alive.", toString());

		int respCode = keepAliveResp.responseCode();

		// Clears the number of timeouts:
		Peer sender = ChordUtils.getSender(keepAliveResp, context);
		ChordData data = context.getChordData();
		PredecessorList pl = data.getRoutingTable().getPredecessorList();
		Peer predecessor = pl.find(sender.getPeerID());
		
		// The sender may already have been removed from the predecessor list:
		if (predecessor == null)
		{
			context.getLogger().warning("ChordState.handleKeepAliveRespReception( ): " +
					"Couldn't find the predecessor (the sender of the keepAlive resp) from the pred list.");
			// Returning here also leaves timeout counts unchanged, because the connection is
			// looked up through the predecessor-list entry.
			return;
		}
		
		// Timeouts are cleared before the response code is checked, so any KeepAlive response,
		// error or not, counts as proof that the predecessor is reachable.
		P2ppIPConnection conn = context.getConnectionManager().getConnection(predecessor);

		if (conn != null)
			conn.clearTimeouts();
		else
			context.getLogger().warning("ChordState.handleKeepAliveRespReception( ): " +
					"Could not find the connection to the predecessor!");
			

		// Error responses are not processed further:		
		if (respCode != P2ppConstants.OK)
		{
			return;
		}
		
		// If predecessor stabilization is being used, KeepAlive responses will carry
		// predecessor tables. The predecessor lists will be synchronized here:
		if (ChordConstants.getInstance().getBooleanProperty(3))
		{
			ChordRoutingTable crt = context.getChordData().getRoutingTable();
			PeerID myID = data.getLocalPeerData().getPeerID();

			// Extracts the predecessor list:
			Vector psPIList = null;
			
			// Table 0 is the responder's predecessor list and table 1, when present, is the second
			// table that handleKeepAliveReception appends. psPIList stays null when only one table
			// came back.
			if (keepAliveResp.neighborTables.size() > 1)
				psPIList = ((NeighborTable)keepAliveResp.neighborTables.elementAt(1)).getEntries();

			// Under predecessor stabilization, a 200 KeepAlive response must carry at least the
			// table at index 0. Its absence is thrown as a RuntimeException rather than skipped.
			if (keepAliveResp.neighborTables.isEmpty())
				throw new RuntimeException("ChordState.handleKeepAliveRespReception( ): " +
					"No neighbor tables in the KA resp! Response code: " + keepAliveResp.responseCode());
							
			// Extracts the predecessor's predecessor list:
			Vector ppPIList = ((NeighborTable)keepAliveResp.neighborTables.firstElement()).getEntries();
			
			// Synchronizes the locally stored predecessor list and the 
			// predecessor list contained in the KeepAlive response:
			crt.getPredecessorList().synchronize(psPIList, predecessor, ppPIList, myID,
												   context);
		}
	}


	// Handles a GetPredecessor response when predecessor stabilization is enabled.
	public void handleGetPredecessorRespReception(P2ppMessage getPredecessorResp,
												  ChordStateContext context)
	{
		context.getLogger().log("Entering method ChordState.handleGetPredecessorRespReception( ).", 5);
		ChordData data = context.getChordData();
		ChordRoutingTable crt = data.getRoutingTable();
		
		// Extracts the predecessor list of the secondary first successor:
		Vector successorsPredecessorList = ((NeighborTable)getPredecessorResp.neighborTables.elementAt(0)).getEntries();

		// The first entry of table 0 is taken as the successor's own predecessor.
		PeerInfo pi = (PeerInfo)successorsPredecessorList.firstElement();
		Peer successorsPredecessor = pi.getPeerObject();
		Peer localPeer = data.getLocalPeerData();
		Peer sender = ChordUtils.getSender(getPredecessorResp, context);
		
		// Checks when the successor's predecessor is the local node:
		if (localPeer.getPeerID().compareTo(successorsPredecessor.getPeerID()) == 0)
		{
			// Nothing changes when the local peer already is that predecessor.
			context.getLogger().log("ChordState.handleGetPredecessorRespReception( ): " +
					"The secondary first successor's predecessor is the local node.", 5);
		}		
		else
		{
			context.getLogger().log("ChordState.handleGetPredecessorRespReception( ): " +
					"The local node is not the secondary first successor's predecessor.", 5);
			
			// Takes a closer look at the predecessor list of the secondary
			// first successor:
			Vector predecessors = ChordUtils.convertPeerInfoTableToPeers(successorsPredecessorList);
			
			// Looks for the local node in the predecessor list:
			int myPos = ChordUtils.indexOfPeerInPeerVector(localPeer, predecessors);
			
			// myPos is negative when the local peer is absent. The search start below is computed
			// as myPos - 1 in either case.
			if (myPos < 0)
				context.getLogger().log("ChordState.handleGetPredecessorRespReception( ): " +
						"The local peer is NOT on the secondary first successor's predecessor list.", 5);
			else
				context.getLogger().log("ChordState.handleGetPredecessorRespReception( ): " +
						"The local peer is on the secondary first successor's predecessor list at position " + 
						myPos + ".", 5);
			
			// Tries finding a successor candidate that is between the local peer
			// and the sender of the GetPredecessor response. Starts searching
			// at most one position above the local peer.
			Peer newSFS =
				ChordUtils.getFirstPeerBetween(predecessors, 
											   localPeer, sender, myPos - 1);
			
			if (newSFS != null)
			{
				// The secondary first successor is set before the Connect is sent, so it changes
				// even if that send fails.
				crt.setSecondaryFirstSuccessor(newSFS);				
				
				context.getLogger().log("ChordState.handleGetPredecessorRespReception( ): " +
					"Sending a Connect message to notify() the new first secondary " +
					"successor (i.e. one of the old secondary first successor's predecessors).", 
					5);
				
				ChordUtils.sendConnectOrAttach(context, newSFS, 
						"secondary first successor1 (notify)", 1);
			}
			else
			{
				context.getLogger().log("ChordState.handleGetPredecessorRespReception( ): " +
						"Failed to find a successor between local peer and sender of GetPredecessor " +
						"response from the predecessor list carried in the response.", 5);
			}
		}
		
		context.getLogger().log("Exiting method ChordState.handleGetPredecessorRespReception( ).", 5);
	}
	

	// Processes reception of a ExchangeTable request when predecessor stabilization is enabled.
	public void handleExchangeTableReception(P2ppMessage exchangeTable, 
							   ChordStateContext context)
	{
		context.getLogger().log("Entering method ChordState.handleExchangeTableReception( ).", 
		                        6);

		// Tries adding the sender of the ExchangeTable request to the predecessor list:
		Peer sender = ChordUtils.getSender(exchangeTable, context);
		ChordRoutingTable crt = context.getChordData().getRoutingTable();

		// Tries to insert the sender into the predecessor list. This also updates
		// the predecessor if needed:
		int updates = 0;
		// The sender is tried before the carried neighbor tables are processed. Its entry, or its
		// replacement of an unresponsive single predecessor, is already in place when that list is
		// merged.
		updates += insertETSenderToPredecessorList(sender, context);
		
		if (updates > 0)
		{
			context.getLogger().log("ChordState.handleExchangeTableReception( ): " +
					"The sender of the ExchangeTable request was closer than the current predecessor.", 
					5);
		}
			
		// Processes neighbor tables if any:
		if (exchangeTable.neighborTables != null && !exchangeTable.neighborTables.isEmpty())
		{
			// Extracts the predecessor's predecessor list. This also updates the 
			// local node's predecessor if that makes sense:
			Vector predecessorsPredecessorPeerInfos = ((NeighborTable)exchangeTable.neighborTables.firstElement()).getEntries();
			Vector predecessorsPredecessorPeers = ChordUtils.convertPeerInfoTableToPeers(predecessorsPredecessorPeerInfos);

			context.getLogger().log("ChordState.handleExchangeTableReception( ): Going through the predecessor's " +
					"predecessor list.", 5);
				
			// Tries adding each peer from the predecessor's predecessor list:
			for (int i=0; i<predecessorsPredecessorPeers.size(); i++)
			{
				Peer peer = (Peer)predecessorsPredecessorPeers.elementAt(i);
				updates += crt.updatePredecessorsIfAppropriate(peer, context, 
						          ChordConstants.getInstance().getBooleanProperty(1));
			}
			
			context.getLogger().log("ChordState.handleKeepAliveReception( ): Updates based on predecessor's " +
					"predecessor list: " + updates + ".", 4);
		}
			
		// Creates an ExchangeTable response:
		P2ppMessage response = createResponse(exchangeTable, context);
		
		// Adds a neighbor table to the response:
		ChordUtils.addPredecessorTableToMessage(context, response, sender);				
		// The predecessor table goes first and the successor table second.
		// handleExchangeTableRespReception reads index 0 as the predecessor list and index 1 as
		// the successor list.
		ChordUtils.addSuccessorTableToMessage(context, response);

		// Adds self-tuning data:
		ChordUtils.addSelfTuningData(context, response);
		
		// Sends the response:
		sendResponse(response, context);
		context.getLogger().log("Exiting method ChordState.handleExchangeTableReception( ).", 6);
	}
	

	// Handles an ExchangeTable response when predecessor stabilization is enabled.
	public void handleExchangeTableRespReception(P2ppMessage exchangeTableResp,
												 ChordStateContext context)
	{
		P2pSipLogger logger = context.getLogger();
		logger.log("Entering method ChordState.handleExchangeTableRespReception( ).", 5);
		ChordData data = context.getChordData();
		ChordRoutingTable crt = data.getRoutingTable();
				
	    // Without at least one neighbor table there is no predecessor list to read, so nothing is
	    // updated and no timeout is cleared.
	    if (exchangeTableResp.neighborTables == null ||
            exchangeTableResp.neighborTables.isEmpty())
        {
            logger.log("ChordState.handleExchangeTableRespReception( ): " +
                "ExchangeTable response does not contain any neighbor information!", 
                5);
            return;
        }
		
		// Extracts the successor's predecessor list:
		Vector successorsPredecessorList = ((NeighborTable)exchangeTableResp.neighborTables.elementAt(0)).getEntries();

		PeerInfo pi = (PeerInfo)successorsPredecessorList.firstElement();
		Peer successorsPredecessor = pi.getPeerObject();
		Peer localPeer = data.getLocalPeerData();
		Peer sender = ChordUtils.getSender(exchangeTableResp, context);
		
        // If the sender is currently on the successor list, the timeout count
        // for that peer will be cleared:
        Peer temp = crt.getSuccessorList().find(sender.getPeerID());
        
        // Timeouts are cleared only when the sender is on the successor list. A response from any
        // other peer leaves all counts unchanged.
        if (temp != null)
        {
            P2ppIPConnection conn = data.getConnectionManager().getConnection(temp);

            if (conn != null)
                conn.clearTimeouts();
            else
                logger.warning("ChordState.handleExchangeTableRespReception( ): " +
                    "Could not find the connection to the sender!");
        }
        
        // If the sender of the ExchangeTable response is not the current successor,
        // a warning will be logged.
        if (crt.getSuccessor() != null &&
            sender.compareTo(crt.getSuccessor()) != 0)
        {
            // Reached only when a successor exists and the sender differs from it.
            context.getLogger().log("ChordState.handleExchangeTableRespReception( ): " +
                "WARNING: An ExchangeTable response was received from a peer that is not " +
                "the current successor!", 2);
            
            // An ExchangeTable response from a peer that is more distant than the current
            // successor will be ignored. 
            if (!sender.getPeerID().
                isWithinRange(localPeer.getPeerID(), crt.getSuccessor().getPeerID()))
            {
                // The sender lies outside the range from the local ID to the current successor, so
                // it is farther away than the successor. The response is dropped without touching
                // any list.
                context.getLogger().log("ChordState.handleExchangeTableRespReception( ): " +
                    "WARNING: The ExchangeTable response will be ignored, since the " +
                    "sender is more distant than the current successor.", 2);
                return;                
            }
            
            context.getLogger().log("ChordState.handleExchangeTableRespReception( ): " +
                "WARNING: In addition, the sender of the ExchangeTable response is " +
                "closer than the current successor!", 2);
        }
        
        // Extracting the successor's successor list:
		Vector successorsSuccessorList = null;
		
		if (exchangeTableResp.neighborTables.size() > 1)
        {
            // An empty successor list is turned into null. This skips the synchronize call in the
            // else branch and hands null, not an empty vector, to the other one.
            successorsSuccessorList = ((NeighborTable)exchangeTableResp.neighborTables.elementAt(1)).getEntries();

            if (successorsSuccessorList.isEmpty())
                successorsSuccessorList = null;
        }
        
		PeerID myID = data.getLocalPeerData().getPeerID();
		
		// Checks whether the successor's predecessor is the local node:
		if (localPeer.getPeerID().compareTo(successorsPredecessor.getPeerID()) == 0)
		{
			// When the successor names the local peer as its predecessor, only the successor list
			// is synchronized and no Connect is sent.
			context.getLogger().log("ChordState.handleExchangeTableRespReception( ): " +
					"The successor's predecessor is the local node.", 5);

			// Updates the successor list:
			crt.getSuccessorList().synchronize(sender, successorsSuccessorList, myID, context);
		}		
		else
		{
			context.getLogger().log("ChordState.handleExchangeTableRespReception( ): " +
					"The local node is not the successor's predecessor.", 5);

			// Checks that the successor's predecessor is within range (n,s):
			if (!successorsPredecessor.getPeerID().
					isWithinRange(localPeer.getPeerID(), sender.getPeerID()))
				{
				// A predecessor outside (n, s) is only reported. The synchronization and notify
				// below still run.
				context.getLogger().log("ChordState.handleExchangeTableRespReception( ): " +
						"WARNING: The successor's predecessor is not located between this " +
						"peer and the successor!", 2);
				data.showText("WARNING: The successor's predecessor is not within the range (n, s)!");
				}
			
			// Updates the successor list:
			if (successorsSuccessorList != null)
				crt.getSuccessorList().
					synchronize(successorsPredecessorList, sender, successorsSuccessorList, myID, context);

			// Sends a Connect message to notify() the successor's predecessor
			// unless best-effort stabilization is used:
			if (!ChordConstants.getInstance().getBooleanProperty(1))
			{
				// With ChordConstants flag 1 set no Connect is sent. Otherwise the successor's
				// predecessor is contacted with type 1.
				context.getLogger().log("ChordState.handleExchangeTableRespReception( ): " +
					"Sending a Connect message to notify() the new successor " +
					"(i.e. the old successor's predecessor).", 
					5);					

				ChordUtils.sendConnectOrAttach(context, successorsPredecessor, 
						"successor1 (notify)", 1);
			}
		}
				
		context.getLogger().log("Exiting method ChordState.handleExchangeTableRespReception( ).", 5);
	}
	
	
	// Sends a resource record to the peer that is responsible for the 
	// corresponding key.
	// If the local peer is responsible for the resource record, the resource 
	// record is saved in the local resource-record table, without sending any Publish
	// request. In this case null is returned.
	public static SendResult publishResource(
			                         ChordStateContext context, 
			                         ResourceRecord resourceRecord,
			                         int lifeTime) 
	{
		ChordData data = context.getChordData();
		ChordRoutingTable routingTable = context.getChordData().getRoutingTable();
		// When the local peer is responsible, the record is stored and replicated directly. No
		// request is sent, so there is no SendResult and null is returned.
		if (routingTable.isLocalNodeResponsibleFor(resourceRecord.getResourceID(), context))
		{
			context.getLogger().log("ChordState.publishResource( ): " +
					 "The local peer is responsible for the resource record.", 
					 5);
	
			// Adds the Resource-Record to the resource object table:
			data.getResourceObjectTable().addElement(resourceRecord);
			
			ResourceObject reso = new ResourceObject(0, true, 
							   (short)resourceRecord.getKindID(),
							   resourceRecord.getResourceID().getBytes(),
							   resourceRecord.getBytes(), data.getOverlayData().getHashAlgorithmLength());

			// Only a positive lifetime adds an Expires object. 0 or a negative value leaves the
			// record without one.
			if (lifeTime > 0)
				reso.add(new Expires(0, lifeTime));
			
	        // Stores any replicas that are needed:
	        ChordState.storeReplicas(reso, context);			
			
			return null;
		}
	          	 
		context.getLogger().log("ChordState.publishResource( ): " +
				 "A Publish request will be sent to insert the resource record into the DHT.", 
				 5);
		
		// Creates a Publish request:
		P2ppMessage publish = new P2ppMessage(0, true, P2ppConstants.PUBLISH);
		// Kind 4 is the kind this class handles as ReDiR. createResponse copies this flag into the
		// response, so the reply is marked redir-related too.
		if (resourceRecord.getKindID() == 4)
			publish.setIsRedirRelated(true);

		// Adds this peer's peer info object to the message, which makes it possible
		// for the remote peer to send a response even if a transaction table was
		// cleared in the meantime.
		PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context.getChordData().getLocalPeerData(), 
				                                           context.getConfigData());
		publish.peerInfos.addElement(pi);
		
		// Adds the request-options with all flags not set:
		RequestOptions ro = new RequestOptions(0, false, false, false, false, false, false, false);
		publish.requestOptions = ro;
		
		// Adds the resource record and its expiry time:
		ResourceObject reso = new ResourceObject(0, true, 
							   (short)resourceRecord.getKindID(),
							   resourceRecord.getResourceID().getBytes(),
							   resourceRecord.getBytes(), data.getOverlayData().getHashAlgorithmLength());
		if (lifeTime > 0)
			reso.add(new Expires(0, lifeTime));
		
		publish.resourceObjects.addElement(reso);
	  		
		// Sends the Publish request to the peer that is responsible for the 
		// resource-id:
			Peer bestMatch = routingTable.findRemotePeerResponsibleFor(
								resourceRecord.getResourceID(), 
								context, 
								P2ppConstants.PUBLISH);
			
			// Throwing here rather than returning null keeps null reserved for the local-storage
			// case that doUserRegistration tests for.
			if (bestMatch == null)
				throw new RuntimeException("ChordState.publishResource( ): WARNING: " +
						                   "Could not find the successor of a key. Size of successor list: " + 
						                   routingTable.getSuccessorList().size());
			if (bestMatch.getIpEndpoint() == null)
				throw new RuntimeException("ChordState." +
						"publishResource( ): The routing table returned a peer with a null IP endpoint!");
		
			// Sends the publish request:
			context.setDestination(bestMatch);
			context.setMessageDirection(0);
			SendResult sr = context.getChordData().getCore().sendRequest(publish, bestMatch, true);
			
			return sr;
			
	}
	

	// Sends a Publish message to the peer that is responsible for the key that is
	// the user name, if not the local peer is responsible. Otherwise this operation
	// isn't needed since the local peer already has the user's contact record.
	// The result is reported both by changing the state of the Chord data and by
	// generating a DHTEvent to the application.
	public static void doUserRegistration(ChordStateContext context)
	{
		context.getLogger().log("Entering method ChordState.doUserRegistration( ).", 
                 5);

		ChordData data = context.getChordData();
		ResourceRecord userData = data.getUserData();
				
		// A lifetime of -1 adds no Expires object, so the contact record is published without an
		// expiry. publishResource throws when no responsible remote peer or endpoint is found, and
		// actionsOnJoinFinished catches that.
		SendResult sr = publishResource(context, userData, -1);
				
		// A null result means that the resource-record was inserted into the
		// local resource-records table:
		boolean wasStoredLocally = false;		
		// Null is returned only on the local-storage path, so it alone marks local storage.
		if (sr == null)
			wasStoredLocally = true;
				
		// Updates the state based on whether the resource record was stored locally
		// or a publish message was sent:
		if (wasStoredLocally)
		{
			// Maintenance is started here unless the state is already 6. Setting state 7 next
			// makes actionsOnJoinFinished skip its own startMaintenance call, so this path does
			// not start it twice.
			context.getChordData().showText("User's contact record was stored locally", "ChordState");

			// Starts periodic maintenance:
			if (context.getChordData().getState() != 6)
				startMaintenance(context);
			
			context.getChordData().setState(7);

			data.informApplication(new DHTEvent(20));
		}
		else
		{
			// After a Publish is sent, the state becomes 6 and no DHTEvent is raised here.
			// startMaintenance is then left to actionsOnJoinFinished, which calls it for any state
			// other than 7.
			context.getChordData().setState(6);
		}
		
		context.getLogger().log("Exiting method ChordState.doUserRegistration().", 
                 5);
	}
	

	// Sends a Leave request to the successor, transferring the resources 
	// managed by the local node to the successor.
	public static int sendLeaveToFirstSuccessor(ChordStateContext context)
	{
		Peer successor = context.getChordData().getRoutingTable().getSuccessor();
		
		// Without a successor no Leave is sent. 2 is returned, which callers count as a failure.
		if (successor == null)
		{
			context.getLogger().log("ChordStateUserDeregistration.sendLeaveToSuccessor( ): " + 
						  		"WARNING: The successor is NULL, so cannot transfer " +
						  		"resource records!", 2);					
			return 2;
		}

		// Creates a Leave request:
		P2ppMessage leave = new P2ppMessage(0, true, P2ppConstants.LEAVE);

		// Adds this peer's peer info object to the message:
		PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context.getChordData().getLocalPeerData(), 
				                                           context.getConfigData());
		leave.peerInfos.addElement(pi);

		// Gets the resource records between the predecessor and the local peer:
		PeerID myID = context.getChordData().getLocalPeerData().getPeerID();
		// Only records in the range from the predecessor's ID to the local ID are transferred.
		// With no predecessor, every record in the table is sent.
		Peer predecessor = context.getChordData().getRoutingTable().getPredecessor();
		Vector resourceObjects;
		
		// If there is no predecessor, all resource records are transferred:
		if (predecessor != null)
			resourceObjects = context.getChordData().getResourceObjectTable().
		                        getRecordsWithinRange(predecessor.getPeerID(), myID);
		else
		{
			context.getLogger().log("ChordState.sendLeaveToFirstSuccessor( ): WARNING: The " +
					"predecessor is NULL, so transferring all resource records.", 2);
			resourceObjects = context.getChordData().getResourceObjectTable().getAllObjects();
		}
		
		if (resourceObjects.isEmpty())
			context.getLogger().log("ChordStateUserDeregistration.sendLeaveToSuccessor( ): " + 
					  		"No resource objects to transfer to the successor.", 5);					

		
		// Adds the resource objects to the Leave request:
		for (int i=0; i<resourceObjects.size(); i++)
		{
			ResourceRecord rr = (ResourceRecord)resourceObjects.elementAt(i);
		
			// Adds information about the resource record:
			ResourceObject ro = new ResourceObject(0, true, (short)rr.getKindID(),
					                               rr.getResourceID().getBytes(),
					                               rr.getBytes(),
					                               20);

			// Adds expiry time if there is one; expired records are skipped:
			if (rr.getExpiryTime() > 0)
			{
				// A record with an expiry time carries its remaining lifetime, not the original
				// one, and a remaining lifetime of 0 or less drops it from the Leave. Records
				// whose expiry time is 0 or less are sent with no Expires object.
				int remainingLifeTime = rr.getRemainingLifeTime();
				
				if (remainingLifeTime <= 0)
					continue;

				// Adds an 'expires' object to the resource object:
				ro.add(new Expires(0, remainingLifeTime));
			}

			// Adds the entire resource object to the leave request:
			leave.resourceObjects.addElement(ro);						
		}		
		
		// Adds a predecessor table:
		ChordUtils.addPredecessorTableToMessage(context, leave, null);		

		context.getLogger().log("ChordStateUserDeregistration.sendLeaveToSuccessor( ): " + 
		    				    "Sending a Leave request with " + resourceObjects.size() + 
		    				    " resource records to the successor.", 5);					

		context.setDestination(successor);
		context.setMessageDirection(0);		
		SendResult result = context.getChordData().getCore().sendRequest(leave, successor, true);
		
		// Remembers the transaction id of the Leave sent to the first successor:
		context.getChordData().getLeaveData().
			setTransIdOfLeaveSentToFirstSuccessor(leave.commonHeader.transactionId());
		
		// The transaction id was recorded even when sending failed. The caller sees only the send
		// result code.
		return result.getResult();
	}	
	
	
	// Sends a Leave request to one remote peer. A successor table is added
	// if the target is a predecessor, and a predecessor table if the target
	// is a successor.
	public static int sendLeave(Peer target, ChordStateContext context)
	{
		context.getLogger().log("Entering method ChordState.sendLeave( ).", 5);
		
		if (target == null)
		{
			context.getLogger().warning("ChordState.sendLeave( ): The target peer " +
					"is NULL!");
			// 2 is returned for a null target. Callers treat any result other than 1 as a failed
			// Leave.
			return 2;
		}

		// Creates a Leave request:
		P2ppMessage leave = new P2ppMessage(0, true, P2ppConstants.LEAVE);

		// Adds this peer's peer info object to the message:
		PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context.getChordData().getLocalPeerData(), 
				                                           context.getConfigData());
		leave.peerInfos.addElement(pi);
	
		SuccessorList successorList = context.getChordData().getRoutingTable().getSuccessorList();
		// The predecessor check comes first, so a target on both lists gets only the successor
		// table. A target on neither list gets no neighbor table.
		PredecessorList predecessorList = context.getChordData().getRoutingTable().getPredecessorList();
		
		// Adds a successor table if the target peer is a predecessor:
		if (predecessorList.indexOf(target.getPeerID()) >= 0)
			ChordUtils.addSuccessorTableToMessage(context, leave); 
		else if (successorList.indexOf(target.getPeerID()) >= 0)
			ChordUtils.addPredecessorTableToMessage(context, leave, null);
			
		context.setDestination(target);
		context.setMessageDirection(0);
		SendResult result = context.getChordData().getCore().sendRequest(leave, target, true);
		
		context.getLogger().log("Exiting method ChordState.sendLeave( ).", 5);
		return result.getResult();
	}
	
	
	// A simple leave procedure in which Leave requests are sent only to the
	// first successor and the first predecessor.
	public static void simpleLeaveProcedure(ChordStateContext context)
	{
		context.getLogger().log("Entering method ChordState.simpleLeaveProcedure( ).", 5);
		// Exactly two Leave attempts follow, to the first successor and to the first predecessor.
		// A missing predecessor counts as one failure through sendLeave's return of 2.
		int amountOfRemotePeers = 2;

		// Keeps track of whether the Leave requests have been sent successfully:
		ChordData data = context.getChordData();
		data.getLeaveData().setNumberOfPeers(amountOfRemotePeers);
		int result;

		// Sends a Leave request to the successor of the local peer:
		result = sendLeaveToFirstSuccessor(context);
		if (result != 1)
		{
			data.getLeaveData().update(1);
			context.getMeasurementData().setLeaveSentToFirstSuccessorFailed(5);
		}
		else
			data.getLeaveData().update(0);
			
		// Sends leave requests to the predecessor:
		Peer predecessor = data.getRoutingTable().getPredecessor();
		result = ChordState.sendLeave(predecessor, context);
		if (result == 1)
		{
			context.getLogger().log("ChordState.simpleLeaveProcedure( ): " + 
				   "A Leave request was sent to the first predecessor.", 
				   5);
			data.getLeaveData().update(0);
		}
		else
		{
			context.getLogger().log("ChordState.simpleLeaveProcedure( ): " + 
				   "WARNING: Sending of a Leave request to the first predecessor failed.", 
			       2);		
			data.getLeaveData().update(1);
		}

		// If all Leave requests failed, the state is changed and the application
		// is informed:
		if (data.getLeaveData().allFailed())
		{
			// Reached only when every recorded update was a failure. The state then becomes 1 and
			// the application is informed with code 16.
			context.getLogger().log("ChordState.simpleLeaveProcedure( ): " + 
			   "WARNING: Sending of all Leave requests failed!", 2);
			data.setState(1);
			data.informApplication(16);
		}
		
		
		data.showText(data.getLeaveData().getPending() + " Leave requests were "
				+ "sent successfully out of " + amountOfRemotePeers + ".");

		context.getLogger().log("Exiting method ChordState.simpleLeaveProcedure( ).", 5);
	}

	
	// Creates and sends Leave requests to the first successor and to the
	// connected remote peers.
	public static void sendLeaveRequests(ChordStateContext context)
	{
		context.getLogger().log("Entering method ChordState.sendLeaveRequests( ).", 5);
		ChordData data = context.getChordData();
		
		// Gets all remote peers that the local peer is connected to:
		Vector allConnectedPeers = context.getConnectionManager().getAllRemotePeers();
		
		// Gets the fingers of the routing table:
		Vector fingers = data.getRoutingTable().getFingers(context);
		
		// This vector holds the connected peers after removePeersFromPeerArray has been applied
		// with the fingers. Its size is the total that the Leave bookkeeping starts with.
		Vector remotePeers = ChordUtils.removePeersFromPeerArray(allConnectedPeers, fingers, context);
									
		// Keeps track of which Leave requests have been sent successfully:
		int amountOfRemotePeers = remotePeers.size();
		// The total is set before any send, so each update call below counts against it.
		data.getLeaveData().setNumberOfPeers(amountOfRemotePeers);
		int result;
		
		// First processes the successor:
		result = sendLeaveToFirstSuccessor(context);
		if (result != 1)
		{
			data.getLeaveData().update(1);
			data.getMeasurementData().setLeaveSentToFirstSuccessorFailed(5);
		}
		else
			data.getLeaveData().update(0);
		
		// Processes the rest of the remote peers:
		Peer successor = context.getChordData().getRoutingTable().getSuccessor();
		
		for (int i=0; i<amountOfRemotePeers; i++)
		{
			Peer remotePeer = (Peer)remotePeers.elementAt(i);
			
			// The leave was already sent to the first successor:
			if (remotePeer.compareTo(successor) == 0)
			{				
				context.getLogger().log("ChordState.sendLeaveRequests( ): A Leave request was already sent " +
						"to the first successor.", 
						5);
				// The successor already received its Leave, with resource records, from
				// sendLeaveToFirstSuccessor, so it is skipped here to avoid a second request.
				continue;
			}
			
			result = sendLeave(remotePeer, context);
			if (result == 1)
			{
				context.getLogger().log("ChordState.sendLeaveRequests( ): A Leave request was sent on connection " + (i+1) +
									    "/" + amountOfRemotePeers + ".", 
									    5);
				data.getLeaveData().update(0);
			}
			else
			{
				context.getLogger().log("ChordState.sendLeave( ): WARNING: Sending of a Leave request " +
												    "failed to peer " + (i) + "/" + amountOfRemotePeers + ".", 
												    2);		
				data.getLeaveData().update(1);
			}
		}

		// If all Leave requests failed, the state is changed and the application
		// is informed:
		if (data.getLeaveData().allFailed())
		{
			context.getLogger().log("ChordState.sendLeaveRequests( ): WARNING: Sending of all Leave requests failed!", 
					2);
			data.setState(1);
			data.informApplication(16);
		}
		
		data.showInfo(data.getLeaveData().getPending() + " Leave requests were "
				+ "sent successfully out of " + amountOfRemotePeers + ".", "ChordState");
		context.getLogger().log("Exiting method ChordState.sendLeaveRequests().", 5);
	}

	
	// Tries to get the remote IP from the connection object that corresponds
	// to the sender.
   private boolean getIPFromConnManager(ChordStateContext context, Peer sender)
   {
       P2pSipLogger logger = context.getLogger();
       ConnectionManager cm = context.getConnectionManager();
       
       {
           P2ppIPConnection conn = cm.getConnection(sender);
           if (conn != null)
           {
           	   IPEndpoint remoteIP = conn.getSocketIO().getRemoteIPEndpoint();

               if (remoteIP != null)
               {
                   // The address is written into the caller's Peer object. True is returned only
                   // when that happened.
                   sender.setIpEndpoint(remoteIP);
                   return true;
               }
               else
               {
                   logger.warning("ChordState.getIPFromConnManager( ): Found the " +
                           "connection, but the remote address is null.");
                   return false;               
               }
           }
           else
               logger.warning("ChordState.getIPFromConnManager( ): Could not find " +
                       "the connection! Can't fill the peer's IP.");
       }
       
       return false;    
   }
   
	
	// Handles reception of a Connect request
	public void handleConnectReception(P2ppMessage connect, ChordStateContext context)
	{
		context.getLogger().log("Entering method ChordState.handleConnectReception( ).", 6);
		
        // Tries to get the address from the Attach pending table.
		Peer sender = ChordUtils.getSender(connect, context);
		PendingPeer pendPeer = context.getIceCore().getAddressFromPendingAttachTable(sender, context, connect, 1);
		
		// Starts at 200, the value compared with P2ppConstants.OK below. It changes to 406 only
		// when the sender is not pending and no address can be found for it.
		int respCode = 200;
		
        // If the sender of the Connect message wasn't in the Attach pending table,
        // we can act on the Connect anyway if we can extract the remote address
        // from the connection object:
        if (pendPeer == null)
        {
            context.getLogger().debug("ChordState.handleConnectReception( ): Remote " +
                "peer not in pending Attach table, but sending a Connect 200 OK anyway.");
 
            if (sender.getIpEndpoint() == null)
            {
                // Tries to get the remote IP from the connection object associated with the remote peer:
                boolean result = getIPFromConnManager(context, sender);

                // getIPFromConnManager writes the address into the sender object itself. A true
                // result therefore means the sender now carries an endpoint.
                if (!result)
                {
                    String msg = "ChordState.handleConnectReception( ): Received a Connect, but " +
                        "could not figure out the remote IP!";
                    context.getLogger().logToConsole(msg, 2, "ChordState");
                    context.getLogger().warning(msg);
                    
                    respCode = 406;
                }
            }
        }
		
		// Updates the neighbor table:
		int myTypeFromSendersViewpoint = connect.getConnectInfo().getPeerType();
		
		// The peer type is given from the sender's viewpoint, so it is inverted here. A sender
		// type of 0 is stored as neighbor type 1, and 1 as 0. A 406 respCode skips both updates.
		if (respCode == P2ppConstants.OK &&
		    myTypeFromSendersViewpoint == 0)
			context.getChordData().getRoutingTable().updateNeighborsIfAppropriate(sender, context, 
					false, 1);

		if (respCode == P2ppConstants.OK &&
            myTypeFromSendersViewpoint == 1)
            context.getChordData().getRoutingTable().updateNeighborsIfAppropriate(sender, context, 
                    false, 0);
		
		// Creates the response:
		P2ppMessage response = createResponse(connect, context, respCode);
		
		// Sends the response:
		sendResponse(response, context);
		
		context.getLogger().log("Exiting method ChordState.handleConnectReception( ).", 6);		
	}
	

	// Processes reception of a Connect response
	public void receiveConnectResponse(P2ppMessage connectResp, 
			                           ChordStateContext context)
	{
		P2pSipLogger logger = context.getLogger();
		
		// Gets the sender of the response:
		Peer sender = ChordUtils.getSender(connectResp, context);
		
		// Looks up the sender in the pending Attach table:
		PendingPeer pendPeer = context.getIceCore().getAddressFromPendingAttachTable(sender, context, connectResp,
                0);
					
		// Without a pending Attach entry the peer type is unknown. The response then changes
		// nothing, whatever its code.
		if (pendPeer == null)
		{
			logger.warning("ChordState.receiveConnectResponse( ): Could " +
					"not find the sender of the Connect response from the " +
					"pending Attach table. Not updating the RT.");
				return;
		}
		
		int respCode = connectResp.commonHeader.responseCode();
		
		if (respCode != P2ppConstants.OK)
		{
			String reasonPhrase = P2ppUtils.getRespReasonPhrase(respCode);

			context.getLogger().log("ChordState.receiveConnectResponse( ): Connect failed: " + 
					respCode + " " + reasonPhrase, 5);

			String senderStr = ChordUtils.getSendersIPAsString(connectResp, context);
			
			context.getChordData().showText("Connect failed: " + 
					respCode + " " + reasonPhrase + ", sender: " + senderStr);
			
			// The sender rejected the Connect with a 490 response, so it is
			// removed from the routing table:
			if (respCode == P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE)
			{
			// Only a REJECTED_LEAVE answer removes the peer. Other error codes are logged and
			// shown, and the routing table is left as is.
			boolean result = context.getChordData().removePeer(sender.getPeerID(), context, true);
			
			if (result)
				context.getChordData().showText("A peer was removed from the routing table since " +
						"it rejected a Connect request with a " + respCode + " response.");
			}

			return;
		}
		
		// Adds the sender of a succeeded Connect request (if that makes sense):
		if (sender.getIpEndpoint() == null)
		{
			// A 200 from a sender whose endpoint is still unknown is not added to the routing
			// table.
			String msg = "ChordState.receiveConnectResponse( ): Could not " +
				"figure out the IP address of the sender of a Connect response. Not " +
				"adding to the sender to RT.";
			logger.warning(msg);
			logger.logToConsole(msg, 2, "ChordState");
			return;
		}
		
		context.getLogger().log("ChordState.receiveConnectResponse( ): " + 
		 	   "A Connect response (200 OK) was received. Updating the routing table.", 5);

		ChordRoutingTable crt = context.getChordData().getRoutingTable();
		int peerType = pendPeer.getType();

		switch (peerType)
		{
		case 0:
			// fall through...
		case 1:
			// Here the type comes from the local pending Attach entry, so unlike
			// handleConnectReception it is passed on without inversion. Types 0 and 1 share the
			// same neighbor update.
			crt.updateNeighborsIfAppropriate(sender, context, false, peerType);
			break;
		case 2:
			crt.updateFingerOnConnectResponse(sender, context);
			break;
		case 3:
			// No routing table update is needed for this peer type.
			break;
		// Type 3 needs no update. Any other value is thrown as invalid.
		default:
			throw new RuntimeException("ChordState.receiveConnectResponse( ): Invalid " +
			"peer type: " + IceUtils.peerTypeToStr(peerType));
		}
	}
	
	
    // Handles reception of a SendError message:
    public void receiveSendError(P2ppMessage message, Peer destination,
                                 ChordStateContext context)
    {
    	context.getLogger().log("ChordState.receiveSendError( ): " + 
							"Method not supported in state " + ChordStateId.stateName(context.getChordData().getState()), 6);
    }
	
	
    // Handles reception of an ICE error:
    public void receiveIceError(ChordStateContext context)
    {
    	context.getLogger().log("ChordState.receiveIceError( ): " +
							"Method not supported in state " + ChordStateId.stateName(context.getChordData().getState()), 6);
    }
    
    
	// Processes reception of a Transfer response.
	public void handleTransferRespReception(P2ppMessage message,
									 	    ChordStateContext context)
	{
		int respCode = message.commonHeader.responseCode();
		context.getLogger().log("ChordState.handleTransferRespReception( ): A " +
				  respCode + " " + P2ppUtils.getRespReasonPhrase(respCode) + " (Transfer) request was received.", 6);


		if (respCode == P2ppConstants.OK)
		{		
			// Gets the peer-object of the receiver of the transfer:
			PeerInfo pi = (PeerInfo)message.peerInfos.firstElement();
			// The first peer-info is the responder's own, which createResponse adds first. Records
			// are removed by that peer's ID only after a 200 response.
			Peer sender = pi.getPeerObject();
				
			// Removes the resource-records based on the sender's peer-id:
			ResourceRecordTable rrt = context.getChordData().getResourceObjectTable();
			context.getChordData().getLocalPeerData().getPeerID();
			int n = rrt.removeRecords(sender.getPeerID(), context.getMeasurementData());
			context.getChordData().showText("Transfer response received. " + n +
					           " records were removed.", toString());

			if (context.getLogger().checkLevel() >= 6)
				context.getLogger().dev("ChordState.handleTransferRespReception( ): " +
				  		            "Contents of the resource object table:\n" + rrt.toString());
		}
		else
		{
			context.getLogger().log("ChordState.handleTransferRespReception( ): An error response " +
				  	"was received to a Transfer request, so not deleting any resource objects.", 2);					
			context.getChordData().showText("Transfer failed: " + respCode + " " +
					          P2ppUtils.getRespReasonPhrase(respCode));
		}
	}

	
	// Handles reception of a LookupPeer response.
	public void handleLookupPeerRespReception(P2ppMessage message,
			ChordStateContext context)
	{
		context.getLogger().log("ChordState.handleLookupPeerRespReception( ): A LookupPeer (fix_fingers) response " +
				  "was received. Updating the appropriate finger.", 6);

		Peer sender = ChordUtils.getSender(message, context);
		
		// The transaction identity identifies the finger to be fixed:
		context.getChordData().getRoutingTable().fixFinger(sender, context, message.getCommonHeader().transactionId());
	
		if (context.getLogger().checkLevel() >= 6)
			context.getLogger().dev("ChordState.handleLookupPeerRespReception( ): " +
				  		            "Chord routing table:\n" + context.getChordData().getRoutingTable().toString());
		}


	// Starts the periodic maintenance timers.
	public static void startMaintenance(ChordStateContext context)
	{
		ChordData data = context.getChordData();
        ConfigData cfgData = context.getConfigData();

		// The four maintenance procedures always start. The DNS poll timer starts only on peers
		// that use DNS-based BP discovery and are not in bootstrap mode.
		data.stabilize();
		data.checkPredecessor();
		data.fixFingers();
		data.selfLookups();
		
		// Only clients poll DNS for bootstrap peers:
	    if (cfgData.getBooleanProperty("dnsBasedBPDiscovery") &&
	        !cfgData.getBooleanProperty("bootstrapMode"))
			data.startDnsPollTimer();
	}
	
	
	// Handles reception of a Publish message.
	public static void handlePublishReception(P2ppMessage publish, ChordStateContext context)
	{
		P2pSipLogger logger = context.getLogger();
		logger.log("Entering method ChordState.handlePublishReception( ).", 6);
		
		// Extracts and checks the resource object:
	    ResourceObject resObj = (ResourceObject)publish.resourceObjects.firstElement();

	    // A Publish whose resource object has no payload is rejected before anything is stored or
	    // counted.
	    if (resObj.getResourceObject() == null)
	    {
	        logger.warning("ChordState.handlePublishReception( ): Received a Publish request " +
	                "with a null resource object! Rejecting the request.");
	        P2ppMessage response = ChordUtils.createResponse(publish, P2ppConstants.RESPONSE_CODE_REJECTED, context);
	        ChordState.sendResponse(response, context);
	        return;
	    }
	    
	    ResourceRecord rr = resObj.getResourceRecordObj(context.getChordData().getOverlayData().getHashAlgorithmLength());

		
		if (context.getLogger().checkLevel() >= 6)
			logger.log("ChordState.handlePublishReception( ): " +
			  		"Adding a Resource-Record to the resource object table.", 
			  		6);

		// Increments counter for the number of received ReDiR registrations:
		if (rr.getKindID() == 4)
		{
			// The ReDiR counter is increased before storing, so a registration that fails to store
			// below is still counted.
			context.getChordData().getRedir().getStats().incrementCounter(4);
		}
		
		// Stores the resource-record in the resource-records table:
		int pos = context.getChordData().getResourceObjectTable().addElement(rr);
		
	    // A negative position from addElement means the record was not stored. The request is
	    // rejected and no replicas are sent.
	    if (pos < 0)
	    {
	        logger.warning("ChordState.handlePublishReception( ): Could not store a ResourceRecord " +
	                "on Publish reception.");
	        P2ppMessage response = ChordUtils.createResponse(publish, P2ppConstants.RESPONSE_CODE_REJECTED, context);
	        ChordState.sendResponse(response, context);
	        return;
	    }
	    
	    context.getChordData().showText("A resource record was stored locally.", "ChordState");
	    
		// Creates a response:
		P2ppMessage response = createResponse(publish, context);

		logger.log("ChordState.handlePublishReception( ): A Publish response will be sent.", 6);

		sendResponse(response, context);				
		// Replicas are sent only after the response, so nothing that happens during replication
		// changes what the publisher was told.
		if (logger.checkLevel() >= 4)
			context.getChordData().showText("Received a registration from " + 
				       ChordUtils.getSender(publish, context).toStringWithoutPeerID() + ".");
		
		// Stores the replicas:
		storeReplicas(resObj, context);
		logger.log("Exiting method ChordState.handlePublishReception( ).", 6);
	}
	
	
	// Handles reception of a LookupPeer or SelfLookup request.
	public void handleLookupPeerOrSelfLookupReception(P2ppMessage lookupMsg, 
									       		      ChordStateContext context)
	{
		// Creates a response:
		P2ppMessage response = createResponse(lookupMsg, context);
		
		// SelfLookup gets the same response without touching the ReDiR counters. Only LookupPeer
		// increments counters 7 and 8.
		boolean isLookupPeer = lookupMsg.getCommonHeader().requestType() == P2ppConstants.LOOKUP_PEER;
		
		// Increments ReDiR counters if this is a LookupPeer message:
		if (isLookupPeer)
		{
			RedirStats stats = context.getReDiR().getStats();
			stats.incrementCounter(7);
			stats.incrementCounter(8);
		}
		
		// Adds self-tuning data:
		ChordUtils.addSelfTuningData(context, response);
		
		// Sends the response:
		ChordState.sendResponse(response, context);
	}
	
	
	// Stores the resource record at the successors for fault tolerance.
	// Replication is done on best effort.
	public static void storeReplicas(ResourceObject resObj, ChordStateContext context)
	{
		// ChordConstants flag 0 must be set for any replication. One Replicate message is built
		// and sent to each successor in turn, up to the replication factor, and send results are
		// ignored.
		if (ChordConstants.getInstance().getBooleanProperty(0))
		{					
			P2ppMessage replicate = new P2ppMessage(
					0, true, P2ppConstants.REPLICATE);

			// Adds this peer's peer info object to the message:
			PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context.getChordData().getLocalPeerData(), 
					                                           context.getConfigData());
			replicate.peerInfos.addElement(pi);
			replicate.resourceObjects.addElement(resObj);
	              
		    SuccessorList successorList = context.getChordData().getRoutingTable().getSuccessorList();

		    for (int i=0; i<context.getReplicaSet().getReplicationFactor(); i++)
	        {
	            if (i>=successorList.size())
	            {
	                context.getLogger().log("ChordState.handlePublishReception( ): " + 
	                  "Cannot send further Replicate requests, since there aren't " +
	                  "enough successors.", 5);					
	                break;
	            }
	            
	            context.getLogger().log("ChordState.handlePublishReception( ): " + 
	                  "Sending a Replicate request to the " + (i+1) + "th successor.",
	                  5);					

	            Peer successor = successorList.elementAt(i);
	            
	            // Sets the destination and direction of the message:
	            context.setDestination(successor);
	            context.setMessageDirection(0);
	            
	            context.getChordData().getCore().sendRequest(replicate, successor, true);
	        }
		}
	}
	
	
	/**
	 * True whenever ICE is enabled, or in a simulation with TURN server discovery enabled. False
	 * in every other case.
	 */
	private static boolean shouldThisPeerDoTURNServerRegistration(ChordStateContext context)
	{
		ChordData data = context.getChordData();
		boolean useICE = data.getConfigData().getBooleanProperty("useICE");
		
		// If ICE is used, a registration is always done:
		if (useICE)
			return true;
		
		// In simulations with TURN server discovery, a registration is done:
		ConfigData cfgData = context.getConfigData();
		
		if (cfgData.isSimulation() && cfgData.getBooleanProperty("useTURNServerDiscovery"))
			return true;
		
		return false;
	}
	
	
	// Actions to take when a peer has finished joining the overlay:
	public static void actionsOnJoinFinished(ChordStateContext context)
	{
		ChordData data = context.getChordData();
        P2pSipLogger logger = context.getLogger();

		// Registers the local peer as a TURN server if appropriate:
		if (shouldThisPeerDoTURNServerRegistration(context))
        {
            boolean enableTurnServer;
		    
		    if (data.getIceCore().isTURNServerCandidate(context))
		    {
		        // The return value is the number of records that were stored:
			    int count = data.getIceCore().storeTURNServerPointers(context);
			    // count is the number of TURN server pointer records stored. -1 is stored when the
			    // peer is not a TURN server candidate.
			    data.setNumberOfTurnServerRecordsStored(count);
	            enableTurnServer = true;
	            data.informApplication(new DHTEvent(31));
			    
				// Clears the TURN server:
				data.setTurnServer(null);
		    }
		    else
		    {
	            logger.debug("ChordState.actionsOnJoinFinished( ): The local " +
	                "peer will NOT be acting as a TURN server.");
	            
	            enableTurnServer = false;
	            data.setNumberOfTurnServerRecordsStored(-1);
		    }
		    
		    if (context.getConfigData().getBooleanProperty("useICE"))
		    {
                // Gets the local STUN I/O instance:
	            ConnectionManager cm = context.getConnectionManager();
	            // With ICE, the local server connection must be a P2ppTURNServerConnection whose
	            // socket IO is a P2ppStunIO, or these casts throw ClassCastException. The STUN IO
	            // is told in either case whether to act as a TURN server.
	            P2ppTURNServerConnection pssc = (P2ppTURNServerConnection) cm.getLocalServerConnection();
	            P2ppStunIO stunIO = (P2ppStunIO) pssc.getSocketIO();
	            stunIO.enableTURNServer(enableTurnServer);
		    }
		}

		// Does user registration:
		try
		{		
		    // Any exception from user registration, including the RuntimeExceptions from
		    // publishResource, is caught here. The fast start and measurement timers, maintenance
		    // and the join DHTEvent below still run.
		    ChordState.doUserRegistration(context);
		}
        catch (Exception e)
        {
            String text = "ChordState.actionsOnJoinFinished( ): An Exception was caught: " + e.toString();
            logger.error(text);
            logger.logToConsole(text, 1, "ChordState");
            e.printStackTrace();
        }
		
		// Starts the appropriate timers depending on the state of the measurement session.
		// Configuration parameters control whether or not a fast startup phase is used
		// and whether or not measurement data is sent at the end of the measurement.
		boolean fastStartEnabled = data.getConfigData().getBooleanProperty("useFastStartUp");
                
        // The fast start timer starts for any value of 0 or more, while the measurement timer
        // below needs a value above 0. For example, a value of 0 starts the first but not the
        // second.
        if (fastStartEnabled  &&
		    data.getFastStartPhaseTimerValue() >= 0)
		{
			context.getLogger().log("ChordState.actionsOnJoinFinished( ): " +
					"Starting the fast startup supervision timer.", 5);
			data.fastStartPhase();
		}
		else context.getLogger().debug("The 'fast startup supervision' timer was NOT started.");
		
		if (fastStartEnabled  &&
		    data.getSendMeasurementDataTimerValue() > 0)
		{
			context.getLogger().log("ChordState.actionsOnJoinFinished( ): " +
					"Starting the 'send measurement data at the end of measurement' timer.", 
					5);
			data.returnResultsAtEndOfMeasurement();
		}
		else context.getLogger().debug("The 'send measurement data at end of measurement' " +
				"timer was NOT started.");

		// Starts maintenance unless it was already started during user registration:
		if (data.getState() != 7)
			startMaintenance(context);
		
		// A DHTEvent is posted to be forwarded to the application:
		DHTEvent event = new DHTEvent(0);
		// The session time is boxed as an Integer and carried by event 0.
		event.setValue(new Integer(context.getChordData().getSessionTime()));
		context.getChordData().informApplication(event);
	}
	
	
	// Adds successor table on a CheckFinger request
	public void handleCheckFingerReception(P2ppMessage checkFinger,
			                               ChordStateContext context)
	{
		// Generates a response:
		P2ppMessage response = createResponse(checkFinger, context);
		
		// Adds the successor table to the response:
		ChordUtils.addSuccessorTableToMessage(context, response);
		
		// Send the response to the remote host
		ChordState.sendResponse(response, context);
	}

	
	// Handles reception of Bootstrap responses. The response itself is ignored,
	// but the connection to the BP is removed if the BP is not in the routing table.
	public void handleBootstrapResponseReception(P2ppMessage bootstrapResp,
                                          	     ChordStateContext context)
	{
		int respCode = bootstrapResp.commonHeader.responseCode();
		context.getLogger().debug("ChordState.handleBootstrapResponseReception( ): A Bootstrap " +
			 respCode + " response was " + "received. It will be ignored.");
		
		Peer sender = ChordUtils.getSender(bootstrapResp, context);
		
		ChordRoutingTable crt = context.getChordData().getRoutingTable();
		
		// If the BP is not in the routing table, the connection to it is removed:
		if (!crt.isFinger(sender, context) && !crt.isNeighbor(sender))
		{
			// A BP kept as a finger or neighbor keeps its connection. Otherwise the connection is
			// dropped as soon as the Bootstrap response arrives.
			context.getLogger().debug("ChordState.handleBootstrapResponseReception( ): " + 
			"The BP is not in the routing table, so removing the connection to it.");
			ConnectionManager cm = context.getConnectionManager();
			cm.removeConnection(sender.getPeerID());
		}
	}
	

	@Override
	public String toString()
	{
		// This string is passed as the source label to showText and showInfo in this class.
		return "ChordState";
	}
}
