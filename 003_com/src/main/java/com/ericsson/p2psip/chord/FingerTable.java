package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.selftuning.PeerIDMath;
import com.ericsson.p2psip.selftuning.SelfTuner;
import com.ericsson.p2psip.selftuning.SizeEstimate;
import com.ericsson.p2psip.util.MyPair;
import com.ericsson.p2psip.util.MyQueue;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;
import com.ericsson.p2psip.util.SumOfPeerIDs;

import java.util.Random;
import java.util.Vector;

/**
 * This class holds the list of Finger objects used as the finger table. It offers methods such as finger table fixing, 
 * finger initialization, probing etc.
 */
public class FingerTable {

	private P2pSipLogger logger = P2pSipLogger.getInstance("FngrTbl");
	
	/** The list of Finger objects contained in Vector form. */
	private Vector fingerTable;
	
	/** The size of the finger table. */
	private int fingerTableSize;
	
	/** The ID of this peer. */
	private PeerID myId;
		
	/** The finger that is to be repaired next. */
	private int next;

	/** 
	 * Contains mappings from transaction IDs of Finger Table repair requests to the index of the Finger to be updated upon 
	 * receiving a response with this transaction ID.
	 */
	private MyQueue transIDtoFingerIDMap;
	
	/** The maximum number of fingers probed at a time. */
	private static final int FINGERS_TO_PROBE = 2;
	
	private ChordRoutingTable crt;
	
	/**
	 * Constructor.
	 * @param fts		The number of fingers the this finger table supports.
	 * @param myId		This peer's own ID.
	 * @param crt		Reference to the Chord routing table.
	 */
	public FingerTable(int fts, PeerID myId, ChordRoutingTable crt) {
		logger.debug("Entering FingerTable.FingerTable( ): fts=" + fts);
		this.fingerTable = new Vector(fts);		
		this.myId = myId;
		this.next = 0;
		this.fingerTableSize = fts; 
		this.crt = crt;
		this.transIDtoFingerIDMap = new MyQueue(fts);

		int exp;
		// The shared min/max IDs are built once, from the first table created, and sized to that
		// peer's ID length; later tables reuse them as they are.
		if (ChordRoutingTable.maxId == null) {
			int length = myId.getLength();
			if (length <= 0) {
				throw new RuntimeException("ChordRoutingTable.ChordRoutingTable( ): ERROR: length of myId is: " + length);
			}
			byte[] maxIdByteArray = new byte[length];
			byte[] minIdByteArray = new byte[length];
			for (int i = 0; i < length; i++) {
				maxIdByteArray[i] = (byte) (0xFF);
				minIdByteArray[i] = (byte) 0x00;
			}
			
			ChordRoutingTable.minId = new PeerID(minIdByteArray, length);
			ChordRoutingTable.maxId = new PeerID(maxIdByteArray, length);
		}		
		
		int pidLen = myId.getLength();
		// The fingers cover the highest 'fts' powers of two of the ID space:
		exp = 8 * pidLen - fts;
		int i=0;	
		while (i < fts) {
			// Finger i covers [myId+2^exp, myId+2^(exp+1)-1], so consecutive fingers are adjacent
			// and do not overlap.
			PeerID fingerStart = P2ppUtils.twoToPowerReturnPeerID(exp, pidLen);
			PeerID fingerEnd = P2ppUtils.twoToPowerMinusOneReturnPeerID(exp+1, pidLen);
			
			// The sums may wrap past the top of the ID space, so a finger's start can be
			// numerically greater than its end; range checks must treat the interval as circular.
			PeerID start = PeerID.addToPeerID(myId, fingerStart).getSum();
			PeerID end = PeerID.addToPeerID(myId, fingerEnd).getSum();
			
			if (logger.checkLevel() >= 6) {
				logger.log("FingerTable.FingerTable( ): finger " + i + 
						": start=Peer-ID+2^" + exp + 
						", end=PeerID+2^" + (exp+1), 6);			
			}	
			
			Finger finger = new Finger(start, end, null, i);
			fingerTable.addElement(finger);
			P2pSipLogger.getInstance().log("FingerTable.FingerTable( ): finger table now has " + fingerTable.size() + " elements.", 5);
			i++;
			exp++;
		}		
	}

