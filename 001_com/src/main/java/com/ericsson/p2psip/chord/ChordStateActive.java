/*
 * Handles messages and timers for a peer that is already part of a Chord-style overlay. Incoming
 * requests, responses, send errors, timeouts and redirection results each come through an
 * overridden receive method and are passed either to a local helper or to a handler reached
 * through the MessageContext. A Join from a client-marked peer is answered with 200 Ok, then an
 * Update carrying the local routing table is sent, the predecessor is replaced and resource
 * records are handed over. Timers drive KeepAlives to the predecessor, finger refreshes and
 * periodic Bootstrap requests. Before each request it sends itself, the class points the context
 * at the target peer and sets state code 0.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ice.PendingEntry;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.common.SendResult;
import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.hip.HostIdentityTag;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.Expires;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PLookup;
import com.ericsson.p2psip.message.Payload;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.message.RLookup;
import com.ericsson.p2psip.message.ResourceObject;
import com.ericsson.p2psip.message.RoutingTable;
import com.ericsson.p2psip.redir.ProviderResult;
import com.ericsson.p2psip.redir.RedirStatus;
import java.util.Vector;

/**
 * Overlay state entered once the local peer is active; toString() returns "Active", and that label
 * is passed as the source in showText, logSecret and logInfo calls.
 */
public class ChordStateActive extends ChordState {

	int counter = 0;

	/**
	 * Built once per state object in the constructor, so any state it keeps lasts across
	 * successive redirection results.
	 */
	private TurnServerDiscovery redirHandler;

	public ChordStateActive() {
		super();
		redirHandler = new TurnServerDiscovery();
	}

	/**
	 * Dispatches on the header type of a received response. Messages that are neither responses
	 * nor response ACKs are only logged as a warning. For example, a response of type 7 goes to
	 * handleExchangeTableRespReception and, at log level 6 or higher, the routing table is dumped
	 * afterwards. Some types are only logged, and any type not listed is logged at level 2.
	 */
	@Override
	public void receiveMessageAbstract(P2ppMessage message,
			MessageContext context) {
		Log log = context.getLog();

		if (message.isResponse() == false && message.isResponseAck() == false) {
			log
					.warning("ChordStateActive.processMessage( ): The message is neither response or responseACK. Message: "
							+ message.getMethodName() + " " + message.getType());
		} else {
			// The header type alone selects the branch; the method name shown in the warning above
			// is never used for dispatch.
			short responseType = message.header.getType();
			if (responseType == 13) {
				handleTransferRespReception(message, context);
			} else if (responseType == 19) {
				log
						.logMessage(
								"ChordStateActive.processMessage( ): An Update response was received. Nothing is done.",
								6);
			} else if (responseType == 7) {
				handleExchangeTableRespReception(message, context);
				if (log.getLevel() >= 6) {
					log.dev("ChordStateActive.processMessage( ): "
							+ "Chord routing table:\n"
							+ context.getChord().getRoutingTables().toString());
				}
			} else if (responseType == 15) {
				log
						.logMessage(
								"ChordStateActive.processMessage( ): A Connect response was received.",
								6);
				receiveConnectResponse(message, context);
			} else if (responseType == 25) {
				log
						.logMessage(
								"ChordStateActive.processMessage( ): An Attach response was received.",
								6);
				context.getAttachHandler().handleAttachResponse(message,
						context);
			} else if (responseType == 29) {
				log.logMessage(
						"ChordStateActive.processMessage( ): An AppAttach response was received.",
						6);
				context.getAttachHandler().handleAppAttachResponse(message,
						context);
			} else if (responseType == 6) {
				handleLookupPeerRespReception(message, context);
			} else if (responseType == 21) {
				// Type 21 responses are passed to the state handler with the whole message and
				// context.
				context.getStateHandler().handleStateMessage(message, context);
			} else if (responseType == 22) {
				handleGetPredecessorRespReception(message, context);
			} else if (responseType == 10) {
				log
						.logMessage(
								"ChordStateActive.processMessage( ): A LookupObject response was received. Informing upper layers.",
								6);
				// LookupObject responses bypass the resource handler and go straight to the
				// scheduler, which passes them to the upper layers.
				context.getChord().getScheduler().informUpperLayers(message);
			} else if (responseType == 5) {
				handleKeepAliveRespReception(message, context);
			} else if (responseType == 12) {
				log
						.logMessage(
								"ChordStateActive.processMessage( ): A Replicate response was received. Nothing is done.",
								6);
			} else if (responseType == 24) {
				// Types 24 and 23 both go to the route handler, but one is treated as a reply and
				// the other as a request.
				context.getRouteHandler().handleRouteReply(message, context);
			} else if (responseType == 23) {
				context.getRouteHandler().handleRouteRequest(message, context);
			} else if (responseType == 2) {
				handleBootstrapResponseReception(message, context);
			} else if (responseType == 18) {
				; // TODO: To be implemented.
			} else if (responseType == 28) {
				; // TODO: To be implemented.
			} else if (responseType == 31) {
				// TODO: To be implemented.
			} else if (responseType == 9) {
				log
						.debug("ChordStateActive.processMessage( ): A Publish response was received. Informing Chord.");
				// Publish, resource, Tunnel and RemoveObject responses (types 9, 32, 14 and 11)
				// all go to the scheduler's resource handler, each to its own method.
				context.getChord().getScheduler().getResourceHandler()
						.handlePublishResponse(message);
			} else if (responseType == 32) {
				context.getChord().getScheduler().getResourceHandler()
						.handleResourceResponse(message);
			} else if (responseType == 14) {
				log
						.debug("ChordStateActive.processMessage( ): A Tunnel response was received.");
				context.getChord().getScheduler().getResourceHandler()
						.handleTunnelResponse(message);
			} else if (responseType == 11) {
				log
						.logMessage(
								"ChordStateActive.processMessage( ): A RemoveObject response was received. Informing upper layers.",
								6);
				context.getChord().getScheduler().getResourceHandler()
						.handleRemoveObjectResponse(message);
			} else {
				log
						.logMessage(
								"ChordStateActive.processMessage( ): WARNING: No processing implemented for a "
										+ message.header.getType()
										+ " response.", 2);
			}
		}
	}

