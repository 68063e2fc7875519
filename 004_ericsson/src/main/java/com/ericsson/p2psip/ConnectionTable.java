package com.ericsson.p2psip;

import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.io.SimuIO;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.ConnectInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.stats.HeaderSize;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maintains the connections with other peers on the
 * overlay network.
 * The connectionTable has the following structure:
 *
 * PeerID1 ( is the key in the connections Hashtable )  ->
 *     connection from remote ip:port (P2ppIPConnection object)
 *     connection from remote ip:port (P2ppIPConnection object)
 *     ..
 *
 * PeerID2 ( is the key in the connections Hashtable ) ->
 *     connection from remote ip:port (P2ppIPConnection object)
 *     ..
 */

public class ConnectionTable
{
	/* Each separate connection to a remote peer that has been added
	 * to this connection table is maintained as a P2ppIPConnection
	 * object. The hash table has keys being PeerID objects
	 * (i.e. the peerID of the remote peer at the other end of the connection)
	 * and data being a VECTOR of the connections to that peer.
	 */
	private Hashtable connections;

	/** For logging purposes */
	private Logger logger = Logger.getInstance("ConnTbl");

	/**
	 * Guards iteration over the table; callers that read the table from outside can take it
	 * through getLock() so that their iteration does not overlap with the methods that hold it.
	 */
	private Object lock;


	public ConnectionTable()
	{
		connections = new Hashtable();
		lock = new Object();
	}

	/** Add a connection to the table of connections that we
	 * maintain.
	 * @param remotePeerID	The PeerID of the remote
	 * 						peer that is at the other end of the connection.
	 * @param newConnection	The new connection to the overlay peer.
	 */
	public void addConnection(PeerID remotePeerID, P2ppIPConnection newConnection)
	{
		// Not under the lock, so an add can race with a method that enumerates the table while
		// holding the lock.
		Vector connectionsToPeer = (Vector)connections.get(remotePeerID);
		if ( connectionsToPeer == null )
		{
			//  First entry for this peerID
			connectionsToPeer = new Vector();
			// The new vector goes into the table before the connection is appended, so the table
			// never holds a key without its vector.
			connections.put(remotePeerID, connectionsToPeer);
		}
		// Duplicates are kept: adding the same connection twice stores it twice under the peer.
		connectionsToPeer.addElement(newConnection);
	}

	/** Get connections that have been established with a specific peer.
	 *  Note that we may have multiple connections open to the same peer.
	 */
	public Vector getConnections(PeerID peerID)
	{
		// Returns the live vector held in the table, or null when the peer has no entry, so
		// changes by the caller show up in the table.
		return (Vector)connections.get(peerID);
	}

	/** @return All connections in connection table.
	 */
	public Enumeration getAllConnections()
	{
		// Enumerates the per-peer vectors, not single connections, so callers must look inside
		// each vector.
		return connections.elements();
	}

	/** Remove all connections to a specified remote peer.
	*  @return the connections to the peer.
	 */
	public Vector removeConnections(PeerID peerID)
	{
		// Drops the peer's whole entry without closing any connection; the caller gets the vector
		// back to close them itself.
		return (Vector)connections.remove(peerID);
	}

	/** @return The number of peers in the table. Each peer may have multiple
	 * connections established.
	 */
	public int getConnectionCount()
	{
		// Counts peers, not connections: one peer with three connections counts as 1.
		return connections.size();
	}

