package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.estimation.SizeEstimate;
import com.ericsson.p2psip.estimation.SizeEstimator;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SumOfPeerIDs;

import java.util.Random;
import java.util.Vector;

/**
 * Chord routing table consisting of a predecessor list, a successor list and a finger table.
 */
public class ChordRoutingTable
{

	/**
	 * The predecessor list.
	 */
	private PredecessorList predecessorList;
	
	/**
	 * The finger table.
	 */
	private FingerTable fingerTable;
	
	/**
	 * The successor list.
	 */
	private SuccessorList successorList;
	
	/**
	 * A contact peer.
	 */
    private Peer contactPeer;
    
    /**
     * Keeps track of the time when the predecessor list became empty.
     */
    private long predecessorEmptySince;
    
    /**
     * Keeps track of the time when the successor list became empty.
     */
    private long successorEmptySince;
    
    /**
     * Indicates whether routing table is enabled.
     */
    private boolean enabled;
    
	/**
	 * Public static fields are shared by every routing table in the process.
	 */
	public static PeerID lowestPeerID;
	
	public static PeerID highestPeerID;
	
    /**
     * Class constructor.
     * 
     * @param fingerTableSize Size of the finger table.
     * @param successorListSize Size of the successor list.
     * @param predecessorListSize Size of the predecessor list.
     * @param localID The local peer-ID.
     */
	public ChordRoutingTable(int fingerTableSize, int successorListSize, int predecessorListSize, 
			PeerID localID)
	{
		// Every list gets this table as its owner, and only the finger table holds the local ID,
		// which all comparisons in this class read.
		fingerTable = new FingerTable(fingerTableSize, localID, this);
		predecessorList = new PredecessorList(predecessorListSize, this);
		successorList = new SuccessorList(successorListSize, this);
		enabled = true;
	    
	    contactPeer = null;
	    // -1 marks "not empty since any time". The empty-list handler records a time only while
	    // the value is negative.
	    predecessorEmptySince = -1;
	    successorEmptySince = -1;
	}
	
	/**
	 * Gets the predecessor pointer.
	 *    
	 * @return The predecessor peer. NULL is returned, in case the predecessor is not defined.
	 */
	public Peer getPredecessor()
	{
		if(predecessorList.isEmpty())
			return null;
		
		return predecessorList.getFirstPeer();
	}
	 
	/**
	 * Gets the first peer from the successor list.
	 * 
	 * @return The successor peer. In case the successor pointer is not defined, returns NULL.
	 */
	public Peer getSuccessor()
	{
		if(successorList.isEmpty())
			return null;
		
		return successorList.getFirstPeer();
	}
	
	/**
	 * Gets the contact peer.
	 * 
	 * @return The contact peer or null if none.
	 */
	public Peer getContactPeer()
	{
		return(contactPeer);
	}
	
	/**
	 * Sets the contact peer.
	 * 
	 * @param peer Contact peer. May be null.
	 */
	public void setContactPeer(Peer peer)
	{
		contactPeer = peer;
	}
	
	/**
	 * Gets the successor list.
	 * 
	 * @return The successor list.
	 */
	public SuccessorList getSuccessorList()
	{
		return(successorList);
	}
	
	/**
	 * Gets the predecessor list.
	 * 
	 * @return The predecessor list.
	 */
	public PredecessorList getPredecessorList()
	{
		return(predecessorList);
	}

	/**
	 * Checks if the local peer is responsible for some given peerID.
	 * 
	 * @param testedID The tested peer-ID.
	 * @param thisPeerID The peer-ID of the local peer.
	 * @param predecessorID The peer-ID of the existing predecessor.
	 * @param context Reference to the least common denominator.
	 * @return True if the local peer is responsible for the given peerID, false otherwise.
	 */
	public static boolean amIResponsibleForKey(PeerID testedID, PeerID thisPeerID, 
			PeerID predecessorID, StateContext context)
	{
		// Each sign is taken once. The three cases below then cover the ring with wrap-around,
		// where the local peer owns the half-open arc (pred, me].
		int thisPeerComparedToKey = thisPeerID.compareTo(testedID);
		int thisPeerComparedToPredecessor = thisPeerID.compareTo(predecessorID);
		int predecessorComparedToKey = predecessorID.compareTo(testedID);
		
		// No wrap. The key lies strictly after the predecessor and at or before the local ID.
		// Example on 0..99 with pred 20 and me 50: key 30 is owned, key 20 is not.
		if(thisPeerComparedToKey >= 0 && thisPeerComparedToPredecessor > 0 && predecessorComparedToKey < 0)
		{
			context.getLogger().log("ChordRoutingTable.amIResponsibleForKey( ): case 1: me => key, me > pred and pred < key.", 6);
			return(true);
		}
		else if(thisPeerComparedToKey >= 0 && thisPeerComparedToPredecessor < 0 && predecessorComparedToKey > 0)		
		{
			context.getLogger().log("ChordRoutingTable.amIResponsibleForKey( ): case 2: me => key, me < pred and pred > key.", 6);
			return(true);
		}
		else if(thisPeerComparedToKey <= 0 && thisPeerComparedToPredecessor < 0 && predecessorComparedToKey < 0)
		{
			context.getLogger().log("ChordRoutingTable.amIResponsibleForKey( ): case 3: me < key, me < pred and pred < key.", 6);
			return(true);
		}
		
		// A key equal to the predecessor is never owned. When me equals pred, every case fails, so
		// a one-peer ring with itself as predecessor owns nothing here.
		return(false);
	}
	
	/**
	 * Checks if the local peer is responsible for some given peer-ID.
	 * 
	 * @param peerID The given peer-ID.
	 * @param context Reference to the least common denominator.
	 * @return true if the local peer is responsible.
	 */
	public boolean isLocalNodeResponsibleFor(PeerID peerID, StateContext context)
	{
	    Logger logger = context.getLogger();
	    logger.log("Entering method ChordRoutingTable.isLocalNodeResponsibleFor( ).", 6);
	    
		// Compare the given peerID to the local peer-ID. If equal, return true.
		int comparison = peerID.compareTo(fingerTable.getLocalId());
		
		// An exact match is owned whatever the predecessor state, so the local ID resolves even
		// before any neighbor is known.
		if(comparison == 0)
		{
			logger.info("ChordRoutingTable.isLocalNodeResponsibleFor( ): The ID equals to my ID.");
			return true;
		}
		
		// Without a predecessor the arc is undefined. Only a bootstrap peer that also has no
		// successor, i.e. a lone first peer, claims every key.
		if(getPredecessor() == null)
		{
			boolean isBootstrapMode = context.getConfig().getBooleanProperty("bootstrapMode");
			
			if(isBootstrapMode && getSuccessor() == null)
			{
				logger.info("ChordRoutingTable.isLocalNodeResponsibleFor(): The predecessor pointer is NULL, so it is assumed " +
						"that the local peer is responsible for the given Peer-ID.");
				return(true);
			}
			else
			{		
                context.getLogger().log("ChordRoutingTable.isLocalNodeResponsibleFor(): The predecessor pointer is NULL. " +
                		"Is BP: " + isBootstrapMode + ", time when pred list became empty: " + 
                		predecessorEmptySince, 5);
                return(false);
			}
		}
		
		// The level check avoids building the multi-line string, which calls toString on three
		// IDs, when the log would discard it.
		if(logger.getLevel() >= 6)
		{
			logger.log("ChordRoutingTable.isLocalNodeResponsibleFor( ): key:\n" + peerID.toString() + 
					"\npredecessor's ID:\n" + getPredecessor().getPeerID().toString() + "\nmy ID:\n" + 
					fingerTable.getLocalId().toString()); 
		}
		
        if(ChordRoutingTable.amIResponsibleForKey(peerID, fingerTable.getLocalId(), getPredecessor().getPeerID(), context))
        {
            logger.info("ChordRoutingTable.isLocalNodeResponsibleFor(): This peer is responsible for the given peer ID.");
            return(true);
        }
        else
        {
            logger.info("ChordRoutingTable.isLocalNodeResponsibleFor(): This peer is NOT responsible for the given peer ID.");
            return(false);
        }
	}
	
	/**
	 * Checks if the peer ID is between local node and its successor.
	 * 
	 * @param peerID The tested peer-ID.
	 * @param context Reference to the common state information.
	 * @return true if the ID is between local node and its successor.
	 */
	public boolean isBetweenMeAndSuccessor(PeerID peerID, StateContext context)
	{
		return(isIDBetweenMeAndSuccessor(peerID, successorList.getFirstPeer(), context));
	}
			
