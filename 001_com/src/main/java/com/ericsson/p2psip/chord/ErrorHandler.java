/*
 * Reacts to failed sends and expired timers for Chord requests. handleSendError and
 * handleTransactionTimeout switch on the numeric message type and call per-type helpers. These
 * helpers log the event, settle or fail entries in the Chord's pending-lookup table (keyed by
 * transaction ID) and move the state machine. Peers are dropped through removeNonRespondingPeer,
 * which removes the connection, reroutes requests for the peer's ID and, when configured, closes
 * ICE connections. Timeouts instead go through removePeerOnTimeoutIfNecessary, which bumps the
 * connection's consecutive-timeout counter and removes the peer only once that count reaches
 * maxAllowedTimeouts.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.jiam.Reporter;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.p2psip.P2pSipException;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.ice.PendingEntry;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.message.ResourceObject;
import com.ericsson.p2psip.util.DnsUtils;
import com.ericsson.p2psip.util.MessageInfo;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * The ErrorHandler class contains the error handling functionality for send errors and timeouts in Chord.
 */
public class ErrorHandler {

    /**
     * Common teardown for a peer judged dead, used by every send-error path and by timeouts once
     * the count limit is reached. The steps run in a fixed order: connection removal, then
     * routeRequest on the peer's ID with rerouteCurrentRequests passed through unchanged, then ICE
     * cleanup, then logging. The info text is used only in the two log messages, never for any
     * decision.
     */
    public static void removeNonRespondingPeer(Peer remotePeer, String info, ChordContext chordCtx, boolean rerouteCurrentRequests) {
        ChordData chordData = chordCtx.getChord();

        // Remove from list of connections
        chordCtx.getConnections().removeConnection(remotePeer.getPeerId());

        // Route all current requests for this peer to someone else
        chordData.routeRequest(remotePeer.getPeerId(), chordCtx, rerouteCurrentRequests);

        // useICE is read from the configuration on every call, so ICE connections to the peer are
        // closed only if the flag is set at the moment of removal.
        if (chordCtx.getConfig().getBoolean("useICE")) {
            SipIPConnection.closeIceConnections(remotePeer.getPeerId());
        }

        chordData.logMessage("A non-responding peer was removed. Reason: " + info);
        // The detailed warning, which includes the hex peer ID, is built only at log level 2 or
        // higher, so the concatenation is skipped when that level is disabled.
        if (chordCtx.getLog().getLevel() >= 2) {
            chordCtx.logMessage("ErrorHandler.removeNonRespondingPeer( ): " + "WARNING: A non-responding peer was removed. Info: " + info
                + ", peer-ID: " + remotePeer.getPeerId().getHexId(), 2);
        }

    }

    /**
     * Gets the peer name to be used for messages. If the endpoint of the peer is null "n/a" is used.
     * 
     * 
     * @param remotePeer
     *            the remote peer
     * 
     * @return the 'peer name' to use
     */
    private static String getRemotePeerName(Peer remotePeer) {
        // Used only to build log text, so a peer without an endpoint yields the placeholder
        // instead of a NullPointerException on getHostName.
        String peerName = "n/a";
        if (remotePeer.getEndpoint() != null) {
            peerName = remotePeer.getEndpoint().getHostName();
        }
        return peerName;
    }

