package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PLookup;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * Strong stabilization: the node sends a SelfLookup request to its first
 * successor and checks whether the response comes from the node itself.
 * Otherwise a loop in the ring has been detected.
 */
public class StrongStabilization
{

    /**
     * The transaction IDs of the most recently sent SelfLookup requests.
     */
    private long[] selfLookupTransactionIDs = new long[CACHE_SIZE];
    /**
     * The number of elements in the above array.
     */
    private static final int CACHE_SIZE = 5;
    /**
     * Total number of SelfLookups whose send succeeded; taken modulo CACHE_SIZE it picks the slot
     * to overwrite next.
     */
    private int lookupCount;

    public StrongStabilization()
    {
        for (int i = 0; i<CACHE_SIZE; i++)
        {
            this.selfLookupTransactionIDs[i] = 0;
        }
        this.lookupCount = 0;
    }

    /**
     * Sends a SelfLookup request to this node's current first successor.
     */
    public void doSelfLookup(StateContext context)
    {
        context.log("Entering method StrongStabilization.doSelfLookup( ).",
                     6);

        ChordData d = context.getChord();

        // Create a Selflookup request:
        P2ppMessage selflookup = new P2ppMessage(0, true, 21);
        
        // Create the PLookup header searching for this node's own ID.
        Peer this_node = d.getLocalPeer();
        PLookup plookup = new PLookup(0, 1, false, 
                                             this_node.getPeerID().getBytes(), null,
                                             context.getChord().getOverlayData().getHashAlgorithmLength());

        // Add the mandatory PeerInfo header.
        PeerInfo peerinfo = ChordUtils.createLocalPeerInfo(context);
        selflookup.peerInfos.addElement(peerinfo);

        // Set the PLookup header in the message:
        selflookup.pLookup = plookup;

        // Registered as ignored before sending, presumably so the outgoing SelfLookup is not
        // handled as an incoming message; the helper's exact effect is not shown here.
        ChordUtils.ignoreMessage(context, selflookup);

        // Send a Selflookup request to this node's current first successor:
        Peer successor = d.getFingerTable().getSuccessor();
        context.setPeer(successor);
        context.setSequence(0);

        context.log("StrongStabilization.doSelfLookup( ): A SelfLookup request will be sent.",
                     5);

        SendResult result = context.getChord().getTransport().send(
                                                                selflookup, successor, true);

        // Store the transaction ID of this request to check the
        // response against it:
        if (result.getResult() == 1)
        {
            long transaction_id = result.getTransactionID();
            this.selfLookupTransactionIDs[this.lookupCount % CACHE_SIZE] = transaction_id;
            this.lookupCount++;
        }

        context.log("Exiting method StrongStabilization.doSelfLookup( ).",
                     6);
    }

    /**
     * A zero transaction ID matches the cache before five lookups have filled it, because unused
     * slots start at 0.
     */
    private boolean isPendingTransaction(long transID)
    {
        for (int i = 0; i<CACHE_SIZE; i++)
        {
            if (this.selfLookupTransactionIDs[i] == transID)
            {
                return true;
            }
        }
        return false;
    }

    public void processSelfLookupResponse(P2ppMessage resp, 
                                                 StateContext context)
    {
        context.log("Entering method StrongStabilization.processSelfLookupResponse( ).",
                     6);

        // Check that this response is valid:
        if (!isPendingTransaction(resp.header.transactionId()))
        {
            context.log("StrongStabilization.processSelfLookupResponse( ): The transaction ID of the SelfLookup response is not present in the cache.",
                         6);

            return;
        }

        short resp_code = resp.header.responseCode();

        // Any response other than 200 triggers recovery: a fresh Stabilize, plus an Update&Notify
        // to the secondary first successor.
        if (resp_code != 200)
        {
            // The selflookup failed, so attempt to recover.
            context.log("StrongStabilization.processSelfLookupResponse( ): The self-lookup was answered with an error response: "
                    + resp_code
                    + " "
                    + P2ppUtils.getRespReasonPhrase(resp_code),
                    5);

            this.recoverFromFailedLookup(context);

            context.log("Exiting method StrongStabilization.processSelfLookupResponse( ).",
                    6);
            return;
        }

        // The following statements are only executed if the response
        // was successful:

        ChordRoutingTable table = context.getChord().getFingerTable();

        // Test that the response was sent from this peer:
        if (ChordUtils.getSender(resp, context)
                    .compareTo(context.getChord().getLocalPeer()) != 0)
        {
            // The response has been through a loop:
            table.setEnabled(false);
            context.log("StrongStabilization.processSelfLookupResponse( ): WARNING: A loop was detected. Setting on_cycle to false.",
                    2);

            context.getStateMachine().onLoopDetected(20);

            context.getChord().showMessage("The self-lookup operation failed.");
        }
        else
        {
            table.setEnabled(true);
            context.log("StrongStabilization.processSelfLookupResponse( ): No loop was detected; on_cycle = true.",
                    5);

            context.getChord().showInfo("The self-lookup operation was successful.", this.toString());
        }

        // Skip the actual strong stabilization procedure.

        context.log("Exiting method StrongStabilization.processSelfLookupResponse( ): Skipping the actual strong stabilization procedure.",
                     6);
    }

    public void recoverFromFailedLookup(StateContext context)
    {
        // Send a Stabilize request
        StabilizeSender.sendStabilize(context);

        // Send Update&Notify to the secondary first successor
        updateAndNotifySecondaryFirstSuccessor(context);
    }

    public void selfLookupSendError(P2ppMessage selflookup_error,
                                           StateContext context)
    {
        context.log("Entering method StrongStabilization.selfLookupSendError( ).",
                     6);

        context.log("Exiting method StrongStabilization.selfLookupSendError( ).",
                     6);
    }

    public void selfLookupTimeout(StateContext context)
    {
        context.log("Entering method StrongStabilization.selfLookupTimeout( ).",
                     6);

        context.log("Exiting method StrongStabilization.selfLookupTimeout( ).",
                     6);
    }

    /**
     * Sends message type 22, carrying only this node's PeerInfo, to the secondary successor. Does
     * nothing if there is none.
     */
    public void updateAndNotifySecondaryFirstSuccessor(StateContext context)
    {
        context.log("Entering method StrongStabilization.updateAndNotifySecondaryFirstSuccessor( ).",
                     6);

        Peer secondary_first_successor = context.getChord()
            .getFingerTable().getSecondarySuccessor();

        if (secondary_first_successor == null)
        {
            // There is no second successor to send a notification to, so
            // there is nothing to be done.
            context.log("StrongStabilization.updateAndNotifySecondaryFirstSuccessor( ): Secondary first successor is null, so skipping update&notify procedure.",
                         5);

            return;
        }

        // Create an Update request:
        P2ppMessage notify = new P2ppMessage(0, true, 22);

        // Add the mandatory PeerInfo header.
        PeerInfo peerinfo = ChordUtils.createLocalPeerInfo(context);
        notify.peerInfos.addElement(peerinfo);

        // Send it to the second successor
        context.setPeer(secondary_first_successor);
        context.setSequence(0);

        context.getChord().getTransport().send(notify,
                                                                  secondary_first_successor, true);


        context.log("Exiting method StrongStabilization.updateAndNotifySecondaryFirstSuccessor( ).",
                     6);

    }

    @Override
    public String toString()
    {
        return "Stabilize";
    }

}