	/**
	 * Returns this peer's ID.
	 * @return A PeerID instance containing this peer's ID.
	 */
	public PeerID getMyId() {
		return myId;
	}
	
	/**
	 * Returns the number of Finger instances in the list.
	 * @return The size of the finger table, in number of fingers in it.
	 */
	public int size() {
		return this.fingerTable.size();
	}
			
	/**
	 * Returns the Finger object at the index specified.
	 * @param i	Index of the Finger to be returned.
	 * @return
	 */
	public Finger elementAt(int i) {
		if (i<0 || i>=size()) {
			P2pSipLogger.getInstance().log("FingerTable.elementAt( ): WARNING: Attempting to fetch element " + i +
					" from a Vector " +
					"whose size is " + size() + ".", 2);
		}
		return (Finger)this.fingerTable.elementAt(i);
	}

	/**
	 * Returns the number of non-empty fingers.
	 * @return
	 */	
	public int getNumberOfNonEmptyFingers() {
		Finger finger;
		int count=0;
		for (int i=0; i<size(); i++) {
			finger = elementAt(i);
			if (finger.getPeer() != null) {
				count++;
			}
		}		
		return count;
	}
		
	/**
	 * Finds a random non-null Finger that is not to the peer specified.
	 * @param id	The peer to be excluded from the list.
	 * @return
	 */
	public Finger getRandomFingerOtherThan(PeerID id) {
		int i;
		Finger finger;
		
		// Placeholder for all non-null Finger instances:
		Vector validEntries = new Vector();
		
		// Fill 'validEntries' with all non-null fingers (excluding the finger pointing to the peer specified): 
		for (i = 0; i<size(); i++) {
			finger = elementAt(i);
			if (finger.getPeer() != null) {
				if (finger.getPeer().getPeerID().compareTo(id) != 0) {
					validEntries.addElement(finger);
				}
			}
		}
		
		// Select a random entry from 'validEntries':
		if (validEntries.isEmpty()) {
			// There aren't any valid entries in the list:
			return null;
		}
		
		if (validEntries.size()==1) {
			// There is only one valid entry:
			return (Finger)validEntries.elementAt(0);
		}
			
		// There are more than one entries in the list.
		int temp;
		temp = (new Random()).nextInt(validEntries.size()); 
		return (Finger)validEntries.elementAt(temp);
		
	}

	/**
	 * Finds a random non-null Finger.
	 * @return
	 */
	public Finger getRandomFinger() {
		int i;
		Finger finger;
		
		// Placeholder for all non-null Finger instances:
		Vector validEntries = new Vector();
		
		// Fill 'validEntries' with all non-null fingers: 
		for (i = 0; i<size(); i++) {
			finger = elementAt(i);
			if (finger.getPeer() != null) {
				validEntries.addElement(finger);
			}
		}
		
		// Select a random entry from 'validEntries':
		if (validEntries.isEmpty()) {
			// There aren't any valid entries in the list:
			return null;
		} 
		
		if (validEntries.size() == 1) {
			// There is only one valid entry:
			return (Finger)validEntries.elementAt(0);
		}
			
		// There are more than one entries in the list.
		int temp;
		temp =  (new Random()).nextInt(validEntries.size()); 
		return (Finger)validEntries.elementAt(temp);
	}
	
