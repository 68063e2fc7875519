/*
 * Drives an iterative Kademlia-style lookup for a target ID by moving peers through three lists
 * sorted by distance to the target: not yet tried, being contacted, and known to be active.
 * getAlphaContacts, sendNProbes and the timer set by setTimer take peers from the not-yet-tried
 * list and tag each with the current round. receivedResponseFrom dispatches each response by
 * state, adding the contacts it lists and moving its sender to the active list. One ProbeSetInfo
 * per round, kept in rounds at the index equal to its round number, counts answers, so a round of
 * alpha responses with no closer contact ends probing. FINISHED, SEARCH_ONGOING or ERROR tells the
 * caller whether the lookup is done.
 */
package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.AddressInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PLookup;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.DistanceArray;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Pair;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

public class Shortlist {
	/**
	 * Values of state: PROBING lasts until k peers answer or a full round brings nothing closer,
	 * which leads to K_ACTIVE_FOUND or NO_IMPROVEMENTS, and STATE_TERMINATED follows once no probe
	 * is outstanding.
	 */
	public static final int PROBING = 0;
	public static final int K_ACTIVE_FOUND = 1;
	public static final int NO_IMPROVEMENTS = 2;
	public static final int STATE_TERMINATED = 3; 
	
	/**
	 * Result codes returned by the receive methods; they share numbers with the state values, so
	 * the two sets must not be compared with each other.
	 */
	public static final int FINISHED = 0;
	public static final int SEARCH_ONGOING = 1;
	public static final int ERROR = 2;
	
	/**
	 * A peer moves one way: out of notYetTried when probed, into beingContacted until its response
	 * arrives, then into knownToBeActive.
	 */
	private DistanceArray notYetTried;
	private DistanceArray beingContacted;
	private DistanceArray knownToBeActive;
	private PeerID target;
	/**
	 * Next round number to hand out; rounds holds one ProbeSetInfo per round handed out, so
	 * rounds.size() equals round after each increment.
	 */
	private int round;
	private Vector rounds;
	int alpha;
	/**
	 * Latest scheduled probe task; setTimer replaces it on every firing, so cancel reaches only
	 * the pending task.
	 */
	private MyTimerTask timer;
	private int state;
	private P2ppCore core;
	private int k;
	private Peer localPeerData;
	
	public Shortlist(PeerID targetId, KademliaData kd){
		notYetTried = new DistanceArray();
		beingContacted = new DistanceArray();
		knownToBeActive = new DistanceArray();
		target = targetId;
		round = 0;
		rounds = new Vector();
		state = PROBING;
		core = kd.getCore();
		k = kd.getK();
		alpha = kd.getAlpha();
		localPeerData = kd.getLocalPeerData();
	}
	
	/**
	 * Keys the peer by its distance to target rather than by its own ID and returns the index
	 * where the list placed it, which addNewContact reads as 0 for a new closest peer.
	 */
	public int insertSorted(Peer p, DistanceArray da){
		PeerID distance = target.distanceTo(p.getPeerID());		
		Pair pair = new Pair(p, distance);
		
		return da.addElementSorted(pair);
	}
	
	/**
	 * Linear scan matching on PeerID equality via compareTo; returns the first match or null and
	 * leaves the list unchanged.
	 */
	public Pair find(PeerID pid, DistanceArray da){
		for(int i=0; i<da.size(); i++){
			Pair pair = da.elementAt(i);
		
			if(pair.getPeer().getPeerID().compareTo(pid) == 0){
				return pair;
			}
		}
		
		return null;
	}
	
