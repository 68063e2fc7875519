package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.estimation.Averager;
import com.ericsson.p2psip.estimation.SizeEstimate;
import com.ericsson.p2psip.estimation.Statistics;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.MyPair;
import com.ericsson.p2psip.util.MyQueue;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SumOfPeerIDs;

import java.util.Random;
import java.util.Vector;

public class FingerTable {
	/** The maximum number of PINGs sent by one call of pingFingers */
	private final static int MAX_PINGS = 2;
	
	/** The finger table as a vector of Finger objects */
	private Vector fingers; // List of Finger objects
	
	/** The PeerID of the local peer */
	private PeerID localId;
	
	/** The size of finger table, i.e. how many element there are in it */
	private int size;
	
	/** The Finger object pointed by the index variable is the next finger to be fixed */  
	private int nextFingerIndex;
	
	private ChordRoutingTable routingTable;
	
	private Logger log = Logger.getLogger("FngrTbl");

	/** In this queue, each element is a pair. The first element in
	 *  each pair is a java.lang.Long value holding a transaction ID.
	 *  The second element in each pair is a java.lang.Integer, showing the
	 *  index of the Finger object whose data is to be updated on the basis
	 *  of that transaction. */
	private MyQueue transactions;
	
	/**
	 * Public constructor of the FingerTable class.
	 * 
	 * @param fts Finger table size
	 * @param myId PeerID of the local peer 
	 * @param rt The routing table to which this finger table belongs
	 */
	public FingerTable(int fts, PeerID myId, ChordRoutingTable rt) 
	{   
		log.trace("Entering FingerTable.FingerTable( ): fts=" + fts);
		
		//Initialize the field variables
		this.fingers = new Vector(fts);
		this.localId = myId;
		this.nextFingerIndex = 0;
		this.size = fts;
		this.routingTable = rt;
		this.transactions = new MyQueue(fts);
		
		// The ring bounds are static and shared by all tables. They are built only once, from the
		// ID length of the first table created, so later tables are assumed to use the same ID
		// length.
		if (ChordRoutingTable.highestPeerID == null)
		{
			int peerIdLength = myId.getLength();
			if (peerIdLength <= 0)
			{
				throw new RuntimeException("ChordRoutingTable.ChordRoutingTable( ): " +
						"ERROR: length of myId is: " + peerIdLength);
			}
			
			byte[] highestBytes = new byte[peerIdLength];
			byte[] lowestBytes = new byte[peerIdLength];
			int bb = 0;
			for (int i = 0; i < peerIdLength; i++)
			{
				highestBytes[i] = (byte) 0xff;
				lowestBytes[i] = (byte) bb;
			}
			ChordRoutingTable.lowestPeerID = new PeerID(lowestBytes, peerIdLength);
			ChordRoutingTable.highestPeerID = new PeerID(highestBytes, peerIdLength);
		}
		
		// Start = myId + (2^fingerPow);  end = myId + (2^(fingerPow + 1) - 1)
		// The first finger table element's start = myId + 2^fingerPow,
		// then, it will double for each successive finger.
		int peerIdLength = myId.getLength();
		// The lowest finger starts at 2^fingerPow so that the fts fingers end at the top bit of
		// the ID. For example, a 20-byte ID with fts=160 gives fingerPow 0 and starts at myId+1,
		// myId+2, myId+4 and so on, up to myId+2^159.
		int fingerPow = (8 * peerIdLength) - fts;
		
		for (int i = 0; i < fts; i++)
		{
			// Finger i covers [myId+2^p, myId+2^(p+1)-1] for p = fingerPow+i. The ranges of
			// consecutive fingers touch without overlapping, and each range is twice as wide as
			// the one below it.
			PeerID start = P2ppUtils.twoToPowerReturnPeerID(
					fingerPow, peerIdLength); 
			PeerID end = P2ppUtils.twoToPowerMinusOneReturnPeerID(
					fingerPow + 1, peerIdLength);
	
			// The sums wrap around the ring, so the end of a range can come numerically before its
			// start. Only the PeerID held by getSum() is kept here.
			PeerID startId = PeerID.addToPeerID(myId, start).getSum();
			PeerID endId = PeerID.addToPeerID(myId, end).getSum();
			
			if (log.getLevel() >= 6)
			{
				log.log("FingerTable.FingerTable( ): finger " + i +
						": start=Peer-ID+2^" + fingerPow + ", end=PeerID+2^" + 
						(fingerPow + 1), 6);
			}
			
			// The stored index has to match the position in the vector, because
			// getFingerByTransaction checks this and throws on a mismatch.
			Finger temp = new Finger(startId, endId, null, i);
			this.fingers.addElement(temp);
			Logger.getDefault().log("FingerTable.FingerTable( ): finger table now has " +
					this.fingers.size() + " elements.", 5);
			fingerPow++;
		}
	}
	
