package com.selrivex.ice;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Hashtable;

/**
 * This class represents a TURN allocation
 * 
 */ 

public class TurnAllocation {

	/**
	 * Times are in milliseconds: 600000 is 10 min by default, 3600000 is a 1 h cap, and
	 * permissions last 300000, which is 5 min.
	 */
	protected final static long TIME_TO_EXPIRY = 600000;
	private final static long MAX_TIME_TO_EXPIRY = 3600000;
	private final static long PERMISSION_EXPIRY_TIME = 300000;

	// Values used in STUN messages
	private final static short DATA_METHOD = 0x07;
	private final static short DATA = 19;
	private final static short PEER_ADDRESS = 18;
	private final static byte INDICATION = 0x01;

	// Variables
	private StunIO relayedTransportIO;
	private StunIO turnIO;
	private Address relayedTransportAddress;
	private Address clientsReflexiveAddress;
	private Hashtable<String, Long> listOfPermissions;
	
	private P2pSipLogger logger = P2pSipLogger.getInstance();
	
	private byte[] transactionID;
	private long timeToExpiry;
	private long expiryTime;				
	private boolean connectionClosed;
	
	
	// Default constructor needed for class inheritance.
	protected TurnAllocation() {
		
	}
	
	
	/**
	 * Constructor for this class.
	 * @param client Address of the TURN client.
	 * @param transactionID Transaction ID of the Turn Allocation Request.
	 * @param turnIO Stun I/O used by the TURN server to send and receive messages.
	 * @throws Exception If creating a new StunIO object fails.
	 */
	protected TurnAllocation(Address client, byte[] transactionID, StunIO turnIO) throws Exception {
		// Saves the relayed transport address and the reserved port.
		this.turnIO = turnIO;		
		// Binds a new socket on the TURN server's own host with port 0, so each allocation gets
		// its own relayed port.
		relayedTransportIO = new StunIO(this.turnIO.getHostAddress().getAddress(), 0);
		relayedTransportAddress = relayedTransportIO.getHostAddress();

		clientsReflexiveAddress = client;		
		// Keys are peer host strings without port, and values are permission creation times from
		// currentTimeMillis. Lookups synchronize on this table.
		listOfPermissions = new Hashtable<String, Long>();
		
		connectionClosed = false;
		
		timeToExpiry = TIME_TO_EXPIRY;
		this.transactionID = transactionID;

		// Starts a receiver Thread which starts to receive datagrams,
		// encapsulates them inside DataIndications and sends them to the
		// client.
		Thread receiverThread = new Thread() {
			public void run() {
				receiveDatagrams();
			}
		};
		receiverThread.start();
	}

	
	/**
	 * Sends a datagram.
	 * @param peer Peer address given in a Data Request.
	 * @param data User data given in a Data Request.
	 * @throws Exception If sending the datagram fails.
	 */
	protected void send(Address peer, byte[] data) throws Exception {
		relayedTransportIO.send(peer, data);
	}
	

	/**
	 * Gets the client's reflexive address.
	 * @return Clients reflexive address.
	 */
	protected Address getClientsReflexiveAddress() {
		return this.clientsReflexiveAddress;
	}
	
	/**
	 * Gets the relayed transport address.
	 * @return Relayed transport address.
	 */
	protected Address getRelayedTransportAddress() {
		return this.relayedTransportAddress;
	}

	/**
	 * Gets the list of permissions.
	 * @return List of permissions (list of addresses and the times the
	 * permissions were made for.
	 */
	protected Hashtable<String, Long> getListOfPermissions() {
		// Returns the live table, so callers that change it should synchronize on it as
		// receiveDatagrams does.
		return this.listOfPermissions;
	}

	
	/**
	 * Gets the transaction ID of the Allocation Request of this
	 * TURN allocation.
	 * @return ByteArray containing the Transaction ID.
	 */
	protected byte[] getTransactionID() {
		return transactionID;
	}
	
	/**
	 * Closes the connection to the TURN server.
	 */
	protected void setConnectionClosed() {
		// The flag is set before the socket is closed, so the receive exception that follows is
		// logged as a normal close, not an error.
		connectionClosed = true;
		
		// Closes the socket.
		relayedTransportIO.close();
	}
	
