package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.tuning.MidpointCalculator;
import com.ericsson.p2psip.tuning.SelfTuner;
import com.ericsson.p2psip.tuning.SizeEstimate;
import com.ericsson.p2psip.util.BoundedQueue;
import com.ericsson.p2psip.util.FixRequest;
import com.ericsson.p2psip.util.NodeEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import java.util.Random;
import java.util.Vector;

/**
 * This class represents a Finger Table.
 *
 * @see com.ericsson.p2psip.chord.Finger
 */
public class FingerTable {
	/**
	 * The log where this class records messages for the associated node.
	 */
	private Log log = Log.create("FngrTbl");

	/**
	 * The set of finger entries maintained in this finger table.
	 */
	private Vector fingers; // of Finger

	/**
	 * The log level used for warnings.
	 */
	private static final int WARNING_LEVEL = 2;

	/**
	 * The ID of the peer with whom this Finger Table is associated.
	 */
	private PeerID localId;

	/**
	 * Indicates the next finger entry to fix.
	 */
	private int nextFingerToFix;

	/**
	 * The number of finger entries maintained by this node.
	 */
	private int fingerCount;

	/**
	 * A reference to the Routing Table.
	 */
	private ChordRoutingTable neighbors;

	/**
	 * Stores transactions related to fixing fingers.
	 */
	private BoundedQueue transactionTable;
	
	/**
	 * Constructs a new empty Finger Table.
	 *
	 * @param fts The number of finger entries that should be maintained.
	 * @param id The ID of the peer for whom this Finger Table is being created.
	 * @param neighbors A reference to the associated Routing Table.
	 */
	public FingerTable(int fts, PeerID id, ChordRoutingTable neighbors) {
		log.debug("Entering FingerTable.FingerTable( ): fts=" + fts);
		fingers = new Vector(fts);
		localId = id;
		nextFingerToFix = 0;
		fingerCount = fts;
		this.neighbors = neighbors;
		// The queue capacity matches the finger count, so at most fts fix transactions stay
		// resolvable. Older entries can no longer be found by getFingerToFix once newer ones take
		// their place.
		transactionTable = new BoundedQueue(fts);

		// initialize the values of the bounds if they are not already
		if (ChordRoutingTable.lowerIdBound == null) {
			int idLength = localId.getLength();
			// A zero or negative length would produce empty bound arrays and finger exponents that
			// cannot be computed, so construction stops here.
			if (idLength <= 0) {
				throw new RuntimeException("ChordRoutingTable.ChordRoutingTable( ): " +
						"ERROR: length of myId is: " + idLength);
			}

			byte[] upperBound = new byte[idLength];
			byte[] lowerBound = new byte[idLength];

			// set every byte of the bounds to -1 and 0, respectively
			for (int i = 0; i < idLength; i++) {
				// 255 is represented as -1 in byte form
				upperBound[i] = (byte) 255;
				lowerBound[i] = (byte) 0;
			}
			ChordRoutingTable.upperIdBound = new PeerID(upperBound, idLength);
			ChordRoutingTable.lowerIdBound = new PeerID(lowerBound, idLength);
		}

		// initialize each of the finger entries
		int idLength = localId.getLength();
		// Finger i covers [localId + 2^(8*idLength - fts + i), localId + 2^(8*idLength - fts + i +
		// 1) - 1], so only the top fts powers of two of the ID space are used. For example, a
		// 20-byte ID with fts = 16 starts at exponent 144 and ends with the last finger spanning
		// 2^159 up to 2^160 - 1.
		int twoToPowerInt = (8 * idLength) - fts;
		for (int i = 0; i < fts; i++) {
			// A new exponent is built on every pass because twoToPowerInt grows by one each
			// iteration. The end bound uses the "minus one" helper so that neighbouring fingers
			// meet without sharing an ID.
			PeerID twoToPower = P2ppUtils.twoToPowerPeerId(twoToPowerInt, idLength);
			PeerID twoToPowerPlus1 =
				P2ppUtils.twoToPowerMinusOnePeerId(twoToPowerInt + 1, idLength);

			// compute the interval bounds relative to the given ID
			PeerID startOfInterval = PeerID.measure(localId, twoToPower).getNodeId();
			PeerID endOfInterval = PeerID.measure(localId, twoToPowerPlus1).getNodeId();

			// DEBUGGING CODE
			if (log.getLevel() >= 6) {
				log.logMessage("FingerTable.FingerTable( ): finger " + i + ": " +
						"start=Peer-ID+2^" + twoToPowerInt + ", " +
						"end=PeerID+2^" + (twoToPowerInt + 1), 6);
			}

			// The index passed here must equal the position in the Vector, because getFingerToFix
			// throws when getFingerIndex() differs from the stored index.
			Finger finger = new Finger(startOfInterval, endOfInterval, null, i);
			fingers.addElement(finger);
			Log.createDefault().logMessage("FingerTable.FingerTable( ): " +
					"finger table now has " +
					fingers.size() +
					" elements.", 5);

			twoToPowerInt++;
		}
	}

