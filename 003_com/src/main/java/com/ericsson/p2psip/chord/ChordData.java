/*
 * Holds the whole state of one Chord DHT peer or client and drives its timers. That state covers
 * the local and bootstrap peers, the routing, resource and client tables, and the ICE, ReDiR,
 * self-tuning and measurement helpers. Each timer method builds a MyTimerTask whose body runs
 * under the shared lock; most bodies pass a numeric code to the IChordTimeoutReceiver. The
 * periodic tasks then call their own starter method again, so each loop keeps going until its
 * newest task is cancelled. The maintenance loops schedule with whatever interval is stored, which
 * is -1 until setMaintenanceTimerValues is called. stopTimers cancels every task the object keeps,
 * plus the timers of the resource table and the connection manager.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.IChordCallbackReceiver;
import com.ericsson.p2psip.IChordTimeoutReceiver;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.ice.IICEErrorReceiver;
import com.ericsson.p2psip.ice.IIncomingAppAttachHandler;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.Average;
import com.ericsson.p2psip.measurement.DHTCrawler;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.redir.IPutGet;
import com.ericsson.p2psip.redir.IRedirCallbackReceiver;
import com.ericsson.p2psip.redir.ReDiR;
import com.ericsson.p2psip.redir.RedirTurnServer;
import com.ericsson.p2psip.selftuning.SelfTuner;
import com.ericsson.p2psip.selftuning.SizeEstimate;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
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
 * Class <i>ChordData</i> contains all the data a DHT client/peer needs.
 * 
 */
public class ChordData {
    
    /**
     * Data of the local peer
     */
    private Peer localPeer; 
    
    /**
     * Data of the overlay the local peer participates
     */
    private OverlayData overlayData;
        
    /**
     * Data of the bootstrapping peer
     */
    private Peer bootstrapPeer;
    
    /**
     * Holds the state of the local peer
     */
    private int state;
    
    /**
     * Core of the P2pP layer
     */
    private P2ppCore core;
    
    /**
     * Routing table
     */    
    private ChordRoutingTable routingTable;

    /**
     * Client table
     */
    private ClientTable clientTable;    
    
    /**
     * Resource object table
     */    
    private ResourceRecordTable resourceObjectTable;
    
    /**
     * User data
     */
    private ContactRecord userData;
    
    /**
     * For sending debugging text to the GuiClient and for sending Chord layer
     * events to the application
     */
    private IChordCallbackReceiver appProxy; 
    
    /**
     * Timer for the stabilize() method. Used for restarting it.
     */
    MyTimerTask stabilizeTimer;
    
    /**
     * Timer for the method fixFingers(). Used for restarting it.
     */
    MyTimerTask fixFingersTimer;
    
    /**
     * Timer for the method startJoinDelayTimer()
     */
    private MyTimerTask joinDelayTimer;    
    
    /**
     * Timer for sending measurement data to the crawler
     */
    private MyTimerTask dhtCrawlerTimer;
    
    /**
     * Timer for the method checkPredecessor()
     */
    MyTimerTask checkPredecessorTimer;

    /**
     * Timer for join supervision
     */
    private MyTimerTask joinSupervisionTimer;
    
    /**
     * Timer for limiting the duration of the fast startup phase
     */
    private MyTimerTask fastStartPhaseTimer;
    
    /**
     * Timer for the return measurement results method
     */
    private MyTimerTask returnMeasurementResults;
    
    /**
     * Timer for the self lookups	
     */
    private MyTimerTask selfLookupTimer;
    
    /**
     * Timer for polling the DNS Server
     */
    private MyTimerTask dnsPollTimer;
    
    /**
     * Timer for refreshing resource records
     */
    private MyTimerTask refreshResourceRecordsTimer;
    
    /**
     * Timer for retrying join
     */
    private MyTimerTask joinRetryTimer;
    
    /**
     * <i>IChordTimeoutReceiver</i> object for timer-generated events
     */
    IChordTimeoutReceiver chord;
    
    /**
     * The join time
     */
    private long joinTime;
    
    /**
     * When the local peer finishes the fast startup phase
     */
    long fastStartFinishTime;
    
    /**
     * Leave-related data, created empty by the constructor and handed out through getLeaveData.
     */
    private LeaveData leaveData;
    
    /**
     * Logger
     */
    P2pSipLogger logger;
    
    /**
     * ICE helper built by the constructor from the ICE error receiver and the AppAttach handler;
     * this class also uses it for the ReDiR registration and to store TURN server pointers.
     */
    private IceUtils iceCore;
    
    /**
     * TURN server used by the local peer
     */
    private Peer turnServer;
    
    /**
     * Count returned by the last TURN pointer store. The constructor's -1 makes
     * getIsLocalPeerTURNServer return false; any other value, zero included, makes it return true.
     */
    private int turnServerRecordsStored;    
    
    /**
     * Configuration read by the constructor and again by the timers, for example for the normal
     * maintenance intervals and the crawler and DNS periods.
     */
    private ConfigData configData;
    
    private DelayGenerator delayGenerator;
    
    /**
     * Replica set sized by the replicationFactor property.
     */
    private ReplicaSet replicaSet;
    
    private PNS pns;
    
    private StrongStabilization strongStab;
    
    private DHTCrawler crawlerHandler;
    
    /**
     * Monitor that every timer task body synchronizes on, so timer events run one at a time, also
     * with any other code that takes it through getLock.
     */
    private Lock lock;
    
