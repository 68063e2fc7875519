/*
 * Runs the operations that waited for a lookup once the remote peer is reachable. It pops every
 * pending task under the key and stores the remote address on the buddy. Then it dispatches each
 * task by type: 0 sends its instant message, 1 creates a subscription at most once per call, and
 * any other type starts a call.
 */
package com.ericsson.p2psip.connection;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.ui.Buddy;
import com.ericsson.p2psip.ui.PendingLookupTask;
import com.ericsson.p2psip.ui.SipUserAgent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

public abstract class LookupUtils {

    /**
     * destination goes to every send, subscribe and call, while peerAddress is only stored on the
     * buddy; peerId is used only for calls.
     */
    public static void handleSuccessfulLookup(String key,
            IPEndpoint destination,
            IPEndpoint peerAddress,
            PeerID peerId,
            PendingLookupTable pendingLookupTable, SipUserAgent sipHandler) {
        P2pSipLogger logger = P2pSipLogger.getInstance("ConnUtils");
        // Find all matching entries in the pendingLookups list
        Vector operations = pendingLookupTable.popAll(key);

        // Entries are popped before anything runs, so a second call for the same key finds none
        // and throws; at log level 5 the table is dumped first.
        if(operations.isEmpty()) {
            if(logger.checkLevel() >= 5) {
                logger.info("LookupUtils.handleSuccessfulLookup( ): Contents" +
                        " of pendingLookupTable: " +
                        pendingLookupTable.toString());
            }
            throw new NullPointerException("LookupUtils.receiveCallback( ): "
                    + "No Buddy with key '" + key + "' was present in the "
                    + "pending lookups table! Size of the table: " +
                    pendingLookupTable.size());
        }


        logger.debug("LookupUtils.handleSuccessfulLookup( ): Lookup for key '" +
                key + "' was successful, " + operations.size() +
                " pending operations. Result of the lookup: '" +
                peerAddress.toString() + "'");

        // All operations are expected to refer to the same Buddy object
        boolean createSub = false;
        PendingLookupTask po;
        // popAll matches by URI, so tasks may hold different Buddy objects with one URI; only the
        // first task's buddy is used for everything.
        Buddy buddy = ((PendingLookupTask) operations.elementAt(0)).getTarget();

        // Store the IP destination to the buddy object

        buddy.setIPEndpoint(peerAddress);
        for(int i = 0; i < operations.size(); ++i) {
            po = (PendingLookupTask) operations.elementAt(i);
            String message = po.getMessage();
            if(po.getType() == 0) {
                logger.debug("LookupUtils.handleSuccessfulLookup( ): Sending " +
                        "an instant message.");
                // A null message throws out of the loop, and the tasks after it, already popped,
                // never run.
                if (message == null)
                    throw new NullPointerException("LookupUtils.handleSuccessful" +
                            "Lookup( ): message == NULL!");

                sipHandler.sendInstantMessage(message, buddy, destination);
            } else if(po.getType() == 1) {
                // Example: three type-1 tasks produce one createSubscription call.
                if (!createSub) {
                    logger.debug("LookupUtils.handleSuccessfulLookup( ): " +
                            "Creating a subscription.");
                    sipHandler.createSubscription(buddy, destination);

                    // Only send one subscription request in case there is
                    // multiple pending subscriptions
                    createSub = true;
                }
            } else {
                logger.debug("LookupUtils.handleSuccessfulLookup( ): " +
                        "Initiating a call.");
                // Only call setup failures are caught, so later tasks still run; exceptions from
                // sendInstantMessage or createSubscription propagate.
                try {
                    sipHandler.initiateCall(buddy, destination, peerId);
                } catch (Exception e) {
                    logger.error("LookupUtils.handleSuccessfulLookup( ): An " +
                            "Exception was caught while calling " +
                            "sipUA.initiateCall( ): " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
}