	/**
	 * Returns the ID of the peer who maintains this Finger Table.
	 */
	public PeerID getLocalId() {
		return localId;
	}

	/**
	 * Returns the number of finger entries maintained in this
	 * Finger Table.
	 */
	public int size() {
		return fingers.size();
	}

	/**
	 * Returns the finger entry located at the specified index in
	 * this Finger Table.
	 *
	 * @param index The index in the table of the desired finger entry.
	 * @return The desired finger entry.
	 */
	public Finger getFinger(int index) {
		if (index < 0 || index >= size()) {
			Log.createDefault().logMessage("FingerTable.elementAt( ): " +
					"WARNING: Attempting to fetch element " + index +
					" from a Vector " + "whose size is " + size() + ".",
					WARNING_LEVEL);
		}
		return (Finger) fingers.elementAt(index);
	}

	/**
	 * Returns the number of finger entries with a valid reference
	 * to a remote Peer at the time this method is called.
	 */
	public int countActiveFingers() {
		int activeFingers = 0;
		for (int i = 0; i < size(); i++) {
			if (getFinger(i).getPeer() != null) {
				activeFingers++;
			}
		}
		return activeFingers;
	}

	/**
	 * Finds a finger that does not point to a specific peer.
	 * If more than one is available, one of the active finger entries
	 * is randomly chosen.
	 * 
	 * @param peerIDToAvoid The ID of the Peer who should not be returned.
	 * @return A Finger pointing to a Peer whose ID does not match the ID
	 * provided as an argument. Returns null if no valid finger could
	 * be found.
	 */
	public Finger findFingerNotTo(PeerID peerIDToAvoid) {
		Vector validFingers = new Vector();
		for (int i = 0; i < size(); i++) {
			Finger currentFinger = getFinger(i);
			if (currentFinger.getPeer() != null) {
				if(currentFinger.getPeer().getPeerId().compareTo(peerIDToAvoid) != 0) {
					validFingers.addElement(currentFinger);
				}
			}
		}

		if (validFingers.isEmpty()) {
			return null;
		} else if (validFingers.size() == 1) {
			return (Finger) validFingers.elementAt(0);
		}

		// at this point, we've got more than 1 active finger,
		// so choose one randomly
		Random generator = new Random();
		int randomIndex = generator.nextInt(validFingers.size());
		return (Finger) validFingers.elementAt(randomIndex);
	}

	/**
	 * Returns a randomly-selected active finger from the Finger Table.
	 * If there are no active fingers, a NULL value is returned.
	 */
	public Finger randomActiveFinger() {
		// step 1: get all active fingers
		Vector validFingers = new Vector();
		for (int i = 0; i < size(); i++) {
			Finger currentFinger = getFinger(i);
			if (currentFinger.getPeer() != null) {
				validFingers.addElement(currentFinger);
			}
		}

		// step 2: if there are no active fingers, return NULL
		// if there is only one active finger, return it
		// if there is more than one active finger, select one randomly
		// and return it
		if (validFingers.isEmpty()) {
			return null;
		} else if (validFingers.size() == 1) {
			return (Finger) validFingers.elementAt(0);
		}

		Random generator = new Random();
		int randomIndex = generator.nextInt(validFingers.size());
		return (Finger) validFingers.elementAt(randomIndex);
	}

	/**
	 * Returns the next finger to be fixed in the Finger Table,
	 * according to the order-based (Round Robin) heuristic.
	 *
	 * @param context The execution context that will later be used if the caller
	 *        wants to fix this finger.
	 */
	public Finger getNextFingerToFix(ChordContext context) {
		Log.createDefault().logMessage("FingerTable.getNextFingerToFix( ): " +
				"the next finger to fix is finger " + nextFingerToFix + ".", 5);

		Finger currentFinger = getFinger(nextFingerToFix);
		// The cursor wraps at fingerCount, so repeated calls visit fingers 0..fts-1 in order and
		// then start again at 0.
		nextFingerToFix = (nextFingerToFix + 1) % fingerCount;
		// Counter slot 3 records the number of active fingers each time a finger is chosen for
		// fixing.
		context.getCounters().record(3, countActiveFingers());
		return currentFinger;
	}