	/**
	 * Finds the peer from which the peer corresponding to given ID can be requested.
	 * Search order: compare to local node's successor. Compare the local node's successors
	 * and the fingers with the given peer-ID, and choose the
	 * closest preceding node. The peer-ID must be hashed.
	 * 
	 * @param peerID The peer-ID that will be sought for. This must be in the same format as the peer IDs of the successor etc.,
	 * so the peer ID should be hashed before this method is called.
	 * @param context Reference to the least common denominator.
	 * @param searchType Search type. In the case of a BubbleStorm search, a random peer is returned.
	 * @return  Returns the remote peer that is responsible for the given peer ID. May return null in case no peer is found.
	 */
	public Peer findRemotePeerResponsibleFor(PeerID peerID, StateContext context, int searchType)
	{
	    Logger logger = context.getLogger();
	    
        // Search type 26 bypasses ring routing entirely. The peer-ID only excludes one peer from
        // the random choice.
        if(searchType == 26)
        {
            /* If it is a BubbleStorm request, choose a random peer
             * instead of the one responsible for the peer-ID */
            context.getLogger().info("ChordRoutingTable.findRemotePeerResponsibleFor( ): A BubbleStorm request, so returning a random peer.");
            Peer destinationPeer = getRandomPeerOtherThan(peerID, context);
            return(destinationPeer);    
        }
        
		if(logger.getLevel() >= 6)
		{
		    logger.log("Entering method ChordRoutingTable.findRemotePeerResponsibleFor( ): Contents of the routing table:\n" +
					toString());
			logger.log("ChordRoutingTable.findRemotePeerResponsibleFor( ): Key:\n" + peerID.toString() + "\nMy ID:\n" + fingerTable.getLocalId().toString());
		}
					
		Peer destination = null;		
		Peer successor = successorList.getFirstPeer();
		
		// An empty successor list means no route. It falls through to the state-machine
		// notification below rather than returning early.
		if(successor == null)
		{
		    context.getLogger().log("ChordRoutingTable.findRemotePeerResponsibleFor( ): WARNING: Successor is null, so returning null.", 2);
		    destination = null;
		}
		else if(isBetweenMeAndSuccessor(peerID, context) == true)
		{			
		    context.getLogger().log("ChordRoutingTable.findRemotePeerResponsibleFor( ): Returning the successor; the ID lies between the local peer's ID and the successor's" +
					"ID.", 5);
			destination = successor;
		}
		else
		{
		    /* Not within my range; find closest preceding node. */
		    logger.info("ChordRoutingTable.findRemotePeerResponsibleFor( ): The ID is not within the range between the local peer's ID and the successor's ID.");
		    destination = findClosestPrecedingNode(peerID, context);
		}
		
		// Every route failure raises event 0. Join searches (type 21) also raise event 3, so a
		// join waiting on this lookup is informed.
		if(destination == null)
		{
		    /* Notify the state machine that none of the peers in
		     * the routing table can be contacted. */
		    context.getStateMachine().notifyEvent(0);
		    
		    /* For a join request, an additional event is generated. */
		    if(searchType == 21)
		        context.getStateMachine().notifyEvent(3);
		}
				
		logger.log("Exiting method ChordRoutingTable.findRemotePeerResponsibleFor( ).");
		return (destination);
	}
	
	/**
	 * Finds the closest preceding node for the given peer ID among the successors and the fingers. 
	 * 
	 * @param peerID The tested peer ID (hashed).
	 * @param context Reference to the least common denominator.
	 * @return The closest preceding node.
	 */
	public Peer findClosestPrecedingNode(PeerID peerID, StateContext context)
	{   
	    context.getLogger().log("Entering method ChordRoutingTable.findClosestPrecedingNode( ).", 6);
		PeerID myID = fingerTable.getLocalId();
	    Peer closestSucc = successorList.findClosestPredecessor(peerID, myID, context);
	    Peer closestFinger = fingerTable.findClosestPredecessor(peerID, context);
	    
	    // When one source has no candidate, the other is returned as is, and may itself be null.
	    if(closestSucc == null)
	    {
	    	return(closestFinger);
	    }
	    
	    if(closestFinger == null)
	    {
	    	return(closestSucc);
	    }
		
	    Peer closestNode = null;
	    
	    // Both are non-null.
	    if(closestFinger.getPeerID().isWithinRange(closestSucc.getPeerID(), peerID) == true)
	    {
            context.getLogger().log("ChordRoutingTable.findClosestPrecedingNode( ): The closest preceding node is a finger.", 5);
	    	closestNode = closestFinger;
	    }
	    else
	    {
            context.getLogger().log("ChordRoutingTable.findClosestPrecedingNode( ): The closest preceding node is a successor.", 5);
	    	closestNode = closestSucc;
	    }
	    
        context.getLogger().log("Exiting method ChordRoutingTable.findClosestPrecedingNode( ).", 6);
		return(closestNode);
	}
		
	/**
	 * Sets the predecessor at the first position of the predecessor list.
	 * 
	 * @param pred Reference to the new predecessor peer. May be NULL.
	 * @param context Reference to the least common denominator.
	 */
	public void setPredecessor(Peer pred, StateContext context)
	{
		if(pred != null)
		{
			String idString = pred.getUnhashedID();
			
			if(idString != null && context.getLogger().getLevel() >= 6)
			{
				context.getLogger().log("ChordRoutingTable.setPredecessor( ): predecessor will be set to (" + idString
						+ "):\n" + pred.toString(), 6);
			}
		}
		else
		{
		    context.getLogger().log("ChordRoutingTable.setPredecessor( ): Predecessor will be set to NULL.", 6);
		}
		
	    predecessorList.processPeer(pred, 0, context);
	}
	
	/**
	 * Sets the first successor. The successor is inserted to the index 0 of the successor list.
	 * 
	 * @param successor The new successor.
	 * @param context Reference to the least common denominator.
	 */
	public void setFirstSuccessor(Peer successor, StateContext context)
	{
	    /* Check that the local peer is not being set as its own successor. */
	    if(successor.getPeerID().compareTo(fingerTable.getLocalId()) == 0)
	    {
	        context.getLogger().log("ChordRoutingTable.setFirstSuccessor(): The peer provided as an argument is the local peer, so not doing anything.", 
	                5);
	        return;
	    }
	    
	    successorList.processPeer(successor, 0, context);
	    
	    // The unhashed ID is optional and only used for logging.
	    String idString = successor.getUnhashedID();
	    if(idString != null)	    	
	    	context.getLogger().log("ChordRoutingTable.setFirstSuccessor( ): successor was set to: '" + idString + "'.", 5);
	}
	
	/**
	 * Removes the first successor, and notifies the timers module.
	 * 
	 * @param context Reference to the least common denominator.
	 */
	public void removeSuccessor(StateContext context)
	{
		context.getLogger().log("Entering method ChordRoutingTable.removeSuccessor().", 6);
		
		// The successor is removed from the finger table before the list. Every finger with the
		// same ID is cleared so no stale route to the dead peer remains.
		if(successorList.isEmpty() == false)
		{
			PeerID succID = successorList.getPeerAt(0).getPeerID();
			fingerTable.clearFingersWithId(succID, context);
			
			successorList.removePeerAt(0);
			
			// Notify timers module
			context.getTimers().notifySuccessorRemoved(0, context);
			
			SizeEstimator estimator = context.getChord().getSizeEstimator();
			// The departed peer's entry is removed from the size estimator as well, so later
			// estimates do not count it.
			estimator.getEntries().remove(succID, estimator.getCount());
		}
		else
		{
			context.getLogger().log("ChordRoutingTable.removeSuccessor( ): The successor list is empty, so cannot remove anything.", 5);
		}
		
		context.getLogger().log("Exiting method ChordRoutingTable.removeSuccessor().", 6);
	}
	
