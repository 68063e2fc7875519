/*
 * Per-round record for a lookup: the round number it was created with, a count of responses
 * received, and a flag that is set once any response in that round brought a closer peer.
 */
package com.ericsson.p2psip.kademlia;

public class ProbeSetInfo {
	private int round;
	private boolean improvements;
	private int numberOfResponses;
	
	public ProbeSetInfo(int roundNumber){
		round = roundNumber;
		improvements = false;
		numberOfResponses = 0;
	}
	
	public int getRound(){
		return round;
	}
	
	public boolean isImprovements(){
		return improvements;
	}
	
	public void setImprovements(boolean improvements){
		this.improvements = improvements;
	}
	
	public int getNumberOfResponses(){
		return numberOfResponses;
	}
	
	public void incrementNumberOfResponses(){
		numberOfResponses++;
	}
}