	/**
	 * Sets the finger mapped to the given transaction ID so that it
	 * points to the given peer.
	 * 
	 * @param peerWithId The peer with the finger ID. Note that
	 * if the new peer equals the local peer, the update does not occur.
	 * The new peer must not be NULL.
	 * @param connectionEstablished Indicates whether a connection between
	 * the local peer and the given peer has already been established.
	 * @param context The ChordContext whose finger should be fixed.
	 * @param transactionId The ID of the transaction responsible for
	 * fixing this finger.
	 *
	 * @return Returns true if this Finger was updated
	 */
	public boolean fixFinger(Peer peerWithId, boolean connectionEstablished,
			ChordContext context, long transactionId) {
		context.logMessage("Entering method FingerTable.fixFinger( ).", 5);

		// The transaction ID is the only link back to the finger. An unknown or overwritten ID
		// leaves every finger unchanged and returns false.
		Finger fingerToFix = getFingerToFix(transactionId);
		boolean fingerFixed = false;

		if (fingerToFix == null) {
			String msg = "FingerTable.fixFinger( ): Could not find a mapping " +
					"for transaction ID " + transactionId + " from the finger " +
					"table!";
			log.warning(msg);
			System.out.println("<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>>");
			log.logWithContext(msg,3,"FingerTbl");
			return false;
		}
		// if the ID of the new peer equals the ID of the local node,
		// do not fix the finger
		else if (peerWithId.getPeerId().compareTo(localId) == 0) {
			context.logMessage("FingerTable.fixFinger( ): Not fixing " +
					"finger " + fingerToFix.getFingerIndex() + " because the ID " +
					"provided is the local peer's own ID.", 5);
		} else if ((fingerToFix.getPeer() != null) &&
				(peerWithId.compareTo(fingerToFix.getPeer()) == 0)) {
			// if the new peer's ID equals the ID of the current pointee, do
			// not fix the finger
			context.logMessage("FingerTable.fixFinger( ): Not fixing " +
					"finger " + fingerToFix.getFingerIndex() + " because the " +
					"peer provided is the same as the current finger peer.", 5);
		} else {
			context.logMessage("FingerTable.fixFinger( ): finger " +
					fingerToFix.getFingerIndex() + " will be fixed.", 5);
			// remove the connection, if there is one
			if (fingerToFix.getPeer() != null) {
				// check whether the old finger peer is one of this node's neighbors
				if (!neighbors.isNeighbor(fingerToFix.getPeer())) {
					context.logMessage("FingerTable.fixFinger( ): " +
							"The old finger is replaced.", 5);
					removeConnection(fingerToFix.getPeer(), context);
				} else {
					context.logMessage("FingerTable.fixFinger( ): Not removing the " +
							"connection with the old finger peer, since that " +
							"peer is both a finger and a neighbor.", 5);
				}
			}

			// The finger is reset before the new peer is stored, so that no state from the old
			// pointee remains attached to the new one.
			fingerToFix.reset(context);

			// finally set the new peer-pointer(s)
			fingerToFix.setPeer(peerWithId);
			fingerFixed = true;
			context.getChord().logInfo("Finger " +
					fingerToFix.getFingerIndex() + " was " + "set.", getTableName());

			// Apart from the inline logging, the pending flag simply mirrors
			// connectionEstablished. Lookups such as findClosestPredecessor and getFingerPeers
			// only use fingers whose pending flag is true.
			if (connectionEstablished == false) {
				fingerToFix.setPending(false, context);
			} else {
				context.logMessage("FingerTable.fixFinger( ): " +
						"The 'connection established' flag is set to true (a " +
						"Connect request will not be sent).", 5);
				fingerToFix.setPending(true, context);
			}

			context.logMessage("FingerTable.fixFinger( ): finger " +
					fingerToFix.getFingerIndex() + " after update:\n" +
					fingerToFix.toString(), 5);
		}
		context.logMessage("Exiting method FingerTable.fixFinger( ).", 5);
		return fingerFixed;
	}