    /**
     * Self-tuning helper sized by the total capacity of the routing table; see the constructor.
     */
    private SelfTuner selfTuner;
    
    
    /**
     * ReDiR client built by the constructor; refreshRedirTurnServerRecord registers the local TURN
     * record through it.
     */
    private ReDiR redir;
    /**
     * Package-visible and not final: the fast startup timer replaces it with the object returned
     * by MeasurementData.resetInstance. Fetch it through getMeasurementData each time rather than
     * keeping a reference.
     */
    MeasurementData measurementData;
    /**
     * Created from the configuration; stopTimers stops its keep-alive timer.
     */
    private ConnectionManager connectionManager;
    /**
     * Log row ID derived from the user name; setUserData refreshes it when the new record carries
     * a user name.
     */
    private String shortUserName;
    /**
     * Maintenance periods in ms. All four start at -1 and are set together by
     * setMaintenanceTimerValues. Each loop reads its field again every time it reschedules, so a
     * change takes effect from the next round.
     */
    int fixFingersInterval;
    int stabilizeInterval;
    int checkPredecessorInterval;
    private int selfLookupInterval;
    /**
     * Session time kept for SelfTuner; -1 until setSessionTime is called.
     */
    private int sessionTime;
    /**
     * Delays in ms for the one-shot fast startup timer and the measurement report timer. Both are
     * -1 until set, and a report value of 0 or less keeps returnResultsAtEndOfMeasurement from
     * starting its timer.
     */
    private int fastStartPhaseTimerValue;
    private int sendMeasurementDataTimerValue;
    /**
     * Read once from the silentMode property. When true, showText still logs but does not pass the
     * text to the application.
     */
    private boolean silentMode;
    /**
     * Delay in ms of the next join/attach retry. 0 marks that no retry has fired yet; each
     * JoinScheduler run sets it to 2000 or doubles it.
     */
    private int joinRetryTime;
    /**
     * Raised only by incrementJoinRetries; nothing in this class resets it.
     */
    private int joinRetries;
    
    /**
     * Priority put in the local TURN server's ReDiR record; the value used at the last
     * registration is kept beside it. Both start at 0.
     */
    private short redirPriority;
    private short redirPriorityAtPreviousRegistration;
    /**
     * Load value sent in the same ReDiR record; the constructor leaves it at 5.
     */
    private short redirMaxLoad;

    /**
     * Creates a new instance of ChordData
     * @param bsp The bootstrap peer of the overlay
     * @param local The local peer
     * @param userData The contact
     * @param od <i>OverlayData</i> object containing the data of the overlay
     * @param core P2pP core layer object
     * @param cfgData Configuration data
     * @param m <i>IChordCallbackReceiver</i> object for sending DHT
     *                                               events to the application
     * @param chord <i>IChordTimeoutReceiver</i> for timer-generated events
     * @param measurementData MeasurementData object
     * @param iiaah Handler for incoming AppAttach requests
     * @param iier Receiver of ICE errors
     * @param putGetApi Put/get interface used by ReDiR
     * @param ircr Callback receiver for ReDiR
     */
    public ChordData(Peer bsp, Peer local, ContactRecord userData, OverlayData od, 
              P2ppCore core, ConfigData cfgData, 
              IChordCallbackReceiver m, IChordTimeoutReceiver chord,
              MeasurementData measurementData,
              IIncomingAppAttachHandler iiaah,
              IICEErrorReceiver iier,
              IPutGet putGetApi,
              IRedirCallbackReceiver ircr) {
        
        // The logger is created first because the user name is logged a few steps below.
        this.logger = P2pSipLogger.getInstance("ChordData");

        appProxy = m;
        bootstrapPeer = bsp;
        localPeer = local;
        overlayData = od;
        this.core = core;
        
        // Finger, successor and predecessor counts come from configuration. localPeer must already
        // be assigned, since its ID anchors the table.
        routingTable = new ChordRoutingTable(cfgData.getIntProperty("fingers"),
                                             cfgData.getIntProperty("successors"),
                                             cfgData.getIntProperty("predecessors"),
                                             localPeer.getPeerID());
        resourceObjectTable = new ResourceRecordTable();
        
        this.userData = userData;
        
        logger.log("ChordData.<init>: userName = " +
                             this.userData.getUserName(), 5);
        
        this.chord = chord;
        // -1 marks a peer that has not joined yet; getUptime measures from this value.
        joinTime = -1;
        leaveData = new LeaveData();

        // Intervals and timer values stay at -1 until the state machine sets them, so a timer
        // scheduled before that gets a negative delay.
        fixFingersInterval = -1;
        checkPredecessorInterval = -1;
        stabilizeInterval = -1;
        selfLookupInterval = -1;
        sessionTime = -1;

        fastStartPhaseTimer = null;
        fastStartPhaseTimerValue = -1;
        sendMeasurementDataTimerValue = -1;
        fastStartFinishTime = -1;
        
        silentMode = cfgData.getBooleanProperty("silentMode");
        joinRetryTime = 0;
        // ICE errors and incoming AppAttach requests go to the receivers passed in.
        iceCore = new IceUtils(iier,iiaah);
        turnServer = null;
        // -1 means no TURN pointer records have been stored, so the local peer does not count as a
        // TURN server.
        turnServerRecordsStored = -1;
        refreshResourceRecordsTimer = null;
        configData = cfgData;
        delayGenerator = new DelayGenerator(cfgData);
        replicaSet = new ReplicaSet(cfgData.getIntProperty("replicationFactor"));
        pns = new PNS();
        strongStab = new StrongStabilization();
        crawlerHandler = new DHTCrawler();
        lock = new Lock();
        this.measurementData = measurementData;
        connectionManager = new ConnectionManager(cfgData);
        // userData must not be null: its user name is read above for logging and here for the
        // short name.
        shortUserName = P2ppUtils.getShortUserName(userData.getUserName());
        joinRetries = 0;
        
        // Total slots: the getR() values of the predecessor and successor lists plus the finger
        // table size. For example, 3 + 3 + 16 gives 22 for SelfTuner. The routing table must exist
        // before this sum is taken.
        int routingTableSize = (routingTable.getPredecessorList().getR() +
                                routingTable.getSuccessorList().getR() +
                                routingTable.getFingerTable().size());
        
        selfTuner = new SelfTuner(routingTableSize);
        
        clientTable = new ClientTable();
        
        // Seeded from the current time, so peers started at different moments draw different
        // numbers; the same Random is handed to ReDiR below.
        Random random = new Random(MyTimer.getTime());
        redirMaxLoad = (short)(random.nextInt(15) + 5);
        redirMaxLoad = 5;
        
        // ReDiR gets the put/get API, its callback receiver, a retry scheduler over the same API
        // and the shared Random.
        this.redir = new ReDiR(putGetApi,
                               ircr,
                               new RedirRetryScheduler(putGetApi),
                               random);
        
        redirPriority = (short)0;
        redirPriorityAtPreviousRegistration = (short)0;
        
       
        // The full record is rendered only at log level 5 or more, so its toString cost is not
        // paid otherwise.
        if (logger.checkLevel() >= 5) {
            logger.debug("ChordData.<init>: user data:\n" +
                         userData.toString());
        }
    }
    
