/*
 * Checks on a worker thread whether a peer answers as a STUN server, and groups the peer by the
 * server reflexive address it reports. A successful StunIO exchange yields the local endpoint as
 * seen through that peer. Its address selects or creates a group in the owner's entries, and the
 * peer's status is set to that group's index. Any exception sets the status to -1 instead, and the
 * STUN socket is closed whenever it was opened.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.transport.StunIO;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;

/**
 * A STUN server check worker thread.
 */
public class StunServerCheckWorker extends Thread {

	private Peer peer;
	private MessageContext session;
	private Log log;
	
	final IceUtils owner;
	
	/**
	 * Constructor.
	 * @param peer Peer to check.
	 * @param session The message context.
	 */
	public StunServerCheckWorker(IceUtils owner, Peer peer, MessageContext session) {
		super();
		this.owner = owner;
		this.session = session;
		this.peer = peer;
		this.log = Log.create("SSCheckWorker");
	}
	
	public void run(){
		log.logMethodEntry("StunServerCheckWorker.run()");
		StunIO stun = null;
		try {
			// Figure out, whether the peer is a STUN server or not.
			stun = new StunIO(peer.getEndpoint().getAddress(), peer.getEndpoint().getPort(), session.getConfig() );
			IPEndpoint ipEndpoint = stun.getLocalEndpoint();
			log.info("StunServerCheckWorker( ): Got a server reflexive address: "+ipEndpoint.toHostPortString()+", so the peer is a valid STUN server.");
			// Sort the peer according to its server reflexive address.
			String address = ipEndpoint.getAddress();
			AttachSlot group = null;
			group = this.owner.entries.findGroup(address);
			// A new group takes this peer. An existing group keeps its peer unless that peer is
			// null or no longer in the routing tables, in which case this peer replaces it. Two
			// peers that report the same address therefore share one group index.
			if ( group == null) {
				group = this.owner.entries.createGroup(address);
				group.setPeer(peer);
			} else {
				ChordRoutingTable table = this.session.getChord().getRoutingTables();
				Peer groupPeer = group.getPeer();
				if( groupPeer == null || !table.hasPeer( groupPeer.getPeerId() ) ){
					log.info("ConnectivityCheckWorker.run( ): The target peer will be used as a STUN server.");
					group.setPeer(peer);
				}
			}
			log.debug("ConnectivityCheckWorker.run( ): Setting the PRC group to "+group.getIndex()+". Number of groups: "+owner.entries.size());
			// On success the status is the group index; the catch blocks set -1 instead.
			peer.setStatus(group.getIndex());
		}catch(IOException ioe){
			log.debug("StunServerCheckWorker( ): An IOException was caught: "+ioe.toString());
			peer.setStatus(-1);
		}catch(Exception ce){
			log.error("StunServerCheckWorker( ): An Exception was caught: "+ce.toString());
			peer.setStatus(-1);
		}finally{
			// The STUN socket is closed whether or not the check succeeded.
			if (stun != null) {
				// A failure to close is only logged at debug level and does not change the status.
				try {
					stun.close();
				}catch(Exception e){
					log.debug("StunServerCheckWorker( ): Closing the STUN socket failed: "+e.toString());
				}
			}
		}
		log.logMethodExit("StunServerCheckWorker.run()");
	}
}
