package com.ericsson.p2psip.chord;

import com.ericsson.jiam.SrvDscStats;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2PException;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.ice.PendingPeer;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.util.DnsUtils;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * The ErrorHandler class contains methods responsible for handling network
 * errors that occur, such as send errors
 * and transaction timeouts related to sending of network messages.
 */
public class ErrorHandler {

    /**
	 * Removes the peer that is provided as an argument from the connection
	 * manager and from the Chord data (routing tables).
	 * If ICE is used, the SIP IP connection to the peer is closed as well.
	 *
	 * @param nonRespondingPeer The non-responding peer that should be removed.
	 * @param reason The reason why the peer is deleted. Only for logging purposes
	 *                 and shown in the status text displayed.
	 * @param context The ChordStateContext instance. Among other things, log-related information is extracted
	 *                 from this object in addition to various usual things.
	 * @param peerFailed whether peer has failed, this gives information to other peers
	 */
    public static void removeNonRespondingPeer(Peer nonRespondingPeer,
            String reason,
            ChordStateContext context,
            boolean peerFailed) {
        // The connection is removed before the routing data, so the ChordData removal sees the
        // peer already disconnected.
        ChordData chordData = context.getChordData();
        ConnectionManager connMan = context.getConnectionManager();
        connMan.removeConnection(nonRespondingPeer.getPeerID());
        chordData.removePeer(nonRespondingPeer.getPeerID() , context , peerFailed);
        
        // With ICE in use, the peer's SIP IP connection is closed as well.
        if (context.getConfigData().getBooleanProperty("useICE")) {
            SipIPConnection.close(nonRespondingPeer.getPeerID());
        }
        String msg = "A non-responding peer was removed. Reason: "
                + reason;
        chordData.showText(msg);
        if (context.getLogger().checkLevel()
                >= 2) {
            msg = "ErrorHandler.removeNonRespondingPeer( ): WARNING: "
                    + "A non-responding peer was removed. " + "Info: "
                    + reason + ", peer-ID: "
                    + nonRespondingPeer.getPeerID().toShortHexString();
            context.log(msg, 2);
        }
    }

    /**
     * Returns the IP endpoint of the given peer as a string.
     * If the peer has no IP endpoint, this method
     * will return the string "n/a".
     * @param remotePeer The peer whose IP endpoint is retrieved
     * @return The target IP (String)
     */
    private static String getTargetIPAsStr(Peer remotePeer) {
        // "n/a" is returned when the peer has no IP endpoint, so callers can put the result into
        // status text without a null check.
        String targetIPStr = "n/a";
        if (remotePeer.getIpEndpoint() != null) {
            targetIPStr = remotePeer.getIpEndpoint().toStringWithoutTransport();
        }
        return targetIPStr;
    }