    /**
     * Creates a new, empty instance of ChordData
     */
    public ChordData() {
    
    }

    /**
     * Method for setting the values of all the intervals related to the
     * Chord maintenance methods.
     * 
     * @param si stabilizeInterval
     * @param ffi fixFingersInterval
     * @param cpi checkPredecessorInterval
     * @param sli SelfLookupInterval
     */
    public void setMaintenanceTimerValues(int si, int ffi, int cpi, int sli) {

        // Running loops are not rescheduled here; each picks up its new value the next time it
        // schedules itself, which is why fastStartPhase cancels and restarts them.
        stabilizeInterval = si;
        fixFingersInterval = ffi;
        checkPredecessorInterval = cpi;
        selfLookupInterval = sli;
    }
    
    /**
     * Accessor for getCheckPredecessorInterval
     * 
     * @return The Check Predecessor interval (ms).
     */
    public int getCheckPredecessorInterval() {
        return checkPredecessorInterval;
    }
    
    /**
     * Returns the PeerData of the local peer
     * @return local peer's PeerData
     */
    public Peer getLocalPeerData() {
        return localPeer;
    }
    
    /**
     * Sets the local peer's data
     * @param localPeerData A Peer object
     */
    public void setLocalPeerData(Peer localPeerData) {
        localPeer = localPeerData;
    }
    
    /**
     * Returns the overlay data
     * @return OverlayData
     */
    public OverlayData getOverlayData() {
        return overlayData;
    }
    
    public Peer getBootstrapPeer() {
        return bootstrapPeer;
    }
    
    public void setBootstrapPeer(Peer peer) {
        bootstrapPeer = peer;
    }
    
    /**
     * Accessor for state.
     * 
     * @return Current (internal) state of the DHT client or peer
     */
    public int getState() {
        return state;
    }

    /**
     * Sets the (internal) state of the local peer or client
     * @param state state
     */
    public void setState(int state) {
        // The state is logged by name before it is stored; any int is accepted without a check.
        logger.log("ChordData.setState( ): Switching to state " +
            ChordStateId.stateName(state), 5);
        this.state = state;
    }
    
    /**
     * Mutator for joinTime
     * 
     * @param value The new join time
     */
    public void setJoinTime(long value) {
        
        joinTime = value;
    }
    
    /**
     * Accessor for joinTime
     * 
     * @return Join time
     */
    public long getJoinTime() {
        return joinTime;
    }
    
    /**
     * Returns the uptime of the peer, measured from the join time.
     * 
     * @return Uptime of the peer
     */
    public int getUptime() {
        
        // Both times are in MyTimer.getTime() units. With joinTime still -1, the result is the
        // current time plus one.
        long current = MyTimer.getTime();
        
        // The difference is cast to int, so only spans up to Integer.MAX_VALUE come out unchanged;
        // larger ones wrap.
        return (int)(current - joinTime);
    }
    
    /**
     * Accessor for fastStartFinishTime
     * 
     * @return The time when the joining peer ended the fast startup phase
     */
    public long getFastStartupFinishingTime() {
        return fastStartFinishTime;
    }
    
    /**
     * Returns the core layer object of the local peer
     * @return P2pP core layer object
     */
    public P2ppCore getCore() {
        return core;
    }
    
    /**
     * Returns the routing table of the local peer
     * @return routing table
     */
    public ChordRoutingTable getRoutingTable() {
        return routingTable;
    }

    /**
     * Returns resource object table
     * @return <i>ResourceRecordTable</i> holding the local resource objects
     */
    public ResourceRecordTable getResourceObjectTable() {
        return resourceObjectTable;
    }

    /**
     * Returns the ContactRecord of the local peer
     * @return User Data holding this peer's ContactRecord
     */
    public ContactRecord getUserData() {
        return userData;
    }

    /**
     * Sets the user data of the local client
     * @param rr The resource record to be set
     *                 
     */
    public void setUserData(ContactRecord rr) {
        
        // A record without a user name keeps the old short name and log row IDs but still replaces
        // userData. A null record throws a NullPointerException here.
        if (rr.getUserName() != null) {
            shortUserName = P2ppUtils.getShortUserName(rr.getUserName());
            logger.dev("ChordData.setUserData( ): Setting short user name to '" + shortUserName + "'");
            // Both this logger and the application's logger tag their later rows with the new
            // short name.
            logger.setLogRowID(shortUserName);
            appProxy.getLogger().setLogRowID(shortUserName);
        }
        this.userData = rr;
    }    
    
    /**
     * Method for setting the session time. Must be put here for SelfTuner.
     * 
     * @param time The session time
     */
    public void setSessionTime(int time) {
        
        sessionTime = time;
    }
    
    /**
     * Accessor for getSessionTime
     * 
     * @return Session time.
     */
    public int getSessionTime() {
        return sessionTime;
    }

    public int getJoinRetryTime() {
        return joinRetryTime;
    }

    public void setJoinRetryTime(int value) {
        this.joinRetryTime = value;
    }    

    public void setSendMeasurementDataTimerValue(int value) {
        sendMeasurementDataTimerValue = value;
    }

    public int getSendMeasurementDataTimerValue() {
        return sendMeasurementDataTimerValue;
    }

    public void setFastStartPhaseTimerValue(int value) {
        fastStartPhaseTimerValue = value;
    }

    public int getFastStartPhaseTimerValue() {
        return fastStartPhaseTimerValue;
    }
 
    public LeaveData getLeaveData() {
        return leaveData;
    }
    
    public void showText(String text) {
        // Uses toString(), which always gives "ChordData", as the caller name, and logs at level
        // 5.
        showText(text, toString());
    }

