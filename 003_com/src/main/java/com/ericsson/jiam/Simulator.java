/*
 * Runs a discrete-event simulation of a Chord-style peer-to-peer overlay. A bootstrap peer is
 * started first. A script of phases, read from a text file, then sets how often new peers join,
 * how fast existing peers leave or crash, and how long each phase lasts. The work is done by
 * self-rescheduling timer tasks that launch peers at exponentially distributed intervals, make the
 * peers with the earliest leave time depart, advance the script and collect statistics. The shared
 * state is peersSorted, which groups peers by leave time and is locked by the leave timer, join
 * notifications and statistics code; createInstance must run before getInstance. Typing q on the
 * console, running out of script rows or reaching the end of the measurement period calls
 * terminate, which prints and writes summary statistics before the process exits.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.Finger;
import com.ericsson.p2psip.chord.FingerTable;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.math.ByteArray;
import com.ericsson.p2psip.measurement.SimuMeasurementData;
import com.ericsson.p2psip.redir.DictionaryEntry;
import com.ericsson.p2psip.redir.RedirStats;
import com.ericsson.p2psip.selftuning.SelfTuningRecord;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.timer.SimuTimerService;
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
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Only one instance exists per process: createInstance builds it and getInstance hands it out, so
 * timer tasks and other callers share the same peer map, counters and random generators.
 */
public class Simulator {
	
	// Variables affecting the whole simulation
	public static final boolean USE_UNIFORM_PEER_IDS = false;
	
	public static final boolean DO_REDIR_MEASUREMENTS_WITH_STABLE_PERIOD = false;
	
	public static final boolean TURN_SERVERS_JOIN_FIRST = true;
	public static final int TURN_SERVERS_TO_START = 1000;
	
	public static final boolean USE_SAME_SEED = true;
	/**
	 * Both follow USE_SAME_SEED, so flipping that one flag flips both of these together.
	 */
	public static final boolean USE_SAME_SEED_FOR_IPS = USE_SAME_SEED;
	public static final boolean USE_SAME_SEED_FOR_HOSTS = USE_SAME_SEED;

	public static final boolean COLLECT_MEASUREMENT_DATA = true;
	
	private static final boolean CREATE_FULL_SIZE_RING_WITHOUT_JOINS = false;
	
	private static final boolean USE_SIMU_SCRIPT = true;
	
	public static final boolean USE_DIFFERENT_MAINTENANCE_TIMERS_FOR_RING_CREATION = true;
	
	public static final boolean USE_PLANETLAB_DELAYS = false;
	
	public static final boolean USE_SENSOR_DELAYS = true;
	
	public static final boolean ALL_SIMU_PEERS_ARE_CLIENTS = true;
	
	/**
	 * Used by doLeaveOrCrash: a draw from 0 to 99 that is below this value crashes the peer, so
	 * with 10 about one departure in ten is a crash and the rest are normal leaves.
	 */
	public static final int CRASH_PROBABILITY_PERCENT = 10;
	
	public static final int PERCENTAGE_OF_PUBLIC_IPS = 11;
		
	// Constants
	private static final long SEED				= 3456789L;
	
	
	/**
	 * Seeds the join inter-arrival generator apart from the leave-time seed, so changing leave
	 * behaviour does not shift the sequence of join delays.
	 */
	private static final long SEED2				= 9876543L;
	
	/**
	 * The bootstrap peer takes this port. Every later peer takes the next number, because simulate
	 * and the launch timer increment currentP2PPortNumber after each start.
	 */
	public static final int FIRST_P2P_PORT		= 7080;
	
	private static final int FIRST_SIP_PORT		= 5060;
	
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, the period of the finger-count timer.
	 */
	private static final int PRINT_IN_FINGER_COUNTS_INTERVAL = 1000 * 60 * 60;	// hourly
		
	/**
	 * 10,000 + 5,000 = 15,000 ms between runs of the data-collection timer.
	 */
	private static final int COLLECT_DATA_INTERVAL =1000 * 10 + 5000;  // 15 seconds
	
	/**
	 * getSizeEstimates increments this before testing it against WRITE_EVERY_NTH_ESTIMATE_TO_FILE,
	 * so with 4 the 4th, 8th, 12th and later rounds are written to the results file.
	 */
	private int estimationRoundCount = 0;
	
	private static final int WRITE_EVERY_NTH_ESTIMATE_TO_FILE = 4;
	
	/**
	 * A relative path, resolved against the working directory; readSimuScriptFile exits the
	 * process if the file cannot be opened.
	 */
	private static final String SCRIPT_FILE = "script.txt";
	
	/**
	 * Separates the three fields of a script line, and the values written to the result files.
	 */
	public static final String DELIM = ";";
	
	private static final String SELF_TUNING_RESULTS_FILENAME = "selfTuningResults.txt";
	
	/**
	 * Mean delay in ms between peer launches. simulate overwrites it from the joinDelayInterval
	 * setting, and each script phase overwrites it again; a value of 0 stops the launch timer from
	 * rescheduling.
	 */
	int sleepTimeBetweenStartingPeers = 1000;
	
	/**
	 * Starts as the minUptime setting. startPeer turns it into each new peer's session length, and
	 * a phase with leave interval 0 sets it to Integer.MAX_VALUE.
	 */
	private int avgSessionTime;	// in seconds
	
	// Instance variables	
	private static BufferedReader stdin;			
	private SimuPeer bootstrapPeer;
	private String cfgFile;
	/**
	 * Wall-clock start in ms, used by getUptime to report real elapsed seconds next to simulated
	 * time.
	 */
	private long startTime;
	
	/**
	 * Each timer field keeps the most recently scheduled task. A new phase, or a new earliest
	 * leave time, can then cancel that task before scheduling a replacement.
	 */
	private MyTimerTask peerLaunchTimer;
	
	private MyTimerTask makePeersLeaveTimer;
	
	private MyTimerTask printInFingerCountsTimer;
	
	private MyTimerTask collectDataTimer;
	
	private MyTimerTask executeSimuScriptTimer;
	
	/**
	 * Next free ports for a launched peer. They are advanced together after every startPeer call,
	 * so one peer's P2P and SIP ports stay paired (7081 with 5061, 7082 with 5062, and so on).
	 */
	int currentP2PPortNumber;
	int currentSIPPortNumber;
		
	/**
	 * peersToStart comes from the second command-line argument. peersStarted counts the bootstrap
	 * peer and each peer whose start did not throw; the launch timer stops once peersStarted
	 * exceeds peersToStart.
	 */
	int peersToStart;
	int peersStarted;
	
	// The most essential data structure of the Simulator class: maps leave times to peers
	PeerTreeMap peersSorted;
	
	// Stores the cumulative join delay of the whole simulation
	private double cumulJoinDelay;
	
	/**
	 * Filled by createInstance; getInstance throws while it is still null.
	 */
	private static Simulator instance = null;
	
	// The file logger object
	P2pSipLogger logger = P2pSipLogger.getInstance("Simulator");
	
	// A vector containing all the simulation scripts. Each scenario is stored in a row in the text 
	// file.	
	private Vector<int[]> simuScriptVector;
	
	/**
	 * Position of the next row to run in simuScriptVector. simuScriptTimerFired advances it, twice
	 * when a marker row is consumed.
	 */
	private int simuScriptVectorIndex;
	
	/**
	 * Created in readSimuScriptFile, so it is null until the script has been read;
	 * startLaunchPeersTimer checks for that before updating it.
	 */
	private SimuStatistics stats;
	
	/**
	 * Peers that reported a join but have not yet been passed by the successor walk, keyed by the
	 * hex string of their ID. followSuccessorPointers removes them and counts each removal in
	 * successfullyCompletedJoins.
	 */
	private Hashtable<String, PeerID> recentlyJoinedPeers;
	
	private int successfullyCompletedJoins;
	
	/**
	 * An estimate taken from the script: the sum over all phases of duration divided by join
	 * interval (see readSimuScriptFile).
	 */
	private int totalNumberOfPeersDuringSimulation;
	
	/**
	 * Opened and truncated in the constructor; flushed and closed in terminate.
	 */
	private BufferedWriter selfTuningResultsFile;
	
	private ExpRand expRandomLeave;
	
	private ExpRand expRandJoin = new ExpRand(SEED2);
	
	private Random crashOrLeaveRand;
	
	// Updated by collectDataSelfTuning()
	private static int latestRealNetworkSize = 0;
	
	/**
	 * The first call's arguments decide the config file. Later calls return the existing instance
	 * and ignore their arguments.
	 */
	public static Simulator createInstance(String[] args)
	{
		if (instance == null)
		{
			instance = new Simulator(args);
		}
		return instance;
	}
	
	/**
	 * Fails fast with a NullPointerException when called before createInstance.
	 */
	public static Simulator getInstance()
	{
		if (instance == null)
		{
			throw new NullPointerException("Simulator.getInstance( ): Simulator is still NULL!");
		}
		return instance;
	}
	
