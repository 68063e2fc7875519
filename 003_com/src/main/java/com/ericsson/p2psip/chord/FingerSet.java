package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

// This class is basically just a wrapper for the fingerset-data.
public class FingerSet
{

	/**
	 * The finger's record is never null after construction or clear(); only the Peer inside it may
	 * be null, so methods read finger.getStatus() without a null check.
	 */
	private FingerSetRecord	finger;
	/**
	 * Holds FingerSetRecord elements, not Peer objects; getSuccessors() hands out this same
	 * Vector, so callers see later additions and removals.
	 */
	private Vector			successors;
	/**
	 * Points at one of the records in finger or successors, never a copy, so status and delay
	 * changes made through either reference are the same record.
	 */
	private FingerSetRecord	closestPeer;
	// ID of the finger
	private int				fingerID;

	/**
	 * Sentinel index for the finger record, kept far above any real successor index so it can
	 * share the int returned by indexInFingerSet() with successor positions and -1.
	 */
	public static final int	INDEX_OF_FINGER	= 9999;

	/**
	 * Constructor for the FingerSet class.
	 * 
	 * @param finger -The finger
	 * @param id -The ID of the finger
	 */
	public FingerSet(Peer finger, int id)
	{
		// The -1 delay is a placeholder; updateDelay() reads the delay as the request send time,
		// so the sender must store it before a response arrives.
		this.finger = new FingerSetRecord(finger, -1);
		successors = new Vector();
		closestPeer = null;
		fingerID = id;
	}

	/**
	 * Empty the finger set.
	 * 
	 * @param crt The ChordStateContext (not used).
	 */
	public void clear( ChordStateContext crt )
	{
		// A fresh record with a null peer keeps the finger non-null, so getFinger() returns null
		// rather than throwing.
		finger = new FingerSetRecord( null, -1 );
		successors = new Vector();
		closestPeer = null;
	}

	/**
	 * Returns the finger from the finger set.
	 * 
	 * @return Returns the finger to the caller
	 */
	public Peer getFinger()
	{
		return finger.getPeer();
	}

	/**
	 * Sets the delay value of the finger's record.
	 * 
	 * @param value The delay value for the finger
	 */
	public void setFingersRTT( long value )
	{
		// The same field first holds the ping send time and later the round trip time; see
		// updateDelay().
		this.finger.setDelay( value );
	}

	/**
	 * Set  the given Peer as the finger of this FingerSet
	 * @param peer (The Peer that will be the finger of this FingerSet)
	 */
	public void setFinger( Peer peer )
	{
		this.finger.setPeer( peer );
	}
	
	/**
	 * Sets the given Peer as a successor.
	 * 
	 * @param succ The peer that should be added as a successor
	 */
	public void addSuccessor( Peer succ )
	{
		// Duplicates are not checked, so the same peer may appear twice and indexOfSuccessor()
		// returns only the first match.
		successors.addElement( new FingerSetRecord( succ, -1 ) );
	}

	/**
	 * Returns the successors from the finger sets.
	 * 
	 * @return Returns list of the successor from the finger set
	 */
	public Vector getSuccessors()
	{
		return successors;
	}

	/**
	 * A method used during PNS discovery process to get access to the
	 * successors of the peer being pinged. Checks if the index exists in the
	 * vector of successors. If the index exists returns the fingerSetRecord of
	 * the successor.
	 * 
	 * @param index Index of the successor in the FingerSet.
	 * @return FingerSetRecord of the requested successor.
	 */
	public FingerSetRecord getSuccessor( int index )
	{
		// Out-of-range indexes, including -1 and INDEX_OF_FINGER, give null instead of throwing.
		if ( index < successors.size() && index >= 0 )
		{
			return (FingerSetRecord)successors.elementAt( index );
		}
		return null;
	}

	/**
	 * Method used to return the index of the given peerID among the
	 * successors. If successor not found, returns -1.
	 * 
	 * @param peerID PeerID of the peer whose position is required.
	 * @return Index of the peer among the successors.
	 */
	public int indexOfSuccessor( PeerID peerID )
	{
		for ( int i = 0; i < successors.size(); i++ )
		{
			FingerSetRecord mp = (FingerSetRecord)successors.elementAt( i );
			Peer p = mp.getPeer();
			// Each successor record must hold a non-null Peer, or this throws
			// NullPointerException.
			if ( p.getPeerID().compareTo( peerID ) == 0 )
			{
				return i;
			}
		}
		return -1;
	}