    /**
     * Handles the error that a send failed
     * 
     * @param msg
     *            The message to send
     * @param remotePeer
     *            The peer receiving the message
     * @param chordCtx
     *            The Chord context
     * @param chord
     *            The Chord
     * @param joining
     *            in join state
     */
    public static void handleSendError(P2ppMessage msg, Peer remotePeer, ChordContext chordCtx, Chord chord, boolean joining) {
        // The type read here selects the case below and also decides, after the switch, whether
        // the generic removal of remotePeer still has to run.
        short messageType = msg.header.getMessageType();
        ChordData chordData = chordCtx.getChord();
        switch (messageType) {

            // Type 2 is reported as a bootstrap send failure. In state 14 the machine moves to
            // state 5 and status 22 is sent. In any other state, updateDnsOnBootstrapFailure
            // publishes the local address and, if that succeeds, turns bootstrapMode on.
            case 2:
                chordData.logMessage("Bootstrap failed due to send error.");

                if (chordData.getState() == 14) {
                    chordCtx.getStateMachine().setNextState(5);
                    chordData.sendStatus(22);
                } else {
                    // Insert the local peer's IP address into dynamic DNS
                    ErrorHandler.updateDnsOnBootstrapFailure(chordCtx);
                }
                break;

            case 3:
                // joining chooses between failing the whole join (next state 5, status 18) and
                // letting the message handler treat this as an ordinary send error.
                if (joining) {
                    chordData.logMessage("Error: Join failed due to send error.");
                    chordCtx.getStateMachine().setNextState(5);
                    chordData.sendStatus(18);
                } else {
                    chord.getMessageHandler().receiveSendError(msg, remotePeer, chordCtx);
                }
                break;

            // The periodic types 5 and 7 remove their target inside this case, with rerouting on,
            // and then schedule state 13. That is why the removal after the switch skips exactly
            // these two types.
            case 5:
            case 7: {
                chordData.logMessage("The sending of a periodic " + P2ppUtils.getMessageName(messageType) + " request failed,"
                    + " target: " + getRemotePeerName(remotePeer));
                String peerType = "first successor";

                // 5 relabels the reason as first predecessor, while 7 keeps first successor. The
                // label only ends up in the removal log text.
                if (messageType == 5) {
                    peerType = "first predecessor";

                }

                ErrorHandler.removeNonRespondingPeer(remotePeer, peerType, chordCtx, true);
                chordCtx.getStateMachine().scheduleState(13);

                break;
            }

            // Type 6 has no specific handling, so only the common removal after the switch runs.
            case 6:
                break;

            // A query send failure moves the machine to state 5 and sends status 4. The matching
            // timeout path uses state 3 and status 5 instead.
            case 8:
                chordData.logMessage("Error: Query failed due to send error.");
                chordCtx.getStateMachine().setNextState(5);
                chordData.sendStatus(4);
                break;

            case 9:
                // When handleFirstRouteSendError returns true (content type 4), the break skips
                // the message handler. Otherwise control falls into default, so the message
                // handler also receives the error.
                if (ErrorHandler.handleFirstRouteSendError(msg, chord, chordCtx)) {
                    break;
                }
                // falls through
            default:
                chord.getMessageHandler().receiveSendError(msg, remotePeer, chordCtx);
                break;

            case 10:
                ErrorHandler.handleLookupObjectSendError(msg, chordCtx, chord);
                break;

            // Type 11 fails the pending descriptor lookup with error code 496. The timeout path
            // can reach the same helper with 418 instead.
            case 11:
                ErrorHandler.handleRecordSendError(msg, chord, 496);
                break;

            case 14:
                // alternate is false here, so a tunnel send error reports 496. The timeout path
                // passes true and reports 418.
                ErrorHandler.handleTunnelError(msg, chord, chordCtx.getLog(), false);
                break;

            case 15:
                ErrorHandler.handleConnectSendError(msg, chordCtx, chord);
                break;

            case 17:
                // The timeout queue owns type 17 requests, and it is also given the peer that
                // failed.
                chordData.getTimeoutQueue().handleSendError(msg, chordCtx, remotePeer);
                break;

            case 24: {
                // Ping bookkeeping lives in the finger that holds this peer ID. If no finger holds
                // it, only a level-2 warning is written and the peer list is not touched.
                Finger finger = chordData.getRoutingTables().getFingerTable().findFinger(remotePeer.getPeerId());
                if (finger != null) {
                    String message = "ErrorHandler.handleSendError( ): Sending of a Ping request failed.";
                    chordCtx.logMessage(message, 5);
                    finger.getPeerList().pingRequestSendError(remotePeer, chordCtx);
                } else {
                    String info = "ErrorHandler.handleSendError( ): WARNING: Send of a Ping request failed, but the"
                        + " finger interval to which it is related could not be determined.";
                    chordCtx.logMessage(info, 2);
                }
                break;
            }

            case 25:
                ErrorHandler.handleAttachSendError(msg, chordCtx, chord);
                break;

            case 28:
                // Configuration reset for type 28. removePeerOnTimeoutIfNecessary makes the same
                // reset on the timeout side.
                if (msg.getHeader().getMessageType() == 28) {
                    chordCtx.getConfig().reset();
                }
                break;

            case 29:
                // The attach handler handles type 29 itself, using only the message.
                chordCtx.getAttachHandler().handleSendError(msg);
                break;

            case 32:
                // Store send errors share their helper with store timeouts, so the service sees
                // the same failure code 1 in both cases.
                ErrorHandler.handleStoreSendError(msg, chord);
                break;

        }
        // the periodic successor and predecessor requests have already removed the peer
        if ((messageType != 7) && (messageType != 5)) {
            removeNonRespondingPeer(remotePeer, "send error", chordCtx, true);
        }

    }

    /**
     * Handle store send error
     * 
     * @param msg
     *            the p2pp message
     * @param chord
     *            the chord
     */
    private static void handleStoreSendError(P2ppMessage msg, Chord chord) {

        // The pending entry is keyed by the transaction ID of the failed request. Nothing happens
        // when no entry is registered under that ID.
        long origTransactionId = msg.header.getTransactionId();
        ServiceEndpoint service = (ServiceEndpoint) chord.getPendingLookups().get(origTransactionId);

        Object originator = null;
        if (service != null) {
            // removePendingLookup returns the resource ID the lookup was made for. That ID is what
            // the service is told failed, with code 1.
            String resourceId = chord.removePendingLookup(new Long(msg.header.getTransactionId()));
            service.getService().notifyFailed(resourceId, 1);
        }
    }

    /**
     * Handle fetch send error
     * 
     * @param msg
     *            the p2pp message
     * @param chord
     *            the chord
     * @param errorCode
     *            the error code to report
     */
    private static void handleRecordSendError(P2ppMessage msg, Chord chord, int errorCode) {

        // Follows the same pattern as the store helper, but the caller picks the error code. Send
        // errors pass 496, and the successor-lookup timeout path in state 7 passes 418.
        long origTransactionId = msg.header.getTransactionId();
        DescriptorEndpoint descriptor = (DescriptorEndpoint) chord.getPendingLookups().get(origTransactionId);

        if (descriptor != null) {
            String resourceId = chord.removePendingLookup(new Long(msg.header.getTransactionId()));
            descriptor.getDescriptor().reportFailure(resourceId, 1, errorCode);
        }
    }

