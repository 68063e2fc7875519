/*
 * Reacts to failed sends, transaction timeouts and wait-for-Ack timeouts of outgoing overlay
 * messages by dispatching on the message's request type. Each branch either completes the pending
 * transaction, by taking it out of the Chord's pending map and passing a failure code to its
 * listener or the resource store, or moves the state machine and raises an application event. Most
 * paths end in removeNonRespondingPeer, which drops the peer from the HIP support and the routing
 * data, may close its connections and reports the removal. For timeouts, a peer is removed only
 * once its connection's consecutive timeout count reaches the "maxAllowedTimeouts" setting. A
 * failed bootstrap outside state 14 publishes the local IP address to dynamic DNS and switches the
 * configuration to bootstrap mode.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.jiam.ErrorReporter;
import com.ericsson.jiam.transport.Connection;
import com.ericsson.p2psip.DnsException;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.ice.PendingAttach;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.util.DnsUtils;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * Holds no fields; every method is static and reaches the chord data, state machine,
 * configuration, routing table and logger through the StateContext it is given.
 */
public class ErrorHandler {

	/**
	 * Removes a non-responding peer and reports the removal.
	 * 
	 * @param remotePeer
	 *            The peer we want to remove e.g., due to a send error or a failed login procedure.
	 * @param extraInfo
	 *            A (optional) string that gives some additional information.
	 */
	public static void removeNonRespondingPeer(Peer remotePeer, String extraInfo, StateContext stateContext, boolean active) {
		String showMsg;
		ChordData chordData = stateContext.getChord();

		// The peer is taken out of the HIP support before routeToPeer is called with the active
		// flag. Callers pass true except the Attach send-error and Attach timeout paths, which
		// pass false.
		stateContext.getHipSupport().removePeer(remotePeer.getPeerID());

		chordData.routeToPeer(remotePeer.getPeerID(), stateContext, active);

		// When ICE is used, the peer's connection state is cleaned up as well.
		if (stateContext.getConfig().getBooleanProperty("useICE")) {
			// Connections to the peer are closed only when the "useICE" property is true;
			// otherwise they are left as they are.
			Connection.closeConnections(remotePeer.getPeerID());
		}

		showMsg = "A non-responding peer was removed. Reason: " + extraInfo;

		chordData.showMessage(showMsg);

		// The warning string is only built when the logger's level is at least 2.
		if (stateContext.getLogger().getLevel() >= 2) {
			stateContext.log(
					"ErrorHandler.removeNonRespondingPeer( ): WARNING: A non-responding peer was removed. "
							+ "Info: " + extraInfo
							+ ", peer-ID: " + remotePeer.getPeerID().toShortHexString(), 2);
		}

	}

	/**
	 * Gives "n/a" when the peer has no IP endpoint, so status messages can still be built; the
	 * peer itself must not be null.
	 */
	private static String describePeerAddress(Peer peer) {
		String remotePeerAddress = "n/a";
		if (peer.getIpEndpoint() != null) {
			remotePeerAddress = peer.getIpEndpoint().toStringWithoutTransport();
		}
		return remotePeerAddress;
	}