	/**
	 * Same scan as find but also removes the matched pair, so a second call for the same ID
	 * returns null.
	 */
	public Pair findAndRemove(PeerID pid, DistanceArray da){
		for(int i=0; i<da.size(); i++){
			Pair pair = da.elementAt(i);
		
			if(pair.getPeer().getPeerID().compareTo(pid)==0){
				da.removeElementAt(i);
				return pair;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns true only when the peer becomes the closest not-yet-tried entry, which counts as an
	 * improvement for its round; rejected peers return false.
	 */
	public boolean addNewContact(Peer peer){
		P2pSipLogger.getInstance().log("Entering method Shortlist.addNewContact( )", 5);
		
		// The local peer and peers already probed or awaiting an answer are skipped.
		if(peer.getPeerID().compareTo(localPeerData.getPeerID()) == 0
				|| find(peer.getPeerID(), beingContacted) != null
				|| find(peer.getPeerID(), knownToBeActive) != null){
			P2pSipLogger.getInstance().log("Exiting method Shortlist.addNewContact( )", 5);
			return false;
		}
		
		int position = insertSorted(peer, notYetTried);
		
		P2pSipLogger.getInstance().log("Exiting method Shortlist.addNewContact( )", 5);
		
		if(position == 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Moves up to alpha peers from notYetTried to beingContacted and returns them without sending
	 * anything. For example, with round 2, alpha 3 and two untried peers, both get id 2, a
	 * ProbeSetInfo for round 2 is appended and round becomes 3; with an empty list the round is
	 * still recorded.
	 */
	public Vector getAlphaContacts(int alpha){
		Vector contacts = new Vector();
		
		for(int i=0; i<alpha; i++){
			if(notYetTried.isEmpty()){
				break;
			}
			
			Pair pair = notYetTried.pop();
			contacts.addElement(pair.getPeer());
			pair.setId(round);
			beingContacted.addElementSorted(pair);
			
			P2pSipLogger.getInstance().log("Shortlist.getAlphaContacts( ): returning contact " + i + ": " + pair.getPeer().getPeerID().getBitsOfIdAsString(8) + ", size of not-yet-tried list: " + notYetTried.size(), 5);
		}
		
		ProbeSetInfo psi = new ProbeSetInfo(round);
		rounds.addElement(psi);
		round++;
		
		return contacts;
	}	
	
	/**
	 * Index 0 of peerInfos is the responder itself, read by getSendersInfo, so contacts start at
	 * index 1; the result is true if any one of them became the closest untried peer.
	 */
	public boolean addContacts(P2ppMessage response){
		boolean closestContact, improvementsMade = false;
		
		for(int i=1; i<response.peerInfos.size(); i++){
			PeerInfo pi = (PeerInfo)response.peerInfos.elementAt(i);
			AddressInfo ai = pi.getFirstAddressInfo();
			IPEndpoint ipe = new IPEndpoint(ai.getPeerAddressAsString(), ai.getPort(), ai.getTransport());
			PeerID peerId = new PeerID(pi.getPeerID(), pi.getPeerIDLength());
			
			closestContact = addNewContact(new Peer(peerId, ipe));
			
			if(closestContact){
				improvementsMade = true;
			}
		}	
		
		return improvementsMade;
	}
	
	/**
	 * Takes the responder from index 0 and removes it from beingContacted, returning its pair with
	 * the round id, or null for a peer never probed or already answered.
	 */
	public Pair getSendersInfo(P2ppMessage response){
		PeerInfo sender = (PeerInfo)response.peerInfos.elementAt(0);
		
		AddressInfo ai = sender.getFirstAddressInfo();
		IPEndpoint ipe = new IPEndpoint(ai.getPeerAddressAsString(), ai.getPort(), ai.getTransport());
		PeerID peerId = new PeerID(sender.getPeerID(), sender.getPeerIDLength());
		Pair pair = findAndRemove(peerId, beingContacted);
		
		if (pair == null) {
			P2pSipLogger.getInstance().log(
					"Shortlist.getSendersInfo( ): WARNING: Couldn't find the Peer-ID "
							+ peerId.getBitsOfIdAsString(8)
							+ "  from the being-contacted list!", 2);
		}
		
		return pair;
	}
	
	// Responsible for setting state, in case responses from all probes have been received
	public int receiveResponseInStateProbing(P2ppMessage response, KademliaStateContext kc){
		// Contacts are added before the sender leaves beingContacted, so a response that lists its
		// own sender has that entry skipped by addNewContact rather than queued again.
		boolean improvementsMade = addContacts(response);
			
		Pair pair = getSendersInfo(response);
		
		if(pair == null){
			P2pSipLogger.getInstance().log("Shortlist.receiveResponseInStateKActiveFound( ): WARNING: Could not find the sender of the response from the being-contacted list.", 2);
			
			return ERROR;
		}
		
		knownToBeActive.addElementSorted(pair);
		
		// Reaching exactly k active peers ends probing: the timer stops and the lookup finishes
		// now, or once the remaining probes answer. With k set to 20, the twentieth response
		// triggers this.
		if(knownToBeActive.size() == kc.getKademliaData().getK()){
			P2pSipLogger.getInstance().log("Shortlist.receiveResponseInStateProbing( ): k known-to-be-active contacts found.", 5);
			
			state = K_ACTIVE_FOUND;
			timer.cancel();
			
			if(!beingContacted.isEmpty()){
				P2pSipLogger.getInstance().log("Shortlist.receiveResponseInStateProbing( ): There are still unanswered probes out.", 5);
				
				return SEARCH_ONGOING;
			}else{
				P2pSipLogger.getInstance().log("Shortlist.receiveResponseInStateProbing( ): There are no unanswered probes out, so terminating.", 5);
				
				state = STATE_TERMINATED;
				
				return FINISHED;
			}
		}else{
			P2pSipLogger.getInstance().log("Shortlist.receiveResponseInStateProbing( ): " + knownToBeActive.size() + " (<k) known-to-be-active contacts found.", 5);
		}
		
		// The pair's id holds the round it was handed out in, set by getAlphaContacts or
		// sendNProbes.
		int roundOfResponse = pair.getId();
		
		// An id at or past rounds.size() has no ProbeSetInfo and is reported as an error.
		if(roundOfResponse < rounds.size()){
			ProbeSetInfo psi = (ProbeSetInfo)rounds.elementAt(roundOfResponse);
			
			psi.incrementNumberOfResponses();
			
			if(improvementsMade){
				psi.setImprovements(true);
			}
			
			// A round ends probing only after all alpha of its probes answer and none added a
			// closer peer; for example, alpha 3 with three such responses switches to
			// NO_IMPROVEMENTS and, with k 5 and 3 active peers, sends 2 final probes.
			if(psi.getNumberOfResponses() == alpha && psi.isImprovements() == false){
				timer.cancel();
				state = NO_IMPROVEMENTS;
					
				int numberOfFinalProbes = kc.getKademliaData().getK() - knownToBeActive.size();
				
				P2pSipLogger.getInstance().log("Shortlist.receiveResponseInStateProbing( ): Cycle " + roundOfResponse + " did not find a closer node. Moving to state NO_IMPROVEMENTS and sending " + numberOfFinalProbes + " final probes.", 5);
				
				sendNProbes(numberOfFinalProbes);
			}
		}else{
			P2pSipLogger.getInstance().log("Shortlist.receivedResponseFrom( ): WARNING: The contact is from a round of alphas (" + roundOfResponse + ") not included in vector 'rounds'! Size of the vector: " + rounds.size(), 2);
			
			return ERROR;
		}
		
		return SEARCH_ONGOING;
	}
	
	/**
	 * Sends a LOOKUP_PEER request for target to each of up to number popped peers, stopping early
	 * if none remain. These probes get the current round id but no new ProbeSetInfo; answers
	 * received in NO_IMPROVEMENTS never read rounds, and the timer appends the entry itself after
	 * calling this.
	 */
	public void sendNProbes(int number){
		for(int i=0; i<number; i++){
			if(notYetTried.isEmpty()){
				break;
			}
			
			Pair currentPair = notYetTried.pop();
			currentPair.setId(round);
			// Builds a lookup for target and sends it straight away through core.
			P2ppMessage lookupPeer = new P2ppMessage(0, true, P2ppConstants.LOOKUP_PEER);
			PeerInfo pi = new PeerInfo(0, localPeerData.getPeerID().getLength(), localPeerData.getPeerID().getBytes(), (short)localPeerData.getPeerID().getLength());
			
			lookupPeer.peerInfos.addElement(pi);
			lookupPeer.pLookup = new PLookup(0, k, false, target.getBytes(), null, target.getLength());
			core.sendRequest(lookupPeer, currentPair.getPeer());
			
			beingContacted.addElementSorted(currentPair);
		}
	}
		
	/**
	 * Once k peers are active, a response only moves its sender to the active list; the contacts
	 * it carries are ignored, and the lookup finishes when no probe remains outstanding.
	 */
	public int receiveResponseInStateKActiveFound(P2ppMessage response, KademliaStateContext kc){
		Pair pair = getSendersInfo(response);
		
		if(pair == null){
			P2pSipLogger.getInstance().log("Shortlist.receiveResponseInStateKActiveFound( ): WARNING: Could not find the sender of the response from the being-contacted list.", 2);
			
			return ERROR;
		}
		
		knownToBeActive.addElementSorted(pair);
		
		if(!beingContacted.isEmpty()){
			P2pSipLogger.getInstance().log("Shortlist.receiveResponseInStateKActiveFound( ): Pending probes out, waiting for responses to arrive.", 5);
			
			return SEARCH_ONGOING;
		}else{
			P2pSipLogger.getInstance().log("Shortlist.receiveResponseInStateKActiveFound( ): No pending probes out, terminating.", 5);
			
			state = STATE_TERMINATED;
			
			return FINISHED;
		}
	}
	
	/**
	 * Handles answers to the final probes in the same way as the K_ACTIVE_FOUND case: new contacts
	 * are dropped and the last outstanding answer finishes the lookup.
	 */
	public int receiveResponseInStateNoImprovements(P2ppMessage response, KademliaStateContext kc){
		Pair pair = getSendersInfo(response);
		
		if(pair == null){
			P2pSipLogger.getInstance().log("Shortlist.receiveResponseInStateKActiveFound( ): WARNING: Could not find the sender of the response from the being-contacted list.", 2);
			
			return ERROR;
		}
		
		knownToBeActive.addElementSorted(pair);
		
		if(!beingContacted.isEmpty()){
			P2pSipLogger.getInstance().log("Shortlist.receiveResponseInStateNoImprovements( ): Pending probes out, waiting for responses to arrive.", 5);
			
			return SEARCH_ONGOING;
		}else{
			P2pSipLogger.getInstance().log("Shortlist.receiveResponseInStateNoImprovements( ): No pending probes out, terminating.", 5);
			
			state = STATE_TERMINATED;
			
			return FINISHED;
		}
	}
	
	/**
	 * Dispatches on state; the starting value of -1 is returned only if state holds none of the
	 * four constants.
	 */
	public int receivedResponseFrom(P2ppMessage response, KademliaStateContext kc){
		int result = -1;
		
		if(state == PROBING){
			result = receiveResponseInStateProbing(response, kc);
		}else if(state == K_ACTIVE_FOUND){
			result = receiveResponseInStateKActiveFound(response, kc);
		}else if(state == NO_IMPROVEMENTS){
			result = receiveResponseInStateNoImprovements(response, kc);
		}else if(state == STATE_TERMINATED){
			P2pSipLogger.getInstance().log("Shortlist.receivedResponseFrom( ): ERROR: state is 'TERMINATED'!", 5);
			
			result = ERROR;
		}
		
		return result;
	}
	
	/**
	 * Schedules a one-shot 2500 ms task that sends alpha more probes, records their round and
	 * re-arms itself, so probing repeats every 2500 ms until the task is cancelled.
	 */
	public void setTimer(){
		timer = new MyTimerTask(){
			public void run(){
				try{
					P2pSipLogger.getInstance().log("Shortlist.setTimer( ): The Kademlia probe timer (2500ms) fired.", 5);
															
					// Each batch of probes is recorded as a new round, so their responses are
					// counted against it.
					sendNProbes(alpha);
					rounds.addElement(new ProbeSetInfo(round));
					round++;
					setTimer();
				}catch(Exception e){
					// An exception thrown before setTimer() runs lands here, so no further task is
					// scheduled and probing by timer stops.
					P2pSipLogger.getInstance().log("Shortlist.setTimer( ): ERROR: An exception was caught\n" + e.toString(), 1);
				}
			}
		};
		
		new MyTimer().schedule(timer, (long)2500);	
		
		P2pSipLogger.getInstance().log("Shortlist.setTimer( ): The Kademlia probe timer (2500ms) was started.", 5);
	}
}