	/**
	 * Creates a 200 Ok response to a message.
	 * 
	 * @param message
	 *            message for which the response is generated.
	 * @param context
	 *            message context in which operations are performed.
	 * @param remotePeer
	 *            peer that sent the message.
	 */
	private P2ppMessage createResponse(P2ppMessage message,
			MessageContext context, Peer remotePeer) {
		// remotePeer is accepted for symmetry with the callers; the response depends only on the
		// request and the context.
		return ChordState.createOkResponse(message, context);
	}

	/**
	 * Creates the Update request that is sent to a peer that has just joined
	 * the overlay, carrying the local routing table.
	 * 
	 * @param remotePeer
	 *            the peer that has joined the overlay
	 * @param context
	 *            MessageContext that specifies the context in which the request
	 *            has to be processed
	 * @return P2ppMessage
	 */
	private P2ppMessage createExchangeTableOnJoin(Peer remotePeer,
			MessageContext context) {
		// Request type 19 is the same type that receiveMessageAbstract treats as an Update
		// response. The local PeerInfo is added as the first attribute, before the routing
		// entries.
		P2ppMessage request = new P2ppMessage(0, true, 19);
		Vector<PeerInfo> routingEntries;

		/* Create PeerInfo entry */
		PeerInfo peerInfo = ChordUtils.createLocalPeerInfo(context);
		request.attributes.addElement(peerInfo);

		/* Add peers to fingertable of the remote peer */
		Vector fingers = context.getChord().getRoutingTables().getFingers(
				context);
		routingEntries = new Vector<PeerInfo>();
		// Empty finger slots are skipped. For example, fingers [A, null, B] give two PeerInfo
		// entries, and that count is what gets logged.
		for (int i = 0; i < fingers.size(); i++) {
			Peer peer = (Peer) fingers.elementAt(i);
			if (peer != null) {
				routingEntries.addElement(new PeerInfo(peer, context
						.getConfig()));
			}
		}

		/* Set Routing Table to request */
		request.digest = new RoutingTable(0, routingEntries);

		context.getLog().logMessage(
				"ChordStateActive.createExchangeTableOnJoin( ): "
						+ routingEntries.size()
						+ " fingers were added to the Exchange"
						+ "Table request.", 6);
		// Predecessors are added with the joining peer passed in, and successors are added after
		// the finger digest, so the joiner receives all three views in one request.
		ChordUtils.addPredecessors(context, request, remotePeer);
		ChordUtils.addSuccessors(context, request);
		return request;
	}

	/**
	 * Sends an Update request to the joining peer after its Join request has
	 * been accepted.
	 * 
	 * @param context
	 *            Message context indicating the context in which the request
	 *            has to be processed.
	 * @param message
	 *            the received Join request.
	 * @param remotePeer
	 *            the joining peer.
	 */
	private void handleJoinAccept(MessageContext context,
			P2ppMessage message, Peer remotePeer) {
		P2ppMessage updateMsg = null;

		// Only when HIP is enabled and the transport is TCP does the joiner's HIT get mapped to
		// its endpoint in the HIP resolver. This mapping is set before the Update is sent to that
		// peer.
		if (context.getConfig().getBooleanProperty("useHIP") == true
				&& context.getConfig().usesTcp()) {
			Peer sender = ChordUtils.getSender(message, context);
			HostIdentityTag senderHit = sender.getPeerId().toPacketData();

			context.getLog().info(
					"ChordStateActive.receiveJoin( ): Setting a HIP resolver entry: "
							+ senderHit.toString() + " -> "
							+ sender.getEndpoint().toHostPortString());
			Hip.getInstance().setResolverEntry(senderHit,
					sender.getEndpoint());
		}

		context
				.getLog()
				.logMessage(
						"ChordStateActive.receiveJoin( ): An Update request will be sent to the joining peer.",
						4);
		updateMsg = createExchangeTableOnJoin(remotePeer, context);
		// The context is pointed at the joining peer with state code 0 before the send, as with
		// every request this class sends itself.
		context.setRemotePeer(remotePeer);
		context.setStateCode(0);
		context.getChord().getScheduler().sendToPeer(updateMsg, remotePeer,
				true);
	}

