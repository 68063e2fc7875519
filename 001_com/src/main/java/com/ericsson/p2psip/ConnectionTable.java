package com.ericsson.p2psip;

import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.ConnectInfo;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.stats.Sizes;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.transport.SimuIO;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.PeerId;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps each remote PeerId to a Vector of its P2ppIPConnection objects, so one peer may own several
 * connections. Only the bulk operations, unregisterConnection and printConnections hold the lock;
 * the single-peer add, get and remove calls rely on Hashtable's own per-call locking.
 */
public class ConnectionTable
{
	/* Instance data */
	private Hashtable connections;
	private Log logger = Log.create ("ConnTbl");
	/**
	 * This private monitor, exposed through getLock, lets callers group several table operations
	 * so they cannot interleave with the bulk iterations here.
	 */
	private Object lock;

	/* Constructor */
	public ConnectionTable ()
	{
		connections = new Hashtable ();
		lock = new Object ();
	}

	/** Add the connection to the ConnectionTable.
	  *  
	  *  Description:
	  *  The method receives a P2pIPConnection to be added to the table. It then searches in the table for a Vector of connections pertaining to a 
	  *  peer having a certain PeerID. If such a vector 
	  *  can be found, then the connection is added
	  *  to this vector. Otherwise, a new Vector is created for this peer and this connection. The new vector is then added to the connection table together with the PeerID.   
	**/
	public void addConnection (PeerId remotePeerID, P2ppIPConnection connection)
	{
		// The get-then-put sequence is not done under the lock, so two concurrent first adds for
		// the same peer can each create a Vector, and the second put replaces the first.
		Vector connectionList = (Vector) this.connections.get (remotePeerID);

		/* Check if there is an already an existing Vector in the associated with this PeerID in the connection table */
		if (connectionList==null)
		{
		   /* If not, we need a new Vector */
		   connectionList = new Vector ();

		   /* ... and we need to add It to the connection table */
		   connections.put (remotePeerID, connectionList); 
		}

		/* Now, add the connection to the vector */
		connectionList.addElement (connection);   
	}

	/** Retrieve all connections for the peer.
	  *  
	  *  Description:
	 *  Get the Vector corresponding to this particular PeerID. 
	*/
	public Vector getConnections (PeerId peerID)
	{
		// Returns the live Vector, not a copy, or null when the peer has no entry.
		return ((Vector) this.connections.get (peerID));
	}

	/* Get the connection lists of all remote peers listed in the table */
	public Enumeration getConnectionLists ()
	{
	   return this.connections.elements ();
	}

	/** Remove all connections for a particular peer.
	  *  
	  *  Description:
	*    Remove the vector of connection objects, together with the PeerID of the remote peer.
	*/
	public Vector removeConnections (PeerId remotePeerID)
	{
		return ((Vector) this.connections.remove (remotePeerID));
	}

	/** Get number of remote peers currently connected.
	  *  
	  *  Description:
	*    Returns the number of distinct remote peers for which currently there is at least one open connection.
	**/
	public int getConnectionCount ( )
	{
		// Counts distinct peers, not connections: a peer with three connections adds one to the
		// total.
		return this.connections.size ();
	}

