package com.ericsson.p2psip;

import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.io.SimuIO;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.ConnectInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.simu.SimuStunMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps each remote peer ID to a Vector of connections, so one peer can hold several connections at
 * once. Iterating methods synchronize on the shared lock, but put, get, remove and getKeyOf do not
 * take it themselves.
 */
public class ConnectionTable 
{
	private Hashtable connections;
	private P2pSipLogger logger = P2pSipLogger.getInstance("ConnTbl");
	private Object lock;
	
	public ConnectionTable()
	{
        connections = new Hashtable();
        lock = new Object();
	}
	
	/**
	 * Appends rather than replaces, so a second connection under the same key is added to that
	 * key's Vector instead of dropping the first.
	 */
	public void put( PeerID connKey, P2ppIPConnection conn )
	{
		Vector v = (Vector)connections.get(connKey);
		if( v==null )
		{
			v = new Vector();
			connections.put( connKey, v );
		}
		v.addElement(conn);
	}
	
	/**
	 * Returns the live Vector held by the table, or null when the key is unknown; changes to it
	 * change the table.
	 */
	public Vector get( PeerID connKey )
	{
		return ((Vector)connections.get(connKey));
	}
	
	public Enumeration getElements()
	{
		return(connections.elements());
	}
	
	public Vector remove( PeerID connKey )
	{
		Vector v = (Vector)connections.remove(connKey);
		return( v );
	}
	
	public int size()
	{
		return( connections.size() );
	}
	
	public void print()
    {
    	// Skips the walk entirely unless the logger level is at least 6, the level every line
    	// below is logged at.
    	if (logger.checkLevel() < 6)
    		return;
    	synchronized( lock )
    	{
        	Enumeration e = connections.elements();
			int i=1;
			while( e.hasMoreElements() )
			{
				Vector v = (Vector)e.nextElement();
				// The counter i runs across all keys, so connection numbers keep counting up from
				// one Vector to the next.
				for( int k=0 ; k<v.size() ; k++ , i++ )
				{
					P2ppIPConnection conn = (P2ppIPConnection)v.elementAt(k);
					try
					{
						if( conn.getRemotePeerID() != null )
						{
							logger.log("Connection number "+i+", remote address: "+conn.getSocketIO().getRemoteAddress()+":"+conn.getSocketIO().getRemotePort()+", remote peer: "+conn.getRemotePeerID().toString(2)+", local server conn: "+conn.isLocalServerConnection(), 6 );
						}
						else
						{
							logger.log("Connection number "+i+", remote address: "+conn.getSocketIO().getRemoteAddress()+":"+conn.getSocketIO().getRemotePort()+", remote peer: NULL, local server conn: "+conn.isLocalServerConnection(), 6 );
						}
					}
					catch( IOException ioe )
					{
						logger.log("ConnectionTable.print( ): An exception was caught: "+ioe.toString(), 6 );
					}
				}
			}
    	}
    }
	
	/**
	 * Extracts the list of remote peers from all connections.
	 */
	public Vector getAllRemotePeers()
	{
		logger.log("Entering method ConnectionTable.getAllRemotePeers( ).", 5);
		Vector remotePeers = new Vector();
		synchronized( lock )
		{
		 	Enumeration e = connections.elements();
		 	while( e.hasMoreElements() )
		 	{
		 		Vector v = (Vector)e.nextElement();
		 		for( int i=0 ; i<v.size() ; i++ )
		 		{
		 			P2ppIPConnection conn = (P2ppIPConnection)v.elementAt( i );
		 			PeerID remotePeerID = conn.getRemotePeerID();
		 			// Connections with no remote peer ID are never returned; only those that are
		 			// not local server connections produce a warning.
		 			if( remotePeerID == null )
		 			{
		 				if (!conn.localServerConnection)
		 				{
		 					try
		 					{
		 						logger.log("ConnectionTable.getAllRemotePeers( ): WARNING: remotePeerID is NULL for a connection (remote IP: "+conn.getSocketIO().getRemoteAddress()+", port: "+conn.getSocketIO().getRemotePort()+").", 2);
		 					}
		 					catch( IOException exp )
		 					{
		 						logger.log("ConnectionTable.getAllRemotePeers( ): WARNING: An exception was caught: "+exp.toString(), 2);
		 						exp.printStackTrace();
		 					}
		 				}
		 			}
		 			else
		 			{		 				
		 				String remoteIpAddr = null;
		 				int remotePort = -1;
		 				try
		 				{
		 				    remoteIpAddr = conn.getSocketIO().getRemoteAddress();
		 				    remotePort = conn.getSocketIO().getRemotePort();
		 				}
		 				catch( IOException exp )
		 				{
		 					logger.log("ConnectionTable.getAllRemotePeers( ): WARNING: An exception was received: "+exp.toString(), 2);
							// A connection whose address cannot be read is skipped, and the walk
							// goes on to the next one.
							continue;
		 				}
	 					if( remoteIpAddr==null || remoteIpAddr.length()==0 )
	 					{
	 						logger.log("ConnectionTable.getAllRemotePeers( ): WARNING: Remote IP address is NULL or empty!", 2);
	 					}
	 					else
	 					{
	 						// remotePort starts at -1, so a negative value means the port was
	 						// never read.
	 						if( remotePort < 0 )
	 						{
	 							logger.log("ConnectionTable.getAllRemotePeers( ): WARNING: Remote port has not been set!", 2);
	 						}
	 						else
	 						{
	 							IPEndpoint remoteIP = new IPEndpoint( remoteIpAddr, remotePort, conn.getTransport() );
	 							Peer remotePeer = new Peer( remotePeerID, remoteIP );
	 							remotePeers.addElement( remotePeer );
	 						}
	 					}
		 			}
		 		}
		 	}
		}
		logger.log("Exiting method ConnectionTable.getAllRemotePeers( ): returning "+remotePeers.size()+" remote peers.", 5);
		return( remotePeers );
	}
	