	public void removeConnection(Peer remotePeer, ChordContext context) {
		// check whether the old finger peer is one of this node's neighbors
		if (!neighbors.isNeighbor(remotePeer)) {

			String peerString = remotePeer.getUnhashedId();
			if (peerString == null) {
				peerString = "unhashed ID unknown";
			}

			context.logMessage("FingerTable.removeConnection( ): " +
					"The connection to the old finger (" + peerString +
					") will be closed.", 5);
			context.getConnectionManager().closeConnection(
					remotePeer.getPeerId());
		} else {
			context.logMessage("FingerTable.removeConnection( ): " +
					"The finger is also one of this node's neighbors, so the " +
					"connection won't be closed.", 5);
		}
	}

	/**
	 * Searches the finger table to find the highest finger that is
	 * between the peer's ID and the requested ID. Each finger in the
	 * table is searched, starting with the highest and working in
	 * descending order (downwards).
	 *
	 * @param idToSearchFor The ID for which a Finger pointer should be found.
	 * @param context The ChordContext that will be used for logging this
	 * 		  request.
	 * @return The peer whose ID is within the specified interval if a
	 * such a peer could be found. Otherwise, null is returned.
	 */
	public Peer findClosestPredecessor(PeerID idToSearchFor,
			ChordContext context) {
		// check the fingers, one at a time
		Peer currentPeer;
		// The search runs from the highest finger down, so the farthest usable peer that still
		// lies before the target is returned first.
		for (int i = size() - 1; i >= 0; i--) {
			Finger currentFinger = getFinger(i);

			// if a pointer exists for this finger and this finger
			// is pending, get the peer associated with this finger
			currentPeer = currentFinger.getPeer();
			// A finger with a peer that is not yet flagged pending is skipped, just as an empty
			// finger is.
			if ((currentPeer != null) && (currentFinger.isPending()) &&
					currentPeer.getPeerId().isBetween(localId, idToSearchFor)) {
				// the current peer's ID is somewhere in the interval
				// between the local node's ID and the requested ID,
				// so return the current peer
				// DEBUGGING CODE
				context.logMessage("FingerTable.findClosestPredecessor( ): " +
						"The closest predecessor for the ID is the " + (i + 1) +
						"th finger.", 5);
				return currentPeer;
			}
		}

		// only make it here if none of the fingers contained the requested
		// ID, or if no finger pointers have been initialized yet
		// DEBUGGING CODE
		context.logMessage("FingerTable.findClosestPredecessor( ): " +
				"Returning NULL.", 5);
		return null;
	}

	/**
	 * Finds a finger that does not point to a specific peer.
	 * 
	 * @param peerIDToAvoid The ID of the Peer who should not be returned.
	 * @return A Finger pointing to a Peer whose ID does not match the ID
	 * provided as an argument. Returns null if no valid finger could
	 * be found.
	 */
	public Finger findFingerNotEqual(PeerID peerIDToAvoid) {
		for (int i = 0; i < size(); i++) {
			Finger currentFinger = getFinger(i);
			if (currentFinger.getPeer() != null) {
				if(currentFinger.getPeer().getPeerId().compareTo(peerIDToAvoid) != 0) {
					return currentFinger;
				}
			}
		}
		return null;
	}

	/**
	 * @return A Vector containing references to all the peers pointed to by the
	 * active fingers in the Finger Table.
	 */
	public Vector getFingerPeers() {
		// Entries are added only when isPending() is true. The getPeer() value is added as it
		// stands, without any null check.
		Vector pendingPeers = new Vector(fingerCount);

		for (int i = 0; i < fingerCount; i++) {
			Finger current = (Finger) fingers.elementAt(i);
			if (current.isPending()) {
				pendingPeers.addElement(current.getPeer());
			}
		}
		return pendingPeers;
	}