    /**
     * Handles errors that occur when a locally generated request message
     * cannot be sent to the intended target (e.g. target is down).
     *
     * @param message The message that could not be sent
     * @param destination The destination to which the message could not
     *                       be sent
     * @param context The ChordStateContext instance
     * @param chord The Chord instance
     * @param locallyGenerated True if the send error concerns a locally generated transaction
     */
    public static void handleSendError(P2ppMessage message,
                                       Peer destination,
                                       ChordStateContext context,
                                       Chord chord ,
                                       boolean locallyGenerated) {
       int reqType = message.commonHeader.requestType();
       ChordData chordData = context.getChordData();
       
       switch (reqType) {
            case P2ppConstants.BOOTSTRAP:
                String failedBootstrapMsg
                      = "Bootstrap failed due to send error.";
                chordData.showText(failedBootstrapMsg);
                if (chordData.getState() == 14) {
                	   context.getMeasurementData().setJoinResult(5);
                    chordData.informApplication(22);
                }  else {
                    updateDnsOnBootstrapFailure(context);
                }
                break;
            case P2ppConstants.JOIN:
                if (locallyGenerated) {
                    String msg
                    = "Error: Join failed due to send error.";
                    chordData.showText(msg);
                    context.getMeasurementData().setJoinResult(5);
                    chordData.informApplication(18);
                } else {
                    chord.getStateMachine().applySendError(message,
                                                          destination,
                                                          context);
                    }
                break;
            case P2ppConstants.QUERY:
                String failedQueryMsg
                    = "Error: Query failed due to send error.";
                chordData.showText(failedQueryMsg);
                context.getMeasurementData().setJoinResult(5);
                chordData.informApplication(4);
                break;
            case P2ppConstants.LOOKUP_OBJECT:
            	handleLookupObjectSendError(message, context, chord);
            	break;
        	case P2ppConstants.PING:
        		 {
        	            Finger finger
        	               = chordData.getRoutingTable().getFingerTable()
        	                          .getFingerWhoseSetContains(destination.getPeerID());
        	            if (finger != null) {
        	                String traceMsg = "ErrorHandler.handleSendError( ):"
        	                                   + " Sending of a Ping request failed.";
        	                context.log(traceMsg , 5);
        	                finger.getFingerSet()
        	                      .pingRequestSendError(destination, context);
        	            } else {
        	                String msg
        	                    = "ErrorHandler.handleSendError( ):"
        	                    + " WARNING: Send of a Ping request failed, but the"
        	                    + " finger interval to which it is related could not"
        	                    + " be determined.";
        	                context.log(msg, 2); 
        	            }
        	        }
        		break;
            case P2ppConstants.PUBLISH:
            	// if reDiR source, need to receive ack at reDiR application
            	if (handlePublishSendError(message, chord, context)) {
                	break;
                } // else put in default statement
            // Case 9 falls through to the default branch on purpose: a Publish that is not a ReDiR
            // publish gets the same state-machine send-error handling as any unlisted request
            // type.
            default:
                chord.getStateMachine().applySendError(message,
                                                       destination,
                                                       context);
                break;
            // The cases placed after default are still matched by value; their position in the
            // switch only matters for fall-through, and none of them fall through.
            case P2ppConstants.REMOVE_OBJECT:
            	handleRemoveObjectError(message, chord, 496);
            	break;
            case P2ppConstants.ATTACH:
                handleAttachSendError(message, context, chord);
                break;
            case P2ppConstants.CONNECT:
            	handleConnectSendError(message, context, chord);
            	break;
            case P2ppConstants.APP_ATTACH:
                context.getIceCore().handleAppAttachSendError(message);
                break;
            case P2ppConstants.PROBE: 
            	// This repeats the test of the case label, so it is always true here, and the
            	// result of isSimulation() is discarded. Nothing in this case changes any state.
            	if (message.getCommonHeader().requestType() == P2ppConstants.PROBE) {
    				context.getConfigData().isSimulation();
    			}
            	break;  
            case P2ppConstants.LOOKUP_PEER: 
            	break; 
            case P2ppConstants.MULTIHOP_PING:
            	handleMultihopPingError(message, chord);
            	break;
            case P2ppConstants.TUNNEL: // Multihop tunnel
                handleTunnelError(message, chord, context.getLogger(), false);
                break;
            case P2ppConstants.CRAWLER:
            	chordData.getCrawlerHandler().receiveSendError(message, context, destination);
            	break;
            case P2ppConstants.KEEP_ALIVE:
            case P2ppConstants.EXCHANGE_TABLE:
            	// Periodic requests towards the first predecessor (5) or the first successor (7)
            	{
            		String msg = "The sending of a periodic "
            				+ P2ppUtils.getMessageName(reqType) + " request failed,"
            				+ " target: " + getTargetIPAsStr(destination);
            		chordData.showText(msg);
            		String typeOfNeighbor = "first successor";
            		if (reqType == P2ppConstants.KEEP_ALIVE) {
            			typeOfNeighbor = "first predecessor";
            		}
            		removeNonRespondingPeer(destination, typeOfNeighbor, context, true);
            		context.getMeasurementData().incrementCounter(13);
            	}
            	break;	
        }
        // Every request type except the periodic ones (5 and 7) ends with the destination removed
        // here, even after the case above has already handled it. Types 5 and 7 already removed
        // the peer inside their case with the neighbour name as the reason, so removing again
        // would only log twice.
        if ((reqType != P2ppConstants.EXCHANGE_TABLE)
             && (reqType != P2ppConstants.KEEP_ALIVE)
             ) {
            removeNonRespondingPeer(destination,
                                    "send error",
                                    context,
                                    true);
        }
    }

    /**
	 * This method is called when the MULTIHOP_PING fails being sent to the peer.
	 * At this point, there is no other option than to inform the application that
	 * the ping has failed.
	 *
     * @param message the PING request
     * @param chord the current Chord instance
	 */
	private static void handleMultihopPingError(P2ppMessage message,	Chord chord) {
   	 	long taskId = message.commonHeader.transactionId();
	    PendingPing tmp = (PendingPing)
	            chord.getPendingTaskTable().get(taskId);
	        String idStr = null;
	        if (tmp != null) {
	            idStr = chord.removePendingLookupOrStore(new Long(message.commonHeader.transactionId()));
	            tmp.getResultReceiver().receivePingResult(idStr,
	                                                           1); 	           
	   }
	 }

	 /**
		 * This method is called when the REMOVE_OBJECT request fails being sent to the peer
		 * or times out.
		 * At this point, there is no other option than to inform the application that
		 * the remove has failed.
		 *
	     * @param request the REMOVE request
	     * @param chord the current Chord instance
	     * @param respCode The response code
		 */
	private static void handleRemoveObjectError(P2ppMessage request,
    		Chord chord, int respCode) {
    	long taskId = request.commonHeader.transactionId();   	 
        PendingRemove tmp = (PendingRemove)
            chord.getPendingTaskTable().get(taskId);
        String idStr = null;
        if (tmp != null) {
            idStr = chord.removePendingLookupOrStore(new Long(request.commonHeader.transactionId()));
            tmp.getResultReceiver().receiveRemoveResult(idStr,
                                                           1, respCode);
        }
    }