	/**
	 * Sets the time to expiry of this relayed transport address.
	 * @param timeToExpiry Time to expiry.
	 */
	protected void setTimeToExpiry(long timeToExpiry) {
		// Sets the timeToExpiry. A requested value bigger than the maximum
		// is set to the maximum; a non-zero value smaller than the default
		// is set to the default.
		if (timeToExpiry > MAX_TIME_TO_EXPIRY) {
			this.timeToExpiry = MAX_TIME_TO_EXPIRY;
		}
		else if (timeToExpiry < TIME_TO_EXPIRY && timeToExpiry != 0) {
			this.timeToExpiry = TIME_TO_EXPIRY;
		}
		else {
			this.timeToExpiry = timeToExpiry;
		}

	}
	
	/**
	 * Sets expiry time of this allocation.
	 */
	protected void setExpiryTime() {
		// Uses the current timeToExpiry, so setTimeToExpiry must run first for a new lifetime to
		// take effect.
		expiryTime = System.currentTimeMillis() + timeToExpiry;
	}
	
	/**
	 * Gets the time when the allocation expires.
	 * @return Expiry time of this allocation in milliseconds.
	 */
	protected long getExpiryTime() {
		return expiryTime;
	}

	/**
	 * Gets the amount of time until expiry of this allocation.
	 * @return The time to expiry in milliseconds.
	 */
	protected long getTimeToExpiry() {
		return timeToExpiry;
	}
	
	/**
	 * Receives datagrams from the allocated relayed transport address, 
	 * adds the received message (and address/port information inside
	 * PEER-ADDRESS attribute) inside the DATA-attribute of a DataIndication 
	 * message and sends the DataIndication to the TURN client.
	 */
	private void receiveDatagrams() {
		DataMessage receivedMessage = null;
		Address peerAddress = null;
		StunMessage dataIndication = null;
		
		logger.log("TURN ALLOCATION [" + relayedTransportAddress + "]: Listening...", 5);

		while (!connectionClosed) {
			
			try {
				// Receives datagrams from the Internet.
				receivedMessage = relayedTransportIO.receive();
			}
			catch (Exception e) {
				if (!connectionClosed) {
					logger.log("TurnAllocation.receiveDatagrams(): " + e.toString(), 1);
				}
				else {
					logger.log("TURN ALLOCATION [" + relayedTransportAddress + "]: Closed", 5);
				}
				return;
			}

			// Saves the peer Address.
			peerAddress = StunMessage.parseAddress(receivedMessage);
			
			// Checks the permissions list.
			synchronized (listOfPermissions) {
				if (!listOfPermissions.containsKey(peerAddress.getAddress().toString())) {
					logger.log("TURN ALLOCATION [" + relayedTransportAddress + "]: No permission for " + peerAddress, 5);
					continue;
				}
				else {
					// Checks if the permission is still valid.
					long permitTime = (listOfPermissions.get(peerAddress.getAddress().toString())).longValue();
					if ((System.currentTimeMillis() - permitTime) > PERMISSION_EXPIRY_TIME) {
						logger.log("TURN ALLOCATION [" + relayedTransportAddress + "]: Permission no longer " +
											"valid for " + peerAddress, 5);
						continue;
					}
				}
			}			
			
			// Encapsulates the received data inside the DataIndication.
			dataIndication = new StunMessage(DATA_METHOD, INDICATION, StunMessage.createTransactionID());
			dataIndication.addAddressAttribute(PEER_ADDRESS, peerAddress, false);
			// Copies only the received length, because the datagram buffer may be larger than the
			// payload.
			byte[] data = new byte[receivedMessage.getLength()];
			System.arraycopy(receivedMessage.getData(), 0, data, 0, data.length);
			dataIndication.addAttribute(DATA, data);
			
			// Sends the DataMessage to the TURN client.
			try {
				
				logger.log("TURN ALLOCATION [" + relayedTransportAddress + "]: Sends Data Indication\n" +
						"------------ " + receivedMessage.getLength() + " bytes from " + peerAddress + " to " + 
						clientsReflexiveAddress, 5);
				turnIO.send(clientsReflexiveAddress, dataIndication.toDatagram());
			}
			catch(Exception e) {
				if (!connectionClosed) {
					logger.log("TurnAllocation.receiveDatagrams: IOException.", 1);
				}
				// A single failed send to the client ends the receive loop for good.
				return;
			}
		}
	}

}
