package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PLookup;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.DistanceArray;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerEntry;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/*
 * This class keeps track of the contacts probed during a Kademlia lookup, the responses
 * received from them and the probe timer.
 *
 */

public class Shortlist {

	/** this shortlist is just created and waiting for responses to do probing ("k-active" probing or probing with
	 * "alpha" probes) */
	public final static int STATE_PROBING = 0;

	/** k contacts found after probing, but still probes outstanding */
	public final static int STATE_K_ACTIVE_FOUND = 1;
	
	/** a round of probes has not found any new contacts; final probes were sent and
	 *  outstanding probes are awaited */
	public final static int STATE_NO_IMPROVEMENTS = 2;
	
	
	/** done, no pending probes */
	public final static int STATE_TERMINATED = 3;
	
	/** inform upper level that probing is finished in method receivedResponseFrom */
	public final static int RESULT_DONE = 0;
	
	/** continuing probing: more responses are awaited */
	public final static int RESULT_CONTINUE = 1;
	
	/** something went wrong in processing the response */
	public final static int RESULT_ERROR = 2;
	
	
	/* Contacts that have not been probed yet; they are removed when returned by
	 * getAlphaContacts() or sent a final probe */
	private DistanceArray notYetTried;
	/** Contacts that have been probed but have not answered yet */
	private DistanceArray pendingProbes;
	/** This list grows as LookupPeer transactions succeed. If the list reaches size
		 * k, probing is complete */
	private DistanceArray activeContacts;
	private PeerID targetId;
	
	
	/*
	 * Index of the next round of probes
	 */
	private int currentRound;
	
	/*
	 * Round objects of all rounds started so far
	 */
	private Vector rounds;
	
	 /*
     * number of probes to be sent in one round
     */
     int probesPerRound;
	

	 /**
	  * Timer that sends further probes when it fires
	  */
	 private ScheduledTask probeTimer;
	
	 /*
	  *  state of the shortlist (one of the STATE_ constants)
	  */
	 private int state;
	 
	 /**
	  * core used to send the probes
	  */
	 private P2ppCore sender;
	 
	 /**
	  * k defined in KademliaParameters
	  */
	 private int k;
	 
	/**
	  * local node
	  */
	private Peer localContact;
	 
	/**
	 * k and probesPerRound are copied once at construction, so later parameter changes do not
	 * affect an existing shortlist. The probe timer stays null until setTimer is called.
	 */
	public Shortlist(PeerID searchKey, KademliaContext context){
		notYetTried = new DistanceArray();
		pendingProbes = new DistanceArray();
		activeContacts = new DistanceArray();
		this.targetId = searchKey;
		this.currentRound = 0;
		this.rounds = new Vector();
		this.state = STATE_PROBING;
		this.sender = context.getRemoteNode();
		this.k = context.getK() ;
		this.probesPerRound = context.getDisjointPaths();
		this.localContact = context.getLocalContact();
	}
	
	/**
	 * This method adds a contact to the given distanceArray in the correct place.
	 * First the distance of the node is calculated from the target key and the 
	 * contact is added to the given list in the correct place.
	 * 
	 * @param element the contact to add
	 * @return  the status returned by the list
	 */
    public int insertContact(Peer element, DistanceArray theList) {
        // Distance is the XOR of the target ID and the contact ID; the lists are kept sorted by
        // it, closest first.
        PeerID distance = targetId.xorWith(element.getPeerId());
        PeerEntry entry = new PeerEntry(element,distance);
        return theList.addElementSorted(entry);
    }
    
    /**
     * Returns the first entry whose peer ID compares equal, or null when none does.
     */
    public PeerEntry findContact(PeerID peerId, DistanceArray theList){
    	PeerEntry entry = null;
    	for (int i = 0; i<theList.size();i++){
				PeerEntry tmpEntry = theList.getElement(i);
				if (tmpEntry.getNode().getPeerId().compareTo(peerId)==0){
					entry = tmpEntry;
					break;
				}
		}	
    	return entry;
    }
    
