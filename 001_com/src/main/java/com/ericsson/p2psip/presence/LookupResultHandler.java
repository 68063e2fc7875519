/*
 * Acts on the pending operations for a lookup key once a remote endpoint is known. It pops every
 * entry for the key from the PendingLookupTable, sets the remote endpoint as the contact of the
 * first entry's buddy, and then, per entry, sends a message, a subscription or an invite through
 * the SipUserAgent from the given local endpoint.
 */
package com.ericsson.p2psip.presence;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;
import java.util.Vector;

//
// class LookupResultHandler
//

public abstract class LookupResultHandler{

	public static void handleSuccessfulLookup(String key,
			IPEndpoint localIp, IPEndpoint remoteIp, PeerID remotePeer,
			PendingLookupTable pendingLookupTable, SipUserAgent sipUA) {
		Log log = Log.create("ConnUtils");

		// All of the pending buddy states with this tag will be popped from
		// the pendingLookupTable.
		Vector buddyPresenceVec = pendingLookupTable.popAll(key);
		// An empty result is raised as NullPointerException, with the table contents logged first
		// at log level 5 and above.
		if (buddyPresenceVec.isEmpty())
		{
			if (log.getLevel() >= 5)
			{
				log.debug("LookupUtils.handleSuccessfulLookup( ): Contents of pendingLookupTable: "
						+ pendingLookupTable.toString());
			}

			throw new NullPointerException("LookupUtils.receiveCallback( ): No Buddy with key '"
					+ key + "' was present in the "
					+ "pending lookups table! Size of the table: "
					+ pendingLookupTable.size());
		}

		log.info("LookupUtils.handleSuccessfulLookup( ): Lookup for key '"
				+ key + "' was successful, " + buddyPresenceVec.size()
				+ " pending operations. " + "Result of the lookup: '"
				+ remoteIp.toString() + "'");

		boolean subscriptionCreated = false;
		// All popped entries matched the same URI key, so the first entry's buddy is used as the
		// destination for every one of them.
		PresenceEntry firstPresence = (PresenceEntry) buddyPresenceVec.elementAt(0);
		Buddy destinationBuddy = firstPresence.getState();
		destinationBuddy.setContact(remoteIp);

		for (int index = 0; index < buddyPresenceVec.size(); ++index) {
			PresenceEntry currentPresence = (PresenceEntry) buddyPresenceVec.elementAt(index);
			String message = currentPresence.getEntity();

			// The expires field selects the action: 0 sends the entry's text as a message, 1
			// subscribes, any other value starts a call.
			if (currentPresence.getExpires() == 0) {
				log.info("LookupUtils.handleSuccessfulLookup( ): Sending an instant message.");

				// A null text throws here and leaves the later popped entries unprocessed, since
				// they are no longer in the table.
				if (message == null) {
					throw new NullPointerException(
							"LookupUtils.handleSuccessfulLookup( ): message == NULL!");
				}

				sipUA.sendMessage(message, destinationBuddy, localIp);
			} else if (currentPresence.getExpires() == 1) {
				// At most one subscription is sent per call, e.g. three subscription entries
				// produce a single SUBSCRIBE.
				if (subscriptionCreated == false) {
					log.info("LookupUtils.handleSuccessfulLookup( ): Creating a subscription.");
					sipUA.sendSubscribe(destinationBuddy, localIp);
					subscriptionCreated = true;
				}
			} else {
				log.info("LookupUtils.handleSuccessfulLookup( ): Initiating a call.");

				// Invite failures are logged and the loop goes on with the next entry.
				try {
					sipUA.sendInvite(destinationBuddy, localIp, remotePeer);
				} catch (Exception e) {
					log.error("LookupUtils.handleSuccessfulLookup( ): "
							+ "An Exception was caught while calling sipUA.initiateCall( ): "
							+ e.toString());
					e.printStackTrace();
				}
			}
		}
	}

}
