package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * The state active is in the algorithm when it is stable. There are no timers or
 * stuff that needs to be done.
 */
public class KademliaStateActive extends KademliaState {

    /**
     * Empty because it has not use in this state.
     *
     * @param msg The message received after a request was sent.
     * @param context The context surrounding the state.
     */
    @Override
    public void processMessage(P2ppMessage msg, KademliaStateContext context) {

    }

    /**
     * Sends a list of contacts to the client who requested them. The local
     * peer is included as the first PeerInfo of the list.
     *
     * @param request Request containing the LookupPeer method.
     * @param context The context surrounding the state.
     */
    @Override
    public void receiveLookupPeer(P2ppMessage request, KademliaStateContext context) {

        P2pSipLogger.getInstance().log(
                "Entering KademliaStateActive.receiveLookupPeer( )", 5);

        // Requests are dropped without a response on each failed check below.
        if (request.pLookup == null) {
            P2pSipLogger.getInstance().log(
                    "KademliaStateActive.receiveLookupPeer( ): WARNING: The " +
                    "PLookup object of the request is null!",
                    2);

            return;
        }

        // Only lookups asking for exactly k contacts are answered.
        if (request.pLookup.getNum() != context.getKademliaData().getK()) {
            P2pSipLogger.getInstance().log(
                    "KademliaStateActive.receiveLookupPeer( ): WARNING: The " +
                    "'Num' field of the PLookup object does not equal to 'k' " +
                    "(it is " + request.pLookup.getNum() + ")",
                    2);

            return;
        }

        if (request.pLookup.getRBit() == true) {
            P2pSipLogger.getInstance().log(
                    "KademliaStateActive.receiveLookupPeer( ): WARNING: The " +
                    "R-bit field of the PLookup object is set (meaning that " +
                    "this is a range lookup, which is not supported by " +
                    "Kademlia)", 2);

            return;
        }

        // A zero hash length would give an unusable PeerID for the target, so the request is
        // ignored.
        if (context.getKademliaData().getOverlayData().getHashAlgorithmLength() == 0) {
            P2pSipLogger.getInstance().log(
                    "KademliaStateActive.receiveLookupPeer( ): WARNING: " +
                    "Algorithm length is zero!", 2);

            return;
        }


        byte[] peerIDBytes = request.pLookup.getFirstPeerID();
        PeerID peerID = new PeerID(peerIDBytes, context.getKademliaData().getOverlayData().getHashAlgorithmLength());

        // We ask for k contacts closest to target
        Vector closestPeers = context.getKademliaData().getRoutingTable().findPeersClosestTo(peerID, context.getKademliaData().getK());

        P2pSipLogger.getInstance().log(
                "KademliaStateActive.receiveLookupPeer( ): Sending a " +
                "LookupPeer response with 1 + " + closestPeers.size() +
                " PeerInfos.", 5);

        Peer localPeerData = context.getKademliaData().getLocalPeerData();

        P2ppMessage response = new P2ppMessage(
                2,
                true,
                P2ppConstants.LOOKUP_PEER,
                P2ppConstants.OK);

        response.commonHeader.transactionId(
                request.commonHeader.transactionId());

        // The local peer always comes first, so the response carries 1 + closestPeers.size()
        // PeerInfos, e.g. 1 + 20 = 21 when k is 20 and the table is full.
        PeerInfo peerInfo = new PeerInfo(0, localPeerData.getPeerID().getLength(),
                localPeerData.getPeerID().getBytes(),
                (short) localPeerData.getPeerID().getLength());

        response.peerInfos.addElement(peerInfo);

        for (int i = 0; i < closestPeers.size(); i++) {
            response.peerInfos.addElement(closestPeers.elementAt(i));
        }

        context.getKademliaData().getCore().sendResponse(
                response,
                context.getTransactionKey());

        P2pSipLogger.getInstance().log(
                "Exiting KademliaStateActive.receiveLookupPeer( )", 5);
    }
}