	/**
	  *  Print connection table: print each connection with its remote address and remote peer.
	  **/
	public void printConnections ()
	{
		// Skips all the string building unless the logger level is at least 6, the level every
		// line below is logged at.
		if (logger.getLevel () < 6)
		{
			return;
		}

		synchronized (this.lock)
		{

		Vector remotePeerConnList;
		Enumeration connListEnum;
		P2ppIPConnection currentConnection;
		// Numbers connections across all peers, not per peer, so the count runs on from one peer's
		// Vector into the next.
		int counter = 1;

		 /* The top-level Enumeration contains the various Vectors of connections towards a particular peer. At each moment of calling the "nextElement" method, 
		     *  a new Vector of connections is returned
			*/
		   connListEnum = this.connections.elements ();

		   while (connListEnum.hasMoreElements ())
		   {
				 /* Get the next Vector of Connections */
				remotePeerConnList = (Vector) connListEnum.nextElement ();

				for (int i = 0; i < remotePeerConnList.size(); i++)
				{                                
					currentConnection = (P2ppIPConnection) remotePeerConnList.elementAt (i); 
					try
					{
						if (currentConnection.getRemotePeerId() != null)
						{
							logger.logMessage ("Connection number " + counter + ", remote address: " + currentConnection.getNetworkIO().getRemoteAddress() + ":" + currentConnection.getNetworkIO().getRemotePort() + ", remote peer: " + (currentConnection.getRemotePeerId()).toStringAt (2) + ", local server conn: " +  currentConnection.isLocalServerConn(), 6);
						}
						else
						{
							logger.logMessage ("Connection number " + counter + ", remote address: " + currentConnection.getNetworkIO().getRemoteAddress() + ":" + currentConnection.getNetworkIO().getRemotePort() + ", remote peer: " + "NULL, local server conn: " + currentConnection.isLocalServerConn(), 6);
						}
					}
					catch (IOException ioe)
					{
						// An IOException from one connection's address lookup is logged and the
						// loop continues with the next connection.
						logger.logMessage ("ConnectionTable.print( ): An exception was caught: " + ioe.toString(), 6);
					}

					counter++;
				}
			}
		}
	}

	/** Get a "Vector" containing all the Peer data for all the remote peers that are currently connected.
     *  
     *  Description:
     *  Returns a "Vector" containing all "Peer" objects. 
	*/
	public Vector getAllRemotePeers ()
	{
		String remotePeerIPAddress;
		PeerId remotePeerID;
		int remotePeerPort;
		IPEndpoint remotePeerEndpoint;
		Peer remotePeer;
		Vector connectionsList;
		Vector remotePeerVector = new Vector ();

		logger.logMessage ("Entering method ConnectionTable.getAllRemotePeers( ).", 5);
		
		synchronized (this.lock)
		{

		  // Get all Vectors of connections by iterating through the Connection Table
		  Enumeration connListEnum = this.connections.elements ();

		  P2ppIPConnection currentConnection;

		  while (connListEnum.hasMoreElements())
		  {
				connectionsList = (Vector) connListEnum.nextElement ();

				for (int i = 0; i < connectionsList.size(); i++)
				{
					currentConnection = (P2ppIPConnection) connectionsList.elementAt(i);

					remotePeerID = currentConnection.getRemotePeerId ();

					if (remotePeerID == null)
					{
						// A missing id is only worth a warning on outgoing connections; local
						// server connections are skipped silently.
						if (!currentConnection.localServerConn)
						{
							try
							{
								logger.logMessage ("ConnectionTable.getAllRemotePeers( ): WARNING: remotePeerID is NULL for a connection (remote IP: " + currentConnection.getNetworkIO().getRemoteAddress() + ", port: " + currentConnection.getNetworkIO().getRemotePort() + ").", 2);
							}
							catch (IOException ioe)
							{
								logger.logMessage ("ConnectionTable.getAllRemotePeers( ): WARNING: An exception was caught: " + ioe.toString(), 2);
								ioe.printStackTrace ();
							}


						}

						// Connections without a peer id cannot form a Peer, so they are left out
						// of the result.
						continue;
					}

					remotePeerIPAddress = null;
					// Sentinels checked below: if the address or port was never filled in, the
					// connection is skipped.
					remotePeerPort = -1;

					try
					{
						remotePeerIPAddress = currentConnection.getNetworkIO().getRemoteAddress ();
						remotePeerPort = currentConnection.getNetworkIO ().getRemotePort ();
					}
					catch (IOException ioe)
					{
						logger.logMessage ("ConnectionTable.getAllRemotePeers( ): WARNING: An exception was received: " + ioe.toString(), 2);
						continue;
					}

					if (remotePeerIPAddress == null || remotePeerIPAddress.length() == 0)
					{
						logger.logMessage ("ConnectionTable.getAllRemotePeers( ): WARNING: Remote IP address is NULL or empty!", 2);
						continue;
					}

					// A port of 0 passes this check; only negative values are rejected.
					if (remotePeerPort < 0)
					{
						logger.logMessage ("ConnectionTable.getAllRemotePeers( ): WARNING: Remote port has not been set!", 2);
						continue;
					}
					
					/* Build the remote peer IP endpoint */
					remotePeerEndpoint = new IPEndpoint (remotePeerIPAddress, remotePeerPort, currentConnection.getTransportName());

					/* Build the remote peer Data */
					remotePeer = new Peer (remotePeerID, remotePeerEndpoint);

					/* Add the remote Peer Data to the output Vector */
					remotePeerVector.addElement (remotePeer);
				}
		  }
		}

		logger.logMessage ("Exiting method ConnectionTable.getAllRemotePeers( ): returning " + remotePeerVector.size() + " remote peers.", 5);

		return remotePeerVector;
	}