	/**
	 * Finds the first finger (lowest index) whose interval contains the
	 * given peer's ID and, if that finger has no pointer yet, sets it
	 * to the given peer.
	 *
	 * Returns true if this Finger was updated
	 */
	public boolean initializeFinger(Peer peer,
			boolean connectionEstablished, ChordContext context) {

		// if the ID of the new peer equals the ID of the local node,
		// do not fix the finger
		if (peer.getPeerId().compareTo(localId) == 0) {
			context.logMessage("FingerTable.initializeFinger( ): Not " +
					"updating any finger, because the ID provided is the " +
					"local peer's own ID.", 5);
			return false;
		}

		// Only the first finger whose interval contains the ID is considered. If that finger is
		// already occupied, the method stops rather than trying a higher finger.
		for (int i = 0; i < fingers.size(); i++) {
			// iterate through all the fingers in the table, starting
			// at the beginning (0), and going up (increasing index)
			Finger currentFinger = (Finger) fingers.elementAt(i);

			// if the ID is between this Finger's interval, this is
			// probably the best Finger for that ID.
			if (peer.getPeerId().isBetween(currentFinger.getStart(), currentFinger.getEnd())) {
				// found the first finger whose interval includes the new ID.
				// there are three possibilities:
				// 1. there is currently no pointer to a peer. in this case,
				//    set the pointer to the new peer and break;
				// 2. the finger is already pointing to a peer other than the
				//    one that was suggested. in this case, break.
				// 3. the finger is already pointing to the suggested peer,
				//    in which case we simply have to break
				if (currentFinger.getPeer() == null) {
					context.logMessage("FingerTable.initializeFinger( ): Finger " +
							i + " was updated.", 5);
					currentFinger.reset(context);
					currentFinger.setPeer(peer);
					currentFinger.setPending(connectionEstablished, context);
					// Fingers filled here are marked as acked straight away, whereas fixFinger
					// leaves the acked state as reset left it.
					currentFinger.setAcked(true);
					return true;
				} else {
					context.logMessage("FingerTable.initializeFinger( ): Finger " +
							i + " already has a finger pointer, so it is not "
							+ "updated.", 5);
					return false;
				}
			}
		}

		// no finger interval contains the given ID
		context.logMessage("FingerTable.initializeFinger( ): No fingers were " +
				"updated.", 5);
		return false;
	}