	/**
	 * Handles a Join request whose header is not marked as coming from a
	 * client: the request is answered with a 200 Ok and the sender is
	 * recorded.
	 * 
	 * @param message
	 * @param context
	 */
	private void handleBootstrapFromYourself(P2ppMessage message,
			MessageContext context) {
		// Handles Joins whose header is not marked as coming from a client. It answers with 200 Ok
		// and counts the sender, but leaves the routing table untouched and sends no Update or
		// Transfer.
		Log log = context.getLog();
		log.logMethodEntry("ChordStateActive.receiveJoinFromClient( )");
		ChordData chord = context.getChord();
		P2ppMessage responseMessage;

		/* Get information on the joining peer */
		Peer remotePeer = ChordUtils.getSender(message, context);

		/* Look up the pending attach entry unless TCP is used. */
		if (!chord.getConfig().getProperty("transportProtocol")
				.equalsIgnoreCase("tcp")) {
			context.getAttachHandler().findPendingEntry(remotePeer, context,
					message, 1);
		}

		/* Create and send a Join response */
		responseMessage = createResponse(message, context, remotePeer);
		sendMessage(responseMessage, context);
		if (log.getLevel() >= 5)
			log.debug("Received a Join from " + remotePeer.describe() + ".");

		/* Record some information on the peer */
		chord.getCounters().recordPeer(remotePeer);

		log.logMethodExit("ChordStateActive.receiveJoinFromClient( )");
	}

	/**
	 * No-op.
	 * @param context
	 * @param remotePeer
	 */
	private void getIPFromConnManager(MessageContext context,
			Peer remotePeer) {
	}

	/**
	 * Sends the joining peer a Transfer request with the resource records it
	 * is now responsible for.
	 * 
	 * @param context
	 * @param remotePeer
	 *            the joining peer
	 * @param previousPredecessor
	 *            the predecessor before the join, may be null
	 */
	private void transferResourcesToJoiningPeer(MessageContext context,
			Peer remotePeer, Peer previousPredecessor) {
		// Builds a type 13 Transfer request holding the records the joining peer now owns, moves
		// them in the local route cache, and sends the request.
		Log log = context.getLog();
		log.logMethodEntry("ChordStateActive.transferResourcesToJoiningPeer( )");
		ChordData chord = context.getChord();
		P2ppMessage request = new P2ppMessage(0, true, 13);
		Vector resourceRecords;
		PeerID remotePeerId;
		PeerID localPeerId;

		/* Create PeerInfo entry */
		PeerInfo peerInfo = ChordUtils.createLocalPeerInfo(context);
		request.attributes.addElement(peerInfo);

		/* Get the local peer ID. */
		localPeerId = chord.getNodeId().getPeerId();

		/*
		 * Get the records that need to be transferred to the joining peer.
		 */
		remotePeerId = remotePeer.getPeerId();
		// Example: previous predecessor 40, joiner 55, local peer 70. The records taken are those
		// getRecordsBetween(40, 55) returns, which is the part of the local range the joiner takes
		// over. With no previous predecessor, getRecordsOutside(55, 70) is used instead.
		if (previousPredecessor != null) {
			/*
			 * Get all resource records that are within the range between the
			 * predecessor before this join operation and the remote peer.
			 */
			resourceRecords = chord.getRouteCache().getRecordsBetween(
					previousPredecessor.getPeerId(), remotePeerId);
		} else {
			context
					.getLog()
					.logMessage(
							"ChordStateActive.receiveJoin( ): WARNING: The predecessor is NULL, "
									+ "so transferring all resource records "
									+ "that are not within the range between "
									+ "the new predecessor and the local peer.",
							2);
			resourceRecords = chord.getRouteCache().getRecordsOutside(
					remotePeerId, localPeerId, context);
		}

		if (resourceRecords.isEmpty()) {
			context
					.getLog()
					.logMessage(
							"ChordStateActive.receiveJoin( ): No resource objects to return to the joining peer.",
							6);
		}

		// Each candidate record becomes a ResourceObject carrying its kind, resource ID bytes and
		// serialized record.
		for (int i = 0; i < resourceRecords.size(); i++) {
			ResourceRecord record = (ResourceRecord) resourceRecords
					.elementAt(i);

			/* Create a KBR ResourceObject */
			ResourceObject resource = new ResourceObject(0, true, (short) record.getKind(),
					record.getResourceId().getBytes(),	record.toBytes(),
					20);
			/*
			 * Check if the record has expired, and if it has, don't add it to
			 * the list of records to be transferred.
			 */
			long ttl = record.getExpires();
			// Records with a TTL of zero or less are sent without a lifetime. Records with a
			// positive TTL carry their remaining seconds, and those with no time left are skipped.
			// For example, 120 s remaining gives Expires(0, 120), and 0 s remaining drops the
			// record.
			if (ttl > 0) {
				int remLifetimeInS = record.getRemainingLifetime();
				if (remLifetimeInS <= 0) {
					continue;
				}
				resource.setLifetime(new Expires(0, remLifetimeInS));
			}
			// Only records that are actually added to the request get moved to the joiner's ID in
			// the route cache. Skipped expired records stay where they are.
			request.resources.addElement(resource);
			chord.getRouteCache().moveRecord(record.getResourceId(), remotePeerId, record.getKind());
		}

		context.getLog().logMessage(
				"ChordStateActive.receiveJoin( ): Sending a Transfer request "
						+ "with " + resourceRecords.size()
						+ " resource records.", 4);
		chord.logMessage("Transferring " + resourceRecords.size()
				+ " records.");

		// The send goes out even when no records were found, so the joiner always receives a
		// Transfer.
		context.setRemotePeer(remotePeer);
		context.setStateCode(0);
		context.getChord().getScheduler().sendToPeer(request, remotePeer, true);

		log
				.logMethodExit("ChordStateActive.transferResourcesToJoiningPeer( )");
	}

