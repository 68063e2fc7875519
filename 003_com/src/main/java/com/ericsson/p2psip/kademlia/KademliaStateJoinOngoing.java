package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * In this state the peer has sent out LookupPeer requests and processes the
 * responses through the shortlist.
 */
public class KademliaStateJoinOngoing extends KademliaState {

    /**
     * Passes a received LookupPeer response to the shortlist.
     *
     * @param response the message recived after sending LookuPeer request
     * @param context The context surrounding the state.
     */
    @Override
    public void processMessage(P2ppMessage response, KademliaStateContext context) {
        // We expect a LookupPeer response.
        if (response.commonHeader.requestType() != P2ppConstants.LOOKUP_PEER) {
            P2pSipLogger.getInstance().log(
                    "KademliaStateJoinOngoing.processMessage( ): WARNING: The type of the response (" +
                    P2ppUtils.getMessageName(response.commonHeader.requestType()) +
                    ") is not LookupPeer, so it will be ignored.",
                    2);

            return;
        }

        if (response.isResponse() == false) {
            P2pSipLogger.getInstance().log(
                    "KademliaStateJoinOngoing.processMessage( ): WARNING: " +
                    "A request was provided as input, although expecting a response.",
                    2);

            return;
        }

        // The first PeerInfo is the responder itself, so at least one further contact is required.
        if (response.peerInfos.size() <= 1) {
            P2pSipLogger.getInstance().log(
                    "KademliaStateJoinOngoing.processMessage( ): WARNING: " +
                    "the LookupPeer response does not contain enough PeerInfo objects (it contains " +
                    response.peerInfos.size() + " objects)",
                    2);

            return;
        }

        // A new Shortlist is created if none exists yet.
        if (context.getKademliaData().getShortlist() == null) {
            // The shortlist is centred on the local peer ID, since joining means finding this
            // peer's own neighbours.
            context.getKademliaData().setShortlist(new Shortlist(context.getKademliaData().getLocalPeerData().getPeerID(), context.getKademliaData()));
        }

        // Sends the recevied response to the shortlist to be dealt with.
        int ret = context.getKademliaData().getShortlist().receivedResponseFrom(response, context);

        // 0 means probing is finished, 1 means it continues, 2 means an error; any other value is
        // treated as a programming error.
        switch (ret) {
            case 0: {
                P2pSipLogger.getInstance().log(
                        "KademliaStateJoinOngoing.processMessage( ): Probing was completed.", 5);

                // In PUBLISH_ONGOING further responses go to PublishOngoing, which ignores them.
                context.getKademliaData().setState(KademliaStateId.PUBLISH_ONGOING);
                break;
            }
            case 1: {
                P2pSipLogger.getInstance().log(
                        "KademliaStateJoinOngoing.processMessage( ): Probing will continue.", 5);

                break;
            }
            case 2: {
                P2pSipLogger.getInstance().log(
                        "KademliaStateJoinOngoing.processMessage( ): " +
                        "Shortlist.receivedResponseFrom returned an ERROR.",
                        2);

                break;
            }
            default: {
                throw new RuntimeException(
                        "KademliaStateJoinOngoing.processMessage( ): unknown return " +
                        "value from method Shortlist.receivedResponseFrom!");
            }
        }
    }
}