	/** 
	 * Returns the index of a peer in this fingerset.
	 * @param peerID The ID of the target peer.
	 * @return INDEX_OF_FINGER for the finger, otherwise the index of the
	 *         successor, or -1 if not found.
	 * */
	public int indexInFingerSet( PeerID peerID )
	{
		// FingerSet.INDEX_OF_FINGER is a special case, the finger.
		if ( getFinger() != null
				&& peerID.compareTo( getFinger().getPeerID() ) == 0 )
		{
			// The finger is checked before the successors, so a peer that is both the finger and a
			// successor resolves to the finger.
			return INDEX_OF_FINGER;
		}
		return indexOfSuccessor( peerID );
	}

	/**
	 * Logs the number of unanswered pings.
	 * 
	 * @return Always returns true
	 */
	public boolean allPingsDone()
	{
		int count = getNumberOfUnansweredPings();
		if ( count > 0 )
		{
			P2pSipLogger
					.getInstance()
					.log(
							"FingerSet.allPingsDone( ): This finger set still has "
									+ count + " outgoing Ping " + "requests.",
							5 );
		}
		P2pSipLogger.getInstance().log(
				"FingerSet.allPingsDone( ): All Pings have been "
						+ "finished for this finger set (count=" + count + ").",
				5 );
		// Never returns false, so the caller in removeSuccessor() always takes the restart branch.
		return true;
	}