    /**
     * Handle tunnel errors
     * 
     * @param msg
     *            the p2pp message
     * @param chord
     *            the chord
     * @param log
     *            the log
     * @param alternate
     *            is an alternate target
     */
    private static void handleTunnelError(P2ppMessage msg, Chord chord, Log log, boolean alternate) {

        long origTransactionId = msg.header.getTransactionId();
        ResolverEndpoint resolver = (ResolverEndpoint) chord.getPendingLookups().get(origTransactionId);

        // An unknown transaction ID is logged as an error rather than silently ignored, unlike the
        // store and descriptor helpers.
        if (resolver != null) {
            String resourceId = chord.removePendingLookup(new Long(msg.header.getTransactionId()));
            // Example: a send error arrives with alternate false and reports 496, while a timeout
            // arrives with true and reports 418. The third argument to reportFailure is always
            // null here.
            int errorCode = 496;
            if (alternate) {
                errorCode = 418;
            }
            resolver.getResolver().reportFailure(resourceId, 1, null, errorCode);
        } else {
            log.error("ErrorHandler.handleTunnelError( ): Nothing found with ID " + origTransactionId);
        }
    }

    /**
     * Handle first route send error
     * 
     * @param msg
     *            the p2pp message
     * @param chord
     *            the chord
     * @param chordCtx
     *            the Chord context
     */
    private static boolean handleFirstRouteSendError(P2ppMessage msg, Chord chord, ChordContext chordCtx) {

        // The first resource object of the request decides the outcome. An empty resources Vector
        // makes firstElement throw NoSuchElementException.
        ResourceObject resObj = (ResourceObject) msg.resources.firstElement();
        long origTransactionId = msg.header.getTransactionId();
        CodecEndpoint codec = (CodecEndpoint) chord.getPendingLookups().get(origTransactionId);

        // resourceId stays null when no codec entry was pending, and that null is then passed to
        // the result handler in the content-type 4 branch.
        String resourceId = null;
        if (codec != null) {
            resourceId = chord.removePendingLookup(new Long(msg.header.getTransactionId()));
        }
        // For content type 4, the result handler gets code 2 and true is returned so the caller
        // stops. Any other content type reports 496 to the codec only when an entry was pending,
        // then returns false so the caller falls through to the message handler.
        if (resObj.getContentType() == 4) {
            chordCtx.getResultHandler().notifyResult(resourceId, 2);
            return true;
        } else {
            if (resourceId != null) {
                codec.getCodec().reportFailure(resourceId, 1, 496);
            }

        }
        return false;
    }

