package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.Peer;

/**
 * This class contains all data belonging to the <code>Kademlia</code> class
 * which need to be passed on to the Kademlia lookups conducted by a Peer. 
 * They consist of the local Peer, the P2ppCore, the overlay data, the Kademlia
 * routing tree (a binary tree comprised of Kademlia buckets), the Kademlia
 * parameters, the current Shortlist and the current state.
 * <p>Objects of this class are handled by the Kademlia State Machine.</p>
 */
public class LookupConfig {
	// The local Peer.
	private Peer localPeer;
	// The P2ppCore of the local peer.
	private P2ppCore p2ppCore;
	// The OverlayData object needed by the P2ppCore handlers.
	private OverlayData overlayData;
	// The Kademlia routing tree, whose leaves are the k-buckets.
	private BinarySearchTree routingTree;
	// The parameters of the overlay network			
	private KademliaParameters parameters;
	// The set of nodes contained in a Shortlist.
	private Shortlist shortlist;
	// The local Peer's current state		
	private int state;
	
	public LookupConfig(Peer p, P2ppCore core, OverlayData oD, BinarySearchTree tree,
			KademliaParameters parameters){
		this.localPeer = p;
		this.p2ppCore = core;
		this.overlayData = oD;
		this.routingTree = tree;
		this.parameters = parameters;
		// The initial state is 0, which the state machine treats as created: it accepts only
		// outgoing messages.
		this.state = 0;
		// The Shortlist is made on demand by the JoinOngoing state when the first LookupPeer
		// response arrives.
		this.shortlist = null;
	}
	public Peer getLocalPeer() {
		return localPeer;
	}
	public void setLocalPeer(Peer localPeer) {
		this.localPeer = localPeer;
	}
	public P2ppCore getP2ppCore() {
		return p2ppCore;
	}
	public void setP2ppCore(P2ppCore p2ppCore) {
		this.p2ppCore = p2ppCore;
	}
	public OverlayData getOverlayData() {
		return overlayData;
	}
	public void setOverlayData(OverlayData overlayData) {
		this.overlayData = overlayData;
	}
	public BinarySearchTree getRoutingTree() {
		return routingTree;
	}
	public void setRoutingTree(BinarySearchTree routingTree) {
		this.routingTree = routingTree;
	}
	public int getK() {
		// K, Alpha and BucketSize are read and written through the shared parameters object, so a
		// change here affects every holder of that object.
		return parameters.getK();
	}
	public void setK(int k) {
		parameters.setK(k);
	}
	public int getAlpha() {
		return parameters.getAlpha();
	}
	public void setAlpha(int alpha) {
		parameters.setAlpha(alpha);
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getBucketSize() {
		return parameters.getK();
	}
	public Shortlist getShortlist() {
		return shortlist;
	}
	public void setShortlist(Shortlist shortlist) {
		this.shortlist = shortlist;
	}
}
