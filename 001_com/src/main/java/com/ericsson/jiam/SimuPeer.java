package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.TransactionId;
import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.jiam.sip.uri.SipUri;
import com.ericsson.p2psip.ChunkListener;
import com.ericsson.p2psip.DataListener;
import com.ericsson.p2psip.NotifyListener;
import com.ericsson.p2psip.ResponseHandler;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.LogSettings;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.crawler.IntStats;
import com.ericsson.p2psip.crawler.MeasurementData2;
import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.stats.DurationTimer;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.redir.Counters;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.FixRequest;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MessageInfo;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.RecordListener;
import com.ericsson.p2psip.util.UserNameGenerator;
import com.ericsson.tunnel.TunnelMessage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class SimuPeer
	implements AuthProvider,
	           ResponseHandler,
	           NotifyListener,
	           ChunkListener,
	           DataListener,
	           RecordListener
{
	public static final double MIN_SHAPE = -0.6;
	public static final double UNIT_SHAPE = 1.0;
	public static final double MAX_SHAPE = 63.0;

	private static int instanceCounter = 0;
	private static Vector<FixRequest> allSensors = new Vector<FixRequest>();
	
	private ConfigData config;
	private P2PEngine stack;
	private NetworkConfig overlay;
	Log log = Log.create("SimuPeer");
	private boolean isBootstrap;
	private int port;
	private int startPort;
	private long joinTime;
	private long leaveTime;
	private ScheduledTask leaveTimer;
	
	// Class level statistics.
	private static final Object countLock = new Object();
	private static int liveCount = 0;
	private static int failedJoins = 0;
	private static int successfulJoins = 0;
	private static int leaves = 0;
	private static int crashes = 0;
	
	private String userName;
	private int lookupCounter;
	private ScheduledTask callTimer;
	private ScheduledTask redirTimer;
	private static final Random pickRandom = new Random(44556677);
	private static final Random sensorRandom = new Random(94506675);
	
	private Vector turnClients;
	private Hashtable sensors;
	private int sensorCount;
	private int instanceId;
	
	// ---------------------------------
	// ---------- Public API -----------
	// ---------------------------------
	
	public P2PEngine getStack() {
		return stack;
	}
	
	public NetworkConfig getOverlay() {
		return overlay;
	}
	
	public MeasurementData2 getOverlayNode() {
		return (MeasurementData2) overlay;
	}
	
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
		
		Settings.setProperty("SIP_USER_AOR", aor);
	}
	
	private String pickIp() {
		
		RandomIpGenerator generator = RandomIpGenerator.getInstance();
		String ip;
		Simulator simulator = Simulator.getInstance();
		
		// The first 1000 started peers get public addresses and later ones get private (NAT)
		// addresses, so peer start order decides the NAT mix.
		if (simulator.getPeersStarted() <= 1000) {

			// Use an IP number "outside" the NAT
			ip = generator.generatePublicIp();
		} else {

			// Use a private IP number: behind the NAT.
			ip = generator.generatePrivateIp();
		}
		
		return ip;
	}
	
	public void start(String configFile, SimuPeer rootPeer) {
		
		// The config must be loaded before configure overwrites ports and mode in it.
		loadConfig(configFile, isBootstrap, rootPeer);
		configure(config, isBootstrap, port, startPort);
		
		if (isBootstrap) {
			
			// Override the IP (if specified in the config file) with the real ip
			String bootstrapIp = config.getProperty("bootstrapPeerIP");
			config.setProperty("localIPStr", bootstrapIp);
			int bootstrapPort = Integer.parseInt(config.getProperty("bootstrapPeerPort"));
			
			// The BP must sit below the first non-BP port, here taken as 7080, or their ports
			// could collide.
			if (bootstrapPort > 7080) {
				
				throw new IllegalArgumentException("SimuPeer.start( ): The BP's " +
						"port is larger than the starting port number of non-BP " +
						"peers!");
			}
			
			log.simu("SimuPeer.start( ): Peer is BP. Port: " + bootstrapPort);
			config.setProperty("localPort", bootstrapPort);
			port = bootstrapPort;
		} else {
			
			String localIp = pickIp();
			config.setProperty("localIPStr", localIp);
			log.simu("SimuPeer.start( ): Starting peer with IP " + localIp + ":" + port);
		}

		// --------------------------------------------
		// ---- Record use of public/private IPs ------
		if (config.getProperty("localIPStr").startsWith("10.")) {
			
			Reporter.getInstance().report(11);
		} else {
			
			Reporter.getInstance().report(10);
		}
		// --------------------------------------------
		setUserAor(config);
		
		// An invalid config ends the whole JVM with status 0, not just this peer.
		if (! config.validate()) {
			
			System.err.println("ERROR: Exiting due to invalid config settings.");
			System.exit(0);
		}

		stack = new P2PEngine(config);
		overlay = new MeasurementData2();
		boolean joining = false;
		
		if (! isBootstrap) {
			
			joining = true;
		}
		
		// Only non-bootstrap peers start in joining mode. The bootstrap forms the overlay itself.
		stack.start(this, port, isBootstrap, config.getProperty("SIP_USER_AOR"), overlay, null, joining, null);
		// Runs after stack.start because the intervals are set on the network context that start
		// creates.
		applyFsIntervals();
	}
	
	/**
	 * A SipException only prints here, and the null event that follows turns into a
	 * RuntimeException.
	 */
	public void join() {
		
		ClientEvent event = null;
		
		try {
			
			event = stack.joinAsync(null, null);
		} catch (SipException ex) {
			
			System.err.println("SimuPeer.start( ): A SipException was caught: " + ex.toString());
			ex.printStackTrace();
		}
		
		if (event == null) {
			
			throw new RuntimeException("Join failed: null event returned.");
		}
		
		// This happens if it is a BP...
		if (isBootstrap && event.getCode() == -1) {

			return;
		}
		
		if (event.getCode() != 15) {
			
			throw new RuntimeException("Join failed: event: " + event.toString());
		}
	}
	
	public void startWithoutJoin() {
		
		try {
			
			stack.suspend();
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
	
		configData.setProperty("bootstrapMode", bootstrap);
		configData.setProperty("localPort", port);
		configData.setProperty("sipServerPortPublic", sipPort);
		
		LogSettings logSettings = LogSettings.getInstance();
		logSettings.setEnabled(0, false);
		logSettings.setEnabled(1, true);
		logSettings.setEnabled(2, false);
		logSettings.setEnabled(3, true);
		logSettings.setEnabled(4, false);
		
		configData.setProperty("usingSip", true);
		configData.setProperty("consoleOutputLevel", 1);
		configData.setProperty("logFile", "p2psipLogfile.txt");
		configData.setUserNameGenerator(new UserNameGenerator(configData));
		
		Settings.setProperty("sipServerPortPublic", configData.getProperty("sipServerPortPublic"));
		Settings.setProperty("sipServerPortLocal", configData.getProperty("sipServerPortLocal"));
		Settings.setProperty("sipTimerT1", "500");
		Settings.setProperty("sipTimerT2", "4000");
		Settings.setProperty("sipTimerT4", "5000");

		String transport = configData.getProperty("transportProtocol");
		
		if (! transport.equalsIgnoreCase("simu")) {
			
			throw new RuntimeException("Simulator.setConfiguration( ): " +
					"Illegal transport protocol: " + transport);
		}
		
		configData.updateProperty("transportProtocol", transport);
		IPEndpoint endpoint = new IPEndpoint(configData.getProperty("bootstrapPeerIP"),
				configData.getIntProperty("bootstrapPeerPort"), transport);
		configData.setBootstrapPeer(new Peer(endpoint));
	}
	
	/**
	 * Only the bootstrap peer reads the file, and it exits the JVM if reading fails. Other peers
	 * copy rootPeer's config, so rootPeer must already be started when bootstrap is false.
	 */
	private void loadConfig(String configFile, boolean bootstrap, SimuPeer rootPeer) {
		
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
			config = new ConfigData(rootPeer.getConfig());
		}
	}

	// --------------------------------------
	// ---------- Leave and stuff -----------
	// -------------------------------------- 
	
	public void reportStatistics() {
		
		Reporter reporter = Reporter.getInstance();
		Counters counters = stack.getStack().getSettings().getDispatcher().getCounterSet();
		reporter.report(0, counters.getCounter(0));
		reporter.report(1, counters.getCounter(1));
		reporter.report(2, counters.getStats(3));
		reporter.report(3, counters.getStats(4));
		reporter.report(4, counters.getStats(0));
		reporter.report(5, counters.getStats(1));
		reporter.report(6, counters.getStats(2));
		
		MeasurementData2 node = (MeasurementData2) getNetworkContext().getNetworkConfig();
		reporter.report(0, node.getSentBytes());
		reporter.report(1, node.getReceivedBytes());
		reporter.report(14, node.getSentBytesInDialog());
		reporter.report(15, node.getSentBytesOutDialog());
		reporter.report(16, node.getSentBytesTotal());
		reporter.report(17, node.getJoinDelayTotal());
		reporter.report(18, node.getUptimeTotal());
		
		reporter.report(19, (long) node.getSentBytesByType(14));
		reporter.report(20, (long) node.getSentBytesByType(32));
		reporter.report(21, (long) node.getSentBytesByType(10));
		reporter.report(22, (long) node.getSentBytesByType(9));
		reporter.report(35, node.getElapsedMillis());
		
		// These counters are reported only for peers with a pending peer.
		if (getNetworkContext().getIsLocalPeerTURNServer()) {

			reporter.report(7, counters.getCounter(2));
			reporter.report(2, counters.getStats(9).getMean());
		}

		reporter.report(8, counters.getCounter(3));
		reporter.report(9, counters.getCounter(4));
		reporter.report(10, counters.getStats(5));
		reporter.report(11, counters.getStats(6));
		
		int initiated = node.getRequestTypeCount(6);
		int forwarded = node.getHopTally(6) + node.getResponseCount(6);
		
		reporter.report(2, (long) initiated);
		reporter.report(3, (long) forwarded);
		reporter.report(12, (int) node.getJoinCount());
		
		IntStats stats = node.getStatusAccumulator(9);
		
		if (stats != null) {
			
			reporter.report(13, (int) stats.getMean());
		}
		
		stats = node.getStatusAccumulator(10);
		
		if (stats != null) {
			
			reporter.report(14, (int) stats.getMean());
		}
		
		stats = node.getStatusAccumulator(6);

		if (stats != null) {
			
			reporter.report(15, (int) stats.getMean());
		}
		
		stats = node.getStatusAccumulator(14);
		
		if (stats != null) {
			
			reporter.report(33, (int) stats.getMean());
		}

		stats = counters.getStats(7);
		reporter.report(0, stats.getMean());
		
		// The second mean is reported only when the first statistic has samples.
		if (! stats.getSamples().isEmpty()) {

			reporter.report(1, counters.getStats(8).getMean());
		}

		reporter.report(3, counters.getStats(10).getMean());
		reporter.report(4, counters.getStats(11).getMean());

		reporter.report(16, counters.getCounter(8));
		reporter.report(6, (long) node.getTotalResponses());
		reporter.report(7, (long) node.getRequestCount());
		reporter.report(8, (long) node.getMeasurementCount());
		reporter.report(9, (long) node.getRawCounter(37));
		reporter.report(19, (int) node.getHopAccumulator(31).getMean());
		
		reporter.report(10, (long) node.getRequestTypeCount(10));
		reporter.report(11, (long) node.getResponseCount(10));
		reporter.report(12, (long) node.getRawCounter(38));
		reporter.report(13, (long) node.getRawCounter(39));
		
		// ---- Peer specific stats
		reportPeerStats(reporter);
	}
	
	/**
	 * Only non-negative durations are reported, so phases that were never measured add no samples.
	 */
	private void reportPeerStats(Reporter reporter) {
		
		Enumeration enumeration = sensors.elements();
		
		while (enumeration.hasMoreElements()) {
			
			SimuSensor sensor = (SimuSensor) enumeration.nextElement();
			DurationTimer delays = sensor.getDelays();
			
			reportAttribute(reporter, 22, 0, delays);
			reportAttribute(reporter, 23, 1, delays);
			reportAttribute(reporter, 24, 2, delays);
			reportAttribute(reporter, 27, 3, delays);
			reportAttribute(reporter, 25, 4, delays);
			reportAttribute(reporter, 26, 5, delays);
			reportAttribute(reporter, 36, 6, delays);
		}
	}
	
	private void reportAttribute(Reporter reporter, int id, int index, DurationTimer timer) {
		
		int duration = timer.getDuration(index);
		
		if (duration >= 0) {
			
			reporter.report(id, duration);
		}
	}
	
	/**
	 * A peer with a pending peer tells its TURN clients to find a new server. Otherwise it
	 * deregisters from its own TURN server. Statistics are reported in both cases.
	 */
	public void prepareForStop() {
		
		if (getNetworkContext().getIsLocalPeerTURNServer()) {
			
			notifyTurnClients();
		} else {
			
			removeFromTurnList();
		}
		
		reportStatistics();
	}
	
	/**
	 * terminate(true) runs even if preparation throws, so a crash counts as a leave as well as a
	 * crash.
	 */
	public void crash() {

		try {
			
			prepareForStop();
			stack.resume();
		} catch (Exception e) {
			
			log.logWithContext("SimuPeer.crash( ): An Exception was caught: " + e.toString(),
					3, "SimuPeer");
			e.printStackTrace();
		}
		
		terminate(true);
		
		synchronized (countLock) {
			
			crashes++;
		}
	}
	
	/**
	 * The supervision timer starts before prepareForStop, so a leave that never completes is still
	 * caught. If forceTerminate returns false, completion is expected through applyCredentials
	 * with a leave event.
	 */
	public void leave() {
		
		startLeaveTimer();
		boolean left = false;
		
		try {
			
			prepareForStop();
			left = stack.forceTerminate();
		} catch (SipException ex) {
			
			log.logWithContext("SimuPeer.leave( ): A SipException was caught: " +
					ex.toString(), 3, "SimuPeer");
			ex.printStackTrace();
			terminate(true);
		}
		
		if (left) {
			
			leaveTimer.cancel();
			log.logWithContext("Leave complete!", 3, "SimuPeer");
			terminate(true);
		}
	}
	
	/**
	 * Calls finalize directly, which decrements liveCount. If the garbage collector finalizes the
	 * object later, the count can drop twice for the same peer.
	 */
	private void terminate(boolean leftNetwork) {
		
		if (leftNetwork) {
			
			synchronized (countLock) {
				
				leaves++;
			}
		}
		
		try {
			
			stack.getStack().getSettings().getPersistence().closeStorage();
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
	 * The config value is in seconds. For example, 30 gives 30000 ms.
	 */
	public void startLeaveTimer() {
		
		leaveTimer = new LeaveSupervisionTask(this);
		int delayMs = 1000 * config.getIntProperty("leaveSupervisionTimer");
		new TimerFacade().schedule2(leaveTimer, delayMs);
	}
	
	private void removeFromTurnList() {
		
		if (! config.getBooleanProperty("useTURNServerDiscovery")) {
			
			return;
		}

		Peer turnPeer = getNetworkContext().getTurnServer();
		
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
	 * Assumes a predecessor exists. A null predecessor throws NullPointerException here, unlike
	 * removeFromTurnList.
	 */
	private void joinViaTurn() {
		
		Peer turnPeer = getNetworkContext().getTurnServer();
		Simulator simulator = Simulator.getInstance();
		SimuPeer turnServer = simulator.findPeer(turnPeer.getPeerID());
		
		if (turnServer != null) {
			
			turnServer.addTurnClient(this);
		} else {
			
			System.out.println("SimuPeer.receiveEvent(JOIN_COMPLETE): TURN server could not be found!");
			Reporter.getInstance().report(41);
		}
	}
	
	/**
	 * Join code 0 is success and code 31 is ignored. Any other join code counts as a failure and
	 * ends the peer without counting a leave.
	 */
	@Override
	public void applyCredentials(ClientEvent event) {
		
		if (event.isLeaveEvent()) {

			leaveTimer.cancel();
			log.logWithContext("Leave complete!", 3, "SimuPeer");
			terminate(true);
		} else
		if (event.isJoinEvent()) {

			if (event.getCode() == 0) {
				
				Simulator.getInstance().addPeer(this);
				
				synchronized (countLock) {
					
					successfulJoins++;
				}
				
				// Read outside the lock, so the progress log can be skipped or repeated when joins
				// race.
				if (successfulJoins % 10 == 0) {
					
					log.logWithContext("Join succeeded! " +
							"Successful joins: " + successfulJoins + ". " +
							"Failed: " + failedJoins + ". " +
							"Started: " + Simulator.getInstance().getPeersStarted() + ". " +
							"Leaves: " + leaves, 3, "SimuPeer");
				}

				addRandomSensors();
				startCallTimer();
				
				// Only peers without a pending peer register as TURN clients.
				if (config.getBooleanProperty("useTURNServerDiscovery")) {
					
					if (! getNetworkContext().getIsLocalPeerTURNServer()) {
						
						joinViaTurn();
					}
				}
			} else 
			if (event.getCode() != 31) {
				
				synchronized (countLock) {
					
					failedJoins++;
				}
				
				String s = "";
				
				if (event.getStatusCode() >= 0) {
					
					s = " (" + P2ppUtils.getStatusText(event.getStatusCode()) + ")";
				}
				
				log.log("@@@@@@@@@@@@@@@", 3);
				log.logWithContext("Join failed! " +
						"Reason: " + event.toString() + s + ", peer-ID: " +
						getPeerId().toHexString() + ", all failed joins: " +
						failedJoins,
						1, "SimuPeer");
				
				if (event.getCode() == 30) {
					
					Reporter.getInstance().report(0);
				}
				
				terminate(false);
			}
		} else {
			
			// Code 32 outside join or leave re-registers with a TURN server, for example after
			// onTurnServerLeft triggers a new lookup.
			if (event.getCode() == 32) {
				
				joinViaTurn();
			}
		}
	}
	
	@Override
	public String hashCredential(String username) {
		
		return config.getProperty(username);
	}
	
	public ConfigData getConfig() {
		
		return config;
	}
	
	public int getDataCount() {
		
		return stack.getStack().getSettings().getPersistence().getRecordCount();
	}
	
	public void flushData() {
		
		stack.getStack().getSettings().getPersistence().flush();
	}
	
	public PeerID getPeerId() {
		
		return stack.getStack().getSettings().getNodeId().getPeerId();
	}
	
	public IPEndpoint getBootstrapPeer() {
		
		return getNetworkContext().getLocalPeerData().getIpEndpoint();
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
	
	public static int getSuccessfulJoins() {
		
		return successfulJoins;
	}
	
	public static int getLeaves() {
		
		return leaves;
	}
	
	public static int getFailedJoins() {
		
		return failedJoins;
	}
	
	public static int getCrashes() {
		
		return crashes;
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
		
		synchronized (countLock) {
			
			liveCount--;
			
			// The count is logged only at multiples of 50, to limit output.
			if (liveCount % 50 == 0) {
				
				log.log("SimuPeer.<init>: simu peers still in memory: " +
						liveCount, 3);
			}
		}
	}
	
	// ----------------------------------------
	// ---------- Query locations ------------
	// ----------------------------------------
	
	public void addRandomSensors() {
		
		double sample = PowerLawSampler.getInstance().sample(
				UNIT_SHAPE, MAX_SHAPE, MIN_SHAPE);
		
		int count = (int) sample;
		
		int peerCount;
		int index;
		
		for (int i = 0; i < count; i++) {
		
			// The peer count is re-read on every pass because it can change while lookups run.
			// nextInt throws if it is zero or negative.
			peerCount = Simulator.getInstance().getTotalJoinDelay();
		
			// The random generator is shared and seeded, and the lock keeps concurrent peers from
			// interleaving calls on it.
			synchronized(pickRandom) {
		
				index = pickRandom.nextInt(peerCount);
			}
		
			doLookup(config.getUserNameGenerator().getNameAt(index));
		}
	}
	
	public void startCallTimer() {
		
		callTimer = new CallTimer(this);
		int callDelay = config.getIntProperty("callInterarrivalTime");
		
		// The mean interarrival time is given in seconds in the config. For example, 60 gives a
		// sampled delay around 60000 ms.
		int delayMs = (int)
			SharedRandom.getInstance().sample(1000.0 * callDelay);
		
		new TimerFacade().schedule2(callTimer, delayMs);
		log.info("SimuPeer.startCallTimer( ): Next call will be initiated " +
				"in " + delayMs + " ms.");
	}
	
	public void startRedirTimer(int delayMs) {
		
		redirTimer = new RedirTimer(this);
		new TimerFacade().schedule2(redirTimer, delayMs);
		log.log("SimuPeer.startRedirTimer( ): A ReDir discovery operation " +
				"will be initiated in " + delayMs + " ms.", 3);
	}
	
	public void doLookup(String userName) {
		
		// The key is the user name plus lookupCounter. lookupCounter is never incremented here, so
		// repeated lookups of the same name get equal keys, for example "alice-0".
		TransactionId key = new TransactionId(userName + "-" + String.valueOf(lookupCounter));
		SipUri uri = new SipUri(userName);
		
		try {
			
			stack.asyncResolveURI(uri, key, this);
		} catch (Exception ex) {
			
			log.logWithContext("SimuPeer.doLookup( ): An Exception was caught: " +
					ex.toString(), 1, "SimuPeer");
		}
	}
	
	public void sendData(byte[] data, int destPort, String destIP) {
		
		stack.getStack().sendBytes(data, destIP, destPort, this);
	}
	
	public void sendMessage(byte[] data, String userId) {
		
		stack.getStack().sendBytes(data, userId, this);
	}
	
	public void sendTunnel(byte[] key, byte[] data, int dataType, int destPort, String destIP) {
		
		stack.getStack().sendTunnelBytes(key, data, dataType, destPort, destIP, this);
	}
	
	@Override
	public void receiveRecordCallback(MessageInfo info) {
		
		IPEndpoint endpoint = info.getEndpoint();
		String s = "null";
		
		if (endpoint != null) {
			
			s = endpoint.toStringWithoutTransport();
		}
		
		if (info.isReliable() && log.getLevel() >= 3) {

			log.logWithContext("SimuPeer.receiveCallback( ): A callback was received: " + info.toString() +
					", key: " + info.getTag() +
					", IP: " + s, 3, "SimuPeer");
		}
	}
	
	@Override
	public void receiveRecordCallback(String s) {
		
		log.logWithContext("SimuPeer.receiveCallback( ): A callback was received: " + s,
				3, "SimuPeer");
	}
	
	/**
	 * The context's sequence number tracks the client count, cast to short, so it wraps above
	 * 32767.
	 */
	public void addTurnClient(SimuPeer peer) {

		Counters counters = getNetworkContext().getRedir().getCounterSet();
		counters.increment(2);
		
		turnClients.addElement(peer.getPeerId());
		int size = turnClients.size();
		getNetworkContext().setRedirPriority((short) size);
	}
	
	/**
	 * Only the first matching entry is removed, so a client added twice stays listed once.
	 */
	public void removeTurnClient(SimuPeer peer) {
		
		for (int i = 0; i < turnClients.size(); i++) {
			
			PeerID peerId = (PeerID) turnClients.elementAt(i);
			
			if (peerId.compareTo(peer.getPeerId()) == 0) {
				
				turnClients.removeElementAt(i);
				int size = turnClients.size();
				getNetworkContext().setRedirPriority((short) size);
				break;
			}
		}
	}
	
	public void onTurnServerLeft() {
		
		System.out.println("TURN server left. Finding a new one.");
		MessageContext context = new MessageContext(getNetworkContext(), log);
		getNetworkContext().getIceCore().startLookup(context, (Peer) null);
	}
	
	public void notifyTurnClients() {
		
		for (int i = 0; i < turnClients.size(); i++) {
			
			PeerID clientId = (PeerID) turnClients.elementAt(i);
			Simulator simulator = Simulator.getInstance();
			SimuPeer client = simulator.findPeer(clientId);
			
			if (client != null) {
				
				client.onTurnServerLeft();
			}
		}
	}
	
	public int getTurnClientCount() {
		
		return turnClients.size();
	}

	/**
	 * An unknown sensor here is a fatal error, unlike the lookup, notify and tunnel callbacks,
	 * which only log.
	 */
	@Override
	public void receivePublishResult(String sensorId, int requestMethod, int statusCode) {
		
		log.logMethodEntry("SimuPeer.receivePublishResult( ).");
		SimuSensor sensor = (SimuSensor) sensors.get(sensorId);
		
		if (sensor == null) {
			
			throw new NullPointerException("SimuPeer.receivePublishResult( ): " +
					"Could not find SimuSensor with id " + sensorId + ". Number of " +
					"sensors: " + sensors.size());
		}
		
		sensor.handlePublishResult(sensorId, requestMethod, statusCode);
		log.logMethodExit("SimuPeer.receivePublishResult( ).");
	}

	@Override
	public void receiveLookupResult(MessageInfo info) {
		
		log.logMethodEntry("SimuPeer.receiveLookupResult( ).");
		SimuSensor sensor = (SimuSensor) sensors.get(info.getTag());
		
		if (sensor != null) {
			
			sensor.handleLookupResult(info);
		} else {
			
			log.error("SimuPeer.receiveLookupResult( ): Could not find the sensor " + info.getTag());
		}
		
		log.logMethodExit("SimuPeer.receiveLookupResult( ).");
	}

	@Override
	public void receiveNotifyCallback(String sensorUri, int result) {
		
		log.logMethodEntry("SimuPeer.receivePingResult( )");
		SimuSensor sensor = (SimuSensor) sensors.get(sensorUri);
		
		if (sensor != null) {
			
			sensor.attachDone();
		} else {
			
			log.error("SimuPeer.receiveLookupResult( ): Could not find the sensor " + sensorUri);
		}
		
		log.logMethodExit("SimuPeer.receivePingResult( )");
	}
	
	/**
	 * Picks a sensor uniformly from every sensor created by any peer. Throws if no sensor exists
	 * yet, because nextInt requires a positive bound. Only the index draw is locked, so the lookup
	 * runs outside the lock on a list that only grows.
	 */
	public static FixRequest pickRandomSensor() {

		int index;
		
		synchronized (allSensors) {
			
			index = sensorRandom.nextInt(allSensors.size());
		}
		
		return (FixRequest) allSensors.elementAt(index);
	}
	
	/**
	 * Each sensor is stored twice: in this peer's table keyed by URI, and in the shared allSensors
	 * list. The list is never pruned here, so sensors of peers that left stay pickable.
	 */
	private void createSensor() {
		
		sensorCount++;
		SimuSensor sensor = new SimuSensor(this, sensorCount, instanceId);
		sensors.put(sensor.getUri(), sensor);
		
		synchronized (allSensors) {
			
			allSensors.addElement(new FixRequest(sensor.getUri(), sensor));
		}
		
		sensor.register();
	}
	
	public void createSensors() {
		
		for (int i = 0; i < 10; i++) {
			
			createSensor();
		}
	}
	
	/**
	 * Each sensor of this peer is started against a randomly chosen sensor, which may be one of
	 * its own.
	 */
	public void rebindSensors() {
		
		Enumeration enumeration = sensors.elements();
		
		while (enumeration.hasMoreElements()) {
			
			SimuSensor sensor = (SimuSensor) enumeration.nextElement();
			sensor.start(pickRandomSensor());
		}
	}
	
	/**
	 * Clears all measurement and dispatcher counters so statistics start fresh from this point.
	 */
	public void activateOverlay() {
		
		MeasurementData2 node = (MeasurementData2)
			stack.getStack().getSettings().getNetworkConfig();
		
		node.resetAll();
		stack.getStack().getSettings().getDispatcher().getCounterSet().reset();
	}
	
	public void sendToPeers(Vector destinations, byte[] content, String uri) {
		
		stack.getStack().sendToList(destinations, uri, this, content);
	}
	
	@Override
	public void receiveTunnelResult(String sensorId,
			int requestMethod, byte[] data, int statusCode) {
		
		log.logMethodEntry("SimuPeer.receiveTunnelResult( )");
		SimuSensor sensor = (SimuSensor) sensors.get(sensorId);
		
		if (sensor != null) {
			
			sensor.handleCoapResult(requestMethod, data, statusCode);
		} else {
			
			log.error("SimuPeer.receiveTunnelResult( ): Could not find the sensor " + sensorId);
		}
		
		log.logMethodExit("SimuPeer.receiveTunnelResult( )");
	}
	
	public SimuSensor findSensorNear(PeerID peerId) {
		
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
	
	public SimuSensor findSensorById(byte[] peerId) {
		
		Enumeration enumeration = sensors.elements();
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
		
		log.logMethodEntry("SimuPeer.receiveTunneledData( )");
		TunnelMessage message = new TunnelMessage(data);
		byte[] result = (byte[]) null;
		SimuSensor destSensor = findSensorById(destId);
		Reporter reporter = Reporter.getInstance();
		
		if (destSensor != null) {
			
			if (message.isResponse()) {
				
				destSensor.receiveTunneledMessage(message, null);
			} else {
				
				PeerID senderId = new PeerID(receiverId);
				SimuPeer sender = Simulator.getInstance().findPeer(senderId);
				
				if (sender == null) {
					
					reporter.report(68);
					throw new NullPointerException("SimuPeer.receiveTunneledData( ): " +
						"Could not find the sending SimuPeer!");
				}
				
				SimuSensor senderSensor = sender.findSensorNear(new PeerID(destId));
				
				if (senderSensor == null) {
					
					reporter.report(69);
					throw new NullPointerException("SimuPeer.receiveTunneledData( ): " +
						"Could not find the sending SimuSensor!");
				}
				
				result = destSensor.receiveTunneledMessage(message, senderSensor);
			}
				
			log.logMethodExit("SimuPeer.receiveTunneledData( )");
			return result;
		} else {
			
			String msg = "SimuPeer.receiveTunnelResult( ): " +
			"Could not find the sensor. Is BP: " + isBootstrap +
			", sensors: " + sensors.size() +
			", clients: " + getNetworkContext().getClientTable().getClientCount();
			
			log.error(msg);
			reporter.report(70);
			throw new NullPointerException(msg);
		}
	}
	
	/**
	 * Both interval setters share selfLookupInterval. Only the other three timers differ between
	 * the FS and Chord sets.
	 */
	public void applyFsIntervals() {
		
		int checkPred = config.getIntProperty("FSCheckPredInterval");
		int stabilize = config.getIntProperty("FSStabilizeInterval");
		int fixFingers = config.getIntProperty("FSFixFingersInterval");
		int selfLookup = config.getIntProperty("selfLookupInterval");
		getNetworkContext().setMaintenanceTimerValues(stabilize, fixFingers, checkPred, selfLookup);
	}
	
	public void applyChordIntervals() {

		int checkPred = config.getIntProperty("checkPredInterval");
		int stabilize = config.getIntProperty("stabilizeInterval");
		int fixFingers = config.getIntProperty("fixFingersInterval");
		int selfLookup = config.getIntProperty("selfLookupInterval");
		getNetworkContext().setMaintenanceTimerValues(stabilize, fixFingers, checkPred, selfLookup);
	}
	
	public ChordData getNetworkContext() {
		
		return stack.getStack().getSettings();
	}
}