    /**
     * Handles the error that no response was received for a request
     * 
     * 
     * @param msgType
     * @param remotePeer
     * @param msg
     * @param chordCtx
     * @param chord
     */
    public static void handleTransactionTimeout(int msgType, Peer remotePeer, P2ppMessage msg, ChordContext chordCtx, Chord chord) {
        ChordData chordData = chordCtx.getChord();
        // Cases 5, 7 and 15 return early because their helpers already count or remove the peer
        // themselves. Every other case reaches the removal check after the switch.
        switch (msgType) {
            case 2:
                handleBootstrapTimeout(chordCtx);
                break;

            case 3:
                // Passing true makes handleNodeStartState act. In state 5 it checks ICE/TURN use
                // and moves to state 0; in any other state it sends status 2 and moves to state 1.
                ErrorHandler.handleNodeStartState(chordCtx, true);
                break;

            case 4:
                // The message handler is told first. The pending state becomes 1 only when this
                // request is the node's current transaction, and timers restart only if the state
                // is already 1.
                chord.getMessageHandler().receiveTimeout2(4, chordCtx);

                if (msg.header.getTransactionId() == chordData.getNodeStatus().getCurrentTransactionId()) {
                    chordCtx.getStateMachine().setPendingState(1);
                }
                if (chordData.getState() == 1) {
                    chord.restartTimers();
                }
                break;

            case 5:
                handlePeriodicPredecessorTimeout(chordCtx, remotePeer, msgType);
                return;

            case 6:
            // Types 6 and 28 need nothing specific here, but they still reach the removal check
            // below.
            case 28:
                break;

            case 7:
                handlePeriodicSuccessorTimeout(chordCtx, remotePeer, msgType);
                return;

            case 8: {
                // A query timeout is logged with the ErrHndlr context, shown as text, then moves
                // the machine to state 3 and sends status 5.
                String info = "Error: Query failed due to transaction timeout.";
                chordCtx.getLog().logWithContext("ErrorHandler.handleTransactionTimeout( ): " + info, 1, "ErrHndlr");
                chordData.logMessage(info);
                chordData.sendText(info);
                chordCtx.getStateMachine().setNextState(3);
                chordData.sendStatus(5);
                break;
            }

            case 9: {
                // Mirrors handleFirstRouteSendError with timeout codes: 1 to the result handler,
                // or 418 to the codec. For content types other than 4, the message handler also
                // gets receiveTimeout2 with 6. There is no fall-through here.
                ResourceObject resObj = (ResourceObject) msg.resources.firstElement();
                long origTransactionId = msg.header.getTransactionId();
                CodecEndpoint codec = (CodecEndpoint) chord.getPendingLookups().get(origTransactionId);

                String resourceId = null;
                if (codec != null) {
                    resourceId = chord.removePendingLookup(new Long(msg.header.getTransactionId()));
                }
                if (resObj.getContentType() == 4) {
                    chordCtx.getResultHandler().notifyResult(resourceId, 1);
                } else {
                    if (resourceId != null) {
                        codec.getCodec().reportFailure(resourceId, 1, 418);
                    }

                    chord.getMessageHandler().receiveTimeout2(6, chordCtx);
                }
                break;
            }

            case 10:
                ErrorHandler.handleLookupObjectTimeout(msg, chordCtx, chord);
                break;

            case 11:
                // Type 11 timeouts go through this helper. It fails the descriptor lookup with 418
                // in state 7 and otherwise notifies the message handler with 5.
                ErrorHandler.handleSuccessorLookupSendError(chordCtx, chord, msg);
                break;

            case 14:
                // Setting alternate to true reports 418 for a timed-out tunnel request.
                ErrorHandler.handleTunnelError(msg, chord, chordCtx.getLog(), true);
                break;

            case 15:
                handleConnectTimeout(chordCtx, msg);
                return;

            case 17: {
                // The text describes the failure as a transaction timeout. The ACK path builds the
                // same kind of text ending in wait for Ack timeout.
                String requestInfo = msg.getMethodName() + " " + msg.getType() + " transaction timeout";
                chordData.getTimeoutQueue().handleTimeout(msg, chordCtx, remotePeer, requestInfo);
                break;
            }

            case 21:
                // Types 21 and 26 only notify the message handler, with codes 11 and 14
                // respectively.
                chord.getMessageHandler().receiveTimeout2(11, chordCtx);
                break;

            case 24:
                ErrorHandler.handlePingTimeout(chordCtx, remotePeer);
                break;

            case 25:
                ErrorHandler.handleAttachTimeout(chordCtx, msg, chord);
                break;

            case 26:
                chord.getMessageHandler().receiveTimeout2(14, chordCtx);
                break;

            case 29:
                chordCtx.getAttachHandler().handleTimeout(msg);
                break;

            case 32:
                ErrorHandler.handleStoreSendError(msg, chord);
                break;

            default:
                // Unhandled types are logged as a level-2 warning and as a user-visible failure.
                // They still reach the removal check if allowed.
                chordCtx.logMessage("Chord.transactionTimedOut( ): " + "WARNING: No transaction timeout handling implemented for"
                    + " locally generated " + P2ppUtils.getMessageName(msgType) + " transactions.", 2);
                chordData.logMessage(P2ppUtils.getMessageName(msgType) + " failed: " + "request timed out.");
                break;
        }

        // The check runs here only for types that isAllowedInState accepts.
        // handleWaitForAckTimeout runs it afterwards for the rejected types, so on that path it
        // runs at most once per timeout.
        if (P2ppUtils.isAllowedInState(msgType, chordCtx.getConfig())) {
            removePeerOnTimeoutIfNecessary(chordCtx, remotePeer, msgType, msg);
        }

    }

    /**
     * Handle successor lookup send error
     * 
     * @param chordCtx
     *            the Chord context
     * @param chord
     *            the chord
     * @param msg
     *            the message
     */
    private static void handleSuccessorLookupSendError(ChordContext chordCtx, Chord chord, P2ppMessage msg) {
        // State 7 turns the timeout into a descriptor failure with code 418. Any other state just
        // notifies the message handler with code 5.
        if (chordCtx.getChord().getState() == 7) {
            handleRecordSendError(msg, chord, 418);
        } else {
            chord.getMessageHandler().receiveTimeout2(5, chordCtx);
        }
    }

    /**
     * Handle lookup object send error
     * 
     * @param msg
     *            the message
     * @param chordCtx
     *            the chord context
     * @param chord
     *            the chord
     */
    private static void handleLookupObjectSendError(P2ppMessage msg, ChordContext chordCtx, Chord chord) {
        // Unlike the store helper, the pending entry is removed unconditionally, and resourceId is
        // null when nothing was pending.
        ChordData chordData = chordCtx.getChord();

        chordData.logMessage("Error: LookupObject failed due to send error.");

        ResourceObject resObj = (ResourceObject) msg.resources.firstElement();
        long origTransactionId = msg.header.getTransactionId();
        HandlerEndpoint handler = (HandlerEndpoint) chord.getPendingLookups().get(origTransactionId);
        String resourceId = chord.removePendingLookup(new Long(origTransactionId));

        // For content type 4, the result handler gets code 2 with the text send error. A missing
        // resourceId is instead reported to the Reporter as 31, since there is nothing to notify.
        if (resObj.getContentType() == 4) {
            if (resourceId != null) {
                chordCtx.getResultHandler().notifyResult(resourceId, 2, "send error");
            } else {
                Reporter.getInstance().report(31);
            }
        } else {
            // Other content types get a MessageInfo built with 8 and tagged with the resource ID,
            // which may be null. It goes to the registered handler when one exists, otherwise to
            // ChordData.sendMessage.
            MessageInfo msgInfo = new MessageInfo(null, 8, false, null, -1);
            msgInfo.setTag(resourceId);
            if (handler != null && handler.getHandler() != null) {
                handler.getHandler().deliver(msgInfo);
            } else {
                chordData.sendMessage(msgInfo);
            }
        }
    }