	/**
	 * @return number of records (finger and successors) whose PING request
	 *         status is waiting.
	 */
	public int getNumberOfUnansweredPings()
	{
		int count = 0;
		if ( finger.getStatus() == FingerSetRecord.PING_OUT )
		{
			count++;
		}
		for ( int i = 0; i < successors.size(); i++ )
		{
			FingerSetRecord fsr = (FingerSetRecord)successors.elementAt( i );
			if ( fsr.getStatus() == FingerSetRecord.PING_OUT )
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Tests if the Proximity Neighbour selection is already done for this
	 * finger set.
	 * 
	 * @return <code>true</code> if the finger set has any successors or the
	 *         finger's status is
	 *         {@value FingerSetRecord#PING_RECEIVED_CLOSEST}, otherwise
	 *         <b>false</b>.
	 */
	public boolean PNSAlreadyDone()
	{
		/*
		 * The assumption is made that size>0 then neighbours discovered, so
		 * that PNS discovery is not called again.
		 */
		if( successors.size() > 0 )
		{
			// Any successor at all counts as discovered, even if none has answered a ping yet.
			return true;
		}
		/*
		 * Should only check if finger is closest peer! Because other entries in
		 * the successors list could have wrong values.
		 */
		if( finger.getStatus() == FingerSetRecord.PING_RECEIVED_CLOSEST )
		{
			return true;
		}
		return false;
	}

	/**
	 * Called when a successor of this finger set is removed from the routing
	 * table. If the removed peer is the closest peer in this finger set, all
	 * unanswered pings will be checked and if no such exists, the PNS discovery
	 * process is re-started.
	 * 
	 * @param peerID PeerID of the successor that the removeSuccessor( ) method
	 *            was called for in the Chord Routing Table.
	 * @param context Reference to the ChordStateContext.
	 */
	public void removeSuccessor( PeerID peerID, ChordStateContext context )
	{
		// May fail if the peer is not among the successors.
		int index = indexOfSuccessor( peerID );
		// If the peer is not a successor, index is -1 and elementAt() throws
		// ArrayIndexOutOfBoundsException.
		FingerSetRecord succ = getElementAt( index );
		if ( closestPeer != null && succ.compareTo( closestPeer ) == 0 )
		{
			// The successor was removed and it was the closest peer.
			removeElementAt( index );
			// Cleared after the removal so getClosestPeer() falls back to the finger.
			closestPeer = null;
			// Check if all the pings were done for this finger.
			if ( allPingsDone() )
			{
				// If the search for the closest peer in the finger set
				// finished successfully, it is now okay to re-start the
				// discovery process, as no other responses will come.
				successors = new Vector();
				context
						.log(
								"FingerSet.removeSuccessor( ): The closest successor was removed and there are no outgoing Pings, so re-initiating PNS discovery for the present finger.",
								5 );
				context.getPNS().sendCheckFinger( getFinger(), context,
						fingerID );
			} else
			{
				// The search for the closest peer is probably going on, so
				// it is not okay to re-start the discovery process.
				context
						.log(
								"FingerSet.removeSuccessor( ): The closest successor was removed but there are outgoing Pings, so not re-initiating the PNS discovery process.",
								5 );
			}
		} else
		{
			// A record that is not the closest peer is dropped without restarting discovery.
			removeElementAt( index );
		}
	}

	/**
	 * Removes the element with the given index from the finger set. This
	 * function is used in the Proximity Neighbour Selection application: to
	 * remove "finger" that doesn't really needed to be there.
	 * 
	 * @param index The index of the element (=finger) that should be removed.
	 *            <code>FingerSet.INDEX_OF_FINGER</code> for finger and 0 or
	 *            above for successors.
	 */
	public void removeElementAt( int index )
	{
		// The finger itself cannot be removed here; INDEX_OF_FINGER and out-of-range values are
		// ignored.
		if ( index != FingerSet.INDEX_OF_FINGER
				&& index < successors.size()
				&& index >= 0 )
		{
			successors.removeElementAt( index );
		}
	}

	/**
	 * Method returns the record with the given index from the finger set.
	 * 
	 * @param index The index of the record that should be returned.
	 * @return The record with the given index from the finger set.
	 */
	public FingerSetRecord getElementAt( int index )
	{
		if ( index == FingerSet.INDEX_OF_FINGER )
		{
			return finger;
		}
		// Unlike getSuccessor(), an out-of-range index throws instead of returning null.
		return (FingerSetRecord)successors.elementAt( index );
	}

	/**
	 * Method to get access to the finger/successor of this finger set which
	 * responded to the PingRequest with the smallest delay (rtt). If pings are
	 * still awaited, closestPeer may not be the one which gave the smallest
	 * rtt.
	 * 
	 * @return The peer which can be consider as proximity neighbour
	 */
	public Peer getClosestPeer()
	{
		if ( closestPeer == null )
		{
			// No closest peer known yet, fall back to the finger.
			return getFinger();
		}
		return closestPeer.getPeer();
	}

	/**
	 * The method checks where in this finger set the peer who sent the ping
	 * response (respSender) exists. Then it checks if the peer that sent the
	 * response had the smallest delay so far in this finger set and modifies
	 * the closestPeer appropriately. If any successor in the present finger set
	 * gets removed because of not being within the "PNS criterion", it is
	 * removed from the finger set and the connection is closed if necessary.
	 * 
	 * <p>
	 * The delay stored in the record is the request sending time, which is
	 * used with respRecvTime to calculate the round trip time (rtt).
	 * 
	 * @param respSender The peer who responded to the pingRequest.
	 * @param respRecvTime The time of receiving the response to the ping
	 *            request
	 * @param context Reference to the ChordStateContext
	 */
	public void updateDelay( Peer respSender, long respRecvTime,
			ChordStateContext context )
	{
		context.log( "Entering method FingerSet.updateDelay( ).",
				6 );
		// Check whether the sender of the response is the finger itself or
		// any of its successors and also the index of the sender in the
		// finger set.
		int index = indexInFingerSet( respSender.getPeerID() );
		// -1 means the sender is neither the finger nor a successor; nothing is updated.
		if ( index == -1 )
		{
			context
					.log(
							"FingerSet.updateDelay( ): WARNING: Could not find the sender of the Ping response from the finger set.",
							2 );
			return;
		}
		FingerSetRecord mp = getElementAt( index );
		// A repeat response is only logged and still goes on to recompute the delay, so the stored
		// RTT becomes a difference between two receive times.
		if ( mp.getStatus() != FingerSetRecord.PING_OUT )
		{
			context
					.log(
							"FingerSet.updateDelay( ): WARNING: A Ping response has already been received from this peer!",
							2 );
		}
		context.log( "FingerSet.updateDelay( ): "
				+ "Number of remaining unanswered Pings: "
				+ ( getNumberOfUnansweredPings() - 1 ) + ".",
				5 );
		// Currently the delay is the initial request sending time.
		long reqSendTime = mp.getDelay();
		// Example: request sent at 1000 and response received at 1042 give an rtt of 42.
		long rtt = respRecvTime - reqSendTime;
		mp.setDelay( rtt );
		if ( closestPeer == null )
		{
			context
					.log(
							"FingerSet.updateDelay( ): The current responder was the first peer in the "
									+ "finger set ("
									+ fingerID
									+ ") to "
									+ "respond. RTT: " + rtt + ".",
							5 );
			// First response, so this peer is the closest so far.
			closestPeer = mp;
			mp.setStatus( FingerSetRecord.PING_RECEIVED_CLOSEST );
			context.getChordData().showText( "Peer " + index + " is "
					+ "the closest peer in the finger set (" + fingerID
					+ "), delay: " + rtt + "." );
			return;
		}
		long rttOfCurrentClosestPeer = closestPeer.getDelay();
		/*
		 * Only the peer with the smallest roundTripTime is considered as the
		 * closest peer of the finger set.
		 */
		if ( rtt < rttOfCurrentClosestPeer )
		{
			context
					.log(
							"FingerSet.updateDelay( ): The sender of the Ping response is closer than any "
									+ "other peer in the finger set ("
									+ fingerID
									+ "). RTT: " + rtt + ".",
							5 );
			Peer currentClosestsPeer = closestPeer.getPeer();
			// The finger is never removed from the set, only successors that lose their closest
			// status.
			if ( closestPeer.compareTo( finger ) != 0 )
			{
				// If the old closest peer is not the finger, remove it, since
				// it is no longer closer than the current peer.
				context
						.log(
								"FingerSet.updateDelay( ): The old closest peer"
										+ "is not the finger, so removing the connection.",
								5 );
				// The connection is checked before the record is removed; removeConnection() looks
				// only at the routing table, not at this set.
				removeConnection( currentClosestsPeer, context );
				// Looked up again by ID because indexes may have shifted after earlier removals.
				int oldClosestPeerIndex = indexInFingerSet( closestPeer
						.getPeer().getPeerID() );
				removeElementAt( oldClosestPeerIndex );
			}
			// The current record becomes the closest peer.
			context.getChordData().showText( "Peer " + index + " is "
					+ "the closest peer in finger set (" + fingerID + "), "
					+ "delay: " + rtt + "." );
			mp.setStatus( FingerSetRecord.PING_RECEIVED_CLOSEST );
			closestPeer = mp;
			return;
		}
		// Another peer of this finger set has the smallest delay so far, so
		// close the connection to respSender and remove the successor entry
		// from the finger set.
		context
				.log(
						"FingerSet.updateDelay( ): The sender of the Ping response is not the closest peer "
								+ "in finger set ("
								+ fingerID
								+ "). RTT: "
								+ rtt + ", smallest RTT: "
								+ rttOfCurrentClosestPeer + ".",
						5 );
		// The finger keeps its record but is marked not closest; only successors are removed.
		mp.setStatus( FingerSetRecord.PING_RECEIVED_NOT_CLOSEST );
		if ( index != FingerSet.INDEX_OF_FINGER )
		{
			// Only if the given successor is not the finger. But it could have
			// any of the neighbor peers as its successor. So test if
			// neighbor...
			context
					.log(
							"FingerSet.updateDelay( ): The finger's successor is not the closest "
									+ "successor, so removing the connection.",
							5 );
			removeElementAt( index );
			removeConnection( respSender, context );
		}
		return;
	}

	/**
	 * Tests if the specified Peer shall still have a connection to the local
	 * peer open. If there is no need for the connection, it's closed.
	 * 
	 * @param toBeRemoved The peer that is the potential removal target.
	 * @param context Reference to the ChordStateContext.
	 */
	public static void removeConnection( Peer toBeRemoved,
			ChordStateContext context )
	{
		// If the finger's successor is also a neighbour and/or a finger,
		// do not close the connection.
		ChordRoutingTable crt = context.getChordData().getRoutingTable();
		// A connection is kept open while the peer is still a neighbour or finger in the routing
		// table, since other routing depends on it.
		if ( crt.isNeighbor( toBeRemoved ) )
		{
			context
					.log(
							"PNS.removeConnection( ): The finger's successor is also one of this "
									+ "node's neighbors, so the connection won't be closed.",
							5 );
		} else if ( crt.isFinger( toBeRemoved, context ) )
		{
			context
					.log(
							"PNS.removeConnection( ): The finger's successor is also one of this "
									+ "node's fingers, so the connection won't be closed.",
							5 );
		} else
		{
			// Remove the connection to the finger's successor.
			context
					.log(
							"PNS.removeConnection( ): The connection to the finger's successor ("
									+ toBeRemoved.getPeerID().toString(
											2 )
									+ ") will be closed.",
							5 );
			ConnectionManager cm = context.getConnectionManager();
			cm.removeConnection( toBeRemoved.getPeerID() );
		}
	}

	/**
	 * To be called when no PingResponse was received from the target in
	 * time. A successor is removed from the finger set and its connection is
	 * closed if not needed; the finger is marked as failed.
	 * 
	 * @param target The Peer that timed out.
	 * @param context Reference to the ChordStateContext.
	 */
	public void pingRequestTimedOut( Peer target,
			ChordStateContext context )
	{
		// A timed-out finger stays in the set so its successors can still be measured.
		int index = indexInFingerSet( target.getPeerID() );
		if ( index < 0 )
		{
			// Strange case, could not find the remote peer.
			context.log(
					"FingerSet.pingRequestTimedOut( ): WARNING: "
							+ "Could not find the remote peer.",
					2 );
			return;
		} else if ( index != FingerSet.INDEX_OF_FINGER )
		{
			context
					.log(
							"FingerSet.pingRequestTimedOut( ): A Ping request "
									+ "timed out, removing the connection to the "
									+ "remote peer.",
							5 );
			// Remove the peer from the finger set and connection.
			removeConnection( target, context );
			removeElementAt( index );
		} else
		{
			// The finger timed out, the finger set still can hold its
			// successors.
			finger.setStatus( FingerSetRecord.PING_FAILED );
		}
	}

	/**
	 * To be called when the sending of a PingRequest fails. A successor is
	 * removed from the finger set and its connection is closed if not needed;
	 * the finger is marked as failed.
	 * 
	 * @param target The Peer that was to be pinged, but whose ping request
	 *            couldn't be sent.
	 * @param context the reference to the ChordStateContext.
	 */
	public void pingRequestSendError( Peer target,
			ChordStateContext context )
	{
		int index = indexInFingerSet( target.getPeerID() );
		if ( index < 0 )
		{
			// Strange case, could not find the remote peer.
			context.log(
					"FingerSet.pingRequestSendError( ): WARNING: "
							+ "Could not find the remote peer.",
					2 );
			return;
		} else if ( index != FingerSet.INDEX_OF_FINGER )
		{
			context
					.log(
							"FingerSet.pingRequestSendError( ): Sending of a "
									+ "Ping request failed, so removing the remote peer.",
							5 );
			// Remove the peer from the finger set and connection.
			removeConnection( target, context );
			removeElementAt( index );
		} else
		{
			// The finger failed, the finger set still can hold its
			// successors.
			finger.setStatus( FingerSetRecord.PING_FAILED );
		}
	}

	/**
	 * To be called when a PingErrorResponse has been received from a peer. A
	 * successor is removed from the finger set and its connection is closed if
	 * not needed; the finger is marked as failed.
	 * 
	 * @param target The Peer that was to be pinged, but that sent
	 *            PingErrorResponse instead of PingResponse.
	 * @param context the reference to the ChordStateContext.
	 */
	public void pingRequestErrorResponse( Peer target,
			ChordStateContext context )
	{
		int index = indexInFingerSet( target.getPeerID() );
		if ( index < 0 )
		{
			// Strange case, could not find the remote peer.
			context
					.log(
							"FingerSet.pingRequestErrorResponse( ): WARNING: "
									+ "Could not find the remote peer.",
							2 );
			return;
		} else if ( index != FingerSet.INDEX_OF_FINGER )
		{
			context
					.log(
							"FingerSet.pingRequestSendError( ): Sending of a "
									+ "Ping request failed, so removing the remote peer.",
							5 );
			// Remove the peer from the finger set and connection.
			removeConnection( target, context );
			removeElementAt( index );
		} else
		{
			// The finger failed, the finger set still can hold its
			// successors.
			finger.setStatus( FingerSetRecord.PING_FAILED );
		}
	}
}