	/**
	 * Each accepted row becomes int[3] = {join interval ms, leave interval ms, duration s}.
	 * Reading stops at end of file or at the first empty line, so rows after a blank line are
	 * ignored, and a line starting with # after trimming is skipped. A row with fewer than three
	 * fields throws from StringTokenizer outside the inner try; that exception reaches simulate's
	 * handler, which exits. A non-numeric field exits here with status 0.
	 */
	private void readSimuScriptFile() throws IOException
	{
		// The statistics object and the script position are reset here, so the script must be read
		// before the first phase runs.
		stats = new SimuStatistics();
		simuScriptVectorIndex = 0;
		
		// Format of the script file:
		// joinInterval(ms);leaveInterval(ms);duration(s)
		simuScriptVector = new Vector<int[]>();
		
		BufferedReader input = null;
		try
		{
			input = new BufferedReader(new FileReader(SCRIPT_FILE));
		}
		catch (Exception e)
		{
			System.err.println("Simulator.readSimuScriptFile( ): ERROR: Could not open input file '"
				 + SCRIPT_FILE + "': " + e.toString());
			e.printStackTrace();
			System.exit(0);
		}
		// A non-null start value, so the loop body runs at least once.
		String line = "";
		
		while (line != null)
		{
			line = input.readLine();
			
			// The emptiness test comes before trim, so only a truly empty line ends the script.
			if (line == null || line.length() == 0)
				break;
			
			line = line.trim();
			// comment
			if (line.charAt(0) == '#')
				continue;
			
			StringTokenizer st = new StringTokenizer(line, DELIM);
			
			String joinIntervalStr = st.nextToken();
			String leaveIntervalStr = st.nextToken(); 
			String durationStr = st.nextToken();
			
			try
			{
				int[] values = new int[3];
				values[0] = Integer.parseInt(joinIntervalStr);
				values[1] = Integer.parseInt(leaveIntervalStr);
				values[2] = Integer.parseInt(durationStr);
				
				simuScriptVector.addElement(values);
				
				// A join interval of 0 means no launches, so such a phase adds no peers and the
				// division is skipped.
				if (values[0] > 0)
				{
					// Integer arithmetic on ms: duration 600 s with join interval 2000 ms gives
					// 1000 * 600 / 2000 = 300 expected peers.
					int temp = 1000 * values[2] / values[0];
					totalNumberOfPeersDuringSimulation += temp;
				}
			}
			catch (Exception e)
			{
				System.err.println("Simulator.readSimuScriptFile: ERROR while "
					+ "setting variables based on config file!");
				e.printStackTrace();
				System.exit(0);
			}
		}
		
		input.close();
	}
	
	/**
	 * Note: the variable peersToStart is changed only in method simulate( ).
	 */
	private void checkConfig(ConfigData cfgData, int peersToStart)
	{
		// Two rules are checked against the requested peer count: minUptime must be at least
		// peersToStart, and networkSize must equal it. For example, 200 peers need networkSize 200
		// and minUptime of at least 200; otherwise invalidConfig ends the process.
		int uptime = cfgData.getIntProperty("minUptime");
		if (uptime < peersToStart)
			invalidConfig("uptime < peers to start");
		
		int nwSize = cfgData.getIntProperty("networkSize");
		if (nwSize != peersToStart)
			invalidConfig("Network size != peersToStart");
	}
	
	/**
	 * Prints the reason and exits with status 1. checkConfig runs before the script is read, so no
	 * timer has been scheduled yet.
	 */
	private void invalidConfig(String message)
	{
		System.err.println("Invalid config settings: " + message);
		System.exit(1);
	}
	
	/**
	 * args[0] is the config file path; main has already checked that two arguments are present.
	 * The simulation switches on MyTimer, TimerService and LogWriter are set here, so they are in
	 * place before simulate creates the first peer.
	 */
	private Simulator(String[] args)
	{
		// Initialize exponential distributions / random number generators
		expRandomLeave = new ExpRand(SEED);
		// This generator and expRandomLeave are both seeded with SEED, so repeated runs repeat
		// session lengths and crash decisions. They are separate generators, so crash draws do not
		// consume values from the leave-time sequence.
		crashOrLeaveRand = new Random(SEED);
		
		// Initialize some variables
		totalNumberOfPeersDuringSimulation = 0;
		recentlyJoinedPeers = new Hashtable<String, PeerID>();
		successfullyCompletedJoins = 0;
		cumulJoinDelay = 0.0;
		currentP2PPortNumber = FIRST_P2P_PORT;
		currentSIPPortNumber = FIRST_SIP_PORT;
		peersStarted = 0;
		startTime = new Date().getTime();
		
		cfgFile = args[0];
		
		// Sorts all peers by leave time
		peersSorted = new PeerTreeMap();
		
		try
		{
			// Opened here so results can be appended during the whole run; if the file cannot be
			// created, the process ends with status 1.
			selfTuningResultsFile = new BufferedWriter(new FileWriter(SELF_TUNING_RESULTS_FILENAME));
		}
		catch (Exception e)
		{
			System.err.println("Simulator.<init>( ): An exception was caught: " + e.toString());
			e.printStackTrace();
			System.exit(1);
		}
		
		MyTimer.setUseTimerService(true);
		TimerService.setSimulation(true);
		LogWriter.getInstance().setIsSimulation(true);
	}
	
	/**
	 * Call order matters. The bootstrap peer is initialised first because the peer-count check,
	 * join delay and session time are read through its config. The script's first phase then runs
	 * synchronously and schedules the launch, leave and next-phase timers. Only after that is the
	 * bootstrap peer started and the event-driven timer service begun. The method then blocks in a
	 * console loop: q ends the run and p prints the counters.
	 */
	public void simulate(String[] args)
	{
		// Boostrap peer will create the ring itself
		bootstrapPeer = new SimuPeer(true, currentP2PPortNumber, currentSIPPortNumber);
		bootstrapPeer.init(cfgFile, null);
		// The bootstrap peer took the first ports, so the first launched peer gets FIRST_P2P_PORT
		// + 1 and FIRST_SIP_PORT + 1.
		currentP2PPortNumber++;
		currentSIPPortNumber++;
		
		LogWriter.getInstance().changeId("n/a");
		
		// A non-numeric second argument throws NumberFormatException here, before any timer
		// exists.
		peersToStart = Integer.parseInt(args[1]);
		checkConfig(bootstrapPeer.getConfigData(), peersToStart);
		
		sleepTimeBetweenStartingPeers = bootstrapPeer.getConfigData().getIntProperty(
			"joinDelayInterval");
		
		avgSessionTime = bootstrapPeer.getConfigData().getIntProperty("minUptime");
		
		logger.logToConsole("Simulator.simulate( ): Using the simulation script mode.", 3, "Simulator");
		try
		{
			readSimuScriptFile();
		}
		catch (Exception e)
		{
			System.err.println("Simulator.simulate( ): An exception was caught: "
				+ e.toString());
			e.printStackTrace();
			System.exit(0);
		}
		// With an empty script, this call already terminates and exits, because the index is past
		// the end.
		simuScriptTimerFired();
		
		bootstrapPeer.start();
		// The bootstrap peer counts toward peersStarted, which the launch timer compares with
		// peersToStart.
		peersStarted++;
		
		// The cast relies on TimerService handing out its simulated implementation once
		// setSimulation(true) was called in the constructor.
		SimuTimerService sts = (SimuTimerService) TimerService.getInstance();
		sts.startEventDrivenSimulation();
		
		// COLLECT_MEASUREMENT_DATA is true, so the 15-second collection timer starts together with
		// the simulation.
		if (COLLECT_MEASUREMENT_DATA)
		{
			startCollectDataTimer();
		}
		
		String command;
		while (true)
		{
			System.out.println("Press 'q' to quit.");
			command = AppUtils.readLine(stdin);
			if (command.equalsIgnoreCase("q"))
			{
				// A negative uptime is treated as not yet computed, so it is calculated from the
				// bootstrap peer's chord data before the measurement data are printed.
				if (bootstrapPeer.getMeasurementData().getUptime() < 0)
				{
					ChordUtils.calculateUptime(bootstrapPeer.getP2PEngine().getDht().getData());
				}
				bootstrapPeer.getP2PEngine().getDht().printMeasurementData();
				
				LogWriter.getInstance().close();
				
				terminate();
				
				System.exit(0);
			}
			else if (command.equalsIgnoreCase("p"))
			{
				checkSize();
			}
			else
				System.out.println("Unknown command: '" + command + "'");
		}		
	}
	