	@Override
	public void receiveJoin(P2ppMessage message, MessageContext context) {
		Log log = context.getLog();
		log.logMessage("Entering method ChordStateActive.receiveJoin( ).", 6);
		P2ppMessage response;
		ConfigData config = context.getConfig();
		ChordData chord = context.getChord();

		/* Joins not marked as coming from a client are handled separately. */
		if (message.getHeader().isFromClient() == false) {
			handleBootstrapFromYourself(message, context);
			return;
		}

		ChordRoutingTable routingTables = chord.getRoutingTables();
		Peer remotePeer = ChordUtils.getSender(message, context);

		// Every caller of findPendingEntry goes through the attach handler. With a datagram
		// transport, a Join from a peer that has no pending attach entry is dropped without any
		// response.
		PendingEntry pendingEntry = context.getAttachHandler().findPendingEntry(remotePeer, context, message, 1);
		if (config.usesDatagramTransport() == true) {
			if (pendingEntry == null) {
				log
						.warning("ChordStateActive.receiveJoin( ): The sender of the Join was not found from the pending attach table!");
				return;
			}
		}

		/*
		 * Reject the Join if ICE is not used and the joining peer's address
		 * is missing.
		 */
		Peer predecessor = routingTables.getPredecessor();
		// A missing endpoint is only fatal when ICE is off; in that case a 400 is returned and
		// nothing else changes.
		if (!config.getBooleanProperty("useICE") && 
				remotePeer.getEndpoint() == null) {
			context
					.getLog()
					.logMessage(
							"ChordStateActive.receiveJoin( ): WARNING: The predecessor's address was not included in the Join request.",
							2);
			response = ChordUtils.createResponse(message, 400, context);
			sendMessage(response, context);
			return;
		}

		if (context.getLog().getLevel() >= 6) {
			context.getLog().logMessage(
					"ChordStateActive.receiveJoin( ): Chord routing table:\n"
							+ routingTables.toString(), 6);
		}

		// The 200 Ok goes out before the Update request, so the joiner sees its Join accepted
		// first.
		response = createResponse(message, context, remotePeer);
		sendMessage(response, context);

		if (log.getLevel() >= 4)
			chord.showText("Received a Join from " + remotePeer.describe()
					+ ".", 4, toString());

		handleJoinAccept(context, message, remotePeer);

		/*
		 * If the local peer has neither a predecessor nor a successor, the
		 * joining peer becomes its first successor.
		 */
		if (routingTables.getPredecessor() == null
				&& routingTables.getSuccessor() == null) {
			log
					.logMessage(
							"ChordStateActive.receiveJoin( ): The local peer was the first peer in the overlay, so the JP "
									+ "becomes its predecessor and successor.",
							4);
			routingTables.setFirstSuccessor(remotePeer, context);
		}

		/* Set the predecessor pointer to the joining peer */
		routingTables.setPredecessor(remotePeer, context);

		transferResourcesToJoiningPeer(context, remotePeer, predecessor);

		getIPFromConnManager(context, remotePeer);

		log.logMessage("Exiting method ChordStateActive.receiveJoin( ).", 6);

	}

	@Override
	public void receiveTransfer(P2ppMessage message, MessageContext context) {
		// The null check only guards the log line; the Transfer is processed whether or not
		// resources is null.
		if (message.resources != null) {
			context
					.getLog()
					.logMessage(
							"Entering method ChordStateActive.receiveTransfer( ): The Transfer request contains "
									+ message.resources.size()
									+ " resource records.", 6);
		}
		// Transfer and Replicate requests are both handled by the same shared routine.
		handleTransferOrReplicateReception(message, context);
		context.getChord().logMessage( "Transfer done" );
		context.getLog().logMessage(
				"Exiting method ChordStateActive.receiveTransfer( ).", 6);
	}

	@Override
	public void receiveReplicate(P2ppMessage message, MessageContext context) {
		context.getLog().logMessage(
				"Entering method ChordStateActive.receiveReplicate( ): "
						+ "The Replicate request contains "
						+ message.resources.size() + " resource records.", 6);
		handleTransferOrReplicateReception(message, context);
		context.getLog().logMessage(
				"Exiting method ChordStateActive.receiveReplicate( ).", 6);
	}

	@Override
	public void receiveLeave(P2ppMessage message, MessageContext context) {
		context.getLog().logMessage(
				"Entering method ChordStateActive.receiveLeave( ): "
						+ "The Leave request contains " + message.resources.size()
						+ " resource records.", 6);
		handleLeaveReception(message, context);
		context.getLog().logMessage(
				"Exiting method ChordStateActive.receiveLeave( ).", 6);
	}

	@Override
	public void receiveLookupPeer(P2ppMessage message, MessageContext context) {
		context.getLog().logMessage(
				"Entering method ChordStateActive.receiveLookupPeer( ).", 6);
		// Lookup-peer and self-lookup requests are both handled by handleAttachReception.
		handleAttachReception(message, context);
		context.getLog().logMessage(
				"Exiting method ChordStateActive.receiveLookupPeer( ).", 6);
	}