	/**
	 * Cancels all transactions of connections in this table.
	 */
	public void cancelTransactionsOnAllConnections( )
	{
		synchronized( lock )
		{
			// The null check only matters if connections is changed elsewhere, since the
			// constructor always sets it.
			if( connections == null || connections.isEmpty() )
			{
				return;
			}
			Enumeration e = connections.elements();
			while( e.hasMoreElements() )
			{
				Vector v = (Vector)e.nextElement();
				for( int i=0 ; i<v.size() ; i++ )
				{
					P2ppIPConnection conn = (P2ppIPConnection)v.elementAt(i);
					if( conn != null )
					{
						try
						{
						    conn.cancelActiveTransactions();
						}
						catch( Exception exp )
						{
							logger.error("ConnectionTable.cancelTransactionsOnAllConnections( ): An Exception was caught: "+exp.toString());
						}
					}
				}
			}
		}
	}
	
    /**
     * Closes all connections in the table.
     * @param sendCloseMsg tells whether a close message should be sent on each connection.
     * @throws IOException
     */
	public void closeAllConnections( boolean sendCloseMsg ) throws IOException
	{
		synchronized( lock )
		{
			if( connections == null || connections.isEmpty() )
			{
				//	No connections to close!
				return;
			}
			logger.log("Entering method ConnectionTable.closeAllConnections( ): There are currently "+connections.size()+" connections.", 5);
			Enumeration e = connections.elements();
			while( e.hasMoreElements() )
			{
				Vector v = (Vector)e.nextElement();
				for( int i=0 ; i<v.size() ; i++ )
				{
					P2ppIPConnection conn = (P2ppIPConnection)v.elementAt(i);
					if( conn != null )
					{
						// Each close runs inside the table lock, and the table is cleared only
						// after every connection has been closed. If one close throws, the walk
						// stops and the table is not cleared.
						conn.close( false, sendCloseMsg, false, true );
					}
					else
					{
						logger.warning("ConnectionTable.closeAllConnections( ): A NULL connection in the conn table!");
					}
				}
			}
			logger.log("Exiting method ConnectionTable.closeAllConnections( ).", 5);
			// Clearing happens after the exit log line, so all entries are dropped together once
			// every close has returned.
			connections.clear();
		}
	}
	
	/**
	 * Finds the peer ID which is mapped to a connection.
	 * @param conn is the connection to look for.
	 * @return the peer ID to which the connection is mapped, or null if there is none.
	 */
	public PeerID getKeyOf( P2ppIPConnection conn )
	{
		// Does a linear search over all keys and connections and takes no lock itself;
		// unregisterConnection calls it while holding the lock. It throws if conn is null.
		Enumeration e = connections.keys();
		while (e.hasMoreElements())
		{
			PeerID k = (PeerID)e.nextElement();
			Vector v = (Vector)connections.get( k );
			for( int i=0 ; i<v.size() ; i++ )
			{
				P2ppIPConnection current = (P2ppIPConnection)v.elementAt( i );
				if( conn.equals(current) )
				{
					return( k );
				}
			}
		}
		return( null );
	}