	/**
	 * Handles a failure to send the given message to the target peer.
	 * 
	 * @param message
	 * @param targetPeer
	 */
	public static void handleSendError(P2ppMessage message, Peer targetPeer, StateContext stateContext, Chord chord, boolean joinFailed) {

		// The switch picks the type-specific reaction. Afterwards the target is removed for every
		// type except 5 and 7, including types whose branch does nothing or breaks early.
		short rt = message.commonHeader.requestType();
		ChordData chordData = stateContext.getChord();

		switch (rt) {
		case 3:
			// With joinFailed set, the state machine goes to state 5 and event 18 is raised;
			// otherwise the message handler handles the failure.
			if (joinFailed) {
				String showMsg = "Error: Join failed due to send error.";
				chordData.showMessage(showMsg);
				stateContext.getStateMachine().setState(5);
				chordData.notifyEvent(18);
			} else {
				chord.getMessageHandler().handleSendError(message, targetPeer, stateContext);
			}

			break;
		case 11:
			handleRemoveSendError(message, chord, 496);
			break;
		case 9:
			// A true result means the first resource object had content type 4 and the resource
			// store was already told, so the message handler is skipped.
			if (handlePublishSendError(message, chord, stateContext)) {
				break;
			}
			chord.getMessageHandler().handleSendError(message, targetPeer, stateContext);
			break;
		case 2:
			String showMsg = "Bootstrap failed due to send error.";

			// Inform the user
			chordData.showMessage(showMsg);

			// In state 14 the failure goes to the state machine (state 5, event 22). In any other
			// state the local address is pushed to dynamic DNS instead.
			if (chordData.getState() == 14) {
				stateContext.getStateMachine().setState(5);

				// Send the failure event
				chordData.notifyEvent(22);

			} else {

				ErrorHandler.updateDnsOnBootstrapFailure(stateContext);
			}
			break;
		case 5:
		case 7: {
			chordData.showMessage("The sending of a periodic " + P2ppUtils.getMessageName(rt)
					+ " request failed," + " target: " + describePeerAddress(targetPeer));
			String lostPeer = "first successor";
			// Only the removal reason differs between the two periodic types: rt 5 gives "first
			// predecessor" and rt 7 gives "first successor". Both then enter state 13, and the
			// shared removal after the switch is skipped for them.
			if (rt == 5) {
				lostPeer = "first predecessor";
			}
			removeNonRespondingPeer(targetPeer, lostPeer, stateContext, true);
			stateContext.getStateMachine().enterState(13);
			break;
		}
		// Type 6 needs no reaction of its own here, but its target is still removed after the
		// switch.
		case 6:
			break;
		case 8:
			chordData.showMessage("Error: Query failed due to send error.");
			stateContext.getStateMachine().setState(5);
			chordData.notifyEvent(4);
			break;
		case 10:
			handleLookupSendError(message, stateContext, chord);
			break;
		case 14:
			handleTunnelError(message, chord, stateContext.getLogger(), false);
			break;
		case 17:
			chordData.getSearchState().handleSendError(message, stateContext, targetPeer);

			break;
		case 25:
			handleAttachSendError(message, stateContext, chord);
			break;
		case 24:
			// The finger is looked up by the target's peer ID. Null means no finger interval holds
			// the peer; that case is only logged, and the peer is still removed after the switch.
			Finger finger = chordData.getFingerTable().getFingerIntervals().findFinger(targetPeer.getPeerID());

			if (finger != null) {
				stateContext.log("ErrorHandler.handleSendError( ): Sending of a Ping request failed.",
						5);
				finger.getFingerSet().handlePingSendError(targetPeer, stateContext);
			} else {
				stateContext.log(
						"ErrorHandler.handleSendError( ): WARNING: Send of a Ping request failed, but the finger "
								+
								"interval to which it is related could not be determined.", 2);
			}
			break;
		case 15:
			handleConnectSendError(message, stateContext, chord);
			break;
		case 28:
			if (message.getCommonHeader().requestType() == 28) {
				if (!stateContext.getConfig().isSimulation()) {
				}
			}
			break;
		case 29:
			stateContext.getRoutingTable().handleSendError(message);
			break;
		case 32:
			handleResponseSendError(message, chord);
			break;
		default:
			chord.getMessageHandler().handleSendError(message, targetPeer, stateContext);
			break;
		}

		// The periodic checks have already removed the peer above
		if (rt != 5 && rt != 7) {
			removeNonRespondingPeer(targetPeer, "send error", stateContext, true);
		}
	}

	/**
	 * Shared by the type 32 send-error and timeout paths. The entry under the transaction ID is
	 * read as a PendingPing. Only when it exists is it taken out via removePendingLookup, and the
	 * ID string it gives back goes to the listener with result 1.
	 */
	private static void handleResponseSendError(P2ppMessage message, Chord chord) {
		Long transId = message.commonHeader.transactionId();
		long trundId = transId.longValue();
		PendingPing ping;
		ping = (PendingPing) chord.getPendingTransactions().get(trundId);
		String id = null;

		if (ping != null) {
			id = chord.removePendingLookup(new Long(message.commonHeader.transactionId()));
			ping.getListener().receivePingResult(id, 1);
		}
	}

	/**
	 * The caller picks the response code: 496 after a send error, 418 when a tunnel timeout
	 * arrives in state 7. Without a pending entry for the transaction ID, no listener is called.
	 */
	private static void handleRemoveSendError(P2ppMessage message, Chord chord, int responseCode) {
		Long transId = message.commonHeader.transactionId();
		long trundId = transId.longValue();
		PendingRemove pending;
		pending = (PendingRemove) chord.getPendingTransactions().get(trundId);
		String id = null;

		if (pending != null) {
			id = chord.removePendingLookup(new Long(message.commonHeader.transactionId()));
			pending.getListener().receiveRemoveResult(id, 1, responseCode);
		}
	}

