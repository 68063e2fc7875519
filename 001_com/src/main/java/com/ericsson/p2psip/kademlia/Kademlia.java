/*
 * Adapts a Kademlia routing table to the TransportLayer interface. The constructor builds a
 * BinarySearchTree seeded with one known peer. It then wraps that tree, the local peer, a P2ppCore
 * and the parameters in one KademliaContext, which a KademliaStateMachine works on.
 * getLocalHandle, sendResponse and sendRequestTo each wrap that shared context in a fresh
 * MessageContext and hand a message to the dispatcher. sendRequestTo also records the destination
 * peer in the tree afterwards.
 */
package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.ChunkAckListener;
import com.ericsson.p2psip.ChunkListener;
import com.ericsson.p2psip.DataListener;
import com.ericsson.p2psip.NotifyListener;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.ResponseHandler;
import com.ericsson.p2psip.TransportLayer;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.ice.AttachCallback;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.statemachine.Transaction;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MessageInfo;
import com.ericsson.p2psip.util.NodeInfo;
import com.ericsson.p2psip.util.OverlayMessage;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;
import java.util.Vector;

/**
 * Kademlia-based TransportLayer; most of its operations are stubs.
 */
public class Kademlia extends TransportLayer {
    private KademliaContext node;
    private KademliaStateMachine dispatcher;
    
    /**
     * The tree is created empty, so the first insert builds a level-0 root bucket. That bucket
     * gets the local peer "me" as its local peer data, and the given peer is added to its list.
     */
    public Kademlia(String id, final OverlayMessage key, Peer peer, final KademliaParameters params, boolean peerInformationRequested) {
        Peer me = new Peer(id);
        final P2ppCore core = new P2ppCore(this); 
	// The key length passed to the tree is measured in bytes, so a value of 20 gives 160-bit IDs.
	// Bucket splitting near the local ID can then reach a level of 159 at most.
	BinarySearchTree tree = new BinarySearchTree(key.getHopLimit(), params, me);
	tree.insert(peer);
	
	this.node = new KademliaContext(me, core, key, tree, params);
	
	this.dispatcher = new KademliaStateMachine();

	// The response count stays at whatever KademliaContext sets by default unless peer information
	// was requested.
	if(peerInformationRequested) {
	    this.node.setResponseCount(7);
	}
    }
    
    @Override
    public ConfigData getLocalAddress(){
	return null;
    }
    
    @Override
    public void start(){}

    @Override
    public void stop(){}
    
    /**
     * The NodeInfo result is always null. The call only matters for the message it sends through
     * the dispatcher.
     */
    @Override
    public NodeInfo getLocalHandle() {
	Log.createDefault().logMessage("Entering method Kademlia.query( ).", 5);
	Peer localPeer = this.node.getLocalContact();
		    
	PeerInfo pi = new PeerInfo(0, localPeer.getPeerId().getBitLength(), localPeer.getPeerId().getBytes(), (short) localPeer.getPeerId().getBitLength());
	P2ppMessage message = new P2ppMessage(0, true, 8);
	message.attributes.addElement(pi);
		    
	MessageContext context = new MessageContext(this.node);
		
	// findPeer descends the tree by the local ID's bits to a leaf. It then returns that bucket's
	// peer with the largest compareKeys score against the local ID. On an empty leaf, closestPeer
	// indexes -1 and throws.
	context.setPeer(this.node.getLocalState().findPeer(this.node.getLocalContact().getPeerId()));
	// State 0 marks this as a locally started query. sendRequestTo uses state 1 for incoming
	// requests.
	context.setState(0);
		    
	this.dispatcher.apply(message, context);

	Log.createDefault().logMessage("Exiting method Kademlia.query( ).", 5);
	return null;
    }

    @Override
    public NodeInfo getRemoteHandle() {
	// getRemoteHandle, getSharedHandle and createHandle all return a fresh NodeInfo(-1) and ignore
	// their arguments.
	NodeInfo info = new NodeInfo(-1);
	return info;
    }
    
    @Override
    public OverlayMessage getRelayInfo() {
	// Returns the same OverlayMessage instance that was passed to the constructor.
	return this.node.getKey();
    }
    
    @Override
    public NodeInfo getSharedHandle() {
	NodeInfo info = new NodeInfo(-1);
	return info;
    }