    /**
     * Removes only the first match; returns null if the ID is not in the list.
     */
    public PeerEntry removeContact(PeerID peerId, DistanceArray theList){
    	PeerEntry entry = null;
    	
    	for (int i = 0; i<theList.size();i++){
    		PeerEntry tmpEntry = theList.getElement(i);
    		
				if (tmpEntry.getNode().getPeerId().compareTo(peerId)==0){
					entry= tmpEntry;
					theList.removeElement(i);
					break;
				}
		}
  
	return entry;
    }
	
	/*
	 * This method adds a contact to the not-yet-tried list and returns true if the
	 * list reported status 0. The local node and contacts already probed or pending are
	 * skipped and return false.
	 */
	public boolean addNewContact(Peer node){
            Log.createDefault().logMessage("Entering method Shortlist.addNewContact( )", 5);
            if (node.getPeerId().compareTo(localContact.getPeerId())==0
                    || findContact(node.getPeerId(), pendingProbes)!=null
                    || findContact(node.getPeerId(), activeContacts)!=null){
                Log.createDefault().logMessage("Exiting method Shortlist.addNewContact( )", 5);
                return false;
            }

            int result = insertContact(node, notYetTried);
            Log.createDefault().logMessage("Exiting method Shortlist.addNewContact( )", 5);
                if (result == 0){
                        return true;
                }
                else {
                        return false;
                }
	}

	
	/**
	 * Moves up to alpha closest untried contacts into pending, tagged with the current round. A
	 * Round is recorded even if the list is empty, so round indexes stay aligned with the rounds
	 * vector.
	 */
	public Vector getAlphaContacts(int alpha){
		Vector returnVector = new Vector();
		int i = 0;
		
		while (i<alpha && !notYetTried.isEmpty() ){
			PeerEntry tmpEntry = notYetTried.removeFirstElement();
			returnVector.addElement(tmpEntry.getNode());
			tmpEntry.setIndex(currentRound);
			pendingProbes.addElementSorted(tmpEntry);	
			Log.createDefault().logMessage(
			"Shortlist.getAlphaContacts( ): returning contact " + i + ": " +
				tmpEntry.getNode().getPeerId().toStringWithBase(8) + ", " +
				"size of not-yet-tried list: " + notYetTried.size(), 5);
			i++;
		}
		Round round = new Round(currentRound);
		rounds.addElement(round);
		currentRound++;
		return returnVector;
	}
	
	/**
	 * Attribute 0 is the responder itself and is skipped. Only each contact's first address is
	 * used.
	 */
	public boolean addContactsFromResponse(P2ppMessage response){
		boolean newContacts = false;
		//traverse the contacts after the sender's and add them to the shortlist
		PeerInfo peerInfo = null;
		for (int i = 1; i<response.attributes.size(); i++){
			peerInfo = (PeerInfo) response.attributes.elementAt(i);
			com.ericsson.p2psip.message.AddressInfo addr = peerInfo.getFirstAddressInfo();
			IPEndpoint ep = new IPEndpoint(addr.getPeerAddressString(), addr.getPort(),
					addr.getTtlName());
			
			PeerID key = new PeerID(peerInfo.getPeerId(), peerInfo.getPeerIdLength());
			
			if (addNewContact(new Peer(key,ep))){
				newContacts = true;
			}
		}
		return newContacts;
	}
	
	/**
	 * Also removes the sender from the pending list, so a second response from the same peer
	 * returns null.
	 */
	public PeerEntry getSenderInfo(P2ppMessage response){
		PeerInfo firstInfo = (PeerInfo) response.attributes.elementAt(0);
		com.ericsson.p2psip.message.AddressInfo addr = firstInfo.getFirstAddressInfo();
		IPEndpoint ep = new IPEndpoint(addr.getPeerAddressString(), addr.getPort(),
				addr.getTtlName());
		PeerID id = new PeerID(firstInfo.getPeerId(),firstInfo.getPeerIdLength());
		PeerEntry entry = removeContact(id,pendingProbes);
		if (entry==null)
			Log.createDefault().logMessage(
				"Shortlist.getSendersInfo( ): WARNING: Couldn't find the Peer-ID " + id.toStringWithBase(8) + "  " + 
				"from the being-contacted list!", 2);
		return entry;
	}
		
