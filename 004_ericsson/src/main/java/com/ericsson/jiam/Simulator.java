/*
 * Runs a simulated-time experiment on a Chord-style peer overlay inside one process. main builds
 * the singleton, and simulate starts a root peer and reads a semicolon-separated phase script.
 * simuScriptTimerFired then applies one phase at a time, scheduling tasks on the simulated Clock
 * for peer launches, leave events, sensors, statistics and the next phase. The shared PeerQueue
 * sortedPeers holds started peers grouped by leave time; the leave, statistics and lookup code
 * reads or replaces it, much of it under a lock on the queue object. createPeers can instead
 * pre-build an ID-sorted ring and fill successor, predecessor and finger tables directly, while
 * terminate gathers counters and writes the result files before exit.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.Connection;
import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.bignum.ByteArray;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.Finger;
import com.ericsson.p2psip.chord.FingerTable;
import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.crawler.MeasurementData;
import com.ericsson.p2psip.estimation.CrawlerEventSink;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.logging.LogManager;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.resource.DictionaryEntry;
import com.ericsson.p2psip.resource.StatCounter;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.SimulatedTimer;
import com.ericsson.p2psip.timer.TimerService;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DictionaryRecord;
import com.ericsson.p2psip.util.ExpRand;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LinkedList;
import com.ericsson.p2psip.util.LinkedListItr;
import com.ericsson.p2psip.util.MySet;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.ResourceRecordTable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  This is the main class of a P2PP simulator.
 *
 */
public class Simulator {
	public static final boolean traceEnabled = false;

	public static final boolean logEnabled = false;

	public static final boolean useSuccessorLists = true;

	/**
	 * Default average join delay in milliseconds.
	 */
	public static final int defaultIntervalMs = 1000;

	public static final boolean useFastPath = true;

	public static final boolean useRandomSeed = true;

	public static final boolean useChurn = true;

	public static final boolean useRecovery = true;

	private static final boolean stabilizeEnabled = false;

	private static final boolean verifyFingers = true;

	public static final boolean useFingers = true;

	public static final boolean useRedirection = false;

	public static final boolean useSensors = true;

	public static final boolean useStatistics = true;

	public static final int LOG_INTERVAL = 10;

	public static final int MAX_ENTRIES = 11;

	/**
	 * Seeds for the random number generators
	 */
	private static final long JOIN_SEED = 3456789L;

	/**
	 * SESSION_SEED seeds joinRandom, while JOIN_SEED seeds both sessionRandom and leaveRandom, so
	 * each generator is given the same fixed seed on every run.
	 */
	private static final long SESSION_SEED = 9876543L;

	/**
	 * Port numbers start from this number
	 */
	public final static int BASE_PORT = 7080;

	/**
	 * SIP ports start at this number
	 */
	private final static int BASE_SIP_PORT = 5060;

	/**
	 * One hour in milliseconds, 60 × 60 × 1000 = 3,600,000; startStatsTimer uses it as the delay
	 * before its StatsTask.
	 */
	private final static int HOUR_MS = 60 * 60 * 1000;

	/**
	 * Delay in simulated milliseconds before the SensorStartTask scheduled by startSensorTimer.
	 */
	private final static int CHECK_INTERVAL_MS = 15 * 1000;
	private final static int MAX_RETRIES = 4;

	/**
	 * Used to determine when to write more results into the results file.
	 */
	private int statsRounds = 0;

	/**
	 * The "simulation script"
	 */
	private static final String SCRIPT_FILE = "script.txt";

	/**
	 * The delimiter between the fields in the script.
	 */
	public static final String DELIMITER = ";";

	/**
	 * The name of the file where the results are dumped.
	 */
	private static final String SELF_TUNING_FILE = "selfTuningResults.txt";

	/**
	 * Average join delay (an exponential distribution is used).
	 */
	int joinDelay = defaultIntervalMs;

	/**
	 * Mean session time in seconds, read from the minUptime config key; generateTimes and
	 * startPeer multiply it by 1000, and a phase with a zero leave interval sets it to
	 * Integer.MAX_VALUE.
	 */
	private int minUptime;

	/**
	 * Is used in reading user's command -line input. See method simulate( ).
	 */
	private static BufferedReader in;

	/**
	 * Contains the first peer.
	 */
	private P2pNode rootPeer;

	/**
	 * Taken from the first command-line argument and passed to each joinNetwork call made in this
	 * class.
	 */
	private String bootstrapAddress;

	/**
	 * Wall-clock start in milliseconds captured in the constructor; uptimeSeconds measures real
	 * elapsed time from it, as opposed to the simulated Clock.
	 */
	private long startTime;

	/**
	 * Each timer field keeps the most recently scheduled task, so a later phase can cancel it
	 * before scheduling a replacement.
	 */
	private ScheduledTask launchPeersTimer;
	private ScheduledTask makeLeaveTimer;
	private ScheduledTask statsTimer;
	private ScheduledTask sensorTimer;
	private ScheduledTask simuScriptTimer;

	/**
	 * Variables for the simulation
	 */
	int nextPort;
	/**
	 * Port counters for the next peer to be created; simulate advances both after the root peer
	 * takes the base ports.
	 */
	int nextSipPort;
	/**
	 * Peer count from the second command-line argument, which validateConfig requires to equal
	 * networkSize and not exceed minUptime.
	 */
	int peersToStart;
	/**
	 * Counts the root peer, each startPeer call whose startNode succeeds, and each peer walked in
	 * createPeers' final loop.
	 */
	int peersStarted;
	/**
	 * Peers grouped by leave time; makePeersLeave removes due groups, and the statistics and
	 * lookup methods iterate all groups. setLeaveTimes swaps in a new queue object, so code has to
	 * read the field afresh rather than hold on to an old reference.
	 */
	PeerQueue sortedPeers;
	/**
	 * Running sum of sampled join delays in milliseconds, added to by both generateTimes and
	 * startLaunchPeersTimer, so it keeps growing across both.
	 */
	private double cumulativeJoinDelay;

	/**
	 * The only instance of the Simulator.
	 */
	private static Simulator instance = null;

	Logger log = Logger.getLogger("Simulator");

	/**
	 * Contains the simulation script
	 */
	private Vector scriptPhases;
	/**
	 * Index of the next script phase for simuScriptTimerFired; once it reaches the number of
	 * phases, the simulation ends.
	 */
	private int scriptIndex;

	/**
	 * Created in readScript; startLaunchPeersTimer checks it for null because it only exists after
	 * the script has been read.
	 */
	private StatsCollector stats;

	/**
	 * Maps hex peer ID to PeerID for joins not yet seen on the successor ring; registerPeer adds
	 * entries and followSuccessorPointers removes them, counting each removal in completedJoins.
	 * Access is guarded by a lock on this table itself.
	 */
	private Hashtable pendingJoins;
	private int completedJoins;
	/**
	 * Sum over script phases of the peers each phase is expected to launch; readScript computes
	 * it.
	 */
	private int expectedJoinTotal;
	/**
	 * Opened on the self-tuning results file in the constructor; getSizeEstimates and
	 * getRedirStats append to it, and terminate closes it, so nothing can be written to it after
	 * terminate.
	 */
	private BufferedWriter resultsWriter;

	/**
	 * Exponential random number generators are used to produce various
	 * "random" values, such as join delays and session times.
	 *
	 */
	private ExpRand sessionRandom;
	/**
	 * Draws the exponential join delays used by generateTimes and startLaunchPeersTimer.
	 */
	private ExpRand joinRandom = new ExpRand(SESSION_SEED);
	/**
	 * Decides between pauseNode and resumeNode in doLeaveOrCrash.
	 */
	private Random leaveRandom;

	/**
	 * Peer count stored by the latest recordSize call and read through getLastSize.
	 */
	private static int lastSize = 0;

	/**
	 * Creates the only instance of this class that can be created.
	 *
	 * @param args
	 *            command-line arguments
	 * @return the instance
	 */
	public static Simulator createInstance(final String[] args) {
		// Only the first call constructs the simulator; later calls return the existing instance
		// and do not read their arguments.
		if (instance == null) {
			instance = new Simulator(args);
		}
		return instance;
	}

	/**
	 * Returns the instance of this class.
	 *
	 * @return the instance of this class.
	 */
	public static Simulator getInstance() {
		// Fails with a message when createInstance has not run yet, instead of handing null to the
		// caller.
		if (instance == null) {
			throw new NullPointerException(
					"Simulator.getInstance( ): Simulator is still NULL!");
		}
		return instance;
	}

