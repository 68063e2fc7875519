package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.crawler.CrawlerListener;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.ice.PendingAttach;
import com.ericsson.p2psip.ice.PeerRecord;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.p2ppparser.ConnectInfo;
import com.ericsson.p2psip.p2ppparser.NeighborTable;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.UnhashedID;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

public class ChordUtils {

	private ChordUtils() {
	}

	/** Creates a PeerInfo object based on the local peer's data. */
	public static PeerInfo createLocalPeerInfo(StateContext stateContext) {
		ChordData chordData = stateContext.getChord();
		return createPeerInfo(chordData.getLocalPeer(), chordData.getConfigData());
	}

	/** Creates a PeerInfo object from the given Peer object. */
	public static PeerInfo createPeerInfo(Peer peer, ConfigData config) {
	        
	        // The Peer-ID length is passed twice, once as an int and once as a short.
	        PeerInfo peerInfo = new PeerInfo(0, peer.getPeerID().getLength(),
	                peer.getPeerID().getBytes(), (short)peer.getPeerID().getLength() );
	        
		// An address is added only for TCP transport, so on other transports the Peer-Info carries
		// no address.
		if (config.isTransportTCP()) {
			IPEndpoint connectEndpoint = getConnectEndpoint(peer, config);
			peerInfo.add(IceUtils.createAddressInfoFromBytes(
					IPEndpoint.ipStrToBytes(connectEndpoint.getIpAddress()), connectEndpoint.getPort(), connectEndpoint.getVersion(), connectEndpoint.getTransport()));
		}		

		// Add Unhashed-ID
		if (config.getBooleanProperty("useUnhashedIdInPeerIds")) {
                    byte [] unhashedIdByteArray = peer.getUnhashedID().getBytes();
                    peerInfo.add(new UnhashedID(1, unhashedIdByteArray.length, unhashedIdByteArray));
		}

		return peerInfo;
	}

	/** Gets the IP address and port number where the peer can be connected. */
	public static IPEndpoint getConnectEndpoint(Peer peer, ConfigData config) {
		String newIpAddress = "";
		IPEndpoint connEndpoint;
		int port = -1;
		// With HIP, the relay IP from the config replaces the peer's own address, while the peer's
		// port and transport are kept.
		if (config.getBooleanProperty("useHIP")) {
			port = peer.getIpEndpoint().getPort();
			newIpAddress = config.getProperty("hipRelayIP");
			// The return value is discarded.
			IPEndpoint.getIpVersion(newIpAddress);
			connEndpoint = new IPEndpoint(newIpAddress, port, peer.getIpEndpoint().getTransport());
		} else {
			// Without HIP the peer's own endpoint object is returned, not a copy, and it may be
			// null.
			connEndpoint = peer.getIpEndpoint();
		}
		return connEndpoint;
	}

	/** Returns a readable description of the given event. */
	public static String getEventDescription(int event) {
		String eventDescr = "";
		switch (event) {
                case 1:
                    eventDescr = "stabilize()";
                    break;
                case 2: 
                    eventDescr = "check_predecessor()";
                    break;
                case 3: 
                    eventDescr = "fix_fingers()";
                    break;
                case 4: 
                    eventDescr = "leave";
                    break;
                case 5: 
                    eventDescr = "remove object";
                    break;
		case 12:
                    eventDescr = "do self-lookup";
                    break;
                case 13: 
                    eventDescr = "poll DNS timeout";
                    break;
                default: 
                    eventDescr = "UNKNOWN";
                    break;
                }
		return eventDescr;
	}

	/** Returns the sender of this message */
	public static Peer getSender(P2ppMessage message, StateContext stateContext) {
		Peer sender = null;
		Vector peerInfos = message.peerInfos;
		if (peerInfos == null || peerInfos.isEmpty()) {
			Logger.getInstance().log("ChordUtils.getSender( ): WARNING: The " + P2ppUtils.getMessageName(message.commonHeader.requestType()) +
                             " " + message.getReqOrRespString() + " does not contain any Peer-Infos!", 2);
			return null;
		}

		// The first Peer-Info is taken as the sender; any further Peer-Infos are ignored here.
		sender = ((PeerInfo) peerInfos.firstElement()).getPeerObject();
                
                // On unreliable transport the routing table copy of the sender is preferred,
                // because it can carry the IP endpoint. If no entry exists, the Peer from the
                // message is returned as it is.
                if (stateContext.getConfig().isUnreliableTransport()) {                    
                    Peer routingTablePeer = stateContext.getChord().getFingerTable().getPeer(sender.getPeerID());
                    if (routingTablePeer != null) {
                        sender = routingTablePeer;
                    }
                    else {
                        stateContext.getLogger().debug("ChordUtils.getSender( ): Could not find the sender from the routing table, so cannot fill the sender's IP address. Message: " + message.getRequestTypeAsStr() + " " + message.getReqOrRespString());
                    }
                }
                
		return sender;
	}