	/**
	 * Returns the next finger to repair. Fingers are returned in sequential order.
	 * @return A Finger whose value to send in STR messages.
	 */
	public Finger getNextFingerToFix(ChordStateContext context) {
		P2pSipLogger.getInstance().log("FingerTable.getNextFingerToFix( ): the next finger to fix is finger " + next + ".", 5);
		Finger f = elementAt(this.next);
		// Wraps around so that repeated calls cycle through every finger in order, 0..fts-1.
		this.next = (this.next+1) % this.fingerTableSize;
		
		int temp = getNumberOfNonEmptyFingers();
		// Records the number of filled fingers as a running average, once per repair round.
		context.getMeasurementData().updateAverage(3, temp);
		
		return f;		
	}
	
	/**
	 * Updates the finger given as an argument to point to the new peer specified.
	 * @param p		A Peer instance containing the Peer that will be pointed by the Finger fixed.
	 * @param enableTheNewFinger	'true', if the corresponding connection is to be marked as established; 'false' otherwise.
	 * @param context
	 * @param transID	The transaction ID of the finger fix request.
	 * @return	(true) if the finger was updated; (false) otherwise
	 */
	public boolean fixFinger(Peer p, boolean enableTheNewFinger, ChordStateContext context, long transID) {
		context.log("Entering method FingerTable.fixFinger( ).", 5);
		boolean fingerFixed = false;
		// A response whose transaction ID has no mapping leaves the table unchanged and returns
		// false.
		Finger f = getFingerToFix(transID);
		if (f == null) {
			String text = "FingerTable.fixFinger( ): Could not find a mapping for transaction ID " + transID + " from the finger " +
					"table!";
			logger.warning(text);
 System.out.println("<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>>");
			logger.logToConsole(text, 3, "FingerTbl");
			return fingerFixed;
		} else {
			PeerID mine = myId;
			if (p.getPeerID().compareTo(mine) == 0) {
				context.log("FingerTable.fixFinger( ): Not fixing finger " + f.getId() + " because the ID " +
						"provided is the local " +
						"peer's own ID.", 5);			
			} else if (f.getPeer() != null && p.compareTo(f.getPeer()) == 0) {
				context.log("FingerTable.fixFinger( ): Not fixing finger " + f.getId() + " because the " +
						"peer provided is the same " +
						"as the current finger peer.", 5);						
			} else {
				// Finger to be fixed has no finger pointer, or the pointer is replaced by a new one.
				context.log("FingerTable.fixFinger( ): finger " + f.getId() + " will be fixed.", 5);
				// remove my connection with my old finger
				if (f.getPeer() != null) {
					// A peer that is also a neighbor keeps its connection, because the routing
					// table still relies on it.
					if (! crt.isNeighbor(f.getPeer())) {
						// The old finger is not a neighbor:
						context.log("FingerTable.fixFinger( ): The old finger is replaced.", 5);						
						removeConnection(f.getPeer(), context);
					} else {
						context.log("FingerTable.fixFinger( ): Not removing the connection with the old finger peer, " +
								"since that peer is both a finger and a neighbor.", 5);	
					}
				}

				
				// Clearing before setting the peer drops state tied to the old pointer so it is
				// not carried over to the new peer.
				f.clear(context);
				f.setPeer(p);
				
				fingerFixed = true;
				context.getChordData().showText("Finger " + f.getId() + " was " + "set.", toString2());

				if (! enableTheNewFinger) {
					f.setConnectionEstablished(false, context);
				} else {
					context.log("FingerTable.fixFinger( ): The 'connection established' flag is set to true " +
							"(a Connect request will not be sent).", 5);	
					f.setConnectionEstablished(true, context);	
				}
				
				context.log("FingerTable.fixFinger( ): finger " + f.getId() + " after update:\n" + f.toString(), 5);				
			}
		}
		
		context.log("Exiting method FingerTable.fixFinger( ).", 5);
		return fingerFixed;		
	}
	
