package com.ericsson.p2psip.kademlia;

/*
 * This class includes the parameters used by Kademlia.
 */
public class KademliaParameters {
	private int k; //The number of closest nodes to be collected during a lookup
	private int alpha; //The number of nodes to be contacted concurrently during a lookup
	private int disjointPaths; //The number of disjoint paths

	/**
	 * Defaults: 20 closest nodes collected, 5 concurrent contacts, and 3 disjoint paths, which is
	 * also the number of probes per round in Shortlist.
	 */
	public KademliaParameters() {
		this.k = 20;
		this.alpha = 5;
		this.disjointPaths = 3;
	}

	/**
	 * No range check is made; Shortlist and the lookup handlers use these values as given.
	 */
	public KademliaParameters(int k, int alpha, int disjointPaths) {
		this.k = k;
		this.alpha = alpha;
		this.disjointPaths = disjointPaths;
	}

	public int getK() {
		return k;
	}

	public void setK(int k) {
		this.k = k;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public int getDisjointPaths() {
		return disjointPaths;
	}

	public void setDisjointPaths(int disjointPaths) {
		this.disjointPaths = disjointPaths;
	}

}