	/**
	 * Removes the predecessor pointer, and notifies the timers module.
	 */
	public void removePredecessor(StateContext context)
	{
	    // getPredecessor is checked so an empty list clears no fingers. The code below still reads
	    // and removes index 0 without that guard.
	    if(getPredecessor() != null)
	        fingerTable.clearFingersWithId(getPredecessor().getPeerID(), context);
	    
		// Save the predecessor peer to temporary variable that will be passed to the timer module
		Peer pred = predecessorList.getPeerAt(0);
		
		predecessorList.removePeerAt(0);
		
		// Notify timers module
		context.getTimers().notifyPredecessorRemoved(pred, 0, context);
		
    	SizeEstimator estimator = context.getChord().getSizeEstimator();
		estimator.getEntries().remove(pred.getPeerID(), estimator.getCount());
	}
		
	
	/**
	 * Checks if the Peer object given as an argument should be inserted as a new predecessor, and modifies 
	 * the predecessor list if appropriate. This involves opening any connections if necessary.
	 * 
	 * @param predPeer The peer to be checked.
	 * @param context Reference to the least common denominator
	 * @param connect Indicates whether a Connect/Attach request should be sent in case someone closer was found.
	 * @return The number of changes made to the predecessor list.
	 */
	public int updatePredecessorsIfAppropriate(Peer predPeer, StateContext context, boolean connect)
	{
	    int numberOfChanges = 0;
	    
		// See where the provided peer lies among the existing predecessors.
		Peer existing = null;
		
		// The maximum size of the predecessor list.
		int maxSize = predecessorList.getMaxSize();
		
		// The loop walks every slot up to the maximum size, not just the filled ones. Slots past
		// the end are tested with a null predecessor, which always accepts, so a peer farther than
		// all existing entries is appended.
		for(int i = 0 ; i < maxSize ; i++)
		{
			if(i < predecessorList.size())
			{
				existing = predecessorList.getPeerAt(i);
				
				// An already listed peer stops the scan with no change. This keeps the list free
				// of duplicates even if it would also test as closer than a later entry.
				if(existing.compareTo(predPeer) == 0)
				{
					// The peer already exists.					
					return(numberOfChanges);
				}
			}
			else
				existing = null;
			
			if(isPeerBetweenMeAndPredecessor(predPeer, existing, context) == true)
			{
				if(connect == true)
					connectNeighbor(predPeer, i, context, predecessorList, "predecessor", 0);
				else
					insertNeighbor(predPeer, i, context, predecessorList);
				
			    context.getLogger().log("ChordRoutingTable.updatePredecessorsIfAppropriate( ): The peer is closer than the " + (i+1) + "th predecessor.", 6);
			    numberOfChanges++;
			    
			    // If the peer was closer than the predecessor, stop looking further.
			    break;
			}				
		}
		
		return(numberOfChanges);
	}	
	
    /**
     * Checks if the Peer object given as an argument should be inserted as a new successor, and modifies 
     * the successor list if appropriate. This involves opening any connections if necessary.
     * 
     * @param succPeer The peer to be checked.
     * @param context Reference to the least common denominator
     * @param connect Indicates whether a Connect/Attach request should be sent in case someone closer was found.
     * @return The number of changes made to the successor list.
     */
    public int updateSuccessorsIfAppropriate(Peer succPeer, StateContext context, boolean connect)
    {
        int numberOfChanges = 0;
        
        // See where the provided peer lies among the existing successors.
        Peer existing = null;
        
        // The maximum size of the successor list.
        int maxSize = successorList.getMaxSize();
        
        // This mirrors the predecessor loop. Null slots past the end accept, so the peer lands at
        // the first index where it is closer than the entry there.
        for(int i = 0 ; i < maxSize ; i++)
        {
            if(i < successorList.size())
            {
                existing = successorList.getPeerAt(i);
                
                if(existing.compareTo(succPeer) == 0)
                {
                    // The peer already exists.
                    return(numberOfChanges);
                }
            }
            else
                existing = null;
            
            if(isIDBetweenMeAndSuccessor(succPeer.getPeerID(), existing, context) == true)
            {                
                if(connect == true)
                    connectNeighbor(succPeer, i, context, successorList, "successor", 1);
                else
                    insertNeighbor(succPeer, i, context, successorList);          
                
                numberOfChanges++;                
                break;
            }
        }
        
        return(numberOfChanges);
    }   
	
	/**
	 * Checks if the peer is closer than any of the existing neighbors, and if so, modifies the
	 * appropriate neighbor pointer.
	 *  
     * @param peer The peer to be checked.
     * @param context Reference to the least common denominator
     * @param connectionNeeded Indicates whether a connection should be opened in case the peer should be inserted; if true, a
     * Connect/Attach is sent.
     * @param neighborType 0 for predecessors, 1 for successors.
	 */
	public void updateNeighborsIfAppropriate(Peer peer, StateContext context, boolean connectionNeeded, 
	        int neighborType)
	{
	    context.getLogger().log("Entering method ChordRoutingTable.updateNeighborsIfAppropriate( ).", 6);	    	   

	    /* Check that the peer provided as an argument is not the local peer. */
	    if(peer.getPeerID().compareTo(fingerTable.getLocalId()) == 0)
	    {
	    	context.getLogger().log(
	    			"ChordRoutingTable.updateNeighborsIfAppropriate( ): The peer passed as an argument is the local peer." , 
	    			5);
	        return;
	    }
	    
	    int totalChanges = 0;

	    if(neighborType == 0)
	    {
	    	totalChanges += updatePredecessorsIfAppropriate(peer, context, connectionNeeded);
	    }
	    else if(neighborType == 1)
	    {
	    	totalChanges += updateSuccessorsIfAppropriate(peer, context, connectionNeeded);
	    }
	    else
	    	throw new IllegalArgumentException(
	    			"ChordRoutingTable.updateNeighborsIfAppropriate( ): Invalid neighbor type: " +
	    			IceUtils.getRoleName(neighborType));

	    
        if(totalChanges == 0)
        {
            context.getLogger().log("ChordRoutingTable.updateNeighborsIfAppropriate( ): The peer was not closer than the existing neighbors.",
                    6);
        }
        else
        {
            context.getLogger().log("ChordRoutingTable.updateNeighborsIfAppropriate( ): Number of neighbor pointers updated: " + totalChanges + 
                    ".", 5);
        }
	}
	
	/**
	 * Updates the finger corresponding to the given peer after a Connect response.
	 * 
	 * @param peer The responding peer.
	 * @param context Reference to the least common denominator.
	 * @return False if the peer is not a finger, true otherwise.
	 */
	public boolean updateFingerOnConnectResponse(Peer peer, StateContext context)
	{
		// Find the corresponding peer from a finger table.
		int index = fingerTable.indexOfPeer(peer.getPeerID());
		
		if(index < 0)
		{
			return(false);
		}
		
		Finger finger = fingerTable.getFinger(index);

		// Only the first response for a finger sets the flag and copies the address. Later
		// responses skip to the checked-flag reset below.
		if(finger.isInProgress() == false)
		{
			finger.setInProgress(true, context);
            context.getLogger().log("ChordRoutingTable.updateFingerOnConnectResponse( ): " +
    				"The 'connectionEstablished' flag of finger " + index + " was set.", 6);
            
            /* Copy the transport address and group to the finger if it has no transport address. */
            if(context.getConfig().isUnreliableTransport() && finger.getPeer().getIpEndpoint() == null)
            {
                if(context.getLogger().getLevel() >= 5)
                {
                    context.getLogger().info("ChordRoutingTable.updateFingerOnConnectResponse( ): " +
                            "Setting the finger's transport address to " + peer.getIpEndpoint().toString() +
                            ", and group " + "to " + peer.getGroup());
                }
                
        		finger.getPeer().setIpEndpoint(peer.getIpEndpoint());
				finger.getPeer().setGroup(peer.getGroup());
            }
		}
            
        context.getLogger().log("ChordRoutingTable.updateFingerOnConnectResponse( ): Not starting PNS: " +
        		"USE_PNS: false, disablePNS: " + finger.isChecked() + 
        		", PNS already done: " + finger.getFingerSet().isPnsDone(), 5);

        // The checked flag is always cleared on a response, whether or not this call set the
        // in-progress flag.
        if(finger.isChecked())
        {
    		finger.setChecked(false);
        }
        
        return(true);
	}	
	