	/**
	 * This method is called when a MULTIHOP_TUNNEL transaction fails or times out.
	 * At this point, there is no other option than to inform the application that
	 * the tunnel has failed.
	 *
     * @param msg the MULTIHOP_TUNNEL request
     * @param chord the current Chord instance
     * @param logger Normal logger instance
     * @param isTimeout True if the error is caused by a timeout
	 */
    private static void handleTunnelError(P2ppMessage msg, Chord chord, 
                    P2pSipLogger logger, boolean isTimeout) {
    	long taskId = msg.commonHeader.transactionId();   
    	
        PendingTunnel tmp = (PendingTunnel) chord.getPendingTaskTable().get(taskId);
        String idStr = null;
        if (tmp != null) {
            idStr = chord.removePendingLookupOrStore(new Long(msg.commonHeader.transactionId()));
            int respCode = 496;
            if (isTimeout){
                respCode = 418;
            }
            tmp.getResultReceiver().receiveTunnelResult(idStr,
                                                           1, null, respCode);
        } else {
                logger.error("ErrorHandler.handleTunnelError( ): Nothing found with ID "+taskId);
            }
    }

    /**
     * Handles a Publish send error. It returns true when the publish was a ReDiR one and was
     * reported to ReDiR, and the caller then stops. On false the caller still runs the generic
     * state-machine send-error handling. It assumes the request holds at least one resource
     * object; firstElement() throws on an empty vector.
     */
    private static boolean handlePublishSendError(P2ppMessage request, Chord chord, ChordStateContext context) {
        ResourceObject ro = (ResourceObject) request.resourceObjects.firstElement();
        long taskId = request.commonHeader.transactionId();   	 
        PendingPublish tmp = (PendingPublish) chord.getPendingTaskTable().get(taskId);
        String idStr = null;
        if (tmp != null) {
            idStr = chord.removePendingLookupOrStore(new Long(request.commonHeader.transactionId()));
        }
        if (ro.getContentType() == 4) {
        	context.getReDiR().putFailed(idStr, 2);
        	return true;
        } 
        
        // idStr is non-null only if a pending entry was found, so tmp is non-null whenever the
        // callback runs. The application gets result 1 with code 496, which is the same code the
        // send-error paths for RemoveObject and Tunnel use.
        if (idStr != null) {
        	tmp.getResultReceiver().receivePublishResult(idStr,
                    1, 496);
        }
        return false;
	}

	/**
     * Handles transaction timeouts that occur when a locally
     * generated request message does not receive a response at the expected
     * time.
     *
     * @param reqType The message type of the faulty message. This value
     *                is needed since the state machine may receive another
     *                message type than what is obtained from message.
     * @param remotePeer The peer to which the request was sent
     * @param request The request that timed out
     * @param context The Chord state
     * @param chord Chord instance
     */
    public static void handleTransactionTimeout(int reqType,
                                           Peer remotePeer,
                                           P2ppMessage request,
                                           ChordStateContext context,
                                           Chord chord
                                           ) {
        ChordData chordData = context.getChordData();
        switch (reqType) {
            case P2ppConstants.BOOTSTRAP:
                handleBootstrapTimeout(context);
                break;
            case P2ppConstants.JOIN:
                handleJoinTimeout(context, true);
                break;
            case P2ppConstants.LEAVE:  // Leave timed out
                chord.getStateMachine().applyTimeout(4,
                                                     context);
                
					// This records whether the Leave that timed out was the one sent to the first
					// successor, by matching its transaction ID.
					if (request.commonHeader.transactionId() == context.getChordData()
							.getLeaveData().getTransIdOfLeaveSentToFirstSuccessor()) {
						context.getMeasurementData().setLeaveSentToFirstSuccessorFailed(1);
					}
                // If the leave left the peer in state 1, the Chord instance is terminated here,
                // after the state machine has processed the timeout.
                if (context.getChordData().getState() == 1) {
                    chord.terminate();
                }
                break;
            case P2ppConstants.KEEP_ALIVE:
                handleKeepAliveTimeout(context, remotePeer, reqType);
                // The keep-alive and exchange-table timeouts return instead of breaking. They
                // already counted the timeout for this peer, and removePeerOnTimeoutIfNecessary
                // would count it a second time.
                return;
            case P2ppConstants.EXCHANGE_TABLE:
                handleExchangeTableTimeout(context, remotePeer, reqType);
                return;
            case P2ppConstants.QUERY:
                String userMsg = "Error: Query failed due to transaction timeout.";
                context.getLogger().logToConsole("ErrorHandler.handleTransactionTimeout( ): " + userMsg,1,"ErrHndlr");
                chordData.showText(userMsg);
                chordData.infoMessageToApplication(userMsg);
                context.getMeasurementData().setJoinResult(3);
                chordData.informApplication(5);
                break;
            case P2ppConstants.LOOKUP_OBJECT:
            	handleLookupObjectTimeout(request, context, chord);
            	break;
        	case P2ppConstants.PUBLISH: {
            	// if reDiR source, need to receive ack at reDiR application
            	ResourceObject ro = (ResourceObject) request.resourceObjects.firstElement();
                long taskId = request.commonHeader.transactionId();  	 
                PendingPublish tmp = (PendingPublish) chord.getPendingTaskTable().get(taskId);
                String idStr = null;
                if (tmp != null) {
                    idStr = chord.removePendingLookupOrStore(new Long(request.commonHeader.transactionId()));
                }
                if (ro.getContentType() == 4) {
                	context.getReDiR().putFailed(idStr, 1);
                	break;
                }
                if (idStr != null) {
                	tmp.getResultReceiver().receivePublishResult(idStr,
                    		1, 418);
                }
                chord.getStateMachine().applyTimeout(6, context);
                break;
            }  
        	                
            case P2ppConstants.REMOVE_OBJECT:
            	handleRemoveObjectTimeout(context, chord, request);
            	break;
            case P2ppConstants.APP_ATTACH:
                context.getIceCore().handleAppAttachTimeout(request);
                break;
            case P2ppConstants.PING:
                handlePingTimeout(context, remotePeer);
                break;   
            case P2ppConstants.SELF_LOOKUP:
            	chord.getStateMachine().applyTimeout(11, context);
            	break;
            case P2ppConstants.BUBBLE_STORM:
            	chord.getStateMachine().applyTimeout(14, context);
            	break;
                  
            case P2ppConstants.CRAWLER :
            	String info = request.getRequestTypeAsStr() + " "
            			+ request.getReqOrRespString() + " transaction timeout";
            	chordData.getCrawlerHandler().receiveTimeout(request, context, remotePeer, info);
            	break;
            case P2ppConstants.PROBE :
            case P2ppConstants.LOOKUP_PEER	:
            	break;
            case P2ppConstants.ATTACH:
            	handleAttachTimeout(context, request, chord);
            	break;
            case P2ppConstants.CONNECT:
            	handleConnectTimeout(context, request);
            	// The Connect timeout has already removed the target peer, so it returns to skip a
            	// second removal and timeout count.
            	return;
            case P2ppConstants.MULTIHOP_PING :
            	handleMultihopPingError(request, chord);
            	break;
            case P2ppConstants.TUNNEL: // Multihop tunnel
                handleTunnelError(request, chord, context.getLogger(), true);
                break;
                    
            default:
                String msg
                    = "Chord.transactionTimedOut( ): "
                    + "WARNING: No transaction timeout handling "
                    + "implemented for locally generated "
                    + P2ppUtils.getMessageName(reqType)
                    + " transactions.";
                context.log(msg, 2);
                chordData.showText(P2ppUtils.getMessageName(reqType)
                                    + " failed: "
                                    + "request timed out.");
            break; 	
        } /* switch (reqType) */
        // For request types that are always served locally, the peer's timeout counter is updated
        // here. handleWaitForAckTimeout does the same only for the other types, so each timeout
        // counts once on either path. Cases 5, 7 and 15 return early and skip this step.
        if (P2ppUtils.isAlwaysLocallyServedRequestType(reqType, context.getConfigData())){
        	removePeerOnTimeoutIfNecessary(context, remotePeer, reqType, request);
        }
    }
    
