package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * A Finger object contains the ID number of the ideal position signifying the beginning of the interval,
 * the end of the interval and a FingerSet which defines the closest contact (direct connections) in this interval.
 *
 */
public class Finger 
{
	/** Start of the finger interval, i.e. the ideal position of the finger. */
	private PeerID start;
	/** End of the finger interval. */
	private PeerID end;
	/** The fingerSet contains the finger peer and its successors */
	private FingerSet fingerSet;
	/**
	 * Reset to false both by the constructor and by clear().
	 */
	private boolean disablePNSDuringJoin;
	/** The Finger number */
	private int id;
	/*
	 * Set when the finger interval wraps around, i.e. 'end' is smaller than 'start'.
	 */
	boolean specialInterval;
	/**
	 * Only stored here; setConnectionEstablished ignores its context argument.
	 */
	boolean connectionEstablished;
	
	
	public Finger(PeerID start, PeerID end, Peer peer, int id){
		P2pSipLogger logger = P2pSipLogger.getInstance();
		this.start = start;		
		this.end = end;	
		this.fingerSet = new FingerSet(peer, id);		
		// A wrapping interval is flagged when end compares lower than start. For example, with
		// start 0xF0 and end 0x10, the interval passes through zero.
		if(	end.compareTo(start)==-1 )
		{
			if (logger.checkLevel() >= 6)
					logger.log("Finger.Finger( ): Special interval: end < start. end: " + end.toString() + "\nstart: " + start.toString(), 6);
			specialInterval = true;					
		}
		else
			specialInterval = false;
		this.connectionEstablished = false;
		this.disablePNSDuringJoin = false;
		this.id = id;
	}
	
	/**
	 * The start, end and specialInterval fields are kept, so the finger can be refilled for the
	 * same interval.
	 */
	public void clear( ChordStateContext context )
	{
		fingerSet.clear( context );
		this.connectionEstablished = false;
		this.disablePNSDuringJoin = false;
	}
	
	public PeerID getStart() {
		return start;
	}
	/**
	 * specialInterval is set only in the constructor. Changing start or end through these setters
	 * does not recompute it.
	 */
	public void setStart(PeerID start) {
		this.start = start;
	}
	public PeerID getEnd() {
		return end;
	}
	public void setEnd(PeerID end) {
		this.end = end;
	}
	public Peer getPeer() {
		return fingerSet.getFinger();
	}
	
	/** This method calculates the distance between the "start" ID and the stored Finger peer. This
	 * distance describes how far the Finger peer is from its ideal/correct position.
	 */
	public PeerID getDistanceToIdealPos()
	{
		// Returns null while no finger peer is set. The distance is measured from the finger peer
		// to start.
		if (getPeer() == null)
			return null;
		return PeerID.distance(getPeer().getPeerID(), this.start);
	}
	
	/** This method sets the specified peer as the finger
	 */
	public void setPeer(Peer peer) {
		fingerSet.setFinger( peer );
	}
	
	/** This method adds the peers of the specified list as successors
	 */
	public void setSuccessors( Vector v )
	{		
		// Peers are added in list order, so the first element becomes the nearest successor.
		for ( int i=0 ; i<v.size(); i++ ){
			Peer succ = (Peer)v.elementAt( i );
			this.fingerSet.addSuccessor( succ );
		}
	}
	
	public Vector getSuccessors()
	{
		return fingerSet.getSuccessors();
	}
	
	public FingerSetRecord getSuccessor(int index){
		return fingerSet.getSuccessor(index);
	}
	
	public FingerSet getFingerSet(){
		return fingerSet;
	}
	
	/** 
	 * If the specified peerID exists amongst the successors of this Finger, the position of the corresponding peer 
	 * is returned. If it does not exist, -1 is returned.
	 * Position 0 signifies the first successor peer, 1 the second successor peer etc. 
	 */
	public int indexOfSuccessor(PeerID peerID){
		return (fingerSet.indexOfSuccessor(peerID));		
	}
	
	/** 
	 * If the specified peerId has an entry in the Finger, i.e. has a Peer object stored in the finger or in one of 
	 * the successors, the position of that peerID is returned. If it does not have an entry in the Finger, -1 is returned.
	 * Position 0 signifies the entry of the Finger itself, 1 the first successor etc. 
	 */	
	public int indexInFingerSet(PeerID peerID){
		return (fingerSet.indexInFingerSet(peerID));		
	}
	
	public boolean isConnectionEstablished( )
	{
		return connectionEstablished;
	}

	public void setConnectionEstablished( boolean value, ChordStateContext context )
	{
		connectionEstablished = value;
	}
	
	public void setDisablePNS(boolean value )
	{
		this.disablePNSDuringJoin = value;
	}
	
	public boolean getDisablePNS( )
	{
		return this.disablePNSDuringJoin;
	}

	public int getId()
	{
		return this.id;
	}

	public String toString()
	{
		String result = "";
		result += "Start: ";
		result += this.start.toString();
		result += "\nEnd: ";
		result += this.end.toString();
		result += "\nFinger: ";
		// String.valueOf is used so that a finger with no peer prints "null" instead of throwing
		// an exception.
		result += String.valueOf(this.fingerSet.getFinger());
		
		return result;
	}
}