	/**
	 * Returns the finger table's node ID. 
	 * 
	 * @return The finger table's node ID (PeerID class)
	 */
	public PeerID getLocalId() {
		return localId;
	}
	
	/**
	 * Returns the number of fingers in the table, i.e. physical size.
	 *  
	 * @return The number of fingers in the table
	 */
	public int getSize()
	{
		return this.fingers.size();
	}
	
	/**
	 * Returns the Finger at the given position of the finger table.
	 * An index out of range is logged as a warning before the lookup.
	 * 
	 * @param index The (integer) index of the element that the user wants to retrieve
	 */
	public Finger getFinger(int index)
	{
		if (index < 0 || index >= this.getSize())
		{
			Logger.getDefault().log("FingerTable.elementAt( ): WARNING: " +
					"Attempting to fetch element " + index + " from a Vector " +
					"whose size is " + this.getSize() + ".", 2);
		}
		// An out-of-range index is only logged, and the elementAt call that follows then throws.
		return (Finger) this.fingers.elementAt(index);
	}
	
	/**
	 * Returns the number of non-empty finger pointer elements in the finger table.
	 * 
	 * @return The number of non-empty elements in the table
	 */
	public int countFilledFingers()
	{
		int count = 0;
		for (int i = 0; i < this.getSize(); i++)
		{
			Finger f = this.getFinger(i);
			if (f.getPeer() != null)
			{
				count++;
			}
		}
		return count;
	}
	/**
	 * Returns a Finger in the finger table whose peer is not the
	 * peer provided as the argument. If there is more than one such
	 * Finger, one is picked randomly. If there are no such Finger,
	 * null is returned.
	 * 
	 * @param peerId The Peer to be avoided 
	 * @return The selected Finger
	 */
	public Finger getRandomFingerNotTo(PeerID peerId){
		Vector temp = new Vector();
		for(int i=0; i<this.getSize();i++)
		{
			Finger f = this.getFinger(i);
			if (f.getPeer() != null && f.getPeer().getPeerID().compareTo(peerId) != 0)
			{
				temp.addElement(f);
			}
		}
		if (temp.isEmpty())
		{
			return null;
		}
		if (temp.size() == 1)
		{
			return (Finger) temp.elementAt(0);
		}
			// A new Random is created on each call. When exactly one finger qualifies, it is
			// returned without using one.
			Random r = new Random();
			int rand = r.nextInt(temp.size());
			return (Finger) temp.elementAt(rand);
	}
	
	/**
	 * Returns a randomly picked non-empty finger.
	 * 
	 * @return The selected Finger, or null if all fingers are empty
	 */
	public Finger getRandomFilledFinger()
	{
		Vector temp = new Vector();
		for (int i = 0; i < this.getSize(); i++)
		{
			Finger f = this.getFinger(i);
			if (f.getPeer() != null)
			{
				temp.addElement(f);
			}
		}
		if (temp.isEmpty())
		{
			return null;
		}
		if (temp.size() == 1)
		{
			return (Finger) temp.elementAt(0);
		}

		Random r = new Random();
		int rand = r.nextInt(temp.size());
		return (Finger) temp.elementAt(rand);
	}
	