	public void printConnections()
	{
		// Levels below 6 print nothing, which skips the walk over the table and the socket calls.
		if ( logger.getLevel() < 6 )
		{
			return;
		}
		synchronized ( lock )
		{
			Enumeration enumeration = connections.elements();
			P2ppIPConnection connection;
			int i;
			int curConnection = 1;

			while ( enumeration.hasMoreElements() )
			{
				Vector connectionsToPeer = (Vector)enumeration.nextElement();
				for ( i = 0; i < connectionsToPeer.size(); i++ )
				{
					connection = (P2ppIPConnection)connectionsToPeer.elementAt(i);
					try
					{
						if (connection.getRemotePeerID() != null)
						{
							logger.log("Connection number " + curConnection + ", remote address: " +
									connection.getSocket().getRemoteAddress() + ":" +
									connection.getSocket().getRemotePort() + ", remote peer: " +
									connection.getRemotePeerID().toString(2) +
									", local server conn: " + connection.isLocalServerConn(), 6);
						}
						else
						{
							logger.log("Connection number " + curConnection + ", remote address: " +
									connection.getSocket().getRemoteAddress() + ":" +
									connection.getSocket().getRemotePort() + ", remote peer: NULL" +
									", local server conn: " + connection.isLocalServerConn(), 6);
						}
					}
					catch (IOException e1)
					{
						logger.log("ConnectionTable.print( ): An exception was caught: " + e1.toString(), 6);
					}
					// The number runs across all peers, so it keeps rising even when a socket call
					// throws for one connection.
					curConnection++;
				}  //  end for
			}  //  end while
		}
	}


	/** @return The remote peers of all connections that have a known peer ID, IP address and port. */
	public Vector getAllRemotePeers()
	{
		logger.log("Entering method ConnectionTable.getAllRemotePeers( ).", 5);
		Vector res = new Vector();
		synchronized ( lock )
		{
			Enumeration enumeration = connections.elements();
			Vector connectionsToPeer;  // A list of all connections to a specific peer
			IPEndpoint ip;
			P2ppIPConnection connection;
			PeerID remotePeerID;
			String rIP = null;  // An IP address of remote peer
			int rPort = -1;   //  An port of remote peer

			while ( enumeration.hasMoreElements() )
			{
				connectionsToPeer = (Vector)enumeration.nextElement();

				for ( int i = 0; i < connectionsToPeer.size(); i++ )
				{
					connection = (P2ppIPConnection)connectionsToPeer.elementAt(i);

					remotePeerID = connection.getRemotePeerID();
					// A connection without a peer ID is skipped; the warning is only logged when
					// it is not a local server connection.
					if ( remotePeerID == null )
					{
						if (connection.localServerConn == false)   // If it is a remote peer then this should not happen!
						{
							try
							{
								logger.log("ConnectionTable.getAllRemotePeers( ): WARNING: remotePeerID is NULL for a connection (remote IP: " +
										connection.getSocket().getRemoteAddress() + ", port: " + connection.getSocket().getRemotePort() + ").", 2);
							} catch (IOException e) {
								logger.log("ConnectionTable.getAllRemotePeers( ): WARNING: An exception was caught: " + e.toString(), 2);
								e.printStackTrace();
							}
						}
						continue;
					}

					try
					{
						// Both values are set again for every connection, so a value from an
						// earlier connection is never reused after a failed read.
						rIP = connection.getSocket().getRemoteAddress();
						rPort = connection.getSocket().getRemotePort();
					}
					catch (IOException e)
					{
						logger.log("ConnectionTable.getAllRemotePeers( ): WARNING: An exception was received: " + e.toString(), 2);
						continue;
					}
					if ( rIP == null || rIP.length() == 0 )
					{
						// This should never happen!
						logger.log("ConnectionTable.getAllRemotePeers( ): WARNING: Remote IP address is NULL or empty!", 2);
						continue;
					}
					// A port of -1 counts as not set, so a connection reporting it is left out.
					if ( rPort < 0 )
					{
						// This should not happen.
						logger.log("ConnectionTable.getAllRemotePeers( ): WARNING: Remote port has not been set!", 2);
						continue;
					}
					ip = new IPEndpoint(rIP, rPort, connection.getTransport2());
					// The same peer can show up more than once, one entry for each usable
					// connection to it.
					res.addElement(new Peer(remotePeerID, ip));
				}
			}
		}
		logger.log("Exiting method ConnectionTable.getAllRemotePeers( ): returning " + res.size() + " remote peers.", 5);
		return res;
	}