	/**
	 * This method closes the connection with the given peer, if the peer is not a neighbor.
	 * @param toBeRemoved
	 * @param context
	 */
	public void removeConnection(Peer toBeRemoved, ChordStateContext context) {
		if (! crt.isNeighbor(toBeRemoved)) {
			// The peer is not a neighbor:
			String uhi = toBeRemoved.getUnhashedID();
			if (uhi == null) {
				uhi = "unhashed ID unknown";
			}
			context.log("FingerTable.removeConnection( ): The connection to the old finger (" + uhi + 
					") will be closed.", 5);	
			ConnectionManager cm = context.getConnectionManager();
			cm.removeConnection(toBeRemoved.getPeerID());
		} else {
			context.log("FingerTable.removeConnection( ): The finger is " +
					"also one of this node's neighbors, so the connection " +
					"won't be closed.", 5);	
		}		
	}


	/**
	 * Returns the Peer instance in this finger table that is the closest predecessor that the PeerID argument has. Scans 
	 * the finger table from the farthest finger to the closest for an established finger that lies between the local peer 
	 * and that PeerID argument.
	 * Returns NULL, if no finger is found.
	 * @param id
	 * @param context
	 * @return	The Peer of the finger defined above, or NULL.
	 */
	public Peer findClosestPredecessor(PeerID id, ChordStateContext context) {
		Peer peer;
		PeerID mine = myId;
		// Scans from the farthest finger down so the first match is the closest predecessor; only
		// established fingers are used for routing.
		for (int i = size()-1; i >=0; i--) {
			Finger finger = elementAt(i);
			peer = finger.getPeer();
			if (peer !=null && finger.isConnectionEstablished()) {
				if (peer.getPeerID().isWithinRange(mine, id)) {
					context.log("FingerTable.findClosestPredecessor( ): The closest predecessor for the ID is " +
							"the " + (i+1) + "th finger.", 5);
					return peer;
				}
			}
		}
		
		context.log("FingerTable.findClosestPredecessor( ): Returning NULL.", 5);
		return null;	
	}

	/**
	 * Returns the first non-empty finger that is not directed towards the peer specified.
	 * @param pid	The ID of the peer to be excluded.
	 * @return
	 */
	public Finger findFirstNonEmptyFingerNotEqualTo(PeerID pid) {
		Finger current;
		for (int i=0;i<size();i++) {
			current = elementAt(i);
			if (current.getPeer() != null) {
				if (current.getPeer().getPeerID().compareTo(pid) != 0) {
					return current;
				}
			}
		}
		return null;
	}
	
	/**
	 * This method returns a subset of the peers in the ChordRoutingTable.
	 * @return A Vector containing Peer instances, each of which belongs to a finger whose connection is marked as 
	 * 			established.
	 */
	public Vector getFingers() {
		Vector result = new Vector(this.fingerTableSize);
		Finger f;
		
		for (int i=0; i<this.fingerTableSize; i++) {
			f = (Finger)fingerTable.elementAt(i);	
			if (f.isConnectionEstablished()) {
				result.addElement(f.getPeer( ));
			}
		}		
		return result;
	}
	
