/*
 * Holds one node's Chord state: its own and neighbouring peers, the routing tables, caches,
 * configuration and helper objects. It also drives the node's periodic work through timers. Each
 * start method builds a new task bound to this object, stores it in a field and schedules it once
 * through TimerFacade.schedule2. The periodic tasks call their start method again after each run,
 * and stopTimers cancels whatever task each field currently holds. The tasks synchronize on the
 * shared lock and report to the state machine with integer status codes. User-facing text goes to
 * the StackCallback transport layer, gated by silentMode, while the Log instance records it
 * regardless.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.IntListener;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.StackCallback;
import com.ericsson.p2psip.crawler.DhtCrawler;
import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.ice.AttachHandler;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.ice.ProgressListener;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.redir.ReDiR;
import com.ericsson.p2psip.redir.RedirIpServiceProvider;
import com.ericsson.p2psip.redir.Store;
import com.ericsson.p2psip.redir.Visitor;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.tuning.SelfTuner;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DelayGenerator;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MessageInfo;
import com.ericsson.p2psip.util.OverlayMessage;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.Placeholder;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.ResourceRecordTable;

import java.util.Random;

public class ChordData {
    /**
     * The PeerID of this peer keys the routing tables, and its endpoint supplies the port shown in
     * the stabilize debug text and used in store requests.
     */
    Peer nodeId;

    private Peer successorId;

    private OverlayMessage overlayConfig;

    ChordRoutingTable routingTables;

    private ResourceRecordTable routeCache;

    private ContactRecord userData;

    /**
     * Current state code. JoinRetryTask reads it directly to decide between resending Join (4) and
     * restarting Attach (15).
     */
    int state;

    IceUtils resourceManager;

    private Peer predecessorId;

    /**
     * A value of -1 is the sentinel for none. RefreshRecordsTask overwrites it with the status
     * returned by refreshTurnAllocation.
     */
    private int pendingPeer;

    ConfigData config;

    private DelayGenerator fingerTable;

    private ReplicaSet replicationHandler;

    private FingerMaintainer recordStore;

    private StrongStabilization pendingRequests;

    private DhtCrawler timeoutQueue;

    /**
     * Receives the integer status codes that the timer tasks send while holding the lock.
     */
    IntListener stateMachine;

    private P2ppCore scheduler;

    private StackCallback transportLayer;

    NetworkConfig overlayMonitor;

    private ConnectionManager persistence;

    /**
     * Each timer field keeps only the most recently scheduled task. A start method overwrites the
     * field, so stopTimers cancels just that latest instance.
     */
    ScheduledTask stabilizeTimer;

    ScheduledTask fixFingersTimer;

    ScheduledTask checkPredecessorTimer;

    private ScheduledTask dnsPollTimer;

    private ScheduledTask refreshTimer;

    private ScheduledTask joinSupervisionTimer;

    private ScheduledTask joinDelayTimer;

    private ScheduledTask dhtCrawlerTimer;

    private ScheduledTask fastStartTimer;

    private ScheduledTask selfLookupTimer;

    private ScheduledTask joinRetryTimer;

    private ScheduledTask resultsTimer;

    private ClientTable counters;

    /**
     * Stays -1 until setStartTime is called; getElapsedTime measures from this value.
     */
    long startTime;

    long lastTimestamp;

    private String shortUserName;

    private LeaveCounter nodeStatus;

    private int fastStartPeriod;

    private int measurementPeriod;

    Log logger;

    /**
     * Monitor that every timer task synchronizes on. It is a different monitor from the one used
     * by the synchronized methods of this class, which lock on the ChordData object itself.
     */
    Placeholder lock;

    private boolean silentMode;

    /**
     * The three intervals stay -1 until setTimerIntervals runs. The start methods pass them to the
     * scheduler unchanged, so the intervals must be set before the matching timer is started.
     */
    int fixFingersInterval;

    int stabilizeInterval;

    int checkPredInterval;

    private int selfLookupInterval;

    private int retryLimit;

    int joinRetryDelay;

    private SelfTuner routingCapacity;

    /**
     * Changed only through incrementCallCount and read through getCallCount.
     */
    private int callCount;

    private ReDiR dispatcher;

    /**
     * Set from outside through setSequenceNumber. After sending, sendStoreRequest copies the value
     * it sent into lastSentSequenceNumber.
     */
    private short sequenceNumber;

    private short lastSentSequenceNumber;

    private short hopLimit;

    /**
     * The routing tables are sized from the fingers, successors and predecessors properties. Most
     * numeric settings start at -1, which startResultsTimer and hasPendingPeer treat as not set.
     */
    public ChordData(Peer identity, Peer successor, ContactRecord contactInfo,
            OverlayMessage overlayMessageInfo, P2ppCore scheduler, ConfigData config, StackCallback stack,
            IntListener stateHolder, NetworkConfig timer, ProgressListener progressHandler, AttachHandler attachHandler,
            Store store,
            Visitor visitor) {
        logger = Log.create("ChordData");
        
        transportLayer = stack;
        successorId = identity;
        nodeId = successor;
        overlayConfig = overlayMessageInfo;
        this.scheduler = scheduler;
        routingTables = new ChordRoutingTable(config.getIntProperty("fingers"),
                config.getIntProperty("successors"), config.getIntProperty("predecessors"),
                nodeId.getPeerId());
        routeCache = new ResourceRecordTable();
        userData = contactInfo;
        logger.logMessage(new StringBuilder().append("ChordData.<init>: userName = ")
                .append(contactInfo.getUserName()).toString(), 5);
        stateMachine = stateHolder;
        startTime = -1;
        nodeStatus = new LeaveCounter();
        fixFingersInterval = -1;
        checkPredInterval = -1;
        stabilizeInterval = -1;
        selfLookupInterval = -1;
        retryLimit = -1;
        fastStartTimer = null;
        fastStartPeriod = -1;
        measurementPeriod = -1;
        lastTimestamp = -1;
        silentMode = config.getBooleanProperty("silentMode");
        joinRetryDelay = 0;
        resourceManager = new IceUtils(attachHandler, progressHandler);
        predecessorId = null;
        pendingPeer = -1;
        refreshTimer = null;
        this.config = config;
        fingerTable = new DelayGenerator(config);
        replicationHandler = new ReplicaSet(config.getIntProperty("replicationFactor"));
        recordStore = new FingerMaintainer();
        pendingRequests = new StrongStabilization();
        timeoutQueue = new DhtCrawler();
        lock = new Placeholder();
        overlayMonitor = timer;
        persistence = new ConnectionManager(config);
        shortUserName = P2ppUtils.extractUser(contactInfo.getUserName());
        callCount = 0;
        // The self-tuner is sized to the total number of routing slots. For example, predecessor
        // and successor lists with capacities 3 and 5 plus a 16-entry finger table give 24.
        int capacity = routingTables.getPredecessorList().getCapacity()
                + routingTables.getSuccessorList().getCapacity()
                + routingTables.getFingerTable().size();
        routingCapacity = new SelfTuner(capacity);
        counters = new ClientTable();

        // One generator, seeded from the current time, is shared with ReDiR. The hop-limit draw
        // below takes one value from it before ReDiR receives it.
        Random random = new Random(TimerFacade.currentTime());
        hopLimit = (short) (5 + random.nextInt(15));
        // the random value is overridden by a fixed hop limit
        hopLimit = 5;
        dispatcher = new ReDiR(store, visitor, new RedirRetryScheduler(store), random);

        sequenceNumber = 0;
        lastSentSequenceNumber = 0;
        // The level check keeps the full user-data string from being built unless level 5 logging
        // is on.
        if (logger.getLevel() >= 5)
            logger.debug(new StringBuilder().append("ChordData.<init>: user data:\n")
                    .append(contactInfo.toString()).toString());
    }

  /**
   * Leaves every field at its Java default. References such as logger, lock and the routing tables
   * are null, the intervals are 0 rather than -1, and pendingPeer is 0, so hasPendingPeer returns
   * true.
   */
  public ChordData()
  {
  }

  /**
   * These values are passed unchanged to the scheduler, and the log messages report them in ms.
   * Call this before the start methods that read them.
   */
  public void setTimerIntervals(int stabilizeMs,
                                int fixFingersMs,
                                int checkPredMs,
                                int selfLookupMs)
  {
    stabilizeInterval = stabilizeMs;
    fixFingersInterval = fixFingersMs;
    checkPredInterval = checkPredMs;
    selfLookupInterval = selfLookupMs;
  }

   public int getCheckPredInterval() {
        return checkPredInterval;
  }

    public Peer getNodeId() {
        return nodeId;
    }

    public void setNodeId(Peer n) {
        nodeId = n;
    }

    public OverlayMessage getOverlayConfig() {
        return overlayConfig;
    }

    public Peer getSuccessorId() {
        return successorId;
    }

    public void setSuccessorId(Peer s) {
        successorId = s;
    }

    public int getState() {
        return state;
    }

    public void setState(int s) {
        logger.logMessage(new StringBuilder().append("ChordData.setState( ): Switching to state ")
                .append(PeerState.getStateName(s)).toString(), 5);
        state = s;
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Subtracts startTime from the current time and narrows the long to int, keeping only the low
     * 32 bits. While startTime is still -1, the result is the current time plus one.
     */
    public int getElapsedTime() {
        return (int) (TimerFacade.currentTime() - startTime);
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public P2ppCore getScheduler() {
        return scheduler;
    }

    public ChordRoutingTable getRoutingTables() {
        return routingTables;
    }

    public ResourceRecordTable getRouteCache() {
        return routeCache;
    }

    public ContactRecord getUserData() {
        return userData;
    }

    /**
     * When the new record has a null user name, the short name and both log contexts keep their
     * old values. The record itself is still replaced.
     */
    public void setUserData(ContactRecord newData) {
        // The short name becomes the logging context for both this class and the transport layer's
        // logger, so later log lines carry the new user.
        if (newData.getUserName() != null) {
            shortUserName = P2ppUtils.extractUser(newData.getUserName());
            logger.dev(new StringBuilder().append(
                    "ChordData.setUserData( ): Setting short user name to '").append(shortUserName).append(
                    "'").toString());
            logger.setContext(shortUserName);
            transportLayer.getLogger().setContext(shortUserName);
        }
        userData = newData;
    }

    public void setRetryLimit(int n) {
        retryLimit = n;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public int getJoinRetryDelay() {
        return joinRetryDelay;
    }

    public void setJoinRetryDelay(int delayMs) {
        joinRetryDelay = delayMs;
    }

    public void setMeasurementPeriod(int periodMs) {
        measurementPeriod = periodMs;
    }

    public int getMeasurementPeriod() {
        return measurementPeriod;
    }

    public void setFastStartPeriod(int periodMs) {
        fastStartPeriod = periodMs;
    }

    public int getFastStartPeriod() {
        return fastStartPeriod;
    }

    public LeaveCounter getNodeStatus() {
        return nodeStatus;
    }

    /**
     * Goes through logInfo and showText at priority 5, using this object's toString, "ChordData",
     * as the source name.
     */
    public void logMessage(String message) {
        logInfo(message, toString());
    }

    /**
     * Writes nothing when silentMode is on or the transport is simulated. Otherwise it sends three
     * priority 4 events: a frame line, the text, and the frame line again.
     */
    public void logSecret(String text,
                          String sourceName) {
        if (!silentMode && !config.isSimuTransport()) {
            String asterisks;

            // a line of asterisks as long as the text frames it above and below
            asterisks = "";
            // For the text "hello" the loop builds "*****", so the frame always matches the text's
            // length.
            for (int idx = 0; (idx < text.length()); idx++) {
                asterisks = new StringBuilder().append(asterisks).append("*").toString();
            }
            transportLayer.onEvent(asterisks, 4, sourceName);
            transportLayer.onEvent(text, 4, sourceName);
            transportLayer.onEvent(asterisks, 4, sourceName);
        }
    }

    public void logInfo(String text,
                        String sourceName) {
        showText(text, 5, sourceName);
    }

    /**
     * In silent mode the transport event is suppressed, but the log entry is still written at the
     * given priority. The method is synchronized on this object, so concurrent callers do not
     * interleave their event and log calls.
     */
    public synchronized void showText(String text,
                                      int priority,
                                      String sourceName) {
        if (!silentMode) {
            transportLayer.onEvent(text, priority, sourceName);
        }
        logger.logMessage(new StringBuilder().append("ChordData.showText( ): ").append(text).toString(),
                priority);
    }

    /**
     * Unlike showText, this ignores silentMode and always uses priority 4 for both the transport
     * event and the log entry.
     */
    public synchronized void showDebugText(String text,
                                      String sourceName) {
        transportLayer.onEvent(text, 4, sourceName);
        logger.logMessage(new StringBuilder().append("ChordData.showText( ): ").append(text).toString(), 4);
    }

    /**
     * This and the next two forwarders are synchronized on this object. sendText below is not
     * synchronized.
     */
    public synchronized void sendStatus(int state) {
        transportLayer.setState(state);
    }

    public synchronized void sendHandle(ClientEvent callHandle) {
        transportLayer.setHandler(callHandle);
    }

    public synchronized void sendMessage(MessageInfo msgInfo) {
        transportLayer.setEndpoint(msgInfo);
    }

    public void sendText(String text) {
        transportLayer.setName(text);
    }


    /**
     * Returns the result of removing the given peer from the routing tables through the supplied
     * context.
     */
    public boolean routeRequest(PeerID nodeIdToLeave,
                                ChordContext context,
                                boolean needExactMatch) {
        return routingTables.removePeer(nodeIdToLeave, context);
    }

    public void setResourceManager(IceUtils iceClient) {
        resourceManager = iceClient;
    }

    public IceUtils getLookupService() {
        return resourceManager;
    }

    public Peer getPredecessorId() {
        return predecessorId;
    }

    public void setPredecessorId(Peer predecessor) {
        predecessorId = predecessor;
    }

    /**
     * Any value other than the -1 sentinel counts as pending, including 0 and negative statuses
     * other than -1.
     */
    public boolean hasPendingPeer() {
        if (pendingPeer == -1)
            return false;
        else
            return true;
    }

    public void setPendingPeer(int status) {
        pendingPeer = status;
    }

    public int getPendingPeer() {
        return pendingPeer;
    }


    /**
     * Creates a new FixFingersTask on every call. That task calls this method again after each
     * run, which keeps the cycle going every fixFingersInterval. If scheduling throws, the failure
     * is logged and the cycle stops.
     */
    public void startFixFingersTimer() {
        fixFingersTimer = new FixFingersTask(this);
        try {
            new TimerFacade().schedule2(fixFingersTimer, fixFingersInterval);
        } catch (Exception timerFailure) {
            logger.error(new StringBuilder().append(
            "ChordData.fixFinger( ): ERROR: An exception was caught while scheduling a timer: ")
            .append(timerFailure.toString()).toString());
            timerFailure.printStackTrace();
        }
    }

    /**
     * Called once to begin the cycle and then again by CheckPredecessorTask after each of its
     * runs. A scheduling failure ends the cycle.
     */
    public void startCheckPredecessorTimer() {
        checkPredecessorTimer = new CheckPredecessorTask(this);
        try {
            new TimerFacade().schedule2(checkPredecessorTimer, checkPredInterval);
        } catch (Exception timerFailure) {
            logger.error(new StringBuilder().append(
            "ChordData.checkPredecessor( ): ERROR: An exception was caught while scheduling a timer: ")
            .append(timerFailure.toString()).toString());
            timerFailure.printStackTrace();
        }
    }

    /**
     * The supervision delay is a fixed 35000 and does not depend on the configuration or the
     * interval fields.
     */
    public void startJoinSupervisionTimer() {
        joinSupervisionTimer = new JoinSupervisionTask(this);
        try {
            new TimerFacade().schedule2(joinSupervisionTimer, 35000L);
            logger.logMessage(
                    "ChordData.joinSupervision( ): join supervision timer (35000ms) was started.", 5);
        } catch (Exception timerFailure) {
            logger.error(new StringBuilder().append(
            "ChordData.joinSupervision( ): ERROR: An exception was caught while scheduling a timer: ")
            .append(timerFailure.toString()).toString());
        }
    }

    /**
     * Returns without logging if the timer was never started. The field is not cleared, so
     * stopTimers later cancels the same task again.
     */
    public void stopJoinSupervisionTimer() {
        if (joinSupervisionTimer == null)
            return;

        logger.logMessage("ChordData.stopJoinSupervisionTimer( ): The join supervision timer was stopped.", 5);
        joinSupervisionTimer.cancel();
    }

    /**
     * StabilizeTask calls this after each run, so one successful call keeps stabilization going
     * every stabilizeInterval until stopTimers cancels it.
     */
    public void startStabilizeTimer() {
        stabilizeTimer = new StabilizeTask(this);
        try {
            new TimerFacade().schedule2(stabilizeTimer, stabilizeInterval);
            logger.logMessage(new StringBuilder().append(
            "ChordData.stabilize( ): stabilize timer (").append(stabilizeInterval)
            .append("ms) was started.").toString(), 5);
        } catch (Exception timerFailure) {
            logger.error(new StringBuilder().append(
            "ChordData.stabilize( ): ERROR: An exception was caught while scheduling a timer: ")
            .append(timerFailure.toString()).toString());
            timerFailure.printStackTrace();
        }
    }


    /**
     * Does nothing unless the estimateOverlaySize property is true. Otherwise it asks the routing
     * tables for an estimate and records it in the overlay monitor under counter 30. It then shows
     * the estimate, with the current predecessor and successor counts, as debug text.
     */
    public void estimateOverlaySize() {
        if (!(config.getBooleanProperty("estimateOverlaySize")))
            return;

        int estimate;

        ChordContext context = new ChordContext(this, logger);
        logger.debug("ChordData.startSendDhtCrawlerTimer( ): Estimating the size of the overlay");
        estimate = routingTables.estimateNetworkSize(context).getValue();
        overlayMonitor.recordEstimate(30, estimate);
        showDebugText( new StringBuilder().append("Estimated overlay size: ").append(estimate).append(
                " (preds: ").append(routingTables.getPredecessorList().size()).append(", succs: ").append(
        routingTables.getSuccessorList().size()).append(")").toString(), "ChordData");
    }

    /**
     * SelfLookupTask calls this again after each run, which keeps self lookups repeating every
     * selfLookupInterval.
     */
    public void startSelfLookups() {
        selfLookupTimer = new SelfLookupTask(this);
        try {
            new TimerFacade().schedule2(selfLookupTimer, selfLookupInterval);
        } catch (Exception timerFailure) {
            logger.error(new StringBuilder()
                    .append(
                            "ChordData.selfLookups( ): ERROR: An exception was caught while scheduling a timer: ")
                    .append(timerFailure.toString()).toString());
            timerFailure.printStackTrace();
        }
    }

    /**
     * Unlike the interval timers, the delay comes from the caller. JoinDelayTask runs once without
     * rescheduling.
     */
    public void startJoinDelayTimer(int delay) {
        joinDelayTimer = new JoinDelayTask(this);
        try {
            new TimerFacade().schedule2(joinDelayTimer, delay);
            logger.logMessage(new StringBuilder().append(
            "ChordData.startJoinDelayTimer( ): Delayed join timer (").append(delay)
            .append("ms) was started.").toString(), 5);
        } catch (Exception timerFailure) {
            logger.error(new StringBuilder()
                    .append(
                            "ChordData.startJoinDelayTimer( ): ERROR: An exception was caught while scheduling a timer: ")
                    .append(timerFailure.toString()).toString());
        }
    }

    public void startDhtCrawlerTimer() {
        dhtCrawlerTimer = new SendDhtCrawlerTask(this);
        try {
            int delay = 0;

            // The dhtCrawlerTimeout property is multiplied by 1000, so a value of 30 schedules the
            // task after 30000. By contrast, pollDnsTimer below is used without scaling.
            delay = 1000 * (config
                    .getIntProperty("dhtCrawlerTimeout"));

            new TimerFacade().schedule2(dhtCrawlerTimer, delay);
            logger.logMessage(new StringBuilder().append(
            "ChordData.startSendDhtCrawlerTimer( ): The 'send DHT crawler messages' timer (")
            .append(delay).append("ms) was started.").toString(), 5);
        } catch (Exception timerFailure) {
            logger.error(new StringBuilder()
                    .append(
                            "ChordData.startSendDhtCrawlerTimer():"
                                    + " ERROR: An exception was caught while scheduling a timer: ")
                    .append(timerFailure.toString()).toString());
            timerFailure.printStackTrace();
        }
    }

    /**
     * Schedules a single DnsPollTask after the pollDnsTimer property value.
     */
    public void startDnsPollTimer() {
        dnsPollTimer = new DnsPollTask(this);
        try {
            int delay = 0;

            delay =  (config
                    .getIntProperty("pollDnsTimer"));

            new TimerFacade().schedule2(dnsPollTimer, delay);
            logger.logMessage(new StringBuilder().append(
            "ChordData.startDnsPollTimer( ): The 'poll DNS' timer (")
            .append(delay).append("ms) was started.").toString(), 5);
        } catch (Exception timerFailure) {
            logger.error(new StringBuilder()
                    .append(
                            "ChordData.startDnsPollTimer( ): ERROR: An exception was caught while scheduling a timer: ")
                    .append(timerFailure.toString()).toString());
        }
    }

    /**
     * Only logs when no poll task was ever created. Otherwise it cancels the latest one.
     */
    public void cancelDnsPollTimer() {
        logger.debug("ChordData.cancelDnsPollTimer(): Cancelling the 'poll DNS' timer.");
        if (dnsPollTimer != null) {
            dnsPollTimer.cancel();
        }
    }

    public void startFastStartTimer() {
        fastStartTimer = new FastStartPhaseTask(this);
        try {
            new TimerFacade().schedule2(fastStartTimer, fastStartPeriod);
            // Because this goes through logMessage, the start notice also reaches the transport
            // layer unless silentMode is on.
            logMessage(new StringBuilder().append("Fast startup phase supervision")
            .append(" timer (").append(fastStartPeriod).append("ms) was started.").toString());
        } catch (Exception timerFailure) {
            logger.error(new StringBuilder().append(
            "ChordData.fastStartPhase( ): ERROR: An exception was caught while scheduling a timer: ")
            .append(timerFailure.toString()).toString());
        }
    }


    public void startResultsTimer() {
        // A period of zero or less, including the initial -1, skips scheduling entirely, so no
        // results task exists for stopTimers to cancel.
        if (measurementPeriod <= 0) {
            logger.logMessage("ChordData.returnResultsAtEndOfMeasurement(): The 'send measurement data' time will not be started.",
                              5);
            return;
        }
        resultsTimer = new MeasurementEndTask(this);
        try {
            new TimerFacade().schedule2(resultsTimer, measurementPeriod);
            logger.logMessage(new StringBuilder().append(
            "ChordData.returnResultsAtEndOfMeasurement( ): The 'return results at end of measurement'")
            .append(" timer (").append(measurementPeriod).append("ms) was" + " started.")
                    .toString(), 5);
        } catch (Exception timerFailure) {
            logger.error(new StringBuilder().append(
            "ChordData.returnResultsAtEndOfMeasurement( ): ERROR: An exception was caught while")
            .append(" scheduling a timer: ").append(timerFailure.toString()).toString());
        }
    }
    /**
     * Builds one record from this node's PeerID, the name of record kind 4, the endpoint's
     * version, address and port, the current sequence number and hopLimit. It hands the record to
     * the resource manager together with the ReDiR dispatcher. The number just sent is then
     * remembered in lastSentSequenceNumber.
     */
    private void sendStoreRequest()
    {
      PeerID peerId;
      String recordKind;
      IPEndpoint endpoint;
      RedirIpServiceProvider provider;


      peerId = nodeId.getPeerId();
      recordKind = ResourceRecord.kindToName(4);
      endpoint = nodeId.getEndpoint();
      // Casting the port to short keeps its 16 bits, so ports above 32767 become negative; for
      // example, 50000 becomes -15536.
      provider = new RedirIpServiceProvider((short)-1,
                                            -1,
                                            peerId.getBytes(),
                                            recordKind.getBytes(),
                                            endpoint.getVersion(),
                                            endpoint.getAddress(),
                                            (short)endpoint.getPort(),
                                            sequenceNumber,
                                            hopLimit);
      resourceManager.sendMessageChunks(dispatcher, provider, recordKind, true);
      lastSentSequenceNumber = sequenceNumber;
    }
    public void startRefreshRecordsTimer() {
        refreshTimer = new RefreshRecordsTask(this);
        try {
            int delay = 0;

            // A fixed 600000, which is ten minutes in the ms unit the log line reports.
            // RefreshRecordsTask calls this method again from its finally block.
            delay =  (10 * 60 * 1000);

            new TimerFacade().schedule2(refreshTimer, delay);
            logger.logMessage(new StringBuilder().append(
            "ChordData.startRefreshResourceRecordsTimer( ): The 'refresh"
                    + " resource records' timer (").append(delay).append("ms) was ").append(
                    "started.").toString(), 5);
        } catch (Exception timerFailure) {
            logger.error(new StringBuilder()
                    .append(
                            "ChordData.startRefreshResourceRecordsTimer( ): ERROR:"
                                    + " An exception was caught while scheduling a timer: ")
                    .append(timerFailure.toString()).toString());
        }
    }

    /**
     * Schedules with the current joinRetryDelay, which starts at 0, so the first retry fires
     * without delay. If the timer is started again after each run, JoinRetryTask's updates produce
     * the delay sequence 0, 2000, 4000, 8000. setJoinRetryDelay(0) restarts that sequence.
     */
    public void startJoinRetryTimer() {
        joinRetryTimer = new JoinRetryTask(this);
        try {
            // The retry notice goes through logMessage, so it is also shown on the transport layer
            // unless silentMode is on.
            logMessage(new StringBuilder().append("Join/Attach will be re-sent in ").append(
                    joinRetryDelay).append("ms.").toString());
            new TimerFacade().schedule2(joinRetryTimer, joinRetryDelay);
            logger.logMessage(new StringBuilder().append(
            "ChordData.startJoinRetryTimer( ): The Join/Attach retry timer (").append(
            joinRetryDelay).append("ms) was started.").toString(), 5);
        } catch (Exception timerFailure) {
            logger.error(new StringBuilder().append("ChordData.startJoinRetryTimer( ): An exception was caught: ").append(
            timerFailure.toString()).toString());
            timerFailure.printStackTrace();
        }
    }

    /**
     * The join retry timer is in this list, so a pending retry does not fire after this method
     * returns.
     */
    public void stopTimers() {
        logger.logMessage("Entering method ChordData.stopTimers( )", 5);
        if (fixFingersTimer != null)
            fixFingersTimer.cancel();
        if (stabilizeTimer != null)
            stabilizeTimer.cancel();
        if (joinDelayTimer != null)
            joinDelayTimer.cancel();
        if (dhtCrawlerTimer != null)
            dhtCrawlerTimer.cancel();
        if (checkPredecessorTimer != null)
            checkPredecessorTimer.cancel();
        if (joinSupervisionTimer != null)
            joinSupervisionTimer.cancel();
        if (fastStartTimer != null)
            fastStartTimer.cancel();
        if (resultsTimer != null)
            resultsTimer.cancel();
        if (selfLookupTimer != null)
            selfLookupTimer.cancel();
        if (dnsPollTimer != null)
            dnsPollTimer.cancel();
        if (refreshTimer != null)
            refreshTimer.cancel();
        if (joinRetryTimer != null)
            joinRetryTimer.cancel();

        // Besides the task fields, the route cache's own timer and the connection keep-alive are
        // stopped here too.
        routeCache.stopTimer();
        persistence.cancelKeepAlive();
        logger.logMessage("Exiting method ChordData.stopTimers( )", 5);
    }


    /**
     * Fixed name, used as the source name by logMessage.
     */
    public String toString() {
        return "ChordData";
    }

    public ConfigData getConfig() {
        return config;
    }


    public DelayGenerator getFingerTable() {
        return fingerTable;
    }

    public void setFingerTable(DelayGenerator fingerTable) {
        this.fingerTable = fingerTable;
    }

    public ReplicaSet getReplicationHandler() {
        return replicationHandler;
    }

    public FingerMaintainer getRecordStore() {
        return recordStore;
    }

    public StrongStabilization getPendingRequests() {
        return pendingRequests;
    }

    public DhtCrawler getTimeoutQueue() {
        return timeoutQueue;
    }

    public Placeholder getLock() {
        return lock;
    }

    public NetworkConfig getOverlayMonitor() {
        return overlayMonitor;
    }

    public ConnectionManager getPersistence() {
        return persistence;
    }

    public String getShortUserName() {
        return shortUserName;
    }

    public int getCallCount() {
        return callCount;
    }

    public void incrementCallCount() {
        callCount++;
    }

    public SelfTuner getRoutingCapacity() {
        return routingCapacity;
    }

    public ClientTable getCounters() {
        return counters;
    }

    public ReDiR getDispatcher() {
        return dispatcher;
    }

    public short getHopLimit() {
        return hopLimit;
    }

    public void setSequenceNumber(short seqNr) {
        sequenceNumber = seqNr;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public StackCallback getTransportLayer() {
        return transportLayer;
    }

}
