package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

/**
 * Base class for the successor and predecessor neighbor lists. An element is
 * not necessarily an entry, as in some cases e.g. the successor neighbor list
 * might not have the maximum size yet.
 * 
 */
public abstract class NeighborList {
	// This vector contains the successor or predecessor neighbor list
	protected Vector list;

	// 'r' is the number of successor peers that each peer has. This parameter
	// is used for increased robustness to system dynamics.
	protected int r;

	// Routing table where this Neighbor List belongs to.
	protected ChordRoutingTable crt = null;

	/**
	 * The vector is sized to r up front, but nothing here stops it from growing past r; subclasses
	 * decide how many entries are kept.
	 */
	public NeighborList(int r, ChordRoutingTable crt) {
		this.r = r;
		list = new Vector(r);
		this.crt = crt;
	}

	/**
	 * Copy constructor: each Peer is copied with new Peer, so the copies are separate objects, but
	 * r and the routing table reference are shared with the original.
	 */
	public NeighborList(NeighborList orig) {
		this.r = orig.r;
		this.crt = orig.crt;
		this.list = new Vector(r);
		for (int i = 0; i < orig.size(); i++) {
			Peer peer = new Peer(orig.elementAt(i));
			list.addElement(peer);
		}
	}

	/**
	 * Returns the element of the list at the specified position.
	 */
	public Peer elementAt(int i) {
		// Negative indices are rejected here with an explicit message; an index at or past size()
		// is left to Vector, which throws its own ArrayIndexOutOfBoundsException.
		if (i < 0) {
			System.err
					.println("NeighborList.elementAt( ): Invalid index: " + i);
			throw new ArrayIndexOutOfBoundsException(
					"NeighborList.elementAt( ): index provided as an argument: "
							+ i);
		}
		return ((Peer) (list.elementAt(i)));
	}

	/**
	 * Returns the first element of the list or null if the list is empty.
	 */
	public Peer firstElement() {
		if (isEmpty()) {
			return null;
		}
		return ((Peer) (list.firstElement()));
	}

	/**
	 * Returns the last element of the list or null if the list is empty.
	 */
	public Peer lastElement() {
		if (isEmpty()) {
			return null;
		}
		return ((Peer) (list.lastElement()));
	}

	/**
	 * Returns the size of the list; that is, the number of (non-empty) entries.
	 */
	public int size() {
		return (list.size());
	}

	/**
	 * Returns the R value of the neighbor list.
	 */
	public int getR() {
		return (r);
	}

	public abstract boolean insertElementAt(Peer peer, int index,
			ChordStateContext context);

	public boolean isEmpty() {
		return (list.isEmpty());
	}

	/**
	 * Out-of-range indices only log a warning and leave the list unchanged, so callers get no
	 * signal that nothing was removed.
	 */
	public void removeElementAt(int index) {
		if (index < 0 || index >= size()) {
			P2pSipLogger
					.getInstance()
					.log(
							"NeighborList.removeElementAt( ): WARNING: Attempting to remove element "
									+ index + " from a list whose size is "
									+ size() + ".", 2);
			return;
		}
		list.removeElementAt(index);
	}

	/**
	 * 
	 * Checks whether a Peer exists in the NeighborList. A peer is considered to
	 * exist in the list is there is an entry of the list that has the same ID
	 * as the given peer. An error occurs if the provided "peer" is NULL
	 * 
	 */
	public boolean contains(Peer peer) {
		// Matching is by PeerID only, so a peer with the same ID but different other fields still
		// counts as contained. A null peer throws a NullPointerException here.
		int index = indexOf(peer.getPeerID());
		if (index < 0)
			return ((false));
		else
			return ((true));
	}

	/**
	 * Returns the index of the element that has the given peerID. If the peerID
	 * provided is not found in the list, "-1" is returned.
	 */
	public int indexOf(PeerID id) {
		if (id == null) {
			throw new IllegalArgumentException(
					"NeighborList.indexOf( ): The id provided as an argument is NULL!");
		}

		// This is a linear scan that returns the first match; if duplicates exist, later copies
		// are never found by index.
		for (int i = 0; i < size(); i++) {
			Peer current = elementAt(i);
			if (current.getPeerID().compareTo(id) == 0) {
				return (i);
			}
		}

		// If this point is reached, then the "id" was not found in the
		// neighbor list. Note that "valid" indices start from 0, and so
		// -1 denotes that the index was not found.
		return (-1);
	}