	/**
	 * Sets the correct element of the FingerTable to the newPeer. This is method is only used to update the Finger Table with 
	 * information about peers arriving via messages during initialization. Hence, newPeer is added only to a finger of the 
	 * FingerTable that contains NULL. No other Finger of the FingerTable is disturbed.
	 * @param newPeer				The new Peer to be inserted in the finger table,
	 * @param enableTheNewFinger	'true', if the Finger is to be marked as established; 'false' otherwise.
	 * @param context
	 * @return	'true' a finger was updated, or 'false' if no finger was updated.
	 */
	public boolean initializeFinger(Peer newPeer, boolean enableTheNewFinger, ChordStateContext context) {
		PeerID mine = myId;
		if (newPeer.getPeerID().compareTo(mine) == 0) {
			context.log("FingerTable.initializeFinger( ): Not updating any finger, because the ID " +
					"provided is the local peer's own ID.", 5);			
			return false;
		}
		
		Finger finger;
		
		for (int i=0; i<fingerTable.size(); i++) {
			finger = (Finger)fingerTable.elementAt(i);
			// Only the first finger whose range contains the peer is considered; if that finger is
			// already filled, the call returns false without trying later fingers.
			if (newPeer.getPeerID().isWithinRange(finger.getStart(), finger.getEnd())) {
				if (finger.getPeer() == null) {
					context.log("FingerTable.initializeFinger( ): Finger " + i + " was updated.", 5);
					finger.clear(context);
					finger.setPeer(newPeer);
					finger.setConnectionEstablished(enableTheNewFinger, context);

					// Fingers filled during initialization are marked so that proximity selection
					// is switched off for them.
					finger.setDisablePNS(true);
					return true;
				} else {
					context.log("FingerTable.initializeFinger( ): Finger " + i + " already has a finger pointer, " +
							"so it is not updated.", 5);			
					return false;
				}
			}
		}
		
		context.log("FingerTable.initializeFinger( ): No fingers were updated.", 5);			
		return false;
	}
	
