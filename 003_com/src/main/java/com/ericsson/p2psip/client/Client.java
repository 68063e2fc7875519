package com.ericsson.p2psip.client;

import com.ericsson.p2psip.DHTAlgorithm;
import com.ericsson.p2psip.IChordCallbackReceiver;
import com.ericsson.p2psip.IChordTimeoutReceiver;
import com.ericsson.p2psip.ILookupResultReceiver;
import com.ericsson.p2psip.IPingResultReceiver;
import com.ericsson.p2psip.IPublishResultReceiver;
import com.ericsson.p2psip.IRemoveResultReceiver;
import com.ericsson.p2psip.ITunnelResultReceiver;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.LookupUtils;
import com.ericsson.p2psip.chord.PendingLookup;
import com.ericsson.p2psip.chord.PendingLookupTable;
import com.ericsson.p2psip.chord.PendingPing;
import com.ericsson.p2psip.chord.PendingPublish;
import com.ericsson.p2psip.ice.IAppAttachCallbackReceiver;
import com.ericsson.p2psip.ice.IICEErrorReceiver;
import com.ericsson.p2psip.ice.IIncomingAppAttachHandler;
import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.p2ppparser.Expires;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.UnhashedID;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.redir.IPutGet;
import com.ericsson.p2psip.redir.IRedirCallbackReceiver;
import com.ericsson.p2psip.redir.RedirGetResult;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.DataRecord;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Lock;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.MyDatagramSocket;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SecureHashAlgorithm;
import com.ericsson.p2psip.util.SendResult;

import java.io.IOException;
import java.util.Vector;

/**
 * Class Client.
 * <P>
 * Implements a DHT algorithm for P2PP clients.
 * 
 */