	/**
	 * This method returns the next finger pointer in the finger table that
	 * has to be fixed (i.e. either populated or updated).
	 * 
	 * @param state The StateContext of the local peer
	 * 
	 * @return The Finger to be fixed
	 */
	public Finger getNextFingerToFix(StateContext state){
		Logger.getDefault().log("FingerTable.getNextFingerToFix( ): " +
				"the next finger to fix is finger " +
				this.nextFingerIndex + ".", 5);
			Finger f = getFinger(this.nextFingerIndex);
		// The index wraps at the configured size, so repeated calls cycle through every finger in
		// turn. For example, with size 4 the order is 0,1,2,3,0,...
		this.nextFingerIndex = (this.nextFingerIndex + 1) % this.size;
		// The timer is rescheduled with the current filled-finger count on every call, so the
		// repair pace depends on how full the table is.
		state.getStateMachine().scheduleTimer(3, this.countFilledFingers());
		return f;
	}
	
	/**
	 * This method attempts to put the peer given as the method
	 * parameter into the finger associated with the transaction.
	 * 
	 * @param peer The peer that is to be put into the finger
	 * @param isConnected Whether the connection to the peer is already established
	 * @param state The StateContext of the local peer
	 * @param transactionId The ID of the transaction associated with the finger
	 * @return A value of true if the finger pointer was updated, or    
	 *          false otherwise.
	 */
	public boolean fixFinger(Peer peer, 
							 boolean isConnected,
							 StateContext state,
							 long transactionId)
	{
		state.log("Entering method FingerTable.fixFinger( ).", 5);

		Finger finger = null;
		// The finger is found only through the recorded transaction. An unknown ID changes nothing
		// and returns false.
		finger = getFingerByTransaction(transactionId);
		if (finger == null)
		{
			String errorMsg = "FingerTable.fixFinger( ): " +
					"Could not find a mapping for transaction ID " + transactionId +
					" from the finger table!";
			log.error(errorMsg);
			System.out.println("<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>>");
			log.report(errorMsg, 3, "FingerTbl");
			return false;
		}
		
		boolean updatedSomething = false;
		
		// The local peer is never stored as its own finger.
		if (peer.getPeerID().compareTo(localId) == 0)
		{
			state.log("FingerTable.fixFinger( ): " +
					"Not fixing finger " + finger.getIndex() + " because the ID " +
					"provided is the local peer's own ID.", 5);
		}
		else
		{
			if (finger.getPeer() != null
					&& peer.compareTo(finger.getPeer()) == 0)
			{
				state.log("FingerTable.fixFinger( ): " +
						"Not fixing finger " + finger.getIndex() + " because the " +
						"peer provided is the same as the current finger peer.", 5);
			}
			else
			{
				state.log("FingerTable.fixFinger( ): " +
						"finger " + finger.getIndex() + " will be fixed.", 5);
				updatedSomething = true;
				// The old peer's connection is closed only when that peer is not also a neighbour,
				// because neighbours share the same connection.
				if (finger.getPeer() != null)
				{
					if (!this.routingTable.isNeighbor(finger.getPeer()))
					{
						state.log("FingerTable.fixFinger( ): " +
								"The old finger is replaced.", 5);
						removeConnection(finger.getPeer(), state);
					}
					else
					{
						state.log("FingerTable.fixFinger( ): Not removing " +
								"the connection with the old finger peer, since that " +
								"peer is both a finger and a neighbor.", 5);
					}
				}
				// Reset comes before setPeer so that no state left from the old peer is carried
				// over to the new one.
				finger.reset(state);
				finger.setPeer(peer);

				state.getChord().reportEvent("Finger " + finger.getIndex() +
						" was " + "set.", getTableName());
				// An existing connection marks the finger as usable at once. Otherwise the flag
				// stays false, and the finger is skipped by lookups that require isInProgress.
				if (isConnected)
				{
					state.log("FingerTable.fixFinger( ): The 'connection " +
							"established' flag is set to true (a Connect request will not " +
							"be sent).", 5);
					finger.setInProgress(true, state);
				}
				else
				{
					finger.setInProgress(false, state);
				}
				state.log("FingerTable.fixFinger( ): " +
					"finger " + finger.getIndex() + " after update:\n" +
					finger.toString(), 5);
			}
		}
		state.log("Exiting method FingerTable.fixFinger( ).", 5);
		return updatedSomething;
	}
	