	/**
	 * Returns the Peer which has the given peerID, or null if the peerID
	 * provided is not found in the list.
	 */
	public Peer find(PeerID id) {
		int index = indexOf(id);
		if (index < 0)
			return (null);
		else
			return (elementAt(index));
	}

	public String toString() {
		String result = "";
		if (isEmpty()) {
			result += "empty";
			return (result);
		}

		for (int i = 0; i < size(); i++) {
			Peer peer = elementAt(i);
			result += "(" + i + "): ";

			if (peer != null) {
				result += peer.toString();
			} else {
				result += "none";
			}
			if (i < size() - 1) {
				result += "\n";
			}
		}
		return (result);
	}

	public String toShortString() {
		String result = "";
		if (isEmpty()) {
			result += "empty";
			return (result);
		}

		for (int i = 0; i < size(); i++) {
			Peer peer = elementAt(i);
			result += "(" + i + "): ";

			if (peer != null) {
				result += peer.getPeerID().toString(2) + " ("
						+ peer.getPeerID().getFirstTwoBytes() + ")";
			} else {
				result += "none";
			}
			if (i < size() - 1) {
				result += "\n";
			}
		}
		return (result);
	}

	public void clear() {
		list.removeAllElements();
	}

	/**
	 * Returns a Vector of peers that belong to the specified group. Peers with
	 * an invalid group-ID are reported as errors.
	 */
	public Vector getPeersInGroup(int groupID, ChordStateContext context) {
		Vector result = new Vector();
		P2pSipLogger logger = context.getLogger();

		// Peers whose group matches nothing are skipped silently; only the group value -3 is
		// logged as an error.
		for (int i = 0; i < list.size(); i++) {
			Peer peer = (Peer) list.elementAt(i);
			if (peer.getGroup() == groupID) {
				result.addElement(peer);
			} else if (peer.getGroup() == -3) {
				logger.error("NeighborList.getPeersInGroup( ): A peer has an invalid group-ID: "
						+ peer.getGroup());
			}
		}
		return (result);
	}

	/**
	 * Returns a Vector of the Peers that exist in the NeighborList, EXCEPT the
	 * one that has the given PeerID. If the PeerID is null, then its ignored.
	 * Note that if the given PeerID does not exist in the NeighborList, then
	 * the returned Vector is again the full List (which is converted from a
	 * vector). If there are no entries in the NeighborList, then an empty
	 * vector is returned.
	 * 
	 * NOTE: The vector is NOT sorted.
	 */
	public Vector getEntriesOtherThan(PeerID id) {
		Vector result = new Vector();
		for (int i = 0; i < size(); i++) {
			Peer temp = elementAt(i);
			// With a null id, every entry is copied; the result is a new Vector, but the Peer
			// objects in it are shared with this list.
			if (id == null) {
				result.addElement(temp);
			} else if (temp.getPeerID().compareTo(id) != 0) {
				result.addElement(temp);
			}
		}
		return (result);
	}

	/**
	 * Returns the index of a Peer with a given PeerID in a Vector, or -1 if no
	 * Peer with such an PeerID is found in the Vector.
	 */
	protected int indexOfPeerIDInVector(Vector vector, PeerID pid) {
		for (int i = 0; i < vector.size(); i++) {
			Peer vp = (Peer) vector.elementAt(i);
			// A null pid is not checked here, unlike in indexOf.
			if (vp.getPeerID().compareTo(pid) == 0) {
				return (i);
			}
		}
		return (-1);
	}