    @Override
    public void sendMessage(String remoteCNS, byte[] destination, int type, ChunkAckListener listener) {
    }

    @Override
    public void setRate(int streamID, double rate) {
    }

    @Override
    public void handleResponse(P2ppMessage message, boolean outbound, String key, Peer peer) {
    }
    
    @Override
    public void sendBytes(PeerID peerId, AttachCallback callback, String key) throws IOException {
    }

    @Override
    public void sendData(byte[] data, byte[] mimeType, int index, int length, String remoteCNS, ChunkListener listener) {
    }

    @Override
    public void handleAttach(P2ppMessage resp, boolean outbound, String key, Peer peer) {
    }

    @Override
    public void onError(P2ppMessage message){
    }

    @Override
    public void onTimeout(P2ppMessage message){
    }

    @Override
    public boolean isConnected(PeerID peerId, boolean outbound) {
	// Reports false for every peer and direction, because no connection table is kept here.
	return false;
    }

    @Override
    public P2ppCore getSession() {
	return node.getRemoteNode();
    }

    @Override
    public NodeInfo createHandle(String remoteKey, IPEndpoint endpoint) {
	NodeInfo info = new NodeInfo(-1);
	return info;
    }
    
    @Override
    public NodeInfo createHandleFor(String key, IPEndpoint endpoint) {
	return null;
    }
    
    @Override
    public void registerAddress(IPEndpoint endpoint, String URI) {
    }
    
    @Override
    public ChordData getStack() {
	return null;
    }

    @Override
    public Vector getPeers() {
	return null;
    }
    
    @Override
    public Peer getSelf() {
	return null;
    }

    @Override
    public void sendTo(byte[] sourceAddress, String destinationAddress, NotifyListener listener) {
    }

    @Override
    public void handleMessage(P2ppMessage message) {
    }

    @Override
    public void sendBatch(Vector destinations, String remoteCNS, DataListener listener, byte[] data) {
    }

    @Override
    public void sendRequest(byte[] data, String remoteCNS, int p2ppType, ResponseHandler handler) {
    }

    @Override
    public void sendResponse(P2ppMessage message, Transaction context, P2ppIPConnection connection) {
	// Unlike the request path, no state or description is set on this context before dispatching.
	MessageContext mc = new MessageContext(this.node);
	this.dispatcher.apply(message, mc); 
    }
    
    @Override
    public void sendRequestTo(P2ppMessage request, Transaction reqContext, Peer destNode, P2ppIPConnection connection) {
	Log.createDefault().logMessage("Entering Kademlia.receiveRequest( ).", 5);

	/* The transaction key of the request. */
	String txnID = reqContext.getKey();

	MessageContext mc = new MessageContext(this.node);

	mc.setState(1);
	// The transaction key becomes the context description, which ties the dispatched request to
	// its transaction.
	mc.setDescription(txnID);

	dispatcher.apply(request, mc);

	/* Updating the local routing table with the sending peer's data... */
	Log.createDefault().logMessage("Kademlia.receiveRequest( ): Updating the appropriate k-bucket with the sending peer's data.", 5);

	// Insertion happens after dispatch. If the peer is already in its bucket, it moves to the tail
	// of the list. If the bucket is full and can be split, the bucket splits and insertion retries
	// in a child. If the bucket is full and cannot split, evictAndAdd only logs, so the peer is
	// not stored.
	this.node.getLocalState().insert(destNode);

	Log.createDefault().logMessage("Exiting Kademlia.receiveRequest( ).", 5);
    }

    @Override
    public void generateNoise() {
	
    }

    @Override
    public void notifyFailed(int streamId, boolean b, String peerId,Peer peer, P2ppMessage m) {
	
    }

    @Override
    public void notifyReceived(int streamId, boolean b, String peerId,Peer peer, P2ppMessage m) {
	
    }

    @Override
    public MessageInfo resolveAddress(String peerId, String key, int how) {
	return null;
    }

	@Override
	public byte[] encodeMessage(P2ppMessage message) {
		return null;
	}

	@Override
	public void processIncoming(P2ppMessage message) {
	
	}

	@Override
	public void processOutgoing(P2ppMessage message) {
		
	}
}