	public void removeConnection(Peer peer, StateContext state)
	{
		if (!this.routingTable.isNeighbor(peer))
			{
			String name = peer.getUnhashedID();
			if (name == null)
			{
				name = "unhashed ID unknown";
			}
			state.log("FingerTable.removeConnection( ): The connection to " +
					"the old finger (" + name + ") will be closed.", 5);
			state.getHipSupport().closeConnection(peer.getPeerID());
			}
		else
		{
			state.log("FingerTable.removeConnection( ): The finger is also one of " +
				"this node's neighbors, so the connection won't be closed.", 5);
		}
	}
	
	/**
	 * This method identifies the closest preceding node for the
	 * identifier provided as an argument, searching the fingers from
	 * the farthest one to the nearest one.
	 * 
	 * @param keyRingShifted The node identifier, for which the closest preceding
	 *          node needs to be found
	 * @param ctx The StateContext of the local peer
	 * @return The Peer of the finger, or null if no
	 *          match was found
	 */
	public Peer findClosestPredecessor(PeerID keyRingShifted,
					StateContext ctx)
	{
		// The search runs from the farthest finger to the nearest, so the first hit is the one
		// that comes closest to the key while still lying between the local ID and the key.
		for (int i = this.getSize() - 1; i >= 0; i--)
		{
			Finger finger = this.getFinger(i);
			Peer finPeer = finger.getPeer();
					
			// An empty finger has a NULL peer!
			if (finPeer != null && finger.isInProgress() &&
				finPeer.getPeerID().isWithinRange(this.localId, keyRingShifted))
			{
				ctx.log("FingerTable.findClosestPredecessor( ): " +
						"The closest predecessor for the ID is the " + (i + 1) +
						"th finger.", 5);
					return finPeer;
			}
		}
		// This will only be reached if no good finger can be found.
		ctx.log("FingerTable.findClosestPredecessor( ): Returning NULL.", 5);
		return null;
	}
	
	/**
	 * This method returns the first finger in the finger table whose
	 * peer is not equal to the argument PeerID.
	 * 
	 * @param id The PeerID to be avoided
	 * @return The first such non-empty Finger, or null
	 */
	public Finger getFirstFingerOtherThan(PeerID id)
	{
		for (int i = 0; i < this.getSize(); i++)
		{
			Finger f = this.getFinger(i);
			if (f.getPeer() != null && 
				f.getPeer().getPeerID().compareTo(id) != 0)
			{
				return f;
			}
		}
		return null;
	}
	
	public Vector getFingerPeers()
	{
		Vector temp = new Vector(this.size);
		for (int i = 0; i < this.size; i++)
		{
			Finger f = (Finger) this.fingers.elementAt(i);
			// Only fingers flagged in progress are included. The loop uses the configured size,
			// not the vector size.
			if (f.isInProgress())
			{
				temp.addElement(f.getPeer());
			}
		}
		return temp;
	}
	
