/*
 * Runs one simulated overlay peer on top of a P2PEngine and feeds its results into shared
 * simulation statistics. A peer is constructed, then given a configuration by init: a bootstrap
 * peer reads the config file, and every other peer copies the root peer's settings. After that it
 * is started with start or startWithoutJoin. Join outcomes arrive at receiveEvent, where a
 * successful join sends buddy lookups, arms the call timer and registers with a TURN server.
 * Sensors hosted by the peer receive their publish, lookup, ping and tunnel results here, matched
 * by sensor id. leave and crash both call prepareForStop, which updates the TURN relationships and
 * pushes statistics before terminate. Static counters shared by all instances are guarded by
 * countLock.
 */
package com.ericsson.jiam;

import com.ericsson.coap.CoapMessage;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipTransactionID;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.p2psip.ILookupResultReceiver;
import com.ericsson.p2psip.IPingResultReceiver;
import com.ericsson.p2psip.IPublishResultReceiver;
import com.ericsson.p2psip.ITunnelResultReceiver;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.Average;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.measurement.SimuMeasurementData;
import com.ericsson.p2psip.redir.RedirStats;
import com.ericsson.p2psip.simu.SimuSensorDelays;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.ICallbackReceiver;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.MyPair;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.UserNameGenerator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class SimuPeer
	implements MIDlet,
	           ILookupResultReceiver,
	           IPingResultReceiver,
	           IPublishResultReceiver,
	           ITunnelResultReceiver,
	           ICallbackReceiver
{
	/**
	 * These three values are passed to samplePowerLaw in sendInitialLookupsForBuddies in the order
	 * unit, max, min; the sample, truncated to an int, is the number of buddy lookups.
	 */
	public static final double MIN_SHAPE = -0.6;
	public static final double UNIT_SHAPE = 1.0;
	public static final double MAX_SHAPE = 63.0;

	/**
	 * Is read and incremented in the constructor, so instance ids follow construction order from
	 * 0. Each id is handed to this peer's SimuSensors.
	 */
	private static int instanceCounter = 0;
	/**
	 * Holds (uri, sensor) pairs for the sensors of every peer, so getRandomSensorID can pick
	 * across the whole simulation. Code that uses it locks on the vector itself.
	 */
	private static Vector<MyPair> allSensors = new Vector<MyPair>();
	
	private ConfigData config;
	private P2PEngine stack;
	private MeasurementData overlay;
	P2pSipLogger log = P2pSipLogger.getInstance("SimuPeer");
	private boolean isBootstrap;
	private int port;
	private int startPort;
	private long joinTime;
	private long leaveTime;
	/**
	 * Is set by startLeaveTimer and cancelled when a leave completes, either directly in leave or
	 * through a leave-related event in receiveEvent.
	 */
	private MyTimerTask leaveTimer;
	
	// Class level statistics.
	private static final Object countLock = new Object();
	/**
	 * Goes up in the constructor and down in finalize. That finalize also runs when terminate
	 * calls it directly.
	 */
	private static int liveCount = 0;
	private static int failedJoins = 0;
	private static int successfulJoins = 0;
	private static int leaves = 0;
	private static int crashes = 0;
	
	private String userName;
	private int lookupCounter;
	private MyTimerTask callTimer;
	private MyTimerTask redirTimer;
	/**
	 * Fixed seeds make buddy picks, sensor partner picks and power-law samples repeat from run to
	 * run. All instances share these generators, and each is locked on itself when used.
	 */
	private static final Random pickRandom = new Random(44556677);
	private static final Random sensorRandom = new Random(94506675);
	private static final PowerLawRandom buddyRandom = new PowerLawRandom();
	
	/**
	 * Stores the PeerIDs of the peers that registered through addTurnClient. Its size is pushed to
	 * ChordData as the redir priority every time it changes.
	 */
	private Vector turnClients;
	/**
	 * Sensors are keyed by their URI. That URI is also the id that result callbacks carry back,
	 * which is how receive*Result finds the sensor.
	 */
	private Hashtable sensors;
	private int sensorCount;
	private int instanceId;
	
	// ---------------------------------
	// ---------- Public API -----------
	// ---------------------------------
	
	public P2PEngine getP2PEngine() {
		return stack;
	}
	
	public MeasurementData getMeasurementData() {
		return overlay;
	}
	
	/**
	 * The cast holds once init has run, because init always creates a SimuMeasurementData. Before
	 * init, overlay is null.
	 */
	public SimuMeasurementData getSimuMeasurementData() {
		return (SimuMeasurementData) overlay;
	}
	
	/**
	 * Only records the parameters. No engine exists until init, so getChordData and anything built
	 * on it fail before init has run.
	 */
	public SimuPeer (boolean isBootstrap, int port, int startPort) {
		
		synchronized (countLock) {
			liveCount++;
		}
		
		this.config = new ConfigData();
		this.isBootstrap = isBootstrap;
		this.port = port;
		this.startPort = startPort;
		this.lookupCounter = 0;
		this.callTimer = null;
		this.redirTimer = null;
		this.turnClients = new Vector();
		this.sensors = new Hashtable();
		this.sensorCount = 0;
		this.instanceId = instanceCounter++;
	}
	
	private void setUserAor(ConfigData configData) {
		
		String aor;
		
		if (configData.getBooleanProperty("centralNameAssignment") &&
				configData.getBooleanProperty("bootstrapMode")) {
			
			aor = configData.getUserNameGenerator().getFirstName();
		} else {
			
			String localIp = config.getProperty("localIPStr");
			int localPort = configData.getIntProperty("localPort");
			aor = "sip:" + localIp + ":" + localPort + "@overlay.example";
		}
		
		// The AoR is stored globally, and init reads it back from Configuration when it
		// initializes the engine. For that reason this call must come after localIPStr is set.
		Configuration.setProperty("SIP_USER_AOR", aor);
	}
	
	/**
	 * The peer count from Simulator decides which kind of address is used: the 1000th peer started
	 * still gets a public IP, and the 1001st and later peers get private ones.
	 */
	private String pickIp() {
		
		RandomIpGenerator generator = RandomIpGenerator.getInstance();
		String ip;
		Simulator simulator = Simulator.getInstance();
		
		if (simulator.getPeersStarted() <= 1000) {

			// Use an IP number "outside" the NAT
			ip = generator.generatePublicIp();
		} else {

			// Use a private IP number: behind the NAT.
			ip = generator.generatePrivateIp();
		}
		
		return ip;
	}
	
	/**
	 * loadConfig must run before configure, because for a non-bootstrap peer loadConfig replaces
	 * the config object that configure then writes into.
	 */
	public void init(String configFile, SimuPeer rootPeer) {
		
		loadConfig(configFile, isBootstrap, rootPeer);
		configure(config, isBootstrap, port, startPort);
		
		if (isBootstrap) {
			
			// Override the IP (if specified in the config file) with the real ip
			String bootstrapIp = config.getProperty("bootstrapPeerIP");
			// The bootstrap peer takes the configured bootstrap address as its own. This way the
			// bootstrap endpoint that configure registered points at this peer.
			config.setProperty("localIPStr", bootstrapIp);
			int bootstrapPort = Integer.parseInt(config.getProperty("bootstrapPeerPort"));
			
			// Any bootstrap port above 7080 is rejected; for example, 7081 throws.
			if (bootstrapPort > 7080) {
				
				throw new IllegalArgumentException("SimuPeer.start( ): The BP's " +
						"port is larger than the starting port number of non-BP " +
						"peers!");
			}
			
			log.simu("SimuPeer.start( ): Peer is BP. Port: " + bootstrapPort);
			config.setProperty("localPort", bootstrapPort);
			// The port field is overwritten so that the engine is initialized on the bootstrap
			// port and not on the one passed to the constructor.
			port = bootstrapPort;
		} else {
			
			String localIp = pickIp();
			config.setProperty("localIPStr", localIp);
			log.simu("SimuPeer.start( ): Starting peer with IP " + localIp + ":" + port);
		}

		// --------------------------------------------
		// ---- Record use of public/private IPs ------
		if (config.getProperty("localIPStr").startsWith("10.")) {
			
			SrvDscStats.getInstance().incrementCounter(11);
		} else {
			
			SrvDscStats.getInstance().incrementCounter(10);
		}
		// --------------------------------------------
		setUserAor(config);
		
		// When validation fails, the whole JVM exits with status 0, which ends every simulated
		// peer.
		if (! config.validate()) {
			
			System.err.println("ERROR: Exiting due to invalid config settings.");
			System.exit(0);
		}

		stack = new P2PEngine(config);
		overlay = new SimuMeasurementData();
		// Only non-bootstrap peers are initialized in joining mode.
		boolean joining = false;
		
		if (! isBootstrap) {
			
			joining = true;
		}
		
		// The engine receives this peer, the port, the bootstrap flag, the AoR stored by
		// setUserAor and the measurement object that getSimuMeasurementData later casts.
		stack.initialize(this, port, isBootstrap, Configuration.getProperty("SIP_USER_AOR"), overlay, null, joining, null);
		// The fast-start maintenance intervals apply from the start.
		// overwriteFastStartMaintenanceTimers later swaps in the regular intervals.
		setFastStartMaintenanceTimers();
	}
	
	/**
	 * A SipException is only printed, which leaves event null and leads to the "null event"
	 * RuntimeException below. A bootstrap peer accepts type -1. Any other result must be type 15,
	 * and every other type throws.
	 */
	public void start() {
		
		DHTEvent event = null;
		
		try {
			
			event = stack.asyncJoin(null, null);
		} catch (SipException ex) {
			
			System.err.println("SimuPeer.start( ): A SipException was caught: " + ex.toString());
			ex.printStackTrace();
		}
		
		if (event == null) {
			
			throw new RuntimeException("Join failed: null event returned.");
		}
		
		// This happens if it is a BP...
		if (isBootstrap && event.getType() == -1) {

			return;
		}
		
		if (event.getType() != 15) {
			
			throw new RuntimeException("Join failed: event: " + event.toString());
		}
	}
	
	/**
	 * Exceptions from the engine are printed and swallowed, so the caller cannot tell that startup
	 * failed.
	 */
	public void startWithoutJoin() {
		
		try {
			
			stack.startSimulatedPeer();
		} catch (Exception e) {
			
			System.err.println("SimuPeer.startWithoutJoin( ): An Exception was caught: " +
					e.toString());
			e.printStackTrace();
		}
	}
	
	// ----------------------------------
	// ---------- Set up stuff ----------
	// ----------------------------------
	
	private void configure(ConfigData configData, boolean bootstrap, int port, int sipPort) {
	
		// Here sipPort is the startPort given to the constructor, and it becomes the public SIP
		// server port. localPort is the constructor port, which init later replaces for the
		// bootstrap peer.
		configData.setProperty("bootstrapMode", bootstrap);
		configData.setProperty("localPort", port);
		configData.setProperty("sipServerPortPublic", sipPort);
		
		// These flags sit on a singleton, so every peer that runs configure writes the same five
		// values again.
		ChordConstants logSettings = ChordConstants.getInstance();
		logSettings.setProperty(0, false);
		logSettings.setProperty(1, true);
		logSettings.setProperty(2, false);
		logSettings.setProperty(3, true);
		logSettings.setProperty(4, false);
		
		configData.setProperty("usingSip", true);
		configData.setProperty("consoleOutputLevel", 1);
		configData.setProperty("logFile", "p2psipLogfile.txt");
		configData.setUserNameGenerator(new UserNameGenerator(configData));
		
		// The local SIP port copied here comes from whatever the loaded or copied config held,
		// because this method never sets it.
		Configuration.setProperty("sipServerPortPublic", configData.getProperty("sipServerPortPublic"));
		Configuration.setProperty("sipServerPortLocal", configData.getProperty("sipServerPortLocal"));
		Configuration.setProperty("sipTimerT1", "500");
		Configuration.setProperty("sipTimerT2", "4000");
		Configuration.setProperty("sipTimerT4", "5000");

		String transport = configData.getProperty("transportProtocol");
		
		// Only "simu" is accepted, in any letter case; every other value throws. A missing
		// property would raise NullPointerException from equalsIgnoreCase.
		if (! transport.equalsIgnoreCase("simu")) {
			
			throw new RuntimeException("Simulator.setConfiguration( ): " +
					"Illegal transport protocol: " + transport);
		}
		
		configData.updateProperty("transportProtocol", transport);
		// The bootstrap peer entry is built from the configured bootstrap IP and port, using the
		// transport that was just checked.
		IPEndpoint endpoint = new IPEndpoint(configData.getProperty("bootstrapPeerIP"),
				configData.getIntProperty("bootstrapPeerPort"), transport);
		configData.setBootstrapPeer(new Peer(endpoint));
	}
	
	private void loadConfig(String configFile, boolean bootstrap, SimuPeer rootPeer) {
		
		// Only the bootstrap peer reads configFile, and a read error exits the JVM. Every other
		// peer ignores configFile and copies rootPeer's ConfigData instead, so rootPeer must
		// already have been initialized.
		if (bootstrap) {
			
			try {
				
				AppUtils.readConfigFile(configFile, config, true);
			} catch(Exception ex) {
				
				System.out.println("ERROR while reading the config file:");
				ex.printStackTrace();
				System.exit(0);
			}
			
		} else {
			
			// Copy the root peer's configuration
			config = new ConfigData(rootPeer.getConfigData());
		}
	}

	// --------------------------------------
	// ---------- Leave and stuff -----------
	// -------------------------------------- 
	
	public void updateSrvDscStats() {
		
		// Copies this peer's redir counters and averages and its measurement totals into the
		// global reporter, each under a fixed slot id. Average slots 0 to 4 get a second update
		// later in this method from different redir averages.
		SrvDscStats reporter = SrvDscStats.getInstance();
		RedirStats counters = getChordData().getRedir().getStats();
		reporter.updateAverage(0, counters.getCounter(0));
		reporter.updateAverage(1, counters.getCounter(1));
		reporter.updateAverage(2, counters.getAverage(3));
		reporter.updateAverage(3, counters.getAverage(4));
		reporter.updateAverage(4, counters.getAverage(0));
		reporter.updateAverage(5, counters.getAverage(1));
		reporter.updateAverage(6, counters.getAverage(2));
		
		SimuMeasurementData node = getSimuMeasurementData();
		reporter.incrementSum(0, node.getBytesSent());
		reporter.incrementSum(1, node.getBytesReceived());
		reporter.incrementSum(14, node.getMaintenanceBytesSent());
		reporter.incrementSum(15, node.getUserBytesSent());
		reporter.incrementSum(16, node.getCoapBytesSent());
		reporter.incrementSum(17, node.getCoapKeepaliveBytesSent());
		reporter.incrementSum(18, node.getP2ppKeepaliveBytesSent());
		
		reporter.incrementSum(19, (long) node.getMessageBytesSent(14));
		reporter.incrementSum(20, (long) node.getMessageBytesSent(32));
		reporter.incrementSum(21, (long) node.getMessageBytesSent(10));
		reporter.incrementSum(22, (long) node.getMessageBytesSent(9));
		reporter.updateAverage(35, node.getInterMessageTime());
		
		// Only a peer acting as TURN server adds its client count and redir average 9 (into slot
		// 2).
		if (getChordData().getIsLocalPeerTURNServer()) {

			reporter.updateAverage(7, counters.getCounter(2));
			reporter.updateAverage(2, counters.getAverage(9).getAverage());
		}

		reporter.updateAverage(8, counters.getCounter(3));
		reporter.updateAverage(9, counters.getCounter(4));
		reporter.updateAverage(10, counters.getAverage(5));
		reporter.updateAverage(11, counters.getAverage(6));
		
		// For transaction kind 6, the initiated count and the sum of failures plus timeouts are
		// added as two separate sums.
		int initiated = node.getLocallyInitTransCount(6);
		int forwarded = node.getLocallyInitReqFailures(6) + node.getLocallyInitTransTimeouts(6);
		
		reporter.incrementSum(2, (long) initiated);
		reporter.incrementSum(3, (long) forwarded);
		reporter.updateAverage(12, (int) node.getTimeOfJoinProcedure());
		
		// A request kind that has no delay data returns null and is skipped, so it adds nothing to
		// slots 13, 14, 15 or 33.
		Average stats = node.getDelayOfLocallyInitReq(P2ppConstants.PUBLISH);
		
		if (stats != null) {
			
			reporter.updateAverage(13, (int) stats.getAverage());
		}
		
		stats = node.getDelayOfLocallyInitReq(P2ppConstants.LOOKUP_OBJECT);
		
		if (stats != null) {
			
			reporter.updateAverage(14, (int) stats.getAverage());
		}
		
		stats = node.getDelayOfLocallyInitReq(P2ppConstants.LOOKUP_PEER);

		if (stats != null) {
			
			reporter.updateAverage(15, (int) stats.getAverage());
		}
		
		stats = node.getDelayOfLocallyInitReq(P2ppConstants.TUNNEL);
		
		if (stats != null) {
			
			reporter.updateAverage(33, (int) stats.getAverage());
		}

		// Redir average 8 is reported only when average 7 has samples. Average 7 itself is
		// reported either way.
		stats = counters.getAverage(7);
		reporter.updateAverage(0, stats.getAverage());
		
		if (! stats.getSamples().isEmpty()) {

			reporter.updateAverage(1, counters.getAverage(8).getAverage());
		}

		reporter.updateAverage(3, counters.getAverage(10).getAverage());
		reporter.updateAverage(4, counters.getAverage(11).getAverage());

		reporter.updateAverage(16, counters.getCounter(8));
		reporter.incrementSum(6, (long) node.getNumberOfLocalTransactionTimeouts());
		reporter.incrementSum(7, (long) node.getNumberOfLocalInitTransactions());
		reporter.incrementSum(8, (long) node.getNumberOfLocalReqsFailedErrorResp());
		reporter.incrementSum(9, (long) node.getCounter(37));
		reporter.updateAverage(19, (int) node.getAverage(31).getAverage());
		
		reporter.incrementSum(10, (long) node.getLocallyInitTransCount(10));
		reporter.incrementSum(11, (long) node.getLocallyInitTransTimeouts(10));
		reporter.incrementSum(12, (long) node.getCounter(38));
		reporter.incrementSum(13, (long) node.getCounter(39));
		
		// ---- Peer specific stats
		reportPeerStats(reporter);
	}
	
	/**
	 * For each sensor, seven delay indices are mapped to reporter ids. The order is not
	 * sequential: index 3 goes to 27, 4 to 25, 5 to 26 and 6 to 36.
	 */
	private void reportPeerStats(SrvDscStats reporter) {
		
		Enumeration enumeration = sensors.elements();
		
		while (enumeration.hasMoreElements()) {
			
			SimuSensor sensor = (SimuSensor) enumeration.nextElement();
			SimuSensorDelays delays = sensor.getDelays();
			
			reportAttribute(reporter, 22, 0, delays);
			reportAttribute(reporter, 23, 1, delays);
			reportAttribute(reporter, 24, 2, delays);
			reportAttribute(reporter, 27, 3, delays);
			reportAttribute(reporter, 25, 4, delays);
			reportAttribute(reporter, 26, 5, delays);
			reportAttribute(reporter, 36, 6, delays);
		}
	}
	
	/**
	 * A negative delay is skipped; for example, -1 never enters average id.
	 */
	private void reportAttribute(SrvDscStats reporter, int id, int index, SimuSensorDelays timer) {
		
		int duration = timer.getDelay(index);
		
		if (duration >= 0) {
			
			reporter.updateAverage(id, duration);
		}
	}
	
	/**
	 * A TURN server tells its clients to look for a new server, while a client removes itself from
	 * its server's list. Statistics are reported afterwards, while the chord data is still live.
	 */
	public void prepareForStop() {
		
		if (getChordData().getIsLocalPeerTURNServer()) {
			
			notifyTurnClients();
		} else {
			
			removeFromTurnList();
		}
		
		updateSrvDscStats();
	}
	
	/**
	 * A failure during the stop steps is only logged. terminate(true) still runs, so a crash is
	 * also counted as a leave in addition to crashes.
	 */
	public void crash() {

		try {
			
			prepareForStop();
			stack.crash();
		} catch (Exception e) {
			
			log.logToConsole("SimuPeer.crash( ): An Exception was caught: " + e.toString(),
					3, "SimuPeer");
			e.printStackTrace();
		}
		
		terminate(true);
		
		synchronized (countLock) {
			
			crashes++;
		}
	}
	
	/**
	 * The supervision timer is armed before the leave starts. If asyncTerminate returns true, the
	 * leave is finished here. Otherwise completion arrives as a leave-related event in
	 * receiveEvent, or through the supervision task. After a SipException, terminate(true) runs
	 * and left stays false.
	 */
	public void leave() {
		
		startLeaveTimer();
		boolean left = false;
		
		try {
			
			prepareForStop();
			left = stack.asyncTerminate();
		} catch (SipException ex) {
			
			log.logToConsole("SimuPeer.leave( ): A SipException was caught: " +
					ex.toString(), 3, "SimuPeer");
			ex.printStackTrace();
			terminate(true);
		}
		
		if (left) {
			
			leaveTimer.cancel();
			log.logToConsole("Leave complete!", 3, "SimuPeer");
			terminate(true);
		}
	}
	
	/**
	 * leftNetwork is false only for a failed join, so failed joins do not increase leaves.
	 * finalize is called directly, which decreases liveCount now.
	 */
	void terminate(boolean leftNetwork) {
		
		if (leftNetwork) {
			
			synchronized (countLock) {
				
				leaves++;
			}
		}
		
		try {
			
			getChordData().getResourceObjectTable().stopRemoveExpiredResourcesTimer();
		} catch (Exception e) {
			
			log.error("SimuPeer.terminate( ): WARNING: An exception was caught: " + e.toString());
			e.printStackTrace();
		}
		
		try {
			
			finalize();
		} catch (Throwable e) {
			
			System.err.println("SimuPeer.terminate(): A Throwable was caught: " + e.toString());
		}
		
	}
	
	/**
	 * The config value is scaled by 1000; for example, leaveSupervisionTimer = 5 schedules the
	 * task after 5000 ms.
	 */
	public void startLeaveTimer() {
		
		leaveTimer = new LeaveSupervisionTask(this);
		int delayMs = 1000 * config.getIntProperty("leaveSupervisionTimer");
		new MyTimer().schedule(leaveTimer, delayMs);
	}
	
	/**
	 * Does nothing unless TURN server discovery is enabled. The server's SimuPeer is looked up in
	 * Simulator by PeerID.
	 */
	private void removeFromTurnList() {
		
		if (! config.getBooleanProperty("useTURNServerDiscovery")) {
			
			return;
		}

		Peer turnPeer = getChordData().getTurnServer();
		
		if (turnPeer == null) {
			
			log.log("SimuPeer.removeThisPeerFromTurnClientList( ): " +
					"The local peer has no TURN server", 1);
			return;
		}
		
		Simulator simulator = Simulator.getInstance();
		SimuPeer turnServer = simulator.findPeer(turnPeer.getPeerID());
		
		if (turnServer != null) {
			
			turnServer.removeTurnClient(this);
		} else {
			
			log.log("SimuPeer.removeThisPeerFromTurnClientList( ): " +
					"Couldn't find this peer's TURN server.", 1);
		}
	}
	
	/**
	 * Returns without registering when the local peer has no TURN server, like
	 * removeFromTurnList.
	 */
	private void joinViaTurn() {
		
		// A TURN server that cannot be found in Simulator is counted and printed, and no
		// registration happens.
		Peer turnPeer = getChordData().getTurnServer();
		
		if (turnPeer == null) {
			
			log.log("SimuPeer.joinViaTurn( ): The local peer has no TURN server", 1);
			return;
		}
		
		Simulator simulator = Simulator.getInstance();
		SimuPeer turnServer = simulator.findPeer(turnPeer.getPeerID());
		
		if (turnServer != null) {
			
			turnServer.addTurnClient(this);
		} else {
			
			System.out.println("SimuPeer.receiveEvent(JOIN_COMPLETE): TURN server could not be found!");
			SrvDscStats.getInstance().incrementCounter(41);
		}
	}
	
	/**
	 * Events are handled in three branches. A join event of type 0 is a success. Type 31 is
	 * ignored, counting as neither success nor failure. Every other join type is a failure. An
	 * event that is neither join- nor leave-related triggers TURN registration only when it is
	 * type 32.
	 */
	@Override
	public void receiveEvent(DHTEvent event) {
		
		if (event.isLeaveRelated()) {

			leaveTimer.cancel();
			log.logToConsole("Leave complete!", 3, "SimuPeer");
			terminate(true);
		} else
		if (event.isJoinRelated()) {

			if (event.getType() == 0) {
				
				Simulator.getInstance().peerJoinedSuccessfully(this);
				
				synchronized (countLock) {
					
					successfulJoins++;
				}
				
				// Prints a progress line on every 10th successful join.
				if (successfulJoins % 10 == 0) {
					
					log.logToConsole("Join succeeded! " +
							"Successful joins: " + successfulJoins + ". " +
							"Failed: " + failedJoins + ". " +
							"Started: " + Simulator.getInstance().getPeersStarted() + ". " +
							"Leaves: " + leaves, 3, "SimuPeer");
				}

				sendInitialLookupsForBuddies();
				startCallTimer();
				
				// Only clients register with a TURN server; a peer that is itself a TURN server
				// skips this step.
				if (config.getBooleanProperty("useTURNServerDiscovery")) {
					
					if (! getChordData().getIsLocalPeerTURNServer()) {
						
						joinViaTurn();
					}
				}
			} else 
			if (event.getType() != 31) {
				
				synchronized (countLock) {
					
					failedJoins++;
				}
				
				String s = "";
				
				// The reason phrase is appended only for a non-negative response code.
				if (event.getCode() >= 0) {
					
					s = " (" + P2ppUtils.getRespReasonPhrase(event.getCode()) + ")";
				}
				
				log.log("@@@@@@@@@@@@@@@", 3);
				log.logToConsole("Join failed! " +
						"Reason: " + event.toString() + s + ", peer-ID: " +
						getPeerID().toHexString() + ", all failed joins: " +
						failedJoins,
						1, "SimuPeer");
				
				// Join failures of type 30 are also counted separately.
				if (event.getType() == 30) {
					
					SrvDscStats.getInstance().incrementCounter(0);
				}
				
				// Passes false so that a failed join does not count as a leave.
				terminate(false);
			}
		} else {
			
			if (event.getType() == 32) {
				
				joinViaTurn();
			}
		}
	}
	
	/**
	 * The parameter is used as a config property key and looked up in this peer's ConfigData.
	 */
	@Override
	public String getAppProperty(String username) {
		
		return config.getProperty(username);
	}
	
	public ConfigData getConfigData() {
		
		return config;
	}
	
	public int getDataCount() {
		
		return getChordData().getResourceObjectTable().size();
	}
	
	public PeerID getPeerID() {
		
		return getChordData().getLocalPeerData().getPeerID();
	}
	
	public IPEndpoint getIP() {
		
		return getChordData().getLocalPeerData().getIpEndpoint();
	}
	
	public long getLeaveTime() {
		
		return leaveTime;
	}
	
	public long getJoinTime() {
		
		return joinTime;
	}
	
	public void setLeaveTime(long time) {
		
		leaveTime = time;
	}
	
	public void setJoinTime(long time) {
		
		joinTime = time;
	}
	
	/**
	 * These static getters read the counters without taking countLock.
	 */
	public static int getSuccessfulJoins() {
		
		return successfulJoins;
	}
	
	public static int getLeaveCount() {
		
		return leaves;
	}
	
	public static int getFailedJoins() {
		
		return failedJoins;
	}
	
	public static int getCrashCount() {
		
		return crashes;
	}
	
	/**
	 * Logs the live peer count each time it reaches a multiple of 50.
	 */
	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
		
		synchronized (countLock) {
			
			liveCount--;
			
			if (liveCount % 50 == 0) {
				
				log.log("SimuPeer.<init>: simu peers still in memory: " +
						liveCount, 3);
			}
		}
	}
	
	// ----------------------------------------
	// ---------- Query locations ------------
	// ----------------------------------------
	
	public void sendInitialLookupsForBuddies() {
		
		// The power-law sample is truncated to give the number of lookups; for example, a sample
		// of 3.7 gives 3. Each name comes from a random index over all peers, and since indexes
		// may repeat, the same name can be looked up more than once.
		double sample;
		
		synchronized (buddyRandom) {
			
			sample = buddyRandom.samplePowerLaw(UNIT_SHAPE, MAX_SHAPE, MIN_SHAPE);
		}
		
		int count = (int) sample;
		
		int peerCount;
		int index;
		
		for (int i = 0; i < count; i++) {
		
			// The total is read again on every pass, so peers that join during the loop widen the
			// range.
			peerCount = Simulator.getInstance().getTotalNumberOfPeers();
		
			synchronized(pickRandom) {
		
				index = pickRandom.nextInt(peerCount);
			}
		
			doLookup(config.getUserNameGenerator().getNameAt(index));
		}
	}
	
	public void startCallTimer() {
		
		callTimer = new CallTimer(this);
		int callDelay = config.getIntProperty("callInterarrivalTime");
		
		// callInterarrivalTime is scaled by 1000 and passed to SharedRandom.sample. That result,
		// truncated to an int, is the delay before CallTimer fires.
		int delayMs = (int)
			SharedRandom.getInstance().sample(1000.0 * callDelay);
		
		new MyTimer().schedule(callTimer, delayMs);
		log.info("SimuPeer.startCallTimer( ): Next call will be initiated " +
				"in " + delayMs + " ms.");
	}
	
	public void startRedirTimer(int delayMs) {
		
		redirTimer = new RedirTimer(this);
		new MyTimer().schedule(redirTimer, delayMs);
		log.log("SimuPeer.startRedirTimer( ): A ReDir discovery operation " +
				"will be initiated in " + delayMs + " ms.", 3);
	}
	
	public void doLookup(String userName) {
		
		// The transaction id combines the user name with lookupCounter. Results arrive at
		// receiveCallback. Exceptions are logged and not rethrown.
		SipTransactionID key = new SipTransactionID(userName + "-" + String.valueOf(lookupCounter));
		URI uri = new URI(userName);
		
		try {
			
			stack.asyncResolveURI(uri, key, this);
		} catch (Exception ex) {
			
			log.logToConsole("SimuPeer.doLookup( ): An Exception was caught: " +
					ex.toString(), 1, "SimuPeer");
		}
	}
	
	public void lookup(byte[] key, int kindID, String lookupID) {
		
		// The lookupID string is the key that receiveLookupResult uses to find the sensor in
		// sensors.
		stack.getDht().lookup(key, lookupID, kindID, this);
	}
	
	public void ping(byte[] key, String id) {
		
		stack.getDht().ping(key, id, this);
	}
	
	public void store(byte[] key, byte[] value, int lifeTime, int kindID, String id) {
		
		// The id string comes back through receivePublishResult and must match a sensor URI, or
		// that handler throws.
		stack.getDht().publish(key, value, lifeTime, kindID, id, this);
	}
	
	@Override
	public void receiveCallback(LookupResult info) {
		
		IPEndpoint endpoint = info.getIpEndpoint();
		String s = "null";
		
		if (endpoint != null) {
			
			s = endpoint.toStringWithoutTransport();
		}
		
		// Only successful results are logged, and only when the log level is 3 or higher.
		if (info.isSuccessful() && log.checkLevel() >= 3) {

			log.logToConsole("SimuPeer.receiveCallback( ): A callback was received: " + info.toString() +
					", key: " + info.getLookupID() +
					", IP: " + s, 3, "SimuPeer");
		}
	}
	
	@Override
	public void receiveCallback(String s) {
		
		log.logToConsole("SimuPeer.receiveCallback( ): A callback was received: " + s,
				3, "SimuPeer");
	}
	
	public void addTurnClient(SimuPeer peer) {

		// Each registration increments redir counter 2. The redir priority then becomes the new
		// client count, cast to short.
		RedirStats counters = getChordData().getRedir().getStats();
		counters.incrementCounter(2);
		
		turnClients.addElement(peer.getPeerID());
		int size = turnClients.size();
		getChordData().setRedirPriority((short) size);
	}
	
	/**
	 * Removes only the first entry whose PeerID matches. When nothing matches, the list and the
	 * priority stay unchanged.
	 */
	public void removeTurnClient(SimuPeer peer) {
		
		for (int i = 0; i < turnClients.size(); i++) {
			
			PeerID peerId = (PeerID) turnClients.elementAt(i);
			
			if (peerId.compareTo(peer.getPeerID()) == 0) {
				
				turnClients.removeElementAt(i);
				int size = turnClients.size();
				getChordData().setRedirPriority((short) size);
				break;
			}
		}
	}
	
	public void onTurnServerLeft() {
		
		System.out.println("TURN server left. Finding a new one.");
		// Builds a fresh state context over the current chord data and starts a TURN server search
		// with no peer given.
		ChordStateContext context = new ChordStateContext(getChordData(), log);
		getChordData().getIceCore().findTURNServer(context, (Peer) null);
	}
	
	public void notifyTurnClients() {
		
		// Clients that Simulator can no longer find are skipped. The client list itself is left as
		// it is.
		for (int i = 0; i < turnClients.size(); i++) {
			
			PeerID clientId = (PeerID) turnClients.elementAt(i);
			Simulator simulator = Simulator.getInstance();
			SimuPeer client = simulator.findPeer(clientId);
			
			if (client != null) {
				
				client.onTurnServerLeft();
			}
		}
	}
	
	public int getNumberOfTurnClients() {
		
		return turnClients.size();
	}

	@Override
	public void receivePublishResult(String sensorId, int requestMethod, int statusCode) {
		
		log.enter("SimuPeer.receivePublishResult( ).");
		SimuSensor sensor = (SimuSensor) sensors.get(sensorId);
		
		if (sensor == null) {
			
			// Unlike the lookup, ping and tunnel handlers, which only log an unknown id, an
			// unknown publish id throws.
			throw new NullPointerException("SimuPeer.receivePublishResult( ): " +
					"Could not find SimuSensor with id " + sensorId + ". Number of " +
					"sensors: " + sensors.size());
		}
		
		sensor.publishDone(sensorId, requestMethod, statusCode);
		log.exit("SimuPeer.receivePublishResult( ).");
	}

	@Override
	public void receiveLookupResult(LookupResult info) {
		
		log.enter("SimuPeer.receiveLookupResult( ).");
		SimuSensor sensor = (SimuSensor) sensors.get(info.getLookupID());
		
		if (sensor != null) {
			
			sensor.lookupResultReceived(info);
		} else {
			
			log.error("SimuPeer.receiveLookupResult( ): Could not find the sensor " + info.getLookupID());
		}
		
		log.exit("SimuPeer.receiveLookupResult( ).");
	}

	@Override
	public void receivePingResult(String sensorUri, int result) {
		
		log.enter("SimuPeer.receivePingResult( )");
		SimuSensor sensor = (SimuSensor) sensors.get(sensorUri);
		
		if (sensor != null) {
			
			sensor.attachDone();
		} else {
			
			log.error("SimuPeer.receiveLookupResult( ): Could not find the sensor " + sensorUri);
		}
		
		log.exit("SimuPeer.receivePingResult( )");
	}
	
	/**
	 * May return a sensor owned by the calling peer. If no sensor exists yet, nextInt(0) throws
	 * IllegalArgumentException.
	 */
	public static MyPair getRandomSensorID() {

		int index;
		
		synchronized (allSensors) {
			
			index = sensorRandom.nextInt(allSensors.size());
		}
		
		return allSensors.elementAt(index);
	}
	
	private void createSensor() {
		
		// Sensor numbers start at 1. The sensor is stored locally and globally before register, so
		// callbacks that register triggers can already find it.
		sensorCount++;
		SimuSensor sensor = new SimuSensor(this, sensorCount, instanceId);
		sensors.put(sensor.getUri(), sensor);
		
		synchronized (allSensors) {
			
			allSensors.addElement(new MyPair(sensor.getUri(), sensor));
		}
		
		sensor.register();
	}
	
	public void createSensors() {
		
		// Each call adds ten more sensors; calling twice gives twenty.
		for (int i = 0; i < 10; i++) {
			
			createSensor();
		}
	}
	
	public void startSensors() {
		
		Enumeration enumeration = sensors.elements();
		
		while (enumeration.hasMoreElements()) {
			
			SimuSensor sensor = (SimuSensor) enumeration.nextElement();
			// Partners come from the global pool as it is at this moment, so sensors created after
			// this call cannot be picked.
			sensor.start(getRandomSensorID());
		}
	}
	
	public void resetMeasurementData() {
		
		getSimuMeasurementData().reset();
		// Clears both the measurement data and the redir statistics, which are the two sources
		// that updateSrvDscStats reads.
		getChordData().getRedir().getStats().reset();
	}
	
	public void sendTunneledData(Vector destinations, byte[] content, String uri) {
		
		// The uri names the sensor that receiveTunnelResult later looks up.
		stack.getDht().tunnel(destinations, uri, this, content);
	}
	
	@Override
	public void receiveTunnelResult(String sensorId,
			int requestMethod, byte[] data, int statusCode) {
		
		log.enter("SimuPeer.receiveTunnelResult( )");
		SimuSensor sensor = (SimuSensor) sensors.get(sensorId);
		
		if (sensor != null) {
			
			sensor.handleCoapResult(requestMethod, data, statusCode);
		} else {
			
			log.error("SimuPeer.receiveTunnelResult( ): Could not find the sensor " + sensorId);
		}
		
		log.exit("SimuPeer.receiveTunnelResult( )");
	}
	
	public SimuSensor findSensorObserving(PeerID peerId) {
		
		// Returns the first local sensor whose observed sensor has peerId as its node id, or null
		// when none does.
		Enumeration<SimuSensor> enumeration = sensors.elements();
		
		while (enumeration.hasMoreElements()) {

			SimuSensor sensor = enumeration.nextElement();
			SimuSensor observed = sensor.getObservedSensor();
			
			if (observed != null && peerId.compareTo(observed.getNodeId()) == 0) {
				
				return sensor;
			}
		}
		
		return null;
	}
	
	public SimuSensor getSensor(byte[] peerId) {
		
		Enumeration enumeration = sensors.elements();
		// Does a linear scan that compares each sensor's node id against peerId.
		PeerID id = new PeerID(peerId);
		
		while (enumeration.hasMoreElements()) {

			SimuSensor sensor = (SimuSensor) enumeration.nextElement();
			
			if (sensor.getNodeId().compareTo(id) == 0) {
				
				return sensor;
			}
		}
		
		return null;
	}
	
	@Override
	public byte[] receiveTunneledData(
			byte[] data,
			byte[] receiverId,
			byte[] destId) {
		
		log.enter("SimuPeer.receiveTunneledData( )");
		// A response is passed to the destination sensor with a null sender. For a request,
		// receiverId identifies the sending peer, whose sensor that observes destId becomes the
		// sender. The byte array returned by the destination sensor goes back to the engine. A
		// missing sender peer, sender sensor or destination sensor is counted and throws.
		CoapMessage message = new CoapMessage(data);
		byte[] result = (byte[]) null;
		SimuSensor destSensor = getSensor(destId);
		SrvDscStats reporter = SrvDscStats.getInstance();
		
		if (destSensor != null) {
			
			if (message.isResponse()) {
				
				destSensor.receiveTunneledMessage(message, null);
			} else {
				
				PeerID senderId = new PeerID(receiverId);
				SimuPeer sender = Simulator.getInstance().findPeer(senderId);
				
				if (sender == null) {
					
					reporter.incrementCounter(68);
					throw new NullPointerException("SimuPeer.receiveTunneledData( ): " +
						"Could not find the sending SimuPeer!");
				}
				
				SimuSensor senderSensor = sender.findSensorObserving(new PeerID(destId));
				
				if (senderSensor == null) {
					
					reporter.incrementCounter(69);
					throw new NullPointerException("SimuPeer.receiveTunneledData( ): " +
						"Could not find the sending SimuSensor!");
				}
				
				result = destSensor.receiveTunneledMessage(message, senderSensor);
			}
				
			log.exit("SimuPeer.receiveTunneledData( )");
			return result;
		} else {
			
			String msg = "SimuPeer.receiveTunnelResult( ): " +
			"Could not find the sensor. Is BP: " + isBootstrap +
			", sensors: " + sensors.size() +
			", clients: " + getChordData().getClientTable().size();
			
			log.error(msg);
			reporter.incrementCounter(70);
			throw new NullPointerException(msg);
		}
	}
	
	public void setFastStartMaintenanceTimers() {
		
		// The values are read in one order and passed in another: stabilize, fixFingers,
		// checkPred, selfLookup. selfLookupInterval is the same in both the fast-start and the
		// regular set.
		int checkPred = config.getIntProperty("FSCheckPredInterval");
		int stabilize = config.getIntProperty("FSStabilizeInterval");
		int fixFingers = config.getIntProperty("FSFixFingersInterval");
		int selfLookup = config.getIntProperty("selfLookupInterval");
		getChordData().setMaintenanceTimerValues(stabilize, fixFingers, checkPred, selfLookup);
	}
	
	public void overwriteFastStartMaintenanceTimers() {

		// Replaces the fast-start intervals with the regular ones, keeping the same argument order
		// as setFastStartMaintenanceTimers.
		int checkPred = config.getIntProperty("checkPredInterval");
		int stabilize = config.getIntProperty("stabilizeInterval");
		int fixFingers = config.getIntProperty("fixFingersInterval");
		int selfLookup = config.getIntProperty("selfLookupInterval");
		getChordData().setMaintenanceTimerValues(stabilize, fixFingers, checkPred, selfLookup);
	}
	
	public ChordData getChordData() {
		
		// Depends on stack, so it can only be used after init has created the engine.
		return stack.getDht().getData();
	}
}