    /**
     * Handle lookup object timeout
     * 
     * @param msg
     *            the message
     * @param chordCtx
     *            the chord context
     * @param chord
     *            the chord
     */
    private static void handleLookupObjectTimeout(P2ppMessage msg, ChordContext chordCtx, Chord chord) {
        ChordData chordData = chordCtx.getChord();
        // Same flow as the send-error variant, but it uses code 1 with the text timeout for
        // results and 7 when building the MessageInfo.
        chordData.logMessage("A LookupObject request " + "timed out.");

        ResourceObject resObj = (ResourceObject) msg.resources.firstElement();
        long origTransactionId = msg.header.getTransactionId();
        HandlerEndpoint handler = (HandlerEndpoint) chord.getPendingLookups().get(origTransactionId);
        String resourceId = chord.removePendingLookup(new Long(origTransactionId));

        if (resObj.getContentType() == 4) {
            if (resourceId != null) {
                chordCtx.getResultHandler().notifyResult(resourceId, 1, "timeout");
            } else {
                Reporter.getInstance().report(31);
            }
        } else {
            MessageInfo msgInfo = new MessageInfo(null, 7, false, null, -1);
            msgInfo.setTag(resourceId);
            if (handler != null && handler.getHandler() != null) {
                handler.getHandler().deliver(msgInfo);
            } else {
                chordData.sendMessage(msgInfo);
            }
        }
    }

    /**
     * Handle attach send error
     * 
     * @param msg
     *            the message
     * @param chordCtx
     *            the Chord context
     * @param chord
     *            the chord
     */
    public static void handleAttachSendError(P2ppMessage msg, ChordContext chordCtx, Chord chord) {
        ChordData chordData = chordCtx.getChord();

        // The failed target is taken from the second attribute, not from remotePeer. With fewer
        // than two attributes, nothing happens here and only the caller's removal of remotePeer
        // applies.
        if (msg.attributes.size() > 1) {
            Peer peerInfo = ((PeerInfo) msg.attributes.elementAt(1)).toPeerRecord();

            chordData.logMessage("The sending of an Attach request failed, target: " + getRemotePeerName(peerInfo));

            // Rerouting is off for this removal, while connect failures below reroute. The message
            // handler is notified only in state 15.
            ErrorHandler.removeNonRespondingPeer(peerInfo, "Attach send error", chordCtx, false);

            // notify the message handler
            if (chordData.getState() == 15) {
                chord.getMessageHandler().receiveSendError(msg, peerInfo, chordCtx);
            }
        }
    }

    /**
     * Handles an error when sending a Connect request
     * 
     * @param msg
     *            The message that failed
     * @param chordCtx
     *            The chord context
     * @param chord
     *            The chord
     */
    private static void handleConnectSendError(P2ppMessage msg, ChordContext chordCtx, Chord chord) {
        ChordData chordData = chordCtx.getChord();

        // Like the attach helper, but the peer from the second attribute is removed with rerouting
        // on.
        if (msg.attributes.size() > 1) {
            Peer peerInfo = ((PeerInfo) msg.attributes.elementAt(1)).toPeerRecord();

            chordData.logMessage("Failed to send a Connect request, target: " + getRemotePeerName(peerInfo));

            // Remove the contacted peer
            ErrorHandler.removeNonRespondingPeer(peerInfo, "Connect send error", chordCtx, true);

            if (chordCtx.getConfig().isIceEnabled()) {
                chordCtx.getAttachHandler().getPendingEntries().findPendingEntry(peerInfo.getPeerId());
            }

            // notify the message handler
            if (chordData.getState() == 15) {
                chord.getMessageHandler().receiveSendError(msg, peerInfo, chordCtx);
            }

        }
    }

    /**
     * Handles an timeout for a Connect request
     * 
     * @param chordCtx
     *            The chord context
     * @param msg
     *            The message that timed out
     */
    private static void handleConnectTimeout(ChordContext chordCtx, P2ppMessage msg) {
        ChordData chordData = chordCtx.getChord();

        // A connect timeout removes the named peer with rerouting on but never notifies the
        // message handler. The caller returns right after, so no timeout counting happens.
        if (msg.attributes.size() > 1) {
            // get the peer info

            Peer peerInfo = ((PeerInfo) msg.attributes.elementAt(1)).toPeerRecord();

            chordData.logMessage("A " + msg.getMethodName() + " request " + "timed out, target: " + getRemotePeerName(peerInfo));

            // Remove the contacted peer
            ErrorHandler.removeNonRespondingPeer(peerInfo, "Connect timeout", chordCtx, true);

            if (chordCtx.getConfig().isIceEnabled()) {
                chordCtx.getAttachHandler().getPendingEntries().findPendingEntry(peerInfo.getPeerId());
            }
        }
    }