	/**
	 * Puts the peer into the empty finger whose range contains the
	 * peer's ID. A finger that already has a peer is not updated.
	 * 
	 * @param peer The peer to be put into a finger
	 * @param flag The value given to the finger's in-progress flag
	 * @param state The StateContext of the local peer
	 * @return true if a finger was updated, false otherwise
	 */
	public boolean initializeFinger(Peer peer, boolean flag,
					StateContext state)
	{
		if (peer.getPeerID().compareTo(this.localId) == 0)
		{
			state.log("FingerTable.initializeFinger( ): " +
					"Not updating any finger, because the ID " +
					"provided is the local peer's own ID.", 5);
			return false;
		}
		// Finger ranges do not overlap, so at most one finger can contain the ID. If that finger
		// is already filled, the method stops without trying the others.
		for (int i = 0; i < this.fingers.size(); i++)  
		{
			Finger f = (Finger) this.fingers.elementAt(i);
			
			if (peer.getPeerID().isWithinRange(f.getStart(), f.getEnd()))
			{
				if (f.getPeer() == null)
				{
					state.log("FingerTable.initializeFinger( ): Finger " + i +
							" was updated.", 5);
					f.reset(state);
					f.setPeer(peer);
					f.setInProgress(flag, state);
					// Fingers set here are marked as checked, unlike those set through fixFinger.
					f.setChecked(true);
					return true;
				}
				else
				{
					state.log("FingerTable.initializeFinger( ): Finger " + i +
							" already has a finger pointer, so it is not " +
							"updated.", 5);
					return false;
				}
			}
		}
		state.log("FingerTable.initializeFinger( ): No fingers were updated.", 5);
		return false;
	}