	@Override
	public void receiveSelfLookup(P2ppMessage message, MessageContext context) {
		context.getLog().logMessage(
				"Entering method ChordStateActive.receiveSelfLookup( ).", 6);
		handleAttachReception(message, context);
		context.getLog().logMessage(
				"Exiting method ChordStateActive.receiveSelfLookup( ).", 6);
	}

	@Override
	public void receiveGetPredecessor(P2ppMessage message,
			MessageContext context) {
		context.getLog().logMessage(
				"Entering method ChordStateActive.receiveGetPredecessor( ).",
				6);
		handleGetPredecessorReception(message, context);
		context.getLog()
				.logMessage(
						"Exiting method ChordStateActive.receiveGetPredecessor( ).",
						6);
	}

	@Override
	public void receiveExchangeTable(P2ppMessage message,
			MessageContext context) {
		context.getLog().logMessage(
				"Entering method ChordStateActive.receiveExchangeTable( ).", 6);
		handleExchangeTableReception(message, context);
		context.getLog().logMessage(
				"Exiting method ChordStateActive.receiveExchangeTable( ).", 6);
	}

	@Override
	public void receivePublish(P2ppMessage message,
			MessageContext context) {
		context.getLog().logMessage(
				"Entering method ChordStateActive.receivePublish( ).", 6);
		handlePublishReception(message, context);
		context.getLog().logMessage(
				"Exiting method ChordStateActive.receivePublish( ).", 6);
	}


	/**
	 * Looks up the first resource object's ID and content type in the route cache. It answers 400
	 * when there are no objects, 404 when nothing is found, or 200 with the found record.
	 */
	@Override
	public void receiveLookupObject(P2ppMessage message, MessageContext context) {
		ResourceObject resourceObject;
		Log log = context.getLog();
		log.logMessage(
				"Entering method ChordStateActive.receiveLookupObject( ).", 6);

		P2ppMessage response;
		int realStatus;
		boolean useResName = context.getConfig().getBooleanProperty(
				"useResNameInLookups");
		
		/* Check that the LookupObject request has at least one resource object included. */
		if (message.resources == null || message.resources.isEmpty()) {
			
			log
					.logMessage(
							"ChordStateActive.receiveLookupObject( ): "
									+ "WARNING: A LookupObject request with no resource objects was "
									+ "received! A 400 response will be returned.",
							2);
			response = ChordUtils.createResponse(message,
					400, context);
		} else {
			
			/* Get the resource record ID in the request. */
			resourceObject = (ResourceObject) message.resources.elementAt(0);
			PeerID resourceId = resourceObject.getResourceIdValue();

			/*
			 * Lookup the resource record based on the resource ID; this is the
			 * PeerID within the resource object value.
			 */
			ResourceRecord record = context.getChord().getRouteCache()
					.findRecord(resourceId, context, resourceObject.getContentType());

			/* If no resource record was found, return a 404 response. */
			if (record == null) {
				log
						.logMessage(
								"ChordStateActive.receiveLookupObject( ): WARNING: No resource "
										+ "record with the ID specified in the LookupObject "
										+ "request was found. A 404 response will be returned.",
								2);
				if (log.getLevel() >= 5) {
					log
							.debug("ChordStateActive.receiveLookupObject( ): Contents of the "
									+ "resource record table:\n"
									+ context.getChord().getRouteCache()
											.toString());
				}
				realStatus = 404;
				response = ChordUtils.createResponse(message, realStatus,
						context);
			}
			/* If a resource record was found, return it in a 200 response. */
			else {
				// A statistic is recorded only for records of kind 4; other kinds are served
				// without it.
				if (record.getKind() == 4) {
					context.getChord().getDispatcher().getStatistics().record(
							3);
				}
				response = createOkResponse(message, context);

				if (log.getLevel() >= 6) {
					log
							.dev("ChordStateActive.receiveLookupObject( ): A resource record "
									+ "with the specified ID was found:\n."
									+ record.toString());
					log
							.dev("ChordStateActive.receiveLookupObject( ): A 200 Ok response "
									+ "will be returned.");
				}
				// The reply object is built from the stored record, so its kind and ID come from
				// the cache, not from the request.
				ResourceObject replyObject = new ResourceObject(0, true,
						(short) record.getKind(), record.getResourceId().getBytes(),
						record.toBytes(),
						20);
				realStatus = 200;
				response.resources.addElement(replyObject);
			}
		}

		/* Log the response. */
		if (useResName) {
			logLookupResponse(message, response, context);
		} else if (!context.getConfig().isSimuTransport()) {
			context.getChord().logMessage(
					"Generated an answer to a P2PP LookupObject request.");
		}
		sendMessage(response, context);
		log.dev("Exiting method ChordStateActive.receiveLookupObject( ).");
	}

	/**
	 * Copies the request's second attribute, when there is one, into the response. It then logs
	 * the outcome: a 200 goes through logSecret and any other status through logInfo.
	 */
	private void logLookupResponse(P2ppMessage request,
			P2ppMessage response, MessageContext context) {
		short status = response.header.getStatusCode();
		if (request.attributes.size() > 1) {
			response.attributes
					.addElement(request.attributes.elementAt(1));
		}
		if (status == 200) {
			context.getChord().logSecret(
					"Sent a " + status + " response to a P2PP lookup for '"
							+ ChordUtils.getTargetPeerId(request) + "'", this
							.toString());
		} else {
			context.getChord().logInfo(
					"Sent a " + status + " response " + "to a P2PP lookup for '"
							+ ChordUtils.getTargetPeerId(request) + "'", this
							.toString());
		}
	}

