package com.ericsson.p2psip.chord;

import com.ericsson.jiam.SrvDscStats;
import com.ericsson.p2psip.DHTAlgorithm;
import com.ericsson.p2psip.IChordCallbackReceiver;
import com.ericsson.p2psip.IChordTimeoutReceiver;
import com.ericsson.p2psip.ILookupResultReceiver;
import com.ericsson.p2psip.IPingResultReceiver;
import com.ericsson.p2psip.IPublishResultReceiver;
import com.ericsson.p2psip.IRemoveResultReceiver;
import com.ericsson.p2psip.ITunnelResultReceiver;
import com.ericsson.p2psip.P2PException;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.ice.IAppAttachCallbackReceiver;
import com.ericsson.p2psip.ice.IICEErrorReceiver;
import com.ericsson.p2psip.ice.IIncomingAppAttachHandler;
import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.DHTCrawler;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.p2ppparser.AckData;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RLookup;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.UnhashedID;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.redir.DictionaryEntry;
import com.ericsson.p2psip.redir.IPutGet;
import com.ericsson.p2psip.redir.IRedirCallbackReceiver;
import com.ericsson.p2psip.redir.RedirGetResult;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.servicediscovery.ServiceDiscovery;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.DataRecord;
import com.ericsson.p2psip.util.DictionaryRecord;
import com.ericsson.p2psip.util.DnsUtils;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Lock;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.SecureHashAlgorithm;
import com.ericsson.p2psip.util.SendResult;
import com.ericsson.p2psip.util.UserNameGenerator;

import java.io.IOException;
import java.util.Vector;

/**
   This class implements the Chord algorithm's state machine.
*/