    /**
     * A RemoveObject timeout is reported straight to the application only in state 7. In any other
     * state the state machine receives timeout event 5.
     */
    private static void handleRemoveObjectTimeout(
    		ChordStateContext context, Chord chord, P2ppMessage request) {
    	if(context.getChordData().getState() == 7) {
    		handleRemoveObjectError(request, chord, 418);
    	} else {
    		chord.getStateMachine().applyTimeout(5, context);
    	}
    }

    
    /**
     * The pending entry is read before it is removed, so its result receiver is still reachable.
     * If there is no entry or no receiver, the result goes to the application through ChordData
     * instead. The LookupResult code is 8 here and 7 in the timeout path, which keeps the two
     * causes apart.
     */
    private static void handleLookupObjectSendError(P2ppMessage request,
            ChordStateContext context, Chord chord) {
    	ChordData chordData = context.getChordData();
    	String msg = "Error: LookupObject failed due to send error.";
    	chordData.showText(msg);
    	ResourceObject ro = (ResourceObject) request.resourceObjects.firstElement();
    	long lookupIDLong = request.commonHeader.transactionId();
    	PendingLookup tmp = (PendingLookup) chord.getPendingTaskTable().get(lookupIDLong);
    	String lookupID = chord.removePendingLookupOrStore(new Long(lookupIDLong));
 
    	// For a ReDiR lookup with no pending ID, there is no one to notify, so only a statistics
    	// counter is incremented.
    	if (ro.getContentType() == 4) {
    		if (lookupID != null) {
    			context.getReDiR().getFailed(lookupID, 2, "send error");
    		} else {
    			SrvDscStats.getInstance().incrementCounter(31);
    		}
    	} else {
    		LookupResult result = new LookupResult(null, 8, false, null, -1);
    		result.setLookupID(lookupID);
    		if (tmp != null && tmp.getLookupResultReceiver() != null) {
    			tmp.getLookupResultReceiver().receiveLookupResult(result);
    		} else {
    			chordData.informApplication(result);
    		}
    	}
    }
  