public class Client
	extends DHTAlgorithm
	implements IChordTimeoutReceiver, IICEErrorReceiver, IPutGet,
	IRedirCallbackReceiver, ClientStateMachineOwner {

	/**
	 * The data object.
	 */
	private ChordData data;
	/**
	 * The object that handles the actual logging.
	 */
	private P2pSipLogger logger;

	/**
	 * The state machine.
	 */
	private ClientStateMachine stateMachine;

	/**
	 * Table of lookups that are ongoing.
	 */
	private PendingLookupTable pendingLookupsAndStores = new PendingLookupTable();

	/**
	 * Constructor.
	 * 
	 * @param cfgData
	 *            Configuration data (read from file).
	 * @param userName
	 *            The username.
	 * @param overlayData
	 *            Overlay-specific configuration data (an EnrollmentServer
	 *            response).
	 * @param sipIP
	 *            The IP to be used for SIP. Normally this is the same as the
	 *            IP to be used for P2PP.
	 * @param md
	 *            The measurement data object.
	 * @param iccr
	 *            The UA that Chord has to inform of certain events.
	 * @param iiaah
	 *            The Incoming Application Attachment Handler.
	 */
	public Client(ConfigData cfgData, String userName, OverlayData overlayData,
		IPEndpoint sipIP, MeasurementData md, IChordCallbackReceiver iccr,
		IIncomingAppAttachHandler iiaah) {
		String shortUserName = P2ppUtils.getShortUserName(userName);

		// Initializes the logger:
		String logFileName = null;
		// A log file name is passed only in simulation or when getJavaVersion() reports 0;
		// otherwise it stays null.
		if (cfgData.isSimulation()
			|| MyDatagramSocket.getJavaVersion() == 0) {
			logFileName = cfgData.getProperty("logFile");
		}

		LogWriter.getInstance().initialize(cfgData.getIntProperty("logMode"),
			cfgData.getBooleanProperty("writeToLogFile"), logFileName,
			shortUserName, cfgData.getIntProperty("consoleOutputLevel"));
		this.logger = P2pSipLogger.getInstance("Client");
		logger.log("Client.<init>: Logger was initialized.", 0);

		// Creates the state machine:
		this.stateMachine = new ClientStateMachine(cfgData);

		P2ppCore core = new P2ppCore(this);
		// The local peer is built from the IP alone, so no unhashed ID is set; setUserData adds
		// the username later only when "useUnhashedIdInPeerIds" is true.
		Peer localPeerData = new Peer(cfgData.getLocalIP()); // No unhashed ID!
		// The SIP contact shares the P2PP peer ID but carries the separate SIP endpoint.
		Peer sipUserData = new Peer(localPeerData.getPeerID(), sipIP);
		ContactRecord userRecord = new ContactRecord(userName, sipUserData, 0);
		// Instantiates the chord data object:
		this.data = new ChordData(cfgData.getBootstrapPeer(), localPeerData,
			userRecord, overlayData, core, cfgData, iccr, this,
			md, iiaah, this, this, this);
	}

	/**
	 * This operation is not part of the published P2P API.
	 * 
	 * Queries this peer for all information relevant to it. The DHT Algorithm
	 * object creates a DHTEvent object of the appropriate type and fills in the
	 * necessary information about the query parameters.
	 * 
	 * @return DHTEvent The Event object that contains all necessary information
	 *         (both for the temporal representation. and for the P2P
	 *         representation as a XML string.).
	 */
	@Override
	public DHTEvent query() {
		DHTEvent event = new DHTEvent();
		// Type -1 marks that querying is not supported by the client.
		event.setType(-1);
		return event;
	}

	/**
	 * Causes the client desribed by this DHT Algorithm object to join the
	 * overlay. The join method must be filled in by the extending class
	 * developer with the join sequence of his specific overlay algorithm. The
	 * DHTAlgorithm objectcreates a DHTEvent object of the appropriate type and
	 * fills in the necessary information about the join parameters.
	 * 
	 * @return DHTEvent The Event object that contains all necessary information
	 *         (both for the temporal representation. and for the P2P
	 *         representation as a XML string.).
	 */
	@Override
	public DHTEvent join() {
		ChordStateContext context = new ChordStateContext(this.data, logger);
		// Joining is started asynchronously by the state machine, so the returned event of type 15
		// carries no outcome.
		this.stateMachine.applyStartJoin(context);
		// Currently we do not know whether we were able to join successfully,
		// so the returned event has no information.
		return new DHTEvent(15);
	}

	/**
	 * Makes the peer described by this object leave the overlay.
	 * 
	 * @return DHTEvent The Event object that contains all necessary information
	 *         (both for the temporal representation. and for the P2P
	 *         representation as a XML string.).
	 */
	@Override
	public DHTEvent leave() {
		DHTEvent event;
		// Leave runs under the data lock so the state change cannot interleave with lookups,
		// publishes or pings that take the same lock.
		synchronized (this.data.getLock()) {
			logger.enter("Client.leave( )");

			ChordStateContext context = new ChordStateContext(data, logger);
			event = this.stateMachine.applyStartLeave(context);
			logger.log("Exiting method Chord.leave( ).", 5);
		}
		return event;
	}

	/**
	 * Publishes a resource in the DHT.
	 * 
	 * @param resourceID
	 *            The resourceID of the ResourceObject - not a ResourceID object
	 *            to support arbitrary resourceIDs.
	 * @param resourceObject
	 *            The ResourceObject which contains the resource data - not a
	 *            ResourceData instance in order to support arbitrary data.
	 * @param lifeTime
	 *            The lifetime for the resource.
	 * @param kindID
	 *            The 16-bit ID that denotes the resource's kind.
	 * @param putID
	 *            An ID that the application assigns to this Put. It is returned
	 *            in the PutResult object.
	 * @param iprr
	 *            The PublishResultReceiver that receives the result of this
	 *            operation.
	 */
	@Override
	public void publish(byte[] /* ResourceID */resourceID,
		byte[] /* ResourceObject */resourceObject, int lifeTime, int kindID,
		String putID, IPublishResultReceiver iprr) {
		synchronized (this.data.getLock()) {
			// The context is created and discarded; nothing here uses it.
			new ChordStateContext(this.data, logger);

			// Insert the resourceObject into a ResourceObject object:
			ResourceObject reso = new ResourceObject(0, true,
				(short) kindID, resourceID, resourceObject,
				data.getOverlayData().getHashAlgorithmLength());

			// Add an Expires object to the resourceObject object:
			Expires expires = new Expires(0, 600);
			reso.add(expires);

			// The transaction ID returned by the send is the key under which the publish response
			// is later matched back to this putID and receiver; a failed send stores no entry and
			// is reported to the receiver at once.
			SendResult sr = sendPublish(reso);
			if (!sr.isSuccessful()) {
				iprr.receivePublishResult(putID, 1, 496);
				return;
			}
			PendingPublish pp = new PendingPublish(putID, kindID, iprr);
			this.pendingLookupsAndStores.put(sr.getTransactionID(), pp);
		}
	}

	/**
	 * Sends a Publish request into the overlay, telling the next hop (the super
	 * peer) to store the given resource object (XMLResorceObject).
	 * 
	 * @param reso
	 *            ResourceObject to be sent.
	 * @return SendResult containing the result of the send operation.
	 */
	private SendResult sendPublish(ResourceObject reso) {
		P2ppMessage publish = new P2ppMessage(0, false, P2ppConstants.PUBLISH);
		PeerInfo pi = ChordUtils.createPeerInfoWithAddress(this.data
			.getLocalPeerData(), data.getConfigData());
		publish.peerInfos.addElement(pi);

		// The Query flag is not set:
		RequestOptions ro = new RequestOptions(0, false, false, false, false,
			false, false, false);
		publish.requestOptions = ro;

		publish.resourceObjects.addElement(reso);

		// The client has no finger table; its successor is the super peer through which every
		// request is routed, so publishing is impossible without one.
		Peer target = this.data.getRoutingTable().getSuccessor();
		if (target == null) {
			throw new RuntimeException(
				"Client.publish( ): WARNING: Super peer is null.");
		}
		if (target.getIpEndpoint() == null) {
			throw new RuntimeException(
				"Client.publish( ): The routing table returned a peer with a null IP endpoint!");
		}

		ChordStateContext context = new ChordStateContext(this.data, this.logger);
		context.setDestination(target);
		context.setMessageDirection(0);
		SendResult sr = context.getChordData().getCore().sendRequest(publish,
			target, true);
		if (!sr.isSuccessful()) {
			logger.error("Client.publish( ): Failed to send a Publish request.");
		}
		
		return sr;
	}

	/**
	 * Creates a resource object (DataRecord object) containing the given byte
	 * array, assigns the resource id of the data record to the resource name,
	 * and sends a Publish request to the super peer.
	 * 
	 * @param name
	 *            The name of the resource.
	 * @param bytes
	 *            The byte array to be stored in the resource.
	 */
	public void publish(String name, byte[] bytes) {
		logger
			.log(
				"Client.publish( ): A Publish request will be sent"
					+ " to insert a resource record into the DHT. Resource name: "
					+ name, 5);

		// Kind 3 with lifetime 600; this overload registers no pending entry, so no result is ever
		// delivered for it.
		DataRecord dr = new DataRecord(name, 3, 600, bytes);
		ResourceObject reso = new ResourceObject(0, true,
			(short) dr.getKindID(), dr.getResourceID().getBytes(), dr
				.getBytes(), data.getOverlayData().getHashAlgorithmLength());

		// Add an Expires object to the reso object:
		Expires expires = new Expires(0, 600);
		reso.add(expires);

		sendPublish(reso);

		// NOTE: No result receiver to notify of the
		// result of the publish. No verification as
		// well.
	}

	/**
	 * Indicates to the overlay that this peer withdraws its resource. Not
	 * supported by the client; this method does nothing.
	 * 
	 * @param removeID
	 *            An ID that the application assigns to this Remove.
	 * @param key
	 *            The resource ID of the resource to be removed.
	 * @param kindID
	 *            The resource's kind ID.
	 * @param irrr
	 *            The RemoveResultReceiver that receives the result of this
	 *            operation.
	 */
	@Override
	public void remove(String removeID, byte[] /* ResourceID */key, int kindID,
		IRemoveResultReceiver irrr) {
	}

	/**
	 * Retrieves a resource from the overlay. In this method the DHTAlgorithm
	 * object should only fill in the object, and not necessarily send back a
	 * result because a link would need to be established between other peers in
	 * order to return the response/data.
	 * 
	 * @param searchStr
	 *            The search string (name) of the object without the kind at
	 *            the end.
	 * @param lookupID
	 *            An identifier for application, to be able to match events to
	 *            requests.
	 * @param kindID
	 *            The ID (number) corresponding to the kind of the object. Zero
	 *            means any.
	 * @return LookupResult The LookupResult object that contains any relevant
	 *         information. Currently a LookupResult object is still returned
	 *         even if the asynchronous lookup is performed and the specified
	 *         lookupResultReceiver is set.
	 */
	@Override
	public LookupResult lookup(String searchStr, String lookupID, int kindID) {
		LookupResult result = new LookupResult();

		// Perform lookup:
		logger.debug("Client.lookup( ): Trying to obtain the lock.");
		synchronized (this.data.getLock()) {
			logger
				.log(
					"Client.lookup( ): Got the lock. The unhashed ID to be searched for is: '"
						+ searchStr + "'", 4);

			// The search string is hashed into a 20-byte digest, which becomes the resource ID
			// looked up; getBytes uses the platform default charset, so peers must agree on it for
			// identical names to hash alike.
			byte[] searchStrBytes = searchStr.getBytes();
			byte[] digest = new byte[20];
			SecureHashAlgorithm.computeMessageDigest(searchStrBytes,
				searchStrBytes.length, digest);
			PeerID resourceID = new PeerID(digest);

			this.sendLookup(resourceID, kindID, searchStr, result, lookupID);

			logger.log("Exiting method Chord.lookup( ).", 5);
		}

		result.setLookupID(lookupID);
		// TODO: Properly set the the status field. See the
		// sendLookup(...) method.

		return result;
	}

	/**
	 * Sends the lookup request and adds the LookupObject transaction to the
	 * ongoing lookups. Not synchronized.
	 * 
	 * @param resourceID
	 *            The resourceID to be searched for.
	 * @param kindID
	 *            The kind-ID of the resource.
	 * @param searchStr
	 *            The search-string (used only to provide feedback to the user
	 *            by showing it on the GUI).
	 * @param result
	 *            The LookupResult object that will be returned to the
	 *            application..
	 * @param lookupID
	 *            The lookup ID of the lookup to be performed.
	 * @return PendingLookup The PendingLookup instance that will be added to
	 *         the ongoing lookups, or null if the request could not be sent.
	 */
	private PendingLookup sendLookup(PeerID resourceID, int kindID,
		String searchStr, LookupResult result, String lookupID) {

		// Load a new execution-context/object:
		ChordStateContext context = new ChordStateContext(data, logger);

		// TODO: Optimize by taking only the TCPPeerInfoID instead of the
		// 	 whole TCPPeerInfo object.
		PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context
			.getChordData().getLocalPeerData(), data.getConfigData());

		// Sending the LookupObject request (SUPER PEER):
		P2ppMessage lookup = new P2ppMessage(0, false, P2ppConstants.LOOKUP_OBJECT);
		lookup.peerInfos.addElement(pi);

		// If the 'useResNameInLookups' option is set to true, also send the
		// resource-name along with its resource ID.
		if (data.getConfigData().getBooleanProperty("useResNameInLookups")) {
			byte[] uhiBytes = searchStr.getBytes();
			UnhashedID uhi = new UnhashedID(1,
				uhiBytes.length, uhiBytes);
			PeerInfo resIDpi = new PeerInfo(0,
				resourceID.getLength(), resourceID.getBytes(),
				(short) resourceID.getLength());
			resIDpi.add(uhi);
			lookup.peerInfos.addElement(resIDpi);
		}

		// TODO: Set the Query Option in the Requestoptions object:
		RequestOptions ro = new RequestOptions(0, false, false, false, false,
			false, false, false);
		lookup.requestOptions = ro;

		ResourceObject resObj = new ResourceObject(0, false,
			(short) kindID, resourceID.getBytes(), null, 20);
		lookup.resourceObjects.addElement(resObj);

		Peer target = this.data.getRoutingTable().getSuccessor();
		// No null check on the successor here, unlike sendPublish; handling of a null target is
		// left to sendRequest.
		SendResult sendResult = this.data.getCore().sendRequest(lookup, target,
			/* useIce: */true);
		if (sendResult.getResult() != 1) {
			String text = "Client.lookup( ): WARNING: Could not send"
				+ " the LookupObject request.";
			logger.log(text, 2);
			data.showText(text);

			// TODO: Properly set the status.
			result.setStatus(8, false);
			return null;
		}
		// The GUI notice is skipped in simulation.
		if (!data.getConfigData().isSimulation()) {
			this.data.showText("A LookupObject request was sent"
				+ " for resource '" + searchStr + "'", "LOOKUP");
		}

		// TODO: Properly set the status.
		result.setStatus(10, true);

		// Lookup was sent successfully. Add it to the ongoing lookups list.
		PendingLookup pl = new PendingLookup(lookupID, kindID);
		// Keyed by the send's transaction ID so that lookupResponseReceived can find this
		// PendingLookup; only reached when the send returned result 1, so failed lookups never
		// enter the table.
		this.pendingLookupsAndStores.put(new Long(sendResult.getTransactionID()), pl);

		return pl;
	}

	/**
	 * Retrieves a resource from the overlay. In this method the DHTAlgorithm
	 * object should fill in the ResponseEvent along with ResponseData if it
	 * wants to return something immediately such as caching information.
	 * 
	 * @param resourceID
	 *            The 160-bit ID of the resource.
	 * @param lookupID
	 *            An identifier for application, to be able to match events to
	 *            requests.
	 * @param kindID
	 *            The ID (number) corresponding to the kind of the object. Zero
	 *            means any.
	 * @param ilrr
	 *            The UA that will receive the result of the lookup.
	 */
	@Override
	public void lookup(byte[] /* ResourceID */resourceID, String lookupID,
		int kindID, ILookupResultReceiver ilrr) {
		
		// Create an empty LookupResult object:
		LookupResult result = new LookupResult();
		// The lookup ID is set first so that the receiver sees it even on the immediate failure
		// path.
		result.setLookupID(lookupID);

		new ChordStateContext(this.data, logger);
		// Perform lookup:
		synchronized (this.data.getLock()) {
			// Instantiate the ID to be looked up:
			PeerID pr = new PeerID(resourceID);

			// Send a LookupObject request into the overlay.
			PendingLookup pl = this.sendLookup(pr, kindID,
				"unknown", result, lookupID);
			// A null PendingLookup means the request was never sent, so the receiver is called at
			// once with the failure status already set in result; otherwise the receiver is
			// attached and notified when the response arrives.
			if (pl == null) {
				ilrr.receiveLookupResult(result);
			} else {
				pl.setLookupResultReceiver(ilrr);
			}
		}
	}

	/**
	 * Returns information about the oveerlay that peers need to know.
	 * 
	 * @return A reference to the OverlayData object containing the overlay
	 *         information.
	 */
	@Override
	public OverlayData getOverlayData() {
		return this.data.getOverlayData();
	}

	/**
	 * Processes an incoming P2PP request by passing it to the state machine.
	 * 
	 * @param request
	 *            The P2PP request object.
	 * @param transaction
	 *            The transaction to which the request belongs.
	 * @param sender
	 *            The sender of the request.
	 * @param conn
	 *            The IP connection on which the request was received.
	 */
	@Override
	public void receiveRequest(P2ppMessage request,
		P2ppTransaction transaction, Peer sender, P2ppIPConnection conn) {
		logger.enter("Client.receiveRequest( )");

		ChordStateContext context = new ChordStateContext(data, logger);
		// The transaction key is carried in the context so the state machine can send its response
		// within the same transaction.
		String transactionKey = transaction.getTransactionKey();
		context.setMessageDirection(1);
		context.setTransactionKey(transactionKey);
		this.stateMachine.apply(request, context);

		logger.exit("Client.receiveRequest( )");
	}

	/**
	 * Receives a response from a request that was previously sent.
	 * 
	 * @param response
	 *            The P2PP response object that was received.
	 * @param transaction
	 *            The transaction to which the response belongs.
	 * @param conn
	 *            The P2ppConnection on which the P2PP response was received.
	 */
	@Override
	public void receiveResponse(P2ppMessage response,
		P2ppTransaction transaction, P2ppIPConnection conn) {
		// The context holds the transaction so response handling can match the originating
		// request.
		ChordStateContext context = new ChordStateContext(data, logger, transaction);

		// Determine incoming message type:
		int reqType = response.commonHeader.requestType();

		logger
			.debug("Entering Client.receiveResponse( ): A "
				+ P2ppUtils.getMessageName(reqType) + " response was received.");

		this.stateMachine.apply(response, context);
		
		// State 1 after the state machine has handled the response triggers terminate(), which
		// does nothing in this class.
		if (context.getChordData().getState() == 1) {
			this.terminate();
		}
		
		logger.log("Exiting Client.receiveResponse( ).", 5);
	}

	@Override
	public boolean removePeer(PeerID peerID, boolean isFailure) {
		// The client keeps no peer set beyond its super peer, so removal always reports success
		// without changing anything.
		return true;
	}

	@Override
	public void timeoutSinceNoAck(int reqType, boolean locallyGenerated,
		String transKey, Peer remotePeer, P2ppMessage request) {
		logger
			.warning("Client.timeoutSinceNoAck( ): The super peer did not return an ACK.");

		// Creates a context for a local request:
		ChordStateContext context = new ChordStateContext(data, logger);
		// The super peer (remotePeer) will be removed from the routing table.
		ClientErrorHandler.handleWaitForAckTimeout(remotePeer,
			request, context, this);
	}

	/**
	 * Is invoked when a request sent from this client has timed out without any
	 * response. The super peer has to be removed from the routing table and
	 * replaced with another one.
	 * 
	 * @param reqType
	 *            The type of the request.
	 * @param locallyGenerated
	 *            True if the request was generated locally.
	 * @param transKey
	 *            The key of the transaction which was associated with the
	 *            request.
	 * @param remotePeer
	 *            Represents the remote peer to which the request was sent.
	 * @param request
	 *            The request that the client sent to the super peer.
	 */
	@Override
	public void transactionTimedOut(int reqType, boolean locallyGenerated,
		String transKey, Peer remotePeer, P2ppMessage request) {
		logger.enter("Client.transactionTimedOut");

		// Creates a context for a local request:
		ChordStateContext context = new ChordStateContext(data, logger);
		// The super peer (remotePeer) will be removed from the routing table.
		ClientErrorHandler.handleTransactionTimeout(remotePeer,
			request, context, this);

		logger.exit("Client.transactionTimedOut");
	}

	/**
	 * Invoked by the Chord Delegate to send error information upon the failure
	 * to send a message to a peer.
	 * 
	 * @param message
	 *            The message to be send.
	 * @param locallyGenerated
	 *            True if the request was generated locally.
	 * @param transKey
	 *            The key of the transaction which was associated with the
	 *            request.
	 * @param remotePeer
	 *            Represents the remote peer to which the request was sent.
	 */
	@Override
	public void receiveSendError(P2ppMessage message,
		boolean locallyGenerated, String transKey, Peer remotePeer) {
		int reqType = message.getCommonHeader().getRequestType();
		String reqName = P2ppUtils.getMessageName(reqType);

		// Creates a context for a local request:
		ChordStateContext context = new ChordStateContext(data, logger);
		if (message.isRequest()) {
			logger.warning("Client.receiveSendError( ): Could not send"
				+ " a " + reqName + " request.");
			// Only failed requests go to the error handler; a failed response is just logged.
			ClientErrorHandler.handleSendError(message, context, this,
				remotePeer);
		} else {
			int respCode = message.getCommonHeader().getResponseCode();
			logger.warning("Client.receiveSendError( ): Could not send"
				+ " a " + respCode + " response to a " + reqName + " request.");
		}
	}

	/**
	 * Invoked when a request was sent successfully. Only logs the event.
	 * 
	 * @param message
	 *            The request that was sent.
	 * @param locallyGenerated
	 *            True if the request was generated locally.
	 * @param transKey
	 *            The key of the transaction which was associated with the
	 *            request.
	 * @param remotePeer
	 *            Represents the remote peer to which the request was sent.
	 */
	@Override
	public void sendingOfRequestSucceeded(P2ppMessage message,
		boolean locallyGenerated, String transKey, Peer remotePeer) {
		String reqName = P2ppUtils.getMessageName(message
			.getCommonHeader().getRequestType());
		logger.debug("Client.sendOfRequestSucceeded( ): A " + reqName
			+ " request was sent successfully.");
	}

	/**
	 * Invoked when a P2PP LookupObject response is received by the framework.
	 * 
	 * @param response
	 *            The received response object.
	 */
	@Override
	public void lookupResponseReceived(P2ppMessage response) {
		ChordStateContext context = new ChordStateContext(data, logger);
		LookupUtils.handleLookupResponse(response, context,
			this.pendingLookupsAndStores);
	}

	/**
	 * Does nothing for the client.
	 */
	@Override
	public void terminate() {
	}

	/**
	 * Returns the ChordData object of the Chord object.
	 * 
	 * @return ChordData The ChordData object of the Chord object.
	 */
	@Override
	public ChordData getData() {
		return data;
	}

	/**
	 * Returns the attached P2pp Core instance.
	 * 
	 * @return P2ppCore The attached P2pp Core.
	 */
	@Override
	public P2ppCore getCore() {
		return this.data.getCore();
	}

	/**
	 * Returns a reference to this instance's configuration data.
	 * 
	 * @return ConfigData A reference to this instance's configuration data.
	 */
	@Override
	public ConfigData getConfigData() {
		return this.data.getConfigData();
	}

	@Override
	public void receiveTimeout(int timeoutType) {
		// Do nothing.
	}

	@Override
	public void receiveIceError(ChordStateContext context) {
		this.stateMachine.applyIceError(context);
	}

	@Override
	public Lock getLock() {
		return this.data.getLock();
	}

	/**
	 * @return ClientStateMachine The state machine.
	 */
	public ClientStateMachine getStateMachine() {
		return this.stateMachine;
	}

	/**
	 * Returns the set of STUN servers to be used with ICE. Only the super peer
	 * can be returned (if it exists).
	 * 
	 * @return Vector The set of STUN servers to be used with ICE.
	 */
	@Override
	public Vector getStunServers() {
		// With a TURN server configured, no STUN servers are returned.
		if (data.getTurnServer() != null) {
			return new Vector();
		}

		ChordStateContext context = new ChordStateContext(data, logger);
		Peer superPeer = data.getRoutingTable().getSuccessor();

		// Without a usable super peer, the ICE core's own STUN list is used; otherwise the super
		// peer alone serves as STUN server.
		if (superPeer == null || superPeer.getIpEndpoint() == null) {
			return data.getIceCore().getStunServers(context);
		}

		Vector v = new Vector();
		v.addElement(superPeer.getIpEndpoint());
		return v;
	}

	/**
	 * @return The TURN server to be used with ICE, as held by the data object.
	 */
	@Override
	public Peer getTurnServer() {
		return this.data.getTurnServer();
	}

	/**
	 * Not needed here because this case is already taken care of when joining
	 * the P2P network.
	 */
	@Override
	public void bootstrapPeerSpecificProcedures() {
		// DO NOTHING
	}

	/**
	 * This operation is not part of the published P2P API and is not
	 * supported by the client.
	 * 
	 * @param userName
	 *            A username for the bootstrap user.
	 * @param contactIP
	 *            The contact IP of the bootstrap user.
	 * @return DHTEvent An event indicating the failure of the operation.
	 */
	@Override
	public DHTEvent bootstrap(String userName, IPEndpoint contactIP) {
		logger.warning("Client.bootstrap( ): This method is not supported.");
		return new DHTEvent(-1);
	}

	/**
	 * PrintMeasurementData is not required here.
	 * 
	 */
	@Override
	public void printMeasurementData() {
		// Not supported here.
	}

	/**
	 * Sets up an application-level connection to the given peer in order to be
	 * able to send arbitrary data along it. The AppAttach request is sent via
	 * the super peer.
	 * 
	 * @param peerID
	 *            The ID of the peer to which an application-level connection
	 *            should be established.
	 * @param iaacr
	 *            The application that wants the application-level connection.
	 * @param key
	 *            A unique key that will be depicted in the AppAttachResult.
	 * @throws IOException
	 *             If the application-level connection cannot be set up.
	 */
	@Override
	public void setupAppConnection(PeerID peerID,
		IAppAttachCallbackReceiver iaacr, String key) throws IOException {
		ChordStateContext context = new ChordStateContext(this.data, logger);
		// The target has only an ID and no endpoint, so the AppAttach must go through the super
		// peer as next hop.
		Peer target = new Peer(peerID, null);
		// Send the message to the super peer:
		Peer nextHop = this.data.getRoutingTable().getSuccessor();
		this.data.getIceCore().sendAppAttach(context, target, nextHop, iaacr,
			key);
	}

	/**
	 * Not supported by the client; this method does nothing.
	 * 
	 * @param sipIP
	 *            The IP which would be used in the register.
	 * @param userName
	 *            The username of the local user.
	 */
	@Override
	public void registerUser(IPEndpoint sipIP, String userName) {
		// DO NOTHING
	}

	/**
	 * Stores usage information to be sent in the UPDATE/GetKeyResponse message
	 * to the REDIR-service. This method is not supported here.
	 * 
	 * @param kind
	 *            The kind of the service pointers.
	 * @param worstCaseDensity
	 *            Worst case density.
	 */
	@Override
	public void storeServicePointers(int kind, double worstCaseDensity) {
	}

	/**
	 * Sets the local data necessary for the join to work properly and calls
	 * join method.
	 * 
	 * @param userName
	 *            The username of the local user. If this information is
	 *            different from the one in the configuration file, it
	 *            overrides it.
	 * @param contactIP
	 *            The IP to be used for SIP traffic regarding the local peer.
	 * 
	 * @return DHTEvent
	 *         The event containing all necessary information to indicate the
	 *         status of the operation.
	 */
	@Override
	public DHTEvent join(String userName, IPEndpoint contactIP) {
		// Sets the necessary local data:
		this.setUserData(userName, contactIP);

		// Joins the network:
		return this.join();
	}

	/**
	 * Sets the local data necessary for the join to work properly: username and
	 * the IP for the SIP signalling to be used by this DhtAlgorithm.
	 * 
	 * @param userName
	 *            The username of the local user. If this information is
	 *            different from the one already existing, it
	 *            overrides it.
	 * @param contactIP
	 *            The SIP IP of the local user.
	 */
	private void setUserData(String userName, IPEndpoint contactIP) {
		// Check username:
		if (userName != null) {
			if (data.getConfigData().getBooleanProperty("useUnhashedIdInPeerIds")) {
				data.getLocalPeerData().setUnhashedID(userName);
			}

			Peer sipUserData = new Peer(data.getLocalPeerData().getPeerID(),
				contactIP);
			logger.debug("Client.setUserData( ):" + " Username is "
				+ userName);
			ContactRecord userData = new ContactRecord(userName, sipUserData, 0);
			data.setUserData(userData);
			// The log identity is switched to the short form of the new username.
			LogWriter.getInstance().changeId(
				P2ppUtils.getShortUserName(data.getUserData().getUserName()));
			data.showText("Username '" + userName + "' will be used.");
		}
	}

	/**
	 * Not supported by the client; this method does nothing.
	 * 
	 * @param resourceID
	 *            The ID of the resource.
	 * @param dictionaryKey
	 *            The dictionary key of the value.
	 * @param value
	 *            The value to be stored.
	 * @param namespace
	 *            The namespace of the value.
	 * @param putID
	 *            An ID that the application assigns to this Put.
	 */
	@Override
	public void put(byte[] /* ResourceID */resourceID,
		byte[] dictionaryKey, byte[] value, String namespace,
		String putID) {
	}

	/**
	 * Not supported by the client; this method does nothing.
	 * 
	 * @param resourceID
	 *            The ID of the resource.
	 * @param getID
	 *            An ID that the application assigns to this Get.
	 * @param namespace
	 *            The namespace of the value.
	 */
	@Override
	public void get(byte[] resourceID, String getID, String namespace) {
		// Not used here.
	}

	/**
	 * Not supported by the client; this method does nothing.
	 * 
	 * @param resourceID
	 *            The ID of the resource.
	 * @param dictionaryKey
	 *            The dictionary key of the value to be removed.
	 * @param namespace
	 *            The namespace of the value.
	 */
	@Override
	public void remove(byte[] resourceID, byte[] dictionaryKey,
		String namespace) {
		// Not used here.		
	}

	/**
	 * Invoked when a P2PP Publish response is received by the framework.
	 * 
	 * @param response
	 *            The received response object.
	 */
	@Override
	public void publishResponseReceived(P2ppMessage response) {
		logger.enter("Client.publishResponseReceived( )");
		ChordStateContext context = new ChordStateContext(this.data, this.logger);
		LookupUtils.handlePublishResponse(response, context,
			this.pendingLookupsAndStores);
		logger.exit("Client.publishResponseReceived( )");
	}

	/**
	 * Receives the results of the discovery of the closest REDIR-peers. Not
	 * used by the client.
	 */
	@Override
	public void onRedirDiscoveryResult(RedirGetResult result) {
		// Do nothing.
	}

	/**
	 * Receives the results of the REDIR registration. Not used by the client.
	 */
	@Override
	public void onRedirRegistrationResult(RedirResult result) {
		// Do nothing.
	}

	/**
	 * Sends a multihop ping request towards the peer responsible for the
	 * given ID.
	 * 
	 * @param targetID
	 *            The ID to be pinged.
	 * @param pingID
	 *            An ID that the application assigns to this ping.
	 * @param iprr
	 *            The receiver of the ping result.
	 */
	@Override
	public void ping(byte[] targetID, String pingID,
		IPingResultReceiver iprr) {
		// STEP 1: Find which node the command should be sent to.
		if (targetID == null) {
			throw new IllegalArgumentException("Chord.ping( ): Argument"
				+ " targetID is NULL!");
		}

		synchronized (this.data.getLock()) {
			ChordStateContext context = new ChordStateContext(this.data,
				this.logger);

			PeerID resourceID = new PeerID(targetID);
			Peer target = this.data.getRoutingTable()
				.findRemotePeerResponsibleFor(resourceID, context, P2ppConstants.MULTIHOP_PING);

			// STEP 2: Send the request to the peer.
			P2ppMessage lookupPeer = new P2ppMessage(0, true, P2ppConstants.MULTIHOP_PING);

			PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context);
			lookupPeer.peerInfos.addElement(pi);

			int peerIDLen = targetID.length;
			// The destination PeerInfo carries the raw target ID with its own length, so IDs of
			// any size are passed through unchanged.
			PeerInfo destPi = new PeerInfo(0,
				peerIDLen, targetID, (short) peerIDLen);
			lookupPeer.peerInfos.addElement(destPi);

			ChordUtils.addSelfTuningData(context, lookupPeer);

			// Sending the multihop ping request to the node:
			context.setDestination(target);
			context.setMessageDirection(0);
			SendResult sr = this.data.getCore().sendRequest(lookupPeer,
				target, /* useIce: */true);

			// A null or unsuccessful SendResult counts as failure here, reporting 0 to the
			// application immediately; only a successful send is registered as a pending ping.
			if (sr == null || !sr.isSuccessful()) {
				// Inform the application immediately.
				iprr.receivePingResult(pingID, 0);
			} else {
				// Save the transaction ID-PingID correlation:
				PendingPing pp = new PendingPing(pingID, iprr);
				this.pendingLookupsAndStores.put(sr.getTransactionID(), pp);
			}
		}
	}

	/**
	 * Invoked when a P2PP multihop ping response is received by the framework.
	 * 
	 * @param response
	 *            The received response object.
	 */
	@Override
	public void multihopPingResponseReceived(P2ppMessage response) {
		ChordStateContext context = new ChordStateContext(this.data, this.logger);
		LookupUtils.handleMultihopPingResponse(response,
			this.pendingLookupsAndStores, context);
	}

	@Override
	public long getTime() {
		return MyTimer.getTime();
	}

	@Override
	public void tunnel(Vector destList, String tunnelID,
		ITunnelResultReceiver itrr, byte[] tunneledData) {
		LookupUtils.sendTunneledData(destList, this.data, this.logger,
			tunnelID, itrr, this.pendingLookupsAndStores, tunneledData);
	}

	@Override
	public void tunnelResponseReceived(P2ppMessage response) {
		ChordStateContext context = new ChordStateContext(this.data, this.logger);
		LookupUtils.handleTunnelResponse(response,
			this.pendingLookupsAndStores, context);
	}

	@Override
	public byte[] tunneledDataReceived(P2ppMessage request) {
		ChordStateContext context = new ChordStateContext(this.data, this.logger);
		return LookupUtils.tunneledDataReceived(request, context);
	}

	/**
	 * Does not do anything.
	 * 
	 * Handles the response of a REDIR-REMOVE request.
	 */
	@Override
	public void removeResponseReceived(P2ppMessage response) {
		// Do nothing.
	}
}