	/**
	 * Reached from the q command, from the end-of-measurement timer and when the script runs out.
	 * It closes the self-tuning results file and prints timing statistics. It then updates and
	 * prints the service discovery statistics plus the bootstrap peer's byte counters, and writes
	 * all of them to simuStats.txt. It does not exit itself; every caller exits right after it.
	 */
	void terminate()
	{
		try
		{
			selfTuningResultsFile.flush();
			selfTuningResultsFile.close();
		}
		catch (Exception e)
		{
			System.err.println("Simulator.terminate( ): An exception was caught: " + e.toString());
			e.printStackTrace();
		}
		long simuTime = MyTimer.getTime() / 1000L;
		long duration = getUptime();
		// Real seconds per simulated second: 120 s of wall time over 3,600 simulated seconds gives
		// 0.0333. Both operands are doubles, so a simulated time of 0 yields Infinity or NaN
		// instead of an exception.
		double ratio = (double) duration / (double) simuTime;
		String result =
			"Statistics:\n------------8<------------\n" + stats.toString() + "\n" +
			"Duration:\t" + duration + "s\n" +
			"Simulated time:\t" + simuTime + "s\n" +
			"Ratio:\t\t" + ratio + "\n" +
			"------------>8------------\n";
		
		System.out.println(result);
		
		System.out.println("\nCollecting the rest of the results.");
		
		// Collect service discovery statistics
		Collection<Vector<SimuPeer>> values = peersSorted.values();
		// Each peer still in peersSorted pushes its figures into the SrvDscStats singleton before
		// that singleton is turned into text.
		Iterator<Vector<SimuPeer>> iter = values.iterator();
		while (iter.hasNext())
		{
			Vector<SimuPeer> v = iter.next();
			for (int i = 0; i < v.size(); i++)
			{
				SimuPeer sp = v.elementAt(i);
				sp.updateSrvDscStats();
			}
		}
		String srvDscStats = SrvDscStats.getInstance().toString();
		
		// Byte counters come from the bootstrap peer only. The All lines add the five categories,
		// for example 100 + 20 + 5 + 3 + 2 = 130 bytes.
		SimuMeasurementData bpData = bootstrapPeer.getSimuMeasurementData();
		long maintRecv = bpData.getMaintenanceBytesReceived();
		long userRecv = bpData.getUserBytesReceived();
		long coapRecv = bpData.getCoapBytesReceived();
		long coapKeep = bpData.getCoapKeepaliveBytesReceived();
		long p2ppKeep = bpData.getP2ppKeepaliveBytesReceived();
		long allRecv = maintRecv + userRecv + coapRecv + coapKeep + p2ppKeep;
		
		long maintSent = bpData.getMaintenanceBytesSent();
		long userSent = bpData.getUserBytesSent();
		long coapSent = bpData.getCoapBytesSent();
		long coapKeepSent = bpData.getCoapKeepaliveBytesSent();
		long p2ppKeepSent = bpData.getP2ppKeepaliveBytesSent();
		long allSent = maintSent + userSent + coapSent + coapKeepSent + p2ppKeepSent;
		
		srvDscStats += "Maintenance bytes received BP: " + maintRecv + "\n";
		srvDscStats += "User bytes received BP: " + userRecv + "\n";
		srvDscStats += "CoAP bytes received BP: " + coapRecv + "\n";
		srvDscStats += "CoAP keepalive bytes received BP: " + coapKeep + "\n";
		srvDscStats += "P2PP keepalive bytes received BP: " + p2ppKeep + "\n";
		srvDscStats += "All bytes received BP: " + allRecv + "\n";
		
		srvDscStats += "Maintenance bytes sent BP: " + maintSent + "\n";
		srvDscStats += "User bytes sent BP: " + userSent + "\n";
		srvDscStats += "CoAP bytes sent BP: " + coapSent + "\n";
		srvDscStats += "CoAP keepalive bytes sent BP: " + coapKeepSent + "\n";
		srvDscStats += "P2PP keepalive bytes sent BP: " + p2ppKeepSent + "\n";
		srvDscStats += "All bytes sent BP: " + allSent + "\n";
		
		System.out.println("\nService discovery statistics:\n" + srvDscStats);
		
		System.out.println("\nNow creating srv_dsc_stats.txt");
		
		try
		{
			SrvDscStats.getInstance().printCSVFile("srv_dsc_stats.txt");
		}
		catch (Exception e)
		{
			System.err.println("Simulator.terminate( ): ERROR: " + e.toString());
			e.printStackTrace();
		}
		
		System.out.println("\nCreating simuStats.txt");
				
		try
		{
			String filename = "simuStats.txt";
			BufferedWriter out = new BufferedWriter(new FileWriter(filename));
			
			// These header lines are fixed text; only the same-seed line reflects a constant of
			// this class.
			out.write("b=10\n");
			out.write("starting level=2\n");
			out.write("level opt disc=false\n");
			out.write("level opt reg=false\n");
			out.write("use same seed=" + String.valueOf(USE_SAME_SEED) + "\n");
			out.write("retry failed=false\n");
			out.write("use cache=false\n");
			out.write("use load info=false\n");
			out.write("parallel discovery=1\n");
			out.write("registrations per record=1\n");
			
			
			out.write(result + "\n" + srvDscStats); 
			
			System.out.println("Flushing and closing.");
			out.flush();
			out.close();
		}
		catch (IOException e)
		{
			// IOException is caught before the general handler, so file write failures are also
			// logged through P2pSipLogger at level 2.
			System.out.println("Simulator.terminate(): WARNING: An exception was caught: " + e.toString());
			P2pSipLogger.getInstance().log("Simulator.terminate( ): WARNING: An exception was " +
				"caught: " + e.toString(), 2);
			e.printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println("Simulator.terminate( ): ERROR: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the list in ascending PeerID order: the new peer goes before the first entry with a
	 * larger ID, or at the end, and an equal ID lands after the existing one. Inserting 20 into
	 * [10, 30] stops at 30 and gives [10, 20, 30]. Each insert scans from the front, so building a
	 * list of n peers takes O(n²) comparisons.
	 */
	private void addPeerToList(SimuPeer peer, LinkedList list)
	{
		PeerID pid = peer.getPeerID();
		if (list.isEmpty())
		{
			list.addToEnd(peer);
			return;
		}
		
		LinkedListItr iter = list.first();
		while (!iter.isPastEnd())
		{
			SimuPeer current = (SimuPeer) iter.retrieve();
			if (current.getPeerID().compareTo(pid) > 0)
			{
				list.insertBefore(iter, peer);
				return;
			}
			iter.advance();
		}
		list.addToEnd(peer);
	}
	
	/**
	 * Steps one entry forward. When the step lands on the past-end position, it advances once
	 * more, so the walk over the sorted peers does not return the past-end position.
	 */
	private SimuPeer getNextListEntry(LinkedListItr iter)
	{
		iter.advance();
		if (iter.isPastEnd())
		{
			iter.advance();
		}
		return (SimuPeer) iter.retrieve();
	}
	
	/**
	 * The mirror of getNextListEntry: it steps backward and takes an extra step when it lands
	 * before the beginning, so a peer entry is returned instead of that position.
	 */
	private SimuPeer getPreviousListEntry(LinkedListItr iter)
	{
		iter.back();
		if (iter.isPastBeginning())
		{
			iter.back();
		}
		return (SimuPeer) iter.retrieve();
	}

	
	/**
	 * Advances at least once, so the iterator's own peer is never the first candidate, and stops
	 * at the first peer whose ID is not smaller than id. From peer 20 in [10, 20, 30, 40] with id
	 * 25, it returns 30. The caller must make sure such a peer exists, because the loop has no
	 * other exit.
	 */
	private SimuPeer getClosestSucceedingPeerFromList(PeerID id, LinkedListItr iter)
	{
		SimuPeer current;
		do
		{
			current = getNextListEntry(iter);
		} while (current.getPeerID().compareTo(id) < 0);
		
		return current;
	}
	
	/**
	 * Fills the peer's successor list with the next R peers in ID order and opens unreliable
	 * connections both ways for each pair. The stored endpoint is the local address and port of
	 * the successor's connection back to this peer. Every peer must go through this before
	 * initializePredecessors, which looks these connections up from the other side. An
	 * IOException, or a list that fails isValid, aborts ring creation with a RuntimeException.
	 */
	private void initializeSuccessors(SimuPeer peer, LinkedListItr iter)
	{
		// Objects for holding local references
		ChordData data = peer.getChordData();
		ChordRoutingTable crt = data.getRoutingTable();
		ConnectionManager cm = data.getConnectionManager();
		
		int successors = crt.getSuccessorList().getR();
		Vector successorList = crt.getSuccessorList().getList();
		// iter is the caller's copy positioned at this peer, so pass i yields the (i+1)-th peer
		// after it.
		for (int i = 0; i < successors; i++)
		{
			SimuPeer succ = getNextListEntry(iter);
			ChordData sData = succ.getChordData();
			try
			{
				cm.createUnreliableConnection(data.getCore(),
					succ.getChordData().getLocalPeerData(), "simu");
				
				P2ppIPConnection sConn = sData.getConnectionManager().createUnreliableConnection(
					sData.getCore(), peer.getChordData().getLocalPeerData(), "simu");
				
				SocketIO sIO = sConn.getSocketIO();
				
				IPEndpoint sIpe = new IPEndpoint(sIO.getLocalAddress(), sIO.getLocalPort(), "simu");
				
				successorList.addElement(new Peer(succ.getPeerID(), sIpe));
			}
			catch (IOException e)
			{
				String text = "Simulator.initializedSuccessors( ): An IOException was caugth: " + e;
				logger.error(text);
				throw new RuntimeException(e);
			}
		}
		
		if (!crt.getSuccessorList().isValid())
		{
			throw new RuntimeException("Simulator.initializeSuccessors( ): An invalid successor "
				+ "list was generated:\n" + crt.getSuccessorList().toString());
		}
	}
	
	/**
	 * Walks backward R times. For each predecessor, it takes the connection that predecessor
	 * opened to this peer while its own successor list was built. With the same R for both lists,
	 * the i-th predecessor has this peer as its i-th successor, so the lookup is expected to
	 * succeed; a missing connection throws a NullPointerException.
	 */
	private void initializePredecessors(SimuPeer peer, LinkedListItr iter)
	{
		// Objects for holding local references
		ChordData data = peer.getChordData();
		ChordRoutingTable crt = data.getRoutingTable();		
		
		int predecessors = crt.getPredecessorList().getR();
		Vector predecessorList = crt.getPredecessorList().getList();
		for (int i = 0; i < predecessors; i++)
		{
			SimuPeer pred = getPreviousListEntry(iter);
			// Outgoing connection
			P2ppIPConnection pConn = pred.getChordData().getConnectionManager().getConnection(
				data.getLocalPeerData());
			
			if (pConn == null)
			{
				String text = "Simulator.initializePredecessors( ): Could not find this peer from "
					+ "its predecessor's (" + (i + 1) + ") connection table!";
				logger.error(text);
				throw new NullPointerException(text);
			}
			
			SocketIO pIO = pConn.getSocketIO();

			IPEndpoint pIpe = null;
			try
			{
				pIpe = new IPEndpoint(pIO.getLocalAddress(), pIO.getLocalPort());

				predecessorList.addElement(new Peer(pred.getPeerID(), pIpe));
			}
			catch (IOException e)
			{
				String message = "Simulator.initializePredecessors( ): An IOException was "
					+ "caught: " + e;
				
				logger.error(message);
				throw new RuntimeException(message);
			}
		}
	}
	
	/**
	 * For each finger, picks the peer its start ID maps to. If the start is beyond the largest ID
	 * in the list, the smallest peer is taken; otherwise the closest succeeding peer is searched
	 * from just after this peer. With peers [10, 20, 30] and this peer 20, start 25 selects 30 and
	 * start 35 selects 10. An existing outgoing connection is reused; otherwise connections are
	 * opened both ways. The finger stores the endpoint of the selected peer's side of the
	 * connection and is marked as established.
	 */
	private void initializeFingers(SimuPeer peer, LinkedListItr iter)
	{
		// Objects for holding local references
		ChordData data = peer.getChordData();
		ChordStateContext context = new ChordStateContext(data, logger);
		ChordRoutingTable crt = data.getRoutingTable();
		
		int fingers = crt.getFingerTable().size();
		FingerTable fingerTable = crt.getFingerTable();
		
		PeerID lastPeerID = ((SimuPeer) iter.getList().last().retrieve()).getPeerID();
		
		for (int i = 0; i < fingers; i++)
		{
			// A fresh iterator for each finger, so every search starts from this peer and not from
			// where the previous finger's search stopped.
			LinkedListItr temp = new LinkedListItr(iter.getCurrent(), iter.getList());
			
			Finger finger = fingerTable.elementAt(i);
			PeerID intervalStart = finger.getStart();
			
			SimuPeer selected;
			// Covers starts above the highest ID, where getClosestSucceedingPeerFromList would
			// find no peer with a large enough ID.
			if (intervalStart.compareTo(lastPeerID) > 0)
			{
				selected = (SimuPeer) iter.getList().first().retrieve();
			}
			else
			{
				selected = getClosestSucceedingPeerFromList(intervalStart, temp);
			}
			IPEndpoint fIpe = null;
			
			P2ppIPConnection conn = data.getConnectionManager().getConnection(
				selected.getChordData().getLocalPeerData());
			
			if (conn == null)
			{
				try
				{
					conn = data.getConnectionManager().createUnreliableConnection(data.getCore(),
						selected.getChordData().getLocalPeerData(), "simu");
					
					// Also the other direction
					ChordData fData = selected.getChordData();
					P2ppIPConnection fConn = fData.getConnectionManager().
						createUnreliableConnection(fData.getCore(),
						peer.getChordData().getLocalPeerData(), "simu");
					
					SocketIO fIO = fConn.getSocketIO();
					
					fIpe = new IPEndpoint(fIO.getLocalAddress(), fIO.getLocalPort());
				}
				catch (IOException e)
				{
					String message = "Simulator.initializeFingers( ): An IOException was caught: " + e;
					logger.error(message);
					throw new RuntimeException(message);
				}
			}
			else
			{
				// Incoming connection
				P2ppIPConnection fConn =
					selected.getChordData().getConnectionManager().getConnection(
						peer.getChordData().getLocalPeerData());
				// Outgoing connections are only opened in pairs in this class, so the selected
				// peer's connection back to this peer is expected to exist here.
				SocketIO fIO = fConn.getSocketIO();
				try
				{
					fIpe = new IPEndpoint(fIO.getLocalAddress(), fIO.getLocalPort());
				}
				catch (IOException e)
				{
					String message = "Simulator.initializeFingers( ): An IOException was caught: " + e;
					logger.error(message);
					throw new RuntimeException(message);
				}
			}
			
			finger.setPeer(new Peer(selected.getPeerID(), fIpe));
			finger.setConnectionEstablished(true, context);
		}
	}
	
	/**
	 * Join times are cumulative exponential gaps with a mean of sleepTimeBetweenStartingPeers ms;
	 * each peer gets the running total before its own gap is added. Each leave time is the peer's
	 * join time plus an exponential session with a mean of avgSessionTime seconds, converted to ms
	 * and shifted back by the last peer's join time. Only peers with a positive leave time go into
	 * peersSorted. Join times 0, 1000 and 2500 make the shift 2500, so a first peer with a 60 s
	 * session gets 0 + 60000 - 2500 = 57500.
	 */
	private void generateJoinAndLeaveTimes(LinkedList peers)
	{
		System.out.println("Generating join and session times. Current time: "
			+ MyTimer.getTime() + ". Avg session " + "time: "
			+ avgSessionTime);
		
		// Assign join times
		double joinIAT = 0;
		
		LinkedListItr iter = peers.first();
		iter.getList();
		while (!iter.isPastEnd())
		{
			SimuPeer current = (SimuPeer) iter.retrieve();
			
			joinIAT = expRandJoin.nextExponential(sleepTimeBetweenStartingPeers);
			current.setJoinTime((int) cumulJoinDelay);
			cumulJoinDelay += joinIAT;
			iter.advance();
		}
		// Subtracting the last gap undoes the final addition, which gives the last peer's join
		// time instead of a value one gap past it.
		double oldCumulJoinDelay = cumulJoinDelay - joinIAT;
		System.out.println("Cumulative join delay: " + (oldCumulJoinDelay / 1000) + "s.");
		
		// Assign leave times
		
		iter = peers.first();
		long avg = 0;
		int values = 0;
		while (!iter.isPastEnd())
		{
			SimuPeer current = (SimuPeer) iter.retrieve();
			
			double uptime = expRandomLeave.nextExponential(avgSessionTime);
			uptime = 1000 * uptime;
			long leaveTime = (long) (current.getJoinTime() + uptime - oldCumulJoinDelay);
			current.setLeaveTime(leaveTime);
			
			if (leaveTime > 0)
			{
				peersSorted.put(new Long(leaveTime), current);
				iter.advance();
				
				// uptime is in ms at this point, so dividing by 1000 adds seconds. The compound
				// assignment casts the sum back to long, which drops the fraction on each
				// addition.
				avg += uptime / 1000;
				values++;

			}
			
		}
		
		System.out.println("Avg session time: " + (avg / values) + "s.");
	}
	
	/**
	 * Builds a complete ring without the join protocol. All peers are created, sorted by ID and
	 * given join and leave times; then their successor, predecessor and finger tables are filled
	 * in three full passes. The passes must run in this order, because predecessors and fingers
	 * look up connections opened while successors are built. Finally the bootstrap peer is started
	 * and each list peer is started without a join. The port arguments are local copies, so the
	 * currentP2PPortNumber and currentSIPPortNumber fields do not advance here.
	 */
	private void createChordRing(int size, int p2pPort, int sipPort, SimuPeer bp)
	{		
		// Create and enlist all the peers. They are sorted by their peer id value.
		LinkedList list = new LinkedList();
		
		// Add bootstrap peer
		addPeerToList(bp, list);
		
		// size - 1 because the bootstrap peer already takes one slot: size 100 creates 99 more
		// peers.
		for (int i = 0; i < size - 1; i++)
		{
			SimuPeer sp = new SimuPeer(false, p2pPort, sipPort);
			sp.init(cfgFile, bp);
			addPeerToList(sp, list);
			p2pPort++;
			sipPort++;
		}
		
		System.out.println(size + " peers were created.");
		
		generateJoinAndLeaveTimes(list);
		
		// Initialize all peers to an operating state/configuration.

		
		LinkedListItr iter = list.first();
		// Successors	
		System.out.println("Successors");
		
		int i = 0;
		while (!iter.isPastEnd())
		{
			i++;
			// Each helper gets its own iterator at the current peer, so its walk around the ring
			// does not move the outer loop's position.
			LinkedListItr temp = new LinkedListItr(iter.getCurrent(), iter.getList());
			try
			{
				initializeSuccessors((SimuPeer) iter.retrieve(), temp);
			}
			catch (RuntimeException e)
			{
				String text = "A RuntimeException was caught while generating successor list for peer "
					+ i + ": " + e;
				
				e.printStackTrace();
				logger.error(text);
				
				throw new RuntimeException(text);
			}
			iter.advance();
		}
		
		// Predecessors
		System.out.println("Predecessors");
		
		iter = list.first();
		while (!iter.isPastEnd())
		{
			LinkedListItr temp = new LinkedListItr(iter.getCurrent(), iter.getList());
			initializePredecessors((SimuPeer) iter.retrieve(), temp);
			iter.advance();
		}
		
		// Fingers
		System.out.println("Fingers");
		
		iter = list.first();
		while (!iter.isPastEnd())
		{
			LinkedListItr temp = new LinkedListItr(iter.getCurrent(), iter.getList());
			initializeFingers((SimuPeer) iter.retrieve(), temp);
			iter.advance();
		}
		
		System.out.println("Routing tables were initialized. Current time: " + MyTimer.getTime());
		
		// Start all peers
		
		iter = list.first();

		// Start boostrap peer first
		bootstrapPeer.start();
		peersStarted++;
		
		while (!iter.isPastEnd())
		{
			SimuPeer sp = (SimuPeer) iter.retrieve();
			
			sp.startWithoutJoin();
			
			iter.advance();
			
			peersStarted++;
		}
		
		SimuTimerService sts = (SimuTimerService) TimerService.getInstance();
		
		System.out.println("Chord ring created. " + peersStarted + " peers were started.");
	}
	
	/**
	 * Launches one peer through the join protocol at the current simulated time. Its session is
	 * not random: leave time = join time + avgSessionTime * 1000, so joining at 50,000 ms with
	 * 3,600 s gives 3,650,000 ms. With Integer.MAX_VALUE the product is computed in double, about
	 * 2.1e12 ms. The peer is not put into peersSorted here; in this class that happens in
	 * peerJoinedSuccessfully. A start that throws is logged, and the peer is not counted.
	 */
	void startPeer(int p2pPort, int sipPort)
	{
		// Generate join and lifetime
		SimuPeer sp = new SimuPeer(false, p2pPort, sipPort); // Bootstrap mode = false now.
		sp.setJoinTime(MyTimer.getTime());
		
		double uptime = avgSessionTime;
		uptime = 1000 * uptime;
		long leaveTime = (long) (sp.getJoinTime() + uptime);
		sp.setLeaveTime(leaveTime);
		
		sp.init(cfgFile, bootstrapPeer);
		
		try
		{			
			sp.start();
		}
		catch (Exception e)
		{
			String text = "Simulator.startPeer( ): An exception was caught: " + e.toString();
			System.out.println(text);
			logger.error(text);
			
			return;
		}

		int size = 0;
		// Only the map's size is read under the lock, for the progress line.
		synchronized (peersSorted)
		{
			size = peersSorted.size();
		}
		
		peersStarted++;

		LogWriter.getInstance().changeId("n/a");
		long time = TimerService.getInstance().currentTime() / 1000L;
		
		// A progress line is printed for every tenth started peer, showing real (RT) and simulated
		// (ST) uptime side by side.
		if (peersStarted % 10 == 0)
		{
			logger.logToConsole("Peers with distinct leave times: " + size + ", peers started: "
				+ peersStarted + ", joins: " + SimuPeer.getSuccessfulJoins() + ", failed: "
				+ SimuPeer.getFailedJoins() + ", leaves: " + SimuPeer.getLeaveCount(),
				3, "Simulator");
			
			logger.logToConsole("Uptime: " + getUptime() + "s (RT) " + time + "s (ST)",
				3, "Simulator");
		}
	}
	
	/**
	 * Wall-clock seconds since the constructor ran, not simulated time.
	 */
	private long getUptime()
	{
		long current = new Date().getTime();
		return ((current - startTime) / 1000);
	}
	
	
	/**
	 * Expects the config file path and the peer count. stdin is prepared before simulate because
	 * simulate ends in a console loop.
	 */
	public static void main(String[] args)
	{
		if (args.length < 2)
		{
			System.err.println("Incorrect number of arguments: " + args.length);
			System.err.println("Usage: java -jar Simulator.jar <configFile> <peersToStart>");
			System.exit(1);
		}
		stdin = new BufferedReader(new InputStreamReader(System.in));
		Simulator s = createInstance(args);
		s.simulate(args);
	}
	
	/////////////////////////////////////////////////
	// Timers
	
	public void startCollectDataTimer()
	{		
		// Self-rescheduling: each run reschedules itself 15 s later even when collection throws,
		// so the timer lasts for the whole run.
		collectDataTimer = new MyTimerTask()
		{			
			public void run()
			{
				try
				{	
					collectDataRedir();
				}
				catch (Exception e)
				{
					logger.logToConsole("Simulator.startCollectDataTimer( ): An Exception was "
						+ "caught: " + e.toString(),
						1, "Simulator");
					
					e.printStackTrace();
				}
				startCollectDataTimer();
			}
		};
		
		new MyTimer().schedule(collectDataTimer, COLLECT_DATA_INTERVAL);
	}
	
	/**
	 * Follows the same self-rescheduling pattern with an hourly period; each run writes a
	 * fingerCounts file through checkFingers.
	 */
	public void startPrintInFingerCountsTimer()
	{
		// For collecting finger statistics only
		
		printInFingerCountsTimer = new MyTimerTask()
		{
			public void run()
			{
				try
				{
					checkFingers();
				}
				catch (Exception e)
				{
					logger.error("Simulator.printData( ): "
						+ "An Exception was caught while collecting finger statistics: "
						+ e.toString());

					e.printStackTrace();
				}
				startPrintInFingerCountsTimer();
			}
		};
		
		new MyTimer().schedule(printInFingerCountsTimer, PRINT_IN_FINGER_COUNTS_INTERVAL);
	}
	
	/**
	 * nextInt(100) yields 0 to 99: a draw of 7 crashes the peer, and a draw of 42 makes it leave
	 * normally.
	 */
	void doLeaveOrCrash(SimuPeer sp)
	{
		int randomInt = crashOrLeaveRand.nextInt(100);
		if (randomInt < CRASH_PROBABILITY_PERCENT)
		{
			logger.logToConsole("Simulator.doLeaveOrCrash( ): A peer will crash NOW.", 
					3, "Simulator");
			
			sp.crash();
		}
		else
		{
			sp.leave();
		}
	}
	
	/**
	 * When the task fires, it removes the earliest group from peersSorted, makes each peer in it
	 * leave or crash, and calls makePeersLeave again to schedule the next firing. Before
	 * scheduling, every group whose leave time has already passed is handled at once. The delay is
	 * then the gap to the next leave time, or 10 s when there is none. At 50,000 ms with keys
	 * 48,000 and 62,000, the first group departs at once and the timer is set for 12,000 ms.
	 */
	public void makePeersLeave()
	{
		makePeersLeaveTimer = new MyTimerTask()
		{			
			public void run()
			{
				try
				{
					// The lock stops join notifications and statistics from changing the map
					// between reading the first key and removing it.
					synchronized (peersSorted)
					{
						Long firstKey = peersSorted.firstKey();
						
						Vector<SimuPeer> peerVector = peersSorted.remove(firstKey);
						for (int i = 0; i < peerVector.size(); i++)
						{
							logger.logToConsole("Ordering a peer (" + (i + 1) + "/"
								+ peerVector.size() + ") to leave.", 
								3, "Simulator");
							
							SimuPeer sp = peerVector.elementAt(i);
							SimuMeasurementData smd =
								(SimuMeasurementData) sp.getChordData().getMeasurementData();
							
							doLeaveOrCrash(sp);
						}
					}
				}
				catch (Exception e)
				{
					logger.logToConsole("Simulator.makePeersLeave( ): An Exception was caught: "
						+ e.toString(),
						1, "Simulator");
					
					e.printStackTrace();
				}
				
				// Rescheduling sits outside the try, so an exception while one group is processed
				// does not stop later departures.
				makePeersLeave();
			}
		};
		
		// Find next peer leave time and set up the timer
		boolean keepGoing = true;
		long delay = 10000;	// default: check in 10s intervals
		try
		{
			while (keepGoing)
			{
				long now = MyTimer.getTime();
				synchronized (peersSorted)
				{
					Long firstKey = peersSorted.firstKey();
					// A null first key is treated as an empty schedule; the 10 s fallback keeps
					// polling for new leave times.
					if (firstKey == null)
					{
						// No more leave times to be found
						delay = 10000;
						break;
					}

					// Unboxes the same key that was read above.
					long nextLeaveTime = peersSorted.firstKey();
								
					delay = nextLeaveTime - now;
					
					if (delay <= 0)
					{
						Vector<SimuPeer> peerVector = peersSorted.remove(firstKey);
						for (int i = 0; i < peerVector.size(); i++)
						{
							SimuPeer sp = peerVector.elementAt(i);
							logger.logToConsole("Ordering a peer (" + (i + 1) + "/"
								+ peerVector.size() + ") to leave.", 
								3,
								"Simulator");
							
							doLeaveOrCrash(sp);
						}
					}
					else
					{
						keepGoing = false;
					}
				}
			}
		}
		catch (Exception ex)
		{
			logger.logToConsole("Simulator.makePeersLeave( ): An Exception was caught: "
				+ ex.toString(),
				1, "Simulator");
			
			ex.printStackTrace();
		}
		logger.logToConsole("Simulator.makePeersLeave( ): Setting the 'make peers leave' timer "
			+ "to fire in " + delay + " ms.",
			5);
		new MyTimer().schedule(makePeersLeaveTimer, delay);
		
	}
	
	/**
	 * Each firing starts one peer on the next ports and schedules the following firing, so
	 * launches form a chain of exponential gaps with a mean of sleepTimeBetweenStartingPeers ms.
	 * The chain stops when the interval is 0 or when peersStarted exceeds peersToStart. With 100
	 * requested and the bootstrap counted as 1, the firing that raises the count to 101 is the
	 * last, giving 100 launched peers. An exception reaching the handlers here ends the process
	 * with status 0.
	 */
	public void startLaunchPeersTimer()
	{
		peerLaunchTimer = new MyTimerTask()
		{			
			public void run()
			{
				try
				{
					// Checked when the task fires, so a phase that sets the interval to 0 also
					// stops a task that was already pending.
					if (sleepTimeBetweenStartingPeers == 0)
						return;
					
					startPeer(currentP2PPortNumber, currentSIPPortNumber);
					currentP2PPortNumber++;
					currentSIPPortNumber++;
					
					if (peersStarted <= peersToStart)
					{
						startLaunchPeersTimer();
					}
					else
					{
						System.out.println("Simulator.startLaunchPeers( ): All peers have been started.");
					}
				}
				catch (Exception e)
				{
					String text = "Simulator.startLaunchPeers( ): ERROR: An exception was caught: "
						+ e.toString();
					
					System.out.println(text);
					logger.error(text);
					e.printStackTrace();
					
					System.exit(0);
				}
			}
		};
		try
		{
			double joinIAT = expRandJoin.nextExponential(sleepTimeBetweenStartingPeers);
			// The drawn gap is added to the shared cumulative join delay and also used as this
			// timer's delay, truncated to whole ms.
			cumulJoinDelay += joinIAT;
			
			new MyTimer().schedule(peerLaunchTimer, (long) joinIAT);
			if (stats != null)
				stats.updateAverage(0, (int) joinIAT);
		}
		catch (Exception e)
		{
			String text = "Simulator.startLaunchPeersTimer( ): ERROR: An exception was caught while " +
				"scheduling a timer: " + e.toString();
			
			System.out.println(text);
			logger.error(text);
			e.printStackTrace();
			
			System.exit(0);
		}
	}
	
	public void printEmphasized(String text)
	{
		logger.logToConsole("*****************************************",
			3);
		
		logger.logToConsole(text, 3);
		
		logger.logToConsole("*****************************************",
			3);
	}
	
	/**
	 * Schedules the final shutdown measurementDuration seconds after the call: 3600 gives a
	 * 3,600,000 ms delay, after which terminate runs and the process exits with status 0.
	 */
	void endSimulationTimer()
	{
		MyTimerTask endSimuTimer = new MyTimerTask()
		{
			public void run()
			{
				printEmphasized("Simulator.endSimulationTimer( ): The simulation is over.");
				terminate();
				System.exit(0);
			}
		};
		
		int delay = bootstrapPeer.getConfigData().getIntProperty("measurementDuration");
		
		new MyTimer().schedule(endSimuTimer, 1000 * delay);
		
		logger.logToConsole("Simulator.endSimulationTimer( ): Running for " + delay + "s.",
			3);
	}
	
	/**
	 * Fires 300,000 ms (5 minutes) after the marker row. Only then is the end-of-simulation timer
	 * scheduled, so the measurement period counts from the moment the sensors start.
	 */
	private void waitBeforeStartingSensorsTimer()
	{
		// Note: delay value must be in milliseconds!
		MyTimerTask timer = new MyTimerTask()
		{
			public void run()
			{
				logger.logToConsole("Simulator.waitBeforeStartingSensorsTimer( ): " +
					"Starting the sensors.", 3);
				
				endSimulationTimer();
				
				SimuUtils.startSensors(peersSorted);
				 
				logger.logToConsole("Simulator.waitBeforeStartingSensorsTimer( ): " +
					"Started the sensors.", 3);
			}
		};
		
		new MyTimer().schedule(timer, 300000L);
		logger.debug("Simulator.waitBeforeStartingSensorsTimer( ): Started the timer.");
	}
	
	/**
	 * Runs one script row and schedules the next; past the last row, it terminates and exits. A
	 * row of three zeros is a marker: measurement data are reset, sensors are created and their
	 * start is scheduled, then the following row is used and the maintenance timers are reset. A
	 * leave interval of 0 stops departures, and a join interval of 0 stops launches; otherwise the
	 * matching timers restart. The row 1000;2000;600 launches about one peer per second, spaces
	 * departures about 2 s apart and moves on after 600,000 ms.
	 */
	void simuScriptTimerFired()
	{
		if (simuScriptVectorIndex >= simuScriptVector.size())
		{
			printEmphasized("Simulator.simuScriptTimerFired( ): The simulation is over.");
			terminate();
			System.exit(0);
		}
		
		int[] values = simuScriptVector.elementAt(simuScriptVectorIndex);
		int leaveInterval, duration;
		
		leaveInterval = values[1];
		duration = values[2];
		sleepTimeBetweenStartingPeers = values[0];			
			
		// Hack:
		// If all the variables are 0, it is a time marker, used for dividing
		// the simulation into interesting phases.
		if (leaveInterval == 0 && duration == 0 && sleepTimeBetweenStartingPeers == 0)
		{
			logger.logToConsole("Simulator.simuScriptTimerFired( ): " +
				"Creating all the sensors.", 3);
			
			SimuUtils.resetMeasurementDatas(peersSorted);
			bootstrapPeer.resetMeasurementData();
			
			SimuUtils.createSensors(peersSorted);
			
			waitBeforeStartingSensorsTimer();
				
			simuScriptVectorIndex++;
			
			// The row after a marker is read without a bounds check, so a marker must be followed
			// by at least one more row.
			values = simuScriptVector.elementAt(simuScriptVectorIndex);
			leaveInterval = values[1];
			duration = values[2];
			sleepTimeBetweenStartingPeers = values[0];
			
			// Re-initialize maintenance timers at this point
			SimuUtils.resetMaintenanceTimers(peersSorted);
			bootstrapPeer.overwriteFastStartMaintenanceTimers();
		}
		
		if (sleepTimeBetweenStartingPeers == 0)
		{
		}
		
		printEmphasized("Simulator.simuScriptTimerFired(): Starting the next phase of the " +
				"simulation. Join interval: " + sleepTimeBetweenStartingPeers + "ms, leave " +
				"interval: " + leaveInterval + "ms, duration: " + duration + "s.");
		
		// Debug
		checkSize();
		
		if (leaveInterval == 0)
		{
			// With no leaves in this phase, peers launched from now on get a session of
			// Integer.MAX_VALUE seconds in startPeer, about 68 years.
			avgSessionTime = Integer.MAX_VALUE;
			
			if (makePeersLeaveTimer != null)
			{
				makePeersLeaveTimer.cancel();
			}
		}
		else
		{
			
			// Existing peers get their new leave times before the leave timer restarts, so
			// makePeersLeave reads the new map.
			generateNewLeaveTimes(leaveInterval, duration);
			
			if (makePeersLeaveTimer != null)
			{
				makePeersLeaveTimer.cancel();
			}
			logger.logToConsole("Simulator.simuScriptTimerFired( ): Restarting " +
				"the 'make peers leave' timer.", 3);
			
			makePeersLeave();
		}
		
		// Note: if sleepTimeBetweenStartingPeers == 0, the peerLaunchTimer just won't be
		// restarted.
		if (sleepTimeBetweenStartingPeers == 0)
		{
			if (peerLaunchTimer != null)
			{
				logger.logToConsole("Simulator.simuScripTimerFired( ): Stopping " +
					"the 'launch peers' timer.", 3, "Simulator");
				
				peerLaunchTimer.cancel();
				peerLaunchTimer = null;
			}
		}
		else
		{
			if (peerLaunchTimer != null)
			{
				peerLaunchTimer.cancel();
			}
			logger.logToConsole("Simulator.simuScriptTimerFired( ): Restarting " +
				"the 'launch peers' timer.", 3, "Simulator");
			
			startLaunchPeersTimer();
		}
		// Advanced after the row has been applied, so the next firing reads the following row.
		simuScriptVectorIndex++;
		executeSimuScriptTimer(1000 * duration);
	}
	
	/**
	 * Sorts and stores the leave times in peersSorted
	 */
	private void generateNewLeaveTimes(int leaveInterval, int duration)
	{		
		// Peers are taken in the order of their current leave times and given a new schedule of
		// cumulative exponential gaps with a mean of leaveInterval ms, starting now. The old order
		// is kept while the spacing changes: at 100,000 ms with gaps 1500 and 700, the first two
		// peers leave at 101,500 and 102,200. The filled new map then replaces peersSorted.
		synchronized (peersSorted)
		{
			int cumulLeaveDelay = 0;
			Collection<Vector<SimuPeer>> peers = peersSorted.values();
			
			Iterator<Vector<SimuPeer>> iter = peers.iterator();
			
			boolean keepGoing = true;
			int count = 0;
			
			// It is possible that several peers already exist with identical leave times.
			// Therefore, we use TreeMap's first generics argument here: 
			// (<Long = time of leave, Vector<SimuPeer> = list of peers>);
			PeerTreeMap peersSortedNew = new PeerTreeMap();
			
			while (keepGoing)
			{			
				// The loop ends only through this branch, so the message is logged on every call,
				// and count is the number of peers that got a new leave time.
				if (!iter.hasNext())
				{
					keepGoing = false;
					logger.logToConsole("Simulator.simuScriptTimerFired(): " +
						"Cannot set leave times, no more peers left. Leave times " +
						"generated: " + count, 2);
					break;
				}
				
				Vector<SimuPeer> v = iter.next();
					
				for (int i = 0; i < v.size(); i++)
				{
				
					SimuPeer sp = v.elementAt(i);
										
					int leaveDelay = generateLeaveDelay(leaveInterval);
					cumulLeaveDelay += leaveDelay;
					
					System.out.println("Leave delay: " + leaveDelay + ". Cumulative leave delay: "
							+ cumulLeaveDelay);
					
					long newLeaveTime = MyTimer.getTime() + cumulLeaveDelay;
					sp.setLeaveTime(newLeaveTime);
					peersSortedNew.put(newLeaveTime, sp);
					
					count++;
				}
			}
			
			peersSorted.clear();
			peersSorted = peersSortedNew;
		}
	}
	
	/**
	 * The exponential draw is truncated to whole ms. A draw below 1 gives a gap of 0, so two peers
	 * can share a leave time and end up in one group.
	 */
	private int generateLeaveDelay(int leaveInterval)
	{
		return (int) expRandomLeave.nextExponential((double) leaveInterval);
	}
	
	/**
	 * delay is in ms; simuScriptTimerFired passes 1000 * duration.
	 */
	public void executeSimuScriptTimer(int delay)
	{
		executeSimuScriptTimer = new MyTimerTask()
		{
			public void run()
			{
				simuScriptTimerFired();
			}
		};
		
		logger.logToConsole("Simulator.executeSimuScriptTimer( ): Starting the timer. It "
			+ "will fire in " + delay + "ms.", 3);
		
		new MyTimer().schedule(executeSimuScriptTimer, delay);
	}

	/////////////////////////////////////////////////////
	
	public void peerJoinedSuccessfully(SimuPeer sp)
	{
		// The peer is recorded as a pending join until the walk in followSuccessorPointers passes
		// it, and is filed in peersSorted under its leave time. If that leave time is now the
		// earliest, the leave timer is cancelled and rescheduled so the earlier deadline is not
		// missed. makePeersLeave locks peersSorted again, which Java allows because the lock is
		// reentrant.
		String key = sp.getPeerID().toHexString(); 
		synchronized (recentlyJoinedPeers)
		{
			recentlyJoinedPeers.put(key, sp.getPeerID());
		}
		
		synchronized (peersSorted)
		{
			peersSorted.put(new Long(sp.getLeaveTime()), sp);
		
			long firstLeaveTime = peersSorted.firstKey();
			if (firstLeaveTime == sp.getLeaveTime())
			{
				if (makePeersLeaveTimer != null)
				{
					makePeersLeaveTimer.cancel();
				}
				makePeersLeave();
			}
		}
	}
	
	/**
	 * Follows the successors pointers and returns the real network size
	 */
	private int followSuccessorPointers()
	{
		// Start from bootstrap peer, then follow successor pointers.
		SimuPeer current = bootstrapPeer;
		// Counts hops from the bootstrap peer around the ring and back, so the bootstrap itself is
		// not counted: bootstrap → P1 → P2 → bootstrap gives 2. It returns -1 on a null successor,
		// on a successor missing from peersSorted, or after 2 * networkSize hops (200 for a
		// setting of 100). Each successor passed is removed from recentlyJoinedPeers and, if it
		// was pending, counted as a completed join.
		boolean keepGoing = true;
		
		int count = 0;
		
		int networkSize = bootstrapPeer.getConfigData().getIntProperty("networkSize");
		int stopLimit = 2 * networkSize;
		
		do
		{
			if (!keepGoing)
			{
				return -1;
			}
			
			Peer succ = current.getChordData().getRoutingTable().getSuccessor();
			
			if (succ == null)
			{
				logger.logToConsole("Simulator.followSuccessorPointers( ): Found a null successor " +
					"after " + count + " pointers.", 3, "Simulator");
				
				return -1;
			}
			
			PeerID pid = succ.getPeerID();
			
			synchronized (recentlyJoinedPeers)
			{
				PeerID result = recentlyJoinedPeers.remove(pid.toHexString());
				if (result != null)
				{
					successfullyCompletedJoins++;
				}
			}
			
			if (succ.getPeerID().compareTo(bootstrapPeer.getPeerID()) == 0)
			{
				logger.logToConsole("Simulator.followSuccessorPointers( ): Successfully went through " +
					"the successor pointers. Network size: " + count + ".",
					3, "Simulator");
				
				return count;
			}
			
			current = peersSorted.get(succ.getPeerID());
			if (current == null)
			{
				logger.logToConsole("Simulator.followSuccessorPointers( ): Could not find the peer " +
					"from 'sortedPeers' after " + count + " pointers.",
					3, "Simulator");
				
				return -1;
			}
			
			count++;
		} while (count < stopLimit);
		
		logger.logToConsole("Simulator.followSuccessorPointers( ): There appears to be a loop. " +
				"Went through " + count + " pointers.",
				3, "Simulator");
		
		return -1;
	}
	
	void collectDataRedir()
	{	}
	
	/**
	 * The value stored for getNetworkSize is the verifyLinks result. When that result is negative,
	 * the successor-walk size is used instead, with successful joins minus leaves as the fallback.
	 */
	private void collectDataSelfTuning()
	{
		// Debug
		int result = verifyLinks();
		
		if (result < 0)
		{						
			int realSize = followSuccessorPointers();
			
			if (realSize < 0)
			{
				realSize = SimuPeer.getSuccessfulJoins() - SimuPeer.getLeaveCount();
			}
			getSizeEstimates(realSize, SimuPeer.getSuccessfulJoins());
			result = realSize;
		}
		else
		{
			getSizeEstimates(result, successfullyCompletedJoins);
		}
		
		latestRealNetworkSize = result;
	}
	
	public static int getNetworkSize()
	{
		return latestRealNetworkSize;
	}
	
	/**
	 * Prints the join and leave counters. Pending joins are peers that reported a join but have
	 * not yet been passed by a successor walk. Runs on the p command and at the start of every
	 * phase.
	 */
	private void checkSize()
	{
		// Debug experiment: verify the links
		int result = verifyLinks();
		
		if (result < 0)
		{						
			int realSize = followSuccessorPointers();
			
			if (realSize < 0)
			{
				realSize = SimuPeer.getSuccessfulJoins() - SimuPeer.getLeaveCount();
			}
			logger.logToConsole("Simulator.checkSize( ): Successful joins - leave count = "
				+ realSize, 3, "Simulator");
		}
		
		// Regular print
		logger.logToConsole("Simulator.checkSize( ): successfully completed joins: "
			+ successfullyCompletedJoins + ", pending joins: " + recentlyJoinedPeers.size() +
			", failed joins: " + SimuPeer.getFailedJoins() + ", leaves: " +
			SimuPeer.getLeaveCount() + ", of which crashes: " + SimuPeer.getCrashCount(),
			3);
	}
	
	/**
	 * Link verification is not performed; always returns 0.
	 */
	private int verifyLinks()
	{
		return 0;
	}
	
	/**
	 * Called by Simulator to find a particular peer identified by 'pid', if it exists only.
	 * @param pid
	 * @return
	 * A reference to the SimuPeer instance or 'null'.
	 */
	public SimuPeer findPeer(PeerID pid)
	{
		// Hack to get the bootstrap peer
		if (bootstrapPeer.getPeerID().compareTo(pid) == 0)
		{
			return bootstrapPeer;
		}
		
		// Other peers are found by a linear scan over every leave-time group, so each lookup costs
		// O(n).
		Collection<Vector<SimuPeer>> values = peersSorted.values();
		Iterator<Vector<SimuPeer>> iter = values.iterator();
		while (iter.hasNext())
		{
			Vector<SimuPeer> v = iter.next();
			for (int i = 0; i < v.size(); i++)
			{
				SimuPeer sp = v.elementAt(i);
				if (sp.getPeerID().compareTo(pid) == 0)
				{
					return sp;
				}
			}
		}
		return null;
	}
	
	/**
	 * Note: no longer used
	 */
	private void getRedirStats(int realSize, int completedJoins)
	{	
		int countAll = 0;
		
		Vector<Integer> turnClients = new Vector<Integer>();
		Vector<Integer> redirRecords = new Vector<Integer>();
		Vector<Integer> redirPointersPerRecord = new Vector<Integer>();
		Vector<Integer> redirMessagesReceived = new Vector<Integer>();
		Vector<Integer> redirMsgsRecvPerRecHolder = new Vector<Integer>();
		
		int redirTreeNodes = 0;
		int redirServiceProviderPointers = 0;
		MySet turnServers = new MySet();
		
		int highestLoad = 0;
		
		int redirBytesStored = 0;
		int allBytesStored = 0;
		
		int peersStoringRedirRecords = 0;
		
		// Gather statistics from all the peers
		synchronized(peersSorted)
		{
			Collection<Vector<SimuPeer>> values = peersSorted.values();
			Iterator<Vector<SimuPeer>> iter = values.iterator();
			while (iter.hasNext())
			{
				Vector<SimuPeer> v = iter.next();
				for (int i = 0; i < v.size(); i++)
				{
					SimuPeer sp = v.elementAt(i);
					
					int clients = sp.getNumberOfTurnClients();
					
					if (clients > 30)
					{
						System.out.println("Simulator.getRedirStats( ): A TURN server has "
							+ clients + " clients: "
							+ sp.getChordData().getLocalPeerData().toString(2));
					}
					
					if (sp.getChordData().getIsLocalPeerTURNServer())
					{
						turnClients.addElement(new Integer(clients));
						if (clients > highestLoad)
						{
							highestLoad = clients;
						}
					}
					
					// ReDiR records
					RedirStats rs = sp.getChordData().getRedir().getStats();
					rs.updateAverage(9, clients);
					
					// Records of all types, measure total storage
					// requirement
					ResourceRecordTable rrt =
						sp.getChordData().getResourceObjectTable();
					Vector objects = rrt.getAllObjects();
					
					int contactRecordsStored = 0;
					
					for (int k = 0; k < objects.size(); k++)
					{
						ResourceRecord rr = (ResourceRecord) objects.elementAt(k);
						allBytesStored += rr.getLengthEstimate();
						if (rr instanceof ContactRecord)
						{
							contactRecordsStored++;
						}
					}
					rs.updateAverage(11,
						contactRecordsStored);
					
					Vector recs = rrt.getRecordsOfKind(
						4);
					
					int redirServiceProviders = 0;
					int redirMessageCount = rs.getCounter(6);
					
					if (!recs.isEmpty())
					{
						redirMsgsRecvPerRecHolder.
							addElement(new Integer(redirMessageCount));
						
						peersStoringRedirRecords++;
					}
					
					for (int k = 0; k < recs.size(); k++)
					{
						DictionaryRecord dr = (DictionaryRecord) recs.elementAt(k);
						
						redirServiceProviders += dr.getEntries().size();
						redirPointersPerRecord.addElement(new Integer(dr.getEntries().size()));
						for (int m = 0; m < dr.getEntries().size(); m++)
						{
							DictionaryEntry de = (DictionaryEntry)dr.getEntries().elementAt(m);
							ByteArray ba = new ByteArray(de.getKey());
							
							turnServers.put(ba.toHexStringWithoutSpaces(), ba);
							
							redirBytesStored += de.getLength();
						}
					}
					
					int redirCount = recs.size();
					redirRecords.addElement(new Integer(redirCount));
					
					countAll++;
					redirTreeNodes += redirCount;
					redirServiceProviderPointers += redirServiceProviders;
					
					rs.updateAverage(7,
						redirServiceProviders);
					rs.updateAverage(8,
						redirMessageCount);
					rs.clearCounter(6);
					
					int lpCount = rs.getCounter(7);
					rs.updateAverage(10, lpCount);
					rs.clearCounter(7);
					
					if (!sp.getConfigData().getBooleanProperty("bootstrapMode"))
					{
						redirMessagesReceived.addElement(new Integer(redirMessageCount));
					}
				}
			}
		}
		
		System.out.println("Simulator.getRedirStats( ): ReDiR tree nodes: " + redirTreeNodes +
			", pointers: " + redirServiceProviderPointers + ", unique service providers: " +
			turnServers.size() + ", highest load: " + highestLoad);
		
		String clients = "";
		String records = "";
		String messages = "";
		String pointersPerRecord = "";
		String messagesPerRecordHolder = "";
		
		for (int i = 0; i < countAll - 1; i++)
		{
			records += redirRecords.elementAt(i) + DELIM;
			messages += redirMessagesReceived.elementAt(i) + DELIM;
		}
		
		if (countAll == 0)
		{
			records = "0";
			messages = "0";
		}
		else
		{
			records += redirRecords.elementAt(countAll - 1);
			messages += redirMessagesReceived.elementAt(countAll - 1);
		}
		
		for (int i = 0; i < redirPointersPerRecord.size() - 1; i++)
		{
			pointersPerRecord += redirPointersPerRecord.elementAt(i) + DELIM;
		}
		if (redirPointersPerRecord.size() == 0)
		{
			pointersPerRecord = "0";
		}
		else
		{
			pointersPerRecord += redirPointersPerRecord.elementAt(redirPointersPerRecord.size() - 1);
		}
		
		for (int i = 0; i < turnClients.size() - 1; i++)
		{
			clients += turnClients.elementAt(i) + DELIM;
		}
		if (turnClients.size() == 0)
		{
			clients = "0";
		}
		else
		{
			clients += turnClients.elementAt(turnClients.size() - 1);
		}
		
		for (int i = 0; i < redirMsgsRecvPerRecHolder.size(); i++)
		{
			messagesPerRecordHolder += redirMsgsRecvPerRecHolder.elementAt(i) + DELIM;
		}
		
		if (redirMsgsRecvPerRecHolder.isEmpty())
		{
			messagesPerRecordHolder = "0";
		}
		else
		{
			messagesPerRecordHolder +=
				redirMsgsRecvPerRecHolder.elementAt(redirMsgsRecvPerRecHolder.size() - 1);
		}
		
		int allJoins = SimuPeer.getSuccessfulJoins();
		int allLeaves = SimuPeer.getLeaveCount();
		
		if (estimationRoundCount % WRITE_EVERY_NTH_ESTIMATE_TO_FILE == 0)
		{
			try
			{
				selfTuningResultsFile.write(
					realSize + DELIM +
					TimerService.getInstance().currentTime() + DELIM +
					allJoins + DELIM +
					allLeaves + DELIM +
					completedJoins + DELIM +
					turnServers.size() + DELIM +
					redirBytesStored + DELIM + 
					allBytesStored + DELIM +
					redirServiceProviderPointers + DELIM +
					redirTreeNodes + DELIM +
					peersStoringRedirRecords);					
				
				selfTuningResultsFile.newLine();
				selfTuningResultsFile.write(clients);
				selfTuningResultsFile.newLine();
				
				selfTuningResultsFile.write(records);
				selfTuningResultsFile.newLine();
				selfTuningResultsFile.write(messages);
				
				selfTuningResultsFile.newLine();
				selfTuningResultsFile.write(pointersPerRecord);
				selfTuningResultsFile.newLine();
				selfTuningResultsFile.write(messagesPerRecordHolder);
				selfTuningResultsFile.newLine();
			}
			catch (IOException e)
			{
				System.err.println("Simulator.getRedirStats( ): An exception was caught: "
					+ e.toString());
			}
		}
		System.out.println("Simulator.getRedirStats( ): All: " + countAll);
		
		logger.logToConsole("Simulator.getRedirStats( ): successfully completed joins: "
			+ successfullyCompletedJoins + ", pending joins: " + recentlyJoinedPeers.size() +
			", failed joins: " + SimuPeer.getFailedJoins() + ", leaves: " +
			SimuPeer.getLeaveCount() + ", of which crashes: " + SimuPeer.getCrashCount(),
			3);
	}
	
	/**
	 * Called by Simulator sporadically in order to collect/print data from SimuPeers
	 */
	private void getSizeEstimates(int realSize, int completedJoins)
	{	
		// Asks each peer's self-tuner for a stabilization record and keeps the network size, join
		// rate and leave rate of every non-null record. The three lists are joined with DELIM, or
		// set to "0" when no record came back. On every fourth call, a header line
		// realSize;time;allJoins;allLeaves;completedJoins and the three lists are appended to the
		// self-tuning results file. Write errors are printed, not thrown.
		int countAll = 0;
		int countNonNull = 0;
		
		Vector<Integer> nwSizes = new Vector<Integer>();
		Vector<Double> joinRates = new Vector<Double>();
		Vector<Double> leaveRates = new Vector<Double>();
		
		// Gather statistics from all the peers
		synchronized(peersSorted)
		{
			Collection<Vector<SimuPeer>> values = peersSorted.values();
			Iterator<Vector<SimuPeer>> iter = values.iterator();
			while (iter.hasNext())
			{
				Vector<SimuPeer> v = iter.next();
				for (int j = 0; j < v.size(); j++)
				{
					SimuPeer sp = v.elementAt(j);
					ChordStateContext context = new ChordStateContext(sp.getChordData(), logger);
					
					SelfTuningRecord str = 
						sp.getChordData().getSelfTuner().calculateStabilizationInterval(context);
					if (str != null)
					{
						countNonNull++;
						nwSizes.addElement(new Integer(str.getNetworkSize()));
						joinRates.addElement(new Double(str.getJoinRate()));
						leaveRates.addElement(new Double(str.getLeaveRate()));
					}
					
					countAll++;
				}
			}
		}
		
		String sizes = "";
		String joins = "";
		String leaves = "";
		
		// The loop stops one element short and the last element is appended after it, so no
		// trailing delimiter is written: sizes 98, 101 and 100 become "98;101;100".
		for (int i = 0; i < countNonNull - 1; i++)
		{
			sizes += nwSizes.elementAt(i) + DELIM;
			joins += joinRates.elementAt(i) + DELIM;
			leaves += leaveRates.elementAt(i) + DELIM;
		}
		
		if (countNonNull == 0)
		{
			sizes = "0";
			joins = "0";
			leaves = "0";
		}
		else
		{
			sizes += nwSizes.elementAt(countNonNull - 1);
			joins += joinRates.elementAt(countNonNull - 1);
			leaves += leaveRates.elementAt(countNonNull - 1);
		}
		
		int allJoins = SimuPeer.getSuccessfulJoins();
		int allLeaves = SimuPeer.getLeaveCount();
		
		// Incremented before the test, so the first write to the file happens on the fourth call.
		estimationRoundCount++;
		if (estimationRoundCount % WRITE_EVERY_NTH_ESTIMATE_TO_FILE == 0)
		{
			try
			{
				selfTuningResultsFile.write(
					realSize + DELIM +
					TimerService.getInstance().currentTime() + DELIM +
					allJoins + DELIM +
					allLeaves + DELIM +
					completedJoins);					
				
				selfTuningResultsFile.newLine();
				selfTuningResultsFile.write(sizes);
				selfTuningResultsFile.newLine();
				
				selfTuningResultsFile.write(joins);
				selfTuningResultsFile.newLine();
				selfTuningResultsFile.write(leaves);
				selfTuningResultsFile.newLine();
			}
			catch (IOException e)
			{
				System.err.println("Simulator.getSizeEstimates( ): An exception was caught: "
					+ e.toString());
			}
		}
		System.out.println("Simulator.getSizeEstimates( ): Non-null: " + countNonNull +
			", all: " + countAll);
		
		logger.logToConsole("Simulator.getSizeEstimates( ): successfully completed joins: "
			+ successfullyCompletedJoins + ", pending joins: " + recentlyJoinedPeers.size() +
			", failed joins: " + SimuPeer.getFailedJoins() + ", leaves: " +
			SimuPeer.getLeaveCount() + ", of which crashes: " + SimuPeer.getCrashCount(),
			3);
	}
	
	/**
	 * For every peer, counts how many finger entries across all peers point to it, which takes n ×
	 * n × F comparisons for n peers with F fingers each. The output has one line per peer: a value
	 * derived from the first four bytes of its ID through BitOperations calls, then the count. The
	 * file name carries the simulated time in ms, so each hourly run creates a new file.
	 */
	void checkFingers()
	{
		logger.enter("Simulator.checkFingers()");
		
		// Traverse over all peers, gathering statistics on the fingers!
		Collection<Vector<SimuPeer>> values = peersSorted.values();
		Iterator<Vector<SimuPeer>> iter = values.iterator();

		Vector<SimuPeer> allPeers = new Vector<SimuPeer>();
		
		while (iter.hasNext())
		{
			Vector<SimuPeer> v = iter.next();
			for (int i = 0; i < v.size(); i++)
			{
				SimuPeer sp = v.elementAt(i);
				allPeers.addElement(sp);
			}
		}
		logger.logToConsole(("Simulator.checkFingers( ): Number of all peers: " +
								allPeers.size()), 3);
		
		int[] counts = new int[allPeers.size()];
		
		for (int i = 0; i < allPeers.size(); i++)
		{
			SimuPeer temp = allPeers.elementAt(i);
			PeerID pid = temp.getPeerID();

			// Go through all fingers of all peers and count!
			for (int k = 0; k < allPeers.size(); k++)
			{
				SimuPeer sp = allPeers.elementAt(k);
				ChordRoutingTable crt = sp.getChordData().getRoutingTable();
				FingerTable ft = crt.getFingerTable();
				for (int m = 0; m < ft.size(); m++)
				{
					Finger f = ft.elementAt(m);
					// Fingers that are null or have no peer are skipped, so entries not yet filled
					// in do not break the count.
					if (f != null && f.getPeer() != null && f.getPeer().getPeerID().compareTo(pid) == 0)
					{
						counts[i]++;
					}
				}
			}
		}
		
		String output = "";
		for (int i = 0; i < counts.length; i++)
		{
			PeerID id = allPeers.elementAt(i).getPeerID();
			byte[] bytes = id.getId().getBytes();
			
			int first4Bytes = BitOperations.mergeBytesToInt(bytes[0], 
				bytes[1], bytes[2], bytes[3]);
			
			first4Bytes = BitOperations.getBitsInIntAsInt(first4Bytes, 1, 31);
			first4Bytes = BitOperations.setBitInInt(first4Bytes, 31, 0);
			output += first4Bytes + DELIM + counts[i] + "\n";
		}
		
		long time = MyTimer.getTime();
		createFileWriteAndClose(output, "fingerCounts_" + time + ".txt");
		
		logger.exit("Simulator.checkFingers()");
	}
	
	/**
	 * If the file cannot be opened or written, the text is printed to standard output instead, so
	 * the data are not lost; the method returns without throwing.
	 */
	public void createFileWriteAndClose(String text, String filename)
	{
		BufferedWriter bw = null;
		try
		{
			bw = new BufferedWriter(new FileWriter(filename));
		}
		catch (Exception e)
		{
			System.err.println("Simulator.createFileWriteAndClose( ): An Exception was caught: " +
				e.toString());
			e.printStackTrace();
			System.out.println(text);
			return;
		}
		
		try
		{
			bw.write(text);
		}
		catch (IOException e)
		{
			System.err.println("Simulator.createFileWriteAndClose( ): An IOException was caught: " +
				e.toString());
			e.printStackTrace();
			System.out.println(text);
			return;
		}
		
		try
		{
			bw.flush();
			bw.close();
		}
		catch(Exception e)
		{
			System.err.println("Simulator.createFileWriteAndClose( ): An Exception was caught: " +
				e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Includes the bootstrap peer and each launched peer whose start did not throw.
	 */
	public int getPeersStarted()
	{
		return peersStarted;
	}
	
	/**
	 * An estimate computed from the script in readSimuScriptFile, not a count of peers actually
	 * started.
	 */
	public int getTotalNumberOfPeers()
	{
		return totalNumberOfPeersDuringSimulation;
	}
	
	/**
	 * Returns a random active SimuPeer from the inside if the current simulation scenario.
	 * @return
	 * A SimuPeer if one is found and null otherwise.
	 */
	public SimuPeer getRandomActivePeer()
	{
		// The choice is left to PeerTreeMap.getRandomPeer under the map's lock; per the Javadoc,
		// the result can be null when no peer is found.
		SimuPeer randomPeer;
		synchronized(peersSorted)
		{			
			randomPeer = peersSorted.getRandomPeer();
		}
		
		return randomPeer;
	}
}