    /**
     * This mirrors handleLookupObjectSendError. It differs only in the ReDiR failure code (1
     * instead of 2), its reason text, and LookupResult code 7.
     */
    private static void handleLookupObjectTimeout(P2ppMessage request, ChordStateContext context, Chord chord) {
    	ChordData chordData = context.getChordData();
    	String msg = "A LookupObject request timed out.";
    	chordData.showText(msg);
    	ResourceObject ro = (ResourceObject) request.resourceObjects.firstElement();
    	long lookupIDLong = request.commonHeader.transactionId();
    	PendingLookup tmp = (PendingLookup) chord.getPendingTaskTable().get(lookupIDLong);
    	String lookupID = chord.removePendingLookupOrStore(new Long(lookupIDLong));
    
    	if (ro.getContentType() == 4) {
    		if (lookupID != null) {
    			context.getReDiR().getFailed(lookupID, 1,"timeout");
    		} else {
    			SrvDscStats.getInstance().incrementCounter(31);
    		}
    	} else {
    		LookupResult result = new LookupResult(null, 7, false, null, -1);
    		result.setLookupID(lookupID);
    		if (tmp != null && tmp.getLookupResultReceiver() != null) {
    			tmp.getLookupResultReceiver().receiveLookupResult(result);
    		} else {
    			chordData.informApplication(result);
    		}
    	}
    }
    
    /**
	 * This method is called when an Attach request cannot be sent to destination peer.
	 * The destination is removed and, if the bootstrap node is attaching to the
	 * overlay, the state machine is notified.
	 * 
	 * @param message
	 *            the ATTACH send error message
	 * @param context
	 *            the current Chord state
	 * @param chord
	 *            the current Chord instance
	 */
    public static void handleAttachSendError(P2ppMessage message, ChordStateContext context, Chord chord) {
    	ChordData chordData = context.getChordData();
    	// The target is taken from the second peer info. If the message carries one or no peer
    	// infos, nothing is removed and the state machine is not told.
    	if (message.peerInfos.size() > 1) {
            Peer nextPeer  = ((PeerInfo) message.peerInfos.elementAt(1)).getPeerObject();
            String msg = "The sending of an Attach request failed, target: "
            		+ ErrorHandler.getTargetIPAsStr(nextPeer);
            chordData.showText(msg);
            // Attach failures remove the peer with peerFailed false, unlike most other paths,
            // which pass true.
            boolean peerFailed = false;
            removeNonRespondingPeer(nextPeer, "Attach send error", context, peerFailed);
            if (context.getChordData().getState() == 15) {
            	chord.getStateMachine().applySendError(message, nextPeer, context);
            }
        }
  	}
    
    /**
	 * This method is called when a Connect request cannot be sent to destination
	 * peer. Remove the destination and notify the caller.
	 * 
	 * @param message
	 *            the P2PP Connect request.
	 * @param context
	 *            the current Chord context.
	 * @param chord
	 *            the current Chord instance.
	 */
    private static void handleConnectSendError(P2ppMessage message, ChordStateContext context, Chord chord) {
    	ChordData chordData = context.getChordData();
    	if (message.peerInfos.size() > 1) {
            Peer nextPeer  = ((PeerInfo) message.peerInfos.elementAt(1)).getPeerObject();
            String msg = "Failed to send a Connect request, target: "
            		+ ErrorHandler.getTargetIPAsStr(nextPeer);
            chordData.showText(msg);
            removeNonRespondingPeer(nextPeer, "Connect send error", context, true);
            // Over an unreliable transport, the pending ICE attach for this peer is dropped as
            // well, so that no stale entry for the removed peer stays behind.
            if (context.getConfigData().isUnreliableTransport()) {
            	context.getIceCore().getPendingAttachTable().remove(nextPeer.getPeerID());
            }
            if (context.getChordData().getState() == 15) {
        		chord.getStateMachine().applySendError(message, nextPeer, context);
            }
        }
  	}
    
    private static void handleConnectTimeout(ChordStateContext context, P2ppMessage message) {
    	ChordData chordData = context.getChordData();
        if (message.peerInfos.size() > 1) {
            Peer nextPeer  = ((PeerInfo) message.peerInfos.elementAt(1)).getPeerObject();
            String msg = "A " + message.getRequestTypeAsStr() + " request "
            		+ "timed out, target: "
            		+ ErrorHandler.getTargetIPAsStr(nextPeer);
            chordData.showText(msg);
            removeNonRespondingPeer(nextPeer, "Connect timeout", context, true);
            if (context.getConfigData().isUnreliableTransport()) {
            	context.getIceCore().getPendingAttachTable().remove(nextPeer.getPeerID());
            }         
        }
  	}
    /**
	 * This method is called when an Attach request times out. While the
	 * bootstrap node is attaching to the overlay, the timeout is handled by the
	 * ICE core; otherwise the target is removed and the state machine is notified.
	 * 
	 * @param context
	 *            the current Chord state
	 * @param message
	 *            the ATTACH request
	 * @param chord
	 *            the current Chord instance
	 */
    private static void handleAttachTimeout(ChordStateContext context,
            P2ppMessage message, Chord chord) {
    	ChordData chordData = context.getChordData();
    	Peer nextPeer  = null;
        if (message.peerInfos.size() > 1) {
            nextPeer  = ((PeerInfo) message.peerInfos.elementAt(1)).getPeerObject();
            String msg = "ErrorHandler.handleAttachTimeout( ): An " + message.getRequestTypeAsStr() + " request "
            		+ "timed out, target: "
            		+ ErrorHandler.getTargetIPAsStr(nextPeer);
            chordData.showText(msg);
        }
                                            
        // In state 15 the ICE core takes over the timeout entirely. The target is neither removed
        // nor counted, and the state machine is not told.
        if (context.getChordData().getState() == 15) {
        	context.getIceCore().handleAttachTimeout(context, message);
        } else {
            if (nextPeer != null) {
            	boolean peerFailed = false;
            	//Get pending peer to check state
        		PendingPeer pr = context.getIceCore().getPendingAttachTable().remove(nextPeer.getPeerID());
        		int state = -1;
        		if (pr != null) {
        			state = pr.getState();
        		} else {
        			state = context.getChordData().getState();
        		}	 
                removeNonRespondingPeer(nextPeer, "Attach timeout", context, peerFailed);
            }
            // Timeout event 15 goes to the state machine even when no target peer could be taken
            // from the message.
            chord.getStateMachine().applyTimeout(15,
                                                 context);
        }
    }
    
