package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.DHTAlgorithm;
import com.ericsson.p2psip.ILookupResultReceiver;
import com.ericsson.p2psip.IPingResultReceiver;
import com.ericsson.p2psip.IPublishResultReceiver;
import com.ericsson.p2psip.IRemoveResultReceiver;
import com.ericsson.p2psip.ITunnelResultReceiver;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.ice.IAppAttachCallbackReceiver;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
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
 * Kademlia implementation of the DHT algorithm interface. Only the Query exchange and serving
 * LookupPeer requests are wired into the state machine; most other operations return null, -1
 * events or do nothing.
 */
public class Kademlia extends DHTAlgorithm {

    private KademliaData data;
    private KademliaStateMachine stateMachine;

    /**
     * Creates a new kademlia instance. The bootstrap peer is inserted into the
     * routing table. A bootstrap peer starts directly in the Active state.
     */
    public Kademlia(String localAorString, OverlayData overlayData, Peer bootstrapPeerData, KademliaConstants kadConst, boolean isBootstrapPeer) {

        Peer p = new Peer(localAorString);
        P2ppCore core = new P2ppCore(this);

        // The routing table is keyed relative to the local peer and sized by the overlay's hash
        // length, so the overlay data must already carry that length here.
        BinarySearchTree bst = new BinarySearchTree(
                overlayData.getHashAlgorithmLength(), kadConst, p);
        // The bootstrap peer is inserted before any message flows, because query() picks its
        // destination from this table.
        bst.insert(bootstrapPeerData);

        data = new KademliaData(p, core, overlayData, bst, kadConst);

        stateMachine = new KademliaStateMachine();

        // A bootstrap peer skips the Query and join phases; all others start in CREATED and move
        // on when query() is called.
        if (isBootstrapPeer) {
            data.setState(KademliaStateId.ACTIVE);
        }
    }

    /**
     * Sends a Query request, carrying the local peer's PeerInfo, through the
     * state machine.
     */
    @Override
    public DHTEvent query() {

        P2pSipLogger.getInstance().log(
                "Entering method Kademlia.query( ).", 5);

        Peer p = data.getLocalPeerData();

        // The PeerInfo carries the local peer ID bytes, with its length given both as an int and
        // as a short.
        PeerInfo pi = new PeerInfo(0, p.getPeerID().getLength(),
                p.getPeerID().getBytes(),
                (short) p.getPeerID().getLength());
        // Request type 8 is the Query; the state machine dispatches on this same type value.
        P2ppMessage request = new P2ppMessage(0, true, P2ppConstants.QUERY);
        request.peerInfos.addElement(pi);

        KademliaStateContext context = new KademliaStateContext(data);

        // The server of this request is the peer in my routing table that is
        // closest to me.
        Peer destination = data.getRoutingTable().find(
                data.getLocalPeerData().getPeerID());
        context.setDestination(destination);
        context.setMessageDirection(KademliaStateContext.CLIENT);

        // In CREATED, a CLIENT-direction message moves the machine to SEND_QUERY, which then sends
        // this request to the destination.
        stateMachine.apply(request, context);

        P2pSipLogger.getInstance().log(
                "Exiting method Kademlia.query( ).", 5);
        // The outcome arrives later through receiveResponse, so no event is returned here.
        return null;
    }

    @Override
    public DHTEvent join() {
        return new DHTEvent(-1);
    }

    @Override
    public DHTEvent leave() {
        return new DHTEvent(-1);
    }

    @Override
    public void publish(byte[] resourceID, byte[] value, int lifeTime, int kindID, String putID, IPublishResultReceiver resultReceiver) {

    }

    @Override
    public void remove(String removeID, byte[] key, int kindID, IRemoveResultReceiver resultReceiver) {

    }

    @Override
    public LookupResult lookup(String searchStr, String lookupID, int kindID) {
        return null;
    }

    @Override
    public void lookup(byte[] resourceID, String lookupID, int kindID, ILookupResultReceiver resultReceiver) {

    }

    /**
     * This method is used to access the overlay data structure for a given DHT
     * Overlay (or node).
     */
    @Override
    public OverlayData getOverlayData() {
        return data.getOverlayData();
    }

    /**
     * This method is used to access the P2PP core instance.
     */
    @Override
    public P2ppCore getCore() {
        return data.getCore();
    }

