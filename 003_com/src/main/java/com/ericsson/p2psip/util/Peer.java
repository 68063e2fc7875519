/*
 * Holds one overlay peer: its PeerID, an optional IP endpoint and unhashed ID, a group number and
 * a join time. Constructors either hash a string or an endpoint into a 20-byte PeerID, wrap a Hit,
 * or take a given PeerID. Comparison, equality, max and min all go by PeerID alone. Most string
 * forms skip fields that are null.
 */
package com.ericsson.p2psip.util;

import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.timer.MyTimer;

public class Peer {

    private String unhashedID;
    private IPEndpoint ipEndpoint;
    private PeerID peerID;

    private int group;
    private long joinTime;

    public Peer() {
	this.unhashedID = null;
	this.ipEndpoint = null;
	this.peerID = null;
	this.joinTime = -1;
	this.group = -3;
    }

    /**
     * Passes the other peer's endpoint and PeerID through their copy constructors instead of
     * reusing the references; a null endpoint stays null, while peerID goes through the copy
     * constructor even when null.
     */
    public Peer(Peer another) {
	this.unhashedID = another.unhashedID;
	if (another.ipEndpoint != null)
	    this.ipEndpoint = new IPEndpoint(another.ipEndpoint);
	else
	    this.ipEndpoint = null;
	this.peerID = new PeerID(another.peerID);
	this.group = another.group;
	this.joinTime = another.joinTime;
    }

    public Peer(String unhashedID) {
	this.unhashedID = unhashedID;
	// getBytes() uses the platform default charset, so the same name could hash differently where
	// the defaults differ.
	byte[] unhashedIDBytes = unhashedID.getBytes();
	byte[] hash = new byte[20];
	// The 20-byte digest buffer becomes the PeerID, so the ID depends on the string alone.
	SecureHashAlgorithm.computeMessageDigest(unhashedIDBytes, unhashedIDBytes.length, hash);
	this.peerID = new PeerID(hash, 20);
	this.group = -3;
	this.joinTime = -1;
    }

    public Peer(IPEndpoint ipe) {
	if (ipe == null)
	    throw new NullPointerException("Peer.<init>(IPEndpoint): Argument 'ipe' is NULL!");
	this.ipEndpoint = ipe;
	// The hashed text is the address followed directly by the port, with no separator.
	this.unhashedID = ipe.getIpAddress() + ipe.getPort();
	byte[] ipeBytes = this.unhashedID.getBytes();
	byte[] hash = new byte[20];
	SecureHashAlgorithm.computeMessageDigest(ipeBytes, ipeBytes.length, hash);
	this.peerID = new PeerID(hash, 20);
	this.group = -3;
	this.joinTime = -1;
    }

    public Peer(PeerID peerID, IPEndpoint ipe) {
	// Keeps the given references as they are; unhashedID stays null, so the string forms omit it.
	this.peerID = peerID;
	this.ipEndpoint = ipe;
	this.unhashedID = null;
	this.group = -3;
	this.joinTime = -1;
    }

    public Peer(Hit hit, IPEndpoint ipe) {
	this.peerID = new PeerID(hit, 20);
	this.ipEndpoint = ipe;
	this.unhashedID = null;
	this.group = -3;
	this.joinTime = -1;
    }

    public String getUnhashedID() {
	return this.unhashedID;
    }

    public void setUnhashedID(String uhi) {
	unhashedID = uhi;
    }

    public IPEndpoint getIpEndpoint() {
	return this.ipEndpoint;
    }

    public void setIpEndpoint(IPEndpoint ipEndpoint) {
	this.ipEndpoint = ipEndpoint;
    }

    public PeerID getPeerID() {
	return this.peerID;
    }

    public void setPeerID(PeerID peerID) {
	this.peerID = peerID;
    }

    @Override
    public String toString() {

	String result = "";
	result += "Peer-ID: ";
	if (this.peerID != null)
	    result += this.peerID.toString();
	else
	    result += "null";
	if (this.unhashedID != null) {
	    result += ", Unhashed-ID: ";
	    result += this.unhashedID;
	}
	if (this.ipEndpoint != null) {
	    result += ", IP-endpoint: ";
	    result += this.ipEndpoint.toString();
	} else
	    result += ", (no IP)";
	return result;
    }

    public String toHexString() {
	String result = "";
	result += "Peer-ID: ";
	if (this.peerID != null)
	    result += this.peerID.toShortHexString();
	else
	    result += "null";
	if (this.unhashedID != null) {
	    result += ", Unhashed-ID: ";
	    result += this.unhashedID;
	}
	if (this.ipEndpoint != null) {
	    result += ", IP-endpoint: ";
	    result += this.ipEndpoint.toString();
	} else
	    result += ", (no IP)";
	return result;
    }

    public String toShortHexString() {
	// Unlike toHexString, there is no null check: a null peerID throws NullPointerException.
	return this.peerID.toShortHexString();
    }

    /**
     * Unlike toString(), adds nothing when there is no endpoint.
     */
    public String toString(int bytesOfPeerIDToInclude) {
	String result = "";
	result += "Peer-ID: ";
	if (peerID != null)
	    result += peerID.toString(bytesOfPeerIDToInclude);
	else
	    result += "null";
	if (unhashedID != null) {
	    result += ", Unhashed-ID: ";
	    result += unhashedID;
	}
	if (ipEndpoint != null) {
	    result += ", IP-endpoint: ";
	    result += ipEndpoint.toString();
	}
	return result;
    }

    /**
     * Gives an empty string when both endpoint and unhashed ID are null.
     */
    public String toStringWithoutPeerID() {
	String result = "";
	if (this.ipEndpoint != null)
	    result += this.ipEndpoint.toString();
	if (this.unhashedID != null) {
	    result += " (";
	    result += this.unhashedID;
	    result += ")";
	}
	return result;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections and other callers of
     * equals(Object) still compare identity. Only peerID is compared; a null peerID on this peer
     * throws NullPointerException.
     */
    public boolean equals(Peer another) {
	if (this.peerID.compareTo(another.peerID) == 0)
	    return true;
	else
	    return false;
    }

    public int compareTo(Peer another) {
	return getPeerID().compareTo(another.getPeerID());
    }

    /**
     * A tie returns a; min does the same.
     */
    public static Peer max(Peer a, Peer b) {
	int result = a.compareTo(b);
	if (result >= 0)
	    return a;
	else
	    return b;
    }

    public static Peer min(Peer a, Peer b) {
	int result = a.compareTo(b);
	if (result <= 0)
	    return a;
	else
	    return b;
    }

    public void setGroup(int value) {
	this.group = value;
    }

    public int getGroup() {
	return group;
    }

    /**
     * Turns a reported uptime into a start time on the MyTimer clock: with time 10000 and uptime
     * 3000, joinTime becomes 7000.
     */
    public void setJoinTime(int uptime) {
	joinTime = MyTimer.getTime() - uptime;
    }

    public void setJoinTimeFromTimestamp(long value) {
	joinTime = value;
    }

    public long getJoinTime() {
	return joinTime;
    }
}
