package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2pOptions;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.Peer;

/**
 * All the states in Kademlia are extending this base class.
 */
public abstract class KademliaState {

    /**
     * Processes a message with a certain context.
     *
     * @param msg the message to process.
     * @param context The context surrounding the state.
     */
    public abstract void processMessage(P2ppMessage msg, KademliaStateContext context);

    /**
     * Sends a Query response containing the local peer's PeerInfo and the
     * overlay's P2P options.
     *
     * @param request Query request.
     * @param context The context surrounding the state.
     */
    public void receiveQuery(P2ppMessage request, KademliaStateContext context) {
        Peer localPeerData = context.getKademliaData().getLocalPeerData();
        OverlayData overlayData = context.getKademliaData().getOverlayData();
        P2pSipLogger.getInstance().log(
                "KademliaState.receiveQuery( ): Generating a response to " +
                "a Query request.", 6);

        // Generate the response
        P2ppMessage response = new P2ppMessage(
                2,
                true,
                P2ppConstants.QUERY,
                P2ppConstants.OK);
        // The response reuses the request's transaction ID so the remote side can match it.
        response.commonHeader.transactionId(
                request.commonHeader.transactionId());

        PeerInfo peerInfo = new PeerInfo(0, localPeerData.getPeerID().getLength(),
                localPeerData.getPeerID().getBytes(),
                (short) localPeerData.getPeerID().getLength());

        response.peerInfos.addElement(peerInfo);
        // The options announce this node's overlay ID and hash settings; a joining peer copies
        // them into its own overlay data.
        P2pOptions po = new P2pOptions(0,
                false,
                overlayData.getHashAlgorithm(),
                overlayData.getHashAlgorithmLength(),
                2,
                overlayData.getOverlayIDLength(),
                overlayData.getOverlayID());
        response.p2pOptions = po;

        // The transaction key comes from the context, so this only works for contexts built on the
        // server side.
        context.getKademliaData().getCore().sendResponse(
                response,
                context.getTransactionKey());
    }

    /**
     * Handles the receive lookupPeer event. This method is for unhandled method
     * calls in this state.
     *
     * @param request The request associated with the LookupPeer request.
     * @param context The context surrounding the state.
     */
    public void receiveLookupPeer(P2ppMessage request,
            KademliaStateContext context) {
        P2pSipLogger.getInstance().log(
                "KademliaState.receiveLookupPeer( ): The LookupPeer " +
                "request is not supported in state " +
                KademliaStateId.stateName(context.getKademliaData().getState()),
                5);
    }
}
