/*
 * Keeps one peer's view of a Chord-style ring: a predecessor list, a successor list and a finger
 * table, with the local ID held by the finger table. Lookups first test whether the local peer or
 * its first successor covers a key, comparing IDs case by case around the wrap, and otherwise pick
 * the closer of the best successor-list and finger candidates. Neighbor updates place a peer at
 * the first slot where it lies between the local peer and the current entry, either directly or by
 * sending a Connect/Attach request. Removals and failures also notify the replica set and the
 * self-tuner's failure history. The same lists feed a network size estimate built from gaps
 * between adjacent IDs, random peer selection, and timestamps of when a neighbor list first became
 * empty.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.selftuning.SelfTuner;
import com.ericsson.p2psip.selftuning.SizeEstimate;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SumOfPeerIDs;

import java.util.Random;
import java.util.Vector;

public class ChordRoutingTable {
	
	//
	// Private data
	//
	
	private PredecessorList predecessorList;
	/**
	 * Also holds the local peer's ID; every method here reads it through getMyId.
	 */
	private FingerTable fingerTable;
	private SuccessorList successorList;
    /**
     * Not consulted by any routing method here; it is only set and read through its two accessors.
     */
    private Peer secondaryFirstSuccessor;
    
    /**
     * -1 means no time is recorded; actionsOnNeighborListEmpty stamps a time only while the value
     * is negative, and only the matching clear method resets it to -1.
     */
    private long timeWhenPredListBecameEmpty;
    private long timeWhenSuccListBecameEmpty;
    
    /**
     * Starts true and changes only through setOnCycle; nothing here reads it besides getOnCycle.
     */
    private boolean onCycle;
    
    //
    // Public data
    //
    
    public static PeerID maxId;
    public static PeerID minId;
	
	//
	// Content functions
	//
	
	public ChordRoutingTable (int fts, int successorListSize, int predecessorListSize, PeerID myId) {	
		// Each structure gets a back-reference to this table, and only the finger table receives
		// the local ID, which is why getMyId is always read from it.
		fingerTable = new FingerTable(fts, myId, this);
		predecessorList = new PredecessorList(predecessorListSize, this);
		successorList = new SuccessorList(successorListSize, this);
		onCycle = true;
		
		secondaryFirstSuccessor = null;
		
		timeWhenPredListBecameEmpty = -1;
		timeWhenSuccListBecameEmpty = -1;
	}
	
	public Peer getPredecessor () {
		// Null when the list is empty, so callers must check before reading the predecessor's ID.
		if (predecessorList.isEmpty())
			return null;
		else
			return predecessorList.firstElement();
	}
	
	public Peer getSuccessor () {
		if (successorList.isEmpty()) {
			return null;
		}
		else
			return successorList.firstElement();
	}
	
	public Peer getSecondaryFirstSuccessor () {
		return secondaryFirstSuccessor;
	}
	
	public void setSecondaryFirstSuccessor (Peer peer) {
		secondaryFirstSuccessor = peer;
	}
	
	public SuccessorList getSuccessorList () {
		return successorList;   
	}
	
	public PredecessorList getPredecessorList () {
		return predecessorList;
	}
	
	 //
	 // Member functions
	 //
	
	/**
	 * Determine whether the local peer is responsible for the Peer-ID specified as a
	 * parameter. The local peer is responsible if the given ID is between the local
	 * peer's id and the node's predecessor's ID.
	 */
	public static boolean amIResponsibleForKey (PeerID key, PeerID me, PeerID pred, ChordStateContext context) {	
		// The three signs place me, key and pred on the ID line; each accepted case below is one
		// way the interval (pred, me] can contain key, either directly or wrapping past the
		// largest ID.
		int meToK = me.compareTo(key);
		int meToP = me.compareTo(pred);
		int pToK =  pred.compareTo(key);
		 
		// CASE 1: pred < key <= me
		if ((meToK>=0) && (meToP>0) && (pToK < 0)) {  
			// Example: pred=10, key=15, me=20 gives meToK>0, meToP>0 and pToK<0.
			context.getLogger().log("ChordRoutingTable.amIResponsibleForKey( ): "+
					                "case 1: me => key, me > pred and pred < key.", 6);
			return true;
		}
		
		// CASE 2: key <= me < pred (the range wraps around)
		if ((meToK>=0) && (meToP<0) && (pToK > 0)) { 
			// Example with wrap: pred=250, me=5, key=3; key sits in the part of (pred, me] after
			// the wrap. A key equal to me with me<pred also lands here because pred>key.
			context.getLogger().log("ChordRoutingTable.amIResponsibleForKey( ): "+
				 					"case 2: me => key, me < pred and pred > key.", 6);  
			return true;
		}
		
		// CASE 3: me < pred < key (the range wraps around)
		if ((meToK <= 0) && (meToP<0) && (pToK<0) ) { 
			// Example: pred=250, me=5, key=252; key sits in the part of (pred, me] before the
			// wrap.
			context.getLogger().log("ChordRoutingTable.amIResponsibleForKey( ): "+
			                        "case 3: me < key, me < pred and pred < key.", 6); 
			return true;
		}
	    
		// Any other layout is outside the interval, e.g. pred=10, me=20, key=25; a pred equal to
		// me matches no case either, so the result is false.
		return false;
	}

	public boolean isLocalNodeResponsibleFor (PeerID pid, ChordStateContext context) {
		P2pSipLogger logger = context.getLogger();
		
		logger.log("Entering method ChordRoutingTable.isLocalNodeResponsibleFor( ).", 6);
		// An exact match with the local ID is accepted before any predecessor is needed.
		if (pid.compareTo(fingerTable.getMyId()) == 0) {
			logger.debug("ChordRoutingTable.isLocalNodeResponsibleFor( ): The ID equals to my ID.");
			return true;
		}
		else if (getPredecessor() == null) {
			// Without a predecessor the range cannot be bounded: only a peer in bootstrap mode
			// that also has no successor claims every ID; any other peer answers false.
			boolean isBP = context.getConfigData().getBooleanProperty("bootstrapMode");
			if (isBP && getSuccessor() == null) {
				logger.debug("ChordRoutingTable.isLocalNodeResponsibleFor(): "+
							 "The predecessor pointer is NULL, so it is assumed that "+	
							 "the local peer is responsible for the given Peer-ID.");
				return true;
			}
			
			context.getLogger().log("ChordRoutingTable.isLocalNodeResponsibleFor(): "+
								    "The predecessor pointer is NULL. Is BP: "+
								    isBP +", time when pred list became "+
								    "empty: "+timeWhenPredListBecameEmpty, 5);
			return false;
		}
		else {
			// The level check avoids building three ID strings unless level 6 output is wanted.
			if (logger.checkLevel() >= 6)
				logger.dev("ChordRoutingTable.isLocalNodeResponsibleFor( ): "+
							"key:\n"+pid.toString()+"\npredecessor's ID:\n"+
							getPredecessor().getPeerID().toString()+
				 		    "\nmy ID:\n"+fingerTable.getMyId().toString());
			// The range (predecessor, me] is decided by amIResponsibleForKey using the current
			// first predecessor.
			if (amIResponsibleForKey(pid,
					                 fingerTable.getMyId(),
					                 getPredecessor().getPeerID(),
					                 context)) {
				logger.debug("ChordRoutingTable.isLocalNodeResponsibleFor(): "+
						     "This peer is responsible for the given peer ID.");
				return true;
			} 
			else {
				logger.debug("ChordRoutingTable.isLocalNodeResponsibleFor(): "+
					         "This peer is NOT responsible for the given peer ID.");
				return false;
			}
		}
	}
	
	/**
	 * This method should only be called if the successor neighbor pointer 
	 * is not NULL! Therefore, it should be tested from the caller whether the
	 * successor pointer is null, before calling this method.
	 */
	public boolean isMySuccessorResponsibleForKey (PeerID key, ChordStateContext context) {
	    return isIDBetweenMeAndSuccessor (key, successorList.firstElement(), context);
	}
	 
	
	public Peer findRemotePeerResponsibleFor (PeerID id, ChordStateContext context, int reqType) {
		P2pSipLogger logger = context.getLogger();
		
	    // A BubbleStorm request skips ring routing and returns a random successor or finger whose
	    // ID is not id, or null when none is available.
	    if (reqType == P2ppConstants.BUBBLE_STORM) {	    	
	    	context.getLogger().debug(
	    			"ChordRoutingTable.findRemotePeerResponsibleFor( ): "+
	    			"A BubbleStorm request, so returning a random peer.");
	    	return getRandomPeerOtherThan (id, context); 
	    }
	    
	    // Dumping the whole table via toString is guarded by the log level because it concatenates
	    // every list.
	    if (logger.checkLevel() >= 6) {
	    	logger.dev("Entering method ChordRoutingTable.findRemotePeerResponsibleFor( ):"+
	    			   " Contents of the routing table:\n"+toString());
	    	logger.dev("ChordRoutingTable.findRemotePeerResponsibleFor( ): "+
	    			   "Key:\n"+id.toString()+"\nMy ID:\n"+fingerTable.getMyId().toString());
	    }
		
		Peer successor = successorList.firstElement();
		Peer result = null; 
		
		// With no successor there is no next hop, so the result is null and is counted below.
		if (successor == null) {
			context.getLogger().log("ChordRoutingTable.findRemotePeerResponsibleFor( ): "+
				   					"WARNING: Successor is null, so returning null.", 2);
	        result = null;
	        
		}
		else
		if (isMySuccessorResponsibleForKey (id, context)) {
			context.getLogger().log(
					"ChordRoutingTable.findRemotePeerResponsibleFor( ): "+
					"Returning the successor; the ID lies between the local peer's ID"+
					" and the successor'sID.", 5);
	        result = successor;
		}
		else {
			logger.debug(
					"ChordRoutingTable.findRemotePeerResponsibleFor( ): The ID is not within the range"
					+ " between the local peer's ID and the successor's ID.");
			// Otherwise the next hop is the closer of the successor-list and finger candidates
			// that precede id; it may be null.
			result = findClosestPrecedingNode (id, context);
		}
		
		// Every null result bumps measurement counter 0, and SELF_LOOKUP requests also bump
		// counter 3.
		if (result == null) {
			context.getMeasurementData().incrementCounter(0);	
			if (reqType == P2ppConstants.SELF_LOOKUP)
				context.getMeasurementData().incrementCounter(3);
		}
		logger.dev("Exiting method ChordRoutingTable.findRemotePeerResponsibleFor( ).");    
	    
	    return result;
	}
	
	
	/**
	 * Chooses between two candidates, one from the successor list and one from the finger table,
	 * each asked for the closest peer preceding id.
	 */
	public Peer findClosestPrecedingNode (PeerID id, ChordStateContext context) {
		Peer sl, ft, result;
		PeerID myID;
		
		context.getLogger().log("Entering method ChordRoutingTable.findClosestPrecedingNode( ).", 6);
		myID = fingerTable.getMyId();
		sl = successorList.findClosestPrecedecessor(id, myID, context); 
		ft = fingerTable.findClosestPredecessor(id, context); 
		
		// If one candidate is missing the other is returned as is, so both being null yields null.
		if (sl == null) {
			return ft;
		}
		else
		if (ft == null) {
			return sl;
		}
		else {
			// The finger is preferred only when its ID passes isWithinRange against sl's ID and
			// id; in every other case the successor-list candidate is used.
			if (ft.getPeerID().isWithinRange(sl.getPeerID(),id)){
		    	context.getLogger().log("ChordRoutingTable.findClosestPrecedingNode( ): "+
		                    		    "The closest preceding node is a finger.", 5);
		        result = ft;
		    }   
		    else {
		    	context.getLogger().log("ChordRoutingTable.findClosestPrecedingNode( ): "+
		    	                        "The closest preceding node is a successor.", 5);
		        result = sl; 
		    }
		}
		context.getLogger().log("Exiting method ChordRoutingTable.findClosestPrecedingNode( ).", 6);
		return result;
	 }
	
	public void setFirstPredecessor (Peer predecessor, ChordStateContext context) {
		// A null argument is not rejected; it is logged and passed to insertElementAt like any
		// other value.
		if (predecessor != null) {
			String unhashedId = predecessor.getUnhashedID();
			if (unhashedId != null && context.getLogger().checkLevel() >= 6)
				context.getLogger().
					log("ChordRoutingTable.setPredecessor( ): predecessor will be set to ("+
						unhashedId+"):\n"+predecessor.toString(), 6);
		}
		else 
			context.getLogger().log("ChordRoutingTable.setPredecessor( ): "+
									"Predecessor will be set to NULL.", 6);
		// The new predecessor always goes to index 0.
		predecessorList.insertElementAt(predecessor, 0, context);
	}
	
	public void predecessorFailed (ChordStateContext context) {  
		// Fingers pointing at the failed predecessor are cleared while its ID is still readable
		// from the list head.
		if (getPredecessor() != null)
			fingerTable.clearAllFingerPointersWithId (getPredecessor().getPeerID(), context);
		
		// The head is read before removeElementAt so the removed peer can be reported to the
		// replica set at index 0 and to the failure history; the list must not be empty here
		// because predecessor is dereferenced below.
		Peer predecessor = predecessorList.elementAt(0);
		predecessorList.removeElementAt(0);
		context.getReplicaSet().sourceRemoved(predecessor, 0, context);
		
		// The failure is recorded together with the self-tuner's latest network size estimate,
		// which includes other peers' estimates.
		SelfTuner st = context.getChordData().getSelfTuner();
		st.getFailureHistory().addFailure(predecessor.getPeerID(), 
				st.getLatestNSEstInclEstsOfOtherPeers());
	}
 
 
	public int updatePredecessorsIfAppropriate (Peer peer, ChordStateContext context, boolean sendConnectToNewNeighbor) {
		Peer predecessor;
		int entriesUpdated = 0;
		
		// Walks r slots; slots past the current list size act as empty, with predecessor left
		// null.
		int r = predecessorList.getR();
	
		for (int i = 0; i < r; i++) {
			predecessor = null;
			if (i < predecessorList.size()) {
				predecessor = predecessorList.elementAt(i);
				// If the peer is already in the list before any slot where it fits, the walk stops
				// and nothing is inserted.
				if (predecessor.compareTo(peer) == 0) {
					break;
				}
			}
			// isPeerBetweenMeAndPredecessor is true for a null predecessor, so a peer not closer
			// than any current entry still fills the first empty slot below r. Example: list [P0],
			// r=3, peer farther than P0: slot 0 fails, slot 1 is null and accepts, so the peer
			// goes to index 1.
			if (isPeerBetweenMeAndPredecessor(peer, predecessor, context)) {
				// With Connect requests enabled only a request is sent, labelled by 1-based
				// position; otherwise the peer is inserted now.
				if (sendConnectToNewNeighbor)
					establishConnection(peer,i,context,predecessorList,"predecessor", 0);
				else
					insert(peer, i, context, predecessorList);
				context.getLogger().log("ChordRoutingTable.updatePredecessorsIfAppropriate( ): "+
										"The peer is closer than the "+(i+1)+"th predecessor.", 6);
				entriesUpdated++;
				// At most one slot is updated, so the return value is 0 or 1.
				break;
			}  
		}
		return entriesUpdated;
	}

	
	public int updateSuccessorsIfAppropriate (Peer peer, ChordStateContext context, boolean sendConnectToNewNeighbor) {
		Peer successor;
		int entriesUpdated = 0;
		
		// Same slot walk as updatePredecessorsIfAppropriate, mirrored toward successors.
		int r = successorList.getR();
	
		for (int i = 0; i < r; i++) {
			successor = null;
			if (i < successorList.size()) {
				successor = successorList.elementAt(i);
				if (successor.compareTo(peer) == 0) {
					break;
				}
			}  
			// A null slot is accepted by isIDBetweenMeAndSuccessor, so a peer not closer than any
			// current successor fills the first empty slot below r.
			if (isIDBetweenMeAndSuccessor(peer.getPeerID(), successor, context)) {
				if (sendConnectToNewNeighbor)
					establishConnection(peer,i,context,successorList,"successor", 1);
				else 
					insert(peer, i, context, successorList);
				entriesUpdated++;
				break;
			}
		}
		return entriesUpdated;
	}


	/**
	 * @throws IllegalArgumentException if the neighbor type is neither predecessor nor successor
	 */
	public void updateNeighborsIfAppropriate (Peer peer, ChordStateContext context, 
											  boolean sendConnectToNewNeighbor,
											  int neighborType) {
		int entriesUpdated = 0;
		
		context.getLogger().log("Entering method ChordRoutingTable.updateNeighborsIfAppropriate( ).", 6);
		
		// The local peer is never added as its own neighbor.
		if (peer.getPeerID().compareTo(fingerTable.getMyId()) == 0) {
			context.getLogger().log("ChordRoutingTable.updateNeighborsIfAppropriate( ): "+
					  				"The peer passed as an argument is the local peer.", 5);
			return;
		}
		
		// Codes 0 and 1 are the same predecessor and successor codes that isPredecessorOrSuccessor
		// returns; any other value throws before any list is touched.
		if (neighborType == 0)
			entriesUpdated = updatePredecessorsIfAppropriate(peer, context, sendConnectToNewNeighbor);
			else if (neighborType == 1)
				entriesUpdated += updateSuccessorsIfAppropriate(peer, context, sendConnectToNewNeighbor);
				else {
					throw new IllegalArgumentException (
							"ChordRoutingTable.updateNeighborsIfAppropriate( ): "+
							"Invalid neighbor type: "+IceUtils.peerTypeToStr(neighborType));
				}
		
		if (entriesUpdated == 0) {
			context.getLogger().log("ChordRoutingTable.updateNeighborsIfAppropriate( ): "+
									"The peer was not closer than the existing neighbors.", 6);
		} 
		else {
			context.getLogger().log("ChordRoutingTable.updateNeighborsIfAppropriate( ): "+
				    				"Number of neighbor pointers updated: "+entriesUpdated+".", 5);
		}
	}


	public boolean updateFingerOnConnectResponse (Peer peer, ChordStateContext context) {
		Finger finger;
	
		// Only a peer already present as a finger is handled; false tells the caller the response
		// matched no finger.
		int index = fingerTable.indexOf(peer.getPeerID());
		if (index < 0) {
			return false;
		}
		else {
			finger = fingerTable.elementAt(index);
			// The flag is set only once, so later responses for the same finger skip the endpoint
			// copy.
			if (!(finger.isConnectionEstablished())) {
				finger.setConnectionEstablished(true, context);
				
				context.getLogger().log("ChordRoutingTable.updateFingerOnConnectResponse( ): "+
										"The 'connectionEstablished' flag of finger "+
										index+" was set.", 6); 
				
				// On an unreliable transport a finger without an IP endpoint takes the endpoint
				// and group from the responding peer; an existing endpoint is kept.
				if (context.getConfigData().isUnreliableTransport()) {
					if (finger.getPeer().getIpEndpoint() == null) {
						if (context.getLogger().checkLevel() >= 5) {
							context.getLogger().debug("ChordRoutingTable.updateFingerOnConnectResponse( ): "+
												 "Setting the finger's transport address to "+
												 peer.getIpEndpoint().toString()+", and group "+
												 "to "+peer.getGroup());
						}
						finger.getPeer().setIpEndpoint(peer.getIpEndpoint());
						finger.getPeer().setGroup(peer.getGroup());
					}
				} 
			}
			// PNS is not started here; this log only reports the flags.
			context.getLogger().log(
					"ChordRoutingTable.updateFingerOnConnectResponse( ): "+
					"Not starting PNS: USE_PNS: false"+
					", disablePNS: "+finger.getDisablePNS()+", PNS already "+
					"done: "+finger.getFingerSet().PNSAlreadyDone(), 5); 
			// A set disablePNS flag is cleared on every response, whether or not the connection
			// flag was new.
			if (finger.getDisablePNS())
				finger.setDisablePNS(false);
		}
		// True whenever the peer is a finger, even if it was already marked connected.
		return true;
	}


	/**
	 * Decides whether testedPeer lies strictly between predecessor and the local peer going around
	 * the ring, so that it would be a closer predecessor.
	 */
	public boolean isPeerBetweenMeAndPredecessor (
			       Peer testedPeer, 
			       Peer predecessor, 
			       ChordStateContext context) {
		P2pSipLogger logger = context.getLogger();
		logger.dev ("Entering method ChordRoutingTable.isPeerBetweenMeAndPredecessor( ).");
		
		boolean result;

		PeerID myId =  fingerTable.getMyId();

		int testedToMyId =  testedPeer.getPeerID().compareTo (myId);
		
		// The local peer itself never counts as closer.
		if (testedToMyId == 0) {
			result = false;
		}
		else
		if (predecessor == null) {
			logger.debug (
					"ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): Predecessor "+
					"pointer was null, so returning true.");
			result = true;
		}
		else {
			if (logger.checkLevel() >= 6) {
				logger.dev("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ):"+
						   "predecessor:\n"+predecessor.toString());
				logger.dev("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ):"+
						   "tested peer:\n"+testedPeer);
				logger.dev("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ):"+
							"my ID:\n"+fingerTable.getMyId().toString());
			}
			int predToMyId =  predecessor.getPeerID().compareTo (myId);
			int testedToPred =  testedPeer.getPeerID().compareTo (predecessor.getPeerID());
			
			//if it is identical, return false
			if (testedToPred == 0) {
				return false;
			}
			
			// we have the ring, like: me, tested, predecessor
			if ((testedToMyId < 0) && (predToMyId < 0)) {
				if (testedToPred > 0) {
					context.getLogger().log(
							"ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
							"Tested peer is closer than the predecessor (case 1).", 5);
					result = true;
				}		
				else {
					context.getLogger().log(
							"ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
							"Tested peer is NOT closer than the predecessor (case 1).", 5);
					result = false;
				}
			}
			
			// we have the ring, like: me, predecessor, tested
			else
			if ((testedToMyId < 0) && (predToMyId > 0)) {
				// the tested peer is always closer than the predecessor in this case
				context.getLogger().log(
						"ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
						"Tested peer is closer than the predecessor (case 2).", 5);
				// Example me=100, pred=200, tested=50: the interval from 200 wraps past the top
				// and reaches 50 before 100.
				result = true;
			}
			
			// we have the ring, like: predecessor, me, tested
			else
			if ((testedToMyId > 0) && (predToMyId > 0)) {
				// Both above me: the interval from pred wraps, so tested is closer only above
				// pred. Example me=10, pred=200: tested=230 gives true, tested=150 gives false.
				if (testedToPred > 0) {
					context.getLogger().log(
							"ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
							"Tested peer is closer than the predecessor (case 3).", 5);
					result = true;
				}		
				else {
					context.getLogger().log(
							"ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
							"Tested peer is NOT closer than the predecessor (case 3).", 5);
					result = false;
				}
			}
			else
			if ((testedToMyId > 0) && (predToMyId < 0)) {
				// the predecessor is always closer than the tested peer in this case
				context.getLogger().log(
						"ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
						"Predecessor is closer than the tested peer.", 5);
				// Example me=100, pred=40, tested=150: 150 lies outside the interval from 40 up to
				// 100.
				result = false;
			}
			else {
				// Only a predecessor whose ID equals the local ID reaches this point, since the
				// other two comparisons are already nonzero; it throws RuntimeException.
				throw new RuntimeException("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
						"Reached a code block which should never be reached!");
			}
		}
		context.getLogger().log("Exiting method ChordRoutingTable.isPeerBetweenMeAndPredecessor( ).", 6);
		return result;
	}

	
    public boolean isIDBetweenMeAndSuccessor (
    		PeerID testedID, 
    		Peer successor, 
    		ChordStateContext context) {
    	boolean result;

    	PeerID me =  fingerTable.getMyId();

    	int meToTested = me.compareTo(testedID);
    	// The local ID is never between itself and the successor.
    	if (meToTested == 0) {
    		result = false;
    	}
    	else
    	if (successor == null) {
    		// With no successor every other ID is taken to be in range.
    		context.getLogger().log("ChordRoutingTable.isIDBetweenMeAndSuccessor( ): "+
    								"The successor is NULL, so returning true.", 5);
    		return true;
    	}
    	else {
    		PeerID succ = successor.getPeerID();
    		int meToS = me.compareTo(succ);
    		int sToTested = succ.compareTo(testedID);
    		// if the successor is identical to the tested id, return false
    		if (sToTested == 0) {
    			// An ID equal to the successor's gives false, so in effect the interval excludes
    			// both ends.
    			return false;
    		}
    		// me,testedID,succ
    		if ((meToTested < 0) && (meToS < 0) && (sToTested >= 0)) {
    			// Example me=10, succ=50, tested=30: no wrap.
    			context.getLogger().log("ChordRoutingTable.isIDBetweenMeAndSuccessor( ): "+
    					"case 1: me < testedID, me < succ and succ >= testedID.", 5);
    			result = true;
    		}
    		// succ,me,testedID
    		else
		    if ((meToTested < 0) && (meToS > 0) && (sToTested <= 0)) {
		    	// Example me=200, succ=30, tested=230: the interval wraps past the top and tested
		    	// lies before the wrap.
		    	context.getLogger().log("ChordRoutingTable.isIDBetweenMeAndSuccessor( ): "+
				    					"case 2: me < testedID, me > succ and succ <= testedID.", 5);
		    	result = true;
		    }
		    // testedID,succ,me
		    else 
			if ((meToTested > 0) && (meToS > 0) && (sToTested >= 0)) {
		    	// Example me=200, succ=30, tested=10: the interval wraps and tested lies after the
		    	// wrap.
		    	context.getLogger().log("ChordRoutingTable.isIDBetweenMeAndSuccessor( ): "+
										"case 3: me < testedID, me < pred and pred < testedID.", 5);
		        
				result = true;
		    }
			else {
				// Any other layout is outside, e.g. me=10, succ=50, tested=80.
				result = false;
		    }
    	}
    	return result;
    }

    /**
     * Sets the first successor. If the given peer is the local peer,
     * nothing is done.
     * 
     * @param successor the remote peer to become the first successor
     */
    public void setFirstSuccessor (Peer successor, ChordStateContext context) { 
    	if (successor.getPeerID().compareTo(fingerTable.getMyId()) == 0) {
			context.getLogger().log("ChordRoutingTable.setFirstSuccessor(): "+
									"The peer provided as an argument is the local "+
									"peer, so not doing anything.", 5);
			return;  
		}
    	
    	successorList.insertElementAt(successor, 0, context);
    	
    	String unhashedId;
		
    	unhashedId = successor.getUnhashedID();
    	if (unhashedId != null) {
    		context.getLogger().log("ChordRoutingTable.setFirstSuccessor( ): successor was set to: '"+
    			 			 		unhashedId+"'.", 5);
    	}
    }

    
    public void removeFirstSuccessor (ChordStateContext context) {
    	PeerID successorsID;
    	context.getLogger().log("Entering method ChordRoutingTable.removeSuccessor().", 6);
    	
    	// An empty list is only logged, so the call changes nothing in that case.
    	if (!successorList.isEmpty()) {
    		// The ID is read before removal so fingers with the same ID can be cleared and the
    		// failure recorded afterwards.
    		successorsID = successorList.elementAt(0).getPeerID();
    		fingerTable.clearAllFingerPointersWithId(successorsID, context);
    		successorList.removeElementAt(0);
    		// The replica set is told the target at index 0 is gone, matching the removal just
    		// made.
    		context.getReplicaSet().targetRemoved(0, context);
    		
    		SelfTuner st = context.getChordData().getSelfTuner();
    		st.getFailureHistory().addFailure(successorsID, 
    				st.getLatestNSEstInclEstsOfOtherPeers());
    	}
    	else {
    		context.getLogger().log("ChordRoutingTable.removeSuccessor( ): The successor list is "+
    								"empty, so cannot remove anything.", 5);
    	}
    	context.getLogger().log("Exiting method ChordRoutingTable.removeSuccessor().", 6);
    }
    
    
    
    /**
     * Concatenates predecessors, successors and fingers in that order without removing duplicates;
     * getPeersWithUniqueIDs is the variant that does.
     */
    public Vector getAllPeers (ChordStateContext context) {
    	context.getLogger().log("Entering method ChordRoutingTable.getAllPeers( ).", 6);
    	Vector all = new Vector(1, 0);
    	Vector successors;
    	Vector fingers;
    	
    	for (int i = 0; i < predecessorList.size(); i++) {
    		all.addElement(predecessorList.elementAt(i));
    	}
    	
    	successors = getSuccessors(context);
    	for (int i = 0; i < successors.size(); i++) {
    		all.addElement((Peer)successors.elementAt(i));
    	}
    	
    	fingers = getFingers(context);
    	for (int i = 0; i < fingers.size(); i++) {
    		all.addElement((Peer)fingers.elementAt(i));
    	}
    	
    	context.getLogger().log("Exiting method ChordRoutingTable.getAllPeers( ), "+
    							"returning "+all.size()+" peers.", 6);
    	return all;
    }
    
    

    public Vector getFingers (ChordStateContext context) {
    	Vector result;
    	
    	context.getLogger().log("Entering method ChordRoutingTable.getFingers( )", 6);
    	result = fingerTable.getFingers();
    	context.getLogger().log("Exiting method ChordRoutingTable.getFingers( )", 6);
    	return result;
    }


    public Vector getPredecessors (Peer newPredecessor, ChordStateContext context) {
    	// Never returns null: the list's current contents, else newPredecessor alone, else an
    	// empty vector.
    	Vector predecessors = new Vector(1, 0);
    	
    	context.getLogger().log("Entering method ChordRoutingTable.getPredecessors( )", 6);
    	
    	if (!predecessorList.isEmpty()) {
    		if (context.getLogger().checkLevel() >= 6) {
    			context.getLogger().log("ChordRoutingTable.getPredecessors( ): Predecessor list "+
    						  			"is not empty, so returning its contents in a NeighborTable "+
    						  			"object:\n"+predecessorList.toString(), 5);
    		}
    		for (int i = 0; i < predecessorList.size(); i++) {
    			predecessors.addElement(predecessorList.elementAt(i));
    		}	
    	}
    	else if (newPredecessor != null) {
    		context.getLogger().log("ChordRoutingTable.getPredecessors( ): Predecessor list is empty, "+
    							    "so returning the new predecessor's ID "+
    							    "in a NeighborTable object.", 5);
    		predecessors.addElement(newPredecessor);
    	}
    	else {
    		context.getLogger().log("ChordRoutingTable.getPredecessors( ): No predecessors to return.", 5);
    	}
    	
    	context.getLogger().log("Exiting method ChordRoutingTable.getPredecessors( )", 6);
    	
    	return predecessors;
    }


    public Vector getSuccessors (ChordStateContext context) {
    	// A new vector is filled, so callers can add or remove entries without altering the
    	// successor list itself.
    	Vector successors = new Vector(1, 0);
    	
    	for (int i = 0; i < successorList.size(); i++) {
    		successors.addElement(successorList.elementAt(i));
    	}
    	context.getLogger().log("ChordRoutingTable.getSuccessors( ): "+successorList.size()+
    			 			    " successors will be returned.", 5);
    	return successors;   
    }



	/**
	 * rt holds PeerInfo entries; each one's Peer is offered to the finger table in order.
	 */
	public void initializeFingerPointers (Vector rt, ChordStateContext context) {
		PeerInfo pi;
		Peer p;
		boolean enableNewFingers = false;
		boolean fingerUpdated;
		
		context.getLogger().log("Entering method ChordRoutingTable.initializeFingerPointers( ).", 6);
		
		// Boolean property 1 decides whether new fingers wait for a Connect/Attach exchange; when
		// it is false they are enabled at once.
		if (!ChordConstants.getInstance().getBooleanProperty(1)) {
			context.getLogger().log("ChordRoutingTable.initializeFingerPointers( ): New fingers "+
									"will be enabled right away (no Connect requests will be sent).", 5);
			enableNewFingers = true;
		}
		
		for (int i = 0; i < rt.size(); i++) {
			pi = (PeerInfo)rt.elementAt(i);
			p = pi.getPeerObject();
			
			fingerUpdated = fingerTable.initializeFinger(p, enableNewFingers, context);
			
			// A request is sent only for fingers the table reports as updated, and only when they
			// were not enabled directly.
			if (!enableNewFingers && fingerUpdated) {
				ChordUtils.sendConnectOrAttach(context, p, "finger", 2);
			}
		}
		context.getLogger().log("Exiting method ChordRoutingTable.initializeFingerPointers( ).", 6);
	}



    private void establishConnection (
    		Peer peer, int pos, ChordStateContext context, 
    		NeighborList list, String info, int neighborType) {
    	
		// The label is the role plus a 1-based position, e.g. pos 1 gives "successor2"; the peer
		// is not inserted into any list here.
		ChordUtils.sendConnectOrAttach(context, peer, info+(pos+1), neighborType);
		context.getLogger().log("ChordRoutingTable.establishConnectionOrInsert( ): A Connect/Attach "+
			 			     		"request was sent", 6);
		if (context.getConfigData().getTransport().equalsIgnoreCase("tcp"))
			return;
    }
    
    
	private void insert (Peer peer, int pos, ChordStateContext context, NeighborList list) {
		P2pSipLogger logger = context.getLogger();
		
		context.getLogger().log("ChordRoutingTable.establishConnectionOrInsert( ): "+
	  							"Inserting a peer to the neighbor list.", 5);
		
		// A peer without an IP endpoint is refused and logged as an error, so no such entry enters
		// a list through this path.
		if (peer.getIpEndpoint() == null) {
			logger.error("ChordRoutingTable.insert( ): Trying to add a"+
				      	 " peer with a null IP to the pred or succ table!");
			return;
		}
		list.insertElementAt(peer, pos, context);
	}
    

    private boolean presentOnList (Vector list, Peer peer) {
    	Peer current;
    	
    	for (int i = 0; i < list.size(); i++) {
    		current = (Peer)list.elementAt(i);
    		if (current.compareTo(peer) == 0)
    			return true;
    	}
    	return false;
    }




	/**
	 * Fills neighbor lists during a join from the admitting peer's lists: predecessors holds its
	 * predecessors and successors its successors, both as PeerInfo.
	 */
	public void updateNeighborsOnJoin (Peer successor, Vector predecessors,
			Vector successors, ChordStateContext context) {
		int i;
		PeerInfo pi;
		Peer peer, successorsPredecessor;
		PeerInfo successorsPredecessorPi;
	

		context.getLogger().log("Entering method ChordRoutingTable.updateNeighborsOnJoin( ).", 6);

		// Both loops below are bounded by the successor list's r.
		int r = successorList.getR();
		PeerID myId = fingerTable.getMyId();
		
		// Property 1 chooses between sending Connect/Attach requests and inserting peers directly,
		// as in fixFinger.
		boolean sendConnectToNewNeighbor = ChordConstants.getInstance().getBooleanProperty(1);
		i = 0;

		context.getLogger().log("ChordRoutingTable.updateNeighborsOnJoin( ): The admitting peer's predecessor "+
				"list will be processed.", 5);

		if ((predecessors != null) && (!predecessors.isEmpty())) {
			successorsPredecessorPi = (PeerInfo)predecessors.firstElement();
			successorsPredecessor = successorsPredecessorPi.getPeerObject();

			// If the successor's first predecessor is not this peer, that predecessor becomes this
			// peer's first predecessor.
			if (successorsPredecessor.getPeerID().compareTo(myId) != 0) {
				if (context.getLogger().checkLevel() >= 5) {
					context.getLogger().log("ChordRoutingTable.updateNeighborsOnJoin( ): "+
										"The successor's first predecessor was NOT this "+
										"peer: successor's predecessor:\n"+
										successorsPredecessor.getPeerID().toString()+
										"\nmy ID:\n"+fingerTable.getMyId().toString(), 5);
				}
				setFirstPredecessor (successorsPredecessor, context); 
				
				if (sendConnectToNewNeighbor) {
					context.getLogger().log("ChordRoutingTable.updateNeighborsOnJoin( ): "+
										"Sending a Connect/Attach request to the first "+
										"predecessor.", 5);
					ChordUtils.sendConnectOrAttach(context, successorsPredecessor, "predecessor1", 
							0);
				}
				// The remaining entries go to the same indices 1 to r-1, skipping any entry with
				// the local ID; e.g. r=3 with 5 entries fills indices 1 and 2.
				i = 1;
				while ((i < predecessors.size()) && (i < r)) {
					pi = (PeerInfo)predecessors.elementAt(i);
					peer = pi.getPeerObject();
					if (peer.getPeerID().compareTo(myId) != 0) {
						if (sendConnectToNewNeighbor)
							establishConnection(peer,i,context,predecessorList,"predecessor",
									0);
						else if (!sendConnectToNewNeighbor)
							insert(peer, i, context, predecessorList);
					} 
					i++;
				}
			}
			else {
				context.getLogger().log("ChordRoutingTable.updateNeighborsOnJoin( ): "+
									"The successor's predecessor is this peer.", 5);
				// The successor already lists this peer as its predecessor, so the successor
				// itself is set as first predecessor.
				setFirstPredecessor(successor, context);
			}
		}
		
		context.getLogger().log("ChordRoutingTable.updateNeighborsOnJoin( ): The admitting peer's successor "+
								"list will be processed.", 5);

		if ((successors != null) && (!(successors.isEmpty()))) {
			// Index 0 is left for the successor; its successors go to indices 1 to r-1, e.g. r=4
			// places entries 0, 1, 2 at 1, 2, 3.
			i = 0;
			while ((i < successors.size()) && (i < r - 1)) {
				pi = (PeerInfo)successors.elementAt(i);
				peer = pi.getPeerObject(); 
				if (sendConnectToNewNeighbor)
					establishConnection(peer,i+1,context,successorList,"successor", 
							1);
				else if (!sendConnectToNewNeighbor)
					insert(peer, i+1, context, successorList);
				
				i++;
			}
		}
		context.getLogger().log("Exiting method ChordRoutingTable.updateNeighbors( ).", 6);
	}


	/* This method does not change the routing table.
	 */
	public Peer getPeer (PeerID id) {
		int index = -1;
		
		if (id == null) {
			throw new IllegalArgumentException(
					"ChordRoutingTable.getPeer( ): The Peer-ID provided as an argument is null!");
		}
		
		// Lists are searched in the order predecessors, successors, fingers, and the first hit is
		// returned, so a peer present in several places comes from the predecessor list.
		if ((index = predecessorList.indexOf(id)) >= 0)
			return predecessorList.elementAt(index);
		
		if ((index = successorList.indexOf(id)) >= 0)
			return successorList.elementAt(index);
		
		if ((index = fingerTable.indexOf(id)) >= 0)
			return fingerTable.elementAt(index).getPeer();
		
		return null;
	}

	/**
	 * Remove all Peers with the given ID from the routing table.	 
	 * @param peerID Peer-ID identifying the Peer(s) to be removed.
	 * @return true if at least one peer was removed, otherwise false.
	 */
	public boolean removePeer (PeerID peerID, ChordStateContext context) {
		int index = -1;
		Finger finger = null;
		Peer predecessor;
		int count = 0;
		
		context.getLogger().log("Entering method ChordRoutingTable.removePeer( ).", 6);

		if (peerID == null) {
			context.getLogger().log("Exiting ChordRoutingTable.removePeer( ): WARNING: the peer-ID provided "+
									"as an argument is NULL!", 2);
			return false;
		}	
		
		// indexOf is repeated after each removal because indices shift and the same ID can appear
		// more than once; each removed predecessor is reported with its old index.
		while ((index = predecessorList.indexOf(peerID)) >= 0) {
			predecessor = predecessorList.elementAt(index);
			predecessorList.removeElementAt(index);
			context.getLogger().log("ChordRoutingTable.removePeer( ): One of the predecessors ("+
									index+"th) was removed.", 5);
			context.getReplicaSet().sourceRemoved(predecessor, index, context);
			count++;
		}
		
		// Successors follow the same pattern, reporting each index to the replica set as a removed
		// target.
		while ((index = successorList.indexOf (peerID)) >= 0) {
			successorList.removeElementAt (index);
			context.getReplicaSet().targetRemoved(index, context);
			context.getLogger().log("ChordRoutingTable.removePeer( ): One of the successors ("+
									index+"th) was removed.", 5);
			count++;
		}
		
		// Fingers are cleared rather than removed; the loop ends only because a cleared finger no
		// longer matches indexOf.
		while ((index = fingerTable.indexOf(peerID)) >= 0) {
			fingerTable.clearFingerAt(index, context);
			context.getLogger().log("ChordRoutingTable.removePeer( ): One of the fingers ("+
									index+"th) was cleared.", 5);
			count++;
		}
		
		if (count == 0 && context.getLogger().checkLevel() >= 5) {
			context.getLogger().log("ChordRoutingTable.removePeer( ): Could not find the specified "+
									"Peer-ID '"+peerID.toString(2)+"' from the "+
									"routing table!", 5);
		}
		
		// Follow-up runs only when something was removed and that left either neighbor list empty.
		if (count > 0 && (successorList.isEmpty() || predecessorList.isEmpty()))
			actionsOnNeighborListEmpty(peerID, context);
		
		context.getLogger().log("Exiting method ChordRoutingTable.removePeer( ).", 6);
		
		if (count > 0)
			return true;
		else
			return false;
	}

	private void actionsOnNeighborListEmpty (PeerID peerID, ChordStateContext context) {
		// States 4 and 12 skip all follow-up.
		int state = context.getChordData().getState();
		
		if (state != 4 &&
			state != 12) {
			if (successorList.isEmpty()) {
				context.getLogger().log("ChordRoutingTable.actionsOnNeighborListEmpty( ): "+
						                "WARNING: The successor list became empty. "+
						                "Size of predecessor list: "+predecessorList.size()+
						                ". Current state: "+ChordStateId.stateName(state)+".", 2);
				// With r of 1 there is no backup successor, so the first non-empty finger whose ID
				// differs from the removed one is promoted; if none exists the list stays empty.
				if (successorList.getR() == 1) {
					context.getLogger().
						log("ChordRoutingTable.actionsOnNeighborListEmpty( ): "+
							"WARNING: Successor list is not being used and the "+
							"only successor was removed. Using the first non-empty "+
							"finger as the first successor.", 2);
					Finger firstFinger = fingerTable.findFirstNonEmptyFingerNotEqualTo(peerID);
					if (firstFinger != null && firstFinger.getPeer() != null)
						setFirstSuccessor(firstFinger.getPeer(), context);
				}
				// The time is stamped once, while the field is still -1, and not in state 11; the
				// current state is read again here rather than reusing state.
				if (timeWhenSuccListBecameEmpty < 0 &&
					context.getChordData().getState() != 11) {
					context.getMeasurementData().incrementCounter(18);
					timeWhenSuccListBecameEmpty = MyTimer.getTime();
				}
			}
			
			if (predecessorList.isEmpty()) {
				context.getLogger().log("ChordRoutingTable.actionsOnNeighborListEmpty( ): "+
						                "WARNING: The predecessor list became empty. "+
						                "Size of successor list: "+successorList.size()+
						                ". Current state: "+ChordStateId.stateName(state)+".", 2);
				
				// Same one-time stamp as for the successor list, with counter 19.
				if (timeWhenPredListBecameEmpty < 0 &&
					context.getChordData().getState() != 11) {
					context.getMeasurementData().incrementCounter(19);
					timeWhenPredListBecameEmpty = MyTimer.getTime();
				}
			}
		}
	}


	public Finger getNextFingerToFix (ChordStateContext context) {
		return fingerTable.getNextFingerToFix(context);	
	}



	public void fixFinger (Peer p, ChordStateContext context, long transID) {
		// Mirrors initializeFingerPointers for one finger: enabled immediately when Connect
		// requests are off, otherwise a request is sent if fixFinger reports a change.
		boolean useConnectRequests = ChordConstants.getInstance().getBooleanProperty(1);
		boolean enableFingerImmediately = !useConnectRequests;
		boolean fingerFixed = fingerTable.fixFinger(p, enableFingerImmediately, context, transID);
		if (!enableFingerImmediately && fingerFixed) {
			ChordUtils.sendConnectOrAttach(context, p, "finger", 
					2);
		}	

	}


	public FingerTable getFingerTable () {
		return fingerTable;
	}

	/**
	 * Returns true if the given peer is either a predecessor or a
	 * successor in the routing table.
	 */
	public boolean isNeighbor (Peer peer) {
		if (peer == null) {
			throw new IllegalArgumentException("ChordRoutingTable.isNeighbor( ): "+
				"the peer provided as an argument is NULL!");
		}
		
		// Only the predecessor and successor lists are checked; being a finger does not make a
		// peer a neighbor here.
		if (predecessorList.indexOf(peer.getPeerID()) >= 0)
			return true;
		
		if (successorList.indexOf(peer.getPeerID()) >= 0)
			return true; 
		return false;
	}


	public int isPredecessorOrSuccessor (Peer peer) {
		if (peer == null) {
			throw new IllegalArgumentException("ChordRoutingTable.isNeighbor( ): "+
					"the peer provided as an argument is NULL!");
		}
		
		// A peer in both lists reports 0 because the predecessor list is checked first; 4 means
		// neither.
		if (predecessorList.indexOf(peer.getPeerID()) >= 0)
			return 0;
	
		if (successorList.indexOf(peer.getPeerID()) >= 0)
			return 1; 
		return 4;
	}



	/**
	 * Returns true if the given peer is a finger in the routing table.
	 */
	public boolean isFinger (Peer peer, ChordStateContext context) {
		// A null peer or a peer with a null ID is logged and treated as not a finger.
		if (peer != null && peer.getPeerID() != null) {			
			if (fingerTable.indexOf(peer.getPeerID()) >= 0)
				return true;
			else
				return false;
		}
		else {
			context.getLogger().log("ChordRoutingTable.isFinger( ): "+
									"WARNING: the peer provided as an argument is NULL!", 2);
			return false;
		}
	}


	public boolean isFinger (PeerID pid) {
		// Unlike the Peer overload, a null ID returns false without logging.
		if (pid == null){
			return false;
		}
		if (fingerTable.indexOf(pid) >= 0)
			return true;
		else
			return false;
	}


	public void setOnCycle(boolean value) {
		onCycle=value;
	}    

	public boolean getOnCycle() {
		return onCycle;
	}


	public void clearTimeWhenPredListBecameEmpty() {
		timeWhenPredListBecameEmpty = -1;
	}
	
	public void clearTimeWhenSuccListBecameEmpty() {
		timeWhenSuccListBecameEmpty = -1;
	}
	
	public long getTimeWhenPredListBecameEmpty () {
		return timeWhenPredListBecameEmpty;
	}
	
	public long getTimeWhenSuccListBecameEmpty () {
		return timeWhenSuccListBecameEmpty;
	}


	/**
	 * Always returns null; only logs when a neighbor list is empty.
	 */
	public SizeEstimate simpleSizeEstimate (ChordStateContext context) {
		if (predecessorList.isEmpty()) {
			context.getLogger().debug("ChordRoutingTable.simpleSizeEstimate( ): "+
									  "The predecessor list is empty, so returning "+
									  "0.");
			return null;
		}
		if (successorList.isEmpty()) {
			context.getLogger().debug("ChordRoutingTable.simpleSizeEstimate( ): "+
									  "The successor list is empty, so returning "+
									  "0.");
			return null;
		}			
		return null;
	}


	/* The peers from the successor list and predecessor list are used to estimate the 
	 * network size. According to the differences between neighbor-IDs, we can estimate
	 * the ring size from each pair of neighbor-IDs. estimate = Chord-ID-Length/(nextID - prevID)
	 * Inverse: 1/estimate = (nextID - prevID)/Chord-ID-Length. Therefore, for n pairs 
	 *          the average value will be (sum_of_all_diffs)/(n*Chord-ID-Length).
	 */
	public SizeEstimate estimateNetworkSize (ChordStateContext context) 
			throws NumberFormatException {
		SumOfPeerIDs sum;
		Peer predN,predNPlusOne,succN,succNPlusOne;
		PeerID difference;
		int count = 0;
		
		// Either empty list ends the estimate with null.
		if (predecessorList.isEmpty()) {
			context.getLogger().debug("ChordRoutingTable.estimateNetworkSize( ): "+
									  "The predecessor list is empty, so returning "+
									  "0.");
			return null;
		}
		if (successorList.isEmpty()) {
			context.getLogger().debug("ChordRoutingTable.estimateNetworkSize( ): "+
									  "The successor list is empty, so returning "+
									  "0.");
			return null;
		}			
		
		int timesMaxExceeded = 0;
		
		PeerID me = fingerTable.getMyId();
		int peerIDLen = me.getLength();
		
		// The accumulator starts as a zero PeerID of the local ID's length, so every gap is added
		// at the same width.
		sum = new SumOfPeerIDs (new PeerID (new byte [peerIDLen]),0);
		
		PeerID previousDiff = null;
		Vector allDiffs = new Vector (1,0);
		
		// Gaps between adjacent predecessors; the bound size-2 covers pairs (0,1) to
		// (size-3,size-2), e.g. 4 predecessors give the gaps P0-P1 and P1-P2.
		for (int i = 0; i < predecessorList.size()-2; i++) {
			context.getLogger().debug(
					"ChordRoutingTable.estimateNetworkSize( ): Calculating the distance between "+
					"predecessor "+i+" and predecessor "+(i+1)+".");
			
			predN = predecessorList.elementAt(i);
			predNPlusOne = predecessorList.elementAt(i+1);
			difference = 
				PeerID.distance(predN.getPeerID(), predNPlusOne.getPeerID());
			
			// A zero gap is only warned about and still counted.
			if (difference.isZero()) {
				context.getLogger().warning("ChordRoutingTable.estimateNetworkSize( ): "+ 
						"The difference between two predecessors is zero!");
			}
			
			if ((i == (predecessorList.size()-2)) && (previousDiff != null)) {
				previousDiff.shiftToLeftByOne3();
				if (difference.compareTo(previousDiff) > 0) {
					break;
				}
			}
			
			allDiffs.addElement(difference);
			// timesMaxExceeded collects each addition's getTimesMaxValueExceeded so the overflow
			// travels with the sum.
			sum = PeerID.addToPeerID(sum.getSum(), difference);
			timesMaxExceeded += sum.getTimesMaxValueExceeded();
			
			count++;
			previousDiff = difference;
		}
		
		context.getLogger().debug("ChordRoutingTable.estimateNetworkSize( ): "+
				"Calculating the distance between the local peer and "+
				" predecessor 0.");
		// The gaps on each side of the local peer are always added, so count is at least 2.
		difference = PeerID.distance(me, predecessorList.elementAt(0).getPeerID());
		allDiffs.addElement(difference);
		sum = PeerID.addToPeerID (sum.getSum(), difference);
		timesMaxExceeded += sum.getTimesMaxValueExceeded();
		count++;
		
		context.getLogger().debug("ChordRoutingTable.estimateNetworkSize( ): "+
				"Calculating the distance between successor 0 "+
				"and the "+" local peer.");
		difference = PeerID.distance(successorList.elementAt(0).getPeerID(), me);
		allDiffs.addElement(difference);
		sum = PeerID.addToPeerID (sum.getSum(), difference);
		timesMaxExceeded += sum.getTimesMaxValueExceeded();
		count++;
		
		// Gaps between adjacent successors, at most size-1 of them.
		for (int i = 0; i < successorList.size()-1; i++) {
			context.getLogger().debug(
					"ChordRoutingTable.estimateNetworkSize( ): Calculating the distance between "+
					"successor "+(i+1)+" and successor "+i+".");
			
			succN = successorList.elementAt(i);
			succNPlusOne = successorList.elementAt(i+1);
			difference = 
				PeerID.distance(succNPlusOne.getPeerID(), succN.getPeerID());
			
			if (difference.isZero()) {
				context.getLogger().warning("ChordRoutingTable.estimateNetworkSize( ): "+ 
						"The difference between two succssors is zero!");
			}
			
			// Skip the last difference if it is much larger than the previous one
			if ((i == (successorList.size()-2)) && (previousDiff != null)) {
				// Before the last successor gap is added, previousDiff is passed through
				// shiftToLeftByOne3 and the gap is dropped if it still exceeds the result.
				previousDiff.shiftToLeftByOne3();
				if (difference.compareTo(previousDiff) > 0) {
					break;
				}
			}
			
			allDiffs.addElement(difference);
			sum = PeerID.addToPeerID(sum.getSum(), difference);
			timesMaxExceeded += sum.getTimesMaxValueExceeded();
			count++;
			previousDiff = difference;
		}
		
		// Example: 3 predecessors and 2 successors give 1 predecessor gap, the 2 gaps beside the
		// local peer and 1 successor gap, so count is 4 unless that last gap is dropped; SelfTuner
		// turns sum, overflow and count into the estimate.
		return (SelfTuner.getSizeEstimateBasedOnDist(peerIDLen, timesMaxExceeded, count, 
				sum, context, allDiffs));
	}


	/**
	 * Returns the peers in the routing table belonging to the given group.
	 */
	public Vector getPeersInGroup (int groupID, ChordStateContext context) {
		Vector matchesF, matchesP, matchesS; 
		Vector result = new Vector (1,0);
		
		matchesF = fingerTable.getPeersInGroup (groupID);
		matchesP = predecessorList.getPeersInGroup (groupID, context);
		matchesS = successorList.getPeersInGroup (groupID, context);
		
		// Result order is successors, then predecessors, then fingers; a peer present in several
		// places appears more than once.
		for (int i = 0; i < matchesS.size(); i++) {
			result.addElement (matchesS.elementAt(i));
		}
		
		for (int i = 0; i < matchesP.size(); i++) {
			result.addElement (matchesP.elementAt(i));
		}
		
		for (int i = 0; i < matchesF.size(); i++) {
			result.addElement (matchesF.elementAt(i));
		}
			
		return result;
	}
	
	
	public boolean contains (PeerID pid) {
		// Same search order as getPeer, without its null check, answering only whether a match
		// exists.
		if (predecessorList.indexOf(pid) >= 0) {
			return true;
		}
		if (successorList.indexOf(pid) >= 0) {
			return true;
		} 
		if (fingerTable.indexOf(pid) >= 0) 
			return true;
		return false;
	}
	

    public Peer getRandomPeerOtherThan (PeerID id, ChordStateContext context) {
    	Vector successors = successorList.getEntriesOtherThan(id);
    	Random random = new Random();
    	int temp = random.nextInt(2);
    	
    	// A fair coin picks between lists; the successor branch is also forced when no finger is
    	// non-empty, and skipped when every successor has the excluded ID.
    	if (!successors.isEmpty() && (temp == 0 || 
    			fingerTable.getNumberOfNonEmptyFingers() == 0)){
    		context.getLogger().debug("ChordRoutingTable.getRandomPeerOtherThan( ): Returning a random "+
    		"successor.");
    		temp = random.nextInt(successors.size());
    		return (Peer)successors.elementAt(temp);
    	}
    	context.getLogger().debug("ChordRoutingTable.getRandomPeerOtherThan( ): Returning a random "+
    	"finger.");  
    	// May return null when no finger other than id exists, including when both sources are
    	// empty.
    	Finger randomFinger = fingerTable.getRandomFingerOtherThan(id);
    	if (randomFinger != null)
    		return randomFinger.getPeer();
    	else
    		return null;   
    }   
    
    
    public Peer getRandomPeer (ChordStateContext context) {
    	Random random = new Random();
    	int temp = random.nextInt(2);
    	
    	// Same coin choice as getRandomPeerOtherThan, without excluding any ID.
    	if (!successorList.isEmpty() && (temp == 0 || 
    			fingerTable.getNumberOfNonEmptyFingers() == 0)){
    		context.getLogger().debug("ChordRoutingTable.getRandomPeerOtherThan( ): Returning a random "+
    		"successor.");
    		temp = random.nextInt(successorList.size());
    		return successorList.elementAt(temp);
    	}
    	context.getLogger().debug("ChordRoutingTable.getRandomPeerOtherThan( ): Returning a random "+
    	"finger.");  
    	Finger randomFinger = fingerTable.getRandomFinger();
    	if (randomFinger != null)
    		return randomFinger.getPeer();
    	else
    		return null;   
    }   


	public boolean isEmpty () {
		// Empty only when both lists and every finger are empty.
		if (successorList.isEmpty() && 
			predecessorList.isEmpty() &&
			fingerTable.getNumberOfNonEmptyFingers() == 0)
			return true;
		else
			return false;
	}


	private static void addVectorToVector (Vector addedFrom, Vector addedTo) {
		// Appends in order; addedFrom itself is left unchanged.
		for (int i=0; i < addedFrom.size(); i++) {
			Object o = addedFrom.elementAt(i);
			addedTo.addElement (o);
		}
	}

	
    /* Returns the list of peers in the routing table, excluding duplicates
	 */
	public Vector getPeersWithUniqueIDs () {
		Vector predecessors = predecessorList.getList ();
		Vector successors = successorList.getList ();
		Vector fingers = fingerTable.getFingers ();
		Vector all = new Vector (1,0);
		addVectorToVector (predecessors, all);
		addVectorToVector (successors, all);
		Peer f;
		Vector uniquePeers = new Vector (1,0);
		
		for (int i=0; i < fingers.size(); i++) {
			f = (Peer)fingers.elementAt(i);
			all.addElement(f);
		}
		
		Peer iPeer;
		Peer kPeer;
		boolean isUnique;
		boolean keepGoing = true;
		
		// A peer is kept only if no later entry compares equal, so each duplicate survives at its
		// last position: [A, B, A] gives [B, A].
		for (int i = 0; i < all.size(); i++) {
			iPeer = (Peer)all.elementAt(i);
			isUnique = true;
			for (int k = i + 1; k < all.size(); k++) {
				kPeer = (Peer)all.elementAt(k); 
				if (iPeer.compareTo(kPeer) == 0) {
					isUnique = false;
					break;
				}  
			}
			if (isUnique)
				uniquePeers.addElement(iPeer);
		}
		return uniquePeers;
	}

	
	@Override
	public String toString () {
		String result = "";
		result = result + "Predecessor list:\n";
		result = result + predecessorList.toString();
		result = result + "\nSuccessor list:\n";
		result = result + successorList.toString();
		result = result + "\nFinger table:\n";
		result = result + fingerTable.toString();
		return result; 
	}
}