	/**
	 * The timeout flag picks the code given to the listener: 418 for a timeout, 496 for a send
	 * error. A transaction ID with no pending entry is logged as an error.
	 */
	private static void handleTunnelError(P2ppMessage message, Chord chord, Logger logger, boolean timeout) {
		Long transId = message.commonHeader.transactionId();
		long trundId = transId.longValue();
		PendingTunnel pending;
		pending = (PendingTunnel) chord.getPendingTransactions().get(trundId);
		String id = null;
		if (pending != null) {
			id = chord.removePendingLookup(new Long(message.commonHeader.transactionId()));
			int responseCode = 496;
			if (timeout) {
				responseCode = 418;
			}
			pending.getListener().receiveTunnelResult(id, 1, null, responseCode);

		} else {
			logger.error(new StringBuilder("ErrorHandler.handleTunnelError( )").append(": Nothing found with ID ").append(trundId)
					.toString());
		}
	}

	/**
	 * The message must carry at least one resource object, because firstElement throws on an empty
	 * vector. The pending entry is removed before the content type is checked, so it is gone on
	 * both branches. For content type 4 the resource store gets result 2, even with a null id, and
	 * true is returned. Otherwise the listener gets (id, 1, 496), but only if an entry was found.
	 */
	private static boolean handlePublishSendError(P2ppMessage message, Chord chord, StateContext stateContext) {
		ResourceObject rosp = (ResourceObject) message.resourceObjects.firstElement();
		Long transId = message.commonHeader.transactionId();
		long trundId = transId.longValue();
		PendingPublish pending;
		pending = (PendingPublish) chord.getPendingTransactions().get(trundId);
		String id = null;
		if (pending != null) {
			id = chord.removePendingLookup(new Long(message.commonHeader.transactionId()));
		}
		if (rosp.getContentType() == 4) {
			stateContext.getResourceStore().reportPublishResult(id, 2);
			return true;
		} else if (id != null) {
			pending.getListener().receivePublishResult(id,
					1,
					496);
		}
		return false;
	}

	/**
	 * Handles a transaction timeout; for request types that are always served locally the remote
	 * peer may also be removed.
	 * 
	 * @param rt
	 * @param remotePeer
	 */
	public static void handleTransactionTimeout(int rt, Peer remotePeer, P2ppMessage message, StateContext stateContext, Chord chord) {
		// Types 15, 5 and 7 return from inside the switch, so the locally-served removal check at
		// the end never runs for them. Every other type, default included, reaches that check.
		ChordData chordData = stateContext.getChord();
		switch (rt) {
		case 25:
			handleAttachTimeout(stateContext, message, chord);
			break;
		case 15:
			handleConnectTimeout(stateContext, message);
			return;
		case 3:
			handleJoinFailure(stateContext, true);
			break;
		case 4:
			chord.getMessageHandler().handleTimeout(4, stateContext);

			// Event 1 is processed only when the timed-out transaction is the one recorded as the
			// last event. If that leaves the chord in state 1, the Chord is shut down.
			if (message.commonHeader.transactionId() == stateContext.getChord().getLastEvent().getTransactionId()) {
				stateContext.getStateMachine().processEvent(1);
			}

			if (stateContext.getChord().getState() == 1) {
				chord.shutdown();
			}
			break;
		case 11:
			handleTunnelTimeout(stateContext, chord, message);
			break;
		case 5:
			handlePredecessorTimeout(stateContext, remotePeer, rt);
			return;
		case 2:
			ErrorHandler.handleBootstrapTimeout(stateContext);
			break;
		case 32:
			handleResponseSendError(message, chord);
			break;
		case 24:
			handlePingTimeout(stateContext, remotePeer);
			break;
		case 10:
			handleLookupTimeout(message, stateContext, chord);

			break;
		case 17:
			chordData.getSearchState().handleTimeout(message, stateContext, remotePeer,
					message.getRequestTypeAsStr() + " " + message.getReqOrRespString() + " transaction timeout");
			break;
		case 9:
			// This follows handlePublishSendError but uses timeout codes: the resource store gets
			// result 1 instead of 2, and the listener gets 418 instead of 496. Non-type-4 content
			// also triggers the message handler's timeout 6.
			final ResourceObject rosp = (ResourceObject) message.resourceObjects.firstElement();
			final Long trId = message.commonHeader.transactionId();
			long trundId = trId.longValue();
			PendingPublish pending;
			pending = (PendingPublish) chord.getPendingTransactions().get(trundId);
			String id = null;
			if (pending != null) {
				id = chord.removePendingLookup(new Long(message.commonHeader.transactionId()));
			}
			if (rosp.getContentType() == 4) {
				stateContext.getResourceStore().reportPublishResult(id, 1);
			} else {
				if (id != null) {
					pending.getListener().receivePublishResult(id,
							1,
							418);
				}
				chord.getMessageHandler().handleTimeout(6, stateContext);
			}
			break;
		case 6:
		case 28:
			// No timeout handling needed
			break;
		case 8:
			// Inform the user
			String showMsg = "Error: Query failed due to transaction timeout.";
			stateContext.getLogger().log(
					"ErrorHandler.handleTransactionTimeout( ): " + showMsg, 1, "ErrHndlr");
			chordData.showMessage(showMsg);
			chordData.sendInfoToApplication(showMsg);

			// The state is set before event 5 is raised, so the application sees the event with
			// the chord already in state 3.
			stateContext.getStateMachine().setState(3);

			// Send the event to the application
			chordData.notifyEvent(5);
			break;

		case 7:
			handleSuccessorTimeout(stateContext, remotePeer, rt);
			return;
		case 14:
			handleTunnelError(message, chord, stateContext.getLogger(), true);
			break;
		case 21:
			chord.getMessageHandler().handleTimeout(11, stateContext);
			break;
		case 26:
			chord.getMessageHandler().handleTimeout(14, stateContext);
			break;
		case 29:
			stateContext.getRoutingTable().handleTimeout(message);
			break;
		default:
			stateContext.log("Chord.transactionTimedOut( ): WARNING: No transaction timeout handling implemented for locally generated "
							+ P2ppUtils.getMessageName(rt) + " transactions.", 2);
			chordData.showMessage(P2ppUtils.getMessageName(rt) + " failed: " + "request timed out.");
		}

		// Only request types that are always served locally get the removal check here.
		// handleWaitForAckTimeout runs the check itself for the other types, so each timeout is
		// checked at most once.
		if (P2ppUtils.isAlwaysLocallyServedRequestType(rt, stateContext.getConfig())) {
			removePeerOnTimeoutIfNecessary(stateContext, remotePeer, rt, message);
		}
	}