    /**
     * Handles timeout of an Attach message.
     * 
     * @param chordCtx
     *            The chord context
     * @param msg
     *            The timed out message
     * @param chord
     *            The chord with the message handler
     */
    private static void handleAttachTimeout(ChordContext chordCtx, P2ppMessage msg, Chord chord) {
        ChordData chordData = chordCtx.getChord();

        Peer peerInfo = null;
        if (msg.attributes.size() > 1) {
            peerInfo = ((PeerInfo) msg.attributes.elementAt(1)).toPeerRecord();

            chordData.logMessage("ErrorHandler.handleAttachTimeout( ): An " + msg.getMethodName() + " request " + "timed out, target: "
                + getRemotePeerName(peerInfo));
        }

        // In state 15 the attach handler owns the timeout entirely. Otherwise the named peer, if
        // any, is removed without rerouting, and the message handler always gets code 15, even
        // without peer info.
        if (chordData.getState() == 15) {
            chordCtx.getAttachHandler().handleAttachTimeout(chordCtx, msg);
        } else {
            if (peerInfo != null) {
                boolean sendResponse = false;
                PendingEntry pending = chordCtx.getAttachHandler().getPendingEntries().findPendingEntry(peerInfo.getPeerId());
                int sequenceNumber = -1;

                if (pending != null) {
                    sequenceNumber = pending.getSequence();
                } else {
                    chordData.getState();
                }

                // Remove the connected peer
                ErrorHandler.removeNonRespondingPeer(peerInfo, "Attach timeout", chordCtx, sendResponse);
            }
            chord.getMessageHandler().receiveTimeout2(15, chordCtx);

        }
    }

