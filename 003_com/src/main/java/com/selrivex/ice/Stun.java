package com.selrivex.ice;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
<p><b> A class implementing a STUN functionally. This class handles the
creation of the STUN instance and provides functions for creating and refreshing
the TURN relay. 
<p> For normal session initialization procedures the TURN server is initiated the following way:
<ul> 
<li>The local address of the connection to the TURN server is provided 
to the constructor when it is created:
{@link Stun#Stun(String) Stun}
<li> After constructing the <code>Stun</code> object, the TURN server is connected by calling
{@link Stun#connectToTurnServer(Address) connectToTurnServer}. This creates a
{@link TurnClient turnClient} object which handles the connection to the server.
<li> Finally, the local TURN server functionality can be enabled with
{@link Stun#enableTurnserver(boolean) enableTurnserver}.
</ul>

  @see TurnServer
  @see TurnClient
  @see StunMessage
  @see StunAttribute

 */
public class Stun {
	
	/**
	 * Address of the STUN or TURN server currently in use
	 */
	private Address serverAddress;
	private StunIO stunIO;
	private Vector<StunTransaction> bindingIndicationTransactions;
	private Ice ice;
	private TurnServer turnServer;
	private Hashtable<String, TurnClient> turnClients;
	private Hashtable<String, StunTransaction> requestTransactions;
	private Vector<DataMessage> datagrams;
	private Vector<StunMessage> pendingBindingRequests;
	private P2pSipLogger logger = P2pSipLogger.getInstance();
	private boolean connectionClosed;
	private boolean enableTurnServer;
	private boolean sendEncapsulated;

	/**
	 * Current ICE identifier
	 */
	private String iceID;
	/**
	 * Buffersize for received datagrams
	 */
	private static final int MAX_DATAGRAMS_TO_SAVE = 10;
	/**
	 * Constructor creates Stun instance and binds socket to ipAddress. Constructor starts new thread which waits
	 * receives datagrams.
	 *
	 * @param ipAddress address to which socket is bound.
	 * @throws Exception when socket creation fails.
	 */
	public Stun(String ipAddress) throws Exception{
		// Port 0 leaves the choice of local port to StunIO; the receiver thread is already running
		// when the constructor returns.
		this.initializeStun(ipAddress, 0);
	}

	/**
	 * Constructor creates Stun instance and binds socket to ipAddress and port. Constructor starts
	 * new thread which waits receives datagrams.
	 *
	 * @param ipAddress IP address to bind to
	 * @param port port to bind to
	 * @throws Exception when socket creation fails.
	 */
	public Stun(String ipAddress, int port) throws Exception{
		this.initializeStun(ipAddress, port);
	}

	/**
	 * Number of datagrams dropped because the buffer was full
	 */
	private int temp = 0;

	/**
	 * Creates a connection to STUN server. Constructor sends STUN Binding Request to address
	 * serverAddress and forwards STUN Response to local address. In addition, it starts sending
	 * STUN Binding Indication messages to the server to keep NAT binding
	 * open.
	 *
	 * @param serverAddress the address of the STUN server.
	 * @return Response object which contains the reflexive address.
	 * @throws Exception when StunTransaction constructor or for some reason connection to
	 * STUN server fails.
	 */
	public Response connectToStunServer(Address serverAddress) throws Exception{
		// Construct a new Binding Request transaction. Deliver StunMessage to server
		StunMessage message = new StunMessage(StunMessage.BINDING_METHOD, StunMessage.REQUEST, StunMessage.createTransactionID());
		// Server address is passed as both destination and relay, so handleSuccessResponse and
		// getStunMessage match this transaction by that address.
		StunTransaction transaction = new StunTransaction(this.stunIO, message, serverAddress, serverAddress, false);
		transaction.setIceID(iceID);
		logger.log("STUN"+iceID+": Connects to STUN server "+serverAddress+"...", 5);
		// Blocks until handleSuccessResponse notifies the transaction lock; connectToServer throws
		// when no response came and retransmissions were not cancelled.
		this.connectToStunServer(transaction);
		// If StunServer does not respond
		if(!transaction.getResponseReceived()) return null;

		// Keep NAT binding open with Binding Indications
		StunMessage message2 = new StunMessage(StunMessage.BINDING_METHOD, StunMessage.INDICATION, StunMessage.createTransactionID());
		// Class 1 makes this an Indication, which expects no response and is not put in
		// requestTransactions; it only keeps the NAT mapping open.
		StunTransaction transaction2 = new StunTransaction(this.stunIO, message2, serverAddress, serverAddress, false);
		transaction2.scheduleKeepAlives();
		synchronized(bindingIndicationTransactions){
			this.bindingIndicationTransactions.addElement(transaction2);
		}
		// Set only after a response, so a failed attempt leaves the earlier server and send mode
		// in place for send(Address, byte[]).
		this.serverAddress = serverAddress;
		// Traffic through a plain STUN server goes straight to the peer, unlike the TURN case,
		// which encapsulates.
		this.sendEncapsulated = false;
		return transaction.getResponse();
	}

	/**
	 * Allocates TURN server at serverAddress. This is achieved by sending an Allocation Request
	 * message to the server and by starting automatic refreshes of the allocation. Constructor adds turnClient to turnClients
	 * if node sending Allocation Request does not already have connection to TURN server.
	 *
	 * @param serverAddress address of TURN server being allocated.
	 * @return Response which includes relayed and reflexive addresses. Returns null if method fails.
	 * @throws Exception if connection to server already exists.
	 */
	public Response connectToTurnServer(Address serverAddress) throws Exception{
		// Adds necessary STUN attribute to Allocate Request
		StunMessage message = new StunMessage(StunMessage.ALLOCATE_METHOD, StunMessage.REQUEST, StunMessage.createTransactionID());
		// Method 3 with class 0 is an Allocate Request.
		message.addAllocateRequestAttributes();
		StunTransaction transaction = new StunTransaction(this.stunIO, message, serverAddress, serverAddress, false);
		transaction.setIceID(iceID);
		// Only one TURN server is kept at a time: a repeat of the same server throws, and any
		// other server has its refreshes stopped and is dropped.
		synchronized(turnClients){
			// If connection to turn server already exists throw exception.
			if(turnClients.containsKey(serverAddress.toString())){
				String errorMessage = "STUN"+iceID+": Connection to Turn server "+serverAddress+" already exists";
				logger.log(errorMessage, 5);
				throw new Exception(errorMessage);
			}
			// If connections to other turn servers exist, stop their refreshes.
			if(!turnClients.isEmpty()){
				Enumeration<TurnClient> e = turnClients.elements();
				while(e.hasMoreElements()){
					// Zero expiry stops that client's refresh cycle before the client is dropped
					// from the table.
					e.nextElement().setNewTimeToExpiry(0L);
				}
				turnClients.clear();
			}
		}
		TurnClient client = new TurnClient(stunIO);
		client.setIceID(iceID);
		client.setTurnServerAddress(serverAddress);
		// Must be stored before the request goes out, because handleSuccessResponse looks this
		// client up by server address to set its expiry; without it the Allocate Response would
		// hit a null client.
		turnClients.put(serverAddress.toString(), client);
		// Sends request to server
		logger.log("STUN"+iceID+": Connects to TURN server "+serverAddress+"...", 5);
		// Uses connectToServer directly instead of connectToStunServer, since the Allocate
		// Response is logged below with its relayed address.
		try{
			this.connectToServer(transaction);
		}
		catch(Exception e){
			turnClients.remove(serverAddress.toString());
			throw e;
		}
		// If server does not respond
		if(!transaction.getResponseReceived()){
			turnClients.remove(serverAddress.toString());
			return null;
		}

		logger.log("STUN"+iceID+": Receives Allocate Response to "+this.getHostAddress()+" from "+serverAddress+"\n"+
						"------------ Transaction ID: "+BytesUtil.bytesToDecimalString(message.getStunHeader().getTransactionID())+"\n"+
						"------------ Reflexive address is "+transaction.getResponse().getReflexiveAddress()+"\n"+
						"------------ Relayed address is "+transaction.getResponse().getRelayedAddress(), 5);
		// Keep NAT open at server
		StunMessage message2 = new StunMessage(StunMessage.BINDING_METHOD, StunMessage.INDICATION, StunMessage.createTransactionID());
		StunTransaction transaction2 = new StunTransaction(this.stunIO, message2, serverAddress, serverAddress, false);
		transaction2.scheduleKeepAlives();
		synchronized(bindingIndicationTransactions){
			this.bindingIndicationTransactions.addElement(transaction2);
		}
		this.serverAddress = serverAddress;
		// From here on, send(Address, byte[]) wraps data for relaying through this TURN server.
		this.sendEncapsulated = true;
		// Start automatic refreshment to server.
		client.refreshAllocation();
		return transaction.getResponse();
	}

	/**
	 * Method gets host address of stunIO. Variable stunIO includes bounded socket.
	 *
	 * @return host address of bounded socket
	 */
	public Address getHostAddress(){
		return this.stunIO.getHostAddress();
	}

	/**
	 * Stops STUN Binding Indications. This method cancels scheduled indications from all
	 * StunTransactions saved to bindingIndicationTransactions vector. Then bindingIndicationTransactions is
	 * cleared
	 */
	public void stopStunKeepAlives(){
		// Only the stop calls are under the lock; the clearing that follows runs outside it, so an
		// entry added by another thread in between is removed without being stopped.
		synchronized(this.bindingIndicationTransactions){
			for(int i=0; i<this.bindingIndicationTransactions.size(); ++i){
				StunTransaction transaction = this.bindingIndicationTransactions.elementAt(i);
				transaction.stopBindingIndications();
			}
		}
		// Vector methods lock the same monitor, so this call is atomic on its own.
		this.bindingIndicationTransactions.removeAllElements();
	}

	/**
	 * Sets whether TURN server is enabled or not. TURN server cannot be used before STUN server
	 * is contacted. Thus, we need mechanism to set TURN server disabled in this period.
	 *
	 * @param enable indicates whether TURN server is enabled or not.
	 */
	public void enableTurnserver(boolean enable){
		logger.log("STUN"+iceID+": TURN Server "+this.getHostAddress()+" enabled: "+enable, 5);
		this.enableTurnServer = enable;
	}

	/**
	 * Stops Turn Server. Sets timeToExpiry to zero, which stops Allocation Refreshes. In addition
	 * this method removes all TurnClients so connection to TURN server is closed automatically.
	 */
	public void stopTurnKeepAlives(){
		// Unlike close(), this neither locks turnClients nor marks clients closed; it only ends
		// refreshes.
		logger.log("STUN"+iceID+": Stops refreshes to TURN server(s).", 5);
		Enumeration<TurnClient> e = this.turnClients.elements();
		while(e.hasMoreElements()){
			TurnClient turnClient = e.nextElement();
			turnClient.setNewTimeToExpiry(0L);
		}
		this.turnClients.clear();
	}

	/**
	 * Return a datagram from the queue of received datagrams. If queue is empty, then
	 * it waits for a packet or until connection is closed.
	 *
	 * @return received datagram
	 */
	public DataMessage receive(){
		synchronized(this.datagrams) {
			// A loop, not a single wait, because a notify may come from close() with the queue
			// still empty.
			while (this.datagrams.isEmpty()) {
				// Returns null once closed, and only when no datagrams remain; queued data is
				// still handed out after close.
				if (this.connectionClosed) return null;
				try {
					this.datagrams.wait();
				}
				catch(InterruptedException ie) {
					logger.log("Stun.receive()"+iceID+": InterruptedException.", 1);
					return null;
				}
			}
			DataMessage datagram = this.datagrams.firstElement();
			this.datagrams.removeElementAt(0);
			return datagram;
		}
	}

	/**
	 * Sends datagram to an address.
	 *
	 * @param dstAddress;  peer who the datagram is sent
	 * @param data; byte array to send
	 * @throws Exception if send fails
	 */
	public void send(Address dstAddress, byte[] data) throws Exception {
		// Uses the mode and server chosen by the most recent successful connectToStunServer or
		// connectToTurnServer.
		this.send(dstAddress, data, sendEncapsulated, this.serverAddress);
	}

	/**
	 * Method gracefully closes all connections.
	 *
	 * @throws Exception if there occur problems when closing the connection
	 */
	public void close() throws Exception {
		logger.log("STUN"+iceID+": Starts closing connection "+this.getHostAddress()+"...", 5);
		// Set first so the receiver loop, receive() and the exception handlers treat later
		// failures as part of shutdown and stay quiet.
		this.connectionClosed = true;
		// Cancels schedules at StunTransactions related to Binding Indications
		synchronized(this.bindingIndicationTransactions){
			for(int i=0; i<this.bindingIndicationTransactions.size(); ++i){
				StunTransaction transaction = this.bindingIndicationTransactions.elementAt(i);
				transaction.setConnectionClosed();
			}
		}
		this.bindingIndicationTransactions.removeAllElements();
		this.turnServer.setConnectionClosed();
		synchronized(this.turnClients){
			Enumeration<TurnClient> e = this.turnClients.elements();
			while(e.hasMoreElements()){
				e.nextElement().setConnectionClosed();
			}
			this.turnClients.clear();
		}
		synchronized(this.datagrams){
			// Wakes a thread blocked in receive(), which then sees connectionClosed and returns
			// null. notify wakes only one waiter.
			this.datagrams.notify();
		}
		// Closing the socket last ends the blocking StunIO.receive in the receiver thread, which
		// then returns.
		this.stunIO.close();
		logger.log("STUN"+iceID+": Connection closed", 5);
	}

	/**
	 * Sets pointer to ice
	 *
	 * @param ice Ice object which handles ICE procedures.
	 * @param iceID identifier of the ICE instance
	 */
	protected void setIce(Ice ice, String iceID){
		// Once ice is set, Binding Requests carrying PRIORITY also drive ICE processing.
		this.ice = ice;
		this.iceID = iceID;
	}

	/**
	 * Forms and sends STUN message to given server.
	 *
	 * @param transaction StunTransaction to be sent.
	 * @throws Exception if stun transaction fails or server does not respond to request in timely
	 * manner.
	 */
	protected void connectToStunServer(StunTransaction transaction) throws Exception {
		// Sends request to serverAddress.
		this.connectToServer(transaction);
		// Check if we got valid response from server.
		if(!transaction.getResponseReceived()) return;

		logger.log("STUN"+iceID+": Receives Binding Response from "+transaction.getDestinationAddress()+" to "+
						this.getHostAddress()+"\n"+
						"------------ Transaction ID: "+BytesUtil.bytesToDecimalString(transaction.getTransactionID())+"\n"+
						"------------ Reflexive address is "+transaction.getResponse().getReflexiveAddress(), 5);
	}

	/**
	 * Sends datagrams. If sendEncapsulted is set to true, then the datagram is encapsulated
	 * and sent via serverAddress
	 *
	 * @param dstAddress; peer who the datagram is sent
	 * @param data byte array to send
	 * @param sendEncapsulated iff data is encapsulated
	 * @param serverAddress TURN server which relays send, if encapsulated	
	 * @throws Exception if sending fails
	 */
	protected void send(Address dstAddress, byte[] data, boolean sendEncapsulated, Address serverAddress) throws Exception{
		this.stunIO.send(dstAddress, data, sendEncapsulated, serverAddress);
	}

	/**
	 * Gets the STUN socket
	 *
	 * @return the STUN socket
	 */
	protected StunIO getStunIO(){
		return this.stunIO;
	}

	/**
	 * Performs all postponed work related to Binding Requests. This method forwards all requests
	 * in pendingBindingRequests vector to performAdditionalServerProceduresForIce.
	 */
	protected void finishPendingBindingRequests(){
		// Locked together with processBindingRequest, so a request cannot be queued while the
		// queue is being drained. The queue is not cleared here, so a second call handles the same
		// requests again.
		synchronized(this.pendingBindingRequests){
			if(this.pendingBindingRequests.isEmpty()) return;
			logger.log("STUN"+iceID+": Finishes processing of postponed requests\n"+
						"------------ Number of requests to process: "+this.pendingBindingRequests.size(), 5);
			for(int i=0; i<this.pendingBindingRequests.size(); ++i){
				StunMessage request = this.pendingBindingRequests.get(i);
				// Uses the source, relay and encapsulation saved on the message when it was
				// postponed.
				this.performAdditionalServerProceduresForIce(request, request.getSourceAddress(), request.getServerAddress(), request.getSendEncapsulated());
			}
		}
	}

	/**
	 * Checks whether connection is closed or not
	 *
	 * @return true if connection is closed
	 */
	protected boolean isConnectionClosed(){
		return this.connectionClosed;
	}

	/**
	 * Constructor called by Stun constructors to initialize member variables.
	 * 
	 * @param ipAddress IP address to bind to
	 * @param port port to bind to
	 * @throws Exception if socket creation fails.
	 */
	private void initializeStun(String ipAddress, int port) throws Exception  {
		this.stunIO = new StunIO(ipAddress, port);
		this.turnServer = new TurnServer(this.stunIO);
		this.bindingIndicationTransactions = new Vector<StunTransaction>();
		this.ice = null;
		this.turnClients = new Hashtable<String, TurnClient>();
		this.requestTransactions = new Hashtable<String, StunTransaction>();
		this.datagrams = new Vector<DataMessage>();
		this.pendingBindingRequests = new Vector<StunMessage>();
		this.sendEncapsulated = false;
		this.enableTurnServer = false;
		this.connectionClosed = false;
		this.iceID = "";
		// The receiver thread starts last, after every collection it touches exists. Otherwise an
		// early datagram could hit a null field.
		Thread receiverThread = new Thread(){
			public void run(){
				receiveDatagrams();
			}
		};
		receiverThread.start();
	}

	/**
	 * Sends STUN message to given server and waits until the transaction lock is notified.
	 * Received responses are handled by handleDatagram method. If response to request is not received
	 * an exception is thrown.
	 *
	 * @param transaction StunTransaction that is sent.
	 * @throws Exception when no response is received from the server.
	 * @throws InterruptedException if quitLock.wait() is interrupted
	 */
	private void connectToServer(StunTransaction transaction) throws Exception {
		// Create new lock for StunTransaction
		Object quitLock = new Object();
		// Each transaction gets its own monitor, so only the thread waiting on this request is
		// woken by notifyLock.
		transaction.setLock(quitLock);

		synchronized(requestTransactions){
			// Registered before sending, so even an immediate response finds its transaction.
			this.requestTransactions.put(BytesUtil.bytesToDecimalString(transaction.getTransactionID()), transaction);
		}
		// Send a message to server.
		synchronized(quitLock){
			try{
				// The send happens while quitLock is held. If the transaction calls notifyLock
				// from another thread, it cannot fire before wait releases the monitor, so the
				// notify is not lost.
				transaction.sendStunMessage();
				// Wait for quitLock.notify
				quitLock.wait();
			}
			catch(InterruptedException ie){
				if(!connectionClosed){
					logger.log("Stun.connectToServer()"+iceID+": InterruptedException.", 1);
				}
				throw ie;
			}
		}
		synchronized(requestTransactions){
			// If we haven't received response and retransmissions were not canceled we will throw exception
			// which indicates that connection to the server failed.
			if(!transaction.getResponseReceived() && !transaction.areRetransmissionsCanceled()){
				String errorMessage = "STUN"+iceID+": No ";
				// Method 1 is Binding
				if(transaction.getStunMessage().getStunHeader().getMethod() == StunMessage.BINDING_METHOD)
					errorMessage += "Binding Response";
				else 
					errorMessage += "Allocate Response";
				errorMessage += " from "+transaction.getDestinationAddress()+" to "+this.getHostAddress()+"\n"+
				"------------ Transaction ID: "+BytesUtil.bytesToDecimalString(transaction.getTransactionID());
				this.requestTransactions.remove(BytesUtil.bytesToDecimalString(transaction.getTransactionID()));
				logger.log(errorMessage, 5);
				throw new Exception(errorMessage);
			}
		}
	}

	/**
	 * When connection is opened, this method will wait data.
	 */
	private void receiveDatagrams(){
		logger.log("STUN"+iceID+": Starts receiving datagrams on "+this.getHostAddress()+"...", 5);
		while(!this.connectionClosed){
			DataMessage datagram = null;
			try{
				datagram = this.stunIO.receive();
			}
			catch(Exception e){
				if(!connectionClosed){
					logger.log("Stun.receiveDatagrams()"+iceID+": "+e.toString(), 1);
				}
				return;
			}
			// Handle all datagrams
			try{
				// parseAddress reads the sender's address from the datagram. Here it is passed as
				// the serverAddress argument, so for unencapsulated traffic the Refresh lookup and
				// the Binding reply both key on the direct sender.
				this.handleDatagram(datagram, false, StunMessage.parseAddress(datagram));
			}
			catch(RuntimeException e){
				// A malformed message is logged and dropped, and only RuntimeException is caught,
				// so one bad packet does not end the receiver loop.
				logger.log("Stun.receiveDatagrams()"+iceID+": Message discarded ("+e.toString()+")", 1);
			}
		}
		logger.log("STUN"+iceID+": Stops receiving datagrams on "+this.getHostAddress(), 5);
	}

	/**
	 * Adds datagram to datagrams vector.
	 *
	 * @param datagram received datagram from network
	 */
	private void addDatagram(DataMessage datagram){
		// Save only user UDP data, so that STUN messages does not consumed buffer size
		synchronized(this.datagrams){
			// At most 10 user datagrams are queued; anything arriving while the queue is full is
			// dropped and counted in temp.
			if(this.datagrams.size() < MAX_DATAGRAMS_TO_SAVE){
				this.datagrams.addElement(datagram);
				// Wakes one reader blocked in receive().
				this.datagrams.notify();
			}
			else{
				temp ++;
				System.out.println("Data buffer full. All: " + temp);
			}
		}
	}

	/**
	 * Handles received datagrams. First it determines whether the datagram is normal user
	 * packet or STUN message. If it was user packet it is stored in datagrams vector.
	 * Otherwise, this method finds out which type of message it was and forwards message
	 * to correct handling method. At this point too other procedures related to incoming
	 * datagrams are performed.
	 *
	 * @param datagram received datagram
	 * @param sendEncapsulated indicates whether received packet is encaplsulated in 
	 * Turn Data Indication or not.
	 * @param serverAddress TURN server which encapsulations the received data, if any.
	 */
	private void handleDatagram(DataMessage datagram, boolean sendEncapsulated, Address serverAddress){
		// If it is userdata do not process it
		if(!StunMessage.isStunMessage(datagram)){
			// Add datagram to datagrams vector.
			logger.log("STUN"+iceID+": Receives a data message.", 5);
			this.addDatagram(datagram);
			return;
		}
		Address source = StunMessage.parseAddress(datagram);
		// Parse STUNMessage.
		StunMessage stunmessage = new StunMessage(datagram);
		short type = stunmessage.getStunHeader().getMethod();
		byte stunClass = stunmessage.getStunHeader().getStunClass();
		// Handle STUN message. Classes: 0 request, 1 indication, 2 success response
		switch(type){
		case StunMessage.BINDING_METHOD: // Binding
			// STUN Binding Response
			if(stunClass == StunMessage.SUCCESS_RESPONSE){
				this.handleSuccessResponse(source, stunmessage, type);
			}
			// STUN Binding Request
			else if(stunClass == StunMessage.REQUEST){
				this.processBindingRequest(source, stunmessage, sendEncapsulated, serverAddress);
			}
			else{
				this.handleOtherStunClasses(stunmessage);
			}
			break;
		case StunMessage.ALLOCATE_METHOD: // Allocate
			// Allocation Response
			if(stunClass == StunMessage.SUCCESS_RESPONSE){
				this.handleSuccessResponse(source, stunmessage, type);
			}
			// Allocation Request 
			else if(stunClass == StunMessage.REQUEST && this.enableTurnServer){
				turnServer.processAllocateRequest(source, stunmessage);
			}
			else{
				this.handleOtherStunClasses(stunmessage);
			}
			break;
		case StunMessage.REFRESH_METHOD: // Refresh
			// Allocation Refresh Response
			if(stunClass == StunMessage.SUCCESS_RESPONSE && turnClients.containsKey(serverAddress.toString())){
				turnClients.get(serverAddress.toString()).processRefreshResponse(source, stunmessage);
			}
			// Allocation Refresh Request
			else if(stunClass == StunMessage.REQUEST && this.enableTurnServer){
				turnServer.processRefreshRequest(source, stunmessage);
			}
			else{
				this.handleOtherStunClasses(stunmessage);
			}
			break;
		case StunMessage.SEND_METHOD: // Send
			// Send Indications are relayed only while the local TURN server is enabled.
			if(stunClass == StunMessage.INDICATION && this.enableTurnServer){
				logger.log("STUN"+iceID+": Receives Send Indication from "+source+" to "+this.getHostAddress()+" ("+datagram.getLength()+" bytes)", 5);
				this.turnServer.processSendIndication(source, stunmessage);
			}
			else{
				this.handleOtherStunClasses(stunmessage);
			}
			break;
		case StunMessage.DATA_METHOD: // Data
			if(stunClass == StunMessage.INDICATION){
				this.processDataIndication(datagram, stunmessage);
			}
			else{
				this.handleOtherStunClasses(stunmessage);
			}
			break;
		default:
			logger.log("STUN"+iceID+": Message discarded (Unknown method)", 1);
		}
	}

	/**
	 * Handles STUN messages with success response class. Finds the request
	 * transaction by transaction ID. Then it checks that StunMessage is right
	 * type of response to the request. After that it creates Response and 
	 * invokes quitLock from correct StunTransaction object.
	 *
	 * @param source address where the STUN message is received from
	 * @param stunmessage STUN message received
	 * @param type method of the message
	 */
	private void handleSuccessResponse(Address source, StunMessage stunmessage, short type){
		synchronized(this.requestTransactions){
			// Storage for reflexive address and relayed address from stunmessage.
			Address reflexiveAddress = new Address();
			Address relayedAddress = new Address();
			// Find correct transaction object based on transaction ID.
			StunTransaction transaction = this.requestTransactions.get(BytesUtil.bytesToDecimalString(stunmessage.getStunHeader().getTransactionID()));
			// We didn't send request, response has been received already or method does not match.
			if(transaction == null || transaction.getResponse() != null || type != transaction.getStunMessage().getStunHeader().getMethod()){
				logger.log("STUN"+iceID+": Message discarded (Success Response)", 5);
			}
			// Binding Response with XOR-MAPPED-ADDRESS (32)
			else if(stunmessage.hasAddressAttribute(StunMessage.XOR_MAPPED_ADDRESS, reflexiveAddress) && type == StunMessage.BINDING_METHOD){
				// Create new Response object from transaction and notify lock from StunTransaction.
				transaction.createResponse(source, reflexiveAddress, null);
				transaction.notifyLock();
				this.requestTransactions.remove(BytesUtil.bytesToDecimalString(stunmessage.getStunHeader().getTransactionID()));
			}
			else if(type == StunMessage.ALLOCATE_METHOD){
				// Allocate Response with XOR-RELAYED-ADDRESS (22)
				if(stunmessage.hasAddressAttribute(StunMessage.RELAYED_ADDRESS, relayedAddress)){
					// The client was stored in connectToTurnServer before the request was sent, so
					// this lookup finds it unless the table was cleared in between.
					this.turnClients.get(transaction.getServerAddress().toString()).setTimeToExpiry(stunmessage.getTimeToExpiry());
					// Create new Response object from transaction and notify lock from StunTransaction.
					transaction.createResponse(source, reflexiveAddress, relayedAddress);
					transaction.notifyLock();
					this.requestTransactions.remove(BytesUtil.bytesToDecimalString(stunmessage.getStunHeader().getTransactionID()));
				}
				else{
					logger.log("STUN"+iceID+": Message discarded (Response without address attribute)", 1);
				}
			}
			else{
				logger.log("STUN"+iceID+": Message discarded (Response without address attribute)", 1);
			}
		}
	}

	/**
	 * Processes Binding Requests. Binding Response is sent to source address indicating
	 * reflexive address used during conversation. Request is forwarded to other methods
	 * if there is ice procedures running binded at local node.
	 *
	 * @param source address where the STUN message came from
	 * @param stunmessage STUN message received
	 * @param sendEncapsulated does the response have to be encapsulated for the TURN server
	 * @param serverAddress TURN server which delivered the Binding Request.
	 */
	private void processBindingRequest(Address source, StunMessage stunmessage, boolean sendEncapsulated, Address serverAddress){
		logger.log("STUN"+iceID+": Receives Binding Request from "+source+" to "+this.getHostAddress()+"\n"+
				"------------ Transaction ID "+BytesUtil.bytesToDecimalString(stunmessage.getStunHeader().getTransactionID()), 5);
		// Put success class and XOR-MAPPED-ADDRESS to StunMessage so peer node knows its reflexive address.
		StunMessage response = new StunMessage(StunMessage.BINDING_METHOD, StunMessage.SUCCESS_RESPONSE, stunmessage.getStunHeader().getTransactionID());
		// The reply reuses the request's transaction ID and sends the sender its own observed
		// address as the reflexive address.
		response.addAddressAttribute(StunMessage.XOR_MAPPED_ADDRESS, source, true);
		// Forward message to source address.
		try{
			logger.log("STUN"+iceID+": Sends Binding Response from "+this.getHostAddress()+" to "+source, 5);
			// Sent the same way the request came in: directly, or through the relaying server when
			// the request arrived in a Data Indication.
			this.send(source, response.toDatagram(), sendEncapsulated, serverAddress);
		}
		catch(Exception e){
			if(!connectionClosed){
				logger.log("Stun.processBindingRequest()"+iceID+": "+e.toString(), 1);
			}
			// If the response cannot be sent, ICE processing of the request is skipped as well.
			return;
		}
		// If ICE procedures are running and if binding request has PRIORITY attribute (36)
		// then forward message to further processing.
		if(ice != null && stunmessage.getStunAttributes().containsKey(String.valueOf(StunMessage.PRIORITY))){
			synchronized(this.pendingBindingRequests){
				// If we have remote candidates forward message for further processing.
				if(ice.hasReceivedPeerCandidates()){
					this.performAdditionalServerProceduresForIce(stunmessage, source, serverAddress, sendEncapsulated);
				}
				// Otherwise save message to pendingBindingRequests and perform additional processing when ready
				else{
					logger.log("STUN"+iceID+": Waiting for peer candidates...\n"+
									"------------ Postpones further processing of Binding Request", 5);
					stunmessage.setAdditionalInformation(source, serverAddress, sendEncapsulated);
					pendingBindingRequests.add(stunmessage);
				}
			}
		}
	}

	/**
	 * Performs ICE procedures for a Binding Request. If the request has USE-CANDIDATE attribute,
	 * the nominated flag of the pair from which request came is updated.
	 *
	 * @param stunmessage STUN message which is processed
	 * @param source address where STUN message came from
	 * @param serverAddress relay of the Binding Request
	 * @param sendEncapsulated true if and only if the data is to be encapsulated in Data/ Send Indication
	 */
	private void performAdditionalServerProceduresForIce(StunMessage stunmessage, Address source, Address serverAddress, boolean sendEncapsulated){
		// Check and take action if role conflict is detected.
		this.ice.detectAndRepairRoleConflicts(stunmessage);

		// Find Peer Reflexive canditate using the PRIORITY attribute (36)
		Candidate prflx = this.ice.learnPeerReflexiveRemoteCandidate(source, 
				BytesUtil.bytesToInt(stunmessage.getStunAttributes().
						get(String.valueOf(StunMessage.PRIORITY)).getValue()), this.getHostAddress());

		// Triggers ice connectivity checks.
		this.ice.triggerChecks(this.getHostAddress(), source, this.getStunMessage(source, serverAddress), sendEncapsulated, prflx);

		// If Binding Request has USE-CANDIDATE attribute (37) then update nominated flag.
		if(stunmessage.getStunAttributes().containsKey(String.valueOf(StunMessage.USE_CANDIDATE))){
			logger.log("STUN"+iceID+": Binding Request from "+source+" to "+this.getHostAddress()+" has "+
							"USE-CANDIDATE attribute\n"+
							"------------ Transaction ID "+BytesUtil.bytesToDecimalString(stunmessage.getStunHeader().getTransactionID()), 5);
			ice.updateNominatedFlag(this.getHostAddress(), source, sendEncapsulated);
		}
	}

	/**
	 * Get STUN message which is saved to transaction. May return null.
	 *
	 * @param source address
	 * @param server address of TURN server which delivered the request
	 * @return StunMessage which is saved to transaction
	 */
	private StunMessage getStunMessage(Address source, Address server){
		synchronized(this.requestTransactions){
			Enumeration<StunTransaction> keys = this.requestTransactions.elements();
			StunTransaction transaction;
			//Search request transactions for STUN message
			while(keys.hasMoreElements()){
				transaction = keys.nextElement();
				// Returns the first match; Hashtable order is unspecified, so with several matches
				// the choice is arbitrary.
				if(transaction.getDestinationAddress().compareTo(source) && transaction.getServerAddress().compareTo(server)){
					return transaction.getStunMessage();
				}
			}
		}
		return null;
	}

	/**
	 * Processes Data Indications. Unwraps data from Data Indication and sends it to handleDatagram method.
	 *
	 * @param packet DataMessage which is encapsulated
	 * @param stunmessage STUN message which is processed
	 */
	private void processDataIndication(DataMessage packet, StunMessage stunmessage){
		// Storage for server address
		Address serverAddress = StunMessage.parseAddress(packet);
		// Storage for peer address
		Address peerAddress = new Address();
		// Storage for packet data
		byte[] data = null;
		// Check that we have valid PEER-ADDRESS (18)
		if(!stunmessage.hasAddressAttribute(StunMessage.PEER_ADDRESS, peerAddress)){
			logger.log("STUN"+iceID+": Data Indication has no PEER-ADDRESS attribute", 5);
			return;
		}
		// Check that we have valid DATA (19)
		if(!stunmessage.getStunAttributes().containsKey(String.valueOf(StunMessage.DATA))){
			logger.log("STUN"+iceID+": Data Indication has no DATA attribute", 5);
			return;
		}
		logger.log("STUN"+iceID+": Receives Data Indication from "+StunMessage.parseAddress(packet)+" to "+
				this.getHostAddress()+" ("+packet.getLength()+" bytes)\n"+
				"------------ Data is from peer "+peerAddress, 5);
		// Get data portion from Data Indication
		data = stunmessage.getStunAttributes().get(String.valueOf(StunMessage.DATA)).getValue();
		// Rewrites the received packet in place, but the next call passes a new DataMessage built
		// from the same values.
		packet.setDescription("datagram://"+peerAddress);
		packet.setData(data, 0, data.length);
		// Send peer data to handleDatagram method where it is seen as normal data.
		this.handleDatagram(new DataMessage("datagram://"+peerAddress, data, data.length), true, serverAddress);
	}

	/**
	 * Handles other STUN method classes. At the moment it prints a debug message. 
	 *
	 * @param stunmessage STUN message received
	 */
	private void handleOtherStunClasses(StunMessage stunmessage){
		// Indication
		if(stunmessage.getStunHeader().getStunClass() == StunMessage.INDICATION){
			logger.log("STUN"+iceID+": Receives Indication", 5);
		}
		// Error response
		else if(stunmessage.getStunHeader().getStunClass() == StunMessage.ERROR_RESPONSE){
			logger.log("STUN"+iceID+": Message discarded (Error Response)", 5);
		}
		// Success response
		else if(stunmessage.getStunHeader().getStunClass() == StunMessage.SUCCESS_RESPONSE){
			logger.log("STUN"+iceID+": Message discarded (Success Response)", 5);
		}
	}
}