	/**
	 * In state 7 the timed-out transaction is completed as a PendingRemove with code 418; in other
	 * states the message handler gets timeout 5.
	 */
	private static void handleTunnelTimeout(StateContext stateContext, Chord chord, P2ppMessage message) {
		if (stateContext.getChord().getState() == 7) {
			handleRemoveSendError(message, chord, 418);
		} else {
			chord.getMessageHandler().handleTimeout(5, stateContext);
		}
	}

	/**
	 * The pending transaction is read before removePendingLookup runs, because removal takes it
	 * out of the map and the listener would be lost. For content type 4 the resource store gets
	 * result 2 with "send error", or error 31 is reported when no id was pending. Otherwise a
	 * LookupResult with code 8 goes to the transaction's listener, or through
	 * chordData.fireLookupResult when there is no transaction or listener.
	 */
	private static void handleLookupSendError(P2ppMessage message, StateContext stateContext, Chord chord) {
		ChordData chordData = stateContext.getChord();
		// Inform the user
		String showMsg;
		showMsg = "Error: LookupObject failed due to send error.";
		chordData.showMessage(showMsg);

		ResourceObject rosp = (ResourceObject) message.resourceObjects.firstElement();

		Long transId = message.commonHeader.transactionId();
		long trundId = transId.longValue();
		LookupTransaction lookup;
		lookup = (LookupTransaction) chord.getPendingTransactions().get(trundId);
		String id = chord.removePendingLookup(new Long(transId));

		if (rosp.getContentType() == 4) {
			if (id != null) {
				stateContext.getResourceStore().reportLookupResult(id, 2, "send error");
			} else {
				ErrorReporter.getInstance().report(31);
			}
		}

		else {
			LookupResult lookupRes = new LookupResult(null, 8, false, null, -1);
			lookupRes.setLookupID(id);
			if (lookup == null || lookup.getListener() == null) {
				chordData.fireLookupResult(lookupRes);
			} else {
				lookup.getListener().receiveLookupResult(lookupRes);
			}

		}
	}