	@Override
	public void receiveConnect(P2ppMessage message, MessageContext context) {
		handleConnectReception(message, context);
	}

	@Override
	public void receiveAttach(P2ppMessage message, MessageContext context) {
		context.getAttachHandler().handleAttachRequest(message, context);
	}

	@Override
	public void receiveAppAttach(P2ppMessage message, MessageContext context) {
		context.getAttachHandler().handleAppAttachRequest(message, context);
	}

	@Override
	public void receiveKeepAlive(P2ppMessage message,
			MessageContext context) {
		handleKeepAliveReception(message, context);
	}

	/**
	 * Check-finger requests are handled as stabilization requests.
	 */
	@Override
	public void receiveCheckFinger(P2ppMessage message, MessageContext context) {
		handleStabilizeReception(message, context);
	}

	/**
	 * Sends a KeepAlive (type 5) to the current predecessor. If the send fails, the predecessor is
	 * dropped and the state machine is switched.
	 */
	protected void handleCheckPredecessorTimeout(MessageContext context) {
		Peer predecessor = context.getChord().getRoutingTables()
				.getPredecessor();
		// With no predecessor there is nothing to probe, so this check-predecessor cycle ends
		// without sending.
		if (predecessor == null) {
			context
					.getLog()
					.logMessage(
							"ChordStateActive.handleCheckPredecessorTimeout( ): Predecessor is NULL, so this check_predecessor cycle will be cancelled.",
							4);
			return;
		}
		P2ppMessage keepAlive = new P2ppMessage(0, true,
				5);
		PeerInfo peerInfo = ChordUtils.createLocalPeerInfo(context);
		keepAlive.attributes.addElement(peerInfo);
		// The Expires value is set to the check-predecessor interval.
		keepAlive.spec = new Expires(0, context.getChord()
				.getCheckPredInterval());
		// Successors are added only when log levels 3 and 4 are both enabled.
		if (LogSettings.getInstance().isLevelEnabled(3)
				&& LogSettings.getInstance().isLevelEnabled(4)) {
			ChordUtils.addSuccessors(context, keepAlive);
		}
		ChordUtils.ignore(context, keepAlive);
		// The KeepAlive is recorded against the predecessor before sending, so the record exists
		// even if the send then fails.
		context.getChord().getRoutingCapacity()
				.recordKeepAlive(keepAlive, predecessor);

		context.setRemotePeer(predecessor);
		context.setStateCode(0);
		SendResult result;
		result = context.getChord().getScheduler().sendToPeer(keepAlive,
				predecessor, true);

		/* If Sending of KeepAlive failed, remove its predecessor */
		if (result.getStatus() != 1) {
			context
					.getLog()
					.logMessage(
							"ChordStateActive.handleCheckPredecessorTimeout( ): Sending of KeepAlive request failed.",
							2);
			context.getChord().logMessage(
					"Sending of KeepAlive to predecessor failed!");
			context.getPeerStore().removeEntry(predecessor.getPeerId());
			context.getChord().routeRequest(predecessor.getPeerId(), context,
					true);
			context.getChord().logMessage(
					"A non-responding first predecessor was removed.");
			context.getStateMachine().setState(29);
		}
	}

	/**
	 * Join timeouts are handled by the shared stabilization timeout handler.
	 */
	protected void handleJoinTimeout(MessageContext context) {
		StabilizeHandler.handleStabilizeTimeout(context);
	}

	/**
	 * Refreshes one finger by sending a lookup (type 6) for the finger's start ID to the known
	 * peer closest to it. Type 6 responses come back through handleLookupPeerRespReception.
	 */
	protected void handleFixFingersTimeout(MessageContext context) {
		ChordRoutingTable routingTable = context.getChord().getRoutingTables();
		Finger finger = routingTable.getFinger(context);
		P2ppMessage request;
		Peer remotePeer;

		request = new P2ppMessage(0, true, 
				6);

		PeerInfo peerInfo = ChordUtils.createLocalPeerInfo(context);
		request.attributes.addElement(peerInfo);

		request.lookup = new PLookup(0, 1, false, finger.getStart()
				.getBytes(), null, context.getChord().getOverlayConfig()
				.getOverlayId());

		ChordUtils.ignore(context, request);

		// Null means no candidate peer is known for the finger start, and this refresh round is
		// skipped.
		remotePeer = routingTable.findRemotePeerResponsibleFor(finger.getStart(), context, 6);

		if (remotePeer == null) {
			if (context.getLog().getLevel() >= 4) {
				context
						.getLog()
						.info(
								"ChordStateActive.handleFixFingersTimeout( ): Couldn't find the closest peer for ID "
										+ finger.getStart().toString() + ".");
			}
			return;
		}

		context.setRemotePeer(remotePeer);
		context.setStateCode(0);

		// The lookup must never target the local peer. If findRemotePeerResponsibleFor returns the
		// local ID, a RuntimeException is thrown.
		if (remotePeer.getPeerId().compareTo(
						context.getChord().getNodeId().getPeerId()) == 0) {
			throw new RuntimeException(
					"ChordStateActive.handleFixFingersTimeout( ): ERROR: The local peer is trying to send a PeerLookup request to itself!");
		}
		SendResult result = context.getChord().getScheduler().sendToPeer(
				request, remotePeer, true);
		// The transaction ID of the send is linked to the finger index, so the later response can
		// be matched to the finger it refreshes.
		routingTable.getFingerTable().updateFingerEntry(
				result.getTransactionId(), finger.getFingerIndex());
	}

