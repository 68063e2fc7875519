package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ApplicationListener;
import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.OverlayHandler;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.crawler.CrawlerListener;
import com.ericsson.p2psip.crawler.DhtCrawler;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.ice.AttachHandler;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.ice.IncomingAttachListener;
import com.ericsson.p2psip.storage.RegistrationInfo;
import com.ericsson.p2psip.storage.ResourceIndex;
import com.ericsson.p2psip.storage.ResourceResolver;
import com.ericsson.p2psip.storage.ResourceStore;
import com.ericsson.p2psip.routing.RouteCache;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.DelayGenerator;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Lock;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.ResourceRecordTable;

import java.util.Random;

/**
 * The data in this class is shared among all states of the Chord state machine.
 */
public class ChordData {
    
	int state;
	Peer localPeer;

	private OverlayData overlayData;

	private Peer predecessor;

	// This is the routing table
	ChordRoutingTable fingerTable;

	// This is the resource-record table
	private ResourceRecordTable resourceRecordTable;

	private ContactRecord contactRecord;

	private ApplicationListener transportHandler;
	ScheduledTask fixFingersTimer;
	ScheduledTask fixFingersTimerTask;
	private ScheduledTask joinDelayTimer;
	private ScheduledTask dhtCrawlerTimer;
	ScheduledTask checkPredecessorTimer;
	private ScheduledTask joinSupervisionTimer;
	private ScheduledTask fastStartTimer;
	private ScheduledTask measurementTimer;
	private ScheduledTask selfLookupTimer;
	private ScheduledTask dnsPollTimer;	
	private ScheduledTask refreshRecordsTimer;
	private ScheduledTask joinRetryTimer;
	OverlayHandler overlayHandler;
	long startTime;
	long lastUpdateTime;
	private LookupStats lookupStats;
	Logger logger;
	IceUtils dataHandler;
	private Peer savedPeer;
	private int joinTimeoutId;
	ConfigData configData;
	private DelayGenerator delayGenerator;
	private ReplicaSet replicationManager;
	private PnsProcessor messageQueue;
	private StrongStabilization callTable;
	private DhtCrawler searchState;
	Lock lock;
	private RouteCache routeCache;
	private PeerTable measurements;
	private ResourceResolver messageSender;
	private P2ppCore transport;
	CrawlerListener eventBus;
	private ConnectionManager userStore;
	private String shortUserName;
	private int joinAttemptCount;

	// The intervals for *this* peer
	int fixFingerInterval;
	int stabilizeInterval;
	int checkPredecessorInterval;
	private int selfLookupInterval;
	private int cachedSize;
	private int fastStartPhase;
	private int measurementInterval;
	
	private boolean silentMode;
	int joinRetryDelay;

	private short recordVersion;
	private short lastSentVersion;
	private short recordTtl;