	/**
	 * Timeout counterpart of handleLookupSendError, with the same read-before-remove order. The
	 * resource store gets result 1 with "timeout", and the LookupResult carries code 7 instead of
	 * 8.
	 */
	private static void handleLookupTimeout(P2ppMessage message, StateContext stateContext, Chord chord) {
		// Inform the user
		ChordData chordData = stateContext.getChord();
		String showMsg;
		showMsg = "A LookupObject request timed out.";
		chordData.showMessage(showMsg);

		ResourceObject rosp = (ResourceObject) message.resourceObjects.firstElement();

		long tId = message.commonHeader.transactionId();
		LookupTransaction lookup;
		lookup = (LookupTransaction) chord.getPendingTransactions().get(tId);
		String id = chord.removePendingLookup(new Long(tId));

		if (rosp.getContentType() == 4) {
			if (id != null) {
				stateContext.getResourceStore().reportLookupResult(id, 1, "timeout");
			} else {
				ErrorReporter.getInstance().report(31);
			}
		}

		else {
			LookupResult lookupRes = new LookupResult(null, 7, false, null, -1);
			lookupRes.setLookupID(id);

			if (lookup == null || lookup.getListener() == null) {
				chordData.fireLookupResult(lookupRes);
			} else {
				lookup.getListener().receiveLookupResult(lookupRes);
			}

		}
	}

	/**
	 * Handles a failure to send an Attach request.
	 * 
	 * @param message
	 */
	public static void handleAttachSendError(P2ppMessage message, StateContext stateContext, Chord chord) {
		// The target is the second PeerInfo (index 1); with fewer than two, nothing happens. The
		// removal passes active=false, and the message handler is told only while the chord is in
		// state 15.
		String showMsg;
		ChordData chordData = stateContext.getChord();
		Peer targetPeer = null;

		if (message.peerInfos.size() > 1) {
			targetPeer = ((PeerInfo) message.peerInfos.elementAt(1)).getPeerObject();
			showMsg = "The sending of an Attach request failed, target: " + describePeerAddress(targetPeer);
			chordData.showMessage(showMsg);

			removeNonRespondingPeer(targetPeer, "Attach send error", stateContext, false);

			if (stateContext.getChord().getState() == 15) {

				chord.getMessageHandler().handleSendError(message, targetPeer, stateContext);
			}
		}
	}

	/**
	 * Unlike the Attach case, the removal passes active=true. On an unreliable transport, any
	 * pending attach keyed by the target's peer ID is also discarded, so it does not outlive the
	 * removed peer.
	 */
	private static void handleConnectSendError(P2ppMessage message, StateContext stateContext, Chord chord) {
		String showMsg;
		ChordData chordData = stateContext.getChord();
		Peer targetPeer = null;
		if (message.peerInfos.size() > 1) {
			targetPeer = ((PeerInfo) message.peerInfos.elementAt(1)).getPeerObject();
			showMsg = "Failed to send a Connect request, target: " + describePeerAddress(targetPeer);
			chordData.showMessage(showMsg);

			removeNonRespondingPeer(targetPeer, "Connect send error", stateContext, true);

			if (stateContext.getConfig().isUnreliableTransport()) {
				stateContext.getRoutingTable().getPendingAttaches().remove(targetPeer.getPeerID());
			}

			if (stateContext.getChord().getState() == 15) {

				chord.getMessageHandler().handleSendError(message, targetPeer, stateContext);
			}
		}
	}

	/**
	 * Same clean-up as a Connect send error, but the message handler is not involved. The caller
	 * returns right after this, so no timeout-count check follows.
	 */
	private static void handleConnectTimeout(StateContext stateContext, P2ppMessage message) {
		Peer targetPeer;
		String showMsg;
		ChordData chordData = stateContext.getChord();
		if (message.peerInfos.size() > 1) {
			targetPeer = ((PeerInfo) message.peerInfos.elementAt(1)).getPeerObject();
			showMsg = "A " + message.getRequestTypeAsStr() + " request " + "timed out, target: "
					+ describePeerAddress(targetPeer);
			chordData.showMessage(showMsg);
			removeNonRespondingPeer(targetPeer, "Connect timeout", stateContext, true);

			if (stateContext.getConfig().isUnreliableTransport()) {
				stateContext.getRoutingTable().getPendingAttaches().remove(targetPeer.getPeerID());
			}
		}
	}

	/**
	 * In state 15 the routing table handles the timeout by itself. In any other state, the pending
	 * attach for the target is dropped, the target is removed with active=false, and the message
	 * handler gets timeout 15. When fewer than two PeerInfos exist, only the message handler is
	 * told.
	 */
	private static void handleAttachTimeout(StateContext stateContext, P2ppMessage message, Chord chord) {
		Peer targetPeer = null;
		String showMsg;
		ChordData chordData = stateContext.getChord();
		if (message.peerInfos.size() > 1) {
			targetPeer = ((PeerInfo) message.peerInfos.elementAt(1)).getPeerObject();
			showMsg = "ErrorHandler.handleAttachTimeout( ): An " + message.getRequestTypeAsStr() + " request "
					+ "timed out, target: " + describePeerAddress(targetPeer);
			chordData.showMessage(showMsg);
		}

		if (stateContext.getChord().getState() == 15) {
			stateContext.getRoutingTable().handleAttachTimeout(stateContext, message);
		} else {

			if (targetPeer != null) {

				boolean active = false;
				PendingAttach pendingAttach = stateContext.getRoutingTable().getPendingAttaches()
						.remove(targetPeer.getPeerID());
				int attempts = -1;
				if (pendingAttach != null) {
					attempts = pendingAttach.getFailures();
				} else {
					int state = stateContext.getChord().getState();
				}
				removeNonRespondingPeer(targetPeer, "Attach timeout", stateContext, active);
			}
			chord.getMessageHandler().handleTimeout(15, stateContext);
		}
	}