    public void showHighlightedText(String text, String caller) {
        // Nothing is shown or logged in silent mode or in simulation. Otherwise the text is framed
        // by asterisk lines of equal length, all at level 4; for example, "Joined" gets "******"
        // above and below.
        if (silentMode || configData.isSimulation()) {
        } else {
            String temp = "";
            for (int i = 0; i < text.length(); i++) {
                temp = temp + "*";
            }
            appProxy.showText(temp, 4, caller);
            appProxy.showText(text, 4, caller);
            appProxy.showText(temp, 4, caller);
        }
    }
    
    public void showText(String text, String caller) {
        showText(text, 5, caller);
    }
    
    /**
     * Sends text message to the GUI Client for showing it to the user
     * @param text Text message to be shown
     * @param caller Module that invoked the method
     */
    public synchronized void showText(String text, int logLevel, String caller) {
        
        // Silent mode only hides the text from the application; it is still logged at the given
        // level.
        if (!silentMode) {
            appProxy.showText(text, logLevel, caller);
        }
        logger.log("ChordData.showText( ): " + text,logLevel);
    }

    public synchronized void showInfo(String text, String caller) {
        
        // Unlike showText, this ignores silentMode and always passes the text to the application
        // at level 4.
        appProxy.showText(text, 4, caller);
        logger.log("ChordData.showText( ): " + text,4);
    }
    
    /**
     * Sends an event to the GUI Client for showing it to the user
     * @param event Event to be shown to the user
     */
    public synchronized void informApplication(int event) {
        
        // The event methods are synchronized on this object, not on lock, so they serialize only
        // with each other and with the synchronized showText and showInfo.
        appProxy.eventOccurred(event);
    }   
    
    /**
     * Sends an event to the GUI Client for showing it to the user
     * @param event <i>DHTEvent</i> to be shown to the user
     */
    public synchronized void informApplication(DHTEvent event) {
        
        appProxy.eventOccurred(event);
    }

    public synchronized void informApplication(LookupResult lookupEvent) {
        
        appProxy.eventOccurred(lookupEvent);
    } 
    
    public void infoMessageToApplication(String message) {
        // Not synchronized, unlike informApplication.
        appProxy.infoToApplication(message);
    }    
    
    public boolean removePeer(PeerID peerID, ChordStateContext context, boolean peerFailed) {
        
        // Delegates to the routing table with the given context and returns whether it removed the
        // peer.
        boolean wasRemoved = routingTable.removePeer(peerID,context);
                
        return wasRemoved;
    }
    
    public void setIceCore(IceUtils value) {
        iceCore = value;
    }    

    /**
     * Returns the IceCore object.
     * 
     * @return IceCore object
     */
    public IceUtils getIceCore() {
        return iceCore;
    }
    
    /**
     * Return the TURN server used by the local peer.
     * 
     * @return The TURN server used by the local peer
     */
    public Peer getTurnServer() {
        return turnServer;
    }

    /**
     * Set the TURN server used by the local peer.
     * 
     * @param peer The TURN server used by the local peer
     */
    public void setTurnServer(Peer peer) {
        turnServer = peer;
    }
    
    /**
     * Returns the information if this local peer is a TURN server.
     * 
     * @return true if the local peer is a TURN server
     */
    public boolean getIsLocalPeerTURNServer() {
        
        // True for any stored count other than -1, including 0, so the peer counts as a TURN
        // server once a pointer store has returned anything else.
        boolean result = true;
        
        if (turnServerRecordsStored == -1) {
            result = false;
        }
        return result;
    }

    public void setNumberOfTurnServerRecordsStored(int value) {
        turnServerRecordsStored = value;
    }    
    
    public int getNumberOfTurnServerRecordsStored() {
        return turnServerRecordsStored;
    }    
    