	/**
	 * Creates an instance of Chord data. Initalizes timer intervals.
	 * 
	 * @param predecessor	This peer's predecessor
	 * @param localPeer		Representation of this node in Chord network
	 * @param contactRecord	User registration data in this node
	 * @param overlayData	Chord-specific data
	 * @param transport		The transport layer
	 * @param config		Configuration data
	 * @param handler		Application listener
	 * @param overlayHandler	Overlay handler
	 * @param userStoreListener
	 * @param attachListener
	 * @param attachHandler 
	 * @param resourceStore 
	 * @param resourceIndex 
	 */
	public ChordData(Peer predecessor, Peer localPeer, ContactRecord contactRecord, OverlayData overlayData, P2ppCore transport, ConfigData config, ApplicationListener handler, OverlayHandler overlayHandler, CrawlerListener userStoreListener, IncomingAttachListener attachListener, AttachHandler attachHandler, ResourceStore resourceStore, ResourceIndex resourceIndex) {
		logger = Logger.getLogger("ChordData");

		// initialize Chord data
		this.transportHandler = handler;
		this.predecessor = predecessor;
		this.localPeer = localPeer;
		this.overlayData = overlayData;
		
		this.transport = transport;
		
		// Table sizes come from configuration and are keyed on this peer's ID, so localPeer must
		// be set before this line.
		fingerTable = new ChordRoutingTable(config.getIntProperty("fingers"), config.getIntProperty("successors"), config.getIntProperty("predecessors"), this.localPeer.getPeerID());
	   	resourceRecordTable = new ResourceRecordTable();

		this.contactRecord = contactRecord;
		logger.log("ChordData.<init>: userName = " + contactRecord.getUserName(), 5);
		this.overlayHandler = overlayHandler;
		// A value of -1 marks "not yet set" for startTime and the interval fields below until
		// setIntervals or the setters run.
		startTime = -1;
		lookupStats = new LookupStats();

		fixFingerInterval = -1;
		checkPredecessorInterval = -1;
		stabilizeInterval = -1;
		selfLookupInterval = -1;
		cachedSize = -1;
		fastStartTimer = null;
		fastStartPhase = -1;
		measurementInterval = -1;
		lastUpdateTime = -1;

		silentMode = config.getBooleanProperty("silentMode");
		joinRetryDelay = 0;

		dataHandler = new IceUtils(attachHandler, attachListener);
		savedPeer = null;
		joinTimeoutId = -1;

		refreshRecordsTimer = null;
		
		// chord context data
		configData = config;
		delayGenerator = new DelayGenerator(config);
		replicationManager = new ReplicaSet(config.getIntProperty("replicationFactor"));
		messageQueue = new PnsProcessor();
		callTable = new StrongStabilization();
		searchState = new DhtCrawler();
		lock = new Lock();
		eventBus = userStoreListener;
		userStore = new ConnectionManager(config);

		shortUserName = P2ppUtils.getShortUserName(contactRecord.getUserName());
		joinAttemptCount = 0;
		
		// create route cache
		int tableSize = fingerTable.getPredecessorList().getMaxSize() + fingerTable.getSuccessorList().getMaxSize() + fingerTable.getFingerTable().getSize();
		routeCache = new RouteCache(tableSize);

		// create measurement table
		measurements = new PeerTable();
		
		// resource record time-to-live: a random value is drawn, then fixed to 5
		Random resourceRnd = new Random(Clock.now());
		// This drawn value (5 to 19) is overwritten right away, but the same Random object is
		// still passed to the ResourceResolver below.
		recordTtl = (short) (resourceRnd.nextInt(15) + 5);
		recordTtl = 5;

		// instantiate callback object
		messageSender = new ResourceResolver(resourceStore, resourceIndex, new RedirRetryScheduler(resourceStore), resourceRnd);
		recordVersion = 0;
		lastSentVersion = 0;
		
		if (logger.getLevel() >= 5) {
			logger.debug("ChordData.<init>: user data:\n" + contactRecord.toString());
		}
	}

	/**
	 * This leaves every field null or zero; the timer and show methods need the full constructor's
	 * fields before use.
	 */
	public ChordData() { }

	public void setIntervals(int stabilizeInterval, int fixFingerInterval, int checkPredecessorInterval, int selfLookupInterval) {
		this.stabilizeInterval = stabilizeInterval;
		this.fixFingerInterval = fixFingerInterval;
		this.checkPredecessorInterval = checkPredecessorInterval;
		this.selfLookupInterval = selfLookupInterval;
	}

	public int getCheckPredecessorInterval()
	{
		return checkPredecessorInterval;
	}
	
	/**
	 * @return				This node in Chord network
	 */
	public Peer getLocalPeer() {
		return localPeer;
	}

	/**
	 * Sets this node in the Chord network
	 * 
	 * @param	localPeer
	 */
	public void setLocalPeer(Peer localPeer) {
		this.localPeer = localPeer;
	}

	/**
	 * @return				The overlay-specific data
	 */
	public OverlayData getOverlayData() {
		return overlayData;
	}