	/**
	 * Returns the index of the first finger table element whose peer has
	 * the PeerID provided as the argument. If there is no such element,
	 * -1 is returned.
	 * 
	 * @param pi The PeerID of the object whose matching fingers are to be searched for
	 * @return The integer index of the matching Finger in
	 *       the finger table, or -1 if there is no match 
	 */
	public int indexOfPeer(PeerID pi){
		if (pi == null)
		{
			Logger.getDefault().log("FingerTable.indexOf( ): WARNING: A NULL " +
					"PeerID was provided as an argument.", 2);
			return -1;
		}
		for (int i = 0; i < this.getSize(); i++)
		{
			Finger f = this.getFinger(i);
			if (f != null)
			{
				Peer peer = f.getPeer(); 
				if (peer != null && peer.getPeerID().compareTo(pi) == 0)
				{
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Resets the finger at the specified index. An index out of range
	 * is logged as a warning.
	 *  
	 * @param index The integer index of the finger to be reset
	 */
	public void removeFingerAt(int index, StateContext state)
	{
		if (index < 0 || index >= this.getSize())
		{
			state.log("FingerTable.removeElementAt( ): WARNING: Attempting " +
					"to remove element " + index + " from a Vector whose " +
					"size is " + this.getSize() + ".", 2);
		}
		else
		{
			Finger f = getFinger(index);
			f.reset(state);
		}
	}
	/**
	 * This method finds and clears all existing finger pointers that match the
	 * PeerID given as the argument.
	 * 
	 * @param id
	 */
	public void clearFingersWithId(PeerID id, StateContext state)
	{
		state.log("Entering method FingerTable.clearAllFingerPointersWithId( ).", 5);
		int index = indexOfPeer(id);
		// The search starts again from the beginning after each reset, because a reset finger no
		// longer matches. This clears every finger holding the ID.
		while (index >= 0)
		{
			Finger f = getFinger(index);
			f.reset(state);

			state.log("FingerTable.clearAllFingerPointersWithId( ): finger " + index +
				" was set to null.", 5);
			index = indexOfPeer(id);
		}
		state.log("Exiting method FingerTable.clearAllFingerPointersWithId( ).", 5);
	}

	/**
	 * Returns a matching Finger for the Peer provided as the
	 * argument, or null if there is no match.
	 * 
	 * @param peer The Peer whose matching fingers are to be searched for
	 * @return The Finger in the finger table, or null if none of the fingers
	 *          match the Peer.
	 */
	public Finger getFingerForPeer(Peer peer)
	{
		for (int i = 0; i < this.getSize(); i++)
		{
			Finger f = this.getFinger(i);
			Peer p = f.getPeer();
			// A finger flagged in progress is assumed to have a peer. p is used without a null
			// check.
			if (f.isInProgress() && p.compareTo(peer) == 0)
			{
				return f;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first in-progress finger table element for which the
	 * Peer-ID provided as the method argument is found (or null, if no
	 * such finger is found).
	 * 
	 * @param peerId The PeerID of the object that needs to be checked against each finger table element
	 * @return The matching Finger, or null if no match is
	 *         found
	 */
	public Finger getFingerCoveringId(PeerID peerId)
	{
		for (int i = 0; i < this.getSize(); i++)
		{
			Finger f = this.getFinger(i);
			int closeness = f.findPeer(peerId);
			if (f.isInProgress() && closeness >= 0)
			{
				return f;
			}
		}
		return null;
	}
	
	public Finger getFingerWithPeerId(PeerID peerId)
	{
		for (int i = 0; i < this.getSize(); i++)
		{
			Finger f = this.getFinger(i);
			int closeness = f.indexOfPeer(peerId);
			if (f.isInProgress() && closeness >= 0)
			{
				return f;
			}
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		String s = "";
		for (int i = 0; i < this.getSize(); i++)
		{
			Finger f = this.getFinger(i);
			s = s + "(" + i + "): ";
			Peer peer = f.getPeer();
			if (peer != null)
			{
				s = s + peer.toString();
			}
			else
			{
				s = s + "none";
			}
			if (i < this.getSize() - 1)
			{
				s = s + "\n";
			}
		}
		return s;
	}
	
	public String getTableName()
	{
		return "FingerTable";
	}
	
	public String describeFingerDistances()
	{
		String s = "";
		for (int i = 0; i < this.getSize(); i++)
		{
			Finger f = this.getFinger(i);
			s = s + "(" + i + "): ";
			Peer peer = f.getPeer();
			if (peer != null)
			{
				int peerTwoBytes = peer.getPeerID().getFirstTwoBytes();
				int fingerStart = f.getStart().getFirstTwoBytes();
				s = s + peerTwoBytes + " (start: " + fingerStart + "; diff: " +
					(peerTwoBytes - fingerStart) + ")";
			}
			else
			{
				s = s + "none";
			}
			if (i < this.getSize() - 1)
			{
				s = s + "\n";
			}
		}
		return s;
	}
	
	/**
	 * Returns the Peers in the FingerTable that have a specific
	 * group ID.
	 * 
	 * @param groupID The group ID to match with
	 * @return A Vector of Peer objects
	 */
	public Vector getPeersInGroup(int groupID)
	{
		Vector ret = new Vector();
		for (int i = 0; i < this.fingers.size(); i++)
		{
			Finger f = (Finger) this.fingers.elementAt(i);
			Peer peer = f.getPeer();
			if (f.isInProgress() && peer != null)
			{
				if (peer.getGroup() == groupID)
				{
					ret.addElement(peer);
				}
				else if (peer.getGroup() == -3)
				{
					log.warn("FingerTable.getPeersInGroup( ): " +
							"A peer has an invalid group-ID: " + peer.getGroup());
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns the Fingers in the table that are non-null and connected,
	 * in highest-ID-to-lowest-ID order.
	 * 
	 * @return
	 */
	private Vector getActiveFingersReversed()
	{
		Vector ret = new Vector();
		for (int i = this.fingers.size() - 1; i >= 0; i--)
		{
			Finger f = (Finger) this.fingers.elementAt(i);
			if (f.getPeer() != null && f.isInProgress())
			{
				ret.addElement(f);
			}
		}
		return ret;
	}
	
	/**
	 * This method ensures that the number of PINGs sent is never larger
	 * than a finite maximum defined by the MAX_PINGS field.
	 * 
	 * @param state
	 * @param nextPingId
	 */
	public void pingFingers(StateContext state, byte nextPingId)
	{
		Vector af = getActiveFingersReversed();
		if (af.isEmpty())
		{
			return;
		}
		int count = 0;
		// At most MAX_PINGS messages are sent, starting from the highest fingers. nextPingId is a
		// local copy, so its increments are not visible to the caller.
		for (int i = 0; i < af.size() && i < MAX_PINGS; i++)
		{
			Finger ff = (Finger) af.elementAt(i);
			Peer fp = ff.getPeer();
			if (fp != null)
			{
				P2ppMessage m = new P2ppMessage(0, true, 28);
				PeerInfo fingerPi = ChordUtils.createLocalPeerInfo(state);
				m.peerInfos.addElement(fingerPi);
				ChordUtils.ignoreMessage(state, m);
				state.getChord().getRouteCache().addRoute(m, fp);
				// The state's current peer and sequence are set before each send, so each request
				// goes out with the context of its own finger.
				state.setPeer(fp);
				state.setSequence(0);
				
				JobResult res = state.getChord().getVectorOfPeers().sendRequest(m, fp, true, nextPingId);
				nextPingId++;
				count++;
				// Any result other than 1 counts as a failure. It is only logged and is not
				// retried.
				if (res.getResult() != 1)
				{
					state.log("FingerTable.pingFingers( ): " +
							"Sending of a Ping request failed.", 2);
				}
			}
		}
	}
	
	public Vector getFingers()
	{
		return this.fingers;
	}
	
	/** Returns an estimate of the neighborhood size based on the finger
	 *  table's contents.
	 *  
	 * @param state The StateContext of the local peer
	 * @return The estimate
	 *  */
	public SizeEstimate estimateSize(StateContext state)
	{
		// The sum is kept in a 20-byte (160-bit) PeerID
		int msbInBytes = 20;
		// The sum starts at zero and has a fixed width of 20 bytes. Each time an addition wraps
		// past the maximum, it is counted in sumExceeded so that Averager can recover the true
		// total.
		SumOfPeerIDs sum = new SumOfPeerIDs(new PeerID(new byte[msbInBytes]), 0);
		int sumExceeded = 0;
		int filledFingers = 0;
		// Only fingers that have both a peer and a distance are counted.
		for (int ii = this.fingers.size() - 1; ii >= 0; ii--)
		{
			Finger f = (Finger) this.fingers.elementAt(ii);
			if (f.getPeer() != null)
			{
				PeerID d = f.getDistance();
				if (d != null)
				{
					filledFingers++;
					sum = PeerID.addToPeerID(sum.getSum(), d);
					sumExceeded = sumExceeded + sum.getTimesMaxValueExceeded();
				}
			}
		}
		
		// With no usable fingers the estimate is 0 and there is no average.
		if (filledFingers == 0)
		{
			return new SizeEstimate(0, filledFingers, sumExceeded, null);
		}
		
		// The sum and the finger distances are PeerID objects that can be
		// larger than the normal integer variables.
		PeerID average = Averager.average(msbInBytes,
					sumExceeded, filledFingers, sum);
		PeerID biggestPeerID = new PeerID((byte) -1, msbInBytes);
		// The average distance is doubled, and one is added so the divisor can never be zero. The
		// estimate is then the ID space divided by that value. For example, an average of 2^156
		// gives roughly 2^160 / 2^157 = 8 peers.
		average.shiftToLeftByOne3();
		PeerID averagePlusOne = PeerID.addToPeerID(average, 1);
		PeerID quotient = biggestPeerID.divide(averagePlusOne);
		int quotientInt = quotient.getValueAsInt();
		
		// The distances are printed when the estimate is below 10 even though at least 10 fingers
		// are filled.
		if (quotientInt < 10 && filledFingers >= 10)
		{
			System.out.println(describeFingerDistances());
		}
		
		return new SizeEstimate(quotientInt, filledFingers,
				sumExceeded, averagePlusOne);
	}
	
	/** Returns an estimate of the neighborhood size based on the distances
	 *  between the finger peers and the finger starts.
	 *  
	 * @param state The StateContext of the local peer
	 * @return The estimate
	 *  */
	public SizeEstimate estimateSizeByDistance(StateContext state)
	{
		int filledFingers = 0;
		// The array is sized for every finger, but only the first filledFingers entries are
		// filled. Those are copied into distances2 before averaging.
		int[] distances = new int[this.fingers.size()];
		for (int ii = this.fingers.size() - 1; ii >= 0; ii--)
		{
			Finger f = (Finger) this.fingers.elementAt(ii);
			Peer peer = f.getPeer();
			if (peer != null)
			{
				// Only the top two bytes are compared, so the distance is in units of 1/65536 of
				// the ring. Negative distances come from wrap-around and are dropped.
				int distance = peer.getPeerID().getFirstTwoBytes() - f.getStart().getFirstTwoBytes();
				if (distance >= 0)
				{
					distances[filledFingers] = distance;
					filledFingers++;
				}
			}
		}

		if (filledFingers == 0)
		{
			return new SizeEstimate(0, filledFingers, 0, null);
		}

		int[] distances2 = new int[filledFingers];
		System.arraycopy(distances, 0, distances2, 0, filledFingers);
		
		// The sorted distances are passed to Statistics.average together with the parameter 25.
		int f = 25;		
		double average = Statistics.average(Statistics.sort(distances2), f);
		
		// The 16-bit space is divided by four times the average distance, and the +1 keeps the
		// divisor above zero. For example, an average of 100 gives 65535/401, which is 163.
		int estimate = (int) (65535.0 / (4.0 * average + 1.0));
		return new SizeEstimate(estimate, filledFingers, 0, null);
	}
	
	/**
	 * This method is used to keep track of transactions that are
	 * associated with a certain finger of this local peer.
	 * 
	 * @param turnID The ID of the transaction that is to be added
	 * @param fingerIndex The index of the finger table element associated with this
	 *          transaction
	 */
	public void addTransaction(long turnID, int fingerIndex)
	{
		MyPair p = new MyPair(new Long(turnID), new Integer(fingerIndex));
		this.transactions.put(p);
	}
	
	/**
	 * Returns the finger that corresponds to a certain transaction
	 * (which, when the transaction is new, is a finger that needs to
	 * be updated).
	 * 
	 * @param turnID The ID of the transaction that needs to be used
	 * @return The Finger that corresponds to the transaction, or null
	 */
	public Finger getFingerByTransaction(long turnID)
	{ 
		// The search is linear and the first matching pair wins, so a duplicate transaction ID
		// resolves to the finger it was added with first. A matching pair is never removed here.
		for (int i = 0; i < this.transactions.size(); i++)
		{
			MyPair p = (MyPair) this.transactions.elementAt(i);
			long turnIdInsideP = ((Long) p.getFirst()).longValue();
			if (turnIdInsideP == turnID)
			{
				int fIndex = ((Integer)p.getSecond()).intValue();
				// fIndex comes from addTransaction and has to lie in [0, size). The index check
				// guards against the vector and the Finger indexes falling out of step.
				Finger temp = (Finger) this.fingers.elementAt(fIndex);
				if (temp.getIndex() != fIndex)
				{
					throw new RuntimeException("FingerTable.getFingerToFix( ): " +
						"Trying to return an incorrect Finger: " + temp.getIndex() + 
						". The right finger: " + fIndex + ".");
				}
				return temp;
			}
		}
		// This is reached if no matching mapping is found
		return null;
	}
}
