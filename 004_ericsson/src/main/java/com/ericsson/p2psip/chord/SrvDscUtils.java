package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.redir.PeerRedirect;
import com.ericsson.p2psip.redir.RedirGetResult;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.redir.RegistrationInfo;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * Collects ReDiR TURN-server discovery results and, once discovery completes, saves the best
 * server as the peer to join through. It keeps state across calls, so one instance serves one
 * discovery round at a time.
 */
public class SrvDscUtils
{
    private int results_received = 0;
    private Vector reachable_turn_servers;

    public SrvDscUtils()
    {
        reachable_turn_servers = new Vector();
    }

    /* The result must be non-null.
     * Only the first result received completes the discovery: returns true
     * (and stores the TURN server's contact information) if a TURN server
     * was then found. Otherwise returns false.
     */
    public boolean receiveRedirResult(StateContext context,
                                      RedirResult result)
    {
        Logger log = context.getLogger();
        log.enter("SrvDscUtils.receiveRedirResult( )");

        if (result == null)
        {
            throw new IllegalArgumentException("SrvDscUtils.receiveRedirResult( ): The result is NULL!");
        }

        // A result of any other type is ignored and does not count toward results_received.
        if (!(result instanceof RedirGetResult))
        {
            log.debug("SrvDscUtils.receiveRedirResult( ): The result is not an instance of RedirGetResult.");
            return false;
        }

        RegistrationInfo turn_serv = null;
        boolean first_result = false;

        PeerRedirect redir = ((RedirGetResult)result).getRedirect();
        if (redir != null)
        {
            // The redirect carried by a get result must be a RegistrationInfo; any other type
            // aborts with an exception.
            if (!(redir instanceof RegistrationInfo))
                throw new RuntimeException("SrvDscUtils.receiveRedirResult( ): Expecting a RedirTurnServer object. Got something else.");

            turn_serv = (RegistrationInfo)redir;
        }

        results_received++;
        // Only the first result runs the completion check below. Later results only add to the
        // list and return false.
        if (results_received == 1)
        {
            // This is the FIRST discovery result.
            first_result = true;

            if (turn_serv != null)
                reachable_turn_servers.addElement(turn_serv);
        }

        if (!first_result)
        {
            if (result.isSuccessful())
            {
                // The current discovery operation was successful:
                reachable_turn_servers.addElement(turn_serv);
            }
            else
            {
                // The current discovery operation was NOT successful
                // and could not find a TURN server:
                if (log.getLevel() >= 5)
                    log.debug("SrvDscUtils.receiveRedirResult( ): A ReDiR discovery operation failed: "
                                            + result.toString());
            }
            return false; // This is not the first result.
        }

        // Test whether a TURN server has been found:
        boolean all_results_received = false;

        // On completion the counter and list are reset, so the next discovery round starts from
        // empty state.
        try
        {
            all_results_received = allDiscoveryOpsFinished(context);
        }
        finally
        {
            // Reset results_received so that future invocations are not confused:
            results_received = 0;

            // Remove the discovered turn server list (to avoid duplicates).
            reachable_turn_servers.clear();
        }
        return all_results_received;
    }

    /** Returns the reachable TURN server for which getCapacity( ) - getLoad( )
     is largest (the first one if none is positive).
     */
    private RegistrationInfo selectBestTurnServer()
    {
        int best_turn_servers_index = 0;
        int best_diff = 0;

        for (int i = 0; i < reachable_turn_servers.size(); i++)
        {
            PeerRedirect ti = (PeerRedirect)reachable_turn_servers
                .elementAt(i);
            int diff_i = ti.getCapacity() - ti.getLoad();
            if (diff_i > best_diff)
            {
                best_diff = diff_i;
                best_turn_servers_index = i;
            }
        }
        RegistrationInfo turn_serv = (RegistrationInfo)reachable_turn_servers
            .elementAt(best_turn_servers_index);
        return turn_serv;
    }

    /** Called when the TURN server discovery has finished.
     Return true if at least one reachable TURN server was located.
     */
    private boolean allDiscoveryOpsFinished(StateContext context)
    {
        Logger log = context.getLogger();
        log.enter("SrvDscUtils.allDiscoveryOpsFinished( )");

        ChordData d = context.getChord();
        RegistrationInfo turn_serv;

        // Here we check whether any discovered turn servers exist.
        // If not, the join must be aborted.
        if (reachable_turn_servers.isEmpty())
        {
            // With no server found, the node moves to state 1, fires DHT event 30 and reports a
            // failed join.
            log.error("SrvDscUtils( ): Join failed since all TURN server discovery operations failed.");

            d.setState(1);
            d.fireDhtEvent(new DHTEvent(30));
            context.getStateMachine().onJoinFailed(5);
            return false;
        }

        // One or more reachable TURN servers were found by the
        // discovery operations, so we must pick the best one:
        turn_serv = selectBestTurnServer();

        // Create the destination peer:
        byte[] node_id = turn_serv.getNodeId();

        // A server with no node ID or no address cannot be turned into a Peer, so these cases
        // throw instead of saving a partial contact.
        if (node_id == null)
        {
            throw new IllegalArgumentException("SrvDscUtils.receiveRedirResult( ): Node-ID is null!");
        }

        PeerID node_id_value = new PeerID(node_id);

        if (turn_serv.getAddress() == null)
        {
            throw new IllegalArgumentException("SrvDscUtils.receiveRedirResult( ): IP address is null!");
        }

        IPEndpoint ip_port = new IPEndpoint(
                                           turn_serv.getAddress(), turn_serv.getPort());

        Peer turn_peer = new Peer(node_id_value, ip_port);

        // Store the TURN server contact details ...
        context.getChord().getState();
        d.setSavedPeer(turn_peer);

        // And log this ... :

        if (log.getLevel() >= 5)
            log.debug("SrvDscUtils( ).receiveRedirResult: TURN server found: "
                                     + turn_peer.toString());

        log.exit("SrvDscUtils.allDiscoveryOpsFinished( )");
        return true;
    }
}