	/**
	 * @return				This node's predecessor
	 */
	public Peer getPredecessor(){
		return predecessor;
	}

	/**
	 * Sets this node's predecessor
	 * 
	 * @param predecessor
	 */
	public void setPredecessor(Peer predecessor) {
		this.predecessor = predecessor;
	}

	/**
	 * @return				State of the Chord state machine
	 */
	public int getState() {
		return state;
	}

	/**
	 * Sets state of the Chord state machine to a new state.
	 * 
	 * @param state			The new state
	 */
	public void setState(int state) {
		logger.log("ChordData.setState( ): Switching to state " + StateNames.getName(state), 5);
		this.state = state;
	}

	/**
	 * Sets the time of node's entry to the Chord network.
	 * 
	 * @param startTime The time of entry
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return				Time of node's entry to the Chord network
	 */
	public long getStartTime(){
		return startTime;
	}

	/**
	 * @return				Elapsed time since this node's entry to Chord network
	 */
	public int getElapsedTime(){
		// Before setStartTime is called startTime is -1, so this returns the current clock plus
		// one; the cast to int truncates long spans.
		return (int)(Clock.now() - startTime);
	}

	/**
	 * @return				Return the time at which the data has been last updated.
	 */
	public long getLastUpdateTime(){
		return lastUpdateTime;
	}

	/**
	 * @return				Reference to the underlying Chord core
	 */
	public P2ppCore getTransport() {
		return transport;
	}

	/**
	 * @return				Reference to the object that handles Chord routing table
	 */
	public ChordRoutingTable getFingerTable() {
		return fingerTable;
	}

	/**
	 * @return				Reference to the table where resource records are stored
	 */
	public ResourceRecordTable getResourceRecordTable() {
		return resourceRecordTable;
	}

	/**
	 * @return				Reference to the object that stores data associated with this peer's registration
	 */
	public ContactRecord getContactRecord() {
		return contactRecord;
	}

	/**
	 * Sets the given user data
	 * 
	 * @param contactRecord	The object that stores data associated with this peer's registration
	 */
	public void setContactRecord(ContactRecord contactRecord) {
		// The short name is only refreshed when the new record has a user name; the record itself
		// is replaced either way.
		if (contactRecord.getUserName() != null) {
			shortUserName = P2ppUtils.getShortUserName(contactRecord.getUserName());
			logger.log("ChordData.setUserData( ): Setting short user name to '" + shortUserName + "'");
			logger.info(shortUserName);
			transportHandler.getLogger().info(shortUserName);
		}
		this.contactRecord = contactRecord;
	}

	/**
	 * @param size			How many routing table entries are cached in messages sent to a foreign peer
	 */
	public void setCachedSize(int size) {
		this.cachedSize = size;
	}

	/**
	 * @return				Number of routing table entries to be sent to a foreign peer
	 */
	public int getCachedSize() {
		return cachedSize;
	}

	/**
	 * @return				The time to wait before re-sending an join
	 */
	public int getJoinRetryDelay() {
		return joinRetryDelay;
	}

	/**
	 * Sets the time to wait before re-sending an join
	 */
	public void setJoinRetryDelay(int delay) {
		this.joinRetryDelay = delay;
	}

	/**
	 * Sets the length of the measurement period
	 * 
	 * @param measurementInterval
	 */
	public void setMeasurementInterval(int measurementInterval) {
		this.measurementInterval = measurementInterval;
	}

	/**
	 * @return				Length of the measurement period
	 */
	public int getMeasurementInterval() {
		return measurementInterval;
	}

	/**
	 * @param fastStartupPhase Length of the fast startup phase
	 */
    public void setFastStartPhase(int fastStartupPhase) {
   		this.fastStartPhase = fastStartupPhase;
   	}

    /**
     * Returns the length of the fast startup phase
     * 
     * @return				Length of the fast startup phase
     */
    public int getFastStartPhase() {
    	return fastStartPhase;
    }
    