	/** Cancels the active transactions on all connections in the table.
	 */
	public void cancelTransactionsOnAllConnections()
	{
		synchronized ( lock )
		{
			// The null check can never be true here, because the constructor always sets the
			// table.
			if ( connections == null || connections.isEmpty() )
			{
				// There are no connections
				return;
			}
			P2ppIPConnection connection;

			Enumeration enumeration = connections.elements();

			while (enumeration.hasMoreElements())
			{
				Vector connectionsToPeer = (Vector)enumeration.nextElement();
				for ( int i = 0; i < connectionsToPeer.size(); i++ )
				{
					connection = (P2ppIPConnection)connectionsToPeer.elementAt(i);

					if ( connection == null )
					{
						continue;   // There could be a closed connection in the connection table, for some reason
					}
					try
					{
						// Each connection gets its own try, so one failure does not stop the
						// cancellation of the others.
						connection.cancelActiveTransactions();
					}
					catch (Exception e)
					{
						logger.error("ConnectionTable.cancelTransactionsOnAllConnections( ): An Exception was caught: " + e.toString());
					}
				}
			}
		}
	}


	/** Close all connections in the connectionTable and clear the table.
	 */
	public void closeAllConnections(boolean localPeerInitiatedShutdown) throws IOException
	{
		synchronized ( lock )
		{
			if ( connections == null || connections.isEmpty() )
			{
				// There are no connections to close
				return;
			}

			logger.log("Entering method ConnectionTable.closeAllConnections( ): There are currently " + connections.size() + " connections.", 5);

			Enumeration enumeration = connections.elements();
			P2ppIPConnection connection;

			while (enumeration.hasMoreElements())
			{
				Vector connectionsToPeer = (Vector)enumeration.nextElement();
				for ( int i = 0; i < connectionsToPeer.size(); i++ )
				{
					connection = (P2ppIPConnection)connectionsToPeer.elementAt(i);

					if ( connection == null )
					{
						logger.warn("ConnectionTable.closeAllConnections( ): A NULL connection in the conn table!");
						continue;   // There could be a closed connection in the connection table, for some reason
					}

					// Connections are closed while the table is still being walked, and the table
					// is only emptied once they have all been closed.
					connection.close(false, localPeerInitiatedShutdown, false, true);

				}  // end for
			}  //  end while

			logger.log("Exiting method ConnectionTable.closeAllConnections( ).", 5);
			// This is only reached when no close call threw; if one does throw, the IOException
			// leaves the remaining entries in the table.
			connections.clear();
		}
	}

  /** @return The peer ID under which the given connection is stored, or null if it is not in the table. */
  public PeerID findPeerIDOf(P2ppIPConnection connection) {
    // This walk takes no lock of its own; unregisterConnection calls it while holding the lock.
    Enumeration enumeration = connections.keys();
    PeerID peerID = null;

    while (enumeration.hasMoreElements()) {
      peerID = (PeerID)enumeration.nextElement();
      Vector connectionsToPeer = (Vector)connections.get(peerID);
      for (int i = 0; i < connectionsToPeer.size(); i++) {
        P2ppIPConnection connptmp = (P2ppIPConnection)connectionsToPeer.elementAt(i);
        // A match uses equals on the connection, and the first peer that holds it wins.
        if (connection.equals(connptmp)) {
          return peerID;
        }
      }
    }

    return null;
  }

  /**
   * This method removes the given connection from the ConnectionTable, and the
   * peer's entry once no connections to that peer remain.
   *
   * @param connection
   */
  public void unregisterConnection(P2ppIPConnection connection)
  {
    if(connection ==null)
    {
      // A null connection is refused at once, before the lock is taken.
      throw new NullPointerException();
    }

    int size = 0;
    synchronized ( lock )
    {
    PeerID peerID = findPeerIDOf(connection);
    if(peerID!=null)
    {
      Vector connectionsToPeer = (Vector)connections.get(peerID);
      // Removes only the given connection; other connections to that peer stay registered.
      if (connectionsToPeer.removeElement(connection))
        size = 1;
      if (connectionsToPeer.isEmpty())
        connections.remove(peerID);
    }
    }
    // A size of 0 means the connection was not in the table.
    logger.info("ConnectionTable.unregisterConnection( ): "+size+" connections were removed.");
  }