	/**
	 * Sends probes with arguments 0 and 1, in that order.
	 */
	private void resetSchedules(MessageContext context) {
		context.getProbeSender()
				.sendProbe(context, (byte) 0);
		context.getProbeSender().sendProbe(context,
				(byte) 1);
	}

	@Override
	public void receiveRemoveObject(P2ppMessage message,
			MessageContext context) {
		context.getLog().logMessage(
				"Entering method ChordStateActive.receiveRemoveObject( )", 6);
		handleRemoveObjectReception(message, context);
		context.getLog().logMessage(
				"Exiting method ChordStateActive.receiveRemoveObject( )", 6);
	}

	@Override
	public void receiveRemoveReplica(P2ppMessage message,
			MessageContext context) {
		context.getLog().logMessage(
				"Entering method ChordStateActive.receiveRemoveReplica( )", 6);
		handleRemoveReplicaReception(message, context);
		context.getLog().logMessage(
				"Exiting method ChordStateActive.receiveRemoveReplica( )", 6);
	}

	@Override
	public void receiveBootstrap(P2ppMessage message, MessageContext context) {
		ConfigData config = context.getConfig();
		if (config.getBooleanProperty("dnsBasedBPDiscovery") == true &&
			config.getBooleanProperty("bootstrapMode") == false) {
			context.getLog().debug(
					"ChordStateActive.receiveBootstrap( ): Setting the BOOTSTRAP_MODE flag "
							+ "to true.");
			config.setBooleanProperty("bootstrapMode", true);
		}
		super.receiveBootstrap(message, context);
	}

	/**
	 * Answers with a stored record of the kind named in the request's RLookup object, or with 404
	 * if none is stored. A request with no RLookup gets no response at all.
	 */
	@Override
	public void receiveBubbleStorm(P2ppMessage message, MessageContext context) {
		Log log = context.getLog();
		log.logMethodEntry("ChordStateActive.receiveBubbleStorm( ).");

		ChordData chord = context.getChord();

		RLookup receivedAuth = message.getAuth();
		if (receivedAuth == null) {
			log
					.error("ChordStateActive.receiveBubbleStorm( ): The received BubbleStorm "
							+ "request does not contain an RLookup object!");
			return;
		}

		ResourceRecord storedRecord = chord.getRouteCache().findRecordByKind(
				receivedAuth.getKindId());
		P2ppMessage response;
		if (storedRecord != null) {
			if (log.getLevel() >= 5) {
				log.debug("ChordStateActive.receiveBubbleStorm( ): A resource record of "
						+ "kind '"	+ ResourceRecord.kindToName(receivedAuth.getKindId())
						+ "' will be returned.");
			}

			/* Create KBR ResourceObject */

			ResourceObject resObj = new ResourceObject(0, true, (short) receivedAuth
					.getKindId(), storedRecord.getResourceId().getBytes(),
					storedRecord.toBytes(),
					20);

			response = ChordState.createOkResponse(message, context);
			response.resources.addElement(resObj);
		}
		else {
			log
					.debug("ChordStateActive.receiveBubbleStorm( ): No resource record with "
							+ "kind '"
							+ ResourceRecord.kindToName(receivedAuth.getKindId())
							+ "' was found.");
			response = ChordUtils.createResponse(message,
					404, context);
		}
		sendMessage(response, context);
		log.logMethodExit("ChordStateActive.receiveBubbleStorm( ).");
	}

	/**
	 * Sends the prepared RemoveObject to the peer already set in the context. On status 1 the
	 * chord state is set to 8; otherwise the user-deregistration schedules are reset.
	 */
	@Override
	public void sendRemoveObject2(P2ppMessage message,
			MessageContext context) {
		context.getLog().logMessage(
				"Entering method ChordStateActive.sendRemoveObject( )", 6);
		if (context.getChord().getScheduler().sendToPeer(message,
				context.getRemotePeer(), true).getStatus() == 1) {
			context.getChord().setState(8);
		} else {
			context
					.getLog()
					.logMessage(
							"ChordStateActive.sendRemoveObject( ): Could not send a RemoveObject "
									+ "request, so skipping user deregistration.",
							2);
			context.getChord().logMessage("User de-registration failed (send failed)");
			ChordStateUserDeregistration.resetSchedules(context);

		}
		context.getLog().logMessage(
				"Exiting method ChordStateActive.sendRemoveObject( )", 6);
	}

