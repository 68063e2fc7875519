/*
 * Handles the Query response a peer waits for after sending its Query, then starts the join
 * lookup. Responses of another type, requests, and responses without P2pOptions are logged and
 * dropped, and the state stays QUERY_SENT. A valid response overwrites the local OverlayData. One
 * LookupPeer request for the local peer's own ID then goes to each of the alpha closest peers in
 * the routing table. The state then moves to JOIN_ONGOING, where KademliaStateJoinOngoing passes
 * the LookupPeer responses to the shortlist.
 */
package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PLookup;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

public class KademliaStateQuerySent extends KademliaState {

    /**
     * Kademlia.receiveResponse leaves the message direction unset, so KademliaStateMachine.apply
     * passes responses straight to this method.
     */
    @Override
    public void processMessage(P2ppMessage response, KademliaStateContext context) {
        // We expect a Query response.
        if (response.commonHeader.requestType() != P2ppConstants.QUERY) {
            P2pSipLogger.getInstance().log(
                    "KademliaStateQuerySent.processMessage( ): WARNING: " +
                    "The type of the response is not QUERY",
                    2);

            return;
        }

        if (response.isResponse() == false) {
            P2pSipLogger.getInstance().log(
                    "KademliaStateQuerySent.processMessage( ): WARNING: A " +
                    "request was provided as input, although expecting a response.",
                    2);

            return;
        }

        if (response.p2pOptions == null) {
            P2pSipLogger.getInstance().log(
                    "KademliaStateQuerySent.processMessage( ): WARNING: The " +
                    "Query response does not contain a P2pOptions object.",
                    2);

            return;
        }

        // The overlay settings are copied first because the PLookup built below reads the hash
        // algorithm length from this same OverlayData.
        OverlayData overlayData = context.getKademliaData().getOverlayData();
        overlayData.setOverlayID(response.p2pOptions.getOverlayID());
        overlayData.setOverlayIDLength(response.p2pOptions.getOverlayIDLen());
        overlayData.setHashAlgorithm(response.p2pOptions.getHashAlgorithm());
        overlayData.setHashAlgorithmLength(response.p2pOptions.getHashAlgLength());
        overlayData.setP2pAlgorithm((byte) response.p2pOptions.getP2pAlgorithm());

        Peer localPeer = context.getKademliaData().getLocalPeerData();

        // Initial request must be the alpha closest peers in my own routingtable.
        Vector alphaClosest = context.getKademliaData().getRoutingTable().findPeersClosestTo(
                localPeer.getPeerID(), context.getKademliaData().getAlpha());

        // LookupPeer request sent to each of the alpha closest peers.
        P2ppMessage lookupPeer = new P2ppMessage(
                0,
                true, P2ppConstants.LOOKUP_PEER);

        // The request asks for k peers with the R-bit clear, which are the values
        // KademliaStateActive.receiveLookupPeer requires before it answers.
        PeerInfo pi = new PeerInfo(0, localPeer.getPeerID().getLength(),
                localPeer.getPeerID().getBytes(),
                (short) localPeer.getPeerID().getLength());

        lookupPeer.peerInfos.addElement(pi);

        PLookup pLookup = new PLookup(0,
                context.getKademliaData().getK(),
                false,
                localPeer.getPeerID().getBytes(),
                null,
                context.getKademliaData().getOverlayData().getHashAlgorithmLength());
        lookupPeer.pLookup = pLookup;

        P2pSipLogger.getInstance().log(
                "KademliaStateQuerySent.processMessage( ): Sending " +
                alphaClosest.size() + " LookupPeer requests.",
                5);

        // The same message object goes to every selected peer. With alpha 3 and two peers in the
        // routing table, two requests are sent. With none, nothing is sent, but the state still
        // changes.
        for (int i = 0; i < alphaClosest.size(); i++) {
            Peer peer = (Peer) alphaClosest.elementAt(i);
            // On a first join the shortlist is still null here; KademliaStateJoinOngoing creates
            // it when the first LookupPeer response arrives.
            if (context.getKademliaData().getShortlist() != null) {
                context.getKademliaData().getShortlist().addNewContact(peer);
            }
            context.getKademliaData().getCore().sendRequest(lookupPeer, peer);
        }

        // From here on, incoming LookupPeer responses reach KademliaStateJoinOngoing instead of
        // this state.
        context.getKademliaData().setState(KademliaStateId.JOIN_ONGOING);
    }
}
