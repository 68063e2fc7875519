package com.ericsson.p2psip.kademlia;

/**
 * This class is used by the Shortlist class.
 * 
 * A Shortlist contains a list of rounds of "probes", one round having taken place after sending out
 * "alpha" LookupPeer requests. The Round class keeps track of how many responses were received in each round.
 * 
 *
 */
public class Round {

	/** number of the round */
	private int index;
	/** how many responses to probes of this round have been received */
	private int responses;
	/** whether a response of this round brought new contacts */
	private boolean answered;
	
	/**
	 * The index equals the position of this round in Shortlist.rounds, which getAlphaContacts
	 * relies on.
	 */
	public Round(int index) {
		this.index = index;
		this.answered = false;
		this.responses = 0;
	}

	public int getIndex() {
		return index;
	}
	
	public boolean isAnswered() {
		return answered;
	}

	public void setAnswered(boolean answered) {
		this.answered = answered;
	}

	public int getResponses() {
		return responses;
	}
	
	/**
	 * Shortlist compares this count with probesPerRound to detect a finished round.
	 */
	public void incrementResponses() {
		this.responses = this.responses + 1;
	}
}