   /**
    * Returns true only for states 2, 3, 4, 5, 6, 12, 13, 15 and 16.
    */
   private static boolean isJoinRelatedState(int id) {
	   boolean result;
	   switch (id) {
	   case 2:  result = true;
	   				break;
	   case 3: result = true;
	   				break;
	   case 4: result = true;
	   				break;
	   case 5: result = true;
	   				break;
	   case 6: result = true;
	   				break;
	   case 12: result = true;
	   				break;
	   case 13: result = true;
	   				break;
	   case 15: result = true;
	  			   break;
	   case 16: result = true;
	  			   break;
	  default: result = false;
	  			break;
	   }
       return result;
   }
   
    /**
     * Handles transaction timeouts that occur when a locally
     * generated PING request message does not receive a response at the expected
     * time.
     *
     * @param context The Chord state
     * @param remotePeer The peer to which the Ping request was sent
     */
    private static void handlePingTimeout(ChordStateContext context, Peer remotePeer) {
        ChordData chordData = context.getChordData();
        Finger finger = chordData.getRoutingTable().getFingerTable().getFingerWhoseSetContains(remotePeer.getPeerID());
        if (finger != null) {
            String traceMsg
                = "ErrorHandler.handlePingTimeout( ): A Ping request timed out.";
            context.log(traceMsg, 5);
            finger.getFingerSet().pingRequestTimedOut(remotePeer, context);
        } else {
            String msg
            	= "ErrorHandler.handlePingTimeout( ):"
                + " WARNING: A Ping request timed out, but the"
                + " finger interval to which it is related could not"
                + " be determined.";
            context.log(msg, 2); 
        }
    }

      /**
     * This method is called when a Join transaction times out.
     * If the peer is in the retransmit state, the join is continued;
     * otherwise the application is informed that the join failed.
     *
     * @param context The chord state context
     * @param locallyGenerated True if the transaction timeout concerns
     *                         a locally generated transaction
     */
    private static void handleJoinTimeout(ChordStateContext context, boolean locallyGenerated) {
        ChordData chordData = context.getChordData();
        if (locallyGenerated) {
            // State 5 means the join is continued, and it records join result 0. Any other state
            // tells the application (2) and records join result 1. When locallyGenerated is false,
            // nothing happens.
            if (chordData.getState() == 5) {
                ChordStateWaitForJoinResp.continueJoin(context);
                context.getMeasurementData().setJoinResult(0);
            } else { // If no retransmit, notify application
            	chordData.informApplication(2);
                context.getMeasurementData().setJoinResult(1);
            }
        }
    }


    /**
     * Returns the new count of consecutive timeouts on the peer's connection, or -1 when the peer
     * is null or has no connection. A result of -1 never reaches a positive maxAllowedTimeouts, so
     * such a peer is not removed.
     */
    private static int incrementTimeouts(Peer peer, ChordStateContext context) {
        P2pSipLogger logger = context.getLogger();
        ChordData chordData = context.getChordData();
        int timeouts = -1;
        if (peer != null) {
            P2ppIPConnection connToSucc
                = chordData.getConnectionManager().getConnection(peer);
            if (connToSucc != null) {
                timeouts = connToSucc.incrementTimeouts();
                String logMsg = "ErrorHandler.getTimeouts( ): The peer has"
                              + " now had " + timeouts
                              + " consecutive timeouts.";
                logger.info(logMsg);
            } else {
               logger.debug("ErrorHandler.getTimeouts( ):"
                                    + " Could not find the connection to the peer");
            }
        } else {
           logger.warning("ErrorHandler.getTimeouts( ): The peer provided as an argument is NULL!");
        }
        return timeouts;
    }