    public void unregisterConnection(P2ppIPConnection connection) 
    {
    	if (connection == null)
    		throw new NullPointerException();
        
    	int count = 0;
    	synchronized( lock )
    	{
    	    PeerID key = getKeyOf( connection );
    	    if (key != null)
    	    {
    	    	// Removes only this connection, and drops the key once its Vector is empty;
    	    	// count is how many connections were removed. The key gets a new Vector, so callers
    	    	// walking the old one while closing its connections see no change.
    	    	Vector v = (Vector)((Vector)connections.get(key)).clone();
    	    	if (v.removeElement(connection))
    	    		count = 1;
    	    	if (v.isEmpty())
    	    		connections.remove(key);
    	    	else
    	    		connections.put(key, v);
    	    }
    	}
        logger.debug("ConnectionTable.unregisterConnection( ): "+count+" connections were removed.");
    }
    
    /**
     * Callers can synchronize on this object to block the table's iterating methods while they
     * work.
     */
    public Object getLock()
    {
    	return( lock );
    }
	
    /**
     * Sends keepalive messages on all connections existing in this table on which no messages have been sent recently.
     * @param keepaliveInterval is the minimum interval length at which messages are sent.
     */
	public void sendKeepAlives( int keepaliveInterval )
	{
		synchronized( lock )
		{
			if( connections == null || connections.isEmpty() )
			{
				return;
			}
			Enumeration e = connections.elements();
			long currentTime = MyTimer.getTime();
			while( e.hasMoreElements() )
			{
				Vector v = (Vector)e.nextElement();
				for( int i=0 ; i<v.size() ; i++ )
				{
					P2ppIPConnection conn = (P2ppIPConnection)v.elementAt(i);
					if( conn != null && !conn.isLocalServerConnection() )
					{
						long timestamp = conn.getTimestamp();
						// Uses the connection's last send timestamp. For example, with interval 30
						// and timestamp 100, a keepalive goes out once the time reaches 130.
						if( currentTime-timestamp >= keepaliveInterval )
						{
							//	It is time to send a keepalive message!
							if (conn.getCore().getConfigData().isSimulation())
							{
								// In simulation mode, a STUN message over SimuIO stands in for the
								// P2P-P probe.
								sendSimuStunKeepalive( conn );
							}
							else
							{
								sendKeepAlive( conn );
							}
						}
					}
				}
			}
		}
	}
	
	private boolean sendSimuStunKeepalive( P2ppIPConnection conn )
	{	   
		// Get address and port / peer ID for the remote peer:
		IPEndpoint ip = conn.getSocketIO().getRemoteIPEndpoint();
	    PeerID peerID = conn.getRemotePeerID();
		if( ip == null || peerID == null )
		{
			return( false );
		}			
		SimuStunMessage msg = new SimuStunMessage();  
		
		SocketIO io = conn.getSocketIO();			
		// This cast assumes simulation mode, where the connection's SocketIO is a SimuIO;
		// otherwise it throws ClassCastException.
		SimuIO sio = (SimuIO)io;					
		try
		{
		   sio.sendStun(msg, ip);					
		   // The timestamp is reset only after a successful send, so a failed send is retried on
		   // the next call.
		   conn.setTimestamp(MyTimer.getTime());
		   return(true);
		}
		catch( IOException e )
		{
		    //Something went wrong:
			logger.error("ConnectionTable.sendSimuStunKeepalive( ): An IOException was caught: "+e.toString());
			e.printStackTrace();
			return(false);
		}
	}
	
	private boolean sendKeepAlive( P2ppIPConnection conn )
	{		
	    // Get address and port / peer ID for the remote peer:
		IPEndpoint ip = conn.getSocketIO().getRemoteIPEndpoint();
	    PeerID peerID = conn.getRemotePeerID();
		// No keepalive is sent until both the remote endpoint and the peer ID are known.
		if( ip == null || peerID == null )
		{
			return( false );
		}
	
		P2ppCore core = conn.getCore();
		
		// Create a P2P-P msg:
		P2ppMessage probe = new P2ppMessage(0, true, P2ppConstants.PROBE);
		// Add our peer info:
		PeerInfo pi = ChordUtils.createPeerInfoWithAddress( core.getLocalPeerData(), core.getConfigData() );
		probe.peerInfos.addElement( pi );
		
		// Add connect info to the msg:
		probe.setConnectInfo( new ConnectInfo(1, 0) );
		
		// Address the msg with the peer ID and IP endpoint:
		core.sendRequest( probe, new Peer(peerID, ip) );
		
		// Returns true once the request has been handed to the core, whether or not it is later
		// delivered.
		return( true );
	}
}
