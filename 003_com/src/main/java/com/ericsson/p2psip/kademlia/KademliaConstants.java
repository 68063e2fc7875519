package com.ericsson.p2psip.kademlia;

/**
 * The parameters of a Kademlia overlay, shared by the routing tree and the lookups:
 * k (size of a k-bucket and number of closest peers collected by a lookup),
 * b (a bucket away from the local peer's ID may be split b-1 times) and
 * alpha (number of peers contacted in parallel in a lookup round).
 */
public class KademliaConstants {

	private int k;
	private int b;
	private int alpha;

	public KademliaConstants(int k, int b, int alpha) {
		this.k = k;
		this.b = b;
		this.alpha = alpha;
	}

	public int getK() {
		return k;
	}

	public void setK(int k) {
		this.k = k;
	}

	public int getB() {
		return b;
	}

	public void setB(int b) {
		this.b = b;
	}

	public int getAlpha() {
		return alpha;
	}
}
