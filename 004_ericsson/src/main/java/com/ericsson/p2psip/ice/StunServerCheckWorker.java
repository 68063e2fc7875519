/*
 * Runs on its own thread. It opens an IceController to the peer's endpoint, asks for the mapped
 * address, and uses that address's IP string as the key into the owner's prcGroupIDs. A new key
 * creates a group with this peer as its STUN server. An existing group keeps its server unless
 * that server is null or its peer-ID is no longer in the routing table. The peer's group is then
 * set to the group ID, or to GROUP_NONE on any exception.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.io.IceController;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;

/**
 * Checks whether the target peer is a valid STUN server. If so, the peer
 * is mapped to the server group of the reflexive address it returned.
 */
public class StunServerCheckWorker extends Thread
{
	private P2pSipLogger log;
	private Peer peer;
	private ChordStateContext attach;
	private final IceUtils owner;

	public StunServerCheckWorker(IceUtils owner, Peer peer, ChordStateContext attach)
	{
		this.owner=owner;
		this.attach = attach;
		this.peer = peer;
		this.log = P2pSipLogger.getInstance("SSCheckWorker");
	}

	@Override
	public void run()
	{
		log.enter("StunServerCheckWorker.run()");

		IceController controller = null;
		try {
			controller = new IceController(peer.getIpEndpoint().getIpAddress(),
			                                             peer.getIpEndpoint().getPort(), attach.getConfigData());
			IPEndpoint reflexive = controller.getMappedAddress();

			log.debug("StunServerCheckWorker( ): Got a server reflexive address: "
			           + reflexive.toStringWithoutTransport() + ", so the peer is a valid STUN server.");

			String prefix = reflexive.getIpAddress();
			PRCGroup serverGroup = owner.prcGroupIDs.get(prefix);
			if (serverGroup == null)
			{
				serverGroup = owner.prcGroupIDs.createGroup(prefix);
				serverGroup.setStunServer(peer);
			}
			else
			{
				// Check if the address mapped to this group is available
				ChordRoutingTable fingerTable = attach.getChordData().getRoutingTable();
				Peer mappedPeer = serverGroup.getStunServer();
				if (mappedPeer == null || !fingerTable.contains(mappedPeer.getPeerID()))
				{
					// Needed --> map the received peer address
					log.debug("ConnectivityCheckWorker.run( ): The target peer will be used as a STUN server.");
					serverGroup.setStunServer(peer);
				}
			}

			log.info("ConnectivityCheckWorker.run( ): Setting the PRC group to " +
			          serverGroup.getID() + ". Number of groups: " + owner.prcGroupIDs.size());

			// Reached only when every step above succeeded; otherwise a catch below assigns
			// GROUP_NONE.
			peer.setGroup(serverGroup.getID());
		}
		catch (IOException e)
		{
			log.info("StunServerCheckWorker( ): An IOException was caught: " + e.toString());
			peer.setGroup(ServerGroup.GROUP_NONE);
		}
		catch (Exception e)
		{
			log.error("StunServerCheckWorker( ): An Exception was caught: " + e.toString());
			peer.setGroup(ServerGroup.GROUP_NONE);
		}
		finally
		{
			// The controller is closed whether or not the check succeeded.
			if (controller != null)
			{
				try
				{
					controller.close();
				}
				catch (Exception e)
				{
					// A failed close is only logged at debug level, so it does not change the
					// group already assigned.
					log.debug("StunServerCheckWorker( ): Closing the controller failed: " + e.toString());
				}
			}
		}

		log.exit("StunServerCheckWorker.run()");
	}
}
