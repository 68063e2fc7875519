package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.LookupResultListener;
import com.ericsson.p2psip.OverlayService;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.PublishPeersResultListener;
import com.ericsson.p2psip.PublishResultListener;
import com.ericsson.p2psip.RemoveResultListener;
import com.ericsson.p2psip.StoreResultListener;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.ice.PeerAddress;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.statemachine.P2ppTransaction;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;
import java.util.Vector;

/**
 * The Kademlia class implements the Kademlia overlay service. Incoming messages
 * are handled by a Kademlia state machine; most of the other overlay service
 * operations are not implemented.
 */
public class Kademlia extends OverlayService {
	private LookupConfig lookupConfig;
	private KademliaStateMachine stateMachine;
	
	/**
	 * Constructor for the Kademlia class.
	 * @param localPeerId The Peer-ID of the local Peer.
	 * @param overlayData The parameters of the Kademlia overlay network, this Peer will 
	 * be subscribe to.
	 * @param bootstrapPeer A Peer inserted into the routing table at creation.
	 * @param parameters An object containing the parameters <i>K</i>, <i>BucketSize</i>
	 * and <i>Alpha</i> of a Kademlia overlay.
	 * @param active Whether the state is set to 7 right away.
	 */
	public Kademlia(String localPeerId, OverlayData overlayData, Peer bootstrapPeer,
			KademliaParameters parameters, boolean active){
		// The local Peer is built only from the ID string given here; the same object is shared by
		// the routing tree and the lookup config.
		Peer localPeerData = new Peer(localPeerId);
		P2ppCore core = new P2ppCore(this);
		BinarySearchTree routingTree = new BinarySearchTree(overlayData.getHashAlgorithmLength(), 
				parameters, localPeerData);
		// Make sure that the routing table includes at least 1 contact.
		routingTree.insert(bootstrapPeer);
		lookupConfig = new LookupConfig(localPeerData, core, overlayData, routingTree, parameters);
		stateMachine = new KademliaStateMachine();
		if(active){
			// An active peer skips the initial states.
			lookupConfig.setState(7);
		}
	}
	
	/**
	 * This method builds a Query request carrying the local Peer's info and
	 * passes it to the state machine, addressed to the Peer found in the routing
	 * tree for the local Peer-ID.
	 * @return Always null.
	 */
	@Override
	public DHTEvent pollEvent() {
		Logger.getInstance().log("Entering method Kademlia.query( ).", 5);
		// Construct a Query request message.
        Peer local = lookupConfig.getLocalPeer();
        // The PeerInfo carries the local ID bytes and its length, the same length also cast to
        // short.
        PeerInfo pi = new PeerInfo(0, local.getPeerID().getLength(),
        		local.getPeerID().getBytes(), (short)local.getPeerID().getLength());
		//Construct a P2pp message to the Peer.
		P2ppMessage m = new P2ppMessage(0, true, 8);
		m.peerInfos.addElement(pi);
        KademliaContext context = new KademliaContext(lookupConfig);
		// Looking up the local ID in the routing tree chooses the remote Peer to which the Query
		// is sent.
		context.setRemotePeer(lookupConfig.getRoutingTree().find(
				lookupConfig.getLocalPeer().getPeerID()));
		context.setDirection(KademliaContext.DIRECTION_SEND);
        // In state 0 this SEND call moves the state machine to state 2 before dispatching.
        stateMachine.apply(m, context);
		Logger.getInstance().log("Exiting method Kademlia.query( ).", 5);
		return null;
	}

	/**
	 * No events are buffered in Kademlia.
	 */
	@Override
	public DHTEvent peekEvent() {
		// Event type -1 shows that no event is available; callers should not treat the result as
		// null.
		return new DHTEvent(-1);
	}
	
	/**
	 * No events are buffered in Kademlia.
	 */
	@Override
	public DHTEvent getLastEvent() {
		return new DHTEvent(-1);
	}

	/**
	 * Not implemented; does nothing.
	 */
	@Override
	public void publish(byte[] key, byte[] value, int lifeTime, int kindID, String putID, PublishResultListener listener) {
	}

	/**
	 * Not implemented; does nothing.
	 */
	@Override
	public void remove(String removeID, byte[] resourceId, int kindID, RemoveResultListener listener) {
		
	}