	/**
	 * Checks if the peer given as an argument is within the range between the local peer
	 * and the tested predecessor. 
	 * 
	 * @param peerToBeTested The tested peer.
     * @param predecessor The predecessor.
     * @param context The context of the state machine.
     * @return Returns true if the tested Peer is within my range.
	 */
	public boolean isPeerBetweenMeAndPredecessor(Peer peerToBeTested, Peer predecessor, StateContext context)
	{
	    Logger logger = context.getLogger();
	    logger.log("Entering method ChordRoutingTable.isPeerBetweenMeAndPredecessor( ).");
	    PeerID myID = fingerTable.getLocalId();
	    int testedPeerComparedToThisPeer = peerToBeTested.getPeerID().compareTo(myID);
	    boolean isBetween;
	    
	    // A peer with the local ID is never a predecessor candidate.
	    if(testedPeerComparedToThisPeer == 0)
	    {	     
	    	isBetween = false;
	    }
	    else if(predecessor == null) // In this case, the predecessor pointer has been cleared.
	    {
	        logger.info("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): Predecessor pointer was null, so returning true.");
	        isBetween = true;
	    }
	    else
	    {
		    if(logger.getLevel() >= 6)
		    {
		        logger.log("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ):predecessor:\n" + predecessor.toString());
		        logger.log("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ):tested peer:\n" + peerToBeTested.toString());
		        logger.log("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ):my ID:\n" + fingerTable.getLocalId().toString());
		    }   
		    
		    int predecessorComparedToThisPeer = predecessor.getPeerID().compareTo(myID);
		    int testedPeerComparedToPredecessor = peerToBeTested.getPeerID().compareTo(predecessor.getPeerID());
		    
		    // Equality with the compared predecessor is rejected before the sign cases, so an
		    // existing entry is never re-inserted at its own position.
		    if(testedPeerComparedToPredecessor == 0)
		    {
		    	// The tested peer is the predecessor itself.
		    	return(false);
		    }
		    
		    /* Test based on met, me and pred. */
		    if(testedPeerComparedToThisPeer < 0 && predecessorComparedToThisPeer < 0) /* Case 1: met < me, metPred < me. */
		    {
		       if(testedPeerComparedToPredecessor > 0) /* met > metPred. */
		       {
	               context.getLogger().log("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): Tested peer is closer than the predecessor (case 1).", 5);
		           isBetween = true;    
		       }
		       else
		       {
	               context.getLogger().log("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): Tested peer is NOT closer than the predecessor (case 1).", 5);
		           isBetween = false;
		       }	              
		    }
		    else if(testedPeerComparedToThisPeer < 0 && predecessorComparedToThisPeer > 0) /* Case 2: met < me, metPred > me. */
		    {
	            context.getLogger().log("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): Tested peer is closer than the predecessor (case 2).", 5);	        
	            isBetween = true;
		    }
		    else if(testedPeerComparedToThisPeer > 0 && predecessorComparedToThisPeer > 0) /* Case 3: met > me, metPred > me. */
		    {
		        if(testedPeerComparedToPredecessor > 0) /* met > metPred. */
		        {
		            context.getLogger().log("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): Tested peer is closer than the predecessor (case 3).", 5);	        
		            isBetween = true;
		        }
		        else
		        {
		            context.getLogger().log("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): Tested peer is NOT closer than the predecessor (case 3).", 5); 
		            isBetween = false;
		        }	          
		    }
		    else if(testedPeerComparedToThisPeer > 0 && predecessorComparedToThisPeer < 0) /* Case 4: met > me, metPred < me. */
		    {
		        context.getLogger().log("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): Predecessor is closer than the tested peer.", 5); 
		        isBetween = false;
		    }
		    else
		    {
		    	// Every nonzero sign pair is handled above, so this is reached only if compareTo
		    	// returns 0 for both, which the earlier checks exclude.
		    	throw new RuntimeException("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): Reached a code block which should never be reached!");
		    }
	    }
	    
	    context.getLogger().log("Exiting method ChordRoutingTable.isPeerBetweenMeAndPredecessor( ).", 6);
	    return(isBetween);
	}
	
    /**
     * Checks if the peer ID given as an argument is between local node and its successor.
     * 
     * @param peerID The tested peer-ID.
     * @param successor The successor peer object.
     * @param context The context of the state machine.
     * @return Returns true if the ID is within my range.
     */	
	public boolean isIDBetweenMeAndSuccessor(PeerID peerID, Peer successor, StateContext context)
	{
	    PeerID myID = fingerTable.getLocalId();
	    // Note the operand order: a negative value means the tested ID is greater than the local
	    // ID. The case labels below read in that sense.
	    int testedPeerComparedToThisPeer = myID.compareTo(peerID);
	    
	    // The local ID itself is never between me and the successor. The arc is (me, succ].
	    if(testedPeerComparedToThisPeer == 0)
	    {	     
	    	return(false);
	    }
	    	    
	    // A missing successor makes every other ID count as between. Callers that insert into an
	    // empty list rely on this to fill slot 0.
	    if(successor == null) // In this case, the successor pointer has been cleared.
	    {
	        context.getLogger().log("ChordRoutingTable.isIDBetweenMeAndSuccessor( ): The successor is NULL, so returning true.", 5);
	        return(true);
	    }	    
	    PeerID successorID = successor.getPeerID();
	    
	    int successorComparedToThisPeer = myID.compareTo(successorID);
	    int successorComparedToTestedPeer = successorID.compareTo(peerID);
	    
	    // An ID equal to the successor returns false here. This check runs before the cases, so
	    // the ">= 0" tests below never see equality with the successor. Callers that test list
	    // membership therefore treat an existing successor as not closer.
	    if(successorComparedToTestedPeer == 0)
	    {
	    	// The tested ID equals the successor's ID.
	    	return(false);
	    }
	    
	    /* Test based on testedID, me and succ. */
	    if(testedPeerComparedToThisPeer < 0 && successorComparedToThisPeer < 0) /* Case 1: testedID > me, succ > me. */
	    {
	       // No wrap. Example on 0..99 with me 10 and succ 40: tested 30 is between, tested 50 is
	       // not.
	       if(successorComparedToTestedPeer >= 0) /* succ >= testedID. */
	       {
               context.getLogger().log("ChordRoutingTable.isIDBetweenMeAndSuccessor( ): case 1: me < testedID, me < succ and succ >= testedID.", 5);
	            return(true);    
	       }
	       else
	       {	           
	           return(false);
	       }	              
	    }
	    else if(testedPeerComparedToThisPeer < 0 && successorComparedToThisPeer > 0) /* Case 2: testedID > me, succ < me. */
	    {
            // The successor has wrapped past zero, so any ID above me up to the top of the ring is
            // between. Example with me 90 and succ 5: tested 95 passes.
            if(successorComparedToTestedPeer <= 0)
            {
                context.getLogger().log("ChordRoutingTable.isIDBetweenMeAndSuccessor( ): case 2: me < testedID, me > succ and succ <= testedID.", 5); 
                return(true);
            }
            return(false);
	    }
	    else if(testedPeerComparedToThisPeer > 0 && successorComparedToThisPeer > 0) /* Case 3: testedID < me, succ < me. */
	    {
	        // The successor has wrapped and the tested ID is in the low part. Example with me 90
	        // and succ 5: tested 3 passes, tested 7 falls through to false.
	        if(successorComparedToTestedPeer >= 0) /* succ >= testedID. */
	        {
	            context.getLogger().log("ChordRoutingTable.isIDBetweenMeAndSuccessor( ): case 3: me < testedID, me < pred and pred < testedID.", 5);	        
	            return(true);
	        }
	    }
	    
	    // Reached when the tested ID is below me while the successor is above me, or when a case's
	    // inner test fails.
	    return(false);
	}
	
	/**
	 * Entries are concatenated without removing duplicates. A peer that is both a successor and a
	 * finger appears twice, unlike in getDistinctPeers.
	 */
	public Vector getAllPeers(StateContext context)
	{
		context.getLogger().log("Entering method ChordRoutingTable.getAllPeers( ).", 6);		
		
		Vector list = new Vector();
		
		for(int i = 0 ; i < predecessorList.size() ; i++)
		{
			list.addElement(predecessorList.getPeerAt(i));
		}
		
		Vector successors = getSuccessors(context);
		
		for(int i = 0 ; i < successors.size() ; i++)
		{
			list.addElement(successors.elementAt(i));
		}
		
		Vector fingers = getFingers(context);
		
		for(int i = 0 ; i < fingers.size() ; i++)
		{
			list.addElement(fingers.elementAt(i));
		}
		
		context.getLogger().log("Exiting method ChordRoutingTable.getAllPeers( ), returning " + list.size() + " peers.", 
				6);
		return(list);
	}
	
	public Vector getFingers(StateContext context)
	{
		context.getLogger().log("Entering method ChordRoutingTable.getFingers( )", 6);
		Vector fingers = fingerTable.getFingerPeers();
		context.getLogger().log("Exiting method ChordRoutingTable.getFingers( )", 6);
		return(fingers);
	}
		