	/**
	 *  
	 * @return RESULT_ERROR if the sender was not found in the being-contacted list or its round is unknown;
	 * 		   RESULT_CONTINUE if still waiting for more responses to arrive (and more probing is needed);
	 * 		   RESULT_DONE when enough nodes found from probing.
	 */
	public int receiveResponseInStateProbing(P2ppMessage response,MessageContext context){
		// Contacts are added before the sender lookup, so they are kept even when this method
		// returns RESULT_ERROR.
		boolean newContacts = addContactsFromResponse(response);

		PeerEntry sender = getSenderInfo(response);
		if (sender==null) {
			Log.createDefault().logMessage(
					"Shortlist.receiveResponseInStateKActiveFound( ): WARNING: Could not find the sender of " +
					"the response from the being-contacted list.",
					2);
			return RESULT_ERROR;
		}
		activeContacts.addElementSorted(sender);
		
		// Equality with k is tested, not >=; the state moves on only when exactly k active
		// contacts are reached.
		if (activeContacts.size()==context.getContext().getK()){
			Log.createDefault().logMessage(
					"Shortlist.receiveResponseInStateProbing( ): k known-to-be-active contacts found.", 5);
			state = STATE_K_ACTIVE_FOUND;
			// This throws if setTimer was never called, because probeTimer is then null.
			probeTimer.cancel();
			if (!pendingProbes.isEmpty()){
				Log.createDefault().logMessage(
				"Shortlist.receiveResponseInStateProbing( ): There are still unanswered probes out.", 5);
				return RESULT_CONTINUE;
			}
			else {
				Log.createDefault().logMessage(
					"Shortlist.receiveResponseInStateProbing( ): There are no unanswered probes out, so terminating.", 5);
				state = STATE_TERMINATED;
				return RESULT_DONE;
			}
		}
		else{
			Log.createDefault().logMessage(
					"Shortlist.receiveResponseInStateProbing( ): " + activeContacts.size() + " (<k) known-to-be-active contacts found.", 5);
			// The round comes from the index set by getAlphaContacts; entries queued by
			// sendFinalProbes keep whatever index they already had.
			int round = sender.getIndex();	
			if (round<rounds.size()){
				Round answeredRound = (Round) rounds.elementAt(round);
				answeredRound.incrementResponses();
				if (newContacts) answeredRound.setAnswered( true );
				
				// A round ends without improvement when all probesPerRound responses arrived and
				// none brought a new contact. For example, with k=20 and 12 active contacts, 8
				// final probes are sent.
				if ( (answeredRound.getResponses()==this.probesPerRound)&&!answeredRound.isAnswered()){
					probeTimer.cancel();
					      
					state = STATE_NO_IMPROVEMENTS;
					int alphas = context.getContext().getK() - activeContacts.size();
					Log.createDefault().logMessage(
						 "Shortlist.receiveResponseInStateProbing( ): Cycle " + round +
							" did not find a closer node. Moving to state NO_IMPROVEMENTS and sending " + 
							 alphas + " final probes.",
							 5);
					sendFinalProbes(alphas);
				}  	
			}
			else{
				String warning = "Shortlist.receivedResponseFrom( ): WARNING: The contact is from a round of " +
						"alphas (" + round + ") not included in vector 'rounds'! Size of the vector: " + rounds.size();
				Log.createDefault().logMessage(warning, 2);
				return RESULT_ERROR;
			}
		return RESULT_CONTINUE;
		}
	}
	