	/** Returns the Peer-ID of the sender */
	public static PeerID getSendersPeerID(P2ppMessage message) {
		PeerID sender = null;
		Vector peerInfos = message.peerInfos;

		if (peerInfos == null || peerInfos.isEmpty()) {
			Logger.getInstance().log("ChordUtils.getSendersPeerID( ): WARNING: The " + P2ppUtils.getMessageName(message.commonHeader.requestType()) +
                                " " + message.getReqOrRespString() + " does not contain any Peer-Infos!", 2);
			return null;
		}
		PeerInfo senderPeerInfo = (PeerInfo) peerInfos.firstElement();
		sender = senderPeerInfo.getPeerObject().getPeerID();

		return sender;
	}

	/** Returns the sender's IP address as a String */
	public static String getSenderIpString(P2ppMessage message, StateContext stateContext) {
		String ipString = "";

		Peer sender = getSender(message, stateContext);
		if (sender != null) {
			IPEndpoint senderIpEndpoint = sender.getIpEndpoint();
			if (senderIpEndpoint != null) {
				ipString = senderIpEndpoint.toStringWithoutTransport();
			}
		}

		return ipString;
	}


	/** Adds the predecessor table to the given message. */
	public static void addPredecessorTable(StateContext stateContext, P2ppMessage message, Peer peer) {
		Vector<Peer> predecessors = stateContext.getChord().getFingerTable().getPredecessors(peer, stateContext);
		Logger.getInstance().log("ChordUtils.addPredecessorTableToResponse( ): Size of predecessor table: " + predecessors.size(), 5);
		Vector peerInfos = toPeerInfos(predecessors, stateContext);
		NeighborTable predTable = new NeighborTable(0, peerInfos);
		message.neighborTables.addElement(predTable);

                if (message.isResponse()) {
                    Logger.getInstance().log("ChordUtils.addPredecessorTableToMessage( ): " + Integer.toString(peerInfos.size()) +
                            " predecessors were added to a " + P2ppUtils.getMessageName(message.commonHeader.requestType()) + " response.", 5);
                }
                else {
                    Logger.getInstance().log("ChordUtils.addPredecessorTableToMessage( ): " + Integer.toString(peerInfos.size()) +
                            " predecessors were added to a " + P2ppUtils.getMessageName(message.commonHeader.requestType()) + " request.", 5);
                }
	}

	/** Adds a neighbor table holding the local predecessor to the given message. */
	public static void addLocalNeighborTable(StateContext stateContext, P2ppMessage request) {
		// The predecessor is wrapped without a null check, so this relies on a predecessor being
		// set.
		Peer localNeighbor = stateContext.getChord().getFingerTable().getPredecessor();
		PeerInfo predPeerInfo = new PeerInfo(localNeighbor, stateContext.getConfig());
		Vector peerInfos = new Vector();
		peerInfos.addElement(predPeerInfo);
		NeighborTable localNeighborTable = new NeighborTable(0, peerInfos);
		request.neighborTables.addElement(localNeighborTable);
	}

	/** Converts a Vector of peers to a Vector of PeerInfo objects. */
	public static Vector toPeerInfos(Vector peers, StateContext stateContext) {
		Vector peerInfos = new Vector();
		for (int i = 0; i < peers.size(); i++) {
			Peer peerEntry = (Peer) peers.elementAt(i);
			if (peerEntry != null) {
				peerInfos.addElement(new PeerInfo(peerEntry, stateContext.getConfig()));
			}
		}
		return peerInfos;
	}

	/** Converts a Vector of PeerInfo objects to a Vector of peers. */
	public static Vector toPeers(Vector peerInfoTbl) {
		// A null table is rejected up front, while null entries inside it are skipped.
		if (peerInfoTbl == null) {
			throw new IllegalArgumentException("ChordUtils.corvertPeerInfoTableToPeers( ): A null Vector provided as an argument!");
		}
		Vector peerTbl = new Vector(peerInfoTbl.size());
		for (int i = 0; i < peerInfoTbl.size(); i++) {
			PeerInfo peerInfo = (PeerInfo) peerInfoTbl.elementAt(i);
			if (peerInfo != null) {
				peerTbl.addElement(peerInfo.getPeerObject());
			}
		}
		return peerTbl;
	}

