/*
 * Couples a Peer with a PeerID distance and an integer id that stays -1 until setId; compareTo
 * orders pairs by distance alone.
 */
package com.ericsson.p2psip.util;

public class Pair {

    private Peer peer;
    private PeerID distance;
    private int id;

    public Pair(Peer peer, PeerID distance) {
	this.peer = peer;
	this.distance = distance;
	this.id = -1;
    }

    public int compareTo(Pair another) {
	return this.distance.compareTo(another.distance);
    }

    public PeerID getDistance() {
	return this.distance;
    }

    public Peer getPeer() {
	return this.peer;
    }

    public int getId() {
	return this.id;
    }

    public void setId(int id) {
	this.id = id;
    }
}