    /** 
     * Returns a list of the peers that are in the predecessor list. Alternatively, returns a list with the new predecessor, if the list is empty. 
     * 
     * @param newPredecessor The new predecessor. It will be included in the returned list if and only if the predecessor is defined and the predecessor list is empty.
     * @param context Reference to the common state information.
     * @return Returns a list of the predecessor peers or a list with one peer (the new predecessor).
     */	
	public Vector getPredecessors(Peer newPredecessor, StateContext context)
	{
		context.getLogger().log("Entering method ChordRoutingTable.getPredecessors( )", 6);
		Vector v = new Vector();
		
		// Check if the predecessor list is empty.
		if(predecessorList.isEmpty() == false)
		{
		    if(context.getLogger().getLevel() >= 6)
		    {			    	
		    	context.getLogger().log("ChordRoutingTable.getPredecessors( ): Predecessor list is not empty, so returning " +
		    			"its contents in a NeighborTable object:\n" +
		    			predecessorList.toString(), 5);
		    }
		    
			for(int i = 0 ; i < predecessorList.size() ; i++)
			{
				v.addElement(predecessorList.getPeerAt(i));
			}
		}
		else if(newPredecessor != null)
		{
			// If the predecessor pointer is not null, insert it to the list
            context.getLogger().log("ChordRoutingTable.getPredecessors( ): Predecessor list is empty, so returning the new predecessor's ID in a NeighborTable object.", 5);
            v.addElement(newPredecessor);
		}
		else
		{
		    // If the predecessor pointer variable is null, return an empty list
            context.getLogger().log("ChordRoutingTable.getPredecessors( ): No predecessors to return.", 5);			
		}
		
		context.getLogger().log("Exiting method ChordRoutingTable.getPredecessors( )", 6);
		return(v);
	}
		
	/**
	 * Return the peers in the successor list in a Vector.
	 * 
	 * @param context Reference to the least common denominator.
	 * @return Returns the successor peers in a Vector of Peers
	 */
	public Vector getSuccessors(StateContext context)
	{	   
		Vector v = new Vector();
		
		for(int i = 0 ; i < successorList.size() ; i++)
		{
			v.addElement(successorList.getPeerAt(i));
		}
		
         context.getLogger().log("ChordRoutingTable.getSuccessors( ): " + successorList.size() + " successors will be returned.", 5);     
		
		return(v);
	}
    
    /**
     * Initializes the finger pointers from the given peers. If the new-finger flag is not set, the
     * fingers are enabled right away; otherwise a Connect request is sent to each new finger.
     * 
     * @param peerList Vector of PeerInfo objects for the fingers.
     * @param context Reference to the common state data object.
     */
    public void initializeFingerPointers(Vector peerList, StateContext context)
    {
        context.getLogger().log("Entering method ChordRoutingTable.initializeFingerPointers( ).", 6);
            
            boolean updateDirect = false;        	
            
            // Flag 1 selects a connect-first mode. When it is clear, fingers are written straight
            // into the table and no request is sent.
            if(ChordFlags.getInstance().isFlagSet(1) == false)
            {
            	context.getLogger().log("ChordRoutingTable.initializeFingerPointers( ): " +
            			"New fingers will be enabled right away (no Connect requests will be sent).", 
            			5);
            	updateDirect = true;
            }
        
        for(int i = 0 ; i < peerList.size() ; i++)
        {
            Peer finger = ((PeerInfo)peerList.elementAt(i)).getPeerObject();
            
            boolean newFinger = fingerTable.initializeFinger(finger, updateDirect, context);
            
            // A request is sent only for a finger the table reports as new, so repeated
            // initialization does not resend to known fingers.
            if(updateDirect == false && newFinger == true)
            {
            	ChordUtils.sendConnect(context, finger, "finger", 2);
            }
        }
        
        context.getLogger().log("Exiting method ChordRoutingTable.initializeFingerPointers( ).", 6);
    }
	
	/**
	 * Sends a Connect/Attach request to the given neighbor.
	 * 
	 * @param peer The peer to be connected.
	 * @param index The index in the neighbor list.
	 * @param context The context of the state machine.
	 * @param list The neighbor table where the peer will be inserted (successor or predecessor).
	 * @param name Human-readable name prefix of the neighbor (predecessor, successor).
	 * @param updateProvided Connect type passed to the request.
	 */
	private void connectNeighbor(Peer peer, int index, StateContext context, NeighborList list, String name,
			int updateProvided)
	{	    
	    // The index is made 1-based for the request name, e.g. slot 0 yields "successor1". The
	    // list and the transport check do not alter the outcome, so insertion is left to the
	    // connect response path.
	    ChordUtils.sendConnect(context, peer, name + (index + 1), updateProvided);	    
        context.getLogger().log("ChordRoutingTable.establishConnectionOrInsert( ): A Connect/Attach request was sent", 6);
        
        if(context.getConfig().getTransport().equalsIgnoreCase("tcp") == false)
        {
            return;
        }        
	}
	
	/**
	 * Inserts a peer to the neighbor list without establishing an explicit connection.
	 * Peers without an IP endpoint are not inserted.
	 * 
	 * @param peer The peer to be inserted
	 * @param index The index in the neighbor list.
	 * @param context Reference to the common state data.
	 * @param list The neighbor list where the peer will be inserted.
	 */
	private void insertNeighbor(Peer peer, int index, StateContext context, NeighborList list)
	{
		Logger logger = context.getLogger();

		context.getLogger().log("ChordRoutingTable.establishConnectionOrInsert( ): Inserting a peer to the neighbor list.", 5);
		
		// A peer without an IP endpoint could never be contacted, so it is not stored in a
		// neighbor list.
		if(peer.getIpEndpoint() == null)
		{
			logger.error("ChordRoutingTable.insert( ): Trying to add a peer with a null IP to the pred or succ table!");
			return;
		}
		
		list.processPeer(peer, index, context);		
	}
	
    /**
     * Checks if the given peer is in the vector.
     * 
     * @param v Vector containing peers
     * @param peer The peer to be checked for
     * @return True if the peer is in the container; false otherwise.
     */
    private boolean containsPeer(Vector v, Peer peer)
    {
        for(int i = 0 ; i < v.size() ; i++)
        {
            Peer p = (Peer)v.elementAt(i);
            
             if(p.compareTo(peer) == 0)
             {
                 return(true);
             }
        }
        
        return(false);
    }	
	
    /**
     * Updates the predecessor and successor pointers when the local peer joins the overlay, using the
     * lists received from the admitting peer.
     * 
     * @param remoteOriginator The peer set as the predecessor in case the successor's first predecessor is this peer.
     * @param predecessorList The predecessor list received from the successor peer.
     * @param successorList The successor list received from the successor peer.
     * @param context The context of the state machine.
     */
	public void updateNeighborsOnJoin(Peer remoteOriginator, Vector predecessorList, Vector successorList, 
	        StateContext context)
	{		
	    context.getLogger().log("Entering method ChordRoutingTable.updateNeighborsOnJoin( ).", 6);
	    
	    // The successor list's maximum is used to bound both lists here.
	    int maxNofNeighbors = this.successorList.getMaxSize(); 
	    	 
	    PeerID myID = fingerTable.getLocalId();
	    
	    boolean connect = ChordFlags.getInstance().isFlagSet(1);
	    

	    // Initialize the predecessor list from the predecessors received from the successor.
	    context.getLogger().log("ChordRoutingTable.updateNeighborsOnJoin( ): The admitting peer's predecessor list will be processed.", 5);
	    
	    // A null or empty list leaves the local predecessors unchanged.
	    if(predecessorList != null && predecessorList.isEmpty() == false)
	    {   	 
		    Peer firstPredecessor = ((PeerInfo)predecessorList.firstElement()).getPeerObject();
		    
	        // If the successor already names this peer as its first predecessor, its list
	        // describes our own neighbors beyond us, so the originator becomes our predecessor
	        // instead.
	        if(firstPredecessor.getPeerID().compareTo(myID) != 0)
	        {
	            if(context.getLogger().getLevel() >= 5)
	            {
	                context.getLogger().log("ChordRoutingTable.updateNeighborsOnJoin( ): The successor's first predecessor was NOT this peer: " + 
	                        "successor's predecessor:\n" + firstPredecessor.getPeerID().toString() + "\nmy ID:\n" + fingerTable.getLocalId().toString(), 5);
	            }
	            
	            /* The successor's first predecessor is not this peer, so set
	             * it as the first predecessor. */
	            setPredecessor(firstPredecessor, context);	            
	            
	            if(connect == true) 
	            {
		            context.getLogger().log("ChordRoutingTable.updateNeighborsOnJoin( ): " +
		            		"Sending a Connect/Attach request to the first predecessor.", 5);
		            ChordUtils.sendConnect(context, firstPredecessor, "predecessor1", 0);	            
	            }
	            
	            // Starts at 1 because index 0 was just set through setPredecessor. The bound keeps
	            // inserted indexes below the successor-list maximum.
	            for(int i = 1 ; i < predecessorList.size() && i < maxNofNeighbors ; i++)
	            {
	            	Peer predPeer = ((PeerInfo)predecessorList.elementAt(i)).getPeerObject(); 
	            	
	                // The local peer may appear in the received list and is skipped, leaving its
	                // slot unused.
	                if(predPeer.getPeerID().compareTo(myID) != 0) /* Check that the predecessor is not myself. */
	                {
	                	if(connect == true)
	                	{
	                		connectNeighbor(predPeer, i, context, this.predecessorList, "predecessor", 
	                				0);
	                	}
	                	else if(connect == false)
	                	{
	                		insertNeighbor(predPeer, i, context, this.predecessorList);
	                	}
	                }
	            }                        
	        }
	        else // In this case, the successor considers this peer its predecessor.
	        {
                context.getLogger().log("ChordRoutingTable.updateNeighborsOnJoin( ): The successor's predecessor is this peer.", 5);
	            setPredecessor(remoteOriginator, context);
	        }
	    }
	    
	    // Then check the successor peers received from the joining peer's successor.
	    
	    context.getLogger().log("ChordRoutingTable.updateNeighborsOnJoin( ): The admitting peer's successor list will be processed.", 5);
	    
		if(successorList != null && successorList.isEmpty() == false)
		{
			// Received successors are placed from index 1 upward, leaving index 0 as it was. The
			// maxNofNeighbors - 1 bound keeps the highest index, i + 1, within the list size.
			for(int i = 0 ; i < successorList.size() && i < maxNofNeighbors - 1 ; i++)
			{	
				Peer succPeer = ((PeerInfo)successorList.elementAt(i)).getPeerObject(); 

				if(connect == true)
				{
					connectNeighbor(succPeer, i + 1, context, this.successorList, "successor", 
							1);
				}
				else if(connect == false)
				{
					insertNeighbor(succPeer, i + 1, context, this.successorList);
				}				
			}
		}
			
		context.getLogger().log("Exiting method ChordRoutingTable.updateNeighbors( ).", 6);
	}
		