	/**
	 * Returns the index of the Peer identified by the PeerID in the finger table.
	 * @param id	The ID of the Peer whose index is sought.
	 * @return
	 */
	public int indexOf(PeerID id) {
		Finger current;
		
		// Check for validity of the arguments:
		if (id == null) {
			P2pSipLogger.getInstance().log("FingerTable.indexOf( ): WARNING: A NULL PeerID " +
						"was provided as an argument.", 2);
			return -1;
		}
			
		for (int i=0; i<size(); i++) {
			current = elementAt(i);
			if (current != null) {
				Peer peer = current.getPeer();
				if (peer != null) {
					if (peer.getPeerID().compareTo(id) == 0) {
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Updates the value of the Peer pointed by a finger to null. The identity of the finger cleared is specified by the 
	 * 'index' argument.
	 * @param index		Identity of the Finger whose Peer pointer is to be cleared.
	 * @param context	The context-specific data of the local Chord peer instance.
	 */
	public void clearFingerAt(int index, ChordStateContext context) {		
		if (index>=0 && index<size()) {
			Finger f = elementAt(index);
			f.clear(context);
			return;
		}
		
		context.log("FingerTable.removeElementAt( ): WARNING: Attempting to remove element " + index +
				" from a Vector whose " +
				"size is " + size() + ".", 2);
	}

	/**
	 * Searches for Fingers whose peer ID is the argument specified and clears their Peer pointers.
	 * @param id		The ID of the Fingers to be cleared.
	 * @param context
	 */
	public void clearAllFingerPointersWithId(PeerID id, ChordStateContext context) {
		context.log("Entering method FingerTable.clearAllFingerPointersWithId( ).", 5);				
		int ind = indexOf(id);
		// indexOf restarts from index 0 each time, which terminates because every cleared finger
		// no longer matches the ID.
		while (ind >= 0) {
			Finger f = elementAt(ind);
			f.clear(context);
			context.log("FingerTable.clearAllFingerPointersWithId( ): finger " + ind + " was set to null.", 5);
			ind = indexOf(id);
		}
		context.log("Exiting method FingerTable.clearAllFingerPointersWithId( ).", 5);		
	}
	
	/**
	 * Returns an established Finger whose peer is the same as the one specified.
	 * @param p
	 * @return	The desired Finger; null, if there is not such finger.
	 */
	public Finger getFinger(Peer p) {
		Peer current;
		for (int i=0; i<size(); i++) {
			Finger f = elementAt(i);
			current = f.getPeer();
			if (f.isConnectionEstablished()) {
				// Assumes an established finger always has a peer; an established finger with a
				// null peer would throw here.
				if (current.compareTo(p) == 0) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the finger whose finger set contains a peer with 'peerID' ID. The match must also have an established connection with 
	 * this node.
	 * @param peerID
	 * @return
	 */
	public Finger getFingerWhoseSetContains(PeerID peerID) {
		for (int i=0; i<size(); i++) {
			Finger f = elementAt(i);
			int index = f.indexInFingerSet(peerID);
			// The finger-set lookup runs for every finger, but only an established finger can be
			// returned.
			if (f.isConnectionEstablished()) {
				if (index >= 0) {
					return f;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns a finger, if one exists, for which the argument is the successor.
	 * @param peerID
	 * @return
	 */
	public Finger getFingerHavingSuccessor(PeerID peerID) {
		for (int i=0; i<size(); i++) {
			Finger f = elementAt(i);
			int index = f.indexOfSuccessor(peerID);
			if (f.isConnectionEstablished()) {
				if (index >= 0) {
					return f;
				}
			}
		}
		return null;
	}	
	
	@Override
	public String toString() {
		int i;
		Finger finger;
		String result = "";
		for (i=0; i<size(); i++) {
			finger = elementAt(i);
			result += "(" + i + "): ";
			Peer peer = finger.getPeer();
			if (peer != null) {
				result += peer.toString();
			} else {
				result += "none";
			}
			if (i<size()-1) {
				result += "\n";
			}
		}
		return result;
	}
	
	public String toString2() {
		return "FingerTable";		
	}

	/**
	 * This method returns a string representation of the finger table in which only the IDs of the fingers and no additional 
	 * information is contained (in a format like: "ID (start: start_of_the_finger; diff: difference_between_those_two)").
	 * @return	A string representation of the finger table.
	 */
	public String toShortString() {
		int i,fInt,start;
		Finger finger;
		String result = "";
		for (i=0; i<size(); i++) {
			finger = elementAt(i);
			result += "(" + i + "): ";
			Peer peer = finger.getPeer();
			if (peer != null) {
				fInt = peer.getPeerID().getFirstTwoBytes();
				start = finger.getStart().getFirstTwoBytes();
				result += fInt + " (start: " + start + "; diff: " + (fInt - start) + ")";
			} else {
				result += "none";
			}
			if (i<size()-1) {
				result += "\n";
			}
		}
		return result;		
	}
	
	/**
	 * Returns the peers that belong to the given group.
	 * @param groupID	The ID of the group.
	 * @return	A Vector containing the peers in the group specified. Returns an empy vector, if no such peers are 
	 * 			present.
	 */
	public Vector getPeersInGroup(int groupID) {
		// A Vector of peers that belong to this group:
		Vector result = new Vector();
			
		for (int i=0; i<fingerTable.size(); i++) {
			Finger f = (Finger)fingerTable.elementAt(i);
			Peer p = f.getPeer();
			if (f.isConnectionEstablished()) {
				if (p != null) {
					if (p.getGroup() == groupID) {
						result.addElement(p);
					} else if (p.getGroup() == -3) {
						logger.error("FingerTable.getPeersInGroup( ): A peer has an invalid group-ID: " + p.getGroup());
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns a Vector of Fingers whose peer is not null and whose connection is established.
	 * @return	The non-empty Finger instances. If all fingers are empty, then the vector returned is 
	 * 			empty.
	 */
	private Vector getNonEmptyFingers() {
		// Proceed from the farthest peer to the closest peer:
		Finger f;
		Peer p;
		Vector nonEmpty = new Vector();
		// Filled in farthest-first order, so the first entries of the result are the farthest
		// fingers.
		for (int i=fingerTable.size()-1; i>=0; i--) {
			f = (Finger)fingerTable.elementAt(i);
			p = f.getPeer();
			if (p != null) {
				if (f.isConnectionEstablished()) {
					nonEmpty.addElement(f);			
				}
			}
		}	

		return nonEmpty;
	}
	
	/**
	 * This method checks the status of the finger table entries and sends appropriate Ping requests. The maximum number of peers 
	 * to be probed is 'FINGERS_TO_PROBE'. The peers are selected starting from the farthest fingers, going closer one by one.
	 * @param context		The context-specific data of the local Chord peer instance.
	 * @param pingID		The ID used for the first Ping request; it is incremented for each subsequent request.
	 */
	public void probeFinger(ChordStateContext context, byte pingID) {
		Vector v = getNonEmptyFingers();
		if (v.isEmpty()) {
			// No finger is defined:
			return;
		}
		
		Finger f;
		Peer target;
		P2ppMessage probe;
		PeerInfo pi;
		int count=0;
		// At most FINGERS_TO_PROBE Pings are sent per call, to the farthest established fingers;
		// each request uses the next ping ID, counting up from the one passed in.
		for (int i=0; i<v.size() && i<FINGERS_TO_PROBE; i++) {
			f = (Finger)v.elementAt(i);
			target = f.getPeer();
			if (target != null) {
				// Create the Ping request to be send:
				probe = new P2ppMessage(
									0,
									true,
									P2ppConstants.PROBE);
				pi = ChordUtils.createPeerInfoWithAddress(context);
				probe.peerInfos.addElement(pi);
				ChordUtils.addSelfTuningData(context, probe);
				
				// Include the receipt acknletowedgements to be sent:
				context.getChordData().getSelfTuner().addReceivedSTRsToMessage(probe, target);
				
				context.setDestination(target);
				context.setMessageDirection(0);				
				
				// A failed send is only logged; the finger is not cleared here.
				SendResult result = (context.getChordData().getCore()).sendRequest(probe, target, true, pingID);
				
				if (result.getResult() != 1) {
					// Something went wrong with the sending of the request:
					context.log("FingerTable.pingFingers( ): Sending of a Ping request failed.", 2);
				}

				pingID++;
				count++;
			}
		}
	}

	public Vector getFingerTable() {
		return this.fingerTable;
	}
	
	/**
	 * Calculates the average distance between each peer listed in the finger table and its corresponding ideal position.
	 * @param context
	 * @return	An estimate of the overlay size, derived by dividing the maximum ID with the average distance. If no finger 
	 * 			entry has a distance, the estimate is zero.
	 */
	public SizeEstimate getAverageGapToIdealPos(ChordStateContext context) {
		// The number of non-empty finger entries:
		int count = 0;
		
		// The peer ID length, in bytes, used for the sum:
		int peerIDLen = 20;
		// The sum is kept in a fixed 20-byte PeerID, and wraps past the maximum are counted
		// separately so the average can still be derived.
		SumOfPeerIDs sum = new SumOfPeerIDs(new PeerID(new byte[peerIDLen]), 0);

		int timesMaxExceeded = 0;
		Finger f;
		Peer fPeer;
		for (int i = fingerTable.size()-1; i>=0; i--) {
			f = (Finger)fingerTable.elementAt(i);
			fPeer = f.getPeer();
			if (fPeer != null) {
				PeerID dist = f.getDistanceToIdealPos();
				if (dist != null) {
					count++;
					sum = PeerID.addToPeerID(sum.getSum(), dist);
					// Adds the wrap count reported by each addition, giving the total number of
					// overflows over all fingers.
					timesMaxExceeded += sum.getTimesMaxValueExceeded();
				}
			}
		}
		
		if (count == 0) {
			// No finger entries:
			return new SizeEstimate(0, count, timesMaxExceeded, null);
		}
		
		// Derive the average from the sum:
		PeerID averageGap = PeerIDMath.calculateAverage(peerIDLen, 
				timesMaxExceeded, count, sum);
				
		// Derive the overlay size dividing the maximum ID with the average gap: 
		PeerID max = new PeerID((byte)0xFF, peerIDLen);
		// Doubles the average gap and adds one before dividing the maximum ID by it. Example: an
		// average gap of 0x7FF...F becomes 0xFFF...F, giving a size of about 1.
		averageGap.shiftToLeftByOne3();
		averageGap = PeerID.addToPeerID(averageGap, 1);
		PeerID size = max.divide(averageGap);
		
		// A very small estimate taken from many fingers is printed for inspection.
		if (size.getValueAsInt() < 10 && count >= 10) {
			System.out.println(toShortString());
		}
		
		return new SizeEstimate(size.getValueAsInt(), count, timesMaxExceeded, averageGap);
	}
	
	public SizeEstimate getAverageGapToIdealPos2(ChordStateContext context) {
		// The number of non-empty finger entries:
		int count = 0;
		int[] gaps = new int[fingerTable.size()];
		
		Finger f;
		Peer fPeer;
		for (int i = fingerTable.size()-1; i>=0; i--) {
			f = (Finger)fingerTable.elementAt(i);
			fPeer = f.getPeer();
			if (fPeer != null) {
				int fingerInt = fPeer.getPeerID().getFirstTwoBytes();
				int start = f.getStart().getFirstTwoBytes();
				// Uses only the first two bytes as an integer, so distances are coarse; negative
				// distances, such as a range that wraps past zero, are skipped.
				int dist = fingerInt - start;
				if (dist >= 0) {
					gaps[count] = dist;
					count++;
				}
			}
		}
		
		if (count == 0) {
			// No finger entries:
			return new SizeEstimate(0, count, 0, null);
		}
		
		// Obtain the gaps from the fingers:
		int[] temp = new int[count];
		System.arraycopy(gaps, 0, temp, 0, count);
		temp = SelfTuner.bubbleSort(temp);
	
		// Get the first quartile:
		double quartile = SelfTuner.getPercentile(temp, 25);
		
		// Takes four times the 25th percentile of the gaps, plus one, as the average gap. Example:
		// quartile 100 gives 401 and a size of 65535/401 = 163.
		double avgGap = 4 * quartile + 1;
		
		int size = (int)((double)(0xffff) / avgGap);
		return new SizeEstimate(size, count, 0, null);
	}	
	
	/**
	 * Adds an entry to the transIDtoFingerIDMap field that shows which Finger instance a finger fixing transaction 
	 * ID belongs to.
	 * @param transID	The transaction ID used when refreshing a finger.
	 * @param fingerID	The index of the Finger being refreshed.
	 */
	public void addTransIDToFingerIDMapping(long transID, int fingerID) {
		// The queue was created with capacity fts, so only a bounded number of outstanding repair
		// mappings is kept.
		MyPair mp = new MyPair(new Long(transID), new Integer(fingerID));
		this.transIDtoFingerIDMap.put(mp);
	}

	/**
	 * Searches in the transIDtoFingerIDMap field to find a mapping for the transaction ID specified. If a match 
	 * is found, then the corresponding finger ID is extracted and its Finger instance is returned. If no match is found, NULL is 
	 * returned.
	 * @param transID	The transaction ID of the transaction requesting a Finger Table repair.
	 * @return
	 */
	public Finger getFingerToFix(long transID) {
		// A linear scan; when a transaction ID was queued more than once, the oldest mapping still
		// in the queue wins.
		for (int i=0; i<transIDtoFingerIDMap.size(); i++) {
			MyPair mp = (MyPair)transIDtoFingerIDMap.elementAt(i);
			long temp = ((Long)mp.getFirst()).longValue();
			if (temp == transID) {
				int fingerID = ((Integer)mp.getSecond()).intValue();
				// The queue stores finger indices, so the finger at that index must carry the same
				// id; a mismatch means the table order no longer matches the ids and is raised as
				// an error instead of repairing the wrong finger.
				Finger f = (Finger)fingerTable.elementAt(fingerID);
				if (f.getId() != fingerID) {
					throw new RuntimeException("FingerTable.getFingerToFix( ): Trying to return an incorrect Finger: " +
							f.getId() + ". The right finger: " + fingerID + ".");
				}
				return f;
			}
		}
		return null;
	}	
	
}