	/**
	 * Takes as input a vector holding Peer elements. Every entry of the local
	 * NeighborList whose PeerID is not found in the given vector is stored to
	 * another vector which is used as a return value.
	 */
	protected Vector getPeersToBeRemoved(Vector otherTable) {
		Vector toBeRemoved = new Vector();

		// Loop through the entries I have and search for them in the
		// other table.
		for (int i = 0; i < size(); i++) {
			Peer myEntry = elementAt(i);
			int index = indexOfPeerIDInVector(otherTable, myEntry.getPeerID());
			if (index < 0) // Something that exists in my
				// successor list does
			{
				// not exist in the other one.
				toBeRemoved.addElement(myEntry);
			}
		}
		return (toBeRemoved);
	}

	/**
	 * Returns a vector holding the peers that exist in the provided NeighborList
	 * but not on the current one.
	 */
	protected Vector getNewPeers(Vector newList) {
		Vector newPeers = new Vector();

		for (int i = 0; i < newList.size(); i++) {
			Peer peer = (Peer) newList.elementAt(i);
			// Check whether it exists in the current Neighbor List.
			int index = indexOf(peer.getPeerID());
			// If not existing, then store the peer.
			if (index < 0) {
				newPeers.addElement(peer);
			}
		}
		return (newPeers);
	}

	/**
	 * This returns the live backing vector, not a copy, so changes made through it bypass
	 * removeElementAt's bounds check and any rules the subclasses keep.
	 */
	public Vector getList() {
		return (list);
	}

	public void sendProbe(ChordStateContext context, Peer target, byte probeID) {
		P2ppMessage probe = new P2ppMessage(0, true, P2ppConstants.PROBE);
		PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context);

		probe.peerInfos.addElement(pi);

		context.setDestination(target);
		context.setMessageDirection(0);

		// A result code other than 1 is treated as a send failure; the failure is only logged, and
		// no retry is made.
		SendResult result = context.getChordData().getCore().sendRequest(probe,
				target, true, probeID);
		if (result.getResult() != 1) {
			context.log(
					"NeighborList.sendProbe( ): Sending of a Probe request failed.",
					2);
		}
	}

	/**
	 * Checks whether the Peers stored in the NeighborList have distinct
	 * PeerIDs. The vector is checked regardless of the ordering of peers. This
	 * means that no Peer should be existing twice in the NeighborList.
	 */
	public boolean containsDuplicates() {
		for (int i = 0; i < size(); i++) {
			Peer current = elementAt(i);

			for (int k = i + 1; k < size(); k++) {
				Peer temp = elementAt(k);

				// Equality here uses Peer.compareTo, which may weigh more than the PeerID used by
				// indexOf.
				if (temp.compareTo(current) == 0) {
					return (true);
				}
			} // END of for k
		} // END of for i
		return (false);
	}

	/**
	 * Scans a vector holding Peers (it can be of type NeighborList), and checks
	 * whether one Peer is stored twice. If this is the case, then the second
	 * instance is removed from the vector.
	 */
	public static void removeDuplicates(Vector list) {
		for (int i = 0; i < list.size(); i++) {
			Peer current = (Peer) list.elementAt(i);

			for (int k = i + 1; k < list.size(); k++) {
				Peer temp = (Peer) list.elementAt(k);

				if (temp.compareTo(current) == 0) {
					// After a removal, k is stepped back by one, so the element that shifted into
					// index k is not skipped.
					list.removeElementAt(k);
					k--;
				}
			} // END of for k
		} // END of for i
	}

	/**
	 * Returns the sum of the distances between the points mapped to the
	 * PeerIDs stored in the NeighborList, as they are found in the vector. The
	 * vector is scanned from the end (highest index) to the beginning (lowest
	 * index).
	 */
	public long getSumOfDistances() {
		int ids[] = new int[size()];
		for (int i = 0; i < size(); i++) {
			ids[i] = (elementAt(i).getPeerID().getFirstTwoBytes());
		}

		// The first two bytes give 0 to 65535, so a negative difference wraps by 65536.
		int max = 65536;
		long sum = 0;

		// Pairs are compared from the last index down to 1; an empty list or a single-entry list
		// gives 0.
		for (int i = ids.length - 1; i > 0; i--) {
			int n = ids[i];
			int nMinusOne = ids[i - 1];
			int diff = nMinusOne - n;
			if (diff < 0) {
				diff = max + diff;
			}
			sum += diff;
		}

		return (sum);
	}

}