	/** @return The object used to synchronise work on the connection table.
	 */
	public Object getLock()
	{
		return lock;
	}

	/** This method is designed to send a keep-alive message to all open
	 * connections that have been idle for longer than a specified interval.
	 */
	public void sendKeepalives(int keepaliveInterval)
	{
	  synchronized ( lock )
	  {
      if ( connections == null || connections.isEmpty() )
      {
        // There are no connections
        return;
      }

      Enumeration enumeration = connections.elements();
      P2ppIPConnection connection;
      // The time is read once, so every connection in this pass is judged against the same moment.
      long now = Clock.now();

      while (enumeration.hasMoreElements())
      {
        Vector connectionsToPeer = (Vector)enumeration.nextElement();
        for ( int i = 0; i < connectionsToPeer.size(); i++ )
        {
          connection = (P2ppIPConnection)connectionsToPeer.elementAt(i);

          if ( connection == null )
          {
            continue;
          }
          // Local server connections never get keepalives. With an interval of 30000, a connection
          // stamped 30000 or more before now is due.
          if ( !connection.isLocalServerConn() && ( now - connection.getTimestamp() >= keepaliveInterval ) )
          {

            // If in simulation, send a STUN keepalive message
            if (connection.getManager().getConfig().isSimulation())
            {
              // Under simulation the socket is cast to SimuIO, so simulation mode needs a SimuIO
              // socket on every connection.
              sendSimuStunKeepalive(connection);
            }

            else  // Means we are not in simulation. Therefore send our special "ping" message to the remote peer.
            {
              sendPingMessage(connection);
            }
          }
        }  // end for
      }  //  end while
	  }
	}


	private boolean sendSimuStunKeepalive(P2ppIPConnection connection)
	{
    IPEndpoint remoteEndpoint = connection.getSocket().getRemoteIPEndpoint();
    PeerID remotePeerID = connection.getRemotePeerID();


      // Do nothing if IP endpoint or peer ID is missing
      if(remoteEndpoint == null || remotePeerID == null)  // This should never happen
      {
         return false;
      }

      // Construct the header
      HeaderSize hs = new HeaderSize();
      SimuIO localSocket = (SimuIO)connection.getSocket();
      try
      {
      	// Send the keepalive as a STUN packet to the remote peer.
      	localSocket.sendStun(hs, remoteEndpoint);
      	// The timestamp is only refreshed after a successful send, so a failed send makes the
      	// connection due again on the next pass.
      	connection.setTimestamp(Clock.now());
      	return true;
      }
      catch (IOException e)
      {
	      logger.error("ConnectionTable.sendSimuStunKeepalive( ): An IOException was caught: " + e.toString());
      	e.printStackTrace();
      }
    return false;
	}

	/**
	 * This path never updates the connection timestamp, so it returns true as soon as the request
	 * has been handed to the core.
	 */
	private boolean sendPingMessage(P2ppIPConnection connection)
	{
    IPEndpoint remoteEndpoint = connection.getSocket().getRemoteIPEndpoint();
    PeerID remotePeerID = connection.getRemotePeerID();

    // Do nothing if IP endpoint or peer ID is missing
    if(remoteEndpoint == null || remotePeerID == null)  // This should never happen
    {
      return false;
    }

    P2ppCore context = connection.getManager();
    // Create a ping message
    P2ppMessage pingMsg = new P2ppMessage(0, true, 28);
    // Now insert the peer info of the local peer into the message.
    PeerInfo pi = ChordUtils.createPeerInfo(context.getLocalPeer(), context.getConfig());
    // The ping carries the local peer's info, so the receiver can identify the sender.
    pingMsg.peerInfos.addElement(pi);

    pingMsg.setConnectInfo(new ConnectInfo(1, 0));

    Peer receiver = new Peer(remotePeerID, remoteEndpoint);
    context.sendRequest(pingMsg, receiver);
    return true;
	}
}