	/**
	 * Returns the Peer object corresponding to the given Peer-ID. The Peer-ID must 
	 * be hashed.
	 * 
	 * @param peerID Hashed Peer-ID to be searched for.
	 * @return Returns the Peer that corresponds to the given ID in the routing table. If a peer is not found, returns null.
	 */
	public Peer getPeer(PeerID peerID)
	{
		if(peerID == null)
		{
			throw(new IllegalArgumentException("ChordRoutingTable.getPeer( ): The Peer-ID provided as an argument is null!"));
		}
		
		Peer peer = null;
		int position = - 1;
		
		// Lookup order is predecessors, then successors, then fingers. A peer held in several
		// places is returned from the first list that has it.
		if((position = predecessorList.indexOfPeer(peerID)) >= 0)
		{			
			peer = predecessorList.getPeerAt(position);
			return(peer);
		}
		else if((position = successorList.indexOfPeer(peerID)) >= 0)
		{			
			peer = successorList.getPeerAt(position);
			return(peer);
		}
		else if((position = fingerTable.indexOfPeer(peerID)) >= 0)
		{
			peer = fingerTable.getFinger(position).getPeer();
			return(peer);
		}
		
		return(null);		
	}
	
	/**
	 * Clears the predecessor, successor and finger pointers in the routing table, if necessary.
	 * 
	 * @param id Hashed ID of the peer to be removed.
	 * @param context Reference to the least common denominator.
	 * @return True if the node was removed, false otherwise.
	 */
	public boolean removePeer(PeerID id, StateContext context)
	{
        context.getLogger().log("Entering method ChordRoutingTable.removePeer( ).", 6);	
        
		boolean removed = false;
		Peer timered = null;
		int position = -1;
		
		// If the peerID is not valid, return immediately.
		if(id == null)
		{
            context.getLogger().log("Exiting ChordRoutingTable.removePeer( ): WARNING: the peer-ID provided as an argument is NULL!", 2);
			return(false);
		}
		
		// Check the predecessor list first.
		while((position = predecessorList.indexOfPeer(id)) >= 0)
		{
			timered = predecessorList.getPeerAt(position);
			predecessorList.removePeerAt(position);
			removed = true;
                
            context.getLogger().log("ChordRoutingTable.removePeer( ): One of the predecessors (" + position + "th) was removed.", 5);
			// Remove the peer from timers module
			context.getTimers().notifyPredecessorRemoved(timered, position, context);
		}
		
		// Then check the successor list.
		while((position = successorList.indexOfPeer(id)) >= 0)
		{	
			successorList.removePeerAt(position);
			removed = true;
			
			context.getTimers().notifySuccessorRemoved(position, context);
            context.getLogger().log("ChordRoutingTable.removePeer( ): One of the successors (" + position + "th) was removed.", 5);			
		}
		
		// Then check the finger table.
		while((position = fingerTable.indexOfPeer(id)) >= 0)
		{
			fingerTable.removeFingerAt(position, context);
			removed = true;			

            context.getLogger().log("ChordRoutingTable.removePeer( ): One of the fingers (" + position + "th) was cleared.", 5);
		}
		
		if(removed == false && context.getLogger().getLevel() >= 5)
		{
            context.getLogger().log("ChordRoutingTable.removePeer( ): Could not find the specified Peer-ID '" + id.toString(2) + "' from the routing table!", 5);
		}
			
		// If any of the neighbor lists became empty, generate an event.
		if(removed == true && (successorList.isEmpty() || predecessorList.isEmpty()))
		    actionsOnNeighborListEmpty(id, context);
		
		context.getLogger().log("Exiting method ChordRoutingTable.removePeer( ).", 6);
		
		if(removed == true)
			return(true);
		else
			return(false);
	}
	
    private void actionsOnNeighborListEmpty(PeerID id, StateContext context)
    {
        int currentState = context.getChord().getNodeState();
        
        // In these two node states no empty-list event or fallback is raised.
        if(currentState != 4 && 
           currentState != 12)
        {
            // If a neighbor list became empty, alert the state machine.
            if(successorList.isEmpty())
            {
                context.getLogger().log("ChordRoutingTable.actionsOnNeighborListEmpty( ): WARNING: The successor list became empty. Size of predecessor list: " +
                        predecessorList.size() + ". Current state: " + StateNames.getStateName(currentState) + ".", 2);
                
                // With a one-slot successor list, losing that entry would leave no successor. A
                // finger other than the removed ID is promoted, and a finger with no peer is
                // skipped.
                if(successorList.getMaxSize() == 1)
                {
                    context.getLogger().log("ChordRoutingTable.actionsOnNeighborListEmpty( ): WARNING: Successor list is not being used and the only successor was " +
                    		"removed. Using the first non-empty finger as the first successor.", 2);
                    Finger finger = fingerTable.getFirstFingerOtherThan(id);
                    
                    if(finger != null && finger.getPeer() != null)
                        setFirstSuccessor(finger.getPeer(), context);
                }
                
                // The timestamp guards against repeating the event. It is raised only the first
                // time the list empties, and stays armed until resetSuccessorEmptySince sets it
                // back to -1. State 11 suppresses it without recording a time.
                if(successorEmptySince < 0 && context.getChord().getNodeState() != 11)
                {
                    context.getStateMachine().notifyEvent(18);
                    successorEmptySince = Clock.now();
                }
            }
            if(predecessorList.isEmpty())
            {
                context.getLogger().log("ChordRoutingTable.actionsOnNeighborListEmpty( ): WARNING: The predecessor list became empty. Size of successor list: " +
                        successorList.size() + ". Current state: " + StateNames.getStateName(currentState) + ".", 2);
                
                // Same one-shot guard for the predecessor list. It is re-armed by
                // resetPredecessorEmptySince.
                if(predecessorEmptySince < 0 && context.getChord().getNodeState() != 11)
                {
                    context.getStateMachine().notifyEvent(19);
                    predecessorEmptySince = Clock.now();
                }
            }
        }
    }
	
	/**
	 * Gets the next finger to be fixed from the finger table.
	 * 
	 * @param context Reference to the least common denominator.
	 * @return Returns the next finger to be fixed.
	 */
	public Finger getFinger(StateContext context)
	{
		return(fingerTable.getNextFingerToFix(context));
	}
	
    /**
     * Updates the finger in the finger table. If the new-finger flag is set and the finger changed,
     * a Connect request is sent to it.
     * 
	 * @param finger The finger peer to set to the finger table.	
	 * @param context Reference to the common state data.
	 * @param currentTime The current time.
     */
	public void updateFingerPointer(Peer finger, StateContext context, long currentTime)
	{
        boolean updateFunctional = false; // Set to true, if only the routing table should be updated: I.e., Connect requests will not be sent.
        
        // The same flag as initialization: when it is clear, the table alone is updated.
        if(ChordFlags.getInstance().isFlagSet(1) == false)
        {
            updateFunctional = true;
        }

        // The method returns the checking result from FingerTable.fixFinger( ): false = finger would not be changed, true = finger would be changed
        boolean changedFinger = fingerTable.fixFinger(finger, updateFunctional, context, currentTime);
        
        // A Connect is sent only when fixFinger reports a change, so refreshing the same finger
        // sends nothing.
        if(updateFunctional == false && changedFinger == true)
        {
            ChordUtils.sendConnect(context, finger, "finger", 2);            
        }
	}
	