	/**
	  *  Cancel all the current transactions and retransmission timers on all the connections in this connection table.
	**/
	public void cancelAllTransactions ()
	{
		synchronized (this.lock)
		{
			// The null check also guards the empty case, so the method returns before any
			// iteration.
			if (this.connections == null || this.connections.isEmpty ())
			{
				return;
			}

			Enumeration connListEnum = this.connections.elements (); 
			Vector connList;
			P2ppIPConnection conn;

			while (connListEnum.hasMoreElements ())
			{
				connList = (Vector) connListEnum.nextElement ();

				/* For each active connection, cancel its transactions */
				for (int i = 0; i < connList.size (); i++)
				{
					conn = (P2ppIPConnection) connList.elementAt (i);
	                
					if (conn != null)
					{
					    try
					    { 
						  conn.cancelActiveTransactions ();
					    }
					    catch (Exception e)
					    {
						   // A failure on one connection must not stop cancellation on the rest,
						   // so every Exception is caught per connection.
						   this.logger.error ("ConnectionTable.cancelTransactionsOnAllConnections( ): An Exception was caught: " + e.toString ());
					    }
					}
				}   
			}        
		}
	} 

	/**
	  * Close all connections in this table.
	 **/
	public void closeAllConnections (boolean useUrgent) throws IOException
	{
		synchronized (this.lock)
		{
			if (this.connections == null || this.connections.isEmpty ())
			{
				return;
			}

			// This count is the number of peers, not the number of connections.
			logger.logMessage ("Entering method ConnectionTable.closeAllConnections( ): There are currently " + this.connections.size() + " connections.", 5);

			Enumeration connListEnum = this.connections.elements (); 
			Vector connList;
			P2ppIPConnection conn;

			while (connListEnum.hasMoreElements ())
			{
				connList = (Vector) connListEnum.nextElement ();

				/* For each active connection, close that connection */
				for (int i = 0; i < connList.size (); i++)
				{
					conn = (P2ppIPConnection) connList.elementAt (i);

					if (conn == null)
					{
						logger.warning ("ConnectionTable.closeAllConnections( ): A NULL connection in the conn table!");
						continue;
					}

					// An IOException here aborts the loop, which leaves the remaining connections
					// open and the table uncleared.
					conn.closeConnection (false, useUrgent, false, true);
				}   
			}

			logger.logMessage ("Exiting method ConnectionTable.closeAllConnections( ).", 5);
			// Entries are dropped only after every close call has returned, so a table emptied
			// this way holds no connection left open.
			this.connections.clear (); 
		}        
	}

	/* Find the id, given its associated connection object */
	public PeerId findPeerId (P2ppIPConnection conn)
	{
		Vector connList;
		// Linear scan over every peer's Vector; the cost grows with the total number of
		// connections.
		Enumeration connListEnum = this.connections.keys ();

		while (connListEnum.hasMoreElements ())
		{
			PeerId id = (PeerId) connListEnum.nextElement ();

			connList = (Vector) this.connections.get (id);

			// Takes the lock-free path, so it must run under the lock whenever the table may
			// change; unregisterConnection does this.
			for (int i = 0; i < connList.size (); i++)
			{
				// Uses conn.equals, so a null conn throws a NullPointerException here.
				if (conn.equals((P2ppIPConnection) connList.elementAt (i)))
				{
					return id;
				}
			}
		}

		return null;
	}