    /**
     * This method is called when the transaction of an EXCHANGE_TABLE request timed out.
     * The first successor is removed after too many consecutive timeouts,
     * unless it is the only successor.
     *
     * @param context The Chord state
     * @param remotePeer The peer to which the request was sent
     * @param reqType The message type
     */
   private static void handleExchangeTableTimeout(ChordStateContext context, Peer remotePeer, int reqType) {
	   
        ChordData chordData = context.getChordData();
        // The successor list entry is used to find the counter. If remotePeer is not in the list,
        // incrementTimeouts gets null and returns -1.
        Peer successor = chordData.getRoutingTable().getSuccessorList().find(remotePeer.getPeerID());
        int maxTimeouts = context.getConfigData().getIntProperty("maxAllowedTimeouts");
        int timeouts = incrementTimeouts(successor, context);
        String msg = "A periodic " + P2ppUtils.getMessageName(reqType)
        + " request timed out, "
        + "target: " + ErrorHandler.getTargetIPAsStr(remotePeer)
        + ", timeouts: " + timeouts + ".";   	        
        chordData.showText(msg);
        SuccessorList sl = chordData.getRoutingTable().getSuccessorList();
        // The size check comes after the count is incremented and shown, so the counter still
        // grows for the only successor even though it is never removed. The early return also
        // skips counter 28.
        if (sl.size() == 1) {
      	  // Only one successor: this code is only to avoid removing this successor
      	  return;
        }
        // With maxAllowedTimeouts of 3, the peer is removed on the third consecutive timeout, when
        // incrementTimeouts returns 3.
        if (timeouts >= maxTimeouts) {
            removeNonRespondingPeer(remotePeer,
                                    "first successor - too many timeouts",
                                     context , true);  
            context.getMeasurementData().incrementCounter(14);
        }
        
        context.getMeasurementData().incrementCounter(28);
    }

    /**
     * This method is called when the transaction timed out of a KEEP_ALIVE request
     * The predecessor is removed after too many consecutive timeouts.
     *
     * @param context The Chord state
     * @param remotePeer The peer to which the request was sent
     * @param reqType The message type
     */
   private static void handleKeepAliveTimeout(ChordStateContext context, Peer remotePeer, int reqType) {
	  
        ChordData chordData = context.getChordData();
        // There is no only-neighbour guard here, unlike the successor case, so the last
        // predecessor can be removed too.
        Peer predecessor = chordData.getRoutingTable().getPredecessorList().find(remotePeer.getPeerID());
        int maxTimeouts = context.getConfigData().getIntProperty("maxAllowedTimeouts");
        int timeouts = incrementTimeouts(predecessor, context);
        String msg = "ErrorHandler.handleTransactionTimeout( ): This predecessor has now had "
                    + timeouts + " consecutive " + "timeouts.";
        context.log(msg, 4);
        msg = "A periodic " + P2ppUtils.getMessageName(reqType)
              + " request timed out, "
              + "target: " + ErrorHandler.getTargetIPAsStr(remotePeer)
              + ", timeouts: " + timeouts + ".";   	        
        chordData.showText(msg);
        if (timeouts >= maxTimeouts) {
            removeNonRespondingPeer(remotePeer,
                                    "first predecessor - too many timeouts",
                                     context , true);
        }
        context.getMeasurementData().incrementCounter(29);
        
    }

    
    /**
     * This method is called when retransmission of a BOOTSTRAP request that
     * was not relayed has timed out.
     * @param context The Chord state
     */
    private static void handleBootstrapTimeout(ChordStateContext context) {
        ChordData chordData = context.getChordData();
        String msg = "Bootstrap request timed out (nobody answered).";
        chordData.showText(msg);
        chordData.infoMessageToApplication(msg);
        if (chordData.getState()
            == 14) {
              context.getMeasurementData().setJoinResult(3);
              chordData.informApplication(23);
        } else {
                updateDnsOnBootstrapFailure(context);
        }
    }

    /**
     * This runs when bootstrap fails outside state 14. The local peer then registers its own IP in
     * dynamic DNS and switches to bootstrap mode.
     */
    private static void updateDnsOnBootstrapFailure(ChordStateContext context ) {
        String myIP =  context.getChordData().getLocalPeerData()
                                           .getIpEndpoint().getIpAddress();
        String msg = "ErrorHandler.updateDnsOnBootstrapFailure( ): " +
                     "Inserting the local peer's IP address into dynamic DNS.";
        context.getLogger().info(msg);
        context.getChordData().infoMessageToApplication("Inserting the local "
                                                        +"peer's IP into dynamic DNS");        
        try {
            DnsUtils.updateDns(myIP, context.getConfigData().getProperty("p2pOverlay"));
            // Bootstrap mode is set and DNS polling is cancelled only if the DNS update did not
            // throw. On a P2PException, the configuration is left unchanged.
            context.getConfigData().setProperty("bootstrapMode", true);
            context.getChordData().cancelDnsPollTimer();
            context.getChordData().infoMessageToApplication("Dynamic DNS was "
                                                             +" updated");
         } catch (P2PException p2ppEx) {
            context.getChordData().infoMessageToApplication("Caught an "
                                        + "exception while updating DNS: " 
                                        + p2ppEx.toString());
            msg = "ErrorHandler.updateDnsOnBootstrapFailure( ): "
                  + "an exception was caught: " + p2ppEx.toString();
            context.getLogger().error(msg);
            p2ppEx.printStackTrace();
         }
    }