    /**
     * The following method is invoked by the P2PP core to deliver a P2PP
     * request.
     *
     * @param request is the P2PP request that needs to be (further) processed.
     * @param transaction is the P2PP transaction of the request.
     * @param sender is the peer that sent the request; it is inserted into the
     * routing table.
     * @param conn contains the connection and protocol information for the
     * message.
     */
    @Override
    public void receiveRequest(P2ppMessage request,
            P2ppTransaction transaction,
            Peer sender,
            P2ppIPConnection conn) {

        P2pSipLogger.getInstance().log(
                "Entering Kademlia.receiveRequest( ).", 5);

        String transactionKey = transaction.getTransactionKey();

        // A fresh context per message; SERVER direction makes the state machine route Query and
        // LookupPeer requests to their receive handlers, and the transaction key is needed to
        // answer them.
        KademliaStateContext c = new KademliaStateContext(data);
        c.setMessageDirection(KademliaStateContext.SERVER);
        c.setTransactionKey(transactionKey);

        stateMachine.apply(request, c);

        P2pSipLogger.getInstance().log(
                "Kademlia.receiveRequest( ): Updating the appropriate k-bucket with the sending peer's data.",
                5);
        // The sender is inserted after the request has been handled, so its own entry cannot show
        // up in the contacts returned for this request.
        data.getRoutingTable().insert(sender);

        P2pSipLogger.getInstance().log(
                "Exiting Kademlia.receiveRequest( ).", 5);
    }

    /**
     * Invoked by the P2PP core to deliver a P2PP response, which is applied to
     * the state machine.
     *
     * @param response the received P2PP response.
     * @param transaction
     * @param conn
     */
    @Override
    public void receiveResponse(P2ppMessage response,
            P2ppTransaction transaction,
            P2ppIPConnection conn) {

        // Responses use a context with no direction set (-1), so they always go to the current
        // state's processMessage.
        KademliaStateContext c = new KademliaStateContext(data);

        stateMachine.apply(response, c);
    }

    @Override
    public void transactionTimedOut(int reqType, boolean locallyGenerated, String transKey, Peer remotePeer, P2ppMessage request) {

    }

    @Override
    public boolean removePeer(PeerID peerID, boolean isFailure) {
        return false;
    }

    @Override
    public void terminate() {

    }

    @Override
    public ChordData getData() {
        return null;
    }

    @Override
    public void lookupResponseReceived(P2ppMessage message) {

    }

    @Override
    public void publishResponseReceived(P2ppMessage response) {

    }

    @Override
    public void removeResponseReceived(P2ppMessage message) {

    }

    @Override
    public void tunnelResponseReceived(P2ppMessage message) {

    }

    @Override
    public void timeoutSinceNoAck(int reqType, boolean locallyGenerated, String transKey, Peer remotePeer, P2ppMessage request) {

    }

    @Override
    public void receiveSendError(P2ppMessage message, boolean locallyGenerated, String transKey, Peer remotePeer) {

    }

    @Override
    public void sendingOfRequestSucceeded(P2ppMessage message, boolean locallyGenerated, String transKey, Peer remotePeer) {

    }

    @Override
    public ConfigData getConfigData() {
        return null;
    }

    @Override
    public Vector getStunServers() {
        return null;
    }

    @Override
    public Peer getTurnServer() {
        return null;
    }

    @Override
    public void bootstrapPeerSpecificProcedures() {

    }

    @Override
    public DHTEvent bootstrap(String userName, IPEndpoint contactIP) {
        return null;
    }

    @Override
    public void printMeasurementData() {

    }

    @Override
    public void setupAppConnection(PeerID peerID, IAppAttachCallbackReceiver receiver, String key) throws IOException {

    }

    @Override
    public void registerUser(IPEndpoint socketAddr, String userAorStr) {

    }

    @Override
    public void storeServicePointers(int kind, double worstCaseDensity) {

    }

    @Override
    public DHTEvent join(String userName, IPEndpoint contactIP) {
        return new DHTEvent(-1);

    }

    @Override
    public void ping(byte[] targetID, String pingID, IPingResultReceiver resultReceiver) {

    }

    @Override
    public void multihopPingResponseReceived(P2ppMessage response) {

    }

    @Override
    public void tunnel(Vector destList, String tunnelID, ITunnelResultReceiver resultReceiver, byte[] tunneledData) {

    }

    @Override
    public byte[] tunneledDataReceived(P2ppMessage request) {
        return null;
    }
}