	/**
	 * Sends to up to alpha closest untried contacts and moves them to pending; their round index
	 * is left unchanged.
	 */
	public void sendFinalProbes(int alpha){
		for(int i = 0; i < alpha && !notYetTried.isEmpty(); i++){
			PeerEntry entry = notYetTried.removeFirstElement();
			// request (0) of type LookupPeer (6)
			P2ppMessage message = new P2ppMessage(0, true, 6);
        	PeerInfo localNode = new PeerInfo(0, localContact.getPeerId().getBitLength(), localContact.getPeerId().getBytes(),
        			(short) localContact.getPeerId().getBitLength());
        	message.attributes.addElement(localNode);
        	// The same request is built as in QuerySentState: k peers near the local ID.
        	message.lookup = new PLookup(0, k, false, localContact.getPeerId().getBytes(),null, localContact.getPeerId().getBitLength());
        	
        	sender.sendRequest(message, entry.getNode());
			pendingProbes.addElementSorted(entry);
		}
	}
	
	/**
	 * Further responses only drain the pending list; contacts in them are not added.
	 */
	public int receiveResponseInStateKActiveFound(P2ppMessage response, MessageContext context){
		PeerEntry sender = getSenderInfo(response);
		if (sender==null) {
			Log.createDefault().logMessage(
					"Shortlist.receiveResponseInStateKActiveFound( ): WARNING: Could not find the sender of " +
					"the response from the being-contacted list.",
					2);
			return RESULT_ERROR;
		}
		activeContacts.addElementSorted(sender);

		if (!pendingProbes.isEmpty()){
			Log.createDefault().logMessage(
			"Shortlist.receiveResponseInStateKActiveFound( ): Pending probes out, waiting for responses to arrive.", 5);
				return RESULT_CONTINUE;
			}
		else {
			Log.createDefault().logMessage("Shortlist.receiveResponseInStateKActiveFound( ): No pending probes out, terminating." ,
					5);
			state = STATE_TERMINATED;
			return RESULT_DONE;
		}
	}
	
	
	public int receiveResponseInStateNoImprovements(P2ppMessage response, MessageContext context){
		PeerEntry sender = getSenderInfo(response);
		if (sender==null) {
			Log.createDefault().logMessage(
					"Shortlist.receiveResponseInStateKActiveFound( ): WARNING: Could not find the sender of " +
					"the response from the being-contacted list.",
					2);
			return RESULT_ERROR;
		}
		activeContacts.addElementSorted(sender);
		if (!pendingProbes.isEmpty()){
			Log.createDefault().logMessage(
			"Shortlist.receiveResponseInStateNoImprovements( ): Pending probes out, waiting for responses to arrive.", 5);
				return RESULT_CONTINUE;
			}
		else {
			Log.createDefault().logMessage(
				"Shortlist.receiveResponseInStateNoImprovements( ): No pending probes out, terminating." , 5);
			state = STATE_TERMINATED;
			return RESULT_DONE;
		}
	}
	
	/**
	 * Dispatches on the shortlist state. It returns -1 for an unknown state, which
	 * JoinOngoingState turns into an exception.
	 */
	public int receivedResponseFrom(P2ppMessage response, MessageContext context){
		
		int ret = -1;
		
		if (state==STATE_PROBING){
			ret = receiveResponseInStateProbing(response,context);
		}
		else{
			if (state==STATE_K_ACTIVE_FOUND){
				ret = receiveResponseInStateKActiveFound(response,context);
			}
			else{
				if (state==STATE_NO_IMPROVEMENTS){
					ret = receiveResponseInStateNoImprovements(response,context);
				}
				else{
					if (state==STATE_TERMINATED){
						Log.createDefault().logMessage(
								"Shortlist.receivedResponseFrom( ): ERROR: state is 'TERMINATED'!", 5);
						ret = RESULT_ERROR;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * This method starts the Kademlia probe timer (2500 ms).
	 */
	public void setTimer(){
		// Each call replaces the stored task, so only the latest timer can be cancelled.
		probeTimer = new ProbeTimerTask(this);
		TimerFacade facade = new TimerFacade();
		// 2500 ms is the delay after which further probes are sent.
		facade.schedule2(probeTimer, 2500L);
		Log.createDefault().logMessage(
				"Shortlist.setTimer( ): The Kademlia probe timer (2500ms) was started.", 5);
	}

}