    /**
   	 * Returns P2P network routing statistics.
   	 * 
   	 * @return				Routing statistics.
   	 */
   	public LookupStats getLookupStats() {
   		return lookupStats;
   	}

	/**
	 * Shows message to user, with this object as the message creator.
	 * 
	 * @param s				The message
	 */
	public void showMessage(String s) {
		String from = this.toString();
		showInfo(s,from);
	}

	/**
	 * Shows the text framed by lines of asterisks of the same length,
	 * unless silentMode is on or this is a simulation.
	 * 
	 * @param s The message
	 * @param from The message creator
	 */
	public void showSecretText(String s, String from) {
		// The masking line has one asterisk per character of s, so for example a 6-character text
		// is framed by "******".
		if (silentMode || configData.isSimulation()) {
			return;
		}
		String dummy = "";
		for (int i = 0; i < s.length(); i++) {
			dummy += "*";
		}            
		transportHandler.showText(dummy, 4, from);
		transportHandler.showText(s, 4, from);
		transportHandler.showText(dummy, 4, from);
	}

	/**
	 * Shows message to user.
	 * 
	 * @param s			The message
	 * @param from         The message creator
	 */
	public void showInfo(String s, String from) {
		showTextWithLevel(s, 5, from);
	}

	/**
	 * Shows message to user
	 * 
	 * @param s			The message
	 * @param level 	The level at which this message is logged
	 * @param from         The message creator
	 */
	public synchronized void showTextWithLevel(String s, int level, String from) {
		if (!silentMode) {
			transportHandler.showText(s,level, from );
		}
		logger.log("ChordData.showText( ): " + s, level);
	}

	/**
	 *  Shows message to user even in silent mode
	 *
	 *	@param s Status message to show
	 *  @param from         The message creator
	 */
	public synchronized void showStatus(String s, String from) {
	   	transportHandler.showText(s, 4, from);

	   	logger.log("ChordData.showText( ): " + s, 4);
	}

	/**
	 * Reports a Chord state machine event to the user or other component.
	 * 
	 * @param type			The type of event
	 */
	public synchronized void notifyEvent(int type) {
		transportHandler.eventOccurred(type);
	}

	/**
	 * Fires a DHT event
	 * 
	 * @param event
	 */
	public synchronized void fireDhtEvent(DHTEvent event) {
		transportHandler.eventOccurred(event);
	}

	/**
	 * Reports a lookup result to a listener
	 * 
	 * @param result
	 */
	public synchronized void fireLookupResult(LookupResult result) {
		transportHandler.eventOccurred(result);
	}

	/**
	 * @param info Information passed to the application
	 */
	public void sendInfoToApplication(String info) {
		transportHandler.infoToApplication(info);
	}

	/**
	 * @param destination		The peer to send or route to
	 * @param context			Chord context data
	 * @param recursive			Not used
	 * @return					The result reported by the routing table
	 */
    public boolean routeToPeer(PeerID destination, StateContext context, boolean recursive) {
    	return fingerTable.removePeer(destination,context);
    }
    
    /**
     * Sets a handler for this peer's data
     * 
     * @param handler
     */
    public void setDataHandler(IceUtils handler) {
    	dataHandler = handler;
    }

    /**
     * Returns a handler for this peer's data
     * 
     * @return				Reference to the handler for this peer's data
     */
    public IceUtils getDataHandler() {
    	return dataHandler;
    }

    /**
     * Returns the saved peer representation
     * 
     * @return				Saved peer representation
     */
	public Peer getSavedPeer() {
		return savedPeer;
	}

	/**
     * Saves a peer representation
     * 
     * @param peer			Peer representation
     */
	public void setSavedPeer(Peer peer) {
		savedPeer = peer;
	}

    /**
     * @return				True if a join timeout is set, false if not
     */
	public boolean isJoinTimeoutSet() {
		// A timeout ID of -1 means no join timeout is set; the constructor starts with -1.
		if (joinTimeoutId == -1) {
			return false;
		} else {
			return true;
		}
	}