	/**
	 * Gets the finger table reference.
	 *
	 * @return Reference to the finger table object. 
	 */
	public FingerTable getFingerTable()
	{
	    return(fingerTable);
	}
	
    /**
     * Checks if the peer given as an argument is a neighbor in the routing table (but not necessarily a finger).
     * 
     * @param peer Peer to be checked.
     * @return True in case the given Peer is either one of the predecessors or one of the successors.
     */
    public boolean isNeighbor(Peer peer)
    {
    	if(peer == null)
    	{
    		throw(new IllegalArgumentException("ChordRoutingTable.isNeighbor( ): the peer provided as an argument is NULL!"));
    	}
    	
        if(predecessorList.indexOfPeer(peer.getPeerID()) >= 0)
        {
        	return(true);
        }
        else if(successorList.indexOfPeer(peer.getPeerID()) >= 0)
        {
        	return(true);
        }
        
        return(false);
    }
    
    public int getNeighborType(Peer peer)
    {
    	if(peer == null)
    	{
    		throw(new IllegalArgumentException("ChordRoutingTable.isNeighbor( ): the peer provided as an argument is NULL!"));
    	}
    	
        if(predecessorList.indexOfPeer(peer.getPeerID()) >= 0)
        {
        	return(0);
        }
        else if(successorList.indexOfPeer(peer.getPeerID()) >= 0)
        {
        	return(1);
        }
        
        // 4 is returned for a peer that is in neither neighbor list, including one held only as a
        // finger.
        return(4);    	
	
    }
    
    /**
     * Checks if the peer given as an argument is a finger.
     * 
     * @param peer Peer to be checked.
     * @return True in case the given Peer is one of the fingers in the finger table.
     */
    public boolean isFinger(Peer peer, StateContext context)
    {
        // A peer with a null ID is treated as not a finger instead of being passed to the index
        // lookup.
        if(peer == null || peer.getPeerID() == null)
        {
            context.getLogger().log("ChordRoutingTable.isFinger( ): WARNING: the peer provided as an argument is NULL!", 2);
            return(false);
        }
        
        if(fingerTable.indexOfPeer(peer.getPeerID()) >= 0)
        {
	        return(true);
        }
        
        return(false);        
    }
    
    /**
     * Checks if the given peer-ID is a finger ID.
     * 
     * @param peerID Peer-ID to be checked. If null, false is returned.
     * @return True in case the given Peer is one of the fingers in the finger table.
     */
    public boolean isFingerID(PeerID peerID)
    {
        if(peerID == null)
            return(false);
        
        if(fingerTable.indexOfPeer(peerID) >= 0)
        {
            return(true);
        }
        
        return(false);        
    }
    
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public boolean isEnabled()
	{
		return(enabled);
	}
	
    public void resetPredecessorEmptySince()
    {
    	predecessorEmptySince = -1;
    }
    
    public void resetSuccessorEmptySince()
    {
    	successorEmptySince = -1;
    }
    
    public long getPredecessorEmptySince()
    {
    	return(predecessorEmptySince);
    }
    
    public long getSuccessorEmptySince()
    {
    	return(successorEmptySince);
    }
	
    /**
     * Simple network size estimate.
     * 
     * @param context Reference to the state machine context.
     * @return Always returns null.
     */
    public SizeEstimate simpleSizeEstimate(StateContext context)
    {
    	// Both branches and the fall-through return null, so no estimate is ever produced here.
    	if(predecessorList.isEmpty())
    	{
    		context.getLogger().info("ChordRoutingTable.simpleSizeEstimate( ): The predecessor list is empty, so returning 0.");
    		return(null);
    	}

	    if(successorList.isEmpty())
	    {
	    	context.getLogger().info("ChordRoutingTable.simpleSizeEstimate( ): The successor list is empty, so returning 0.");
	    	return(null);
	    }
    	
    	return(null);
    }
    
    /**
     * Estimates the size of the network from the distances between the peers in the predecessor and
     * successor lists.
     * 
     * @param context Reference to the context information of the state machine (contains a logger variable).
     * @return An estimate of the size of the network, or null if a neighbor list is empty. 
     * @throws NumberFormatException This is thrown in case the PeerID conversion to a string fails.
     */
    public SizeEstimate estimateNetworkSize(StateContext context) throws NumberFormatException
    {
    	// Both lists must be non-empty, because steps 2 and 3 read index 0 of each without further
    	// checks.
    	if(predecessorList.isEmpty())
    	{
    		context.getLogger().info("ChordRoutingTable.estimateNetworkSize( ): The predecessor list is empty, so returning 0.");
    		return(null);
    	}

	    if(successorList.isEmpty())
	    {
	    	context.getLogger().info("ChordRoutingTable.estimateNetworkSize( ): The successor list is empty, so returning 0.");
	    	return(null);
	    }
	    
	    PeerID me = fingerTable.getLocalId();
	    int peerIdLength = me.getLength();
	    
	    Vector distances = null;
	    // The running sum starts at an all-zero ID of the local ID length, so every added distance
	    // has a matching width.
	    SumOfPeerIDs totalDistanceResult = new SumOfPeerIDs(new PeerID(new byte[peerIdLength]), 0);
	    	    
    	int nofPeers = 0;
    	int addMaxValues = 0;
    	
    	PeerID lastDistance = null;
    	
    	distances = new Vector();
    	
    	// 1. Calculate distances between predecessors. Leave out the last one.
    	for(int i = 0 ; i < predecessorList.size() - 2 ; i++)
    	{	    	
            context.getLogger().info("ChordRoutingTable.estimateNetworkSize( ): Calculating the distance between predecessor " + 
            		i + " and predecessor " + (i + 1) + ".");
	    	Peer pred1 = predecessorList.getPeerAt(i);
	    	Peer pred2 = predecessorList.getPeerAt(i + 1);
	
	    	/* Distance between two successive nodes. */
	    	PeerID distance = PeerID.distance(pred1.getPeerID(), pred2.getPeerID());
			
			// Warn about distances of zero -- corresponds to equal IDs.
			if(distance.isZero() == true)
	    	{
				context.getLogger().warn("ChordRoutingTable.estimateNetworkSize( ): The difference between two predecessors is zero!");
	    	}
			
			// i can never reach size - 2 within this loop's bound, so the outlier test below
			// applies only in the successor loop.
			if(i == predecessorList.size() - 2 && lastDistance != null)
			{
				// shiftToLeftByOne3 mutates lastDistance in place. That object is also the element
				// already stored in distances, so the stored value changes too.
				lastDistance.shiftToLeftByOne3();
				
				/* If the last distance is larger than the shifted previous distance, leave
				 * it out of the calculation. */
				if(distance.compareTo(lastDistance) > 0)
				{
			    	break;
				}
			}
	
			distances.addElement(distance);		 	
			totalDistanceResult = PeerID.addToPeerID(totalDistanceResult.getSum(), distance);
			// The sum is a fixed-width ID. Each wrap past its maximum is counted here so the
			// estimator can rebuild the true total.
			addMaxValues += totalDistanceResult.getTimesMaxValueExceeded();
	    	nofPeers++;
	    	
	    	lastDistance = distance;
    	}
    	
    	context.getLogger().info("ChordRoutingTable.estimateNetworkSize( ): Calculating the distance between the local peer and  predecessor 0.");
    	
    	// 2. Calculate distance between me and first predecessor    	
    	Peer pred0 = predecessorList.getPeerAt(0);
    	// This is argument order (me, pred) while the successor steps use (later, earlier). Each
    	// measures the clockwise gap ending at the first argument.
    	PeerID distanceBetweenMeAndFirstPredecessor = PeerID.distance(me, pred0.getPeerID());
    	distances.addElement(distanceBetweenMeAndFirstPredecessor);
    	
    	// Overflows are counted from the step's own result, the same as in the loops.
    	SumOfPeerIDs temp = PeerID.addToPeerID(totalDistanceResult.getSum(), distanceBetweenMeAndFirstPredecessor);
    	addMaxValues  += temp.getTimesMaxValueExceeded();
    	totalDistanceResult = temp;
    	
    	nofPeers++;
    	
    	context.getLogger().info("ChordRoutingTable.estimateNetworkSize( ): Calculating the distance between successor 0 and the  local peer.");  
    	
    	// 3. Calculate the distance between first successor and me.
    	Peer succ0 = successorList.getPeerAt(0);
    	PeerID distanceBetweenMeAndFirstSuccessor = PeerID.distance(succ0.getPeerID(), me);
    	distances.addElement(distanceBetweenMeAndFirstSuccessor);
    	temp = PeerID.addToPeerID(totalDistanceResult.getSum(), distanceBetweenMeAndFirstSuccessor);
    	addMaxValues  += temp.getTimesMaxValueExceeded();
    	totalDistanceResult = temp;
    	
    	nofPeers++;
    	
    	// 4. Calculate the distances between the successor peers.
    	for(int i = 0 ; i < successorList.size() - 1 ; i++)
    	{
    		context.getLogger().info("ChordRoutingTable.estimateNetworkSize( ): Calculating the distance between successor " + 
    				(i + 1) + " and successor " + i + ".");
    		Peer succ1 = successorList.getPeerAt(i);

        	/* Distance between two successive nodes. */
        	PeerID distance = PeerID.distance(successorList.getPeerAt(i + 1).getPeerID(), succ1.getPeerID());			

			// Warn about distances of zero -- corresponds to equal IDs.
			if(distance.isZero() == true)
	    	{
				context.getLogger().warn("ChordRoutingTable.estimateNetworkSize( ): The difference between two succssors is zero!");
	    	}
			
			// On the final gap, the previous distance is shifted left and compared. If the last
			// gap is larger, it is treated as an outlier and skipped, and the loop ends.
			// lastDistance can carry over from the predecessor loop when only two successors
			// exist.
			if(i == successorList.size() - 2 && lastDistance != null)
			{
				lastDistance = new PeerID(lastDistance);
				lastDistance.shiftToLeftByOne3();
				
				/* If the last distance is larger than the shifted previous distance, leave
				 * it out of the calculation. */
				if(distance.compareTo(lastDistance) > 0)
				{
			    	break;
				}
			}
			
			distances.addElement(distance);	  
			totalDistanceResult = PeerID.addToPeerID(totalDistanceResult.getSum(), distance);
			addMaxValues += totalDistanceResult.getTimesMaxValueExceeded();
			
	    	nofPeers++;
	    	
	    	lastDistance = distance;		
    	}
    	
    	// nofPeers counts the gaps summed, not the peers. distances and the overflow count are
    	// passed together so the estimator can average over them.
    	return(SizeEstimator.estimate(peerIdLength, addMaxValues, nofPeers, totalDistanceResult, context, distances));    
    }
    