    /**
     * Returns true for the message types whose timeout is recoverable
     * 
     * 
     * @param typeOfMessage
     *            the message type
     */
    private static boolean isTimeoutRecoverable(int typeOfMessage) {
        // Types 2 to 6, 12, 13, 15 and 16 give true; every other type gives false, so the initial
        // value is always overwritten.
        boolean result = true;
        switch (typeOfMessage) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 12:
            case 13:
            case 15:
            case 16:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Handles the timeout for a Ping request
     * 
     * @param chordCtx
     *            The Chord context
     * @param remotePeer
     *            The target peer
     */
    private static void handlePingTimeout(ChordContext chordCtx, Peer remotePeer) {
        // Mirrors the ping send-error case: the finger holding the peer ID handles it, else only a
        // level-2 warning is written.
        Finger finger = chordCtx.getChord().getRoutingTables().getFingerTable().findFinger(remotePeer.getPeerId());
        if (finger != null) {
            String message = "ErrorHandler.handlePingTimeout( ): A Ping request timed out.";
            chordCtx.logMessage(message, 5);
            finger.getPeerList().pingRequestTimedOut(remotePeer, chordCtx);
        } else {
            String info = "ErrorHandler.handlePingTimeout( ): WARNING: A Ping request timed out, but the"
                + " finger interval to which it is related could not be determined.";
            chordCtx.logMessage(info, 2);
        }
    }

    /**
     * Handles the node start state
     * 
     * @param chordCtx
     *            The chord context
     * @param reachableFirstTime
     *            whether the start state is to be handled
     */
    private static void handleNodeStartState(ChordContext chordCtx, boolean reachableFirstTime) {
        ChordData chordData = chordCtx.getChord();

        // With false nothing happens. Only the type 3 timeout calls this, and always with true.
        if (reachableFirstTime) {

            if (chordData.getState() == 5) {
                ChordStateWaitForJoinResponse.usesIceOrTurn(chordCtx);
                chordCtx.getStateMachine().setNextState(0);
            } else {
                chordData.sendStatus(2);
                chordCtx.getStateMachine().setNextState(1);
            }
        }
    }

    /**
     * Gets the timeout count for the specified peer. If no connection can be found then a negative value is given (-1) as output
     * 
     * @param peer
     *            the peer
     * @param chordCtx
     *            the chord context
     * @return the number of consecutive timeouts
     */
    private static int getTimeoutCount(Peer peer, ChordContext chordCtx) {
        Log log = chordCtx.getLog();
        ChordData chordData = chordCtx.getChord();
        P2ppIPConnection connection = null;
        // -1 is returned for a null peer or a missing connection. With a maxAllowedTimeouts of 0
        // or more, that value never triggers removal.
        int timeouts = -1;

        // get the connection to the remote peer
        if (peer != null) {
            connection = chordData.getPersistence().getConnection(peer);

            if (connection != null) {
                // Counting is a side effect: each call increments the connection's counter and
                // returns what incrementCounter yields, which is logged as the consecutive count.
                // Callers must therefore call this once per timeout.
                timeouts = connection.incrementCounter();
                log.info("ErrorHandler.getTimeouts( ): The peer has now had " + timeouts + " consecutive timeouts.");
            } else {
                log.debug("ErrorHandler.getTimeouts( ): Could not find the connection to the peer");
            }
        } else {
            log.warning("ErrorHandler.getTimeouts( ): The peer provided as an argument is NULL!");
        }

        return timeouts;
    }

    private static void handlePeriodicSuccessorTimeout(ChordContext chordCtx, Peer remotePeer, int msgType) {
        ChordData chordData = chordCtx.getChord();

        // The peer is looked up by ID in the successor list. If it is not there, the count is -1
        // and no removal can follow.
        Peer successor = chordData.getRoutingTables().getSuccessors().getById(remotePeer.getPeerId());
        int allowedTimeouts = chordCtx.getConfig().getInt("maxAllowedTimeouts");
        // The counter is bumped before the single-successor check, so a lone successor keeps
        // accumulating timeouts without ever being removed here.
        int timeouts = getTimeoutCount(successor, chordCtx);

        chordData.logMessage("A periodic " + P2ppUtils.getMessageName(msgType) + " request timed out, target: "
            + getRemotePeerName(remotePeer) + ", timeouts: " + timeouts + ".");

        // do nothing if only one peer
        if (chordData.getRoutingTables().getSuccessors().size() == 1) {
            return;
        }

        if (timeouts >= allowedTimeouts) {
            removeNonRespondingPeer(remotePeer, "first successor - too many timeouts", chordCtx, true);
            chordCtx.getStateMachine().scheduleState(14);
        }

        // State 28 is scheduled after every timeout except when the successor list holds a single
        // entry.
        chordCtx.getStateMachine().scheduleState(28);
    }

    private static void handlePeriodicPredecessorTimeout(ChordContext chordCtx, Peer remotePeer, int msgType) {
        ChordData chordData = chordCtx.getChord();

        // Unlike the successor variant, there is no single-peer guard. A predecessor absent from
        // the list gives a count of -1.
        Peer predecessor = chordData.getRoutingTables().getPredecessors().getById(remotePeer.getPeerId());
        int allowedTimeouts = chordCtx.getConfig().getInt("maxAllowedTimeouts");
        int timeouts = getTimeoutCount(predecessor, chordCtx);

        String message = "ErrorHandler.handleTransactionTimeout( ): This predecessor has now had " + timeouts + " consecutive "
            + "timeouts.";
        chordCtx.logMessage(message, 4);
        chordData.logMessage("A periodic " + P2ppUtils.getMessageName(msgType) + " request timed out, target: "
            + getRemotePeerName(remotePeer) + ", timeouts: " + timeouts + ".");

        if (timeouts >= allowedTimeouts) {
            removeNonRespondingPeer(remotePeer, "first predecessor - too many timeouts", chordCtx, true);
        }

        // State 29 is scheduled after every predecessor timeout, whether or not the peer was
        // removed.
        chordCtx.getStateMachine().scheduleState(29);
    }

    /**
     * Handle a failure in the bootstrap transaction
     * 
     * @param chordCtx
     *            the chord context
     */
    private static void handleBootstrapTimeout(ChordContext chordCtx) {
        ChordData chordData = chordCtx.getChord();

        String info = "Bootstrap request timed out (nobody answered).";
        chordData.logMessage(info);
        chordData.sendText(info);

        // A timeout in state 14 moves to state 3 with status 23, whereas a send error moves to
        // state 5 with status 22. Both paths fall back to the DNS update in other states.
        if (chordData.getState() == 14) {
            chordCtx.getStateMachine().setNextState(3);
            chordData.sendStatus(23);
        } else {
            updateDnsOnBootstrapFailure(chordCtx);
        }
    }

    /**
     * Insert the local peer's IP address into dynamic DNS
     * 
     * @param chordCtx
     *            the Chord context
     */
    private static void updateDnsOnBootstrapFailure(ChordContext chordCtx) {
        // The local endpoint address is published under the p2pOverlay name. bootstrapMode and the
        // poll-timer cancel happen only after a successful update; on P2pSipException both are
        // left as they were and the error is shown, logged and printed.
        String myIp = chordCtx.getChord().getNodeId().getEndpoint().getAddress();
        chordCtx.getLog().info("ErrorHandler.updateDnsOnBootstrapFailure( ): " + "Inserting the local peer's IP address into dynamic DNS.");
        chordCtx.getChord().sendText("Inserting the local peer's IP into dynamic DNS");
        try {
            DnsUtils.updateDns(myIp, chordCtx.getConfig().getString("p2pOverlay"));
            chordCtx.getConfig().setBoolean("bootstrapMode", true);
            chordCtx.getChord().cancelDnsPollTimer();
            chordCtx.getChord().sendText("Dynamic DNS was  updated");
        } catch (P2pSipException e) {
            chordCtx.getChord().sendText("Caught an exception while updating DNS: " + e.toString());
            chordCtx.getLog().error("ErrorHandler.updateDnsOnBootstrapFailure( ): " + "an exception was caught: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Handles the timeout that the ACK on the Response did not arrive
     * 
     * @param msgType
     * @param responseSent
     * @param remotePeer
     * @param msg
     * @param chordCtx
     * @param chord
     */
    public static void handleWaitForAckTimeout(int msgType, boolean responseSent, Peer remotePeer, P2ppMessage msg, ChordContext chordCtx,
        Chord chord) {

        // Requests, meaning messages that are neither responses nor response ACKs, reuse the
        // timeout handlers. Responses and response ACKs only go through the counter check.
        chordCtx.getLog().logMethodEntry("ErrorHandler.handleWaitForAckTimeout( )");
        ChordData chordData = chordCtx.getChord();

        if (!msg.isResponse() && !msg.isResponseAck()) {
            // The periodic types count timeouts themselves, so the extra removal check is not run
            // for them.
            if (msgType == 7) {
                handlePeriodicSuccessorTimeout(chordCtx, remotePeer, msgType);
            } else if (msgType == 5) {
                handlePeriodicPredecessorTimeout(chordCtx, remotePeer, msgType);
            } else if (msgType == 17) {
                // Type 17 goes to the timeout queue and then always to the counter check, because
                // handleTransactionTimeout is bypassed.
                String requestInfo = msg.getMethodName() + " " + msg.getType() + " wait for Ack timeout";
                chordData.getTimeoutQueue().handleTimeout(msg, chordCtx, remotePeer, requestInfo);
                removePeerOnTimeoutIfNecessary(chordCtx, remotePeer, msgType, msg);
            } else {
                handleTransactionTimeout(msgType, remotePeer, msg, chordCtx, chord);
                // This complements the check inside handleTransactionTimeout, which covers the
                // allowed types. That keeps it to one check per timeout.
                if (!P2ppUtils.isAllowedInState(msgType, chordCtx.getConfig())) {
                    removePeerOnTimeoutIfNecessary(chordCtx, remotePeer, msgType, msg);
                }
            }
        } else {
            ErrorHandler.handleWaitForResponseAckTimeout(msgType, remotePeer, chordCtx, msg);
        }
    }

    /**
     * Before remove we check if maximum timeouts has been exceeded
     * 
     * @param chordCtx
     * @param remotePeer
     * @param msgType
     * @param msg
     */
    private static void removePeerOnTimeoutIfNecessary(ChordContext chordCtx, Peer remotePeer, int msgType, P2ppMessage msg) {

        // remotePeer and its peer ID are preconditions. Breaking either throws
        // IllegalArgumentException naming the message type.
        if (remotePeer == null) {
            throw new IllegalArgumentException("ErrorHandler.removePeerOnTimeoutIfNecessary( ):" + " remotePeer is null, message: "
                + P2ppUtils.getMessageName(msg.getHeader().getMessageType()) + " " + msg.getType());
        }
        if (remotePeer.getPeerId() == null) {
            throw new IllegalArgumentException("ErrorHandler.removePeerOnTimeoutIfNecessary( ):" + " remotePeer.getPeerID() is null,"
                + " message: " + P2ppUtils.getMessageName(msg.getHeader().getMessageType()) + " " + msg.getType());
        }

        // The type is read from the message header rather than from msgType.
        if (msg.getHeader().getMessageType() == 28) {
            chordCtx.getConfig().reset();
        }

        ChordData chordData = chordCtx.getChord();
        Log log = chordCtx.getLog();

        // Only the first successor is compared. The count is taken before the guard below, so even
        // the protected lone successor's counter grows.
        Peer successor = chordData.getRoutingTables().getSuccessor();
        int allowedTimeouts = chordCtx.getConfig().getInt("maxAllowedTimeouts");
        int timeouts = getTimeoutCount(remotePeer, chordCtx);

        // Do not remove the peer if it is the only successor
        if ((successor != null) && (chordData.getRoutingTables().getSuccessors().size() == 1) && (remotePeer.compareTo(successor) == 0)) {
            log.info("ErrorHandler.removePeerOnTimeoutIfNecessary( ):" + " Not removing the peer since it is the only successor.");
            return;
        }

        // Example: with maxAllowedTimeouts 3, counts of 1 and 2 leave the peer, and the third
        // timeout removes it with rerouting on.
        if (timeouts >= allowedTimeouts) {
            String message = P2ppUtils.getMessageName(msgType) + " " + msg.getType();
            log.debug("ErrorHandler.removePeerOnTimeoutIfNecessary( ): " + timeouts + "th timeout for a connection. Removing the "
                + "peer. Message: " + message);
            removeNonRespondingPeer(remotePeer, ("Timeout of " + message), chordCtx, true);
        }
    }

    /**
     * Handles the timeout for Response Ack
     * 
     * @param msgType
     * @param remotePeer
     * @param chordCtx
     * @param msg
     */
    private static void handleWaitForResponseAckTimeout(int msgType, Peer remotePeer, ChordContext chordCtx, P2ppMessage msg) {
        chordCtx.getLog().logMethodEntry("ErrorHandler.handleWaitForResponseAckTimeout( )");
        // Only the timeout counter applies to responses and response ACKs. No per-type handling or
        // state changes happen.
        removePeerOnTimeoutIfNecessary(chordCtx, remotePeer, msgType, msg);
        chordCtx.getLog().logMethodExit("ErrorHandler.handleWaitForResponseAckTimeout( )");
    }

    /**
     * Removes the remote peer after a response send error
     * 
     * @param chordCtx
     * @param remotePeer
     */
    public static void handleResponseSendError(ChordContext chordCtx, Peer remotePeer) {
        // Rerouting is on, so requests queued for the peer are moved elsewhere.
        removeNonRespondingPeer(remotePeer, "response send error", chordCtx, true);
    }

}