	/**
	 * Parses the script into int[3] phases {join interval ms, leave interval, duration s}, kept in
	 * file order. Lines starting with '#' are skipped, and the first empty line or the end of the
	 * file stops reading. A line with fewer than three ';' fields throws out of this method, and a
	 * non-integer field exits the process. Each phase with a positive join interval adds 1000 ×
	 * duration / interval to expectedJoinTotal; for example, 500;0;60 adds 1000 × 60 / 500 = 120.
	 */
	private void readScript() throws IOException {
		/***** create a new stats object *****/
		stats = new StatsCollector();

		scriptIndex = 0;
		scriptPhases = new Vector();

		/***** open and read the simulation script file *****/
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(SCRIPT_FILE));
		} catch (final Exception e) {
			System.err
					.println("Simulator.readSimuScriptFile( ): ERROR: Could not open input file '"
							+ SCRIPT_FILE + "': " + e.toString());
			e.printStackTrace();
			System.exit(0);
		}
		String str = "";
		int[] tmp;
		String nodeStartPeriodMs;
		String nodeLifetime;
		String simulationDurationS;
		while (str != null) {
			str = br.readLine();
			if ((str == null) || (str.length() == 0)) {
				/***** this is the end of the file *****/
				break;
			}
			str = str.trim();
			if (str.charAt(0) == '#') {
				continue;
			}

			final StringTokenizer st = new StringTokenizer(str, DELIMITER);
			nodeStartPeriodMs = st.nextToken();
			nodeLifetime = st.nextToken();
			simulationDurationS = st.nextToken();

			try {
				tmp = new int[3];
				tmp[0] = Integer.parseInt(nodeStartPeriodMs);
				tmp[1] = Integer.parseInt(nodeLifetime);
				tmp[2] = Integer.parseInt(simulationDurationS);
				scriptPhases.addElement(tmp);
				// The positive check keeps a zero join interval, which marks a phase without
				// launches, from dividing by zero.
				if (tmp[0] > 0) {
					final int peersDuringPhase = 1000 * tmp[2] / tmp[0];
					expectedJoinTotal = expectedJoinTotal + peersDuringPhase;
				}
			} catch (final Exception e) {
				System.err
						.println("Simulator.readSimuScriptFile: ERROR while setting "
								+ "variables based on config file!");
				e.printStackTrace();
				System.exit(0);
			}
		}
		br.close();
	}

	/**
	 * Both checks exit the process through invalidConfig: minUptime must be at least peersToStart,
	 * and networkSize must equal it. With peersToStart 100, minUptime 50 fails, while minUptime
	 * 100 with networkSize 100 passes.
	 */
	private void validateConfig(final ConfigData config, final int peersToStart) {
		final int minUptime = config.getIntProperty("minUptime");
		if (minUptime < peersToStart) {
			invalidConfig("uptime < peers to start");
		}
		final int networkSize = config.getIntProperty("networkSize");
		if (networkSize != peersToStart) {
			invalidConfig("Network size != peersToStart");
		}
	}

	private void invalidConfig(final String string) {
		System.err.println("Invalid config settings: " + string);
		System.exit(1);
	}

	/**
	 * Fixes the random seeds, counters and port bases, keeps args[0] as the bootstrap address, and
	 * opens the results file, exiting with status 1 if it cannot. It then switches Clock and
	 * TimerService to simulated mode, which the SimulatedTimer casts in simulate and createPeers
	 * expect.
	 */
	private Simulator(final String args[]) {
		/***** initialize variables *****/
		sessionRandom = new ExpRand(JOIN_SEED);
		leaveRandom = new Random(JOIN_SEED);
		expectedJoinTotal = 0;
		pendingJoins = new Hashtable();
		completedJoins = 0;
		cumulativeJoinDelay = 0.0;
		nextPort = BASE_PORT;
		nextSipPort = BASE_SIP_PORT;
		peersStarted = 0;
		startTime = new Date().getTime();
		bootstrapAddress = args[0];
		sortedPeers = new PeerQueue();
		try {
			resultsWriter = new BufferedWriter(new FileWriter(
					SELF_TUNING_FILE));
		} catch (final Exception e) {
			System.err
					.println("Simulator.<init>( ): An exception was caught: "
							+ e.toString());
			e.printStackTrace();
			System.exit(1);
		}

		/***** disable the real-time timer and set the clock to simulate time *****/
		Clock.setSimulated(true);
		TimerService.setSimulated(true);

		LogManager.getInstance().setEnabled(true);
	}

	/**
	 *
	 * @param args
	 *            the simulations parameters
	 */
	@SuppressWarnings("boxing")
	public void simulate(final String[] args) {
		/***** start the first peer in the simulation *****/
		rootPeer = new P2pNode(true, nextPort, nextSipPort);
		// The root peer is created and joined first, because the rest of this method reads its
		// config for the peer-count check, the join delay and the uptime. It takes the base ports,
		// and both counters then move on for later peers.
		rootPeer.joinNetwork(bootstrapAddress, null);
		nextPort++;
		nextSipPort++;

		LogManager.getInstance().setContext("n/a");
		// args[1] must be an integer; a non-numeric value throws NumberFormatException here.
		this.peersToStart = Integer.parseInt(args[1]);
		validateConfig(rootPeer.getConfig(), this.peersToStart);
		this.joinDelay = rootPeer.getConfig()
				.getIntProperty("joinDelayInterval");
		this.minUptime = rootPeer.getConfig().getIntProperty("minUptime");

		log.log("Simulator.simulate( ): Using the simulation script mode.", 3,
				"Simulator");

		/***** read the simulation script *****/
		try {
			// The script must be loaded before simuScriptTimerFired, which indexes scriptPhases;
			// any failure while reading exits the process.
			readScript();
		} catch (final Exception e) {
			System.err
					.println("Simulator.simulate( ): An exception was caught: "
							+ e.toString());
			e.printStackTrace();
			System.exit(0);
		}

		/***** schedule the first phase of the script *****/
		simuScriptTimerFired();

		/***** start the peer *****/
		rootPeer.startNode();
		peersStarted++;

		/***** simulate timer firings until the simulation is over *****/
		final SimulatedTimer timer = (SimulatedTimer) TimerService.getInstance();

		// The cast relies on the simulated mode switched on in the constructor.
		timer.start();

		startSensorTimer();

		String command;
		// Console loop: 'q' stops the root protocol, flushes the logs, writes the results and
		// exits; 'p' logs the current size counters; any other input is reported as unknown. It
		// reads from the static reader that main creates, so simulate has to run after main has
		// set it.
		while (true) {
			System.out.println("Press 'q' to quit.");
			command = AppUtils.readLine(in);
			if (command.equalsIgnoreCase("q")) {
				if (rootPeer.getDefaultPair().getValue() < 0) {
					ChordUtils
							.updateElapsedTime(rootPeer.getOverlay()
									.getProtocol().getChordData());
				}

				rootPeer.getOverlay().getProtocol().stopProtocol();
				LogManager.getInstance().flush();
				terminate();
				System.exit(0);
			} else if (command.equalsIgnoreCase("p")) {
				checkSize();
			} else {
				System.out.println("Unknown command: '" + command + "'");
			}
		}
	}

	/**
	 * Closes the results file first, then prints a summary and makes each peer still queued call
	 * joinOverlay. Next it prints traffic counters taken from the root peer's transport and writes
	 * srv_dsc_stats.txt and simuStats.txt. A failure in one file step is printed and does not stop
	 * the later steps.
	 */
	final void terminate() {
		/***** close the results file *****/
		try {
			resultsWriter.flush();
			resultsWriter.close();
		} catch (final Exception e) {
			System.err.println("Simulator.terminate( ): An exception was caught: "
					+ e.toString());
			e.printStackTrace();
		}

		/***** display the statistics *****/
		final long elapsedSeconds = Clock.now() / 1000;
		final long uptime = uptimeSeconds();
		String results;
		results = "Statistics:\n" + "------------8<------------\n";
		results += stats.toString() + "\n";
		results += "Duration:\t" + uptime + "s\n" + "Simulated time:\t"
				+ elapsedSeconds + "s\n" + "Ratio:\t\t"
				+ (uptime / (double) elapsedSeconds) + "\n"
				+ "------------>8------------\n";
		System.out.println(results);

		System.out.println("\nCollecting the rest of the results.");

		// Every peer still in sortedPeers gets joinOverlay before the report is built.
		final Iterator iterator = sortedPeers.getGroups().iterator();
		Vector currentGroup;
		int size;
		while (iterator.hasNext()) {
			currentGroup = (Vector) iterator.next();
			size = currentGroup.size();
			for (int i = 0; i < size; i++) {
				((P2pNode) currentGroup.elementAt(i)).joinOverlay();
			}
		}

		final String report = ErrorReporter.getInstance().toString();
		final MeasurementData statistics = rootPeer.getTransport();
		final long maintenanceRecv = statistics.getMaintenanceReceivedBytes();
		final long userdataRecv = statistics.getNonMaintenanceReceivedBytes();
		final long coapRecv = statistics.getCoapReceivedBytes();
		final long keepaliveCoapRecv = statistics
				.getCoapKeepaliveReceivedBytes();
		final long keepaliveP2ppRecv = statistics
				.getP2ppKeepaliveReceivedBytes();
		// The totals add the five traffic categories the transport reports, with received and sent
		// bytes counted separately.
		final long totalRecv = maintenanceRecv + userdataRecv + coapRecv
				+ keepaliveCoapRecv + keepaliveP2ppRecv;
		final long maintenanceSent = statistics.getMaintenanceSentBytes();
		final long userdataSent = statistics.getNonMaintenanceSentBytes();
		final long coapSent = statistics.getCoapSentBytes();
		final long keepaliveCoapSent = statistics.getCoapKeepaliveSentBytes();
		final long keepaliveP2ppSent = statistics.getP2ppKeepaliveSentBytes();
		final long totalSent = maintenanceSent + userdataSent + coapSent
				+ keepaliveCoapSent + keepaliveP2ppSent;
		String info = report + "Maintenance bytes received BP: "
				+ maintenanceRecv + "\n";
		info += "User bytes received BP: " + userdataRecv + "\n";
		info += "CoAP bytes received BP: " + coapRecv + "\n";
		info += "CoAP keepalive bytes received BP: " + keepaliveCoapRecv + "\n";
		info += "P2PP keepalive bytes received BP: " + keepaliveP2ppRecv + "\n";
		info += "All bytes received BP: " + totalRecv + "\n";
		info += "Maintenance bytes sent BP: " + maintenanceSent + "\n";
		info += "User bytes sent BP: " + userdataSent + "\n";
		info += "CoAP bytes sent BP: " + coapSent + "\n";
		info += "CoAP keepalive bytes sent BP: " + keepaliveCoapSent + "\n";
		info += "P2PP keepalive bytes sent BP: " + keepaliveP2ppSent + "\n";
		info += "All bytes sent BP: " + totalSent + "\n";

		System.out.println("\nService discovery statistics:\n" + info);

		System.out.println("\nNow creating srv_dsc_stats.txt");
		try {
			ErrorReporter.getInstance().writeReport("srv_dsc_stats.txt");
		} catch (final Exception e) {
			System.err.println("Simulator.terminate( ): ERROR: "
					+ e.toString());
			e.printStackTrace();
		}
		System.out.println("\nCreating simuStats.txt");

		try {
			final BufferedWriter writer = new BufferedWriter(new FileWriter(
					"simuStats.txt"));
			// These header lines are constants written verbatim before the statistics; they are
			// not read from the configuration.
			writer.write("b=10\n");
			writer.write("starting level=2\n");
			writer.write("level opt disc=false\n");
			writer.write("level opt reg=false\n");
			writer.write("use same seed=true\n");
			writer.write("retry failed=false\n");
			writer.write("use cache=false\n");
			writer.write("use load info=false\n");
			writer.write("parallel discovery=1\n");
			writer.write("registrations per record=1\n");
			writer.write(results + "\n" + info);

			System.out.println("Flushing and closing.");
			writer.flush();
			writer.close();
		} catch (final IOException e) {
			System.out
			.println("Simulator.terminate(): WARNING: An exception was caught: "
					+ e.toString());
			Logger.getInstance()
			.warn("Simulator.terminate( ): WARNING: An exception was caught: "
					+ e.toString(), 2);
			e.printStackTrace();
		} catch (final Exception e) {
			System.err.println("Simulator.terminate( ): ERROR: "
					+ e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the list ascending by PeerID with a linear scan. The peer goes before the first entry
	 * with a larger ID, so a peer whose ID equals an existing one lands after it. Inserting IDs 5,
	 * 2 and 9 gives 2, 5, 9.
	 */
	private void insertSortedPeer(final P2pNode peer, final LinkedList listOfPeers) {
		final PeerID id = peer.getPeerId();

		if (listOfPeers.isEmpty()) {
			listOfPeers.addToEnd(peer);
			return;
		}

		final LinkedListItr iterator = listOfPeers.first();
		P2pNode current;

		while (!iterator.isPastEnd()) {
			current = (P2pNode) iterator.retrieve();
			if (current.getPeerId().compareTo(id) > 0) {
				/***** insert the peer *****/
				listOfPeers.insertBefore(iterator, peer);
				return;
			}
			iterator.advance();
		}

		/***** the peer's ID is the largest so far -> append to end of list *****/
		listOfPeers.addToEnd(peer);
	}

	/**
	 * Moves one step forward; when that step lands past the end, it steps once more instead of
	 * returning the past-end position, which is how the callers walk the sorted list as a ring.
	 */
	private P2pNode nextPeer(final LinkedListItr iterator) {
		iterator.advance();
		if (iterator.isPastEnd()) {
			iterator.advance();
		}
		return (P2pNode) iterator.retrieve();
	}

	/**
	 * Backward counterpart of nextPeer: a step past the beginning is followed by a second step
	 * back.
	 */
	private P2pNode previousPeer(final LinkedListItr iterator) {
		iterator.back();
		if (iterator.isPastBeginning()) {
			iterator.back();
		}
		return (P2pNode) iterator.retrieve();
	}

	/**
	 * Returns the first peer after the iterator's position whose ID is not below peerId. The loop
	 * has no other exit, so the caller must ensure such a peer exists; initializeFingers does this
	 * by handling finger starts above the largest ID itself.
	 */
	private P2pNode findSuccessorPeer(final PeerID peerId,
			final LinkedListItr current) {
		P2pNode listPeer;

		do {
			listPeer = nextPeer(current);
		} while (listPeer.getPeerId().compareTo(peerId) < 0);
		return listPeer;
	}

	/**
	 * Fills the peer's successor list with the next peers in ring order, taking the count from
	 * size, which is read once before any peer is added. For each successor it opens an unreliable
	 * "simu" connection both ways, imitating the accepting side, and stores the successor with the
	 * local address and port of the reverse socket. An IOException aborts with a RuntimeException,
	 * and so does a list that fails isValid afterwards. With size 3 and ring 2, 5, 9, 12, peer 9
	 * gets 12, 2, 5.
	 */
	private void initializeSuccessors(final P2pNode peer,
			final LinkedListItr current) {
		final ChordData stats = peer.getStatistics();
		final ChordRoutingTable tables = stats.getFingerTable();
		final ConnectionManager store = stats.getUserStore();
		final int size = tables.getSuccessorList().size();

		final Vector successors = tables.getSuccessorList().getPeers();
		P2pNode nextPeer;

		/***** create successor connections *****/
		int i = 0;
		while (i < size) {
			nextPeer = nextPeer(current);
			final ChordData currentStats = nextPeer.getStatistics();
			try {
				store.createUnreliableConnection(stats.getTransport(),
						nextPeer.getStatistics().getLocalPeer(), "simu");

				/***** mimick the other peer's connection acceptance routine *****/
				final Connection reverse = currentStats.getUserStore()
						.createUnreliableConnection(currentStats.getTransport(),
								peer.getStatistics().getLocalPeer(), "simu");

				final SocketIO socket = reverse.getSocket();
				final IPEndpoint ep = new IPEndpoint(socket.getLocalAddress(),
						socket.getLocalPort(), "simu");
				successors.addElement(new Peer(nextPeer.getPeerId(), ep));
				i++;
			} catch (final IOException e) {
				final String msg = "Simulator.initializedSuccessors( ): An IOException was caugth: "
						+ e;
				log.error(msg);

				throw new RuntimeException(e);
			}
		}

		if (!tables.getSuccessorList().isValid()) {
			throw new RuntimeException(
					"Simulator.initializeSuccessors( ): An invalid successor list was generated:\n"
							+ tables.getSuccessorList().toString());
		}
	}

	/**
	 * Walks backwards from the peer and, for each predecessor, looks up the connection that
	 * predecessor already holds to this peer. initializeSuccessors therefore has to have run for
	 * the whole list first. A missing connection throws NullPointerException naming the
	 * predecessor's position, where 1 is the nearest. The stored endpoint is that socket's local
	 * address and port.
	 */
	private void initializePredecessors(final P2pNode peer,
			final LinkedListItr current) {
		final ChordData stats = peer.getStatistics();
		final ChordRoutingTable cache = stats.getFingerTable();
		final int size = cache.getPredecessorList().size();
		final Vector predecessors = cache.getPredecessorList().getPeers();
		P2pNode previous;
		Connection connection;

		/***** create predecessors *****/
		for (int i = 0; i < size; i++) {
			previous = previousPeer(current);
			connection = previous.getStatistics().getUserStore()
					.getConnection2(stats.getLocalPeer());
			if (connection == null) {
				final String msg = "Simulator.initializePredecessors( ): Could not find this peer from its predecessor's ("
						+ (i + 1) + ") connection table!";
				log.error(msg);
				throw new NullPointerException(msg);
			}

			/***** create an IP endpoint out of the socket *****/
			final SocketIO socket = connection.getSocket();
			IPEndpoint ep = null;
			try {
				ep = new IPEndpoint(socket.getLocalAddress(),
						socket.getLocalPort());
			} catch (final IOException e) {
				final String msg = "Simulator.initializePredecessors( ): An IOException was caught: "
						+ e;
				log.error(msg);
				throw new RuntimeException(msg);
			}

			/***** add the newly created peer reference to the list of peers *****/
			predecessors.addElement(new Peer(previous.getPeerId(), ep));
		}
	}

	/**
	 * For each finger, picks the first peer at or after the finger's start, wrapping to the first
	 * peer of the list when the start exceeds the largest ID. It reuses an existing link to that
	 * peer or opens one in each direction, records the peer with an endpoint from the finger
	 * peer's side, and marks the entry in progress. With peers 2, 5, 9, a start of 6 picks 9 and a
	 * start of 10 picks 2.
	 */
	private void initializeFingers(final P2pNode thisPeer,
			final LinkedListItr current) {
		final ChordData stats = thisPeer.getStatistics();
		final StateContext con = new StateContext(stats, this.log);
		final ChordRoutingTable cache = stats.getFingerTable();
		final int size = cache.getFingerTable().getSize();
		final FingerTable fingers = cache.getFingerTable();
		final PeerID lastPeerID = ((P2pNode) current.getList().last().retrieve())
				.getPeerId();
		Finger finger;
		P2pNode listPeer;
		LinkedListItr listIterator;
		PeerID fingerID;
		/***** fill in the finger table *****/
		for (int i = 0; i < size; i++) {
			// A fresh iterator copy per finger, so each search starts at this peer rather than
			// where the previous search stopped.
			listIterator = new LinkedListItr(current.getCurrent(),
					current.getList());
			finger = fingers.getFinger(i);
			fingerID = finger.getStart();

			if (fingerID.compareTo(lastPeerID) > 0) {
				/***** the last peer's ID is smaller -> use the first peer *****/
				listPeer = (P2pNode) current.getList().first().retrieve();
			} else {
				listPeer = findSuccessorPeer(fingerID, listIterator);
			}

			SocketIO socket;
			IPEndpoint ep = null;
			// When this peer already holds a connection to the finger peer, the endpoint comes
			// from the finger peer's own connection back to this peer, and no new connections are
			// opened.
			if (stats.getUserStore().getConnection2(
					listPeer.getStatistics().getLocalPeer()) == null) {

				try {
					stats.getUserStore().createUnreliableConnection(
							stats.getTransport(),
							listPeer.getStatistics().getLocalPeer(),
							"simu");
					final ChordData listPeerStats = listPeer.getStatistics();

					SocketIO reverseSocket;
					reverseSocket = listPeerStats
							.getUserStore()
							.createUnreliableConnection(
									listPeerStats.getTransport(),
									thisPeer.getStatistics().getLocalPeer(),
									"simu").getSocket();

					/***** create an IP endpoint out of the socket *****/
					ep = new IPEndpoint(reverseSocket.getLocalAddress(),
							reverseSocket.getLocalPort());
				} catch (final IOException e) {
					final String msg = "Simulator.initializeFingers( ): An IOException was caught: "
							+ e;
					log.error(msg);
					throw new RuntimeException(msg);
				}
			} else {
				// Find the existing connection of the finger peer
				socket = listPeer
						.getStatistics()
						.getUserStore()
						.getConnection2(
								thisPeer.getStatistics().getLocalPeer())
						.getSocket();

				/***** create an IP endpoint out of the socket *****/
				try {
					ep = new IPEndpoint(socket.getLocalAddress(),
							socket.getLocalPort());
				} catch (final IOException e) {
					final String msg = "Simulator.initializeFingers( ): An IOException was caught: "
							+ e;
					log.error(msg);
					throw new RuntimeException(msg);
				}
			}
			finger.setPeer(new Peer(listPeer.getPeerId(), ep));
			finger.setInProgress(true, con);
		}
	}

	/**
	 * The first pass assigns join times in list order: each peer gets the running
	 * cumulativeJoinDelay before its own exponential draw is added. From a zero start, draws 400,
	 * 900 and 300 give join times 0, 400 and 1300 and leave the sum at 1600. joinDelaySum removes
	 * the last draw, giving 1300, the final peer's join time. The second pass draws sessions with
	 * a mean of minUptime seconds, subtracts joinDelaySum, and queues only peers with a positive
	 * leave time.
	 */
	private void generateTimes(final LinkedList listOfPeers) {
		/***** generate random join times *****/
		System.out.println("Generating join and session times. Current time: " + Clock.now()
				+ ". Avg session " +
				"time: " + minUptime);
		double delay = 0.0;
		P2pNode thisPeer;

		final LinkedListItr iterator = listOfPeers.first();
		iterator.getList();
		while (!iterator.isPastEnd()) {
			thisPeer = (P2pNode) iterator.retrieve();

			/***** sample from a negative exponential distribution *****/
			delay = joinRandom.nextExponential(joinDelay);
			thisPeer.setJoinTime((int) (cumulativeJoinDelay));

			/***** this is the time of the next join *****/
			cumulativeJoinDelay = cumulativeJoinDelay + delay;
			iterator.advance();
		}

		final double joinDelaySum = cumulativeJoinDelay - delay;

		System.out.println("Cumulative join delay: "
				+ (joinDelaySum / 1000.0) + "s.");
		long leaveTime;
		int idx = 0;

		/***** generate uptimes *****/
		long upTimeSum = 0L;
		final LinkedListItr e2 = listOfPeers.first();

		while (!e2.isPastEnd()) {
			thisPeer = (P2pNode) e2.retrieve();

			final double upTime = sessionRandom.nextExponential(minUptime) * 1000.0;

			leaveTime = (long) (thisPeer.getLastTime() + upTime - joinDelaySum);
			thisPeer.setLeaveTime(leaveTime);

			if (leaveTime > 0) {
				sortedPeers.add(new Long(leaveTime).longValue(), thisPeer);
				// Account only valid entries
				upTimeSum = (long) (upTimeSum + upTime / 1000.0);
				idx++;
			}
			e2.advance();
		}

		System.out.println("Avg session time: " + (upTimeSum / idx) + "s.");
	}

	/**
	 * Builds a complete ring offline. The root and peers − 1 new peers on consecutive ports go
	 * into an ID-sorted list, join and leave times are generated, and routing state is then filled
	 * in three full passes. The pass order matters, because initializePredecessors reads
	 * connections that initializeSuccessors creates.
	 */
	private void createPeers(final int peers, int portNumber, int sipPort, final P2pNode root) {
		final LinkedList listOfPeers = new LinkedList();
		insertSortedPeer(root, listOfPeers);
		for (int i = 0; i < peers - 1; i++) {
			final P2pNode newPeer = new P2pNode(false, portNumber, sipPort);
			newPeer.joinNetwork(this.bootstrapAddress, root);

			/*** insert the peer into the sorted list ***/
			insertSortedPeer(newPeer, listOfPeers);

			portNumber++;
			sipPort++;
		}
		System.out.println(peers + " peers were created.");

		/***** generate join and leave times for the peers *****/
		generateTimes(listOfPeers);

		/***** in 'listOfPeers' a peer with the next higher ID is always next in the list *****/
		final LinkedListItr iterator = listOfPeers.first();
		int idx = 0;

		/***** initialize successor lists *****/
		System.out.println("Successors");
		while (!iterator.isPastEnd()) {
			idx++;
			// Each pass hands the initializer a copy of the iterator, so walking around the ring
			// does not move the outer loop's position.
			final LinkedListItr sucIterator = new LinkedListItr(
					iterator.getCurrent(), iterator.getList());
			try {
				initializeSuccessors((P2pNode) iterator.retrieve(), sucIterator);
			} catch (final RuntimeException e) {
				final String msg = "A RuntimeException was caught while generating successor list for peer "
						+ idx + ": " + e;
				e.printStackTrace();
				log.error(msg);
				throw new RuntimeException(msg);
			}
			iterator.advance();
		}

		/***** initialize predecessor lists *****/
		System.out.println("Predecessors");
		final LinkedListItr preIterator = listOfPeers.first();
		while (!preIterator.isPastEnd()) {
			final LinkedListItr chordPre = new LinkedListItr(
					preIterator.getCurrent(), preIterator.getList());
			initializePredecessors((P2pNode) preIterator.retrieve(), chordPre);
			preIterator.advance();
		}

		/***** initialize finger tables *****/
		System.out.println("Fingers");
		final LinkedListItr fingerIterator = listOfPeers.first();
		while (!fingerIterator.isPastEnd()) {
			final LinkedListItr fingerPre = new LinkedListItr(
					fingerIterator.getCurrent(), fingerIterator.getList());
			initializeFingers((P2pNode) fingerIterator.retrieve(), fingerPre);
			fingerIterator.advance();
		}

		System.out.println("Routing tables were initialized. Current time: "
				+ Clock.now());

		final LinkedListItr startTimeIterator = listOfPeers.first();

		/***** start all the peers *****/
		rootPeer.startNode();
		peersStarted++;

		while (!startTimeIterator.isPastEnd()) {
			((P2pNode) startTimeIterator.retrieve()).stopNode();
			startTimeIterator.advance();
			peersStarted++;
		}

		final SimulatedTimer timer = (SimulatedTimer) TimerService.getInstance();

		System.out.println("Chord ring created. " + peersStarted
				+ " peers were started.");
	}

	/**
	 * Creates one peer whose leave time is a fixed minUptime seconds after its last time, with no
	 * random draw, joins it through the root and starts it. If startNode throws, the peer is not
	 * counted and nothing more is logged. Every tenth started peer triggers a progress log, so
	 * counts 10, 20 and 30 log and 11 does not.
	 */
	private void startPeer(final int portNumber, final int sipPort) {
		final P2pNode newPeer = new P2pNode(false, portNumber, sipPort);

		/***** set the peer's start time *****/
		newPeer.setJoinTime(Clock.now());

		/***** set the peer's leave time *****/
		final double upTime = minUptime * 1000.0;
		final long leaveTime = (long) (newPeer.getLastTime() + upTime);
		newPeer.setLeaveTime(leaveTime);

		newPeer.joinNetwork(this.bootstrapAddress, this.rootPeer);

		try {
			newPeer.startNode();
		} catch (final Exception e) {
			final String msg = "Simulator.startPeer( ): An exception was caught: "
					+ e.toString();
			System.out.println(msg);
			log.error(msg);
			return;
		}

		int uniqueLeaveTimes = 0;

		synchronized (this.sortedPeers) {
			uniqueLeaveTimes = this.sortedPeers
					.countDistinctTimes();
		}

		this.peersStarted++;

		LogManager.getInstance().setContext("n/a");
		final long simuTime = TimerService.getInstance().now() / 1000;

		if (this.peersStarted % 10 == 0) {
			this.log.log("Peers with distinct leave times: " + uniqueLeaveTimes
					+ ", peers started: " + this.peersStarted + ", joins: "
					+ P2pNode.getSentCount() + ", failed: "
					+ P2pNode.getNodeCount() + ", leaves: "
					+ P2pNode.getReceivedCount(), 3, "Simulator");
			this.log.log("Uptime: " + uptimeSeconds() + "s (RT) " + simuTime
					+ "s (ST)", 3, "Simulator");
		}
	}

	/**
	 * Wall-clock seconds since construction, truncated: 1,999 ms gives 1.
	 */
	private long uptimeSeconds() {
		final Date now = new Date();
		final long duration = now.getTime() - this.startTime;

		return duration / 1000;
	}

	/**
	 * The main( ) method. This is the starting point for the Java runtime.
	 *
	 * @param args
	 *            command-line arguments.
	 */
	public static void main(final String[] args) {
		// Two arguments are required: args[0] becomes the bootstrap address and args[1] the number
		// of peers; further arguments are not read.
		if ((args.length < 2)) {
			System.err.println("Incorrect number of arguments: " + args.length);
			System.err
					.println("Usage: java -jar Simulator.jar <configFile> <peersToStart>");

			System.exit(1);
		}

		in = new BufferedReader(new InputStreamReader(System.in));
		final Simulator simulator = Simulator.createInstance(args);

		/***** start the simulation *****/
		simulator.simulate(args);
	}

	/**
	 * Schedules a SensorStartTask bound to this simulator CHECK_INTERVAL_MS, 15,000 ms, ahead on
	 * the simulated clock.
	 */
	public void startSensorTimer() {
		this.sensorTimer = new SensorStartTask(this);
		final Clock tmpClock = new Clock();
		tmpClock.schedule2(this.sensorTimer, CHECK_INTERVAL_MS);
	}

	/**
	 * Schedules a StatsTask one simulated hour ahead and keeps its reference in statsTimer.
	 */
	public void startStatsTimer() {
		this.statsTimer = new StatsTask(this);
		final Clock clock = new Clock();
		clock.schedule2(this.statsTimer, HOUR_MS);
	}

	/**
	 * nextInt(100) is uniform over 0–99, so values 0–9, about one leave in ten, call pauseNode,
	 * and the rest call resumeNode.
	 */
	private void doLeaveOrCrash(final P2pNode thisPeer) {
		// Scheduled task calls this method when peer needs to leave
		if (this.leaveRandom.nextInt(100) < 10) {
			this.log.log("Simulator.doLeaveOrCrash( ): A peer will crash NOW.",
					3, "Simulator");
			thisPeer.pauseNode();
		} else {
			thisPeer.resumeNode();
		}
	}

	/**
	 * Handles every due leave group and then reschedules itself. It repeatedly peeks the earliest
	 * leave time; while that time is not in the future, it removes the whole group and passes each
	 * peer to doLeaveOrCrash. The first future time sets the delay: now 50,000 and next 62,000
	 * gives 12,000 ms. An empty queue retries after 10,000 ms. An exception is logged, and the
	 * task is still scheduled with the last computed delay.
	 */
	public void makePeersLeave() {
		// The field is replaced before scheduling, so the cancel calls in registerPeer and
		// simuScriptTimerFired target the task created here.
		this.makeLeaveTimer = new MakeLeaveTask(this);
		boolean remaining = true;
		long peerDelay = 10000L;

		try {
			while (remaining) {
				final long now = Clock.now();

				synchronized (this.sortedPeers) {
					final Long key = this.sortedPeers.nextTime();
					if (key == null) {
						remaining = false;
						peerDelay = 10000L;
						break;
					}

					/***** figure out, how much time there is until the next peer's
					 * leave event. *****/
					peerDelay = this.sortedPeers.nextTime() - now;

					if (peerDelay <= 0) {

						final Vector peersInGroup = this.sortedPeers
								.removeGroup(key);

						for (int i = 0; i < peersInGroup.size(); i++) {
							final P2pNode peer = (P2pNode) peersInGroup
									.elementAt(i);
							this.log.log("Ordering a peer (" + (i + 1) + "/"
									+ peersInGroup.size() + ") to leave.", 3,
									"Simulator");
							doLeaveOrCrash(peer);
						}
					} else {
						remaining = false;
					}
				}
			}
		} catch (final Exception e) {
			this.log.log(
					"Simulator.makePeersLeave( ): An Exception was caught: "
							+ e.toString(), 1, "Simulator");
			e.printStackTrace();
		}
		this.log.log(
				"Simulator.makePeersLeave( ): Setting the 'make peers leave' "
						+ "timer to fire in " + peerDelay + " ms.", 5);
		final Clock clock = new Clock();
		clock.schedule2(this.makeLeaveTimer, peerDelay);
	}

	/**
	 * Draws one exponential delay with a mean of joinDelay ms and adds it to cumulativeJoinDelay.
	 * It then schedules a LaunchPeersTask after that delay, truncated to whole ms, and records the
	 * delay as sample 0 in stats. Any failure exits the process.
	 */
	public void startLaunchPeersTimer() {
		this.launchPeersTimer = new LaunchPeersTask(this);
		try {
			/***** the next peer is scheduled to started with an exponential delay *****/
			final double delay = this.joinRandom
					.nextExponential(this.joinDelay);
			this.cumulativeJoinDelay += delay;
			final Clock clock = new Clock();
			clock.schedule2(this.launchPeersTimer, (long) delay);
			if (this.stats != null) {
				this.stats.recordSample(0, (int) delay);
			}
		} catch (final Exception e) {
			final String msg = "Simulator.startLaunchPeersTimer( ): ERROR: An exception was caught while scheduling a timer: "
					+ e.toString();
			System.out.println(msg);
			this.log.error(msg);
			e.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Prints the message between two banner lines in the event log.
	 *
	 * @param msg
	 *            the message
	 */
	public void logBanner(final String msg) {
		this.log.log("*****************************************", 3);
		this.log.log(msg, 3);
		this.log.log("*****************************************", 3);
	}

	/**
	 * Starts the timer that ends the simulation when it fires.
	 */
	final void startEndSimulationTimer() {
		// measurementDuration is in seconds: 600 becomes a 600,000 ms delay before the
		// EndSimulationTask.
		final EndSimulationTask task = new EndSimulationTask(this);
		final int duration = rootPeer.getConfig().getIntProperty(
				"measurementDuration");
		final Clock clock = new Clock();
		final long delay = duration * 1000;
		clock.schedule2(task, delay);
		this.log.log("Simulator.endSimulationTimer( ): Running for " + duration
				+ "s.", 3);
	}

	/**
	 * Waits 5 × 60 × 1000 = 300,000 simulated ms before the SensorWaitTask.
	 */
	private void startSensorWaitTimer() {
		final SensorWaitTask task = new SensorWaitTask(this);
		final long delay = 5 * 60 * 1000;
		final Clock clock = new Clock();
		clock.schedule2(task, delay);
		this.log.info("Simulator.waitBeforeStartingSensorsTimer( ): Started the timer.");
	}

	/**
	 * This method is called from the run( ) method of a corresponding timer when
	 * the current phase of the simulation is complete.
	 *
	 */
	final void simuScriptTimerFired() {
		/***** if this is the end of the script, end the simulation *****/
		if (this.scriptIndex >= this.scriptPhases.size()) {
			// Once every phase has been used, results are written and the process exits, so the
			// phase handling below does not run.
			logBanner("Simulator.simuScriptTimerFired( ): The simulation is over.");
			terminate();
			System.exit(0);
		}
		/***** find the next phase in the simulation script *****/
		final int[] info = (int[]) this.scriptPhases
				.elementAt(this.scriptIndex);
		// The phase fields map as info[0] join interval in ms, info[1] leave interval and info[2]
		// duration in seconds.
		int newLeaveInterval = info[1];
		int newDuration = info[2];
		this.joinDelay = info[0];

		// Check whether SensorSimulation should be started
		if ((newLeaveInterval == 0) && (newDuration == 0)
				&& (this.joinDelay == 0)) {
			// A 0;0;0 phase acts as a marker: it prepares and creates sensors from the queued
			// peers, reconnects the root, schedules the sensor wait, and then consumes the
			// following script line as the real phase before shutting the root down. The marker
			// therefore needs a following line in the script.
			this.log.log(
					"Simulator.simuScriptTimerFired( ): Creating all the sensors.",
					3);
			SensorControl.prepare(this.sortedPeers);
			this.rootPeer.reconnect();
			SensorControl.create(this.sortedPeers);
			startSensorWaitTimer();
			this.scriptIndex++;
			final int[] nextInfo = (int[]) this.scriptPhases
					.elementAt(this.scriptIndex);

			newLeaveInterval = nextInfo[1];
			newDuration = nextInfo[2];
			this.joinDelay = nextInfo[0];
			SensorControl.start(this.sortedPeers);

			this.rootPeer.shutdown();
		}

		if (this.joinDelay == 0) {
		}

		logBanner("Simulator.simuScriptTimerFired(): Starting the next phase of"
				+ " the simulation. Join interval: "
				+ this.joinDelay
				+ "ms, leave interval: "
				+ newLeaveInterval
				+ "ms, duration: " + newDuration + "s.");

		// Logs the size and join counters at the start of each phase.
		checkSize();

		/***** set the average session time to the average leave time *****/
		if (newLeaveInterval == 0) {
			/***** set to "Integer.MAX_VALUE seconds" *****/
			this.minUptime = Integer.MAX_VALUE;

			/***** stopping the 'make peers leave' timer is sufficient *****/
			if (this.makeLeaveTimer != null) {
				this.makeLeaveTimer.cancel();
			}

		} else {
			// A nonzero leave interval redraws every queued leave time from now and restarts the
			// leave handling so it follows the new earliest time; a zero interval only cancels the
			// pending leave task.
			setLeaveTimes(newLeaveInterval, newDuration);
			if (this.makeLeaveTimer != null) {
				this.makeLeaveTimer.cancel();
			}

			this.log.log("Simulator.simuScriptTimerFired( ): Restarting the "
					+ "'make peers leave' timer.", 3);

			makePeersLeave();

		}

		// A zero join interval stops launches for the phase; otherwise any pending launch is
		// cancelled and a new delay is drawn with the new mean.
		if (this.joinDelay == 0) {
			if (this.launchPeersTimer != null) {
				this.log.log(
						"Simulator.simuScripTimerFired( ): Stopping the "
								+ "'launch peers' timer.", 3, "Simulator");
				this.launchPeersTimer.cancel();
				this.launchPeersTimer = null;
			}

		} else {
			if (this.launchPeersTimer != null) {
				this.launchPeersTimer.cancel();
			}
			this.log.log(
					"Simulator.simuScriptTimerFired( ): Restarting the "
							+ "'launch peers' timer.", 3, "Simulator");
			startLaunchPeersTimer();
		}

		/***** start the next phase of the simulation *****/
		this.scriptIndex++;
		// The next phase fires after the duration converted to ms: 300 s schedules it 300,000 ms
		// ahead.
		executeSimuScriptTimer(1000 * newDuration);
	}

	/**
	 * Replaces the queue with one holding the same peers but fresh leave times. Delays with a mean
	 * of newLeaveInterval ms are drawn per peer and summed, so leaves are spaced out one after
	 * another from now. Delays of 200 then 50 give leaves at now + 200 and now + 250. The loop
	 * ends when the groups run out, logging how many times were set.
	 */
	private void setLeaveTimes(final int newLeaveInterval, final int newDuration) {
		/***** generate new leave times *****/
		synchronized (this.sortedPeers) {
			int totalLeaveInterval = 0;

			final Iterator iterator = this.sortedPeers.getGroups().iterator();
			Vector peersInGroup;
			P2pNode thisPeer;
			long leaveTime;
			int newLeaveDelay;
			boolean remaining = true;
			int transferredPeers = 0;
			final PeerQueue sortedPeers2 = new PeerQueue();

			while (remaining) {
				if (iterator.hasNext()) {
					peersInGroup = (Vector) iterator.next();

					for (int i = 0; i < peersInGroup.size(); i++) {
						thisPeer = (P2pNode) peersInGroup.elementAt(i);
						newLeaveDelay = randomLeaveDelay(newLeaveInterval);
						totalLeaveInterval += newLeaveDelay;
						System.out.println("Leave delay: " + newLeaveDelay
								+ ". Cumulative leave delay: "
								+ totalLeaveInterval);
						leaveTime = Clock.now() + totalLeaveInterval;
						thisPeer.setLeaveTime(leaveTime);
						sortedPeers2.add(leaveTime, thisPeer);
						transferredPeers++;
					}
				} else {
					remaining = false;
					this.log.log(
							"Simulator.simuScriptTimerFired(): Cannot set leave "
									+ "times, no more peers left. "
									+ "Leave times generated: "
									+ transferredPeers, 2);
				}
			}
			this.sortedPeers.clear();
			this.sortedPeers = sortedPeers2;
		}
	}

	/**
	 * The cast truncates toward zero, so a draw of 149.8 becomes 149 ms.
	 */
	private int randomLeaveDelay(final int leaveInterval) {

		return (int) this.sessionRandom.nextExponential(leaveInterval);
	}

	/**
	 * Keeps the new ScriptTimerTask in simuScriptTimer and schedules it delay ms ahead on the
	 * simulated clock.
	 */
	public void executeSimuScriptTimer(final int delay) {
		this.simuScriptTimer = new ScriptTimerTask(this);
		this.log.log("Simulator.executeSimuScriptTimer( ): Starting the timer."
				+ " It will fire in " + delay + "ms.", 3);

		final Clock clock = new Clock();
		clock.schedule2(this.simuScriptTimer, delay);
	}

	/**
	 * Records a newly joined peer for completion tracking and queues it by leave time. When the
	 * earliest queued time matches the new peer's leave time, the pending leave task is cancelled
	 * and makePeersLeave runs at once. This reschedules leave handling for the new earliest leave.
	 */
	@SuppressWarnings("boxing")
	public void registerPeer(final P2pNode newPeer) {
		// Used when new peer joins
		final String hexString = newPeer.getPeerId().toHexString();
		synchronized (this.pendingJoins) {
			this.pendingJoins.put(hexString, newPeer.getPeerId());
		}
		Long firstExpiration = null;

		synchronized (this.sortedPeers) {
			this.sortedPeers.add(newPeer.getLeaveTime(), newPeer);
			firstExpiration = this.sortedPeers.nextTime();
			if (firstExpiration == newPeer.getLeaveTime()) {
				if (this.makeLeaveTimer != null) {
					this.makeLeaveTimer.cancel();
				}
				makePeersLeave();
			}
		}
	}

	/**
	 * Walks successor pointers from the root through peers found in sortedPeers, counting steps,
	 * and returns the count when a successor is the root again; a ring root → A → B → root returns
	 * 2. Each successor still in pendingJoins is removed on the way and counted as a completed
	 * join. It returns −1 on a null successor, on a successor missing from sortedPeers, or after 2
	 * × networkSize steps, which is 200 for networkSize 100.
	 */
	private int followSuccessorPointers() {
		P2pNode chordStartedPeer = this.rootPeer;
		boolean goneThrough = false;
		int pointers = 0;
		int maxPointers = 2 * this.rootPeer.getConfig().getIntProperty(
				"networkSize");
		Peer successor = null;
		PeerID successorID = null;

		do {
			if (goneThrough == true) {
				return -1;
			}

			successor = chordStartedPeer.getStatistics().getFingerTable()
					.getSuccessor();

			if (successor == null) {
				this.log.log(
						"Simulator.followSuccessorPointers( ): Found a "
								+ "null successor after " + pointers
								+ " pointers.", 3, "Simulator");
				return -1;
			}

			successorID = successor.getPeerID();

			synchronized (this.pendingJoins) {
				if (this.pendingJoins.remove(successorID.toHexString()) != null) {
					this.completedJoins++;
				}
			}

			if (successor.getPeerID().compareTo(this.rootPeer.getPeerId()) == 0) {
				this.log.log(
						"Simulator.followSuccessorPointers( ): Successfully "
								+ "went through the successor pointers. Network size: "
								+ pointers + ".", 3, "Simulator");
				return pointers;
			}

			// Move to the next successor
			chordStartedPeer = this.sortedPeers.findPeerById(successor
					.getPeerID());

			if (chordStartedPeer == null) {
				this.log.log(
						"Simulator.followSuccessorPointers( ): Could not "
								+ "find the peer from 'sortedPeers' after "
								+ pointers + " pointers.", 3, "Simulator");
				return -1;
			}

			pointers++;
		} while (pointers < maxPointers);
		this.log.log(
				"Simulator.followSuccessorPointers( ): There appears to "
						+ "be a loop. Went through " + pointers + " pointers.",
						3, "Simulator");
		return -1;
	}

	final void cleanup() {
	}

	/**
	 * With a negative baseline, it uses the walked ring size, falling back to the sent count minus
	 * the received count when the walk fails. Otherwise it pairs the baseline with completedJoins.
	 * The chosen size is passed to getSizeEstimates and kept in lastSize.
	 */
	private void recordSize() {
		final int size = getBaseline();
		int actual, sent;

		if (size < 0) {
			actual = followSuccessorPointers();
			if (actual < 0) {
				actual = P2pNode.getSentCount() - P2pNode.getReceivedCount();
			}
			sent = P2pNode.getSentCount();
			getSizeEstimates(actual, sent);
		} else {
			sent = this.completedJoins;
			actual = size;
			getSizeEstimates(actual, sent);
		}

		lastSize = actual;
	}

	public static int getLastSize() {
		return lastSize;
	}

	/**
	 * Makes the same size choice as recordSize but only logs it; the join and leave counters are
	 * logged on every call.
	 */
	private void checkSize() {
		final int size = getBaseline();
		int actual;

		if (size < 0) {
			actual = followSuccessorPointers();
			if (actual < 0) {
				actual = P2pNode.getSentCount() - P2pNode.getReceivedCount();
			}
			this.log.log(
					"Simulator.checkSize( ): Successful joins - leave count = "
							+ actual, 3, "Simulator");
		}

		this.log.log(
				"Simulator.checkSize( ): successfully completed joins: "
						+ this.completedJoins + ", pending joins: "
						+ this.pendingJoins.size() + ", failed joins: "
						+ P2pNode.getNodeCount() + ", leaves: "
						+ P2pNode.getReceivedCount() + ", of which crashes: "
						+ P2pNode.getRetryCount(), 3);
	}

	private int getBaseline() {
		return 0;
	}

	/**
	 * Matches the root first, then scans every queued group linearly; returns null when no peer
	 * has that ID.
	 */
	public P2pNode findPeer(final PeerID targetPeerID) {
		P2pNode currentPeer;
		if (this.rootPeer.getPeerId().compareTo(targetPeerID) == 0) {
			return this.rootPeer;
		}
		final Iterator iterator = this.sortedPeers.getGroups().iterator();
		while (iterator.hasNext()) {
			final Vector peersInSameGroup = (Vector) iterator.next();
			for (int i = 0; i < peersInSameGroup.size(); i++) {
				currentPeer = (P2pNode) peersInSameGroup.elementAt(i);
				if (currentPeer.getPeerId().compareTo(targetPeerID) == 0) {
					return currentPeer;
				}
			}
		}
		return null;
	}

	/**
	 * Under the queue lock, gathers per-peer load, tree-node and pointer figures and writes
	 * derived values back into each peer's StatCounter. The figures are appended to the results
	 * file when statsRounds is a multiple of 4; this method does not change statsRounds itself.
	 */
	private void getRedirStats(final int size, final int sent) {
		int peerCount = 0;
		// Get figures for clients
		final Vector clients = new Vector();
		final Vector treeNodes = new Vector();
		final Vector serviceEntries = new Vector();
		final Vector providers = new Vector();
		final Vector turnInfo = new Vector();
		int totalTreeNodes = 0;
		int pointers = 0;
		final MySet uniqueProviders = new MySet();
		int highestLevel = 0;
		int entrySizes = 0;
		int lengthEstimate = 0;
		int levels = 0;
		P2pNode thisPeer = null;
		synchronized (this.sortedPeers) {
			final Iterator iterator = this.sortedPeers.getGroups().iterator();
			while (iterator.hasNext()) {
				final Vector peersInSameGroup = (Vector) iterator.next();
				for (int i = 0; i < peersInSameGroup.size(); i++) {
					thisPeer = (P2pNode) peersInSameGroup.elementAt(i);
					final int thisLevel = thisPeer.getState();

					// Peers whose state exceeds 30 are printed together with their local peer.
					if (thisLevel > 30) {
						System.out
						.println("Simulator.getRedirStats( ): A TURN server has "
								+ thisLevel
								+ " clients: "
								+ thisPeer.getStatistics().getLocalPeer()
								.toString(2));
					}
					// Only peers with a join timeout set count toward the client loads and the
					// highest load.
					if (thisPeer.getStatistics().isJoinTimeoutSet()) {
						clients.addElement(new Integer(thisLevel));
						if (thisLevel > highestLevel) {
							highestLevel = thisLevel;
						}
					}

					final StatCounter sentMessages = thisPeer.getStatistics()
							.getMessageSender().getCounter();
					sentMessages.set(9, thisLevel);

					// Computes how much memory is used by registrations.
					final ResourceRecordTable table = thisPeer.getStatistics()
							.getResourceRecordTable();
					final Vector currentRecords = table.getAllObjects();
					int numberOfRecords = 0;

					// lengthEstimate sums over all records of all peers, while numberOfRecords
					// counts only this peer's ContactRecord entries.
					for (int j = 0; j < currentRecords.size(); j++) {
						final ResourceRecord rr = (ResourceRecord) currentRecords
								.elementAt(j);
						lengthEstimate = lengthEstimate + rr.getLengthEstimate();
						if (rr instanceof ContactRecord) {
							numberOfRecords++;
						}
					}

					// Store number of contact records
					sentMessages.set(11, numberOfRecords);

					final Vector levelVect = table
							.getRecordsOfKind(4);

					int currentEntries = 0;
					final int thisLevelMessages = sentMessages
							.get(6);
					// A peer adds to levels and turnInfo only when it holds records of this kind.
					if (!levelVect.isEmpty()) {
						turnInfo.addElement(new Integer(thisLevelMessages));
						levels++;
					}

					for (int j = 0; j < levelVect.size(); j++) {
						final DictionaryRecord dr = (DictionaryRecord) levelVect
								.elementAt(j);
						currentEntries = currentEntries + dr.getEntries().size();

						// Save info of the number of records
						serviceEntries.addElement(new Integer(dr.getEntries()
								.size()));

						// Save the unique service providers
						for (int k = 0; k < dr.getEntries().size(); k++) {
							final DictionaryEntry newEntry = (DictionaryEntry) dr
									.getEntries().elementAt(k);
							final ByteArray providerID = new ByteArray(newEntry
									.getData());
							// Providers are keyed by the hex form of their data, so a provider
							// seen in several entries counts once.
							uniqueProviders.put(providerID.toHexString(),
									providerID);
							entrySizes += newEntry.getSize();
						}
					}
					final int nodes = levelVect.size();
					treeNodes.addElement(new Integer(nodes));
					peerCount++;
					totalTreeNodes = totalTreeNodes + nodes;

					pointers = pointers + currentEntries;

					// Store number of pointers and service entries
					sentMessages.set(7, currentEntries);
					// The order matters here: slot 6 was read into thisLevelMessages before its
					// reset, and slot 10 copies slot 7 before slot 7 is reset, so slot 10 keeps
					// this round's entry count.
					sentMessages.set(8, thisLevelMessages);
					// Clean up for the next round
					sentMessages.reset(6);

					sentMessages.set(10, sentMessages
							.get(7));
					sentMessages.reset(7);

					// Do not record values for service providers
					if (!thisPeer.getConfig().getBooleanProperty(
							"bootstrapMode")) {
						providers.addElement(new Integer(thisLevelMessages));
					}
				}
			}
		}

		System.out
		.println("Simulator.getRedirStats( ): ReDiR tree nodes: "
				+ totalTreeNodes + ", pointers: " + pointers
				+ ", unique service providers: " + uniqueProviders.size()
				+ ", highest load: " + highestLevel);

		String clientStr = "";
		String levelStr = "";
		String levelStr2 = "";
		int i;
		String lastLine, lastLine2, lastLine3, lastLine4, lastLine5;

		// Each list is joined with ';' and its last element is appended without a trailing
		// delimiter, so counts 2, 0, 5 give 2;0;5, while an empty list writes 0.
		for (i = 0; i < peerCount - 1; i++) {
			levelStr = levelStr + treeNodes.elementAt(i) + ";";
			levelStr2 = levelStr2 + providers.elementAt(i) + ";";
		}

		// Last entry
		if (peerCount == 0) {
			lastLine = "0";
			lastLine2 = "0";
		} else {
			lastLine = levelStr + treeNodes.elementAt(i);
			lastLine2 = levelStr2 + providers.elementAt(i);
		}

		clientStr = "";
		levelStr = "";

		// Repeat for registrations
		for (i = 0; i < serviceEntries.size() - 1; i++) {
			levelStr = levelStr + serviceEntries.elementAt(i) + ";";
		}
		if (serviceEntries.size() == 0) {
			lastLine3 = "0";
		} else {
			lastLine3 = levelStr + serviceEntries.elementAt(i);
		}

		// Repeat for clients
		for (i = 0; i < clients.size() - 1; i++) {
			clientStr = clientStr + clients.elementAt(i) + ";";
		}
		if (clients.size() == 0) {
			lastLine4 = "0";
		} else {
			lastLine4 = clientStr + clients.elementAt(i);
		}

		String rnumStr = "";
		for (i = 0; i < turnInfo.size() - 1; i++) {
			rnumStr = rnumStr + turnInfo.elementAt(i) + ";";
		}
		if (turnInfo.isEmpty()) {
			lastLine5 = "0";
		} else {
			lastLine5 = rnumStr + turnInfo.elementAt(turnInfo.size() - 1);
		}

		// The rest of the statistics

		final int numberOfSends = P2pNode.getSentCount();
		final int numberOfLeaves = P2pNode.getReceivedCount();

		// Writes one summary line and then five ';'-joined lines in this order: clients, tree
		// nodes, provider messages, service entries, turnInfo.
		if ((this.statsRounds % 4) == 0) {
			try {
				this.resultsWriter.write(size + ";"
						+ TimerService.getInstance().now() + ";"
						+ numberOfSends + ";" + numberOfLeaves + ";" + sent
						+ ";" + uniqueProviders.size() + ";"
						+ entrySizes + ";" + lengthEstimate + ";"
						+ pointers + ";" + totalTreeNodes + ";" + levels);
				this.resultsWriter.newLine();
				this.resultsWriter.write(lastLine4);
				this.resultsWriter.newLine();
				this.resultsWriter.write(lastLine);
				this.resultsWriter.newLine();
				this.resultsWriter.write(lastLine2);
				this.resultsWriter.newLine();

				this.resultsWriter.write(lastLine3);
				this.resultsWriter.newLine();
				this.resultsWriter.write(lastLine5);
				this.resultsWriter.newLine();
			} catch (final IOException e) {
				System.err.println("Simulator.getRedirStats( ): An exception "
						+ "was caught: " + e.toString());
			}
		}
		System.out.println("Simulator.getRedirStats( ): All: " + peerCount);

		this.log.log("Simulator.getRedirStats( ): successfully completed "
				+ "joins: " + this.completedJoins + ", pending joins: "
				+ this.pendingJoins.size() + ", failed joins: "
				+ P2pNode.getNodeCount() + ", leaves: "
				+ P2pNode.getReceivedCount() + ", of which crashes: "
				+ P2pNode.getRetryCount(), 3);
	}

	/**
	 * Looks up each queued peer's route cache estimate and collects hop count, elapsed time and
	 * bytes from each non-null result. statsRounds is incremented on every call, and results are
	 * written only on every fourth call (rounds 4, 8, 12 and so on). Each write is a summary line
	 * followed by the three ';'-joined lists, or 0 for each list when no peer had an estimate.
	 */
	private void getSizeEstimates(final int size, final int sent) {
		final Vector cacheEntries = new Vector();
		final Vector bytesSent = new Vector();
		final Vector bytesSpread = new Vector();

		int nonNullCache = 0;
		int allCache = 0;

		synchronized (this.sortedPeers) {
			final Iterator iterator = this.sortedPeers.getGroups().iterator();
			while (iterator.hasNext()) {
				final Vector peersInSameGroup = (Vector) iterator.next();
				for (int i = 0; i < peersInSameGroup.size(); i++) {
					// Move to next peer to examine
					final P2pNode thisPeer = (P2pNode) peersInSameGroup
							.elementAt(i);
					final StateContext context = new StateContext(thisPeer
							.getStatistics(), this.log);

					final CrawlerEventSink sink = thisPeer.getStatistics()
							.getRouteCache().lookup(context);

					if (sink != null) {
						nonNullCache++;
						cacheEntries.addElement(new Integer(sink.getHopCount()));
						bytesSent.addElement(new Double(sink.getElapsedTime()));
						bytesSpread.addElement(new Double(sink.getBytes()));
					}
					allCache++;
				}
			}
		}

		String cacheStr = "";
		String sendStr = "";
		String spreadStr = "";
		int i;
		String lastLine, lastLine2, lastLine3;

		for (i = 0; i < nonNullCache - 1; i++) {
			cacheStr = cacheStr + cacheEntries.elementAt(i) + ";";
			sendStr = sendStr + bytesSent.elementAt(i) + ";";
			spreadStr = spreadStr + bytesSpread.elementAt(i) + ";";
		}

		// Last entry
		if (nonNullCache == 0) {
			lastLine = "0";
			lastLine2 = "0";
			lastLine3 = "0";

		} else {
			lastLine = cacheStr + cacheEntries.elementAt(i);
			lastLine2 = sendStr + bytesSent.elementAt(i);
			lastLine3 = spreadStr + bytesSpread.elementAt(i);

		}

		// The rest of the statistics
		final int numberOfSends = P2pNode.getSentCount();
		final int numberOfLeaves = P2pNode.getReceivedCount();
		this.statsRounds++;
		if ((this.statsRounds % 4) == 0) {
			try {
				this.resultsWriter.write(size + ";"
						+ TimerService.getInstance().now() + ";"
						+ numberOfSends + ";" + numberOfLeaves + ";" + sent);
				this.resultsWriter.newLine();
				this.resultsWriter.write(lastLine);
				this.resultsWriter.newLine();
				this.resultsWriter.write(lastLine2);
				this.resultsWriter.newLine();
				this.resultsWriter.write(lastLine3);
				this.resultsWriter.newLine();
			} catch (final IOException e) {
				System.err.println("Simulator.getSizeEstimates( ): An "
						+ "exception was caught: " + e.toString());
			}
		}
		System.out.println("Simulator.getSizeEstimates( ): Non-null: "
				+ nonNullCache + ", all: " + allCache);

		this.log.log("Simulator.getSizeEstimates( ): successfully "
				+ "completed joins: " + this.completedJoins
				+ ", pending joins: " + this.pendingJoins.size()
				+ ", failed joins: " + P2pNode.getNodeCount()
				+ ", leaves: " + P2pNode.getReceivedCount()
				+ ", of which crashes: " + P2pNode.getRetryCount(),
				3);
	}

	/**
	 * For each queued peer, counts how many finger entries across all queued peers point to it by
	 * comparing every finger of every peer, so n peers with f fingers take n × n × f comparisons.
	 * Empty entries and entries without a peer are skipped.
	 */
	final void checkFingers() {
		this.log.enter("Simulator.checkFingers()");
		// See how many occurences we have on the ring
		final Iterator iterator = this.sortedPeers.getGroups().iterator();
		Vector peersInSameGroup;
		int i;
		final Vector allPeers = new Vector();

		while (iterator.hasNext()) {
			peersInSameGroup = (Vector) iterator.next();

			for (i = 0; i < peersInSameGroup.size(); i++) {
				// Collect temporarily all the peers
				allPeers.addElement((P2pNode) peersInSameGroup.elementAt(i));
			}
		}

		this.log.log("Simulator.checkFingers( ): Number of all peers: "
				+ allPeers.size(), 3);

		P2pNode masterPeer, slavePeer;
		PeerID masterPeerID;
		FingerTable finger;
		Finger fingerEntry;
		final int[] fingerOccurrence = new int[allPeers.size()];

		for (i = 0; i < allPeers.size(); i++) {
			masterPeer = (P2pNode) allPeers.elementAt(i);
			masterPeerID = masterPeer.getPeerId();

			// Go through finger tables of all peers
			for (int j = 0; j < allPeers.size(); j++) {
				slavePeer = (P2pNode) allPeers.elementAt(j);
				final ChordData slaveStats = slavePeer.getStatistics();

				final ChordRoutingTable cache = slaveStats.getFingerTable();
				finger = cache.getFingerTable();

				for (int k = 0; k < finger.getSize(); k++) {
					fingerEntry = finger.getFinger(k);
					if (fingerEntry != null) {
						if (fingerEntry.getPeer() == null) {
							continue;
						}
						if (fingerEntry.getPeer().getPeerID()
								.compareTo(masterPeerID) == 0) {
							fingerOccurrence[i] = fingerOccurrence[i] + 1;
						}
					}
				}
			}
		}

		String toOutput = "";
		for (i = 0; i < fingerOccurrence.length; i++) {
			final P2pNode thisPeer = (P2pNode) allPeers.elementAt(i);
			final PeerID id = thisPeer.getPeerId();

			// Each output line holds a number derived from the first four ID bytes through
			// BitOperations, then ';' and the count.
			final byte[] idData = id.getId().getBytes();
			final int thisData = BitOperations.mergeBytesToInt(idData[0],
					idData[1], idData[2], idData[3]);
			final int largestValue = BitOperations.getBitsInIntAsInt(thisData,
					1, 31);
			final int transformedValue = BitOperations.setBitInInt(
					largestValue, 31, 0);
			toOutput = toOutput + transformedValue + ";"
			+ fingerOccurrence[i] + "\n";
		}

		final long now = Clock.now();
		// The file name carries the simulated time in ms, so checks made at different simulated
		// times write separate files.
		writeFile(toOutput, "fingerCounts_" + now + ".txt");
		this.log.exit("Simulator.checkFingers()");
	}

	/**
	 * Writes data to a new file, replacing any existing one. When opening or writing fails, the
	 * data is printed to standard output instead, so it is not lost.
	 */
	public void writeFile(final String data, final String fileName) {
		// Open the file
		BufferedWriter bwl = null;
		try {
			bwl = new BufferedWriter(new FileWriter(fileName));
		} catch (final Exception e) {
			System.err.println("Simulator.createFileWriteAndClose( ): An "
					+ "Exception was caught: " + e.toString());
			e.printStackTrace();
			System.out.println(data);
			return;
		}

		// Write the file
		try {
			bwl.write(data);
		} catch (final IOException e) {
			System.err.println("Simulator.createFileWriteAndClose( ): An "
					+ "IOException "
					+ "was caught: " + e.toString());
			e.printStackTrace();
			System.out.println(data);
			return;
		}

		// Close the file
		try {
			bwl.flush();
			bwl.close();
		} catch (final Exception e) {
			System.err.println("Simulator.createFileWriteAndClose( ): An "
					+ "Exception was "
					+ "caught: " + e.toString());
			e.printStackTrace();
		}
	}

	public int getStartedCount() {
		return this.peersStarted;
	}

	/**
	 * Expected total computed by readScript from the script's phases.
	 */
	public int getJoinTotal() {
		return this.expectedJoinTotal;
	}

	public P2pNode getRandomPeer() {
		synchronized (this.sortedPeers) {
			return this.sortedPeers.pollPeer();
		}
	}
	
}