    public Vector getPeersFromLevel(int level, StateContext context)
    {
    	Vector v = new Vector();
    	
    	Vector peersFromFingers = fingerTable.getPeersInGroup(level);
    	Vector peersFromPreds = predecessorList.getPeersInGroup(level, context);
    	Vector peersFromSucc = successorList.getPeersInGroup(level, context);
    	
    	// Results are grouped by source, in the order successors, predecessors, fingers.
    	// Duplicates across sources are kept.
    	for(int i = 0 ; i < peersFromSucc.size() ; i++)
    	{
    		v.addElement(peersFromSucc.elementAt(i));
    	}    	
    	
    	for(int i = 0 ; i < peersFromPreds.size() ; i++)
    	{
    		v.addElement(peersFromPreds.elementAt(i));
    	}
    	
    	for(int i = 0 ; i < peersFromFingers.size() ; i++)
    	{
    		v.addElement(peersFromFingers.elementAt(i));
    	}
    	
    	return(v);
    }
     
    /**
     * Checks if the given peer exists in the routing table.
     * 
     * @param peerID Peer-ID of the peer to be checked.
     * @return Returns true if the peer is contained in the routing table. Returns false, if not.
     */
    public boolean hasPeer(PeerID peerID)
    {    	
    	if(predecessorList.indexOfPeer(peerID) >= 0)
    		return(true);
    	else if(successorList.indexOfPeer(peerID) >= 0)
    		return(true);
    	else if(fingerTable.indexOfPeer(peerID) >= 0)
    		return(true);
    	
    	return(false);
    }
    
    /**
     * Returns a random Peer from the routing table, either a successor or a finger.
     * 
     * @param peerIDToNotUse A peer-ID that should not be returned.
     * @param context Reference to the least common denominator.
     * @return Returns a random peer.
     */
    public Peer getRandomPeerOtherThan(PeerID peerIDToNotUse, StateContext context)
    {
    	Vector succVector = successorList.getPeersExcept(peerIDToNotUse);
		
		Random rand = new Random();
		
		// A fair coin picks between successors and fingers. The successor side is forced when no
		// finger is filled, provided a successor other than the excluded ID exists.
		int decision = rand.nextInt(2);
		
		if(succVector.isEmpty() == false && (decision == 0 || fingerTable.countFilledFingers() == 0))
		{
			context.getLogger().info("ChordRoutingTable.getRandomPeerOtherThan( ): Returning a random successor.");
			return((Peer)succVector.elementAt(rand.nextInt(succVector.size())));	
		}
		
		context.getLogger().info("ChordRoutingTable.getRandomPeerOtherThan( ): Returning a random finger.");
		
		// Reached when the coin chose fingers or no eligible successor exists. Null is returned if
		// no finger qualifies either.
		Finger finger = fingerTable.getRandomFingerNotTo(peerIDToNotUse);
		
		if(finger != null)
		{
			return(finger.getPeer());
		}
		
		return(null);
    }
    
    public Peer getRandomPeer(StateContext context)
    {
		Random rand = new Random();
		
		int decision = rand.nextInt(2);
		
		// Same coin as getRandomPeerOtherThan, but with no exclusion, so any successor may be
		// picked.
		if(successorList.isEmpty() == false && (decision == 0 || fingerTable.countFilledFingers() == 0))
		{
			context.getLogger().info("ChordRoutingTable.getRandomPeerOtherThan( ): Returning a random successor.");
			
			int successorInt = rand.nextInt(successorList.size());
			
			return(successorList.getPeerAt(successorInt));	
		}
		
		context.getLogger().info("ChordRoutingTable.getRandomPeerOtherThan( ): Returning a random finger.");
		
		Finger finger = fingerTable.getRandomFilledFinger();
		
		if(finger != null)
		{
			return(finger.getPeer());
		}
		
		return(null);
    }
    
    public boolean hasNoNeighbors()
    {    	
    	// True only when all three structures are empty. A single finger counts as a neighbor
    	// here.
    	if(successorList.isEmpty() == true && predecessorList.isEmpty() == true && fingerTable.countFilledFingers() == 0)
    		return(true);
    	
    	return(false);
    }
    
    private static void copyPeers(Vector source, Vector target)
    {
    	for(int i = 0 ; i < source.size() ; i++)
    	{
    		target.addElement(source.elementAt(i));
    	}
    }

    public Vector getDistinctPeers()
    {
    	Vector preds = predecessorList.getPeers();
    	Vector succs = successorList.getPeers();
    	Vector fingers = fingerTable.getFingerPeers();
    	
    	Vector allPeers = new Vector();
    	
    	copyPeers(preds, allPeers);
    	copyPeers(succs, allPeers);
    	
    	Vector nonDuplicateFingers = new Vector();
    	
    	for(int i = 0 ; i < fingers.size() ; i++)
    	{
    		allPeers.addElement((Peer)fingers.elementAt(i));
    	}
    	
    	boolean addThis = true;
    	
    	for(int i = 0 ; i < allPeers.size() ; i++)
    	{    		
    		Peer peer = (Peer)allPeers.elementAt(i);
    		addThis = true;
    		
	    	// Only later elements are compared, so the last copy of a duplicate is kept and the
	    	// earlier copies are dropped. The result holds each peer once, in the order of its
	    	// final occurrence: predecessors, then successors, then fingers.
	    	for(int j = i + 1 ; j < allPeers.size() ; j++)
	    	{	    		
	    		if(peer.compareTo((Peer)allPeers.elementAt(j)) == 0)
	    		{
	    			// Do not insert the duplicate peer.
	    			addThis = false;
	    			break;
	    		}
	    	}

	    	if(addThis == true)
	    		nonDuplicateFingers.addElement(peer);
    	}

    	return(nonDuplicateFingers);
    }
    
    @Override
    public String toString()
    {
    	String s = "";
    	
    	s += "Predecessor list:\n";
    	s += predecessorList.toString();  
      	s += "\nSuccessor list:\n";
    	s += successorList.toString();
    	s += "\nFinger table:\n";
    	s += fingerTable.toString();
    	
    	return(s);    	
    }
}