	/**
     * Sets a join timeout 
     * 
     * @param id			ID of the join timeout
     */
	public void setJoinTimeoutId(int id) {
		joinTimeoutId = id;
	}

	/**
     * @return				ID of the join timeout
     */
	public int getJoinTimeoutId() {
		return joinTimeoutId;
	}

	/**
	 * Starts the FIX_FINGERS timer
	 */
	public void startFixFingersTimer(){
		// Each call creates a new task and schedules it once; FixFingersTask calls this again to
		// make it periodic.
		fixFingersTimerTask = new FixFingersTask(this);
		try{
			Clock clock = new Clock();
			clock.schedule(fixFingersTimerTask, fixFingerInterval);
		} catch (Exception ex) {
			logger.error("ChordData.fixFinger( ): ERROR: An exception was caught while scheduling a timer: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Starts the CHECK_PREDECESSOR timer
	 */
	public void startCheckPredecessorTimer(){
		checkPredecessorTimer = new CheckPredecessorTask(this);
		try{
			Clock clock = new Clock();
			clock.schedule(checkPredecessorTimer, checkPredecessorInterval);
		} catch (Exception ex) {
			logger.error("ChordData.checkPredecessor( ): ERROR: An exception was caught while scheduling a timer: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Starts the join supervision timer
	 */
	public void startJoinSupervisionTimer(){

		// The supervision delay is fixed at 35000 ms and does not come from configuration.
		long time = 35000L;

		joinSupervisionTimer = new JoinSupervisionTask(this);
		try{
			Clock clock = new Clock();
			clock.schedule(joinSupervisionTimer, time);
			logger.log("ChordData.joinSupervision( ): join supervision timer (" + time + "ms) was started.", 5);
		} catch (Exception ex) {
			logger.error("ChordData.joinSupervision( ): ERROR: An exception was caught while scheduling a timer: " + ex.toString());
		}
	}

	/**
	 * Stops the join supervision timer
	 */
	public void stopJoinSupervisionTimer() {
		// Cancelling here does not clear the reference, so a later stop cancels the same task
		// again.
		if (joinSupervisionTimer != null) {
			logger.log("ChordData.stopJoinSupervisionTimer( ): The join supervision timer was stopped.", 5);
			joinSupervisionTimer.cancel();
		}
	}

	/**
	 * Starts the stabilization timer
	 */
	public void startStabilizeTimer(){
		// The stabilize task is stored in fixFingersTimer, and the fix-fingers task is in
		// fixFingersTimerTask; stopTimers cancels both fields.
		fixFingersTimer = new StabilizeTask(this);
		try{
			Clock clock = new Clock();
			clock.schedule(fixFingersTimer, stabilizeInterval);
			logger.log("ChordData.stabilize( ): stabilize timer (" + stabilizeInterval + "ms) was started.", 5);
		} catch (Exception ex) {
			logger.error("ChordData.stabilize( ): ERROR: An exception was caught while scheduling a timer: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Estimates the size of the overlay network and reports it, if that option is configured.
	 */
	public void estimateOverlaySize(){
		// When the option is off, nothing is computed and no event is reported.
		if (!configData.getBooleanProperty("estimateOverlaySize")) return;

		StateContext context = new StateContext(this,logger);
		logger.debug("ChordData.startSendDhtCrawlerTimer( ): Estimating the size of the overlay");
		OverlaySizeEstimate estimate = fingerTable.estimateNetworkSize(context);
		int size = estimate.getEstimate();
		this.eventBus.updateOverlaySize(30, size);

		showStatus("Estimated overlay size: " + size + " (preds: " + fingerTable.getPredecessorList().size() + ", succs: " + fingerTable.getSuccessorList().size() + ")", "ChordData");
	}

	/**
	 * Starts the self-lookup timer.
	 */
	public void startSelfLookupsTimer(){
		selfLookupTimer = new SelfLookupTask(this);
		try{
			Clock clock = new Clock();
			clock.schedule(selfLookupTimer, selfLookupInterval);
		} catch (Exception ex) {
			logger.error("ChordData.selfLookups( ): ERROR: An exception was caught while scheduling a timer: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Starts a delay timer for join
	 * 
	 * @param delay			Length of the join delay
	 */
	public void startJoinDelayTimer(int delay){
		joinDelayTimer = new JoinDelayTask(this);
		try{
			Clock clock = new Clock();
			clock.schedule(joinDelayTimer, delay);
			logger.log("ChordData.startJoinDelayTimer( ): Delayed join timer (" + delay + "ms) was started.", 5);
		} catch (Exception ex) {
			logger.error("ChordData.startJoinDelayTimer( ): ERROR: An exception was caught while scheduling a timer: " + ex.toString());
		}
	}

	/**
	 * Starts the timer that is used for sending DHT crawler messages
	 */
	public void startDhtCrawlerTimer() {
		dhtCrawlerTimer = new DhtCrawlerTask(this);
		try{
			// The configured value is in seconds; for example 30 gives a 30000 ms timer.
			int time = 1000 * configData.getIntProperty("dhtCrawlerTimeout");
			Clock clock = new Clock();
			clock.schedule(dhtCrawlerTimer, time);

			logger.log("ChordData.startSendDhtCrawlerTimer( ): The 'send DHT crawler messages' timer (" + time + "ms) was started.", 5);
		} catch (Exception ex) {
			logger.error("ChordData.startSendDhtCrawlerTimer(): ERROR: An exception was caught while scheduling a timer: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Start the 'poll DNS' timer
	 */
	public void startDnsPollTimer(){
		dnsPollTimer = new DnsPollTask(this);
		try
		{
			int time = configData.getIntProperty("pollDnsTimer");
			Clock clock = new Clock();
			clock.schedule(dnsPollTimer, time);

			logger.log("ChordData.startDnsPollTimer( ): The 'poll DNS' timer (" + time + "ms) was started.", 5);
		} catch (Exception ex) {
			logger.error("ChordData.startDnsPollTimer( ): ERROR: An exception was caught while scheduling a timer: " + ex.toString());
		}
	}

	/**
	 * Cancels the 'Poll DNS' timer.
	 */
	public void cancelDnsPollTimer(){
		logger.debug("ChordData.cancelDnsPollTimer(): Cancelling the 'poll DNS' timer.");
		if (dnsPollTimer != null) {
			dnsPollTimer.cancel();
		}
	}

	/**
	 * Starts the fast startup phase timer
	 */
	public void startFastStartPhaseTimer() {
		fastStartTimer = new FastStartTask(this);
		try {
			Clock clock = new Clock();
			clock.schedule(fastStartTimer, fastStartPhase);
			showMessage("Fast startup phase supervision timer (" + fastStartPhase + "ms) was started.");
		} catch (Exception ex) {
			logger.error("ChordData.fastStartPhase( ): ERROR: An exception was caught while scheduling a timer: " + ex.toString());
		}
	}

	/**
	 * Starts the timer that is used for returning measurement results when measurement time has ended
	 */
	public void startReturnResultsTimer(){
		// A zero or negative interval, including the initial -1, means the results timer is not
		// started.
		if (measurementInterval <= 0) {
			logger.log("ChordData.returnResultsAtEndOfMeasurement(): The 'send measurement data' time will not be started.", 5);
			return;
		}
		measurementTimer = new ReturnResultsTask(this);
		try {
			Clock clock = new Clock();
			clock.schedule(measurementTimer, measurementInterval);
			logger.log("ChordData.returnResultsAtEndOfMeasurement( ): The 'return results at end of measurement' timer (" + measurementInterval + "ms) was started.", 5);

		} catch (Exception ex) {
			logger.error("ChordData.returnResultsAtEndOfMeasurement( ): ERROR: An exception was caught while scheduling a timer: " + ex.toString());
		}
	}

	/*
	 * Construct the resource record that is used to publish
	 * this peer in storage. Value of the resource in the record
	 * is the peer's ID and the peer's IP:port.
	 */
	private void publishResourceRecord() {
		// Index and serial are set to -1 in the record, and the peer's IP endpoint is taken from
		// localPeer when publishing.
		short rind = (short) -1;
		long serial = -1;
		PeerID peerId = localPeer.getPeerID();
		byte[] peerIdBytes = peerId.getBytes();
		String ascii = ResourceRecord.kindToStr(4);
		byte kind[] = ascii.getBytes();
		IPEndpoint local = localPeer.getIpEndpoint();
		byte ipVer = local.getVersion();
		String addr = local.getIpAddress();
		short port = (short) local.getPort();

		short ver = recordVersion;
		short ttl = recordTtl;
		RegistrationInfo info = new RegistrationInfo(rind, serial, peerIdBytes, kind, ipVer, addr, port, ver, ttl);
		dataHandler.sendFragmentedMessage(messageSender, info, ascii, true);
		// This remembers which record version was last published.
		lastSentVersion = recordVersion;
	}

	/**
	 * Start the timer to refresh resource records for this peer.
	 */
	public void startRefreshResourceRecordsTimer(){
		refreshRecordsTimer = new RefreshRecordsTask(this);
		try {
			// Records are refreshed every 10 minutes: 10 * 60 * 1000 = 600000 ms.
			int time = 10 * 60 * 1000;
			Clock clock = new Clock();
			clock.schedule(refreshRecordsTimer, time);

			logger.log("ChordData.startRefreshResourceRecordsTimer( ): The 'refresh resource records' timer (" + time + "ms) was " + "started.", 5);
		} catch (Exception ex) {
			logger.error("ChordData.startRefreshResourceRecordsTimer( ): ERROR: An exception was caught while scheduling a timer: " 
					+ ex.toString());
		}
	}

	/**
	 * Start a timer to re-send join or attach after a delay.
	 */
	public void startJoinRetryTimer() {
		joinRetryTimer = new JoinRetryTask(this);		
		try {
			showMessage("Join/Attach will be re-sent in " + joinRetryDelay + "ms.");
			Clock clock = new Clock();
			// joinRetryDelay is 0 until JoinRetryTask first runs, so the first retry is scheduled
			// without delay.
			clock.schedule(joinRetryTimer, joinRetryDelay);
			logger.log("ChordData.startJoinRetryTimer( ): The Join/Attach retry timer (" + joinRetryDelay + "ms) was started.", 5);
		}
		catch (Exception ex) {
			logger.error("ChordData.startJoinRetryTimer( ): An exception was caught: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Stops all timers one by one.
	 */
	public void stopTimers() {
		logger.log("Entering method ChordData.stopTimers( )", 5);

		// Each timer is checked for null because any of them may never have been started.
		if (fixFingersTimerTask != null) {
			fixFingersTimerTask.cancel();
		}
		if (fixFingersTimer != null) {
			fixFingersTimer.cancel();
		}
		if (joinDelayTimer != null) {
			joinDelayTimer.cancel();
		}
		if (dhtCrawlerTimer != null) {
			dhtCrawlerTimer.cancel();
		}
		if (checkPredecessorTimer != null) {
			checkPredecessorTimer.cancel();
		}
		if(joinSupervisionTimer != null) {
			joinSupervisionTimer.cancel();;
		}
		if(fastStartTimer != null) {
			fastStartTimer.cancel();
		}
		if(measurementTimer != null) {
			measurementTimer.cancel();
		}
		if(selfLookupTimer != null) {
			selfLookupTimer.cancel();
		}
		if(dnsPollTimer != null) {
			dnsPollTimer.cancel();
		}
		if (refreshRecordsTimer != null) {
			refreshRecordsTimer.cancel();
		}
		if (joinRetryTimer != null) {
			joinRetryTimer.cancel();
		}
		// This also stops the record table's expiry timer and the user store's keep-alive, not
		// only the timers held here.
		resourceRecordTable.stopRemoveExpiredResourcesTimer();
		userStore.cancelKeepAlive();
		
		logger.log("Exiting method ChordData.stopTimers( )", 5);
	}

	@Override
	public String toString() {
		return "ChordData";
	}
	
	/**
	 * Returns the configuration data
	 * 
	 * @return				Configuration data
	 */
	public ConfigData getConfigData() {
		return configData;
	}
	
	/**
	 * Returns the delay generator
	 * 
	 * @return				Delay generator
	 */
	public DelayGenerator getDelayGenerator() {
		return delayGenerator;
	}
	
	/**
	 * Sets the delay generator
	 * 
	 * @param generator		Delay generator
	 */
	public void setDelayGenerator(DelayGenerator generator) {
		this.delayGenerator = generator;
	}

	/**
	 * Returns the replica manager
	 * 
	 * @return				Replica manager
	 */
	public ReplicaSet getReplicationManager() {
		return replicationManager;
	}
	
	/**
	 * Returns the message queue
	 * 
	 * @return				Message queue
	 */
	public PnsProcessor getMessageQueue() {
		return messageQueue;
	}
	
	/**
	 * Returns the call table
	 * 
	 * @return				Call table
	 */
	public StrongStabilization getCallTable() {
		return callTable;
	}
	
	/**
	 * Returns the search state
	 * 
	 * @return				Search state
	 */
	public DhtCrawler getSearchState() {
		return searchState;
	}
	
	/**
	 * Returns the object that the timer tasks synchronize on
	 * 
	 * @return				Lock object
	 */
	public Lock getLock() {
		return lock;
	}

	/**
	 * Returns the user store listener
	 * 
	 * @return				User store listener
	 */
	public CrawlerListener getUserStoreListener() {
		return eventBus;
	}
	
	/**
	 * Returns the registration store of the node
	 * 
	 * @return				Registration store
	 */
	public ConnectionManager getUserStore() {
		return userStore;
	}
	
	/**
	 * Returns the short form of the user name in this peer.
	 * 
	 * @return				Short user name
	 */
	public String getShortUserName() {
		return shortUserName;
	}

	/**
	 * @return The number of join/attach attempts made by this peer.
	 */
	public int getJoinAttemptCount() {
		return joinAttemptCount;
	}

	/**
	 * Notifies this peer that another join/attach attempt has been made. 
	 */
	public void incrementJoinAttemptCount() {
		joinAttemptCount++;
	}
	/**
	 * Returns the route cache
	 *
	 * @return				Route cache
	 */
	public RouteCache getRouteCache() {
		return routeCache;
	}

	/**
	 * Returns the measurement table in which peer-specific measurement
	 * information is stored.
	 * 
	 * @return				Measurement table.
	 */
	public PeerTable getMeasurements() {
		return measurements;
	}
	
	/**
	 * Returns the message sender
	 * 
	 * @return				Message sender
	 */
	public ResourceResolver getMessageSender() {
		return messageSender;
	}

	/**
	 * Returns the resource record time-to-live
	 * 
	 * @return				Resource record time-to-live
	 */
	public short getRecordTtl() {
		return recordTtl;
	}
	
	/**
	 * Sets the version of this peer's resource records
	 * 
 	 * @param version 		The version number to set
 	 */
	public void setRecordVersion(short version) {
		recordVersion = version;
	}
	
	/**
	 * Returns the version of this peer's resource records
	 * 
 	 * @return 				The version number
 	 */
	public short getRecordVersion() {
		return recordVersion;
	}
	
	/**
	 * Returns the application listener.
	 * 
	 * @return 				application listener
	 */
	public ApplicationListener getTransportHandler() {
		return transportHandler;
	}
}