public class Chord extends DHTAlgorithm implements IChordTimeoutReceiver,
                                                   IICEErrorReceiver,
                                                   IPutGet,
                                                   IRedirCallbackReceiver {
    /*############################################################################
     * ####      DATA MEMBERS
     * ############################################################################
     */

    /** All nodes contain a ChordData object. */
    private ChordData data;


    /** The state machine. */
    private ChordStateMachine stateMachine;


    /** All P2P-SIP peers have a logger. */
    private P2pSipLogger logger;


    /** All our own pending lookups. */
    private PendingLookupTable pendingLookupsAndStores;


    /*############################################################################
     * ####      METHODS
     * ############################################################################
     */


    protected Chord() {
    }


    /** Constructor that only sets the logger. */
    public Chord(P2pSipLogger logger) {
        this.logger = logger;
    }


    /**
       Constructor. It initializes the logger, creates the local peer's data
       structures and instantiates the state machine.
       @param cfgData Configuration data.
       @param userName Username of the local peer.
       @param overlayData Overlay data.
       @param callbackReceiver Application layer callback receiver.
       @param sipIP SIP IP endpoint of the local user.
       @param measurementData Data structure that stores measurements.
       @param iiaah Handler for incoming App-Attach requests.
    */
    public Chord(ConfigData cfgData,
                 String userName,
                 OverlayData overlayData,
                 IChordCallbackReceiver callbackReceiver,
                 IPEndpoint sipIP,
                 MeasurementData measurementData,
                 IIncomingAppAttachHandler iiaah) {
        String shortUserName = P2ppUtils.getShortUserName(userName);
        logger = P2pSipLogger.getInstance("Chord", shortUserName);
        pendingLookupsAndStores = new PendingLookupTable();

        String logFileName = cfgData.getProperty("logFile");
        LogWriter.getInstance().initialize(cfgData.getIntProperty("logMode"),
                                           cfgData.getBooleanProperty("writeToLogFile"),
                                           logFileName,
                                           shortUserName,
                                           cfgData.getIntProperty("consoleOutputLevel"));
        logger.log("Chord.<init>: Logger was initialized.", 0);


        // Create the data structure that represents the local node:
        Peer localPeerData = null;
        // With HIP the Peer-ID comes from the local HIT. Otherwise the Peer constructor derives it
        // from the local IP alone.
        if (cfgData.getBooleanProperty("useHIP")) {
            localPeerData = new Peer(cfgData.getLocalHIT(),
                                     cfgData.getLocalIP());
            logger.info("Chord.<init>: Setting the local Peer-ID based on a HIT: " + cfgData.getLocalHIT().toString());
        } else {
            cfgData.isSimulation();
            localPeerData = new Peer(cfgData.getLocalIP());
        }

        P2ppCore core = new P2ppCore(this);

        // Create the data object that is shared among the state machine and the state contexts:
        Peer sipUserData = new Peer(localPeerData.getPeerID(), sipIP);
        /* We initialize the user data here with the SIP IP address. When
           UserRegistration request is being sent, ChordUtils.createPeerInfoWithAddress
           is called, which may update the address field. */
        ContactRecord userRecord = new ContactRecord(userName, sipUserData, 0);

        this.data = new ChordData(cfgData.getBootstrapPeer(),  // Local peer's view on the bootstrap peer.
                                  localPeerData,               // Local peer's communication endpoint and Peer-ID.
                                  userRecord,                  // Contact record of the local user.
                                  overlayData,
                                  core,                        // P2P-SIP core.
                                  cfgData,                     // Configuration data.
                                  callbackReceiver,            // Application layer callback receiver.
                                  this,                        // Chord acts as the DHT algorithm.
                                  measurementData,
                                  iiaah,                       // Handler for incoming App-Attach requests.
                                  this,
                                  this,
                                  this);

        this.stateMachine = new ChordStateMachine(cfgData);

        UserNameGenerator.setCentralizedUserNameAssignment(cfgData.getBooleanProperty("centralNameAssignment"));

        this.data.setMaintenanceTimerValues(cfgData.getIntProperty("stabilizeInterval"),
                                            cfgData.getIntProperty("fixFingersInterval"),
                                            cfgData.getIntProperty("checkPredInterval"),
                                            cfgData.getIntProperty("selfLookupInterval"));

        // The constructor runs the bootstrap procedures only after the maintenance timer values
        // are set, so fast-startup values override the normal ones here.
        if (cfgData.getBooleanProperty("bootstrapMode")) { // If the local peer is the bootstrap peer, we will take care of some things here.
            bootstrapPeerSpecificProcedures();
        }
    }


    /**
       Performs the procedures that are specific to the bootstrap peer: it sets
       the local peer ACTIVE, stores the local user record and starts maintenance.
    */
    public void bootstrapPeerSpecificProcedures() {
        logger.enter("Chord.bootstrapPeerSpecificProcedures()");
        ConfigData cfgData = data.getConfigData();
        // Fast startup swaps in shorter maintenance intervals. The self-lookup interval stays at
        // its normal configured value.
        if (cfgData.getBooleanProperty("useFastStartUp")) {
            logger.log("Chord.Chord( ): The local peer is the bootstrap peer, and fast startup is being used. Setting maintenance timers to fast startup values.", 5);
            data.setMaintenanceTimerValues(cfgData.getIntProperty("FSStabilizeInterval"),
                                           cfgData.getIntProperty("FSFixFingersInterval"),
                                           cfgData.getIntProperty("FSCheckPredInterval"),
                                           cfgData.getIntProperty("selfLookupInterval"));
        }
        data.setJoinTime(MyTimer.getTime());
        // State 7 is ACTIVE. The bootstrap peer sets it directly because it has no other peer to
        // join through. The join time is recorded first so that it marks the moment the peer
        // became active.
        data.setState(7); //go ACTIVE

        // The local user's contact record is stored in the peer's own resource table, since the
        // bootstrap peer is initially responsible for the whole ID space.
        data.getResourceObjectTable().addElement(this.data.getUserData());

        ChordStateContext context = new ChordStateContext(this.data, this.logger);


        if (cfgData.getBooleanProperty("useTURNServerDiscovery")) {
            int count = data.getIceCore().storeTURNServerPointers(context);
            data.setNumberOfTurnServerRecordsStored(count);
        }

        // Start maintenance:
        ChordState.startMaintenance(context);
        if (cfgData.getBooleanProperty("useDhtCrawler")) {
            data.startSendDhtCrawlerTimer();
        }
        logger.exit("Chord.bootstrapPeerSpecificProcedures()");
    }


    /**
       Sends a P2PP Query request containing the local peer's Peer-Info to the
       bootstrap peer.
       @return The status of query operation
    */
    public DHTEvent query() {
        DHTEvent event = new DHTEvent();
        synchronized (data.getLock()) {

            ChordStateContext context = new ChordStateContext(data, logger);
            // Create a P2P request object and add local node's Peer-Info to it:
            PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context.getChordData().getLocalPeerData(), data.getConfigData());
            P2ppMessage query = new P2ppMessage(0, true, P2ppConstants.QUERY);
            query.peerInfos.addElement(pi);

            // Send the Query to the bootstrap peer (for this statemachine)

            Peer bp = data.getBootstrapPeer();
            context.setDestination(bp);
            context.setMessageDirection(0);
            this.stateMachine.apply(query, context);

            // See if attempt to start peer failed:
            if (data.getState() == 1) {
                event.setType(16);
            } else {
                event.setType(15);
            }
        }
        return event;
    }

    /**
       This method does the actual bootstrapping. It sends a P2PP Bootstrap
       request, which contains the local peer's Peer-Info. The request is either
       broadcast or sent to the unicast overlay address given in the configuration.
       @return The status of bootstrap operation
    */
    public DHTEvent bootstrap(String userName, IPEndpoint contactIP) {
        DHTEvent event = new DHTEvent();
        synchronized (data.getLock()) {
            logger.log("Entering method Chord.boostrap( ).", 6);
            //The username is given, but peerID must still be set.
            setUserData(userName, contactIP);

            ChordStateContext context = new ChordStateContext(data, this.logger);


            // Create a P2P request object and add local node's Peer-Info to it:
            PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context.getChordData().getLocalPeerData(),
                                                               context.getConfigData());
            P2ppMessage bootstrap = new P2ppMessage(0, true, P2ppConstants.BOOTSTRAP);
            bootstrap.peerInfos.addElement(pi);

            // Check if broadcasting or unicasting should be used for bootstrap peer discovery, and at the same time, form the Peer struct for sending a message.
            ConfigData cfgData = data.getConfigData();

            IPEndpoint bootstrapAddr = null;
            // Broadcast discovery always uses UDP. Unicast uses the overlay name with the local
            // port and the configured transport.
            if (cfgData.getBooleanProperty("broadcastBPDiscovery")) { //Use broadcasting for bootstrap peer discovery if the config file contains "broadcastBPDiscovery: true".
                bootstrapAddr = new IPEndpoint(cfgData.getProperty("broadcastIPAddress"),
                                               cfgData.getIntProperty("broadcastPort"),
                                               "udp");
                data.showInfo("Broadcasting a P2PP Bootstrap message to address: " + bootstrapAddr.toStringWithoutTransport(), this.toString());
            } else { //Else use unicasting for bootstrap peer discovery:
                bootstrapAddr = new IPEndpoint(cfgData.getProperty("p2pOverlay"),
                                               cfgData.getIntProperty("localPort"),
                                               cfgData.getProperty("transportProtocol"));
                data.showInfo("Sending a P2PP Bootstrap message to unicast address: " + bootstrapAddr.toStringWithoutTransport(), this.toString());
            }
            // Form a Peer struct for the bootstrap address, and send a request to it:

            Peer temp = new Peer(bootstrapAddr);
            context.setDestination(temp);
            context.setMessageDirection(0);
            stateMachine.apply(bootstrap, context);

            // See if attempt to start peer failed:
            if (data.getState() == 1) {
                event.setType(16);
            } else {
                event.setType(15);
            }

            logger.log("Exiting method Chord.boostrap( ).", 6);
        }
        return event;
    }


    /**
       Sets the user data for the local peer.
       @param userName Desired username, or NULL if a randomly generated name should be used.
       @param contactIP Contact IP endpoint of the user.
    */
    private void setUserData(String userName, IPEndpoint contactIP) {
        //Set the peerID for the local peer if the user does not want to use randomly generated user names.
        if (userName != null) {
            // If username is given, then use it in peerID: If configured, use the unhashed ID for creating the overlay address (peer ID):
            if (data.getConfigData().getBooleanProperty("useUnhashedIdInPeerIds")) {
                data.getLocalPeerData().setUnhashedID(userName); // peerID is set to unhashed ID
            }

            Peer sipUserData = new Peer(data.getLocalPeerData().getPeerID(), contactIP);
            ContactRecord userData = new ContactRecord(userName, sipUserData, 0);
            data.setUserData(userData);
            //change LoggeR
            LogWriter.getInstance().changeId(P2ppUtils.getShortUserName(data.getUserData().getUserName()));
            data.showText("Username '" + userName + "' will be used.");
        }
    }


    /**
       Joins the peer to the network after setting the user data.
       @param userName Desired username, or NULL.
       @param contactIP Contact IP endpoint of the user.
       @return The status of join operation
    */
    public DHTEvent join(String userName, IPEndpoint contactIP) {
        setUserData(userName, contactIP);
        return join();
    }


    /**
       In overlay, join to p2pnetowrk takes place by querying bootstrapnode to which main node is connected to.
       @return The status of join operation
    */
    public DHTEvent join() {
        this.logger.enter("Chord.join( ).");
        return query();
    }


    /**
       For simulation reasons, this method changes the state machine's state to ACTIVE. This method is ONLY to be used in simulations, since a state machine in active state is found only when all bootstrapping and registration processes are done.
    */
    public void startSimulatedPeer() {
        this.data.setState(7);

        ChordStateContext context = new ChordStateContext(this.data, this.logger);

        ChordState.startMaintenance(context);
    }


    /**
     * Updates the DNS with the IP address of the local peer's successor and
     * sends a Bootstrap request to the successor so that it knows it is the
     * new bootstrap peer.
     */
    private void updateSuccessorToDNS(ChordStateContext context) {
        //If the DNS-based BP discovery is being used, and the local peer is a bootstrap peer, the successor will be updated to the DNS server.

        Peer successor = this.data.getRoutingTable().getSuccessor();
        ConfigData cfg = this.data.getConfigData();
        if (successor != null) {

            //Send a dynamic DNS update with the IP address of our successor:
            try {

                data.showText("Updating DNS with successor's IP address.",
                              this.toString());
                // A failed DNS update is only logged. The Bootstrap request to the successor is
                // still sent.
                DnsUtils.updateDns(successor.getIpEndpoint().getIpAddress(), cfg.getProperty("p2pOverlay"));
            } catch (P2PException e) {
                this.logger.error("Chord.updateSuccessorToDNS(): A P2PException was caught: " + e.toString());
            }

            // Create a Bootstrap request object, which will be sent after the DNS update:
            PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context.getChordData().getLocalPeerData(), this.data.getConfigData());
            P2ppMessage bootstrap = new P2ppMessage(0, true, P2ppConstants.BOOTSTRAP);
            bootstrap.peerInfos.addElement(pi);

            // Send the request to our successor, so that he knows that he is the new bootstrap peer:
            this.logger.info("Chord.updateSuccessorToDNS( ): Sending a Bootstrap request to local peer's successor so that the successor" +
                             "will know it's the bootstrap peer.");
            this.data.getCore().sendRequest(bootstrap, successor, true);
        }
    }


    /**
       This method can be called when one wants to crash this node. It stops the timers
       and closes connections immediately to make this node appear to the rest
       of the P2P network as a crashed peer. This can be used e.g. when testing
       failure conditions.
    */
    public void crash() {
        // Timers and connections are stopped under the data lock, so no handler runs halfway
        // through the crash.
        synchronized (this.data.getLock()) {
            this.data.stopTimers();
            try {
                this.data.getConnectionManager().crashAllConnections();
            } catch (IOException e) {
                String error = "Chord.crash( ): An IOException was caught: " + e.toString();
                this.logger.error(error);
                this.logger.logToConsole(error, 1, "Chord");
            }
        }
    }

    /**
       Leaves the P2P overlay network. Sends a ResourceRemove request that contains the
       local node's Peer-Info.
       @return status of remove operation
    */
    public DHTEvent leave() {
        synchronized (this.data.getLock()) {
            this.logger.log("Entering method Chord.leave( ).", 5);

            ChordStateContext context = new ChordStateContext(this.data, this.logger);
            ConfigData cfg = data.getConfigData();

            // If the DNS BP discovery option is enabled and the local peer is the bootstrap peer, we will need to update the DNS with our successor before leaving:
            if (cfg.getBooleanProperty("dnsBasedBPDiscovery") && cfg.getBooleanProperty("bootstrapMode")) {
                updateSuccessorToDNS(context);
            }

            // Create a P2P request object and add local node's Peer-Info to it:
            PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context.getChordData().getLocalPeerData(), this.data.getConfigData());
            P2ppMessage removeObj = new P2ppMessage(0, true, P2ppConstants.REMOVE_OBJECT);
            removeObj.peerInfos.addElement(pi);

            // Add a ResourceObject to our P2PP ResourceRemove message:
            PeerID resourceID = data.getUserData().getResourceID();
            ResourceObject resObj = new ResourceObject(0,
                                                       false,
                                                       (short) 0,
                                                       resourceID.getBytes(),
                                                       null,
                                                       20);
            removeObj.resourceObjects.addElement(resObj);

            // Retrieve the destination of this request as the remote peer responsible for the local peer's ID:
            Peer target = this.data.getRoutingTable().findRemotePeerResponsibleFor(resourceID, context, P2ppConstants.REMOVE_OBJECT);

            // When no responsible peer can be found, the timers are stopped anyway, so the peer
            // ends its maintenance without sending the remove.
            if (target == null) {
                this.logger.log("Chord.leave(): WARNING: Could not find the remote peer responsible for the local node's ID.", 2);
                this.data.stopTimers();
                this.data.showInfo("Leave not done (could not find responsible peer).", this.toString());
                return new DHTEvent(13);
            }
            context.getMeasurementData().setLongOneTimeEventValue(0, MyTimer.getTime());
            // The local peer may itself hold its user's record. A RemoveObject sent into the ring
            // would only come back to it, and the record would then go to the successor with the
            // Leave, so it is removed here and the leave starts at once.
            if (this.data.getRoutingTable().isLocalNodeResponsibleFor(resourceID, context)) {
                this.data.getResourceObjectTable().removeObject(resourceID, context.getMeasurementData(), 0);
                this.data.showText("User de-registration done");
                ChordStateUserDeregistration.startLeaveProcedure(context);
            } else {
                // Send the P2P request to the target:
                context.setDestination(target);
                context.setMessageDirection(0);
                this.stateMachine.apply(removeObj, context);
            }

            // See if attempt to leave failed:
            if (context.getChordData().getState() == 1) {
                return new DHTEvent(16);
            }

            this.logger.log("Exiting method Chord.leave( ).", 5);
            return new DHTEvent(14);
        }
    }

    /* PING
     ***************************************************************************************/
    /** Sends a Multihop Ping request. */
    public void ping(byte[] targetID, String pingID, IPingResultReceiver iprr) {
        if (targetID == null) {
            throw new IllegalArgumentException("Chord.ping( ): Argument targetID is NULL!");
        }
        synchronized (this.data.getLock()) {
            ChordStateContext context = new ChordStateContext(this.data, this.logger);
            PeerID resourceID = new PeerID(targetID);
            Peer target = this.data.getRoutingTable().findRemotePeerResponsibleFor(resourceID, context, P2ppConstants.MULTIHOP_PING);
            P2ppMessage lookupPeer = new P2ppMessage(0, true, P2ppConstants.MULTIHOP_PING);
            PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context); //Add Peer-Info of local node.
            lookupPeer.peerInfos.addElement(pi);

            int peerIDLen = targetID.length;
            PeerInfo destPi = new PeerInfo(0, peerIDLen, targetID, (short) peerIDLen);
            lookupPeer.peerInfos.addElement(destPi);

            context.setDestination(target);
            context.setMessageDirection(0);

            SendResult sr = this.data.getCore().sendRequest(lookupPeer, target, true);
            // A null or unsuccessful send result means the ping was not sent, so the receiver is
            // told right away with result 0. Otherwise the result arrives later through the
            // pending table.
            if (sr == null || !sr.isSuccessful()) {
                iprr.receivePingResult(pingID, 0);
            } else {
                PendingPing pp = new PendingPing(pingID, iprr);
                this.pendingLookupsAndStores.put(sr.getTransactionID(), pp);
            }
        }
    }


    /* TUNNEL
     ***************************************************************************************/
    /** Sends a Tunnel request. */
    public void tunnel(Vector destList, String tunnelID, ITunnelResultReceiver itrr, byte[] tunneledData) {
        LookupUtils.sendTunneledData(destList, this.data, logger, tunnelID, itrr, pendingLookupsAndStores, tunneledData );
    }


    /* PUBLISH
     ***************************************************************************************/
    /**
       Initiates storing a data record in the overlay.
       @param resourceID Resource-ID of the stored object
       @param bytes Data of the stored object
       @param lifeTime Lifetime of the stored object
       @param kindID Resource-kind
       @param putID ID of the publish operation
       @param iprr Receives the result of the publish operation
    */
    public void publish(byte[] resourceID, byte[] bytes, int lifeTime, int kindID, String putID, IPublishResultReceiver iprr) {
        //Start store/publish procedure.
        synchronized (this.data.getLock()) {
            ChordStateContext context = new ChordStateContext(this.data, this.logger);

            DataRecord dr = new DataRecord(resourceID, bytes, lifeTime, kindID);
            SendResult sr = ChordState.publishResource(context, dr, lifeTime);

            // A null send result is reported to the receiver immediately as code 200. This is the
            // path where nothing is pending. The same convention is used in remove and put. A
            // failed send is reported at once as result 1 with code 496; nothing is pending.
            if (sr == null) {
                iprr.receivePublishResult(putID, 0, 200);
            } else if (!sr.isSuccessful()) {
                iprr.receivePublishResult(putID, 1, 496);
            } else {
                PendingPublish pp = new PendingPublish(putID, kindID, iprr);
                this.pendingLookupsAndStores.put(sr.getTransactionID(), pp);
            }
        }
    }


    /**
       Updates the local user data and sends a user registration.
       @param sipIP User's SIP IP endpoint.
       @param userName User's username.
    */
    public void registerUser(IPEndpoint sipIP, String userName) {
        // Update the user data structure:
        Peer sipUserData = new Peer(data.getLocalPeerData().getPeerID(), sipIP);
        ContactRecord userRecord = new ContactRecord(userName, sipUserData, 0);
        data.setUserData(userRecord);

        // Send a P2P User Registration request:
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        ChordState.doUserRegistration(context);
    }

    /**
       Sends a ResourceRemove request to remove a resource.
       @param removeID ID of the remove operation.
       @param key Resource ID.
       @param kindID Resource kind.
       @param irrr Receives the result of the remove operation.
    */
    public void remove(String removeID, byte[] key, int kindID, IRemoveResultReceiver irrr) {
        this.logger.enter("Chord.remove( )");

        PeerID resID = new PeerID(key);
        synchronized (this.data.getLock()) {
            ChordStateContext context = new ChordStateContext(this.data, this.logger);
            SendResult sr = ChordUtils.sendRemoveObject(context, resID, kindID);
            if (sr == null) {
                irrr.receiveRemoveResult(removeID, 0, 200);
            } else {
                PendingRemove pr = new PendingRemove(removeID, kindID, irrr);
                this.pendingLookupsAndStores.put(sr.getTransactionID(), pr);
            }
        }
        this.logger.exit("Chord.remove( )");
    }


    /* APP-ATTACH
     ***************************************************************************************/
    /** Sends an App-Attach request. */
    public void setupAppConnection(PeerID peerID, IAppAttachCallbackReceiver iaacr, String key) throws IOException {
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        Peer target = new Peer(peerID, null);
        Peer nextHop = data.getRoutingTable().findRemotePeerResponsibleFor(peerID, context, P2ppConstants.LOOKUP_OBJECT);
        this.data.getIceCore().sendAppAttach(context, target, nextHop, iaacr, key);
    }


    /**
       Creates a P2PP Lookup-Object for discovering the Resource-Location of a resource.
       @param resourceID Resource-ID.
       @param searchStr Search string from which the Resource-ID was formed.
       @param kindID P2PP kind identifier.
    */
    public static P2ppMessage createLookupRequest(ChordStateContext context,
                                                  PeerID resourceID,
                                                  String searchStr,
                                                  int kindID) {
        ChordData data = context.getChordData();
        PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context.getChordData().getLocalPeerData(), data.getConfigData()); //Add Peer-Info of local node
        P2ppMessage lookup = new P2ppMessage(0, true, P2ppConstants.LOOKUP_OBJECT);
        lookup.peerInfos.addElement(pi);
        if (data.getConfigData().getBooleanProperty("useResNameInLookups")) { //Add the unhashed res ID if configured.
            byte[] uhiBytes = searchStr.getBytes();
            UnhashedID uhi = new UnhashedID(1, uhiBytes.length, uhiBytes);
            PeerInfo resIDpi = new PeerInfo(0, resourceID.getLength(), resourceID.getBytes(), (short) resourceID.getLength());
            resIDpi.add(uhi);
            lookup.peerInfos.addElement(resIDpi);
        }
        RequestOptions ro = new RequestOptions(0, false, false, false, false, false, false, false);
        lookup.requestOptions = ro;
        ResourceObject resObj = new ResourceObject(0,
                                                   false,
                                                   (short) kindID,
                                                   resourceID.getBytes(),
                                                   null,
                                                   20);
        lookup.resourceObjects.addElement(resObj);
        return lookup;
    }


    /**
       Initiates the lookup of a resource. The lookup is answered locally if the
       local peer is responsible for the resource, otherwise a LookupObject
       request is sent.
       @param searchStr Unhashed ID of the resource.
       @param lookupID ID of the lookup.
       @param kindID Resource-kind.
    */
    public LookupResult lookup(String searchStr, String lookupID, int kindID) {
        LookupResult result = new LookupResult();
        ChordStateContext context = new ChordStateContext(data, logger);
        this.logger.debug("Chord.lookup( ): Trying to obtain the lock.");
        synchronized (this.data.getLock()) {
            logger.log("Chord.lookup( ): Got the lock. The unhashed ID to be searched for is: '" + searchStr + '\'', 4);

            // Compute the resource ID:
            byte[] searchStrBytes = searchStr.getBytes();
            // The resource ID is a 20-byte digest of the search string's bytes in the platform
            // default charset.
            byte[] hash = new byte[20];
            SecureHashAlgorithm.computeMessageDigest(searchStrBytes, searchStrBytes.length, hash);
            PeerID resourceID = new PeerID(hash);

            // Check if we are responsible for the resourceID:
            if (this.data.getRoutingTable().isLocalNodeResponsibleFor(resourceID, context)) {
                answerLookupLocally(context, resourceID, searchStr, result, kindID);
            } else { // The local peer is not responsible, so we send a Lookup-Object request to a peer in the routing table that is responsible for the resource ID:
                sendLookupRequest(context, resourceID, searchStr, kindID, result, lookupID);
            }
        }
        result.setLookupID(lookupID);
        return result;
    }


    /** Sends a LookupObject request. */
    private PendingLookup sendLookupRequest(ChordStateContext context, PeerID resourceID, String searchStr, int kindID, LookupResult result, String lookupID) {
        P2ppMessage lookup = Chord.createLookupRequest(context, resourceID, searchStr, kindID);

        PendingLookup pl = null;
        /* Send the Lookup request to the closes peer in the routing table that
           is responsible for the resource ID: */
        Peer target = this.data.getRoutingTable().findRemotePeerResponsibleFor(resourceID, context, P2ppConstants.LOOKUP_OBJECT);
        SendResult sendResult = this.data.getCore().sendRequest(lookup, target, true);
        // Only a send result of 1 counts as sent. Any other value sets status 8 and returns null,
        // which tells the caller that no response will follow.
        if (sendResult.getResult() != 1) {
            this.logger.log("Chord.lookup( ): WARNING: Could not send the LookupObject request.", 2);
                data.showText("WARNING: LookupObject request could not be sent.");
                result.setStatus(8, false);
            } else { // The Lookup request was sent OK:
                if (! data.getConfigData().isSimulation()) {
                    data.showText("A LookupObject request was sent for resource '" + searchStr + '\'', "LOOKUP");
                }
                result.setStatus(10, true);

                // The pending lookup is keyed by transaction ID, so the response handler can find
                // it again. The byte-array lookup attaches its receiver afterwards.
                pl = new PendingLookup(lookupID, kindID);

                this.pendingLookupsAndStores.put(sendResult.getTransactionID(), pl);
        }
        this.logger.log("Exiting method Chord.lookup( ).", 5);
        return pl;
    }


    /**
       Initiates the lookup of a resource. The result is delivered to the given
       lookup result receiver.
       @param resID Resource-ID.
       @param lookupID ID of the lookup.
       @param kindID Resource-kind.
       @param ilrr Receives the lookup result.
    */
    public void lookup(byte[] resID, String lookupID, int kindID, ILookupResultReceiver ilrr) {
        LookupResult result = new LookupResult();
        result.setLookupID(lookupID);
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        synchronized (this.data.getLock()) {
            PeerID resourceID = new PeerID(resID);

            // Check if we are responsible for the resourceID:
            if (this.data.getRoutingTable().isLocalNodeResponsibleFor(resourceID, context)) {
                answerLookupLocally(context, resourceID, "unknown", result, kindID);
                // In the local case and in the send-failure case the receiver is called before
                // this method returns. Otherwise the receiver is called later, from the response
                // handler.
                ilrr.receiveLookupResult(result);
            } else { // The local peer is not responsible, so we send a Lookup-Object request to a peer in the routing table that is responsible for the resource ID:
                PendingLookup pl = sendLookupRequest(context, resourceID, "unknown", kindID, result, lookupID);
                if (pl == null) {
                    ilrr.receiveLookupResult(result);
                } else {
                    //set the LookupResultReceiver here, if the pl is not null.
                    pl.setLookupResultReceiver(ilrr);
                }
            }
        }
    }


    /** This method is called when we are responsible for the resource ID being looked for. */
    private void answerLookupLocally(ChordStateContext context, PeerID resourceID, String searchStr, LookupResult result, int kindID) {
        // The local peer is responsible for the resource object with unhashed ID "searchStr".
        this.logger.log("Chord.lookup( ): The local peer is responsible for the resource object with unhashed ID " + searchStr, 4);
        // Retrieve the resource object from the local peer's resource object table:

        ResourceRecord rr = data.getResourceObjectTable().getObject(resourceID, context, kindID);
        if (rr == null) { // The resource object was not found.
            this.printLookupNotFoundLocally(searchStr);
            result.setStatus(11, false);
        } else { // The resource object was found in the local peer's resource object table.
            if (rr instanceof ContactRecord) { // The resource record points to an IP address of a node where we can contact the object with the given ID.
                ContactRecord cr = (ContactRecord) rr;
                // The highlighted result is shown only at log level 4 or higher, but the lookup
                // result itself is filled in at every level.
                if (this.logger.checkLevel() >= 4) {
                    this.logger.info("Chord.lookup( ): The resource record:\n" + rr.toString());
                    this.data.showHighlightedText("Result of lookup '" + searchStr + "' (local): " + cr.getIpEndpoint().toStringWithoutTransport(), this.toString());
                }
                // The endpoint is copied into a new IPEndpoint, so the lookup result does not
                // share the stored record's object.
                result.setIpEndpoint(new IPEndpoint(cr.getIpEndpoint()));
                result.setStatus(6, true);
                if (data.getConfigData().getBooleanProperty("useHIP")) { //If HIP is used, also the HIT is inserted into the LookupResult.
                    Hit hit = cr.getPeerID().peerIDToHit();
                    result.setHit(hit.getBytes());
                }
                //Give the peer ID to the lookup result:
                result.setFetchedPeerID(cr.getPeerID().getBytes());
            } else { // The resource record contains the data as a byte array.
                // A record that is not a contact record gives raw data only. No endpoint, HIT or
                // Peer-ID is set.
                result.setData(rr.getBytes());
            }
        }
    }


    /** Prints an informative text. */
    private void printLookupNotFoundLocally(String searchStr) {
        if (data.getConfigData().isSimulation()) { // This method should not be used in simulations.
            return;
        }
        logger.log("Chord.lookup( ): WARNING: No resource record with the specified ID exists in the local peer's resource record table, although this peer is responsible for the ID.", 2);
        data.showText("Lookup result (local) for '" + searchStr + "': 404 (user offline)", this.toString());
    }


    /** Returns the overlay data. */
    public OverlayData getOverlayData() {
        return this.data.getOverlayData();
    }


    /**
       This method determines the PeerID that is used for determining the local node's routing responsibility on the received request.
       @param request Request which the local node received from the network.
       @return The determined PeerID.
    */
    public PeerID determineTheIDUsedInRouting(P2ppMessage request) {
        logger.log("Entering method Chord.determineTargetId( ).", 5);
        PeerID result = null;
        int reqType = request.commonHeader.requestType();
        switch (reqType) {
            // Each case takes the routing ID from the header field that the request type carries.
            // A missing field gives null, and the caller then passes null on to the responsibility
            // check.
            case P2ppConstants.JOIN:
                // The Peer-ID is taken from the first Peer-Info object.
                if (request.peerInfos == null || request.peerInfos.isEmpty()) { //Defend against null pointer exceptions.
                    this.logger.log("Chord.determineTargetId( ): WARNING: The request " + P2ppUtils.getMessageName(reqType) +
                                    " does not contain any Peer-Info objects although it should be forwarded based on the first " +
                                    "Peer-Info.", 2);
                    return null;
                }
                result = ((PeerInfo) request.peerInfos.firstElement()).getPeerIDObject();
                break;
            case P2ppConstants.LOOKUP_PEER:
            case P2ppConstants.SELF_LOOKUP:
                // In this case, the Peer-ID must be retrieved from the PLookup header:
                if (request.pLookup == null) {
                    this.logger.log("Chord.determineTargetId( ): WARNING: The request " +
                                    P2ppUtils.getMessageName(reqType) +
                                    " does not contain a PLookup object although it " +
                                    "should be forwarded based on that object.", 2);
                    return null;
                }
                return request.pLookup.getFirstPeerIDObj();
            case P2ppConstants.PUBLISH:
            case P2ppConstants.LOOKUP_OBJECT:
            case P2ppConstants.REMOVE_OBJECT:
                // In this case, the Peer-ID is included within a ResourceObject header:
                if (request.resourceObjects == null || request.resourceObjects.isEmpty()) { //Defend from null pointer exceptions.
                    this.logger.log("Chord.determineTargetId( ): WARNING: The request " +
                                    P2ppUtils.getMessageName(reqType) +
                                    " does not contain any ResourceObject objects although it should be forwarded based on Resource-ID.", 2);
                    return null;
                }
                ResourceObject resObj = (ResourceObject) request.resourceObjects.firstElement();
                return resObj.getResourceIDAsPeerID();
            case P2ppConstants.TUNNEL:
            case P2ppConstants.ATTACH:
            case P2ppConstants.APP_ATTACH:
            case P2ppConstants.MULTIHOP_PING:
                // In these types of requests, the destination is in the second Peer-Info.
                if (request.peerInfos == null || request.peerInfos.size() < 2) { //Defend from null pointer exceptions.
                    this.logger.log("Chord.determineTargetId( ): WARNING: The " + P2ppUtils.getMessageName(reqType) +
                                    " request does not contain enough Peer-Info objects (it " + "contains " +
                                    request.peerInfos.size() +
                                    "). It should be forwarded based on the 2nd Peer-Info.", 2);
                    return null;
                }
                result = ((PeerInfo) request.peerInfos.elementAt(1)).getPeerIDObject();
                break;
            // Type 26 is routed without a Peer-ID. Unknown types throw instead of being guessed.
            case P2ppConstants.BUBBLE_STORM:
                result = null; // No Peer-ID is used for routing this request type.
                break;
            default:
                throw new RuntimeException("Chord.determineTargetId( ): Implementation missing for request type " + reqType);
        }
        this.logger.log("Exiting method Chord.determineTargetId( ).", 5);
        return result;
    }


    /**
       Checks whether forwarding (proxying) of requests is allowed in the specified
       state, and returns a boolean value accordingly.
    */
    private boolean isForwardingAllowedInState(int state) {
        // Forwarding is allowed in every state not listed here, including 7 (ACTIVE).
        boolean result = true;
        // In the following states, the local peer does not forward requests.
        switch (state) {
            case 0:
                result = false;
                break;
            case 1:
                result = false;
                break;
            case 2:
                result = false;
                break;
            case 3:
                result = false;
                break;
            case 4:
                result = false;
                break;
            case 8:
                result = false;
                break;
            case 9:
                result = false;
                break;
            case 10:
                result = false;
                break;
            case 11:
                result = false;
                break;
            case 12:
                result = false;
                break;
            default:
                result = true;
        }
        return result;
    }


    /**
       This method is called when the P2P-SIP core has received a new P2PP request which is a
       new transaction. The local peer then decides if the local peer is the one
       responsible for handling the request or whether it should be forwarded to
       another P2P node.
       @param request P2PP request for a new transaction received from the network.
       @param transaction Data structure for the newly created transaction.
       @param previousHop Sender of the request.
       @param conn Socket through which the request was received.
    */
    public void receiveRequest(P2ppMessage request, P2ppTransaction transaction, Peer previousHop, P2ppIPConnection conn) {
        String transactionKey = transaction.getTransactionKey();
        this.logger.log("Chord.receiveRequest( ): A " + P2ppUtils.getMessageName(request.commonHeader.requestType()) +
                        " request was received.", 5);

        int reqType = request.commonHeader.requestType();

        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        context.setConnection(conn);

        // First check if request should be locally served:
        if (P2ppUtils.isAlwaysLocallyServedRequestType(reqType, data.getConfigData())) { // If this is a type of request that should always be served locally, we do not forward it, but process it locally.
            this.logger.log("Chord.receiveRequest( ): The request will not be forwarded (an always-locally-served request type).", 4);
            receiveLocalRequest(request, transactionKey);
            data.getMeasurementData().incrementCounter(32);
        }
        // Otherwise handle it as a multihop request:
        else {
            receiveMultihopRequest(request, context, transaction, previousHop);
        }

        this.logger.log("Exiting Chord.receiveRequest( ).", 5);

    }


    /** Receive a REQUEST message, that is distributed by many hops */
    private void receiveMultihopRequest(P2ppMessage request, ChordStateContext context, P2ppTransaction transaction, Peer previousHop) {
        this.logger.log("Chord.receiveRequest( ): Not an always-locally-served request type", 6);
        String transactionKey = transaction.getTransactionKey();
        int reqType = request.commonHeader.requestType();
        // Loop detection is skipped for the type-21 request, because for that type this peer's own
        // sender ID is not treated as a loop.
        if (reqType != P2ppConstants.SELF_LOOKUP) {
            // Are we receiving a message from ourselves (= did a loop get created).
            if (ChordUtils.getSender(request, context).compareTo(data.getLocalPeerData()) == 0) {
                int respCode = 492;
                this.logger.log("Chord.receiveRequest( ): WARNING: A loop was detected: the local peer received a request " +
                                "from itself. A " + respCode +
                                " (" + P2ppUtils.getRespReasonPhrase(respCode) + ") error response will be returned. " +
                                "TTL of request: " + request.commonHeader.ttl(), 2);
                P2ppMessage errorResponse = ChordUtils.createResponse(request, respCode, context);
                this.data.getCore().sendResponse(errorResponse, transactionKey);
                ChordUtils.incrementAnswerTimeStatistics(errorResponse, context);
                this.data.getMeasurementData().incrementCounter(15);
                return;
            }
        }


        // BubbleStorm requests are routed by their own rules. They have no Peer-ID to route on
        // (see determineTheIDUsedInRouting), so they leave before the responsibility check.
        if (request.commonHeader.requestType() == P2ppConstants.BUBBLE_STORM) {
            receiveBubbleStorm(request, transaction, previousHop, context);
            return;
        }

        // Determine the ID of the peer that should handle the routing of the request:
        PeerID peerId = determineTheIDUsedInRouting(request);
        /*
          If clients are enabled, requests of these types that are targeted to a
          client in the client table are forwarded to that client.
        */
        if ((reqType == P2ppConstants.APP_ATTACH || reqType == P2ppConstants.TUNNEL) && this.data.getConfigData().getBooleanProperty("enableClients")) {
            this.logger.debug("Chord.receiveMultihopRequest( ): Checking if the " + request.getRequestTypeAsStr() + "request is targeted to " + "a client.");
            // Then check if this request should be forwarded to a client
            Peer client = null;
            if ((client = this.data.getClientTable().get(peerId)) != null) {
                this.logger.debug("Chord.receiveMultihopRequest( ): Forwarding a request to a client.");
                this.data.getCore().sendRequest(request, client, false);
                return;
            } else {
                this.logger.debug("Chord.receiveMultihopRequest( ): The " + request.getRequestTypeAsStr() + " is not targeted to a " + "client.");
            }
        }

        if (this.data.getRoutingTable().isLocalNodeResponsibleFor(peerId, context)) { //Are we responsible for the PeerID?
            this.logger.log("Chord.receiveRequest( ): The request will not be forwarded (local node responsible for the Peer-ID).", 4);
            receiveLocalRequest(request, transactionKey);
            data.getMeasurementData().incrementCounter(32);
        } else { // We are not responsible for the ID, so forward the request to the closest peer that is responsible for the ID:
            forwardRequest(request, transactionKey, context, peerId);
        }

    }


    /** Receive a BS message */
    public void receiveBubbleStorm(P2ppMessage inRequest, P2ppTransaction transaction, Peer previousHop, ChordStateContext context) {
        int weight = this.data.getConfigData().getIntProperty("bubbleStormWeight");
        boolean isBP = this.data.getConfigData().getBooleanProperty("bootstrapMode");
        // A TTL of 1 normally ends the walk here and the request is served locally with a single
        // pending branch. The exception is a bootstrap peer with weight 1: it keeps routing, and
        // if the previous hop has no Peer-ID it takes one from the sender in the message, so the
        // later forward has a target ID.
        if (inRequest.commonHeader.ttl() == 1) {
            if (!(isBP && weight == 1)) {
                this.logger.debug("Chord.receiveBubbleStorm( ): Received a BubbleStorm with TTL=1, so not forwarding it.");
                transaction.setNumberOfPendingBranches(1);
                receiveLocalRequest(inRequest, transaction.getTransactionKey());
                context.getMeasurementData().incrementCounter(32);
                return;
            } else { //if returning to BP, take prev hop from the msg.
                if (previousHop.getPeerID() == null) {
                    Peer sender = ChordUtils.getSender(inRequest, context);
                    previousHop.setPeerID(sender.getPeerID());
                }
            }
        }

        // With an empty routing table the bootstrap peer cannot forward anything. It answers with
        // a contact record that points at itself. This check comes after the TTL-1 branch, so a
        // TTL-1 request that is served locally never gets here.
        if (isBP && this.data.getRoutingTable().isEmpty()) {
            this.logger.info("Chord.receiveBubbleStorm( ): Local peer is BP and its RT is empty. Returning a pointer to the local peer.");
            ContactRecord rr = new ContactRecord("TURN-BP", this.data.getLocalPeerData(), 1);
            ResourceObject ro = new ResourceObject(0, true, (short) 1, rr.getResourceID().getBytes(), rr.getBytes(), 20);
            P2ppMessage response = ChordState.createResponse(inRequest, context);
            response.resourceObjects.addElement(ro);
            transaction.setNumberOfPendingBranches(1);
            this.data.getCore().sendResponse(response, transaction.getTransactionKey());
            return;
        }

        // When the bootstrap peer gets a BubbleStorm whose TTL equals the configured weight, it
        // bumps the TTL by one and sends it back towards the previous hop (or the sender named in
        // the message when the hop has no Peer-ID). One branch is registered, so one response
        // completes the transaction.
        if (isBP && inRequest.commonHeader.ttl() == weight) {
            inRequest.commonHeader.incrementTtl();
            this.logger.info("Chord.receiveBubbleStorm( ): Local peer is BP and BS has max TTL so forwarding the BS req.");
            transaction.setNumberOfPendingBranches(1);
            if (previousHop.getPeerID() == null) {
                Peer sender = ChordUtils.getSender(inRequest, context);
                this.forwardRequest(inRequest, transaction.getTransactionKey(), context, sender.getPeerID());
            } else {
                this.forwardRequest(inRequest, transaction.getTransactionKey(), context, previousHop.getPeerID());
            }
            return;
        }

        RLookup rl = inRequest.getRLookup();
        if (rl == null) {
            throw new NullPointerException("Chord.receiveBubbleStorm( ): The BubbleStorm request does not contain an RLOOKUP object!");
        }
        // A random record of the requested kind is returned, so repeated BubbleStorms can spread
        // the answers over several records. Only when this peer has no record of that kind is the
        // request forked.
        ResourceRecord rr = context.getChordData().getResourceObjectTable().getRandomElement(rl.getKind());
        if (rr != null) {
            if (this.logger.checkLevel() >= 4) {
                this.logger.info("Chord.receiveBubbleStorm( ): The local peer has service records for kind " +
                                 rl.getKind() + ", so returning a service record: " + rr.toString());
            }
            if (rr instanceof ContactRecord) { // Log the details of a contact record.
                ContactRecord cr = (ContactRecord) rr;
                if (this.logger.checkLevel() >= 5) {
                    this.logger.debug("Chord.receiveBubbleStorm( ): The record that will be returned: Peer-ID: " + cr.getPeerID().toHexString() + ", IP endpoint: " + cr.getIpEndpoint().toString());
                }
            }
            P2ppMessage response = ChordState.createResponse(inRequest, context);
            ResourceObject ro = new ResourceObject(0, true, (short) rr.getKindID(), rr.getResourceID().getBytes(), rr.getBytes(), 20);
            response.resourceObjects.addElement(ro);
            transaction.setNumberOfPendingBranches(1);
            this.data.getCore().sendResponse(response, transaction.getTransactionKey());
            return;
        } else {
            forkBubbleStormReq(previousHop, inRequest, transaction, context);
        }
    }


    /**
       This method forks BubbleStorm lookup requests to several peers, since the
       local one did not have a service record with the desired service.
    */
    public void forkBubbleStormReq(Peer previousHop, P2ppMessage inRequest, P2ppTransaction transaction, ChordStateContext context) {
        int splitFactor = this.data.getConfigData().getIntProperty("bubbleStormSplitFactor");
        this.logger.debug("Chord.forkBubbleStormReq( ): The BS will be forked (split factor: " + splitFactor + ").");
        // One branch is added to the transaction for each copy, before that copy is sent. For
        // example, a split factor of 3 gives 3 pending branches and 3 separate message copies. A
        // copy is used so that each forward can decrement its own TTL without touching the others.
        for (int i = 0; i < splitFactor; i++) {
            this.logger.debug("Chord.forkBubbleStormReq( ): Sending BS " + (i + 1) + '/' + splitFactor + '.');
            transaction.incrementNumberOfPendingBranches();
            P2ppMessage outRequest = new P2ppMessage(inRequest);
            // All copies are routed towards the previous hop's Peer-ID. It is the
            // findRemotePeerResponsibleFor call that decides where each copy actually goes.
            forwardRequest(outRequest, transaction.getTransactionKey(), context, previousHop.getPeerID());
        }
    }


    /**
       This method is used to forward the received request to the next hop specified by the next peer in the routing table.
       @param request Request received from the network.
       @param transactionKey Key of the transaction that the request belongs to.
       @param context State machine's context for the request.
       @param targetId Peer-ID used for determining routing responsibility for the request.
    */
    public void forwardRequest(P2ppMessage request, String transactionKey, ChordStateContext context, PeerID targetId) {
        // Forwarded overlay traffic is not sent on the server port:
        if (request.getUseServerPort()) {
            // Forwarded traffic is always moved off the server port, even when the request itself
            // asked to use that port.
            request.setSendOnServerPort(false); //To avoid proxying the overlay traffic on the server port.
        }

        // Does the state machine allow forwarding? If not, answer with an error:
        if (! isForwardingAllowedInState(this.data.getState())) {
            this.logger.log("Chord.forwardRequest( ): Forwarding of requests is not allowed in state " + ChordStateId.stateName(this.data.getState()) + ", so a 406 'Request rejected' response will be sent.", 5);
            P2ppMessage errorResponse = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_STATE, this.data.getLocalPeerData(), this.data.getConfigData());
            this.data.getCore().sendResponse(errorResponse, transactionKey);
            ChordUtils.incrementAnswerTimeStatistics(errorResponse, context);
            return;
        }
        this.logger.log("Chord.forwardRequest( ): The request will be forwarded (proxied) to the closest peer in the routing table.", 4);

        // Retrieve the next peer from the routing table:
        Peer target = this.data.getRoutingTable().findRemotePeerResponsibleFor(targetId, context, request.commonHeader.requestType());

        // If no next hop in routing table was found:
        if (target == null) {
            this.logger.log("Chord.forwardRequest( ): Unable to route the request (findRemotePeerResponsibleFor( ) returned null) so a 495 'Request rejected routing' response will be sent.", 4);
            P2ppMessage errorResponse = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_ROUTING, context);
            this.data.getCore().sendResponse(errorResponse, transactionKey);
            ChordUtils.incrementAnswerTimeStatistics(errorResponse, this.data.getMeasurementData());
            return;
        }

        // Decrement TTL, and if TTL is zero, we do not forward the message anymore. Instead, we answer with an error response:

        request.commonHeader.decrementTtl();
        request.requestType();
        if (request.commonHeader.ttl() <= 0) {
            this.logger.log("Chord.forwardRequest( ): TTL is zero for a " +
                            request.getRequestTypeAsStr() + " request. An error " +
                            "response will be sent.", 2);
            P2ppMessage errorResponse = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_TTL_HOPS,
                                                                  this.data.getLocalPeerData(),
                                                                  this.data.getConfigData());
            this.data.getCore().sendResponse(errorResponse, transactionKey);
            ChordUtils.incrementAnswerTimeStatistics(errorResponse, this.data.getMeasurementData());
            this.data.getMeasurementData().incrementCounter(34);
            return;
        }
        // Optionally print details on which resource is being looked up:
        if (request.commonHeader.requestType() == P2ppConstants.LOOKUP_OBJECT) {
            printLookupObject(request);
        }

        // Forward the request:
        data.getCore().sendRequest(request, target, false);
        long forwardTime = MyTimer.getTime();
        // The forwarding delay is measured from when the request was received to when it was sent.
        // It is cast to int before being averaged.
        long forwardingDelay = forwardTime - request.getTimestamp();
        data.getMeasurementData().updateAverage(11, (int) forwardingDelay);
        data.getMeasurementData().incrementCounter(30);
    }

    private void printLookupObject(P2ppMessage request) {
        if (data.getConfigData().isSimulation()) {
            return;
        }
        if (data.getConfigData().getBooleanProperty("useResNameInLookups")) {
            data.showText("Forwarding a P2PP lookup for '" + ChordUtils.getUnhashedResIDFromLookupObj(request) + '\'', "Chord");
        }
    }




    /**
       This method processes a response locally if the transaction was locally
       initiated, and otherwise forwards it to the previous hop (server side of the transaction).
       @param response   Response received from the network.
       @param transaction    Data structure of the transaction to which the server side belongs.
       @param conn   Socket through which the response was received.
    */
    public void receiveResponse(P2ppMessage response, P2ppTransaction transaction, P2ppIPConnection conn) {
        ChordStateContext context = new ChordStateContext(data, this.logger, transaction);
        context.setConnection(conn); //Set connection.
        boolean isLocallyInitiatedTransaction = transaction.isLocallyInitiatedTransaction();
        String serverSideTransactionKey = transaction.getServerSideTransactionKey();
        int reqType = response.commonHeader.requestType();
        this.logger.log("Entering Chord.receiveResponse( ): A " + P2ppUtils.getMessageName(reqType) + " response was received.", 5);

        if (isLocallyInitiatedTransaction) { //The response should be processed locally if the transaction is locally initiated:
            this.logger.log("Chord.receiveResponse( ): The response will be processed locally.", 5);
            this.stateMachine.apply(response, context);
            // State 1 is the failure state that is tested after every apply. Reaching it while
            // processing a response shuts the algorithm down completely: the timers stop and all
            // connections close.
            if (context.getChordData().getState() == 1) {
                this.terminate();
            }
        } else { //Forward the response to the server side of the transaction:
            this.logger.log("Chord.receiveResponse( ): The response will be forwarded to the server side.", 5);
            // A response forwarded to the server side has its TTL decremented too, just like a
            // forwarded request.
            response.commonHeader.decrementTtl();
            this.data.getCore().sendResponse(response, serverSideTransactionKey);

            long forwardTime = MyTimer.getTime();
            long forwardingDelay = forwardTime - response.getTimestamp();
            this.data.getMeasurementData().updateAverage(11, (int) forwardingDelay);
            //Print details on which resource is being looked up:
            if (response.commonHeader.requestType() == P2ppConstants.LOOKUP_OBJECT) {
                printForwardingLookupResponse(response);
            }
        }
        this.logger.log("Exiting Chord.receiveResponse( ).", 5);
    }


    /** Print forwarding lookup respose */
    private void printForwardingLookupResponse(P2ppMessage response) {
        if (data.getConfigData().isSimulation()) {
            return;
        }
        if (data.getConfigData().getBooleanProperty("useResNameInLookups")) {
            data.showText("Forwarding a P2PP lookup response for \'" + ChordUtils.getUnhashedResIDFromLookupObj(response) + '\'', this.toString());
        }
    }


    /**
       Removes a peer from the routing and resource object tables.
       @param peerID Peer-ID of the removed node.
       @param isFailure True if the peer is removed because of a failure.
    */
    public boolean removePeer(PeerID peerID, boolean isFailure) {
        this.logger.log("Entering Chord.removePeer( ).", 5);
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        boolean result = this.data.removePeer(peerID, context, isFailure);
        this.logger.log("Exiting Chord.removePeer( ).", 5);
        return result;
    }


    /**
       Local requests don't have an incoming server/client;
       the function sends another event to the state machine.
    */
    private void receiveLocalRequest(P2ppMessage request, String transactionKey) {
        this.logger.log("Entering Chord.receiveLocalRequest( ).", 5);
        // The redir counter is incremented only for requests that are marked redir-related.
        if (request.getIsRedirRelated()) {
            this.data.getRedir().getStats().incrementCounter(6);
        }
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        // Direction 1 marks the request as incoming and to be served locally. The transaction key
        // lets the state machine answer on the same transaction.
        context.setMessageDirection(1);
        context.setTransactionKey(transactionKey);
        this.stateMachine.apply(request, context);
        this.logger.log("Exiting Chord.receiveLocalRequest( ).", 5);
    }


    /**
       Performs all actions that result from receiving a timeout. These actions depend on the state machine's
       current state and on the type of the timeout. The approriate event is sent to the state machine, which
       after all is responsible for the handling of events.
    */
    public void receiveTimeout(int timeoutType) {
        this.logger.log("Entering method Chord.receiveTimeout( ).", 5);
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        this.stateMachine.applyTimeout(timeoutType, context);
        this.logger.log("Exiting method Chord.receiveTimeout( ).", 5);
    }


    /**
       This function handles situations where sending a request or a response failed.
       @param message Message that the transaction includes.
       @param locallyGenerated True if the transaction was initiated by the local node, false else.
       @param serverSideTransKey A string that identifies a transaction uniquely. Its value is NULL
       if the transaction is not locally generated.
       @param destination Peer to which the message was destined to.
    */
    public void receiveSendError(P2ppMessage message, boolean locallyGenerated, String serverSideTransKey, Peer destination) {
        this.logger.log("Entering method Chord.receiveSendError( ).", 6);
        int reqType = message.commonHeader.requestType();
        ChordStateContext context = new ChordStateContext(this.data, this.logger);

        if (message.isRequest()) {
            this.logger.log("Chord.receiveSendError( ): The sending of a " + P2ppUtils.getMessageName(reqType) + " request failed.", 4);
            // This is a request.
            if (message.getCommonHeader().requestType() == P2ppConstants.ACK) {
                //Failure to deliver an Ack
                AckData ad = message.getAckData();
                // A failed Ack is only logged. No error handling or error response follows.
                logger.logToConsole("!!!ACK send error. Acked message: " + P2ppUtils.getMessageName(message.getCommonHeader().responseCode()) + " " + ad.getReqOrRespAsString() + "!!!", 1, "Chord");
                return;
            }

            // Do we have a locally generated request from the state machine (and not for example a forwarded request or an Ack).
            if (locallyGenerated) {
                ErrorHandler.handleSendError(message, destination, context, this, locallyGenerated); //void because send error
            } else {
                // Send an error for a failed transaction that was not locally initiated.
                if (serverSideTransKey == null) {
                    throw new IllegalArgumentException("Chord.receiveSendError(): The argument serverSideTransKey is null! Message: " + message.getRequestTypeAsStr() + " " + message.getReqOrRespString());
                }
                this.logger.log("Chord.receiveSendError( ): The transaction was not locally generated, so sending an error response on the server transaction.", 5);
                P2ppMessage errorResponse = ChordUtils.createResponse(message, P2ppConstants.RESPONSE_CODE_REJECTED_SEND_ERR, this.data.getLocalPeerData(), this.data.getConfigData());
                this.data.getCore().sendResponse(errorResponse, serverSideTransKey);
                ChordUtils.incrementAnswerTimeStatistics(errorResponse, this.data.getMeasurementData());
            }
        } else {
            // This is a response.
            this.logger.log("Chord.receiveSendError( ): The sending of a " + P2ppUtils.getMessageName(reqType) + " response failed.", 4);
            ErrorHandler.handleResponseSendError(context, destination);
        }
        this.logger.log("Exiting method Chord.receiveSendError( ).", 6);
    }


    /**
       Invokes the correct state machine event when a request was sent successfully, and no response has been received to it.
       @param message Message that the transaction includes.
       @param locallyGenerated True if the transaction was initiated by the local node, false else.
       @param transKey A string that identifies a transaction uniquely.
       @param remotePeer Peer to which the request was destined to.
    */
    public void sendingOfRequestSucceeded(P2ppMessage message, boolean locallyGenerated, String transKey, Peer remotePeer) {
        if (! message.isRequest()) { //We are interested in requests only.
            return;
        }
        int reqType = message.commonHeader.requestType();
        switch (reqType) {
            // Only type-17 sends are reported on, and they go to the DHT crawler.
            case P2ppConstants.CRAWLER:
                {
                    ChordStateContext context = new ChordStateContext(this.data, this.logger);
                    DHTCrawler.crawlerSendSucceeded(message, context, transKey);
                    break;
                }
            default:
        }
    }


    /**
       This method is called when a Connect sending timer or a WAIT_FOR_ACK
       timer expires. Its purpose is to take the necessary error handling actions.
       @param reqType Request type of the timed-out request.
       @param locallyGenerated True if the local node initiated the transaction, false else.
       @param serverSideTransKey Transaction key on the server side of the transaction (NULL if the transaction is locally generated).
       @param remotePeer Peer to which the request was destined to.
       @param message Message that was received.
    */
    public void timeoutSinceNoAck(int reqType, boolean locallyGenerated, String serverSideTransKey, Peer remotePeer, P2ppMessage message) {
        this.logger.log("Entering method Chord.timeoutSinceNoAck( ): A " + P2ppUtils.getMessageName(reqType) + " client transaction with" + " key '" + serverSideTransKey + "' timed out. Locally " + "generated: " + locallyGenerated + ".", 4);
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        // ErrorHandler runs first for every timeout. A 418 goes back only for forwarded requests,
        // and the timeout counter is incremented in both cases.
        ErrorHandler.handleWaitForAckTimeout(reqType, locallyGenerated, remotePeer, message, context, this);

        //If the server side of the transaction is still open, send an error response:
        if (message.isRequest() && !locallyGenerated) {
            // If the transaction was not locally generated, we will send an error transaction on it. But first, let's do some checks.
            if (serverSideTransKey == null) {
                throw new IllegalArgumentException("Chord.timeoutSinceNoAck( ): Argument serverSideTransKey is null! Message: " + message.getRequestTypeAsStr() + " " + message.getReqOrRespString());
            }
            this.logger.log("Chord.timeoutSinceNoAck( ): The transaction was not locally generated, so sending an error response on the server transaction.", 5);
            P2ppMessage errorResponse = ChordUtils.createResponse(message, P2ppConstants.RESPONSE_CODE_TIMEOUT, context);
            this.data.getCore().sendResponse(errorResponse, serverSideTransKey);
            ChordUtils.incrementAnswerTimeStatistics(errorResponse, this.data.getMeasurementData());
        }
        //The request failure counter is incremented regardless of the source of the request.
        this.data.getMeasurementData().incrementTransactionTimeouts(locallyGenerated, reqType, message.getIsRedirRelated());
    }


    /**
       This method is called when a client transaction has timed out. Its
       purpose is to take the necessary error handling actions.
       @param reqType Request type of the timed-out request.
       @param locallyGenerated True if the local node initiated the transaction, false else.
       @param serverSideTransKey Transaction key on the server side of the transaction (NULL if the transaction is locally generated).
       @param remotePeer Peer to which the request was destined to.
       @param request Message that was received.
    */
    public void transactionTimedOut(int reqType, boolean locallyGenerated, String serverSideTransKey, Peer remotePeer, P2ppMessage request) {
        this.logger.log("Entering method Chord.transactionTimedOut( ): A " + P2ppUtils.getMessageName(reqType) + " client transaction with" + " key '" + serverSideTransKey + "' timed out. Locally " + "generated: " + locallyGenerated + ".", 4);
        ChordStateContext context = new ChordStateContext(this.data, this.logger);

        // A locally generated timeout goes to ErrorHandler. A forwarded one returns 418 on the
        // server-side transaction.
        if (locallyGenerated) { //If the transaction is locally generated, the timeout is handled locally.
            ErrorHandler.handleTransactionTimeout(reqType, remotePeer, request, context, this);
        } else {
            this.logger.log("Chord.transactionTimedOut( ): The transaction was not locally generated, so sending an error response on the server transaction.", 5);
            P2ppMessage errorResponse = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_TIMEOUT, context);
            this.data.getCore().sendResponse(errorResponse, serverSideTransKey);
            ChordUtils.incrementAnswerTimeStatistics(errorResponse, this.data.getMeasurementData());
        }
        //The request failure counter is incremented regardless of the source of the request.
        this.data.getMeasurementData().incrementTransactionTimeouts(locallyGenerated, reqType, request.getIsRedirRelated());
        this.logger.log("Exiting method Chord.transactionTimedOut( ).", 5);
    }


    /** Returns the connection manager. */
    public P2ppCore getCore() {
        return this.data.getCore();
    }


    /** Prints the measurement data. */
    public void printMeasurementData() {
        logger.log("Measurement data:\n---------------------------------------------------------------------\n" + data.getMeasurementData().getStatistics(data.getLocalPeerData().getIpEndpoint(), this.data) + "--------------------------------------------------------------" + "-------", 2);
    }



    /*############################################################################
     * ####      CALLBACK RECEIVER METHODS INVOKED BY THE CONNECTION MANAGER
     * ####      AND THE LOCAL PEER'S ACTIONS
     * ############################################################################
     */

    /**
       This method handles responses to pending lookups.
       @param response The received lookup response.
    */
    public void lookupResponseReceived(P2ppMessage response) {
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        LookupUtils.handleLookupResponse(response, context,
                                         this.pendingLookupsAndStores);
    }

    public PendingLookupTable getPendingTaskTable() {
        return this.pendingLookupsAndStores;
    }

    /** PING */

    /** Multihop PING response received. */
    public void multihopPingResponseReceived(P2ppMessage response) {
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        LookupUtils.handleMultihopPingResponse(response, this.pendingLookupsAndStores, context);
    }


    /** TUNNEL response received. */
    public void tunnelResponseReceived(P2ppMessage response) {
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        LookupUtils.handleTunnelResponse(response, this.pendingLookupsAndStores, context);
    }


    /** This method handles PUBLISH responses. */
    public void publishResponseReceived(P2ppMessage response) {
        this.logger.enter("Chord.publishResponseReceived( )");
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        LookupUtils.handlePublishResponse(response, context, this.pendingLookupsAndStores);
        this.logger.exit("Chord.publishResponseReceived( )");
    }


    /** This method handles REMOVE responses. */
    public void removeResponseReceived(P2ppMessage response) {
        this.logger.enter("Chord.removeResponseReceived( )");
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        LookupUtils.handleRemoveResponse(response, context, this.pendingLookupsAndStores);
        this.logger.exit("Chord.removeResponseReceived( )");
    }

    /*############################################################################
     * ####      AUXILIARY METHODS
     * ############################################################################
     */

    /** Returns the data. */
    public ChordData getChordData() {
        return this.data;
    }


    /** Returns the state machine. */
    public ChordStateMachine getStateMachine() {
        return this.stateMachine;
    }


    /** Returns the logger. */
    public P2pSipLogger getLogger() {
        return this.logger;
    }


    /** Terminates the P2P algorithm. */
    public void terminate() {
        this.logger.log("Entering method Chord.terminate( ).", 5);
        this.data.stopTimers();
        try {
            this.data.getConnectionManager().closeAllConnections();
        } catch (Exception e) {
            this.logger.log("Chord.terminate( ): An exception was caught:", 2);
            e.printStackTrace();
        }
        this.logger.log("Exiting method Chord.terminate( ).", 5);
    }


    /** Removes a PendingLookup. */
    public String removePendingLookupOrStore(Long key) {
        // An ID is returned and the entry removed only when the entry exists and has a non-null
        // ID. Entries with a null ID stay in the table.
        if (this.pendingLookupsAndStores.isEmpty()) {
            return null;
        } else {
            PendingTask pl = this.pendingLookupsAndStores.get(key);
            if (pl == null) {
                return null;
            } else {
                String id = pl.getID();
                if (id == null) {
                    return null;
                }
                this.pendingLookupsAndStores.remove(key);
                this.logger.debug("Chord.removePendingLookup( ): A pending lookup was removed. Size of pending lookups table: " +
                                  this.pendingLookupsAndStores.size());
                return id;
            }
        }
    }


    /** Stores service pointers of the given kind. */
    public void storeServicePointers(int kind, double worstCaseDensity) {
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        ServiceDiscovery.storeServicePointers(context, worstCaseDensity, kind);
    }


    /** Returns a description string. */
    public String toString() {
        return "Chord";
    }


    /********* Methods that implement Chord algorithm interface ********************/
    public ConfigData getConfigData() {
        return data.getConfigData();
    }


    public Lock getLock() {
        return data.getLock();
    }


    public ChordData getData() {
        return data;
    }

    public Vector getStunServers() {
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        return this.data.getIceCore().getStunServers(context);
    }

    public Peer getTurnServer() {
        return this.data.getTurnServer();
    }


    /* ICE ERROR RECEIVER METHODS
     * **************************************************
     */

    public void receiveIceError(ChordStateContext context) {
        this.stateMachine.applyIceError(context);
    }


    public void put(byte[] resourceID, byte[] dictionaryKey, byte[] value, String namespace, String putID) {
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        int kindID = ResourceRecord.strToKind(namespace);
        //create a resource record and send publish request
        int lifeTime = 600000;
        DictionaryEntry de = new DictionaryEntry(dictionaryKey, value, lifeTime);
        DictionaryRecord dr = new DictionaryRecord(resourceID, de, lifeTime, kindID);

        SendResult sr = ChordState.publishResource(context, dr, lifeTime);

        if (sr == null) {
            data.getRedir().putSucceeded(putID);
        } else {
            // A null receiver marks this as a redir put, so completion goes through the redir
            // layer rather than an IPublishResultReceiver.
            PendingPublish pl = new PendingPublish(putID, kindID, null);
            this.pendingLookupsAndStores.put(sr.getTransactionID(), pl);
            SrvDscStats.getInstance().incrementCounter(22);
        }
    }


    public void get(byte[] resIDBytes, String getID, String namespace) {
        ChordStateContext context = new ChordStateContext(this.data, this.logger);

        PeerID resourceID = new PeerID(resIDBytes);
        int kindID = ResourceRecord.strToKind(namespace);

        if (this.data.getRoutingTable().isLocalNodeResponsibleFor(resourceID, context)) {
            // If we have the data, return it
            LookupResult result = new LookupResult();
            answerLookupLocally(context, resourceID, namespace, result, kindID);
            if (result.isSuccessful()) {
                DictionaryRecord dr = new DictionaryRecord(resIDBytes, result.getData(), 600000, kindID);
                data.getRedir().getSucceeded(getID, dr.getEntries(), "local response");
            } else {
                if (this.logger.checkLevel() >= 5) {
                    this.logger.debug("Chord.get( ): Local node responsible, but result not successful: " + result.toString());
                }
                int redirResult;
                // Status 11 means no record was found locally. It maps to redir result 6, and
                // every other failure maps to 3.
                if (result.getStatus() == 11) {
                    redirResult = 6;
                } else {
                    redirResult = 3;
                }
                data.getRedir().getFailed(getID, redirResult, "empty");
            }
        } else {
            P2ppMessage lookup = Chord.createLookupRequest(context, resourceID, namespace, kindID);
            lookup.setIsRedirRelated(true);

            // Send the Lookup request to the closes peer in the routing table that is responsible for the resource ID.
            Peer target = null;
            // In state 16 the lookup goes to the bootstrap peer instead of the routing table.
            if (this.data.getState() == 16) {
                target = this.data.getBootstrapPeer();
            } else {
                target = this.data.getRoutingTable().findRemotePeerResponsibleFor(resourceID, context, P2ppConstants.LOOKUP_OBJECT);
            }

            this.data.getMeasurementData().incrementCounter(39);
            SendResult sendResult = this.data.getCore().sendRequest(lookup, target, true);
            if (sendResult.getResult() != 1) {
                this.logger.warning("Chord.get( ): WARNING: Could not send the LookupObject request.");
                data.getRedir().getFailed(getID, 2, "send error");
            } else { // The Lookup request was sent OK:
                PendingLookup pl = new PendingLookup(getID, kindID);
                this.pendingLookupsAndStores.put(sendResult.getTransactionID(), pl);
                SrvDscStats.getInstance().incrementCounter(24);
            }
            this.logger.exit("Chord.get( ).");
        }
    }


    public void remove(byte[] resIDBytes, byte[] dictionaryKey, String namespace) {
        this.logger.enter("Chord.remove( )");
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        // Create a P2P request object and add local node's Peer-Info to it:
        PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context.getChordData().getLocalPeerData(), this.data.getConfigData());
        P2ppMessage removeObj = new P2ppMessage(0, true, P2ppConstants.REMOVE_OBJECT);
        removeObj.peerInfos.addElement(pi);
        removeObj.setIsRedirRelated(true);

        PeerID resourceID = new PeerID(resIDBytes);
        // Both resource objects use kind 4. The first carries the resource ID and the second the
        // dictionary key, in that order.
        ResourceObject resObj = new ResourceObject(0, false, (short) 4, resourceID.getBytes(), null, 20);
        removeObj.resourceObjects.addElement(resObj);

        ResourceObject resObj2 = new ResourceObject(0, false, (short) 4, dictionaryKey, null, 20);
        removeObj.resourceObjects.addElement(resObj2);

        // Retrieve the destination of the request:
        Peer target = this.data.getRoutingTable().findRemotePeerResponsibleFor(resourceID, context, P2ppConstants.REMOVE_OBJECT);

        // When no responsible peer is found, the remove is dropped silently, and no redir callback
        // reports it.
        if (target == null) {
            this.logger.log("Chord.remove(): WARNING: Could not find the remote peer responsible for the local node's ID.", 2);
            return;
        }
        // Send the P2P request to the target:
        context.setDestination(target);
        context.setMessageDirection(0);
        context.getChordData().getCore().sendRequest(removeObj, target, true);
        this.logger.exit("Chord.remove( )");
    }


    /*##################################################################### */
    /* ReDir result callbacks */
    public void onRedirDiscoveryResult(RedirGetResult result) {
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        this.stateMachine.applyRedirResult(result, context);
        if (result.isSuccessful()) {
            SrvDscStats.getInstance().incrementCounter(2);
        }
    }


    public void onRedirRegistrationResult(RedirResult result) {
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        try {
            this.stateMachine.applyRedirResult(result, context);
        } catch (Exception e) {
            String text = "Chord.onRedirRegistrationResult( ): An Exception was caught: " + e.toString();
            this.logger.error(text);
            this.logger.logToConsole(text, 1);
            e.printStackTrace();
            // If applying the registration result throws, result code 7 is set, so the counters
            // below still record the registration as failed.
            result.setResultCode(7);
        }
        //Update counters:
        SrvDscStats.getInstance().incrementCounter(result, 1);
    }


    public long getTime() {
        return MyTimer.getTime();
    }


    public byte[] tunneledDataReceived(P2ppMessage request) {
        ChordStateContext context = new ChordStateContext(this.data, this.logger);
        return LookupUtils.tunneledDataReceived(request, context);
    }
}