	/**
	 * Returns the first index at which a given PeerID occurs in
	 * this Finger Table.
	 *
	 * @param idToFind The PeerID to search for (should not be NULL).
	 * @return The first index at which the given PeerID occurs, or -1
	 * if the PeerID cannot be found.
	 */
	public int indexOfId(PeerID idToFind) {
		if (idToFind == null) {
			Log.createDefault().logMessage("FingerTable.indexOf( ): WARNING: " +
					"A NULL PeerID was provided as an argument.", WARNING_LEVEL);
			return -1;
		}

		Finger curFinger;
		for (int i = 0; i < size(); i++) {
			curFinger = getFinger(i);

			if (curFinger != null) {
				Peer curPeer = curFinger.getPeer();
				if (curPeer != null) {
					if (curPeer.getPeerId().compareTo(idToFind) == 0) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Reinitializes the finger with the specified index in the table.
	 *
	 * @param index The index of the desired Finger to reset.
	 * @param context The ChordContext that records this request.
	 */
	public void removeFingerAt(int index, ChordContext context) {
		if (index < 0 || index >= size()) {
			context.logMessage("FingerTable.removeElementAt( ): " +
					"WARNING: Attempting to remove element " + index +
					" from a Vector whose " + "size is " + size() + ".",
					WARNING_LEVEL);
		}
		else {
			getFinger(index).reset(context);
		}
	}

	/**
	 * Clears all of the finger pointers that have an entry for the
	 * given peer ID.
	 *
	 * @param id The PeerID of the peer whose finger references should be cleared.
	 */
	public void clearFingersWithId(PeerID id, ChordContext context) {
		context.logMessage("Entering method FingerTable." +
				"clearAllFingerPointersWithId( ).", 5);

		int index = indexOfId(id);
		// Each reset clears one match, so the search starts again from index 0 until no finger
		// points to the ID. Every pass is linear, so the whole loop is quadratic in the worst
		// case.
		while (index >= 0) {
			getFinger(index).reset(context);
			context.logMessage("FingerTable.clearAllFingerPointersWithId( ): " +
					"finger " + index + " was set to null.", 5);
			index = indexOfId(id);
		}
		context.logMessage("Exiting method FingerTable." +
				"clearAllFingerPointersWithId( ).", 5);
	}

	/**
	 * Returns the first finger that points to a particular remote peer.
	 *
	 * @param peer The remote peer whose associated finger is to be found.
	 * @return The first finger that points to the given peer.
	 */
	public Finger findFingerByPeer(Peer peer) {
		// iterate through the fingers until the one with the given peer
		// is found
		for (int i = 0; i < size(); i++) {
			Finger current = getFinger(i);
			Peer storedPeer = current.getPeer();
			// A pending finger is assumed to hold a peer. A pending finger with a null peer would
			// throw on the comparison below.
			if (current.isPending()) {
				if (storedPeer.compareTo(peer) == 0) {
					return current;
				}
			}
		}
		// no finger with the given peer could be found, so we return NULL
		return null;
	}

	/**
	 * Returns the first finger which contains a given PeerID within
	 * its interval.
	 *
	 * @param id The PeerID for which a finger is to be found.
	 * @return The first finger whose interval contains the given ID.
	 */
	public Finger findFingerContaining(PeerID id) {
		// iterate through the fingers until the one with the given ID is found
		for (int i = 0; i < size(); i++) {
			Finger current = getFinger(i);
			// The lookup runs for every finger, pending or not, but only pending fingers can be
			// returned.
			int position = current.lastIndexOf(id);

			if (current.isPending()) {
				if (position >= 0) {
					return current;
				}
			}
		}
		// no finger could be found for the given peer ID, so we return NULL
		return null;
	}


	/**
	 * Returns the first finger which contains a given PeerId within
	 * its fingerpeer.
	 *
	 * @param id The PeerID for which a finger is to be found.
	 * @return The first finger whose interval contains the given ID.
	 */
	public Finger findFingerByIndexOf(PeerID id) {
		// iterate through the fingers until the one with the given ID is found
		for (int i = 0; i < size(); i++) {
			Finger current = getFinger(i);
			int position = current.indexOf(id);

			if (current.isPending()) {
				if (position >= 0) {
					return current;
				}
			}
		}
		// no finger could be found for the given peer ID, so we return NULL
		return null;	
	}
	
	/**
	 * Returns a String representation of the IDs of the peers referenced
	 * by each of the finger entries in this Finger Table.
	 */
	@Override
	public String toString() {
		String s = "";
		for (int i = 0; i < size(); i++) {
			Finger current = getFinger(i);
			s += "(" + i + "): ";
			Peer peer = current.getPeer();
			if (peer != null) {
				s += peer.toString();
			}
			else {
				s += "none";
			}
			if (i < (size() - 1)) {
				s += "\n";
			}
		}
		return s;
	}

	/**
	 * Returns the identifier of this table when logging details of
	 * a finger table of a node.
	 *
	 * @return The name of this finger table.
	 */
	public String getTableName() {
		return "FingerTable";
	}

	/**
	 * Creates a string that describes the distances between the
	 * start of each finger's interval and the IDs of the peers in the fingers.
	 * For debugging only.
	 *
	 * @return The string description of the distances.
	 */
	public String describeDistances() {
		String s = "";
		for (int i = 0; i < size(); i++) {
			Finger current = getFinger(i);
			s += "(" + i + "): ";
			Peer peer = current.getPeer();
			if (peer != null) {
				int peerVal =  peer.getPeerId().intValue();
				int startVal = current.getStart().intValue();
				s += peerVal + " (start: " + startVal + "; " +
					"diff: " + (peerVal - startVal) + ")";
			}
			else {
				s += "none";
			}
			if (i < (size() - 1)) {
				s += "\n";
			}
		}
		return s;
	}

	/**
	 * Finds the peers in the finger table whose group-ID matches
	 * the specified value.
	 *
	 * @param peerGroup The group-ID for which group peers should be searched.
	 * @return A Vector containing the peers found within the given group.
	 */
	public Vector getPeersInGroup(int peerGroup) {
		Vector peers = new Vector();
		Finger finger;
		Peer peer;
		for (int i = 0; i < fingers.size(); i++) {
			finger = (Finger) fingers.elementAt(i);
			peer = finger.getPeer();
			if (finger.isPending() && (peer != null)) {
				if (peer.getGroupId() == peerGroup) {
					peers.addElement(peer);
				} else if (peer.getGroupId() == -3) {
					// a group-ID of -3 is reported as invalid
					log.error("FingerTable.getPeersInGroup( ): A peer has an invalid " +
							"group-ID: " + peer.getGroupId());
				}
			}
		}

		return peers;
	}

	/**
	 * Creates a Vector of all the active fingers in this Finger Table,
	 * in reverse order.
	 *
	 * @see Finger
	 */
	private Vector getActiveFingersReversed() {
		Vector activeFingers = new Vector();
		Finger currentFinger;
		for (int i = fingers.size() - 1; i >= 0; i--) {
			currentFinger = (Finger) fingers.elementAt(i);
			if ((currentFinger.getPeer() != null) &&
					(currentFinger.isPending())) {
				activeFingers.addElement(currentFinger);
			}
		}
		return activeFingers;
	}

	/**
	 * Pings the peers of at most the first two active fingers of
	 * this Finger Table, starting with the highest finger.
	 *
	 * @see ChordContext
	 * @param context The ChordContext for a request that should
	 * ping the fingers in the Finger Table.
	 * @param pingId The transaction ID for the first ping; it is
	 * incremented for each further ping.
	 */
	public void pingFingers(ChordContext context, byte pingId) {
		Vector activeFingers = getActiveFingersReversed();
		if (activeFingers.isEmpty()) {
			return;
		}

		int pinged = 0;

		// At most two pings are sent, to the two highest active fingers, since
		// getActiveFingersReversed lists the highest first.
		for (int i = 0; (i < activeFingers.size()) && (i < 2); i++) {
			Finger currentActiveFinger = (Finger) activeFingers.elementAt(i);
			Peer pingedPeer = currentActiveFinger.getPeer();

			if (pingedPeer != null) {
				// the active finger was found, so send the peer a Ping request
				P2ppMessage pingReq =
					new P2ppMessage(0, true, 28);

				PeerInfo localPeer = ChordUtils.createLocalPeerInfo(context);
				pingReq.attributes.addElement(localPeer);

				// create chord-specific values for the message
				ChordUtils.ignore(context, pingReq);
				context.getChord().getTransport().sendMessage(pingReq, pingedPeer);

				// record the ID of the peer with which a connection
				// will be established
				context.setRemotePeer(pingedPeer);
				// The context is overwritten on each pass, so after two pings it describes only
				// the second peer.
				context.setStateCode(0);

				if (context.getChord().getMessageHandler().sendPing(pingReq, pingedPeer,
						true, pingId).getStatus() != 1) {
					context.logMessage("FingerTable.pingFingers( ): " +
							"Sending of a Ping request failed.", 2);
				}
				// Each ping gets its own transaction ID. The byte wraps from 127 to -128.
				pingId++;
				pinged++;
			}
		}
	}

	/**
	 * Returns the Vector holding all the Finger entries of this table.
	 * The Fingers returned by this method should not be modified.
	 *
	 * @return A Vector containing references to the finger entries.
	 */
	public Vector getFingers() {
		return fingers;
	}

	/**
	 * Estimates the size of the overlay network from the intervals of
	 * the fingers that point to a peer.
	 */
	public SizeEstimate estimateNetworkSize(ChordContext context) {
		// the max number of bytes to use in the distance calculation
		final int MAX_BYTES_TO_USE = 20;

		// the number of "valid" fingers that were employed in the estimate
		int fingersUsed = 0;

		// the minimum ID possible (used as the from-ID in measurement operations)
		PeerID zeroId = new PeerID(new byte[MAX_BYTES_TO_USE]);

		// the "origin" (bottom) of the ring
		NodeEndpoint origin = new NodeEndpoint(zeroId, 0);

		// the sum of all the distances between origin and peers' IDs
		int distanceSum = 0;

		// start estimating by finding the distance between this peer
		// and the origin
		Finger currentFinger;
		PeerID currentInterval;
		for (int i = fingers.size() - 1; i >= 0; i--) {
			currentFinger = (Finger) fingers.elementAt(i);
			if (currentFinger.getPeer() != null) {
				currentInterval = currentFinger.getInterval();
				// empty finger intervals should not be used when
				// estimating the size
				if (currentInterval != null) {
					fingersUsed++;
					// The measurement starts from the previous result's node ID, so fingers are
					// accumulated from highest to lowest, and the distances are added up in int.
					origin = PeerID.measure(origin.getNodeId(), currentInterval);
					distanceSum += origin.getDistance();
				}
			}
		}

		// When no finger holds both a peer and an interval, there is no midpoint to compute, so a
		// size of 0 is returned with a null midpoint.
		if (fingersUsed == 0) {
			// the failure estimate can only be equal to 0, and we can't
			// calculate a real midpoint
			return new SizeEstimate(0, fingersUsed, distanceSum, null);
		}

		PeerID calcMidpoint = MidpointCalculator.midpointOf(MAX_BYTES_TO_USE,
				distanceSum, fingersUsed, origin);

		// create an ID of all 1's (max ID possible)
		PeerID maxId = new PeerID(((byte) 255), MAX_BYTES_TO_USE);

		// subtract the distance of the calculated midpoint from the
		// maximum ID to get an estimate of the size of the network
		calcMidpoint.normalize();
		// The estimate is the maximum ID minus (midpoint - 1), which is maxId - midpoint + 1.
		PeerID oneLessThanMid = PeerID.minusInt(calcMidpoint, 1);
		PeerID sizeEstimate = maxId.subtract(oneLessThanMid);

		// The distances are printed only for an implausibly small estimate that was still based on
		// at least 10 fingers.
		if (sizeEstimate.toInt() < 10) {
			if (fingersUsed >= 10) {
				System.out.println(describeDistances());
			}
		}

		return new SizeEstimate(sizeEstimate.toInt(), fingersUsed,
				distanceSum, oneLessThanMid);
	}

	/**
	 * Estimates the size of the overlay network based only on the
	 * distances between the start of each finger's interval and the
	 * ID of the peer in that finger.
	 */
	public SizeEstimate estimateSizeFromDistances(ChordContext context) {
		// the number of "valid" fingers that were employed in the estimate
		int fingersUsed = 0;
		int[] distances = new int[fingers.size()];

		Finger currentFinger;
		int currentDiff;
		Peer currentPeer;
		for (int i = fingers.size() - 1; i >= 0; i--) {
			currentFinger = (Finger) fingers.elementAt(i);
			currentPeer = currentFinger.getPeer();
			if (currentPeer != null) {
				// find the difference between the ID of the peer whose
				// ID we have and the start of the interval for which the
				// peer is responsible
				currentDiff = currentPeer.getPeerId().intValue() -
					currentFinger.getStart().intValue();
				// A negative difference means the peer lies before the start of its interval in
				// integer terms, for example across the ring wrap, so it is left out.
				if (currentDiff >= 0) {
					distances[fingersUsed] = currentDiff;
					fingersUsed++;
				}
			}
		}

		if (fingersUsed == 0) {
			// the failure estimate can only be equal to 0
			return new SizeEstimate(0, fingersUsed, 0, null);
		}

		// copy the distances into an array of exactly the used length
		int[] usedDistances = new int[fingersUsed];
		System.arraycopy(distances, 0, usedDistances, 0, fingersUsed);
		usedDistances = SelfTuner.sortInts(usedDistances);

		// use the 25th percentile of the distances
		double percentileVal =
			SelfTuner.percentile(usedDistances, 25);

		// The formula is 65535 / (4*p25 + 1). For example, p25 = 100 gives 65535 / 401, which
		// truncates to 163. When p25 = 0 the result is 65535.
		int sizeEstimate = (int) (((1 << 16) - 1) / ((4.0 * percentileVal) + 1.0));

		return new SizeEstimate(sizeEstimate, fingersUsed, 0, null);
	}

	/**
	 * Records the mapping between the provided transaction ID and index
	 * of the finger that may be fixed at any time.
	 *
	 * @param transactionId The ID of the transaction for the finger fix
	 * request.
	 * @param index The index of the finger that may be fixed using
	 * the specified transaction ID.
	 */
	public void addTransaction(long transactionId, int index) {
		// The enqueue here is what makes a later fixFinger with this ID find the finger, so it
		// must come before the fix reply is handled.
		FixRequest req = new FixRequest(new Long(transactionId),
				new Integer(index));

		transactionTable.enqueue(req);
	}

	/**
	 * Gets the finger that may be fixed using the given
	 * transaction ID.
	 *
	 * @param transactionId The transaction ID for which the finger
	 * to be fixed is to be returned.
	 * @return The finger that may be fixed using the
	 * given transaction ID, or null if none can be found.
	 */
	public Finger getFingerToFix(long transactionId) {
		// iterate through the transactions that have not yet been
		// overwritten
		FixRequest current;
		int fingerToFix;
		int rightFinger; // for debugging code only
		Finger result;
		// Entries are scanned in queue order and the first matching transaction ID is used, so if
		// an ID appears twice, the copy at the lower position wins.
		for (int i = 0; i < transactionTable.size(); i++) {
			current = (FixRequest) transactionTable.get(i);
			if (((Long) current.getFirst()).longValue() == transactionId) {
				fingerToFix = ((Integer) current.getSecond()).intValue();
				result = (Finger) fingers.elementAt(fingerToFix);
				/* debugging code to see if the right finger will be returned */
				rightFinger = result.getFingerIndex();
				if (rightFinger != fingerToFix) {
					throw new RuntimeException("FingerTable.getFingerToFix( ): " +
							"Trying to return an incorrect Finger: " +
							result.getFingerIndex() + ". The right finger: " +
							fingerToFix + ".");
				}
				return result;
			}
		}

		return null;
	}
}