    /**
     * Not implemented; always returns null.
     */
	@Override
	public LookupResult lookup(String searchStr, String lookupID, int kindID) {
		return null;
	}
	
	/**
	 * Not implemented; does nothing.
	 */
	@Override
	public void lookup(byte[] resourceId, String lookupID, int kindID, LookupResultListener listener) {
		
	}
		
	/* (non-Javadoc)
	 * @see com.ericsson.p2psip.OverlayService#getOverlayData()
	 */
	@Override
	public OverlayData getOverlayData() {
		return lookupConfig.getOverlayData();
	}
	
	/* (non-Javadoc)
	 * @see com.ericsson.p2psip.OverlayService#getServerContext()
	 */
	@Override
	public P2ppCore getServerContext() {
		return lookupConfig.getP2ppCore();
	}
	
	@Override
	public void receiveRequest(P2ppMessage message, P2ppTransaction transaction,
			Peer peer, P2ppIPConnection connection) {
		Logger.getInstance().log("Entering Kademlia.receiveRequest( ).", 5);
        String id = transaction.getKey();
        KademliaContext context = new KademliaContext(lookupConfig);
		context.setDirection(KademliaContext.DIRECTION_RECEIVE);
		context.setKey(id);
		// Handle the message according to the current state.
        stateMachine.apply(message, context);		
		Logger.getInstance().log("Kademlia.receiveRequest( ): " +
				"Updating the appropriate k-bucket with the sending peer's data.", 5);		
		lookupConfig.getRoutingTree().insert(peer);
		Logger.getInstance().log("Exiting Kademlia.receiveRequest( ).", 5);
	}
	
	@Override
	public void receiveResponse(P2ppMessage response, P2ppTransaction transaction,
			P2ppIPConnection connection) {
        KademliaContext context = new KademliaContext(lookupConfig);
		// The direction is left at -1, so the state machine never sends a response to the
		// receiveQuery or receiveLookupPeer handlers; it goes to processMessage.
		stateMachine.apply(response, context);
	}

	@Override
	public boolean connectionClosed(PeerID peerID, boolean isFailure) {

		return false;
	}

	@Override
	public void forwardMessage(int reqType, boolean locallyGenerated, 
			String transKey, Peer remotePeer, P2ppMessage request) {
	}

	@Override
	public void passToStack(P2ppMessage p2ppMessage) {
		
	}

	@Override
	public void forwardRequest(P2ppMessage message, boolean locallyGenerated,
			String transKey, Peer remotePeer) {
	}

	@Override
	public void forwardResponse(P2ppMessage message, boolean locallyGenerated,
			String transKey, Peer remotePeer) {
	}

	@Override
	public void shutdown() {
	}

	@Override
	public ChordData getLogger() {
		return null;
	}

	@Override
	public void forwardByTransaction(int reqType, boolean locallyGenerated,
				String transKey, Peer remotePeer, P2ppMessage request) {
	}

	@Override
	public ConfigData getConfigData() {
		return null;
	}

	@Override
	public Vector getVectorOfPeers() {
		return null;
	}

	@Override
	public Peer getLocalPeer() {
		return null;
	}

	@Override
	public void start() {
	}

	@Override
	public DHTEvent createJoinEvent(String userName, IPEndpoint contactIP) {
		return null;
	}

	@Override
	public void stop() {
	}

	@Override
	public void connectToPeer(PeerID peerId, PeerAddress receiver,
			String key) throws IOException {
	}

	@Override
	public void sendToEndpoint(IPEndpoint sipIP, String userName) {
	}

	@Override
	public void reportMetric(int kind, double worstCaseDensity) {
		
	}

	@Override
	public DHTEvent createEvent(String userName, IPEndpoint contactIP) {
		return new DHTEvent(-1);
	}

	@Override
	public void receiveAck(P2ppMessage message) {
		
	}

	@Override
	public void store(byte[] key, String id, StoreResultListener l) {
	}

	@Override
	public void sendAck(P2ppMessage message) {
		
	}

	@Override
	public void publishToPeers(Vector destList, String tunnelID,
			PublishPeersResultListener listener, byte[] tunneledData) {
	}

	@Override
	public byte[] encodeMessage(P2ppMessage message) {
		return null;
	}

	@Override
	public void handleRequest(P2ppMessage message) {
	}

	@Override
	public void handleResponse(P2ppMessage message) {
	}
}