	/**
	 * A failed Join send (type 3) is answered with a 496 response built from the failed message
	 * itself. Failures of type 21 are ignored, and all other types are only logged at level 6.
	 */
	@Override
	public void receiveSendError( P2ppMessage p2ppMessage,
			Peer remotePeerNode, MessageContext context) {
		short requestMethod = p2ppMessage.header.getType();
		switch ( requestMethod ) {
		case 3:
			context.getLog().logMessage(
					"ChordStateActive.receiveSendError( ): Sending of a Join request failed.", 2);
			P2ppMessage response = ChordUtils.createResponse(p2ppMessage,
					496, context);
			sendMessage(response, context);
			break;
		case 21:
			break;
		default:
			context.getLog()
					.logMessage(
							"ChordStateActive.receiveSendError( ): "
									+ "Implementation of "
									+ P2ppUtils.getMessageName(requestMethod)
									+ " request send error is missing.", 6);
			break;
		}
	}


	/**
	 * Dispatches on timer type: 1 join/stabilize, 2 check-predecessor, 3 fix-fingers, 8 probes, 12
	 * state handler, 13 periodic bootstrap. Types 11, 15 and 16 are ignored, and any other type is
	 * logged as an error.
	 */
	@Override
	public void receiveTimeout(int timeoutType, MessageContext context) {
		switch ( timeoutType ){
		case 1:
			handleJoinTimeout(context);
			break;
		case 2:
			handleCheckPredecessorTimeout(context);
			break;
		case 3:
			handleFixFingersTimeout(context);
			break;
		case 11:
		case 15:
		case 16:
			break;
		case 8:
			resetSchedules(context);
			break;
		case 12:
			context.getStateHandler().handleStateTimeout(context);
			break;
		case 13:
			sendPeriodicBootstrap(context);
			break;
		default:
			context.getLog().error( "ChordStateActive.receiveTimeout( ): unknown timeout event type: " +
					timeoutType );
			break;
		}
	}

	/**
	 * Sends a periodic Bootstrap request if bootstrap mode is enabled.
	 * 
	 * @param context
	 */
	private void sendPeriodicBootstrap(MessageContext context) {
		context.getLog().logMethodEntry(
				"ChordStateActive.sendPeriodicBootstrap( )");
		ConfigData config = context.getConfig();
		boolean useBootstrapMode = config
				.getBooleanProperty("bootstrapMode");
		// The request is sent only while bootstrap mode is off; with bootstrap mode on this peer
		// is the bootstrap peer itself.
		if (useBootstrapMode == false) {
			ChordData chord = context.getChord();

			/* Create the Bootstrap request. */
			PeerInfo peerInfo = ChordUtils.createLocalPeerInfo(context);
			P2ppMessage request = new P2ppMessage(0, true,
					2);
			request.attributes.addElement(peerInfo);

			// The registrar endpoint is built from the p2pOverlay host, the local port number and
			// the configured transport, so the registrar is assumed to listen on the same port as
			// this peer. Example: overlay host h and localPort 5060 give h:5060.
			IPEndpoint registrarEndpoint = new IPEndpoint( config.getProperty( "p2pOverlay" ),
					config.getIntProperty( "localPort" ), config.getProperty( "transportProtocol" ) );

			Peer registrarPeer = new Peer( registrarEndpoint );
			if (context.getLog().getLevel() >= 5) {
				context.getLog().debug(
						"ChordStateActive.sendPeriodicBootstrap( ): "
								+ "Sending a periodic Bootstrap message to "
								+ registrarEndpoint.toString());
			}
			// The returned SendResult is not checked; the next periodic timer simply tries again.
			chord.getScheduler().sendToPeer(request, registrarPeer, true);
		} else {
			context
					.getLog()
					.debug(
							"ChordStateActive.sendPeriodicBootstrap( ): The local peer is the bootstrap peer, "
									+ "so not sending a periodic Bootstrap request. BOOTSTRAP_MODE: "
									+ useBootstrapMode);
		}
		context.getLog().logMethodExit(
				"ChordStateActive.sendPeriodicBootstrap( )");
	}

	@Override
	public void receiveRedirResult( RedirStatus redirStatus, MessageContext context) {
		Log log = context.getLog();
		log.logMethodEntry("ChordStateActive.receiveRedirResult( )");

		ChordData chord = context.getChord();

		// A ClientEvent is raised only when the status is a ProviderResult and redirHandler
		// accepts it. Other statuses, or a rejected result, are only traced.
		if (redirStatus instanceof ProviderResult &&
			redirHandler.receiveRedirResult(context, redirStatus) == true) {
			chord.sendHandle(new ClientEvent(
					32));
		}

		log.logMethodExit("ChordStateActive.receiveRedirResult( )");
	}

	/**
	 * Answers a Tunnel request with a 200 Ok, attaching the payload returned
	 * by the resource handler, if any.
	 */
	@Override
	public void receiveTunnel(P2ppMessage message, MessageContext context) {
		Log log = context.getLog();
		log.logMethodEntry("ChordStateActive.receiveTunnel( )");

		ChordData chord = context.getChord();
		byte[] payloadData;
		P2ppMessage response;

		// The resource handler supplies the payload. When it returns null, a bare 200 Ok is sent;
		// otherwise the bytes go in a Payload of type 1.
		payloadData = chord.getScheduler().getResourceHandler().getTunnelPayload(
				message);
		response = createOkResponse(message, context);
		if (payloadData != null) {
			response.setPayload(new Payload(1, payloadData));
		}
		sendMessage(response, context);

		log.logMethodExit("ChordStateActive.receiveTunnel( )");
	}

	@Override
	public String toString() {
		return "Active";
	}
}
