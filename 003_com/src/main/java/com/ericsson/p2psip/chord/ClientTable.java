package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * A vector containing all clients so far connected to the peer.
 * The elements in the Vector are Peer objects. 
 */
public class ClientTable {
	
	/**
	 * Holds Peer objects only, with no two entries sharing a Node-ID; addElement enforces this.
	 */
	private Vector clientTable = new Vector();
	
	private P2pSipLogger logger = P2pSipLogger.getInstance("ClientTbl");
	
	/** 
	 * If the specified peer exists in the ClientTable the index of the Peer's position is returned, 
	 * otherwise -1.
	 */
	public int indexOf(Peer client)
	{
		return(indexOf( client.getPeerID() ));
	}
	
	/** 
	 * If the specified Node-ID is associated with a Peer in the ClientTable, the index of the Peer's position is returned, 
	 * otherwise -1.
	 */
	public synchronized int indexOf(PeerID client)
	{
		// Linear search that matches on Node-ID through compareTo, not on object identity. Access
		// is synchronized on this table.
		for(int i=0; i<this.clientTable.size(); i++){
			
			Peer current =(Peer)clientTable.elementAt(i);
			if( (current.getPeerID()).compareTo(client)==0 )
				return i;
		}
		return(-1);
	}	
	/** 
	 * If the pid is associated with a Peer in the ClientTable, the Peer object is returned, 
	 * otherwise null.
	 */
	public synchronized Peer get(PeerID pid)
	{
		// The lock is re-entrant, so calling the synchronized indexOf while holding it is allowed.
		int index = indexOf(pid);
		if(index<0)
			return(null);
		else 
			return((Peer)clientTable.elementAt(index));
	}
	/** 
	 * Adds the client to the table only if it does not exist yet
	 */
	public synchronized void addElement(Peer client)
	{
		int index = indexOf(client);
		if(index>=0)
		{
			if (logger.checkLevel() >= 5)
				logger.debug("ClientTable.addElement( ): The client is already present in the table. Node-ID: " + client.toHexString());
			return;
		}
		this.clientTable.addElement(client);
	}
	
	public int size()
	{
		return(this.clientTable.size());
	}	
}