	/**
	 * Returns the index of the given peer in the vector, or -1 if it is not found.
	 */
	public static int indexOfPeer(Peer peer, Vector peerVector) {
		int index = -1;
		for (int i = 0; i < peerVector.size(); i++) {
			Peer vecElem = (Peer) peerVector.elementAt(i);
			// The first match wins, so when a peer appears twice the lower index is returned.
			if (vecElem.compareTo(peer) == 0) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * From the peers in the given Vector a peer is searched with an ID value that falls between the given peer IDs.
	 * @param fromIndex The search will start from this index in downward direction. To search from the end of the vector: use -1 as input!
	 * @return Peer The found peer or null if a matching peer could not be found in downward direction.
	 */
	public static Peer getFirstPeerBetween(Vector aPeerVector, Peer lowerPeer, Peer higherPeer, int fromIndex) {
		PeerID lowerPeerID = lowerPeer.getPeerID();
		PeerID higherPeerID = higherPeer.getPeerID();

		// Any negative fromIndex, not only -1, starts the scan at the last element. On an empty
		// vector this gives -1, so the loop does not run.
		if (fromIndex < 0) {
			fromIndex = aPeerVector.size()-1;
		}

		for (int i = fromIndex; i >= 0; i--) {
			Peer elem = (Peer) aPeerVector.elementAt(i);

			// Whether the bounds are inclusive and how the range wraps around the ring are decided
			// by PeerID.isWithinRange.
			if (elem.getPeerID().isWithinRange(lowerPeerID, higherPeerID)) {
				Logger.getInstance().log("ChordUtils.getFirstPeerBetween( ): Returning peer at position " + i + ".", 5);
				return elem;
			}
		}

		return null;
	}

	/**
	 * Adds the successor table to the given message.
	 */
	public static void addSuccessorTable(StateContext stateContext, P2ppMessage msg) {
		Vector successors = stateContext.getChord().getFingerTable().getSuccessors(stateContext);
		Logger.getInstance().log("ChordUtils.addSuccessorTableToMessage(): Size of successor table: " + successors.size(), 5);
		Vector peerInfos = toPeerInfos(successors, stateContext);
		NeighborTable succTable = new NeighborTable(0, peerInfos);
		msg.neighborTables.addElement(succTable);

                if (msg.isResponse()) {
                    Logger.getInstance().log("ChordUtils.addSuccessorTableToMessage( ): " + Integer.toString(peerInfos.size()) +
                            " successors were added to a " + P2ppUtils.getMessageName(msg.commonHeader.requestType()) + " response.", 5);
                }
                else {
                    Logger.getInstance().log("ChordUtils.addSuccessorTableToMessage( ): " + Integer.toString(peerInfos.size()) +
                            " successors were added to a " + P2ppUtils.getMessageName(msg.commonHeader.requestType()) + " request.", 5);
                }
	}

	/**
	 * Creates a response message to the given request with the local peer as the responder.
	 * The responseCode has to be provided.
	 */
	public static P2ppMessage createResponse(P2ppMessage request, int responseCode, StateContext stateContext) {
		return createResponse(request, responseCode, stateContext.getChord().getLocalPeer(), stateContext.getConfig(), true);
	}

	/**
	 * Creates a response message to the given request. The responseCode has to
	 * be given. Returns a P2ppMessage object.
	 */
        public static P2ppMessage createResponse(P2ppMessage request, int responseCode, Peer responderPeer, ConfigData config) {
                return createResponse(request, responseCode, responderPeer, config, true);
        }

	/**
	 * Creates a response message to the given request. The responseCode has to
	 * be given. Returns a P2ppMessage object.
	 */
	public static P2ppMessage createResponse(P2ppMessage request, int responseCode, Peer responderPeer, ConfigData config, boolean receivedDuplicateTransactionId) {
		short requestType = request.commonHeader.requestType();

		Logger.getInstance().log("ChordUtils.createResponse( ): Generating a response to a " + P2ppUtils.getMessageName(requestType) + " request.", 6);
		P2ppMessage response = new P2ppMessage(2, receivedDuplicateTransactionId, requestType, responseCode);

		// Any transaction ID the constructor assigned is overwritten with zero.
		response.commonHeader.transactionId(0);

		PeerInfo localPeerInfo = createPeerInfo(responderPeer, config);
		response.peerInfos.addElement(localPeerInfo);
		response.setTimestamp(request.getTimestamp());
		// The redirect flag is copied only when it is set; otherwise the constructor's default is
		// kept.
		if (request.getIsRedirRelated()) {
			response.setIsRedirRelated(true);
		}

		return response;
	}


	/**
	 * Sends a response to the chord transport and records the transaction delay.
	 */
	public static void reportResponseTime(P2ppMessage responseMessage, StateContext stateContext) {
            stateContext.getChord().getTransport().sendResponse(responseMessage, stateContext.getStatusText());

		long now = Clock.now();
		// The long difference is narrowed to int, so a gap larger than the int range would wrap.
		int roundTripTime = (int) (now - responseMessage.getTimestamp());

		stateContext.getStateMachine().recordResponseTime(roundTripTime, responseMessage.commonHeader.responseCode(), responseMessage.commonHeader.requestType());
	}


	/**
	 * Reports stats about transaction delays. Does not send the responseMessage.
	 */
	public static void reportResponse(P2ppMessage responseMessage, StateContext stateContext) {
		ChordUtils.recordResponseStats(responseMessage, stateContext.getStateMachine());
	}


        /**
         * Records the time that passed since the message's timestamp.
         */
        public static void recordResponseStats(P2ppMessage responseMessage, CrawlerListener crawlerListener) {
            long responseReceiveTime = Clock.now();
            long roundTripTime = responseReceiveTime - responseMessage.getTimestamp();

            crawlerListener.recordResponseTime((int)roundTripTime, responseMessage.commonHeader.responseCode(), responseMessage.commonHeader.requestType());
        }


        /** Creates a Connect request. */
        public static P2ppMessage createConnectMessage(StateContext stateMachine, Peer newNeighbor, int action) {

                // The request carries the local Peer-Info first and the target's second. Receivers
                // read the first Peer-Info as the sender.
                P2ppMessage connectRequest = new P2ppMessage(0, true, 15);
                PeerInfo localPeerInfo = createLocalPeerInfo(stateMachine);
                connectRequest.peerInfos.addElement(localPeerInfo);
                PeerInfo remotePeerInfo = new PeerInfo(newNeighbor, stateMachine.getConfig());
                connectRequest.peerInfos.addElement(remotePeerInfo);
                // The action value is used as given and is not checked here.
                ConnectInfo connectInfo = new ConnectInfo(1, action);
                connectRequest.setConnectInfo(connectInfo);

                return connectRequest;
        }

        /** Sets the target's IP endpoint from an existing connection to it. */
        public static void updateIpFromConnection(StateContext stateContext, Peer target) {
            Logger logger = stateContext.getLogger();
            P2ppIPConnection peerConnection = stateContext.getHipSupport().getConnection(target);
            if (peerConnection == null) {
                if (!stateContext.getConfig().isSimulation()) {
                    logger.warning("ChordUtils.getIPOfExistingConn( ): Could not find a connection to target peer " + target.toHexString());
                }
                return;
            }
            
            IPEndpoint destEndpoint = peerConnection.getSocket().getRemoteEndpoint();
            if (destEndpoint == null) {
                if (!stateContext.getConfig().isSimulation()) {
                    String logText = "ChordUtils.getIPOfExistConn( ): The IP from SocketIO: empty. Dest peer: " +
                                    target.getPeerID().toShortHexString() + ". Not sending" +
                                    " Connect";
                    stateContext.getLogger().warning(logText);
                }
                return;
            }
            
            target.setIpEndpoint(destEndpoint);
        }
         
        private static void storeOrSendConnect(StateContext aStateContext, 
                Peer target, int fingerTableEntry, String fingerTypeStr) {
            Logger logger = aStateContext.getLogger();
            if (logger.getLevel() >= 4) {
                aStateContext.getLogger().info("ChordUtils.storeOrSendConnect( ): Not sending an Attach, but a Connect since a connection to the target peer already exists. Peer: " +
                            target.getPeerID().toShortHexString());
            }

            // With no known endpoint, the endpoint of an existing connection is copied in; if none
            // is found the target keeps a null endpoint.
            if (target.getIpEndpoint() == null) {
                updateIpFromConnection(aStateContext, target);
            }
                        
            PendingAttach attachTx = aStateContext.getRoutingTable().getPendingAttachTable().findByPeerID(target.getPeerID());
            if (attachTx != null) {
                // Only a pending entry with role 0 takes the Connect as a buffered record; with
                // any other role the Connect is dropped, neither sent nor stored.
                if (attachTx.getRole() == 0) {
                    logger.info("ChordUtils.storeOrSendConnect( ): The Connect will be buffered since there is an ICE negotiation ongoing with the peer.");
                    attachTx.addBufferedConnect(new PeerRecord(target, fingerTableEntry));
                }
                else {
                    logger.warning("ChordUtils.storeOrSendConnect( ): The Connect will be neither sent nor buffered.");
                }
            }
            else {
                logger.debug("ChordUtils.storeOrSendConnect( ): Sending a Connect.");
                SendResult sendResult = sendConnectMessage(aStateContext, target, fingerTypeStr, fingerTableEntry);
                
                // Storing a reference to the Connect transaction
                PendingAttach attachTransaction = new PendingAttach(target, null, fingerTableEntry, sendResult.getTransactionID(), 0, 1, aStateContext.getChord().getState());
                aStateContext.getRoutingTable().getPendingAttachTable().add(attachTransaction);
            }
        }

        /**
         * Sends a Connect request.
         */
        public static void sendConnect(StateContext aStateContext, 
                Peer target, String fingerTypeStr, int fingerTableEntry) {

            ConfigData config = aStateContext.getConfig();
            IceUtils iceUtils = aStateContext.getChord().getDataHandler();
            
            if (config.isUnreliableTransport()) {
            
                // Without an existing connection or pending Attach, an Attach is sent instead
                if (!aStateContext.getHipSupport().hasConnection(target) &&
                        iceUtils.getPendingAttachTable().findByPeerID(target.getPeerID()) == null) {
                    Peer remoteNeighbor = aStateContext.getChord().getFingerTable().findRemotePeerResponsibleFor(target.getPeerID(), aStateContext, 25);
                    iceUtils.attachWithIceCheck(aStateContext, target, remoteNeighbor, false, fingerTableEntry);
                }
                else {
                    storeOrSendConnect(aStateContext, target, fingerTableEntry, fingerTypeStr);
                }
                
            }
            else {
                SendResult sendResult = sendConnectMessage(aStateContext, target, fingerTypeStr, fingerTableEntry);
                
                // Storing a reference to the Connect transaction
                PendingAttach attachTransaction = new PendingAttach(target, null, fingerTableEntry, sendResult.getTransactionID(), 0, 1, aStateContext.getChord().getState());
                aStateContext.getRoutingTable().getPendingAttachTable().add(attachTransaction);
            }
        }

        public static SendResult sendConnectMessage(StateContext aStateContext, 
                Peer target, String fingerTypeStr, int fingerTableEntry) {
            if (aStateContext.getConfig().getBooleanProperty("useHIP")) {
                // The HIT is derived from the Peer-ID before the null checks below run, so a null
                // Peer-ID fails on this call rather than with the dedicated message.
                Hit remoteHit = target.getPeerID().peerIDToHit();
                if (target.getPeerID() == null) {
                    throw new NullPointerException("ChordUtils.sendConnect( ): target.peerID is NULL!");
                }
                       if (target.getIpEndpoint() == null) {
                    throw new NullPointerException("ChordUtils.sendConnect( ): target.ipEndpoint is NULL!");
                }
                if (remoteHit == null) {
                    throw new NullPointerException("ChordUtils.sendConnect( ): remoteHit is NULL! Target peer: " + target.toString());
                }

                aStateContext.getLogger().debug(
                        "ChordUtils.sendConnect( ): Setting a HIP resolver entry: "
                                + remoteHit.toString() + " -> "
                                + target.getIpEndpoint().toStringWithoutTransport());
                // The resolver entry maps the target's HIT to its current IP endpoint, and it is
                // set before the Connect is created and sent.
                Hip.getInstance().setResolverEntry(remoteHit, target.getIpEndpoint());
            }

            // Create Connect request
            P2ppMessage connectRequest = createConnectMessage(aStateContext, target, fingerTableEntry);
            // The target and a zero sequence are stored in the shared state context before
            // sending; a later send that also calls setPeer replaces them.
            aStateContext.setPeer(target);
            aStateContext.setSequence(0);

            // send Connect request
            P2ppCore transport = aStateContext.getChord().getTransport();
            SendResult sendResult = null;
            if (transport != null) {
                    sendResult = transport.sendRequest(connectRequest, target, true);
            }
            // sendResult is still null here whenever the transport is absent, so this test only
            // works while getChord().getTransport() returns a transport.
            if (sendResult.getResult() != 1) {
                    Logger.getInstance().log("ChordUtils.sendConnect( ): WARNING: Could not send a Connect request.",
                                    2);
                    aStateContext.getChord().showInfo(
                                    "Sending of Connect to new " + fingerTypeStr + " failed.", "ChordUtils");
            } 
            else {
                    Logger logger = Logger.getInstance();
                    if (logger.getLevel() >= 5) {
                    logger.debug("ChordUtils.sendConnect( ): A Connect request was sent to the new neighbor "
                            + target.getPeerID().toString(2));
                    }
                    aStateContext.getChord().showInfo(
                                    "Connect request was sent to the new " + fingerTypeStr + ".", "ChordUtils");
            }
            
            return sendResult;
        }

        /**
         * Updates and accumulates the elapsed time.
         */
        public static void updateElapsedTime(ChordData chord) {
                long elapsedTime;
                long currTime = Clock.now();
                long tmpTime = chord.getLastUpdateTime();
                if (tmpTime >= 0) {
                        elapsedTime = currTime - tmpTime;
                } else {
                        elapsedTime = currTime - chord.getStartTime();
                }

                // Updating the total elapsed time
                chord.getStateMachine().addElapsedTime((int)elapsedTime);
        }

        /*
         * Starts the bootstrap process. Can mean sending a Join request
         * to the bootstrap peer, doing TURN server discovery, or sending
         * an Attach request to the bootstrap peer.
         */
        public static void startBootstrap(StateContext stateContext, Peer admittingPeer) {
                // TURN discovery takes precedence over both other paths, and it runs only when it
                // is enabled and not set to be skipped.
                ConfigData config = stateContext.getConfig();
                if ( (config.getBooleanProperty("useTURNServerDiscovery") == true) &&
                                (config.getBooleanProperty("skipTURNSrvrDiscovery") == false) ) {
                        // Doing TURN server discovery
                        doTurnServerDiscovery(stateContext, admittingPeer);
                }
                else if (stateContext.getConfig().isUnreliableTransport()) 
                {
                    // Sending an Attach request to the admitting peer
                    sendAttachToAdmittingPeer(stateContext, admittingPeer);
                }
                else {
                        // Sending a Join request to the admitting peer
                        sendJoin(stateContext, admittingPeer);
                }
        }

    /**
     * Initiates the sequence of TURN server discovery.
     */
    public static void doTurnServerDiscovery(StateContext stateContext, Peer admittingPeer) {
        ChordData chord = stateContext.getChord();

        chord.sendInfoToApplication("Doing TURN server discovery.");

        Logger logger = stateContext.getLogger();
        logger.enter( "ChordUtils.doTURNServerDiscovery( )" );
        
        // The state is set before the lookups start, so the relay allocation calls already run in
        // this state.
        chord.setState(16);
                
        try {
                int parallelLookups = stateContext.getConfig().getIntProperty("bubbleStormParallel");
                int maxLookups = stateContext.getConfig().getIntProperty("bubbleStormMaxLookups");
                // The number of parallel lookups is capped by the maximum. For example, with
                // parallel 5 and max 3, three allocations are started.
                if (parallelLookups > maxLookups) {
                    parallelLookups = maxLookups;
                }
                
                  logger.debug("ChordUtils.doTURNServerDiscovery( ): Doing "+parallelLookups+
                    " parallel TURN server lookups.");
                
                for (int i = 0; i < parallelLookups; i++) {
                    chord.getDataHandler().startRelayAllocation(stateContext, admittingPeer);
                }
        } catch (Exception turnServerDiscoveryException) {
                logger.error("ChordUtils.doTURNServerDiscovery( ): An exception was caught: " + turnServerDiscoveryException.toString());
                turnServerDiscoveryException.printStackTrace();

                chord.setErrorCode(30);
                chord.setState(1);
                chord.sendErrorToApplication("TURN server discovery failed.");

                chord.getStateMachine().triggerEvent(5);
        }

        logger.exit( "ChordUtils.doTURNServerDiscovery( )" );
    }

    /** Sends an Attach with ICE exchange to the admitting peer. */
    public static void sendAttachToAdmittingPeer(StateContext stateContext, Peer admittingPeer) {
            Logger logger = stateContext.getLogger();
            logger.enter("ChordUtils.sendAttachToAdmittingPeer( )");

            Peer localPeer = stateContext.getChord().getLocalPeer();
            ChordData chord = stateContext.getChord();

            chord.sendInfoToApplication("Sending an Attach to the admitting peer");

            // The state is changed before the Attach is issued, so callbacks from the Attach see
            // state 15.
            chord.setState(15);
            stateContext.getChord().getDataHandler().attachWithIceCheck(stateContext, localPeer, admittingPeer, true, 1);

            logger.exit("ChordUtils.sendAttachToAdmittingPeer( )");
    }

    /** Creates a Join request. */
    private static P2ppMessage createJoinMessage(StateContext stateContext, Peer destination) {
            // Only the second flag of the request options is set to true.
            RequestOptions requestOptions = new RequestOptions(0, true, false, false, false, false, false, false);

            P2ppMessage joinMessage = new P2ppMessage( 0, true, 3);

            joinMessage.requestOptions = requestOptions;
            PeerInfo senderPeerInfo = createLocalPeerInfo(stateContext);
            joinMessage.peerInfos.addElement(senderPeerInfo);

            // createJoinMessage also records the destination and resets the sequence, as a side
            // effect on the shared context.
            stateContext.setPeer(destination);
            stateContext.setSequence(0);

            return joinMessage;
    }

    /**
     * Starts the join process by sending a Join request to the successor (unreliable transport)
     * or to the predecessor.
     */
    public static void startJoin(StateContext stateContext) {
            ChordData chordData = stateContext.getChord();
            Peer admittingPeer = null;

            // The admitting peer is the successor on unreliable transport and the predecessor
            // otherwise. Neither one is checked for null.
            if (stateContext.getConfig().isUnreliableTransport()) {
                    admittingPeer = chordData.getFingerTable().getSuccessor();
            }
            else {
                    admittingPeer = chordData.getPredecessor();
            }

            sendJoin(stateContext, admittingPeer);
    }


    /**
     * Sends a Join request to the given admitting peer.
     *
     * @return SendResult The result of the transmission.
     */
    public static SendResult sendJoin(StateContext stateContext, Peer admittingPeer) {
            Logger.getInstance().log( "Entering method ChordUtils.sendJoin( ).", 5);
            
            ChordData chord = stateContext.getChord();

            chord.sendInfoToApplication("Sending a Join request.");

            P2ppMessage joinMsg = createJoinMessage(stateContext, admittingPeer);

            // Sending the Join request
            SendResult result = stateContext.getChord().getTransport().sendRequest(joinMsg, admittingPeer, true);
            // A failed send sets error code 18, moves to state 1 and triggers event 5. A
            // successful send moves to state 4.
            if (result.getResult() != 1) {
                    chord.setErrorCode(18);
                    chord.setState(1);
                    stateContext.getStateMachine().triggerEvent(5);
            }
            else {
                    chord.setState(4);
            }

            Logger.getInstance().log( "Exiting method ChordUtils.sendJoin( ).", 5);
            
            return result;
    }


    /**
     * Re-joins the overlay. Outside bootstrap mode the bootstrap is started towards the
     * predecessor; in bootstrap mode towards the remote peer responsible for the local
     * Peer-ID, if one is found.
     */
    public static void reJoin(StateContext stateContext) {
            Logger.getInstance().log("Entering method ChordUtils.reJoin( ).", 6);
            
            ChordRoutingTable fingerTable = stateContext.getChord().getFingerTable();
            Vector successorList = fingerTable.getSuccessorList();
            Vector predecessorList = fingerTable.getPredecessorList();
            Peer destination = null;

            // The lookup runs in both branches, but its result is used only in bootstrap mode.
            destination = fingerTable.findRemotePeerResponsibleFor(stateContext.getChord().getLocalPeer().getPeerID(), stateContext, 3);

            // Outside bootstrap mode the rejoin always goes through the predecessor, even when the
            // lookup found a peer.
            if (!stateContext.getConfig().getBooleanProperty("bootstrapMode"))
            {
            	startBootstrap(stateContext, stateContext.getChord().getPredecessor());
            }
            // Not switching into Rejoin if no peer was found.
            else if(destination != null){
                    // Starting the bootstrap
                    startBootstrap(stateContext, destination);
            }


            Logger.getInstance().log("Exiting method ChordUtils.reJoin( ).", 6);
    }


    /**
     * Closes the connection to the bootstrap peer unless it is still pending or
     * the routing table still needs the peer.
     */
    public static void removeBootstrapConnectionIfNeeded(StateContext aStateContext) {
            // The predecessor is treated as the bootstrap peer here.
            Peer bootstrapPeer = aStateContext.getChord().getPredecessor();
            if (bootstrapPeer == null) {
                    Logger.getInstance().log("ChordUtils.removeConnWithBootstrapPeerIfNecessary( ): WARNING: Bootstrap peer is NULL!", 2);
                    return;
            }

            if (bootstrapPeer.getPeerID() == null) {
                    Logger.getInstance().log("ChordUtils.removeConnWithBootstrapPeerIfNecessary( ): WARNING: Bootstrap peer's Peer-ID is NULL!", 2);
                    return;
            }

            // Any pending attach for the bootstrap peer keeps its connection open.
            int clientSock = aStateContext.getRoutingTable().getPendingAttachTable().indexOf(bootstrapPeer.getPeerID());
            if (clientSock >= 0) {
                    return;
            }

            ChordRoutingTable fingerTable = aStateContext.getChord().getFingerTable();
            // The connection is also kept while the peer is a routing table entry or a neighbour.
            if (fingerTable.hasEntryFor(bootstrapPeer) ||
                            fingerTable.isNeighbor(bootstrapPeer, aStateContext)) {
                    Logger.getInstance().log("ChordUtils.removeConnWithBootstrapPeerIfNecessary( ): The connection to the bootstrap peer will be kept.",6);

                    return;
            }

            Logger.getInstance().log("ChordUtils.removeConnWithBootstrapPeerIfNecessary( ): Closing the connection to the bootstrap peer.", 6);

            // Removing the connection
            if (!aStateContext.getHipSupport().closeConnection(bootstrapPeer.getPeerID())) {
                Logger.getInstance().log( "ChordUtils.removeConnWithBootstrapPeerIfNecessary( ): WARNING: Failed to remove the connection with the bootstrap peer.", 2);
            }
    }

    /**
     * Function used for checking whether a Peer has been listed in a Vector of Peers.
     *
     * @return boolean    Returns true if the given Vector contains the given Peer.
     *                    Otherwise returns false.
     */
    public static boolean containsPeer(Vector aPeerArr, Peer aPeer) {
            for (int i = 0; i < aPeerArr.size(); i++) {
                    Peer tmpPeer = (Peer) aPeerArr.elementAt(i);

                    // Do not evaluate using just the == operator, because then you compare references
                    // rather that the object's contents.
                    if (tmpPeer != null && (tmpPeer.compareTo(aPeer) == 0)) {
                            return true;
                    }
            }

            return false;
    }

    /**
     * Function for removing Peers from a Vector of Peers. Peers that still have a
     * routing table entry are kept.
     *
     * @return Vector    A new Vector holding the peers that were kept.
     */
    public static Vector removePeersFromTable(Vector sourcePeerArr, Vector peersToBeRemoved,
            StateContext stateContext) {
            Logger.getInstance().log( "Entering method ChordUtils.removePeerFromPeerArray( ).", 5);
            
            ChordRoutingTable fingerTable = stateContext.getChord().getFingerTable();

            Vector newPeerArr = new Vector();

            // Checking which peers should be removed from the table and which ones are still
            // needed.
            for (int i = 0; i < sourcePeerArr.size(); i++) {
                    Peer tmpPeer = (Peer) sourcePeerArr.elementAt(i);

                    // Checking if the peer in the current table entry in the peer array
                    // should be removed from the array
                    if (!ChordUtils.containsPeer(peersToBeRemoved, tmpPeer)) {
                            // The peer is not in the Vector, keeping it in the table
                            newPeerArr.addElement(tmpPeer);
                    }
                    else {
                            // The peer is in the list, but does it have an entry in the
                            // routing table
                            if (fingerTable.hasEntryFor(tmpPeer) == true ) {
                                    // There is a routing table entry for the peer, keeping it
                                    // in the table
                                    newPeerArr.addElement(tmpPeer);
                            }
                    }

            }

            // The logged removed count can be lower than the requested count, because peers still
            // in the routing table are kept.
            Logger.getInstance().debug("Exiting method ChordUtils.removePeerFromPeerArray( ): " + (sourcePeerArr.size()-newPeerArr.size()) + " peers were removed (" + peersToBeRemoved.size() + " were supposed to be removed).");

            return newPeerArr;
    }

    /**
     * Returns the Unhashed-ID included in the second peer-info, or "UNKNOWN" if the
     * message has fewer than two peer-infos.
     */
    public static String getUnhashedIdString(P2ppMessage msg) {
            // Reads the second Peer-Info, which in a Connect is the target rather than the sender.
            // The bytes are decoded with the platform default charset.
            if (msg.peerInfos.size() > 1) {
                    PeerInfo peer = (PeerInfo) msg.peerInfos.elementAt(1);
                    return new String( peer.getUnhashedID().getValue() );
            }
            else {
                    return "UNKNOWN";
            }
    }
    
    /** Empty message handler function. */
    public static void ignoreMessage(StateContext aStateContext, P2ppMessage aNotUsedMessage) {
    }

        /**
         * Removes an object locally if the local peer is responsible for the key,
         * otherwise sends a remove object request to the responsible peer.
         *
         * @return SendResult                    Returns a SendResult object, which contains
         *                                            the result of the transmission, or null
         *                                            if the removal was done locally.
         */
        public static SendResult sendRemoveObject(StateContext aStateContext, PeerID aResourceID, int aRecordType) {
            Logger logger = aStateContext.getLogger();
            ChordData chordData = aStateContext.getChord();
            
            // When the local peer is responsible, nothing is sent and null is returned, so callers
            // must allow for a null result.
            if (aStateContext.getChord().getFingerTable().isLocalNodeResponsibleFor(aResourceID, aStateContext))
            {
                // Local peer is responsible -> local handling
                logger.debug("ChordUtils.sendRemoveObject( ): Remove is done locally (local peer responsible for the key)");
                chordData.getResourceRecordTable().removeObject(aResourceID, chordData.getStateMachine(), aRecordType);
                return null;
            }
            
            // Not responsible
            logger.debug("ChordUtils.sendRemoveObject( ): RemoveObject request will be sent.");
            PeerInfo senderInfo = ChordUtils.createPeerInfo(chordData.getLocalPeer(), chordData.getConfigData());
            P2ppMessage removeObjectMsg = new P2ppMessage(0, true, 11);
            removeObjectMsg.peerInfos.addElement(senderInfo);
            // The resource object carries the record type narrowed to a short.
            ResourceObject resObj = new ResourceObject(0, false, (short)aRecordType, aResourceID.getBytes(), null, 20);
            removeObjectMsg.resourceObjects.addElement(resObj);

            // Sending a request to the remote peer responsible for the given PeerID.
            Peer destinationPeer = chordData.getFingerTable().findRemotePeerResponsibleFor(aResourceID, aStateContext, 11);
            if (destinationPeer == null)
            {
                logger.log("ChordUtils.sendRemoveObject(): WARNING: Could not find the remote peer responsible for the local node's ID.", 2);
                // When no responsible remote peer is found, a result of 2 with transaction ID -1
                // is returned instead of sending.
                return new SendResult(2,-1);
            }

            // The destination and a zero sequence are stored in the context before sending, as
            // done for Join and Connect.
            aStateContext.setPeer(destinationPeer);
            aStateContext.setSequence(0);
            return chordData.getTransport().sendRequest(removeObjectMsg, destinationPeer, true);
        }
}