	/**
	 * Removes only conn from the owning peer's entry, and drops the entry once no connections to
	 * that peer remain. Does nothing when conn is not found.
	 */
	public void unregisterConnection (P2ppIPConnection conn)
	{
		if (conn == null)
		{
			// Fails early on null, because findPeerId would dereference conn anyway.
			throw new NullPointerException ();
		}

		int removeCount = 0;

		synchronized (this.lock)
		{
			PeerId id = findPeerId (conn);

			if (id != null)
			{
				// Removes only conn; sibling connections to the same peer stay registered.
				Vector connList = (Vector) this.connections.get (id);
				if (connList.removeElement (conn))
				{
					removeCount = 1;
				}
				if (connList.isEmpty ())
				{
					this.connections.remove (id);
				}
			}
		}

		logger.debug ("ConnectionTable.unregisterConnection( ): " + removeCount + " connections were removed.");
	}

	public Object getLock ()
	{
		return this.lock;
	}

	/**
	  *  Iterate through all connections in this table and send keep-alives on all of those for which the time since the last activity has reached the given timeout.
	 **/
	public void keepConnectionsAlive (int timeoutMillis)
	{
		synchronized (this.lock)
		{
			if (this.connections == null || this.connections.isEmpty ())
			{
				return;
			}

			Enumeration connListEnum = this.connections.elements (); 
			// Sampled once, so every connection in one pass is measured against the same instant.
			long now = TimerFacade.currentTime ();
			Vector connList;
			P2ppIPConnection conn;

			while (connListEnum.hasMoreElements ())
			{
				connList = (Vector) connListEnum.nextElement ();

				for (int i = 0; i < connList.size (); i++)
				{
					conn = (P2ppIPConnection) connList.elementAt (i);

					// Local server connections never send keep-alives.
					if (conn == null || conn.isLocalServerConn ())
					{
						continue;
					}

					// Example: with a timeout of 2500 ms and the last receipt 3000 ms ago, a
					// keep-alive is sent.
					if ((now - conn.getLastReceivedTime()) >= timeoutMillis)
					{

						/* Simulation mode? */
						if (conn.getStack().getTransportInfo().isSimuTransport())
						{
							// The simulated transport sends a STUN-style keep-alive directly
							// instead of sending a protocol request.
							sendSimuStunKeepalive (conn);
						}
						else
						{
							sendKeepaliveRequest (conn);
						}
					}
				}
			}
		}
	}

	private boolean sendSimuStunKeepalive (P2ppIPConnection conn)
	{
		IPEndpoint dest = conn.getNetworkIO().getRemoteIPEndpoint ();
		PeerId peerId = conn.getRemotePeerId ();

		if (dest == null || peerId == null)
		{
			return false;
		}

		Sizes tmpSizes = new Sizes ();
		// The cast holds only when isSimuTransport was true, which is the only path that calls
		// this method.
		SimuIO simuTransport = (SimuIO) conn.getNetworkIO ();
		boolean result;

		try
		{
			simuTransport.sendKeepAlive (tmpSizes, dest);
			// Counts a successful send as activity, so the next pass will not send again until the
			// timeout elapses once more.
			conn.setLastReceivedTime (TimerFacade.currentTime ());
			result = true;
		}
		catch (IOException e)
		{
			this.logger.error ("ConnectionTable.sendSimuStunKeepalive( ): An IOException was caught: " + e.toString ());
			e.printStackTrace ();

			result = false;
		}
	

		return result;
	}

	private boolean sendKeepaliveRequest (P2ppIPConnection conn)
	{
		IPEndpoint dest = conn.getNetworkIO().getRemoteIPEndpoint ();
		PeerId peerId = conn.getRemotePeerId ();

		// Without an endpoint and a peer id there is no destination, so nothing is sent and false
		// is returned.
		if (dest == null || peerId == null)
		{
			return false;
		}
		
		/* Set the local PeerInfo (contact) information in the new request */
		P2ppCore stack = conn.getStack ();
		// The arguments are passed as given to the P2ppMessage constructor.
		P2ppMessage request = new P2ppMessage (0, true, 28);

		PeerInfo localPeerInfo = ChordUtils.createPeerInfo (stack.getPeerInfo(), stack.getTransportInfo());
		request.attributes.addElement (localPeerInfo);
		
		/* Peer extension data */
		request.setExtension (new ConnectInfo(1, 0));
		
                // Returns true once the request has been handed to stack.sendRequest; this does
                // not mean a response arrived.
                stack.sendRequest (request, new Peer(peerId, dest));

		return true;
	}
}