	private static boolean isRetryableType(int type) {
		switch (type) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 12:
		case 13:
		case 15:
		case 16:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Notifies the finger to which the remote peer was assigned about the Ping timeout.
	 * 
	 * @param remotePeer
	 */
	private static void handlePingTimeout(StateContext stateContext, Peer remotePeer) {
		// Works like the type 24 send-error branch, but calls the finger set's timeout handler. A
		// peer outside every finger interval is only logged.
		Finger finger = stateContext.getChord().getFingerTable().getFingerIntervals().findFinger(remotePeer.getPeerID());

		if (finger != null) {
			stateContext.log("ErrorHandler.handlePingTimeout( ): A Ping request timed out.",
					5);
			finger.getFingerSet().handlePingTimeout(remotePeer, stateContext);

		} else {
			stateContext.log(
					"ErrorHandler.handlePingTimeout( ): WARNING: A Ping request timed out, but the finger "
							+ "interval to which it is related could not be determined.", 2);

		}
	}

	/**
	 * Only called with joinFailed=true. In state 5, usesIceOrTurn runs before the state machine
	 * moves to state 0. In any other state, event 2 is raised and the state becomes 1.
	 */
	private static void handleJoinFailure(StateContext stateContext, boolean joinFailed) {
		ChordData chordData = stateContext.getChord();

		if (joinFailed) {
			if (chordData.getState() == 5) {
				ChordStateWaitForJoinResponse.usesIceOrTurn(stateContext);
				stateContext.getStateMachine().setState(0);
			} else {

				// Send the info to the user
				chordData.notifyEvent(2);
				stateContext.getStateMachine().setState(1);

			}
		}
	}

	/**
	 * @param targetPeer
	 * @return the number of consecutive timeouts of the connection to the peer, or -1 if unknown
	 */
	private static int getConsecutiveTimeouts(Peer targetPeer, StateContext stateContext) {
		// The count comes from the peer's connection in the user store. Callers compare it with
		// "maxAllowedTimeouts"; with a limit of 3, a connection at 3 triggers removal, while the
		// -1 returned for a null peer or a missing connection stays below any positive limit.
		Logger logger = stateContext.getLogger();
		ChordData chordData = stateContext.getChord();
		if (targetPeer == null) {
			logger.warning("ErrorHandler.getTimeouts( ): The peer provided as an argument is NULL!");
			return -1;
		}

		P2ppIPConnection conn = chordData.getUserStore().getConnection(targetPeer);
		if (conn != null) {
			int curTimeouts = conn.getTimeoutCount();
			logger.info(new StringBuilder("ErrorHandler.getTimeouts( ): The peer has now had ")
					.append(curTimeouts)
					.append(" consecutive timeouts.").toString());
			return curTimeouts;
		} else {
			logger.debug("ErrorHandler.getTimeouts( ): Could not find the connection to the peer");
			return -1;
		}

	}

	private static void handleSuccessorTimeout(StateContext stateContext, Peer remotePeer, int rt) {
		ChordData chordData = stateContext.getChord();

		// The successor entry matching the remote peer's ID provides the count. If the remote peer
		// is not among the successors, the lookup yields null and the count is -1.
		Peer firstSuc = chordData.getFingerTable().getSuccessors().getPeer(remotePeer.getPeerID());

		int allowedTimeouts = stateContext.getConfig().getIntProperty("maxAllowedTimeouts");

		int curTimeouts = getConsecutiveTimeouts(firstSuc, stateContext);
		String showMsg = "A periodic " + P2ppUtils.getMessageName(rt)
				+ " request timed out, target: "
				+ describePeerAddress(remotePeer)
				+ ", timeouts: " + curTimeouts
				+ ".";

		chordData.showMessage(showMsg);

		// With a single successor left, the method returns before any removal and before entering
		// state 28.
		if (chordData.getFingerTable().getSuccessors().size() == 1) {
			// Only one successor is left
			return;
		}

		// Example: with a limit of 3 and a count of 3, the successor is removed and state 14 is
		// entered, then state 28. With a count of 2, only state 28 is entered.
		if (curTimeouts >= allowedTimeouts) {
			removeNonRespondingPeer(remotePeer, "first successor - too many timeouts", stateContext, true);

			stateContext.getStateMachine().enterState(14);
		}

		stateContext.getStateMachine().enterState(28);
		return;

	}

	private static void handlePredecessorTimeout(StateContext stateContext, Peer remotePeer, int rt) {
		ChordData chordData = stateContext.getChord();
		// Unlike the successor path, there is no single-peer guard, and state 29 is entered
		// whatever the count is.
		Peer pre = chordData.getFingerTable().getPredecessors().getPeer(remotePeer.getPeerID());
		int allowedTimeouts = stateContext.getConfig().getIntProperty("maxAllowedTimeouts");
		int curTimeouts = getConsecutiveTimeouts(pre, stateContext);
		stateContext.log("ErrorHandler.handleTransactionTimeout( ): This predecessor has now had " + curTimeouts
				+ " consecutive " +
				"timeouts.", 4);
		String showMsg = "A periodic " + P2ppUtils.getMessageName(rt)
				+ " request timed out, target: "
				+ describePeerAddress(remotePeer)
				+ ", timeouts: " + curTimeouts
				+ ".";
		chordData.showMessage(showMsg);

		if (curTimeouts >= allowedTimeouts) {
			removeNonRespondingPeer(remotePeer, "first predecessor - too many timeouts", stateContext, true);
		}

		stateContext.getStateMachine().enterState(29);

	}

	/**
	 * In state 14 the timeout sets state 3 and raises event 23. In any other state the dynamic DNS
	 * update is tried.
	 */
	private static void handleBootstrapTimeout(StateContext stateContext) {
		ChordData chordData = stateContext.getChord();
		String showMsg = "Bootstrap request timed out (nobody answered).";
		chordData.showMessage(showMsg);
		chordData.sendInfoToApplication(showMsg);

		// Send an event to the application
		if (chordData.getState() == 14) {
			stateContext.getStateMachine().setState(3);
			chordData.notifyEvent(23);
		} else {
			ErrorHandler.updateDnsOnBootstrapFailure(stateContext);
		}
	}

	private static void updateDnsOnBootstrapFailure(StateContext stateContext) {
		// Insert the local IP-address into dynamic DNS and report the problem
		String myIpAddress = stateContext.getChord().getLocalPeer().getIpEndpoint().getIpAddress();
		String info;

		stateContext.getLogger().info("ErrorHandler.updateDnsOnBootstrapFailure( ): Inserting the local peer's IP address into dynamic DNS.");
		info = "Inserting the local peer's IP into dynamic DNS";

		stateContext.getChord().sendInfoToApplication(info);

		try {
			// bootstrapMode is set and the DNS poll timer cancelled only after updateDns returns
			// normally. On a DnsException both are left unchanged, and the error is only reported
			// to the application and the log.
			DnsUtils.updateDns(myIpAddress, stateContext.getConfig().getProperty("p2pOverlay"));
			// Set the client to the state: bootstrap mode
			stateContext.getConfig().setProperty("bootstrapMode", true);

			stateContext.getChord().cancelDnsPollTimer();

			info = "Dynamic DNS was  updated";
			stateContext.getChord().sendInfoToApplication(info);

		} catch (DnsException exc) {

			info = "Caught an exception while updating DNS: " + exc.toString();
			stateContext.getChord().sendInfoToApplication(info);
			stateContext.getLogger().error("ErrorHandler.updateDnsOnBootstrapFailure( ): an exception was caught: " + exc.toString());
			exc.printStackTrace();
		}
	}

	/**
	 * @param rt
	 * @param waitingForAck
	 * @param remotePeer
	 * @param message
	 */
	public static void handleWaitForAckTimeout(int rt, boolean waitingForAck, Peer remotePeer, P2ppMessage message, StateContext stateContext, Chord chord) {
		// Responses and response Acks only get the removal check. Types 7 and 5 go to the periodic
		// handlers, which do their own count-based removal, and type 17 goes to the search state
		// before the check. Every other type runs the transaction-timeout handling, then the check
		// only for types not served locally; the locally served ones were already checked inside
		// handleTransactionTimeout.
		stateContext.getLogger().traceEnter("ErrorHandler.handleWaitForAckTimeout( )");
		ChordData chordData = stateContext.getChord();
		if (message.isResponse() || message.isResponseAck()) {
			handleWaitForResponseAckTimeout(rt, remotePeer, stateContext, message);
		} else if (rt == 7) {
			handleSuccessorTimeout(stateContext, remotePeer, rt);
		} else if (rt == 5) {
			handlePredecessorTimeout(stateContext, remotePeer, rt);
		} else if (rt == 17) {
			chordData.getSearchState().handleTimeout(message, stateContext, remotePeer,
					message.getRequestTypeAsStr() + " " + message.getReqOrRespString() + " wait for Ack timeout");
			removePeerOnTimeoutIfNecessary(stateContext, remotePeer, rt, message);
		} else {
			// First we want to handle the specific timeout request type
			handleTransactionTimeout(rt, remotePeer, message, stateContext, chord);
			if (!P2ppUtils.isAlwaysLocallyServedRequestType(rt, stateContext.getConfig())) { // if a peer should have died, it would then already have been removed
				removePeerOnTimeoutIfNecessary(stateContext, remotePeer, rt, message);
			}
		}
	}

	private static void removePeerOnTimeoutIfNecessary(StateContext stateContext, Peer remotePeer, int rt, P2ppMessage message) {
		// A null peer or a null peer ID throws IllegalArgumentException. The message names the
		// request type and whether it was a request or response.
		if (remotePeer == null) {
			throw new IllegalArgumentException(new StringBuilder("ErrorHandler.removePeerOnTimeoutIfNecessary( )").append(": remotePeer is null, message: ")
					.append(P2ppUtils.getMessageName(message.getCommonHeader().requestType()))
					.append(" ").append(message.getReqOrRespString()).toString());
		}
		if (remotePeer.getPeerID() == null) {
			throw new IllegalArgumentException(new StringBuilder("ErrorHandler.removePeerOnTimeoutIfNecessary( )")
					.append(": remotePeer.getPeerID() is null, message: ")
					.append(P2ppUtils.getMessageName(message.getCommonHeader().requestType()))
					.append(" ").append(message.getReqOrRespString()).toString());
		}

		if (message.getCommonHeader().requestType() == 28) {
			if (!stateContext.getConfig().isSimulation()) {
			}
		}

		ChordData chordData = stateContext.getChord();
		Logger logger = stateContext.getLogger();
		Peer localPeer = chordData.getFingerTable().getLocalPeer();
		int allowedTimeouts = stateContext.getConfig().getIntProperty("maxAllowedTimeouts");
		int curTimeouts = getConsecutiveTimeouts(remotePeer, stateContext);
		// The peer is kept when a local peer is known, exactly one successor remains, and the
		// remote peer compares equal to the local peer.
		if (localPeer != null && chordData.getFingerTable().getSuccessors().size() == 1 && remotePeer.compareTo(localPeer) == 0) {
			logger.info("ErrorHandler.removePeerOnTimeoutIfNecessary( ): Not removing the peer since it is the only successor.");
			return;
		}
		// Example: with "maxAllowedTimeouts" at 3 and a connection at 3 timeouts, the peer is
		// removed with a reason such as "Timeout of " plus the message name and request/response
		// text. At 2 timeouts, or when no connection is found (-1), nothing happens.
		if (curTimeouts >= allowedTimeouts) {
			String requestType = (new StringBuilder(String.valueOf(P2ppUtils.getMessageName(rt)))).append(" ")
					.append(message.getReqOrRespString()).toString();
			logger.debug(new StringBuilder("ErrorHandler.removePeerOnTimeoutIfNecessary( )").append(": ").append(curTimeouts)
					.append("th timeout for a connection. Removing the ").append("peer. Message: ").append(requestType)
					.toString());
			removeNonRespondingPeer(remotePeer, (new StringBuilder("Timeout of ")).append(requestType).toString(), stateContext, true);
		}
	}

	private static void handleWaitForResponseAckTimeout(int rt, Peer remotePeer, StateContext stateContext, P2ppMessage message) {
		stateContext.getLogger().traceEnter("ErrorHandler.handleWaitForResponseAckTimeout( )");
		// The trace calls frame the removal check, so it shows up in the trace as part of the Ack
		// timeout.
		removePeerOnTimeoutIfNecessary(stateContext, remotePeer, rt, message);
		stateContext.getLogger().traceExit("ErrorHandler.handleWaitForResponseAckTimeout( )");
	}

	/**
	 * @param remotePeer
	 */
	public static void handleResponseSendErrorPeer(StateContext stateContext, Peer remotePeer) {
		// A failed response send removes the peer at once, without checking its timeout count.
		removeNonRespondingPeer(remotePeer, "response send error", stateContext, true);
	}
}