    /**
     * Method which periodically repairs and checks the finger table.
     */
    public void fixFingers() {

        // Each call creates one task that calls fixFingers again after it fires, so the loop
        // re-arms itself. The field holds only the newest task, and that is the one fastStartPhase
        // and stopTimers cancel.
        fixFingersTimer = new MyTimerTask() {
            @Override
            public void run () {
            	
                try {
                	
                	// Code 3 goes to the receiver under the shared lock; counter 26 is raised only
                	// when that call returns normally.
                	synchronized (lock) {
                	    chord.receiveTimeout(3);
                	    measurementData.incrementCounter(26);
                	}
                }
                catch (Exception e) {
                	
                    logger.log("ChordData.fixFingers( ): ERROR: " +
                            		     "An exception was caught: " + e.toString(),
                                       1);
                    e.printStackTrace();
                    // A failed round raises counter 33 instead, and the loop still re-arms below,
                    // so one exception does not stop finger maintenance.
                    measurementData.incrementCounter(33);
                }
                
                // Re-arming happens outside the lock, after the handler has finished.
                fixFingers();
            }
        };
        
        try {
            // A scheduling failure is only logged; no task is armed then, so the loop stays
            // stopped until fixFingers is called again.
            new MyTimer().schedule(fixFingersTimer,fixFingersInterval);
        }
        catch (Exception e) {

            logger.error("ChordData.fixFinger( ): ERROR: An exception was caught while scheduling a timer: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Method which periodically checks the state of the predecessor.
     */
    public void checkPredecessor() {

        // Same self re-arming loop as fixFingers: it passes code 2 every checkPredecessorInterval
        // ms and touches no counters.
        checkPredecessorTimer = new MyTimerTask() {
            @Override
            public void run () {
                
                try {
                    synchronized (lock) {
		                chord.receiveTimeout(2);
                    }
                }
                catch (Exception e) {
                	
                    logger.log("ChordData.checkPredecessor( ): ERROR: " +
                    		     "An exception was caught: " +
                    		     e.toString(),
                    		     1);
                    e.printStackTrace();
                }
                
                checkPredecessor();
            }
        };
        
        try {
            new MyTimer().schedule(checkPredecessorTimer,checkPredecessorInterval);
        }
        catch (Exception e) {
        	
            logger.error("ChordData.checkPredecessor( ): ERROR: An exception was caught " +
            		          "while scheduling a timer: " +
            		          e.toString());
            e.printStackTrace();
        }        
    }    

	/**
     * Method for join supervision. Starts a one-shot timer that reports a
     * join supervision timeout.
     */
    public void joinSupervision() {
        
        // One-shot: the task passes code 10 and does not schedule itself again, so another
        // supervision needs another call to this method.
        joinSupervisionTimer = new MyTimerTask() {
            @Override
            public void run () { 
                
                try {
                    synchronized (lock) {
                        logger.log("ChordData.joinSupervision( ): The join supervision timer (35000ms) fired.",5);
                        
                        chord.receiveTimeout(10);
                        
        		        logger.log("ChordData.joinSupervision( ): Join supervision timer (35000ms) will be restarted.",5);
                    }
                }
                catch (Exception e) {

                    logger.log("ChordData.joinSupervision( ): ERROR: An exception was caught: " +
                                    e.toString(),1);
                    e.printStackTrace();
                }
            }
        };
        
        try {
            // The 35000 ms delay is fixed here, not read from configuration. A second call
            // replaces the field, after which stopJoinSupervisionTimer can cancel only the newest
            // task.
            new MyTimer().schedule(joinSupervisionTimer,
                	                           35000L);
            
            logger.log("ChordData.joinSupervision( ): join supervision timer (35000ms)" +
                                  " was started.", 5);
        }
        catch (Exception e) {

            logger.error("ChordData.joinSupervision( ): ERROR: An exception was caught" +
                                                                  " while scheduling a timer: " +
                                                                  e.toString());
        }
    }

    public void stopJoinSupervisionTimer() {
        
        // Does nothing when no supervision task was ever created.
        if (joinSupervisionTimer != null) {
        	
            logger.log("ChordData.stopJoinSupervisionTimer( ): The join supervision timer was stopped.",
                      5);
            
            joinSupervisionTimer.cancel();
        }
    }    
    
    /**
     * Method which stabilizes the predecessor and the successor lists.
     */
    public void stabilize() {

        // Self re-arming loop like fixFingers. Each round raises counter 25, may show a status
        // line, and then passes code 1.
        stabilizeTimer = new MyTimerTask() {
            @Override
            public void run () {

                try {
                	
                    synchronized (lock) {
                    
	                    measurementData.incrementCounter(25);
	                    
	                    // The status line is built only at log level 4 or more. It shows the local
	                    // port, the round number from counter 25, and the counts of non-empty
	                    // fingers, successors and predecessors.
	                    if (logger.checkLevel() >= 4) {
		                    showInfo("Stabilizing (" + localPeer.getIpEndpoint().getPort() +
		                             "), round " + measurementData.getCounter(25) +
		                             ", f: " +
		                             routingTable.getFingerTable().getNumberOfNonEmptyFingers() +
		                             ", s: " + routingTable.getSuccessorList().size() +
		                             ", p: " + routingTable.getPredecessorList().size(),
                                 "ChordData");
	                    }
	                    chord.receiveTimeout(1);
                    }
	                    
                }
                catch (Exception e) {

                    logger.log("ChordData.stabilize( ): ERROR: An exception was caught: " +
                                    e.toString(),1);                    
                    e.printStackTrace();
                    // Counter 31 counts failed rounds; the loop still re-arms after them.
                    measurementData.incrementCounter(31);
                }
                
                stabilize();
            }
        };
        
        try {
            new MyTimer().schedule(stabilizeTimer,stabilizeInterval);
            
            logger.log("ChordData.stabilize( ): stabilize timer (" +
                                  stabilizeInterval + "ms)" +
                                  " was started.", 5);
        }
        catch (Exception e) {

            logger.error("ChordData.stabilize( ): ERROR: An exception was caught " +
                              "while scheduling a timer: " +
                              e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Estimates the size of the overlay and records it in the measurement data.
     */
    public void estimateOverlaySize() {

        // Does nothing unless the estimateOverlaySize property is true.
        if (!configData.getBooleanProperty("estimateOverlaySize")) {
            return;
        }
        
        ChordStateContext context = new ChordStateContext(this,logger);

        logger.debug("ChordData.startSendDhtCrawlerTimer( ): Estimating the size of the overlay");

        // The routing table computes the estimate with a fresh context for this object. Its size
        // is folded into average 30 of the measurement data and shown through showInfo, so silent
        // mode does not hide it.
        SizeEstimate est = routingTable.estimateNetworkSize(context);

        int networkSize = est.getSize();
        
        measurementData.updateAverage(30,
                                      networkSize);
            showInfo("Estimated overlay size: " + networkSize + " (preds: " +
                     routingTable.getPredecessorList().size() +
                     ", succs: " + routingTable.getSuccessorList().size() + ")",
                     "ChordData");
    }
    
    public void selfLookups() {

        // Self re-arming loop that passes code 12 every selfLookupInterval ms.
        selfLookupTimer = new MyTimerTask() {
            @Override
            public void run () { 
            	
            	try {
                	synchronized (lock) {
                		chord.receiveTimeout(12);
                        configData.getBooleanProperty("bootstrapMode");
                	}
            	}
            	catch (Exception e) {
            	    logger.log("ChordData.selfLookups( ): ERROR: An exception was caught: " +
                                    e.toString(),1);                    
            			e.printStackTrace();
            	}
            	
                selfLookups();
            }
        };
        
        try {
            new MyTimer().schedule(selfLookupTimer,selfLookupInterval);
        }
        catch (Exception e) {

            logger.error("ChordData.selfLookups( ): ERROR: An exception was caught " +
                            	       "while scheduling a timer: " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Method for starting a timer used for delaying Join.
     */
    public void startJoinDelayTimer(int value) {
        
        // One-shot task that passes code 7 after the given delay in ms. It does not re-arm, and a
        // second call replaces the field, so stopTimers can reach only the newest one.
        joinDelayTimer = new MyTimerTask() {
            @Override
            public void run () {
                
                try {
                    synchronized (lock) {
                        logger.log("ChordData.startJoinDelayTimer( ): " +
                                        "The join delay timer fired.",5);
                        
                        chord.receiveTimeout(7);
                    }
                }
                catch (Exception e) {

                    logger.log("ChordData.startJoinDelayTimer( ): ERROR: " +
                    		         "An exception was caught: " + e.toString(),
                    		         1);
                    e.printStackTrace();
                }
            }
        };
        
        try {
            new MyTimer().schedule(joinDelayTimer,
                	                           value);
            
            logger.log("ChordData.startJoinDelayTimer( ): Delayed join timer (" +
            	         value + "ms) was started.",5);
        }
        catch (Exception e) {

            logger.error("ChordData.startJoinDelayTimer( ): " +
                          "ERROR: An exception was caught " +
                          "while scheduling a timer: " + e.toString());
        }
    }
    
    /**
     * Sends at a constant rate measurement data to the crawler.
     */
    public void startSendDhtCrawlerTimer() {
        
        // Self re-arming loop that passes code 8 and then shows averages 8 and 22 of the
        // measurement data.
        dhtCrawlerTimer = new MyTimerTask() {
            @Override
            public void run () {
                
                try {
                    synchronized (lock) {
                        logger.log("ChordData.startSendDhtCrawlerTimer( ): The 'send DHT crawler messages' " +
                                   "timer fired.", 5);

                        chord.receiveTimeout(8);
                        
                        Average[] avgs = measurementData.getAverages();
                        // The display is skipped while the measurement data hold no averages;
                        // otherwise the array must reach index 22.
                        if (avgs != null) {
                            showInfo("Avg delay: " + avgs[8].getAverage() +
                                     ", avg delay non-SLUP: " + avgs[22].getAverage(),
                                     "ChordData");
                        }
                    }
                }
                catch (Exception e) {

                    logger.log("ChordData.startSendDhtCrawlerTimer( ): " +
                                    "ERROR: An exception was caught: " + e.toString(),
                                    1);
                    e.printStackTrace();
                }
                
                startSendDhtCrawlerTimer();
            }
        };    
        
        try {

            // The property is multiplied by 1000 for the timer, so 60 becomes 60000 ms. It is read
            // again every round, so a changed setting applies from the next one.
            int value = configData
                                  .getIntProperty("dhtCrawlerTimeout") * 1000;

            new MyTimer().schedule(dhtCrawlerTimer,value);

            logger.log("ChordData.startSendDhtCrawlerTimer( ): " +
                       "The 'send DHT crawler messages' timer (" + value+ "ms) was started.",
                       5);
        }
        catch (Exception e) {
            
            logger.error("ChordData.startSendDhtCrawlerTimer(): " +
                               "ERROR: An exception was caught " +
                               "while scheduling a timer: " + e.toString());
            e.printStackTrace();
        }
    }
    
    public void startDnsPollTimer() {

        // Self re-arming loop that passes code 13. Unlike dhtCrawlerTimeout, the pollDnsTimer
        // property is used as-is in ms.
        dnsPollTimer = new MyTimerTask() {
            @Override
            public void run () {
                
                try {
                    synchronized (lock) {
                        logger.log("ChordData.startDnsPollTimer( ): The 'poll DNS' " +
                                   "timer fired.", 5);

                        chord.receiveTimeout(13);
                    }
                }
                catch (Exception e) {

                    logger.log("ChordData.startDnsPollTimer( ): " +
                                    "ERROR: An exception was caught: " + e.toString(),
                                    1);
                    e.printStackTrace();
                }
                
                startDnsPollTimer();
            }
        };    
        
        try {

            int value = configData.getIntProperty("pollDnsTimer");

            new MyTimer().schedule(dnsPollTimer,value);

            logger.log("ChordData.startDnsPollTimer( ): " +
                       "The 'poll DNS' timer (" + value+ "ms) was started.",
                       5);
        }
        catch (Exception e) {
            
            logger.error("ChordData.startDnsPollTimer( ): " +
                               "ERROR: An exception was caught " +
                               "while scheduling a timer: " + e.toString());
        }
    } 
    
    public void cancelDnsPollTimer() {
        
        logger.debug("ChordData.cancelDnsPollTimer(): Cancelling the 'poll DNS' timer.");
        
        // Skips the cancel when polling was never started; otherwise it cancels the newest pending
        // task, which ends the chain.
        if (dnsPollTimer != null) {
            
            dnsPollTimer.cancel(); 
        }
    }
    
    public void fastStartPhase() {
        
        // One-shot task that ends the fast startup phase after fastStartPhaseTimerValue ms. It
        // records the finish time, swaps in reset measurement data, restores the configured
        // maintenance intervals and restarts the three maintenance loops.
        fastStartPhaseTimer = new MyTimerTask() {
            @Override
            public void run () { 

                try {
                	
                    synchronized (lock) {
                        showText("ChordData.fastStartPhase(): The fast startup phase " +
                                      "is over for the local peer.");

		                // end time of the fast startup phase
		                fastStartFinishTime = MyTimer.getTime();
		                
		                // Reset the measurementData object, so that the
		                // measurement data accumulated during the fast startup phase 
		                // are dropped.
		                logger.log("ChordData.fastStartPhase( ): MeasurementData will be re-set.",
		                           5);
		                
		                // joinTime and this object are passed along with the old data; any code
		                // still holding the previous MeasurementData reference keeps working on
		                // the old object.
		                measurementData = MeasurementData
		                                                 .resetInstance(joinTime,
		                                                                ChordData.this,
                                                                         measurementData);
		                
		                // Let's take the values of the maintenance timers back to normal.
		                setMaintenanceTimerValues(configData
		                                                    .getIntProperty("stabilizeInterval"),
		                                           configData
		                                                   .getIntProperty("fixFingersInterval"),
		                                           configData
		                                                   .getIntProperty("checkPredInterval"),
		                                           configData
		                                                   .getIntProperty("selfLookupInterval"));
		
		                // The intervals are set before the restart so the new tasks use the normal
		                // values, and the old tasks are cancelled first so that only one chain of
		                // each loop runs. All three task fields must be non-null, meaning the
		                // loops were already started; otherwise the cancel throws and the restart
		                // is skipped.
		                logger.log("ChordData.fastStartPhase( ): Maintenance timers will be stopped.",
		                			     5);
		                
		                // Stop the maintenance timers.
		                fixFingersTimer.cancel();
		                stabilizeTimer.cancel();
		                checkPredecessorTimer.cancel();
		                
		                // Then let's start them again.
		                
		                logger.log("ChordData.fastStartPhase( ): Maintenance timers will be restarted using values: " +
		                            stabilizeInterval + ", " +
		                            fixFingersInterval + ", " +
		                            checkPredecessorInterval,
		                            5);
		                
		                // Each restart arms a new task with the interval just restored from
		                // configuration.
		                stabilize();
		                fixFingers();
		                checkPredecessor();
                    }
                }
                catch (Exception e) {

                    logger.log("ChordData.fastStartPhase( ): ERROR: " +
                                    "An exception was caught: " + e.toString(),
                                    1);
                    e.printStackTrace();
                }
            }
        };
        
        try {
            new MyTimer().schedule(fastStartPhaseTimer,
                                               fastStartPhaseTimerValue);
              
            // The start notice goes through showText, so silent mode hides it from the application
            // but it is still logged.
            showText("Fast startup phase supervision timer ("
            		       + fastStartPhaseTimerValue + "ms) was started.");
        }
        catch (Exception e) {

            logger.error("ChordData.fastStartPhase( ): ERROR: " +
            		          "An exception was caught " + "while scheduling a timer: " +
            		          e.toString());
        }
    }    

    public void returnResultsAtEndOfMeasurement() {
        
        // The constructor's -1, or any value of 0 or less, means no end-of-measurement report is
        // sent.
        if (sendMeasurementDataTimerValue <= 0) {
        	
            logger.log("ChordData.returnResultsAtEndOfMeasurement(): The 'send measurement data' time " +
            		       "will not be started.",5);
            
            return;
        }

    	returnMeasurementResults = new MyTimerTask() {
            @Override
            public void run () {
                
                try {
                    synchronized (lock) {
		                logger.log("ChordData.returnResultsAtEndOfMeasurement( ): " +
		                    		     "The 'return results at end of measurement' timer fired.",
		                    		     5);
		                
		                // A negative uptime means it was never computed, so ChordUtils fills it in
		                // before the report.
		                if (measurementData.getUptime() < 0) {
		                    ChordUtils.calculateUptime(ChordData.this);
		                }
		                
		                // With this call we return the measurement data back 
		                // to the print server.
		                //
		                getMeasurementData().reportResultsToPrintServer(ChordData.this);
		                // After the report, the samples are written to a file tied to the local
		                // endpoint and configuration.
		                measurementData.writeSamplesToFile(localPeer.getIpEndpoint(), getConfigData()); 
                    }
                }
                catch (Exception e) {

                    logger.log("ChordData.returnResultsAtEndOfMeasurement( ): " +
                                    "ERROR: An exception was caught: " +
                                    e.toString(),1);
                    e.printStackTrace();
                }
            }
        };
        
        try {
            new MyTimer().schedule(returnMeasurementResults,
                                               sendMeasurementDataTimerValue);
            
            logger.log("ChordData.returnResultsAtEndOfMeasurement( ): " +
                             "The 'return results at end of measurement' timer (" + 
                             sendMeasurementDataTimerValue + "ms) was started.",
                             5);
        }
        catch (Exception e) {

            logger.error("ChordData.returnResultsAtEndOfMeasurement( ): " +
                                    "ERROR: An exception was caught " +
                                    "while scheduling a timer: " + e.toString());
        }
    }

    private void refreshRedirTurnServerRecord() {
        
        // Builds the local peer's ReDiR TURN server record from its ID, a namespace string and its
        // IP endpoint, then registers it through the ICE helper.
        PeerID myID = localPeer.getPeerID();

        // The string for kind 4 serves both as the record's namespace and as the registration
        // namespace.
        String namespace = ResourceRecord.kindToStr(4);
        
        IPEndpoint temp = localPeer.getIpEndpoint();
           
        // The first two fields are -1. The port is cast to short, keeping its 16 bits, so 40000 is
        // stored as -25536.
        RedirTurnServer rsp = new RedirTurnServer((short) -1, 
        		                                  -1L, 
        		                                  myID.getBytes(), 
        		                                  namespace.getBytes(), 
        		                                  temp.getVersion(), 
        		                                  temp.getIpAddress(), 
        		                                  (short)temp.getPort(),
        		                                  redirPriority,
        		                                  redirMaxLoad);
          
        this.iceCore.doRedirRegistration(redir, rsp, namespace, true);
        
        // Remembers the priority that was just registered.
        redirPriorityAtPreviousRegistration = redirPriority;
    }    
    
    public void startRefreshResourceRecordsTimer() {
        
        // The next refresh is scheduled after every run, also when the store throws.
        refreshResourceRecordsTimer = new MyTimerTask() {
            @Override
            public void run () {
                
                try {
                    synchronized (lock) {
                        logger.log("ChordData.startRefreshResourceRecordsTimer( ): " +
                                  "The 'refresh resource records' timer fired.",
                                  5);        
                        
                        // A new context is built for each run. The returned count updates
                        // turnServerRecordsStored, which getIsLocalPeerTURNServer reads.
                        ChordStateContext context = new ChordStateContext(ChordData.this,logger);
                        
                        int storedRecords = iceCore.storeTURNServerPointers(context);
                        
                        setNumberOfTurnServerRecordsStored(storedRecords);
                    }
                }
                catch (Exception e) {
                    
                    logger.log("ChordData.startRefreshResourceRecordsTimer( ): ERROR: " +
                                "An exception was caught: " + e.toString(),
                                1);
                    e.printStackTrace();
                }
                
                startRefreshResourceRecordsTimer();
            }
        };
                
        try {
            
            // Fixed 600000 ms, that is ten minutes, between runs.
            int value = 600000;
            new MyTimer().schedule(refreshResourceRecordsTimer,value);
            
            logger.log("ChordData.startRefreshResourceRecordsTimer( ): " +
                	     "The 'refresh resource records' timer (" + value + "ms) was " +
                	     "started.",5);
        }
        catch (Exception e) {

            logger.error("ChordData.startRefreshResourceRecordsTimer( ): " +
                	     "ERROR: An exception was caught while scheduling a timer: " +
                	     e.toString());
        }
    }
    
    public void startJoinRetryTimer() {        
        // Reschedule join

        final class JoinScheduler extends MyTimerTask {
            @Override
            public void run() {
              // The back-off is applied before the state check, so each run raises the delay used
              // by the next startJoinRetryTimer call: 0 becomes 2000, then 4000, 8000 and so on,
              // with no upper bound in this code.
              synchronized (lock) {
                // if first join retry use this interval
                if (joinRetryTime == 0) {
                    joinRetryTime = 2000;
                } else {
                // Back off
                joinRetryTime = 2 * joinRetryTime;
                }

                ChordStateContext context = new ChordStateContext(ChordData.this,logger);
                
                // State 4 re-sends the join and state 15 re-sends the attach. Any other state
                // throws a RuntimeException out of run, because this task, unlike the others, has
                // no catch.
                if (state == 4) {
                	
                    logger.debug("ChordData.startJoinRetryTimer( ): " +
                                       "The join retry timer fired. Join will be re-sent.");
                    
                    ChordStateJoinSent.retryJoin(context);                   
                }
                else if (state == 15) {
                    logger.debug("ChordData.startJoinRetryTimer( ): " +
                    			     "The join retry timer fired. Attach will be re-sent.");
                    
                    ChordStateAttachSentToAP.retryAttach(context);                   
                }                 
                else {    
                    throw new RuntimeException("ChordData.startJoinRetryTimer(): Illegal state: " + ChordStateId.stateName(state));
                }                
              }
            }
        }
    
        // The delay below is read before the task has run. With the constructor's 0, the first
        // retry is scheduled after 0 ms, and only later calls see 2000, 4000 and so on.
        joinRetryTimer = new JoinScheduler(); 

        try {
            showText("Join/Attach will be re-sent in " + joinRetryTime +
                          "ms.");

            new MyTimer().schedule(joinRetryTimer, joinRetryTime);
            
            logger.log("ChordData.startJoinRetryTimer( ): The Join/Attach retry timer (" +
            		     joinRetryTime + "ms) was started.", 5);
        }
        catch (Exception e) {
        	
            logger.error("ChordData.startJoinRetryTimer( ): An exception was caught: " +
                              e.toString());
            e.printStackTrace();
        }
    }    

    public void stopTimers() {
        
        logger.log("Entering method ChordData.stopTimers( )",5);

       	// Each of the twelve task fields is cancelled if set. Because the loops re-arm by creating
       	// new tasks, cancelling the newest task in each field is what ends its chain.
       	if (fixFingersTimer != null) {
            fixFingersTimer.cancel();
        }
       	
       	if (stabilizeTimer != null) {
            stabilizeTimer.cancel();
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

       	if (joinSupervisionTimer != null) {
            joinSupervisionTimer.cancel();
        }
       	
       	if (fastStartPhaseTimer != null) {
            fastStartPhaseTimer.cancel();
        }
       	
       	if (returnMeasurementResults != null) {
       	    returnMeasurementResults.cancel();
       	}
       	
       	if (selfLookupTimer != null) {
       	    selfLookupTimer.cancel();
       	}
       	
       	if (dnsPollTimer != null) {
       	    dnsPollTimer.cancel();
       	}
       	
       	if (refreshResourceRecordsTimer != null) {
       	    refreshResourceRecordsTimer.cancel();
       	}
       	
       	if (joinRetryTimer != null) {
       	    joinRetryTimer.cancel();
       	}
       	
       	// The timers owned by the resource table and the connection manager are stopped as well.
       	resourceObjectTable.stopRemoveExpiredResourcesTimer();
       	connectionManager.stopSendKeepAlivesTimer();
       	
       	logger.log("Exiting method ChordData.stopTimers( )", 5);
    }

    @Override
    public String toString() {
        return "ChordData";
    }
    
    public ConfigData getConfigData() {
        return configData;
    }

    public DelayGenerator getDelayGenerator() {
        return delayGenerator;
    }
    
    public void setDelayGenerator(DelayGenerator dg) {
        delayGenerator = dg;
    }
    
    public ReplicaSet getReplicaSet() {
        return replicaSet;
    }

    /**
     * @return Returns the pns.
     */
    public PNS getPNS() {
        return pns;
    }

    /**
     * @return Returns the strongStab.
     */
    public StrongStabilization getStrongStab() {
        return strongStab;
    }

    /**
     * @return Returns the crawlerHandler.
     */
    public DHTCrawler getCrawlerHandler() {
        return crawlerHandler;
    }
    
    /**
     * Returns the lock object or monitor for synchronization among
     * event handlers. 
     * 
     * @return The lock object of the event monitor
     */
    public Lock getLock() {
    	
    	return lock;
    }

    /**
     * @return The measurement data object
     */
    public MeasurementData getMeasurementData() {
        
        // May return a different object once the fast startup phase has ended.
        return measurementData;
    }
    
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }
    
    public String getShortUserName() {
        return shortUserName;
    }   
    
    public int getJoinRetries() {
        return joinRetries;
    }
    
    public void incrementJoinRetries() {
        joinRetries ++;
    }
    
    public SelfTuner getSelfTuner() {
        return selfTuner;
    }
    
    public ClientTable getClientTable() {
        return clientTable;
    }

    /**
     * @return the redir
     */
    public ReDiR getRedir() {
        return redir;
    }

    /**
     * @return the redirMaxLoad
     */
    public short getRedirMaxLoad() {
        return redirMaxLoad;
    }

    /**
     * @param value the redirPriority to set
     */
    public void setRedirPriority(short value) {
        this.redirPriority = value;
    }

    /**
     * @return the redirPriority
     */
    public short getRedirPriority() {
        return redirPriority;
    }

    /**
     * @return the appProxy
     */
    public IChordCallbackReceiver getAppProxy() {
        return appProxy;
    }
}