    public static void handleWaitForAckTimeout(int reqType,
                                                boolean locallyGenerated,
                                                Peer remotePeer,
                                                P2ppMessage message,
                                                ChordStateContext context,
                                                Chord chord) {
    	
        P2pSipLogger logger = context.getLogger();
        logger.enter("ErrorHandler.handleWaitForAckTimeout( )");
        ChordData chordData = context.getChordData();
        
        // A request's timeout goes through the request-type handlers. A response or response-ack
        // only counts toward removing the peer.
        if (!message.isResponse() && !message.isResponseAck()){        	
        	if (reqType == P2ppConstants.EXCHANGE_TABLE) {
        		handleExchangeTableTimeout (context, remotePeer, reqType);
        		return;
        	} else if (reqType == P2ppConstants.KEEP_ALIVE) {
        		handleKeepAliveTimeout (context, remotePeer, reqType);
        		return;
        	} else if (reqType == P2ppConstants.CRAWLER) {
            	String info = message.getRequestTypeAsStr() + " "
            			+ message.getReqOrRespString() + " wait for Ack timeout";
            	chordData.getCrawlerHandler().receiveTimeout(message, context, remotePeer, info);
            	removePeerOnTimeoutIfNecessary(context, remotePeer, reqType, message);
            	return;
            } else {
        		handleTransactionTimeout(reqType, remotePeer,
                        message, context, chord);
        		// This is the complement of the check at the end of handleTransactionTimeout, so
        		// the timeout is counted exactly once for each request type.
        		if (!P2ppUtils.isAlwaysLocallyServedRequestType(reqType, context.getConfigData())){
            		removePeerOnTimeoutIfNecessary(context, remotePeer, reqType, message);
            	}
        	}
        } else {
        	handleWaitForAckToResponseTimeout(reqType, remotePeer, context, message);
        }
    }
    
    /**
     * Throws IllegalArgumentException when remotePeer or its peer ID is null. The timeout is
     * counted before the only-successor check, so the count still grows for the only successor,
     * but it is never removed.
     */
    private static void removePeerOnTimeoutIfNecessary(ChordStateContext context, 
    		Peer remotePeer, int reqType, P2ppMessage message) {
        if (remotePeer == null) {
        	throw new IllegalArgumentException("ErrorHandler.removePeerOnTimeoutIfNecessary( ): remotePeer is null"
        			+ ", message: " + P2ppUtils.getMessageName(message.getCommonHeader().requestType())
        			+ " " + message.getReqOrRespString());
        }
        if (remotePeer.getPeerID() == null) {
        	throw new IllegalArgumentException("ErrorHandler.removePeerOnTimeoutIfNecessary( ): remotePeer.getPeerID() is null"
        			+ ", message: " + P2ppUtils.getMessageName(message.getCommonHeader().requestType())
        			+ " " + message.getReqOrRespString());
        }
    	// This call has no effect: the result of isSimulation() is discarded.
    	if (message.getCommonHeader().requestType() == P2ppConstants.PROBE) {
			context.getConfigData().isSimulation();
		}
        ChordData chordData = context.getChordData();
        P2pSipLogger logger = context.getLogger();
        Peer firstSucc = chordData.getRoutingTable().getSuccessor();
        int maxTimeouts = context.getConfigData().getIntProperty("maxAllowedTimeouts");
        int timeouts = incrementTimeouts(remotePeer, context);
        // The only successor is never removed because of a timeout.
        if ((firstSucc != null)
              && (chordData.getRoutingTable()
                   .getSuccessorList().size() == 1)
              && (remotePeer.compareTo(firstSucc) == 0)
              ) {
            String msg
                 = "ErrorHandler.removePeerOnTimeoutIfNecessary( ): Not"
                   + " removing the peer since it is the only successor.";
            logger.info(msg);
        } else if (timeouts >= maxTimeouts) {
            String msgInfo = P2ppUtils.getMessageName(reqType) + " " + message.getReqOrRespString();
            String msg = "ErrorHandler.removePeerOnTimeoutIfNecessary( ): " + timeouts
                  + "th timeout for a connection. Removing the "
                  + "peer. Message: " + msgInfo;
            logger.debug(msg);
                removeNonRespondingPeer(remotePeer,
                                    "Timeout of " + msgInfo,
                                    context, true);
        }    	
    }
 

    private static void handleWaitForAckToResponseTimeout(int reqType,
                                                          Peer remotePeer,
                                                          ChordStateContext context,
                                                          P2ppMessage response) {
        context.getLogger().enter("ErrorHandler.handleWaitForResponseAckTimeout( )");
        
        removePeerOnTimeoutIfNecessary(context, remotePeer, reqType, response);
        
        context.getLogger().exit("ErrorHandler.handleWaitForResponseAckTimeout( )");
    }

	/**
	 * This method is called when a response cannot be sent to the next hop.
	 * The next hop is removed as a non-responding peer.
	 * 
	 * @param context
	 *            The current Chord context.
	 * @param destPeer
	 *            The peer to which the response could not be sent.
	 */
    public static void handleResponseSendError(ChordStateContext context,
            Peer destPeer) {
    	removeNonRespondingPeer(destPeer,
                				"response send error",
                				context, true);
    }




}
