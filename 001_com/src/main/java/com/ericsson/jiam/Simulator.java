/*
 * Runs a simulation of a Chord-style peer overlay on simulated timers: it reads a script of
 * phases, starts a root peer, launches further peers at exponentially distributed intervals and
 * makes them leave or crash in leave-time order. The shared state is sortedPeers, which groups
 * peers by leave time. addPeer, makePeersLeave, reassignLeaveTimes and the statistics writers use
 * it, most of them while synchronized on it. main calls create and then simulate, which reads
 * script.txt, starts the first phase, joins the root, starts the simulated timer service and then
 * waits for console commands. Each phase schedules a SimulatorTask for the phase's duration. When
 * the script rows run out, terminate writes the final statistics files and the process exits.
 * createRing and its helpers can also build a ring directly, filling every peer's successor,
 * predecessor and finger entries without message exchange.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.Finger;
import com.ericsson.p2psip.chord.FingerTable;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.bits.ByteArray;
import com.ericsson.p2psip.crawler.MeasurementData2;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.log.Logger;
import com.ericsson.p2psip.redir.Counters;
import com.ericsson.p2psip.redir.ExpiringEntry;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.SimulatedTimerService;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.timer.TimerService;
import com.ericsson.p2psip.transport.PeerIO;
import com.ericsson.p2psip.tuning.PeerEstimate;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.CircularLinkedList;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DictionaryRecord;
import com.ericsson.p2psip.util.ExponentialRandom;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.ListCursor;
import com.ericsson.p2psip.util.ObjectTable;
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

public class Simulator {
	/**
	 * Compile-time switches. Of these, this class itself tests only enableSizeStats,
	 * enableLaunchTimer and enableCrashMode.
	 */
	public static final boolean enableTraceLogs = false;
	public static final boolean enableDebugDump = false;
	public static final boolean enableSortedOutput = true;
	/**
	 * Used for every seconds-to-milliseconds conversion in this class, including script durations,
	 * session lengths and the measurement duration.
	 */
	public static final int msPerSecond = 1000;
	public static final boolean enableRingChecks = true;
	public static final boolean enableFingerStats = true;
	public static final boolean enableSizeStats = true;
	public static final boolean enableRedirStats = true;
	private static final boolean enableDetailedOutput = false;
	private static final boolean enableResultFile = true;
	public static final boolean enableLeaveTimers = true;
	public static final boolean enableVerboseJoin = false;
	public static final boolean enableLaunchTimer = true;
	public static final boolean enableCrashMode = true;
	public static final int statusLogInterval = 10;
	public static final int unusedLimit = 11;
    
	/**
	 * Fixed seeds make runs repeatable. simSeed seeds both joinRandom and crashRandom, and
	 * sessionSeed seeds sessionRandom.
	 */
	private static final long simSeed = 3456789L;
	private static final long sessionSeed = 9876543L;
	/**
	 * Port bases. The root takes these values and each later peer built by the simulator gets the
	 * next higher pair.
	 */
	public static final int defaultP2pPort = 7080;
	private static final int defaultSipPort = 5060;	
	private static final int oneHourMs = 3600000;
	private static final int fifteenSecondsMs = 15000; // The rate at which self-tuning data is collected
	private static final int statsSampleInterval = 4; // Statistics are written only on every statsSampleInterval:th call
	/**
	 * Incremented only by writeSizeEstimates. Both writers emit a record only when it is a
	 * multiple of statsSampleInterval.
	 */
	private int statsSampleCounter;
	private static final String SCRIPT_FILE_NAME = "script.txt"; // Contents: join/leave/duration per row
	public static final String FIELD_SEPARATOR = ";"; // Used in statistics files to separate fields
	private static final String SELF_TUNING_FILE_NAME = "selfTuningResults.txt";
	
	/**
	 * Mean delay in ms between peer launches. The default is overwritten from the config in
	 * simulate and then by column 0 of each script row.
	 */
	int joinDelayInterval = 1000;
	/**
	 * Mean session length in seconds; it is multiplied by msPerSecond wherever it is used. A phase
	 * with a zero leave interval sets it to Integer.MAX_VALUE.
	 */
	private int minUptime;
	/**
	 * Set in main before simulate reads console commands from it.
	 */
	private static BufferedReader stdinReader;	
	private SimuPeer rootPeer;
	private String configFile;
	private long startTimeMs;
	private ScheduledTask launchPeersTimer;
	private ScheduledTask makeLeaveTimer;
	private ScheduledTask hourlyTimer; // This timer causes the status report and statistics to be printed out every hour
	private ScheduledTask fifteenSecondTimer; // The future event that causes self-tuning statistics to be collected periodically
	private ScheduledTask simuScriptTimer;
	int nextP2pPort;
	int nextSipPort;
	int peersToStart;
	int peersStarted;
	/**
	 * Peers grouped by leave time in ms. values() yields Vectors of SimuPeer. Code that must not
	 * interleave with leaves or re-timing synchronizes on this object.
	 */
	TimeIndexedStore sortedPeers;
	/**
	 * Running sum in ms of every join delay drawn so far. It is shared by
	 * assignJoinAndSessionTimes and startLaunchPeersTimer, so launch times keep growing across
	 * phases.
	 */
	private double joinDelayAccumulator;
	private static Simulator instance = null;
	Log logger = Log.create( "Simulator" );
	private Vector simuScriptEntries; // Vector consisting of int arrays. The join interval is at position 0, leave interval at 1, duration at 2
	private int scriptIndex;
	/**
	 * Created by readScriptFile. It stays null until then, which is why startLaunchPeersTimer
	 * checks it before adding a sample.
	 */
	private IatStats statistics;
	/**
	 * Maps a peer ID's bit string to the PeerID. addPeer fills it, and followSuccessorPointers
	 * removes a peer once that peer shows up as someone's successor.
	 */
	private Hashtable pendingJoins;
	/**
	 * Counts removals from pendingJoins only. It is a separate figure from
	 * SimuPeer.getSuccessfulJoins().
	 */
	private int successfulJoins;
	/**
	 * Sum over script rows with a positive join interval of 1000*duration/joinInterval, i.e. the
	 * number of joins each phase should produce. A row 500;0;60 adds 60000/500 = 120.
	 */
	private int scriptJoinTotal;
	/**
	 * Opened by the constructor, which truncates selfTuningResults.txt. Both statistics writers
	 * append to it, and terminate flushes and closes it.
	 */
	private BufferedWriter statsWriter;
	private ExponentialRandom joinRandom;
	private ExponentialRandom sessionRandom = new ExponentialRandom( sessionSeed );
	private Random crashRandom;
	/**
	 * Last value stored by updateSizeEstimate. It is static so other classes can read it through
	 * getEstimatedNetworkSize. Before the first update it is 0.
	 */
	private static int estimatedNetworkSize = 0;
    
	/**
	 * Lazily builds the single Simulator. Once it exists, later calls return it and ignore their
	 * args.
	 */
	public static Simulator create( String[] args )
	{
		if (instance==null)
		{
			instance = new Simulator( args );
		}
        
		return instance;
	}
    
	/**
	 * Throws NullPointerException when create has not run yet, so callers must not run before main
	 * has built the simulator.
	 */
	public static Simulator getInstance()
	{
		if (instance==null)
		{
			throw new NullPointerException( "Simulator.getInstance( ): Simulator is still NULL!" );
		}
        
		return instance;
	}
    
	/**
	 * Parses script.txt from the working directory into simuScriptEntries as int[3] rows. It also
	 * resets the row index and the inter-arrival statistics and adds each row's expected join
	 * count to scriptJoinTotal.
	 */
	private void readScriptFile() throws IOException
	{
		statistics = new IatStats();
		scriptIndex = 0;
		simuScriptEntries = new Vector();
        
		BufferedReader bufReader = null;
        
		try
		{
			// A missing or unreadable script ends the process with status 0.
			bufReader = new BufferedReader( new FileReader( SCRIPT_FILE_NAME ) );
		}
		catch (Exception e)
		{
			System.err.println( "Simulator.readSimuScriptFile( ): ERROR: Could not open input file '" + SCRIPT_FILE_NAME + "': " + e.toString() );
			e.printStackTrace();
			System.exit( 0 );
		}
        
		String line = "";
        
		// line starts as "" only to enter the loop. Reading actually stops at the break below.
		while (line != null)
		{
			String rowString = bufReader.readLine();
            
			// End of file or a blank line ends reading, so any rows after the first blank line are
			// ignored.
			if ((rowString == null) ||
					(rowString.length() == 0))
			{
				break;
			}
            
			// Rows are trimmed first, so a '#' that follows leading spaces still marks a comment
			// row.
			line = rowString.trim();
            
			if (line.charAt( 0 ) == '#')
			{
				continue;
			}
            
			// A row with fewer than three fields makes nextToken throw NoSuchElementException
			// outside the inner try. It propagates to simulate, which prints it and exits. Fields
			// after the third are ignored.
			StringTokenizer st = new StringTokenizer( line, FIELD_SEPARATOR );
			String joinIntervalString = st.nextToken();
			String leaveIntervalString = st.nextToken();
			String durationString = st.nextToken();
            
			try
			{
				int[] timingInfo = new int[ 3 ];
                
				timingInfo[ 0 ] = Integer.parseInt( joinIntervalString );
				timingInfo[ 1 ] = Integer.parseInt( leaveIntervalString );
				timingInfo[ 2 ] = Integer.parseInt( durationString );
                
				simuScriptEntries.addElement( timingInfo );
                
				// Rows with a zero join interval, including the all-zero sensor row, add nothing;
				// this also avoids a division by zero.
				if (timingInfo[ 0 ] > 0)
				{
					// Integer division: duration 90 s with a 700 ms interval gives 90000/700 =
					// 128.
					int delay = (Simulator.msPerSecond * timingInfo[ 2 ]) / timingInfo[ 0 ];
					scriptJoinTotal += delay;
				}
			}
			catch (Exception e)
			{
				System.err.println( "Simulator.readSimuScriptFile: ERROR while setting variables based on config file!" );
				e.printStackTrace();
				System.exit( 0 );
			}
		}
        
		bufReader.close();
	}
    
	/**
	 * Exits via reportInvalidConfig unless minUptime is at least peersToStart and networkSize
	 * equals peersToStart. For example, 100 peers with minUptime 50 fails the first test.
	 */
	private void checkConfig( ConfigData configData, int peersToStart )
	{
		if (configData.getIntProperty( "minUptime" ) < peersToStart)
		{
			reportInvalidConfig( "uptime < peers to start" );
		}
        
		if (configData.getIntProperty( "networkSize" ) != peersToStart)
		{
			reportInvalidConfig( "Network size != peersToStart" );
		}
	}
    
	/**
	 * Prints the reason and ends the process with status 1.
	 */
	private void reportInvalidConfig( String message )
	{
		System.err.println( "Invalid config settings: " + message );
		System.exit( 1 );
	}
    
	/**
	 * Only prepares state; no peer is created here. args[0] must be the config file path.
	 */
	private Simulator( String[] args )
	{
		joinRandom = new ExponentialRandom( simSeed );
		crashRandom = new Random( simSeed );
		scriptJoinTotal = 0;
		pendingJoins = new Hashtable();
		successfulJoins = 0;
        
		joinDelayAccumulator = 0.0;
        
		nextP2pPort = defaultP2pPort;
		nextSipPort = defaultSipPort;
		peersStarted = 0;
		// Wall-clock start, used by getUptimeSeconds to compare real time with simulated time.
		startTimeMs = (new Date()).getTime();
		statsSampleCounter = 0;
        
		configFile = args[ 0 ];
        
		sortedPeers = new TimeIndexedStore();
        
		try
		{
			statsWriter = new BufferedWriter( new FileWriter( SELF_TUNING_FILE_NAME ) );
		}
		catch (Exception e)
		{
			System.err.println( "Simulator.<init>( ): An exception was caught: " + e.toString() );
			e.printStackTrace();
			System.exit( 1 );
		}
        
		// Switches timers and the timer service to simulated time and silences the logger. This
		// happens before simulate creates any peer or timer.
		TimerFacade.setSimulated( true );
		TimerService.setSimulation( true );
		Logger.getInstance().setSuppressed( true );
	}
    
	/**
	 * Runs the whole session. It starts the root with the config, validates args[1] against it,
	 * loads the script and starts the first phase. It then joins the root, starts the simulated
	 * clock and loops on console input until 'q' ends the process.
	 */
	public void simulate( String[] args )
	{
		// The root gets the base ports, and the counters advance so the next peer built does not
		// reuse them.
		rootPeer = new SimuPeer( true, nextP2pPort, nextSipPort );
		rootPeer.start( configFile, null );
        
		nextP2pPort++;
		nextSipPort++;
        
		Logger.getInstance().setModuleName( "n/a" );
        
		// A non-numeric second argument throws NumberFormatException here; simulate does not catch
		// it.
		peersToStart = Integer.parseInt( args[ 1 ] );
        
		checkConfig( rootPeer.getConfig(), peersToStart );
        
		// From here on, joinDelayInterval and minUptime come from the root's config. The first
		// script row then overrides joinDelayInterval again.
		joinDelayInterval = rootPeer.getConfig().getIntProperty( "joinDelayInterval" );
		minUptime = rootPeer.getConfig().getIntProperty( "minUptime" );
        
		logger.log( "Simulator.simulate( ): Using the simulation script mode.", 3, "Simulator" );
        
		try
		{
			readScriptFile();
		}
		catch (Exception e)
		{
			System.err.println( "Simulator.simulate( ): An exception was caught: " + e.toString() );
			e.printStackTrace();
			System.exit( 0 );
		}
        
		// The first phase is set up before the root joins and before the simulated timer service
		// starts, so its timers already exist when the clock begins.
		simuScriptTimerFired();
        
		rootPeer.join();
        
		peersStarted++;
        
		((SimulatedTimerService)TimerService.getInstance()).start();
        
		// Self-tuning data collection is scheduled only after the timer service has started.
		scheduleFifteenSecondTimer();
        
		// 'q' shuts down in order: optional transport report, transport, logger, final statistics,
		// exit. 'p' logs the current size counters.
		while (true)
		{
			System.out.println( "Press 'q' to quit." );
			String command = AppUtils.readLine( stdinReader );
            
			if (command.equalsIgnoreCase( "q" ))
			{
				// A negative overlay status makes the root's transport statistics be reported
				// before shutdown.
				if (rootPeer.getOverlay().getStatus() < 0)
				{
					ChordUtils.report( rootPeer.getStack().getTransport().getStatistics() );
				}
                
				rootPeer.getStack().getTransport().shutdown();
                
				Logger.getInstance().close();
                
				terminate();
                
				System.exit( 0 );
			}
			else if (command.equalsIgnoreCase( "p" ))
			{
				checkSize();
			}
			else
			{
				System.out.println( "Unknown command: '" + command + "'" );
			}
		}
	}
    
	/**
	 * Writes every final result: the self-tuning file is closed, a summary goes to stdout, every
	 * peer still in sortedPeers reports, and root traffic totals are added to the Reporter text.
	 * Then srv_dsc_stats.txt and simuStats.txt are written. Each failure is printed and the
	 * remaining steps still run.
	 */
	final void terminate()
	{
		try
		{
			// The self-tuning file is flushed and closed first, so its contents are kept even if a
			// later step fails.
			statsWriter.flush();
			statsWriter.close();
		}
		catch (Exception e)
		{
			System.err.println( "Simulator.terminate( ): An exception was caught: " + e.toString() );
			e.printStackTrace();
		}
        
		long simulatedTimeSeconds = TimerFacade.currentTime() / msPerSecond;
		long uptimeSeconds = getUptimeSeconds();
		String finalMessage = "Statistics:\n------------8<------------\n" + statistics.toString() + "\n";
		finalMessage += "Duration:\t" + uptimeSeconds + "s\n";
		finalMessage += "Simulated time:\t" + simulatedTimeSeconds + "s\n";
		// Wall seconds per simulated second. 120 s of real time for 3600 s of simulated time gives
		// about 0.033.
		finalMessage += "Ratio:\t\t" + ((double)uptimeSeconds / (double)simulatedTimeSeconds) + "\n";
		finalMessage += "------------>8------------\n";
		System.out.println( finalMessage );
        
		System.out.println( "\nCollecting the rest of the results." );
        
		// Only peers still present in sortedPeers report; peers already removed for leaving are
		// not visited.
		Iterator peerIterator = sortedPeers.values().iterator();
        
		while (peerIterator.hasNext())
		{
			Vector peerList = (Vector)peerIterator.next();
            
			for (int index = 0; index < peerList.size(); index++)
			{
				SimuPeer simuPeer = (SimuPeer)peerList.elementAt( index );
                
				simuPeer.reportStatistics();
			}
		}
        
		String reporterInfo = Reporter.getInstance().toString();
        
		// Print the bandwidth used by the service discovery instances
        
		MeasurementData2 measurementData = rootPeer.getOverlayNode();
        
		// Byte counts are taken from the root peer's overlay node alone, which the "BP" suffix in
		// the report lines marks.
		long bytesReceivedMaintenance = measurementData.getMaintenanceBytesReceived();
		long bytesReceivedUser = measurementData.getUserBytesReceived();
		long bytesReceivedCoAP = measurementData.getCoapBytesReceived();
		long bytesReceivedCoAPkeepalive = measurementData.getCoapKeepaliveBytesReceived();
		long bytesReceivedP2PPkeepalive = measurementData.getP2ppKeepaliveBytesReceived();
        
		// The total is the sum of the five traffic categories. The sent totals below are computed
		// the same way.
		long bytesReceivedTotal = bytesReceivedMaintenance + bytesReceivedUser + bytesReceivedCoAP + bytesReceivedCoAPkeepalive + bytesReceivedP2PPkeepalive;
        
		long bytesSentMaintenance = measurementData.getMaintenanceBytesSent();
		long bytesSentUser = measurementData.getUserBytesSent();
		long bytesSentCoAP = measurementData.getCoapBytesSent();
		long bytesSentCoAPkeepalive = measurementData.getCoapKeepaliveBytesSent();
		long bytesSentP2PPkeepalive = measurementData.getP2ppKeepaliveBytesSent();
        
		long bytesSentTotal = bytesSentMaintenance + bytesSentUser + bytesSentCoAP + bytesSentCoAPkeepalive + bytesSentP2PPkeepalive;
        
		reporterInfo += "Maintenance bytes received BP: " + bytesReceivedMaintenance + "\n";
		reporterInfo += "User bytes received BP: " + bytesReceivedUser + "\n";
		reporterInfo += "CoAP bytes received BP: " + bytesReceivedCoAP + "\n";
		reporterInfo += "CoAP keepalive bytes received BP: " + bytesReceivedCoAPkeepalive + "\n";
		reporterInfo += "P2PP keepalive bytes received BP: " + bytesReceivedP2PPkeepalive + "\n";
		reporterInfo += "All bytes received BP: " + bytesReceivedTotal + "\n";
        
		reporterInfo += "Maintenance bytes sent BP: " + bytesSentMaintenance + "\n";
		reporterInfo += "User bytes sent BP: " + bytesSentUser + "\n";
		reporterInfo += "CoAP bytes sent BP: " + bytesSentCoAP + "\n";
		reporterInfo +="CoAP keepalive bytes sent BP: " + bytesSentCoAPkeepalive + "\n";
		reporterInfo += "P2PP keepalive bytes sent BP: " + bytesSentP2PPkeepalive + "\n";
		reporterInfo += "All bytes sent BP: " + bytesSentTotal + "\n";
        
		System.out.println( "\nService discovery statistics:\n" + reporterInfo );
        
		System.out.println( "\nNow creating srv_dsc_stats.txt" );
        
		try
		{
			// A failure while writing this file is printed, and simuStats.txt is still attempted.
			String statsFileName = "srv_dsc_stats.txt";
			Reporter.getInstance().writeToFile( statsFileName );
		}
		catch (Exception e)
		{
			System.err.println( "Simulator.terminate( ): ERROR: " + e.toString() );
			e.printStackTrace();
		}
        
		System.out.println( "\nCreating simuStats.txt" );
        
		try
		{
			// The header lines are fixed literal text written as they stand, not values read from
			// the config. The summary and the Reporter text follow them.
			BufferedWriter bWriter = new BufferedWriter( new FileWriter( "simuStats.txt" ) );
			bWriter.write( "b=10\n" );
			bWriter.write( "starting level=2\n" );
			bWriter.write( "level opt disc=false\n" );
			bWriter.write( "level opt reg=false\n" );
			bWriter.write( "use same seed=true\n" );
			bWriter.write( "retry failed=false\n" );
			bWriter.write( "use cache=false\n" );
			bWriter.write( "use load info=false\n" );
			bWriter.write( "parallel discovery=1\n" );
			bWriter.write( "registrations per record=1\n" );
			bWriter.write( finalMessage + "\n" + reporterInfo );
			System.out.println( "Flushing and closing." );
			bWriter.flush();
			bWriter.close();
		}
		catch (IOException e)
		{
			System.out.println( "Simulator.terminate(): WARNING: An exception was caught: " + e.toString() );
			Log.getInstance().logMessage( "Simulator.terminate( ): WARNING: An exception was caught: " + e.toString(), 2 );
			e.printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println( "Simulator.terminate( ): ERROR: " + e.toString() );
			e.printStackTrace();
		}
	}
    
	/**
	 * Places a peer in the ring. An empty ring just receives it. Otherwise the walk stops at the
	 * first member whose ID compares greater and inserts there with insertAfter. When no member
	 * compares greater, the peer is appended.
	 */
	private void insertIntoRing( SimuPeer peer, CircularLinkedList ring )
	{
		PeerID peerId = peer.getPeerId();
        
		if (ring.isEmpty())
		{
			ring.addLast( peer );
		}
		else
		{
			ListCursor cursor = ring.getFirstCursor();
            
			while (!cursor.isAtEnd())
			{
				SimuPeer currentPeer = (SimuPeer)cursor.getValue();
                
				if (currentPeer.getPeerId().compareTo( peerId ) > 0)
				{
					// We know it cannot be at the sentinel, because the sentinel has no value for simuPeer (a regular SimuPeer does)
					ring.insertAfter( cursor, peer );
                    
					break;
				}
                
				cursor.moveNext();
			}
            
			if (cursor.isAtEnd())
			{
				ring.addLast( peer );
			}
		}
	}
    
	/**
	 * Steps the cursor forward one peer. It skips the list's end position, so stepping past the
	 * last peer wraps to the first. The ring must hold at least one peer.
	 */
	private SimuPeer nextPeer( ListCursor cursor )
	{
		cursor.moveNext();
        
		if (cursor.isAtEnd())
		{
			cursor.moveNext();
		}
        
		return (SimuPeer)cursor.getValue();
	}
    
	/**
	 * Steps back one peer, skipping the sentinel so the walk wraps from the first peer to the
	 * last.
	 */
	private SimuPeer previousPeer( ListCursor cursor )
	{
		cursor.movePrevious();
        
		if (cursor.isAtSentinel())
		{
			cursor.movePrevious();
		}
        
		return (SimuPeer)cursor.getValue();
	}
    
	/**
	 * Moves forward at least once, so the peer under the cursor is never itself the answer. It
	 * loops until some peer's ID is not smaller than peerId, so callers must make sure such a peer
	 * exists; initializeFingers checks against the last peer first.
	 */
	private SimuPeer findPeerAtOrAfter( PeerID peerId, ListCursor cursor )
	{
		SimuPeer currentPeer;
        
		do
		{
			currentPeer = nextPeer( cursor );
		}
		while (currentPeer.getPeerId().compareTo( peerId ) < 0);
        
		return currentPeer;
	}
    
	/**
	 * Fills the peer's successor list with the next getCapacity() ring members. For each pair it
	 * creates connections in both directions, and records the successor's endpoint from the
	 * connection the successor holds back to this peer. On a ring smaller than the capacity the
	 * walk wraps. For example, with peers A,B,C and capacity 4, A gets B,C,A,B.
	 */
	private void initializeSuccessors( SimuPeer peer, ListCursor cursor )
	{
		ChordData chordData = peer.getNetworkContext();
		// SIM: initialize each successor, predecessor, and finger
		ChordRoutingTable routingTable = chordData.getRoutingTables();
		ConnectionManager connTable = chordData.getPersistence();
		int successorListSize = routingTable.getSuccessorList().getCapacity();
		Vector successorList = routingTable.getSuccessorList().getPeers();
        
		for (int i=0; i<successorListSize; i++)
		{
			SimuPeer successorPeer = nextPeer( cursor );
			ChordData peerData = successorPeer.getNetworkContext();
            
			try
			{
				// The connection from this peer to its successor is not kept here. It is created
				// so this peer's connection table has an entry for the successor, which
				// initializePredecessors later looks up from the other side.
				connTable.createConnection( chordData.getScheduler(), successorPeer.getNetworkContext().getNodeId(), "simu" );
				ConnectionManager peerConnections = peerData.getPersistence();
				// The successor's connection back to this peer supplies the endpoint stored in the
				// successor entry.
				P2ppIPConnection connection = peerConnections.createConnection( peerData.getScheduler(),
						peer.getNetworkContext().getNodeId(), "simu" );
				PeerIO networkIO = connection.getNetworkIO();
				IPEndpoint endpoint = new IPEndpoint( networkIO.getLocalAddress(), networkIO.getLocalPort(), "simu" );
				Peer successor = new Peer( successorPeer.getPeerId(), endpoint );
				successorList.addElement( successor );
			}
			catch (IOException e)
			{
				String message = "Simulator.initializedSuccessors( ): An IOException was caugth: " + e;
				logger.error( message );
				throw new RuntimeException( e );
			}
		}
        
		// Any list failing the SuccessorList's own validity check aborts ring creation with a
		// RuntimeException that includes the list's text.
		if (!routingTable.getSuccessorList().isValid())
		{
			String message = "Simulator.initializeSuccessors( ): An invalid successor list was generated:\n";
			message += routingTable.getSuccessorList().toString();
			throw new RuntimeException( message );
		}
	}
    
	/**
	 * Fills the predecessor list by walking backward. It needs no new connections because each
	 * predecessor created its connection to this peer during its own successor pass. For that
	 * reason every peer's successors must be built before any predecessors.
	 */
	private void initializePredecessors( SimuPeer peer, ListCursor cursor )
	{
		ChordData chordData = peer.getNetworkContext();
		ChordRoutingTable routingTable = chordData.getRoutingTables();
		int predecessorListSize =  routingTable.getPredecessorList().getCapacity();
		Vector predecessorList = routingTable.getPredecessorList().getPeers();
        
		for (int i=0; i<predecessorListSize; i++)
		{
			SimuPeer predecessorPeer = previousPeer( cursor );
			P2ppIPConnection connInfo = predecessorPeer.getNetworkContext().getPersistence().findConnection(
					chordData.getNodeId() );
            
			// The connection is missing when the i-th predecessor did not reach this peer during
			// its successor walk. Ring creation then stops with a NullPointerException.
			if (connInfo == null)
			{
				String message = "Simulator.initializePredecessors( ): Could not find this peer from its predecessor's (" + (i+1) + ") connection table!";
				logger.error( message );
				throw new NullPointerException( message );
			}
            
			PeerIO networkIO = connInfo.getNetworkIO();
			IPEndpoint endpoint = null;
            
			try
			{
				endpoint = new IPEndpoint( networkIO.getLocalAddress(), networkIO.getLocalPort() );
			}
			catch (IOException e)
			{
				String message = "Simulator.initializePredecessors( ): An IOException was caught: " + e;
				logger.error( message );
				throw new RuntimeException( message );
			}
            
			predecessorList.addElement( new Peer( predecessorPeer.getPeerId(), endpoint ) );
		}
	}
    
	/**
	 * For each finger, finds the ring member for the finger's start ID and points the finger at
	 * it. It reuses an existing connection to that member or creates a pair, and marks the finger
	 * pending through a MessageContext.
	 */
	private void initializeFingers( SimuPeer peer, ListCursor cursor )
	{
		ChordData chordData = peer.getNetworkContext();
		MessageContext context = new MessageContext( chordData, logger );
		ChordRoutingTable routingTable = chordData.getRoutingTables();
		int fingerTableSize = routingTable.getFingerTable().size();
		FingerTable fingerTable = routingTable.getFingerTable();
		ListCursor tmpCursor;
		PeerID lastPeerId;
		// The last member's ID is the wrap limit: any finger start that compares greater goes to
		// the first member, which also keeps findPeerAtOrAfter from looping forever.
		lastPeerId = ((SimuPeer)cursor.getList().getLastCursor().getValue()).getPeerId();
        
		for (int i=0; i<fingerTableSize; i++)
		{
			// A fresh cursor per finger makes each search start from this peer rather than from
			// where the previous finger's search stopped.
			tmpCursor = new ListCursor( cursor.getNode(), cursor.getList() );
			Finger currentFinger = fingerTable.getFinger( i );
			PeerID fingerId = currentFinger.getStart();
			SimuPeer fingerPeer;
            
			if (fingerId.compareTo( lastPeerId ) > 0)
			{
				fingerPeer = (SimuPeer)cursor.getList().getFirstCursor().getValue();
			}
			else
			{
				fingerPeer = findPeerAtOrAfter( fingerId, tmpCursor );
			}
            
			ChordData fingerData = null;
			IPEndpoint endpoint = null;
			P2ppIPConnection connInfo = chordData.getPersistence().findConnection(
					fingerPeer.getNetworkContext().getNodeId() );
            
			// No existing connection to the finger peer means both directions are created now, as
			// in initializeSuccessors.
			if (connInfo == null)
			{
				try
				{
					chordData.getPersistence().createConnection( chordData.getScheduler(), fingerPeer.getNetworkContext().getNodeId(), "simu" );
					fingerData = fingerPeer.getNetworkContext();
					ConnectionManager peerConnections = fingerData.getPersistence();
					P2ppIPConnection connection = peerConnections.createConnection( fingerData.getScheduler(),
							peer.getNetworkContext().getNodeId(), "simu" );
					PeerIO networkIO = connection.getNetworkIO();
					endpoint = new IPEndpoint( networkIO.getLocalAddress(), networkIO.getLocalPort() );
				}
				catch (IOException e)
				{
					String message = "Simulator.initializeFingers( ): An IOException was caught: " + e;
					logger.error( message );
					throw new RuntimeException( message );
				}
			}
			else
			{
				fingerData = fingerPeer.getNetworkContext();
				ConnectionManager peerConnections = fingerData.getPersistence();
				// An existing forward connection is assumed to have its partner on the finger
				// peer's side, because connections here are always created in pairs.
				P2ppIPConnection connection = peerConnections.findConnection( peer.getNetworkContext().getNodeId() );
				PeerIO networkIO = connection.getNetworkIO();
                
				try
				{
					endpoint = new IPEndpoint( networkIO.getLocalAddress(), networkIO.getLocalPort() );
				}
				catch (IOException e)
				{
					String message = "Simulator.initializeFingers( ): An IOException was caught: " + e;
					logger.error( message );
					throw new RuntimeException( message );
				}
			}
            
			currentFinger.setPeer( new Peer( fingerPeer.getPeerId(), endpoint ) );
			currentFinger.setPending( true, context );
		}
	}
    
	/**
	 * Gives every ring member a join time and a leave time, and adds each member with a positive
	 * leave time to sortedPeers. Join gaps are drawn from sessionRandom with mean
	 * joinDelayInterval ms. Session lengths are drawn from joinRandom with mean minUptime seconds.
	 */
	private void assignJoinAndSessionTimes( CircularLinkedList ring )
	{
		System.out.println( "Generating join and session times. Current time: " + TimerFacade.currentTime() + ". Avg session time: " + minUptime );
        
		// Generate join times first, then session times.
        
		double joinDelay = 0;
		// The first pass sets each join time to the accumulator before that peer's own delay is
		// added, so the first peer joins at the accumulator's current value.
		ListCursor tmpCursor = ring.getFirstCursor();
		CircularLinkedList list = tmpCursor.getList();
        
		while (!tmpCursor.isAtEnd())
		{
			SimuPeer peer = (SimuPeer)tmpCursor.getValue();
			joinDelay = sessionRandom.nextExponential( joinDelayInterval );
            
			peer.setJoinTime( (int)joinDelayAccumulator );
            
			joinDelayAccumulator += joinDelay;
			tmpCursor.moveNext();
		}
        
		// The last delay drawn follows the last peer, so it is subtracted. With delays 100, 250
		// and 80 the join times are 0, 100 and 350, the accumulator is 430 and the total is 350.
		double joinDelayAccumulatorTotal = joinDelayAccumulator - joinDelay;
        
		System.out.println( "Cumulative join delay: " + (joinDelayAccumulatorTotal / (float)msPerSecond) + "s." );
        
		tmpCursor = ring.getFirstCursor();
        
		long sessionLengthSum = 0;
		int iteration = 0;
        
		while (!tmpCursor.isAtEnd())
		{
			// A seed was used also in the join session measurement to ensure comparability between runs
			SimuPeer peer = (SimuPeer)tmpCursor.getValue();
			// Drawn in seconds and scaled to ms.
			double sessionLength = joinRandom.nextExponential( minUptime ) * (double)Simulator.msPerSecond;
			// Subtracting the total join span moves leave times toward the present. A peer joining
			// at 0 with a 2000 ms session and a 350 ms span gets 1650.
			long leaveTime = (long)((double)peer.getJoinTime() + sessionLength - joinDelayAccumulatorTotal);
			peer.setLeaveTime( leaveTime );
            
			// A peer whose leave time is not positive gets a new session length on the next round
			if (leaveTime > 0)
			{
				// Only a positive leave time is stored and advances the cursor; otherwise the same
				// peer is drawn again.
				sortedPeers.add( new Long( leaveTime ).longValue(), peer );
				tmpCursor.moveNext();
				// The running sum is kept in seconds, adding the fractional session length each
				// time; the cast then drops any fraction.
				sessionLengthSum = (long)((double)sessionLengthSum + sessionLength / (double)msPerSecond);
				iteration++;
			}
		}
        
		// Integer average in whole seconds over the peers that were stored.
		System.out.println( "Avg session time: " + (sessionLengthSum / iteration) + "s." );
	}
    
	/**
	 * Builds a complete ring at once instead of by joins. It creates peersToCreate-1 peers beside
	 * the given root, assigns times, and fills successors, predecessors and fingers in that order.
	 * Predecessors depend on connections from the successor pass, and fingers reuse them. Finally
	 * the root joins and every ring member is started without a join.
	 */
	private void createRing( int peersToCreate, int basePort, int baseSipPort, SimuPeer rootPeer )
	{
		CircularLinkedList ring = new CircularLinkedList();
        
		insertIntoRing( rootPeer, ring );
        
		// Ports rise by one per created peer from the given bases.
		for (int i=0; i<(peersToCreate - 1); i++)
		{
			SimuPeer simuPeer = new SimuPeer( false, basePort, baseSipPort );
			simuPeer.start( configFile, rootPeer );
			insertIntoRing( simuPeer, ring );
			basePort++;
			baseSipPort++;
		}
        
		System.out.println( peersToCreate + " peers were created." );
        
		assignJoinAndSessionTimes( ring );
        
		ListCursor tmpCursor;
		ListCursor cursor = ring.getFirstCursor();
		int peerCount = 0;
		System.out.println( "Successors" );
        
		while (!cursor.isAtEnd())
		{
			peerCount++;
            
			// The copy lets the successor walk move freely while the outer cursor stays on the
			// peer being filled.
			tmpCursor = new ListCursor( cursor.getNode(), cursor.getList() );
            
			try
			{
				initializeSuccessors( (SimuPeer)cursor.getValue(), tmpCursor );
			}
			catch (RuntimeException e)
			{
				// peerCount is 1-based, so the message names the failing peer by its position in
				// the ring.
				String message = "A RuntimeException was caught while generating successor list for peer " + (peerCount) + ": " + e;
				e.printStackTrace();
				logger.error( message );
				throw new RuntimeException( message );
			}
            
			cursor.moveNext();
		}
        
		System.out.println( "Predecessors" );
		cursor = ring.getFirstCursor();
        
		while (!cursor.isAtEnd())
		{
			tmpCursor = new ListCursor( cursor.getNode(), cursor.getList() );
			initializePredecessors( (SimuPeer)cursor.getValue(), tmpCursor );
			cursor.moveNext();
		}
        
		System.out.println( "Fingers" );
		cursor = ring.getFirstCursor();
        
		while (!cursor.isAtEnd())
		{
			tmpCursor = new ListCursor( cursor.getNode(), cursor.getList() );
			initializeFingers( (SimuPeer)(cursor.getValue()), tmpCursor );
			cursor.moveNext();
		}
        
		System.out.println( "Routing tables were initialized. Current time: " + TimerFacade.currentTime() );
        
		cursor = ring.getFirstCursor();
        
		// The root is the only peer that performs a real join. The others already have routing
		// tables and are started directly.
		this.rootPeer.join();
		peersStarted++;
        
		while (!cursor.isAtEnd())
		{
			((SimuPeer)cursor.getValue()).startWithoutJoin();
			cursor.moveNext();
			peersStarted++;
		}
        
		SimulatedTimerService timerService = (SimulatedTimerService)TimerService.getInstance();
        
		System.out.println( "Chord ring created. " + peersStarted + " peers were started." );
	}
    
	/**
	 * Launches one peer at the given ports. With the launch timer enabled, it joins now and leaves
	 * after exactly minUptime seconds, for example 600 gives a leave time 600000 ms after the
	 * join. A failed join returns before the peer is counted.
	 */
	private void startPeer( int port, int sipPort )
	{
		SimuPeer simuPeer = new SimuPeer( false, port, sipPort );
        
		if (enableLaunchTimer)
		{
			simuPeer.setJoinTime( TimerFacade.currentTime() );
			double sessionLength = minUptime * 1000.0;
			simuPeer.setLeaveTime( (long)((double)simuPeer.getJoinTime() + sessionLength) );
			simuPeer.start( configFile, rootPeer );
            
			try
			{
				simuPeer.join();
			}
			catch (Exception e)
			{
				String message = "Simulator.startPeer( ): An exception was caught: " + e.toString();
				System.out.println( message );
				logger.error( message );
				return;
			}
		}
        
		int peerCount = 0;
        
		// keyCount counts distinct leave times, not peers; the log text says so as well.
		synchronized (sortedPeers)
		{
			peerCount = sortedPeers.keyCount();
		}
        
		peersStarted++;
        
		Logger.getInstance().setModuleName( "n/a" );
        
		long simulatedTimeSeconds = TimerService.getInstance().currentTime() / Simulator.msPerSecond;
        
		int peerInterval = 10;
        
		// A status line is logged for every 10th started peer, for example at 10, 20 and 30.
		if (peersStarted % peerInterval == 0)
		{
			logger.log( "Peers with distinct leave times: " + peerCount +
					", peers started: " + peersStarted +
					", joins: " + SimuPeer.getSuccessfulJoins() +
					", failed: " + SimuPeer.getFailedJoins() +
					", leaves: " + SimuPeer.getLeaves(), 3, "Simulator" );
			logger.log( "Uptime: " + getUptimeSeconds() + "s (RT) " + simulatedTimeSeconds + "s (ST)", 3, "Simulator" );
		}
	}
    
	/**
	 * Whole seconds of wall-clock time since the constructor ran, truncated by integer division.
	 */
	private long getUptimeSeconds()
	{
		long currentTimeMs = (new Date()).getTime();
		long timeDiffMs = currentTimeMs - startTimeMs;
        
		return (timeDiffMs / 1000);
	}
    
	/**
	 * Needs a config path and a peer count. stdinReader is set before create so that simulate's
	 * command loop can read from it.
	 */
	public static void main( String args[] )
	{
		if (args.length < 2)
		{
			System.err.println( "Incorrect number of arguments: " + args.length );
			System.err.println( "Usage: java -jar Simulator.jar <configFile> <peersToStart>" );
			System.exit( 1 );
		}
        
		stdinReader = new BufferedReader( new InputStreamReader( System.in ) );		
		Simulator simu = Simulator.create( args );	
		simu.simulate( args );		
	}
    
	/**
	 * Schedules one CollectDataTask 15 s of simulated time ahead. Each call replaces the stored
	 * task reference.
	 */
	public void scheduleFifteenSecondTimer()
	{
		fifteenSecondTimer = new CollectDataTask( this );
		TimerFacade timerFacade = new TimerFacade();
		timerFacade.schedule2( fifteenSecondTimer, fifteenSecondsMs );
	}
    
	/**
	 * Schedules one PrintDataTask an hour of simulated time ahead, replacing the stored reference.
	 */
	public void scheduleHourlyTimer()
	{
		hourlyTimer = new PrintDataTask( this );
		TimerFacade timerFacade = new TimerFacade();
		timerFacade.schedule2( hourlyTimer, oneHourMs );		
	}
    
	/**
	 * Removes a peer from the overlay by leaving or crashing.
	 */
	private void doLeaveOrCrash( SimuPeer simuPeer )
	{
		// Crash about 10% of the time
		
		if ((enableCrashMode) &&
				(crashRandom.nextInt( 100 ) < 10))
		{
			logger.log( "Simulator.doLeaveOrCrash( ): A peer will crash NOW.", 3, "Simulator" );
			simuPeer.crash();
		}
		else
		{
			simuPeer.leave();
		}
	}
    
	/**
	 * Handles every leave-time group that is due, making each peer in it leave or crash. It then
	 * schedules a new MakePeersLeaveTask for the gap to the next group, or 10000 ms when the store
	 * is empty. For example, at time 5000 with keys 4000 and 9000, the 4000 group is handled and
	 * the next check comes in 4000 ms.
	 */
	public void makePeersLeave()
	{
		// A new task object is made on every call. Callers cancel the previous task before
		// calling, so only one pending leave check exists at a time.
		makeLeaveTimer = new MakePeersLeaveTask( this );
		boolean timerScheduled = false;
		long nextPeerLeaveDelay = 10000;
        
		try
		{			
			while (!timerScheduled)
			{           
				long currentTime = TimerFacade.currentTime();

				synchronized (sortedPeers)
				{
					Long nextKey = sortedPeers.firstKey();

					if (nextKey == null)
					{
						nextPeerLeaveDelay = 10000;
						break;
					}

					nextPeerLeaveDelay = sortedPeers.firstKey() - currentTime;

					if (nextPeerLeaveDelay <= 0)
					{					
						// The group is removed before its peers leave, so the next loop pass sees
						// the following key and no group is handled twice.
						Vector peers = sortedPeers.remove( nextKey );

						for (int i=0; i<peers.size(); i++)
						{
							SimuPeer simuPeer = (SimuPeer)(peers.elementAt( i ));

							logger.log( "Ordering a peer (" + (i+1) + "/" + peers.size() + ") to leave.", 3, "Simulator" );

							doLeaveOrCrash( simuPeer );
						}
					}
					else
					{
						timerScheduled = true;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.log( "Simulator.makePeersLeave( ): An Exception was caught: " + e.toString(), 1, "Simulator" );
			e.printStackTrace();
		}
        
		logger.log( "Simulator.makePeersLeave( ): Setting the 'make peers leave' timer to fire in " + nextPeerLeaveDelay + " ms.", 5 );
		TimerFacade timerFacade = new TimerFacade();
		timerFacade.schedule2( makeLeaveTimer, nextPeerLeaveDelay );
	}
    
	/**
	 * Schedules one LaunchPeersTask after an exponential delay with mean joinDelayInterval ms. The
	 * delay is added to the accumulator and, once the script is loaded, recorded in statistics at
	 * index 0. Failure ends the process.
	 */
	public void startLaunchPeersTimer()
	{
		launchPeersTimer = new LaunchPeersTask( this );
        
		try
		{
			double delay = sessionRandom.nextExponential( joinDelayInterval );	
			joinDelayAccumulator += delay;
			TimerFacade timerFacade = new TimerFacade();
			timerFacade.schedule2( launchPeersTimer, (long)delay );
            
			if (statistics != null)
			{
				statistics.addSample( 0, (int)delay );
			}
		}
		catch (Exception e)
		{
			String errorMessage = "Simulator.startLaunchPeersTimer( ): ERROR: An exception was caught while scheduling a timer: " + e.toString();
			System.out.println( errorMessage );
			logger.error( errorMessage );
			e.printStackTrace();
			System.exit( 0 );
		}
	}
    
	/**
	 * Frames a message with star lines at log level 3 so phase changes stand out.
	 */
	public void logBanner( String bannerMessage )
	{
		logger.log( "*****************************************", 3 );
		logger.log( bannerMessage, 3 );
		logger.log( "*****************************************", 3 );			
	}
    
	/**
	 * Schedules an EndSimulationTask after the root config's measurementDuration, read in seconds
	 * and converted to ms with int arithmetic.
	 */
	final void startEndSimulationTimer()
	{
		EndSimulationTask endSimulationTimer = new EndSimulationTask( this );
		TimerFacade timerFacade = new TimerFacade();
		int measurementDuration = rootPeer.getConfig().getIntProperty( "measurementDuration" );
		timerFacade.schedule2( endSimulationTimer, msPerSecond * measurementDuration );
		logger.log( "Simulator.endSimulationTimer( ): Running for " + measurementDuration + "s.", 3 );		
	}
    
	/**
	 * The sensor start task fires 300000 ms, i.e. 300 s of simulated time, after the sensors are
	 * created.
	 */
	private void startWaitBeforeSensorsTimer()
	{
		StartSensorsTask startSensorsTimer = new StartSensorsTask( this );
		TimerFacade timerFacade = new TimerFacade();
		timerFacade.schedule2( startSensorsTimer, 300000L );
		logger.debug( "Simulator.waitBeforeStartingSensorsTimer( ): Started the timer." );
	}
    
	/**
	 * Starts the next script phase. It applies the row's join interval, leave interval and
	 * duration, restarts or stops the leave and launch timers to match, and schedules the
	 * following phase after the row's duration. With no rows left it terminates and exits.
	 */
	final void simuScriptTimerFired()
	{
		if (scriptIndex >= simuScriptEntries.size())
		{
			logBanner( "Simulator.simuScriptTimerFired( ): The simulation is over." );
			terminate();
			System.exit( 0 );
		}
        
		int[] timingInfo = (int[])simuScriptEntries.elementAt( scriptIndex );
		int leaveInterval = timingInfo[ 1 ];    
		int durationSeconds = timingInfo[ 2 ];
		// The phase's join interval replaces the mean used by startLaunchPeersTimer.
		joinDelayInterval = timingInfo[ 0 ];
        
		// A row of zeros marks the point where the sensors are created
		if ((leaveInterval == 0) &&
				(durationSeconds == 0) &&
				(joinDelayInterval == 0))
		{
			logger.log( "Simulator.simuScriptTimerFired( ): Creating all the sensors.", 3 );
			// For the sensor row, current sensors are stopped, the root's overlay is activated and
			// new sensors are created. The sensor start timer is armed, and the row after the
			// marker is applied at once, so a marker row must never be the last row.
			SensorControl.stopSensors( sortedPeers );
			rootPeer.activateOverlay();
			SensorControl.createSensors( sortedPeers );
            
			startWaitBeforeSensorsTimer();
            
			scriptIndex++;
            
			timingInfo = (int[])simuScriptEntries.elementAt( scriptIndex );
			leaveInterval = timingInfo[ 1 ];    
			durationSeconds = timingInfo[ 2 ];
			joinDelayInterval = timingInfo[ 0 ];
            
			SensorControl.finishSensors( sortedPeers );
			// Sensors are finished and the root's Chord intervals applied only after the next
			// row's values have been read.
			rootPeer.applyChordIntervals();
		}
        
		if (joinDelayInterval == 0)
		{
		}
        
		logBanner( "Simulator.simuScriptTimerFired(): Starting the next phase of the simulation. Join interval: " + joinDelayInterval + "ms, leave interval: " + leaveInterval + "ms, duration: " + durationSeconds + "s." );
        
		// Logs the counters at every phase start.
		checkSize();
        
		// A zero leave interval stops scheduled leaves. Peers launched later get a leave time
		// about 2.1e12 ms ahead from the maximal minUptime, though addPeer may still restart the
		// leave timer for such a peer.
		if (leaveInterval == 0)
		{
			minUptime = 0x7fffffff;
            
			if (makeLeaveTimer != null)
			{
				makeLeaveTimer.cancel();
			}
		}
		else
		{
			// Every current peer is re-timed before the leave timer restarts, so the timer's first
			// delay uses the new times.
			reassignLeaveTimes( leaveInterval, durationSeconds );
            
			if (makeLeaveTimer != null)
			{
				makeLeaveTimer.cancel();
			}
            
			logger.log( "Simulator.simuScriptTimerFired( ): Restarting the 'make peers leave' timer.", 3 );
            
			makePeersLeave();
		}
        
		// A zero join interval stops launching. Otherwise the launch timer restarts with the new
		// mean.
		if (joinDelayInterval == 0)
		{
			if (launchPeersTimer != null)
			{
				logger.log( "Simulator.simuScripTimerFired( ): Stopping the 'launch peers' timer.", 3, "Simulator" );
				launchPeersTimer.cancel();
				launchPeersTimer = null;
			}
		}
		else
		{
			if (launchPeersTimer != null)
			{
				launchPeersTimer.cancel();
			}
            
			logger.log( "Simulator.simuScriptTimerFired( ): Restarting the 'launch peers' timer.", 3, "Simulator" );
            
			startLaunchPeersTimer();
		}
        
		// The index advances past this row before scheduling. A row 500;2000;60 gives joins about
		// 500 ms apart, leaves about 2000 ms apart, and the next phase 60000 ms later.
		scriptIndex++;
		executeSimuScriptTimer( durationSeconds * msPerSecond );
	}
    
	/**
	 * Replaces every peer's leave time. Peers are visited in their current leave order and given
	 * now plus a running sum of exponential delays with mean leaveInterval ms, so they leave one
	 * after another. Delays 1200 and 300 give now+1200 and now+1500.
	 */
	private void reassignLeaveTimes( int leaveInterval, int durationSeconds )
	{
		synchronized(sortedPeers)
		{
			Iterator iterator = sortedPeers.values().iterator();
			Vector peerList;
			boolean leavesComplete = false;
			int leaveTimesGenerated = 0;
			int cumulativeLeaveDelay = 0;
			TimeIndexedStore newPeers = new TimeIndexedStore();
            
			while (!leavesComplete)
			{
				// The loop ends only when the iterator is exhausted, so this message is logged on
				// every call, even when every peer received a time.
				if (!iterator.hasNext())
				{
					leavesComplete = true;
					logger.log( "Simulator.simuScriptTimerFired(): Cannot set leave times, no more peers left. Leave times generated: " + leaveTimesGenerated, 2 );
					break;
				}
                
				peerList = (Vector)iterator.next();
                
				for (int peerIndex=0; peerIndex<peerList.size(); peerIndex++)
				{
					SimuPeer simuPeer = (SimuPeer)peerList.elementAt( peerIndex );
					int leaveDelay = randomLeaveDelay( leaveInterval );
					cumulativeLeaveDelay += leaveDelay;
					System.out.println( "Leave delay: " + leaveDelay + ". Cumulative leave delay: " + cumulativeLeaveDelay );
					long leaveTime = TimerFacade.currentTime() + cumulativeLeaveDelay;
					simuPeer.setLeaveTime( leaveTime );
					newPeers.add( leaveTime, simuPeer );
					leaveTimesGenerated++;
				}
			}
            
			// The old store is emptied and the field now refers to the newly built one.
			sortedPeers.clear();
			sortedPeers = newPeers;
		}
	}
    
	/**
	 * Uses joinRandom, the generator that also draws session lengths, and truncates the result to
	 * whole ms.
	 */
	private int randomLeaveDelay( int leaveInterval )
	{
		return (int)(joinRandom.nextExponential( leaveInterval ));
	}
    
	/**
	 * Schedules one SimulatorTask after durationMs. The caller computes durationMs as seconds
	 * times 1000 in int arithmetic.
	 */
	public void executeSimuScriptTimer( int durationMs )
	{
		simuScriptTimer = new SimulatorTask( this );
        
		logger.log( "Simulator.executeSimuScriptTimer( ): Starting the timer. It will fire in " + durationMs + "ms.", 3 );
        
		TimerFacade timerFacade = new TimerFacade();
        
		timerFacade.schedule2( simuScriptTimer, durationMs );
	}
    
	/**
	 * Registers a newly launched peer as pending and files it under its leave time. A second add
	 * of the same ID overwrites its pending entry.
	 */
	public void addPeer( SimuPeer simuPeer )
	{
		String peerIdString = simuPeer.getPeerId().toBitString();
        
		synchronized (pendingJoins)
		{		
			pendingJoins.put( peerIdString, simuPeer.getPeerId() );
		}
        
		synchronized (sortedPeers)
		{
			// When the new leave time equals the earliest key, including a tie, the leave timer is
			// cancelled and recomputed so that this leave is not missed.
			sortedPeers.add( new Long( simuPeer.getLeaveTime() ), simuPeer );
		
			// The new peer has the smallest leave time, so the leave timer is restarted
			if (sortedPeers.firstKey().longValue() == simuPeer.getLeaveTime())
			{
				if (makeLeaveTimer != null)
				{
					makeLeaveTimer.cancel();
				}
                
				makePeersLeave();
			}
		}
	}
    
	/**
	 * Counts ring hops from the root along each peer's first successor until the walk returns to
	 * the root. Each successor seen that is still pending counts as a completed join. For a ring
	 * root, A, B it returns 2, so the root itself is not counted. It returns -1 on a null
	 * successor, a successor not in sortedPeers, or too many hops.
	 */
	private int followSuccessorPointers()
	{
		SimuPeer tmpPeer = rootPeer;
		boolean ringFinished = false;
		int sizeEstimate = 0;
		// Twice the configured size, e.g. 200 for networkSize 100, bounds the walk so that a
		// broken ring with a loop cannot run forever.
		int safetyLimit = 2 * rootPeer.getConfig().getIntProperty( "networkSize" );
        
		while (!ringFinished)
		{
			Peer successor = tmpPeer.getNetworkContext().getRoutingTables().getSuccessor();
            
			if (successor != null)
			{
				PeerID successorId = successor.getPeerId();
                
				synchronized (pendingJoins)
				{
					if (pendingJoins.remove( successorId.toBitString() ) != null)
					{
						successfulJoins++;
					}
				}
                
				if (successor.getPeerId().compareTo( rootPeer.getPeerId() ) == 0)
				{
					ringFinished = true;
					logger.log( "Simulator.followSuccessorPointers( ): Successfully went through the successor pointers. Network size: " + sizeEstimate + ".", 3, "Simulator" );
					break;
				}
				else
				{
					SimuPeer successorPeer = sortedPeers.find( successorId );
                    
					if (successorPeer != null)
					{
						tmpPeer = successorPeer;
					}
					else
					{
						logger.log( "Simulator.followSuccessorPointers( ): Could not find the peer from 'sortedPeers' after " + sizeEstimate + " pointers.", 3, "Simulator" );
						return -1;
					}
				}
            
				if (++sizeEstimate >= safetyLimit)			
				{
					logger.log( "Simulator.followSuccessorPointers( ): There appears to be a loop. Went through " + sizeEstimate + " pointers.", 3, "Simulator" );
					return -1;
				}
			}
			else
			{
				logger.log( "Simulator.followSuccessorPointers( ): Found a null successor after " + sizeEstimate + " pointers.", 3, "Simulator" );
				return -1;
			}
		}
        
		return sizeEstimate;
	}
    
	final void noOp()
	{
	}
    
	/**
	 * Takes the base count. When that is negative it falls back to the successor walk, and when
	 * that also fails to joins minus leaves. It then writes the estimate record and stores the
	 * value for getEstimatedNetworkSize.
	 */
	private void updateSizeEstimate()
	{
		int sizeEstimate = getBaseCount();
        
		if (sizeEstimate < 0)
		{
			sizeEstimate = followSuccessorPointers();
            
			if (sizeEstimate < 0)
			{
				sizeEstimate = SimuPeer.getSuccessfulJoins() - SimuPeer.getLeaves();
			}
            
			int successfulJoins = SimuPeer.getSuccessfulJoins();
			writeSizeEstimates( sizeEstimate, successfulJoins );
		}
		else
		{
			writeSizeEstimates( sizeEstimate, successfulJoins );
		}
        
		estimatedNetworkSize = sizeEstimate;
	}
    
	public static int getEstimatedNetworkSize()
	{
		return estimatedNetworkSize;
	}
    
	/**
	 * Same fallback chain as updateSizeEstimate, but it only logs. The counter line is logged even
	 * with size statistics disabled.
	 */
	private void checkSize()
	{
		if (enableSizeStats)
		{
			int sizeEstimate = getBaseCount();
            
			if (sizeEstimate < 0)
			{
				sizeEstimate = followSuccessorPointers();
                
				if (sizeEstimate < 0)
				{
					sizeEstimate = SimuPeer.getSuccessfulJoins() - SimuPeer.getLeaves();
				}
                
				logger.log( "Simulator.checkSize( ): Successful joins - leave count = " + sizeEstimate, 3, "Simulator" );
			}
		}
        
		logger.log( "Simulator.checkSize( ): successfully completed joins: " + successfulJoins +
				", pending joins: " + pendingJoins.size() +
				", failed joins: " + SimuPeer.getFailedJoins() +
				", leaves: " + SimuPeer.getLeaves() +
				", of which crashes: " + SimuPeer.getCrashes(), 3 );
	}
    
	/**
	 * Returns 0. Callers take a non-negative result as the size directly.
	 */
	private int getBaseCount()
	{
		return 0;
	}
    
	/**
	 * The root is compared first. The rest is a linear scan over every leave-time group without
	 * locking sortedPeers, and null means no match.
	 */
	public SimuPeer findPeer( PeerID peerId )
	{
		if (rootPeer.getPeerId().compareTo( peerId ) == 0)
		{
			return rootPeer;
		}
        
		Iterator peerIterator = sortedPeers.values().iterator();
        
		while (peerIterator.hasNext())
		{
			Vector peerList = (Vector)peerIterator.next();
            
			for (int i=0; i<peerList.size(); i++)
			{
				SimuPeer simuPeer = (SimuPeer)peerList.elementAt( i );
                
				if (simuPeer.getPeerId().compareTo( peerId ) == 0)
				{
					return simuPeer;
				}
			}
		}
        
		return null;
	}
    
	/**
	 * Walks every peer under the sortedPeers lock. It counts TURN clients, route-cache records,
	 * dictionary entries and distinct service providers, and rolls over per-peer counters. Lists
	 * built from the per-peer figures are written as ';'-separated lines, at most once per four
	 * sampling calls.
	 */
	private void writeRedirStats( int sizeEstimate, int followedPointers )
	{
		int peerCount = 0;
		Vector turnServers = new Vector();
		Vector groupEntries = new Vector();
		Vector numEntries = new Vector();
		Vector bootstrapLoads = new Vector();
		Vector overlaysWithEntries = new Vector();
		int totalGroupEntries = 0;
		int totalEntries = 0;
		ObjectTable serviceProviders = new ObjectTable();
		int highestLoad = 0;
		int providerBytes = 0;
		int recordBytes = 0;
		int provisionedOverlays = 0;
        
		synchronized (sortedPeers)
		{
			Iterator allIterator = sortedPeers.values().iterator();
            
			while (allIterator.hasNext())
			{
				Vector peerList = (Vector)allIterator.next();
                
				for (int peerIndex=0; peerIndex<peerList.size(); peerIndex++)
				{
					SimuPeer simuPeer = (SimuPeer)peerList.elementAt( peerIndex );
					
					int turnClients = simuPeer.getTurnClientCount();
                
					// Peers with more than 30 TURN clients are printed individually.
					if (turnClients > 30)
					{
						System.out.println( "Simulator.getRedirStats( ): A TURN server has " + turnClients + " clients: " + simuPeer.getNetworkContext().getNodeId().toStringAt( 2 ) );
					}
                
					// Only peers reporting a pending peer count as TURN servers for the load list
					// and highest load.
					if (simuPeer.getNetworkContext().hasPendingPeer())
					{
						turnServers.addElement( new Integer( turnClients ) );
						
						if (turnClients > highestLoad)
						{
							highestLoad = turnClients;
						}
					}
                
					Counters serviceCounters = simuPeer.getNetworkContext().getDispatcher().getCounters();
                
					serviceCounters.set( 9, turnClients );
                    
					ResourceRecordTable routeCache = simuPeer.getNetworkContext().getRouteCache();
                
					// Contact records
                
					Vector allRecords = routeCache.getRecords();
					int contactRecords = 0;
                    
					// Every cached record adds its length to recordBytes, while only ContactRecord
					// instances add to the contact count.
					for (int i=0; i<allRecords.size(); i++)
					{
						ResourceRecord info = (ResourceRecord)allRecords.elementAt( i );
						recordBytes += info.getLength();
                
						if (info instanceof ContactRecord)
						{
							contactRecords++;
						}
					}
                    
					serviceCounters.set( 11, contactRecords );
                
					// Dictionary records
					Vector groups = routeCache.getRecordsOfKind( 4 );
					int entries = 0;
                
					// Counter 6 is read before it is reset below, so each call sees the load
					// gathered since the previous call.
					int overlayLoad = serviceCounters.get( 6 );
                    
					if (!groups.isEmpty())
					{
						overlaysWithEntries.addElement( new Integer( overlayLoad ) );
						provisionedOverlays++;
					}
                
					for (int i=0; i<groups.size(); i++)
					{
						DictionaryRecord dictRecord = (DictionaryRecord)groups.elementAt( i );
						entries += dictRecord.getEntries().size();
						numEntries.addElement( new Integer( dictRecord.getEntries().size() ) );
                    
						for (int j=0; j<dictRecord.getEntries().size(); j++)
						{
							ExpiringEntry expiringEntry = (ExpiringEntry)dictRecord.getEntries().elementAt( j );
                    
							// Providers are keyed by the hex form of the entry key, so a provider
							// listed in several records is counted once.
							ByteArray pid = new ByteArray( expiringEntry.getKey() );
							serviceProviders.putIfAbsent( pid.toHex(), pid );
                        
							providerBytes += expiringEntry.getTotalLength();
						}
					}
                    
					int groupCount = groups.size();
					groupEntries.addElement( new Integer( groupCount ) );
					peerCount++;
					totalGroupEntries += groupCount;
					totalEntries += entries;
					
					// Counter 7 takes this call's entries, counter 10 gets a copy of it, and then
					// 7 is cleared. Counter 8 keeps the load read from 6.
					serviceCounters.set( 7, entries );
					serviceCounters.set( 8, overlayLoad );
					serviceCounters.reset( 6 );
					serviceCounters.set( 10, serviceCounters.get( 7 ) );
					serviceCounters.reset( 7 );
                
					// Peers in bootstrap mode add nothing to bootstrapLoads.
					if (!simuPeer.getConfig().getBooleanProperty( "bootstrapMode" ))
					{
						bootstrapLoads.addElement( new Integer( overlayLoad ) );                    
					}
				}
			}
		}
        
		System.out.println( "Simulator.getRedirStats( ): ReDiR tree nodes: " + totalGroupEntries + ", pointers: " + totalEntries +
				", unique service providers: " + serviceProviders.size() +
				", highest load: " + highestLoad );
        
		String msgText = "";
		String tableLoadsText = "";
		String bootstrapLoadsText = "";
		String loadEntriesText = "";
		String overlaysWithEntriesText = "";
        
		// Each list is joined as all but the last element followed by ';', then the last element;
		// an empty list becomes "0". For example, [3,0,5] gives "3;0;5".
		for (int i=0; i<peerCount - 1; i++)
		{
			tableLoadsText += groupEntries.elementAt( i ) + ";";
			bootstrapLoadsText += bootstrapLoads.elementAt( i ) + ";";
		}
        
		if (peerCount == 0)
		{
			tableLoadsText = "0";
			bootstrapLoadsText = "0";
		}
		else
		{
			tableLoadsText += groupEntries.elementAt( peerCount - 1 );
			bootstrapLoadsText += bootstrapLoads.elementAt( peerCount - 1 );
		}
        
		for (int i=0; i<numEntries.size() - 1; i++)
		{
			loadEntriesText += numEntries.elementAt( i ) + ";";
		}
        
		if (numEntries.size() == 0)
		{
			loadEntriesText = "0";
		}
		else
		{
			loadEntriesText += numEntries.elementAt( numEntries.size() - 1 );
		}
        
		for (int i=0; i<turnServers.size()- 1; i++)
		{
			msgText += turnServers.elementAt( i ) + ";";
		}
        
		if (turnServers.size() == 0)
		{
			msgText = "0";
		}
		else
		{
			msgText += turnServers.elementAt( turnServers.size() - 1 );
		}
        
		for (int i=0; i<overlaysWithEntries.size() - 1; i++)
		{
			overlaysWithEntriesText += overlaysWithEntries.elementAt( i ) + ";";
		}
        
		if (overlaysWithEntries.isEmpty())
		{
			overlaysWithEntriesText = "0";
		}
		else
		{
			overlaysWithEntriesText += overlaysWithEntries.elementAt( overlaysWithEntries.size() - 1 );
		}
        
		int successfulJoins = SimuPeer.getSuccessfulJoins();
		int leaves = SimuPeer.getLeaves();
    
		// The counter is checked but not incremented here, so this record follows the sampling
		// schedule set by writeSizeEstimates.
		if (statsSampleCounter % statsSampleInterval == 0)
		{
			try
			{
				// Eleven ';'-separated fields in the order shown, followed by five list lines.
				statsWriter.write( sizeEstimate + FIELD_SEPARATOR +
						TimerService.getInstance().currentTime() + FIELD_SEPARATOR +
						successfulJoins + FIELD_SEPARATOR +
						leaves + FIELD_SEPARATOR +
						followedPointers + FIELD_SEPARATOR +	
						serviceProviders.size() + FIELD_SEPARATOR +
						providerBytes + FIELD_SEPARATOR +
						recordBytes + FIELD_SEPARATOR +
						totalEntries + FIELD_SEPARATOR +
						totalGroupEntries + FIELD_SEPARATOR +
						provisionedOverlays );
				statsWriter.newLine();
				statsWriter.write( msgText );
				statsWriter.newLine();
				statsWriter.write( tableLoadsText );
				statsWriter.newLine();
				statsWriter.write( bootstrapLoadsText );
				statsWriter.newLine();
				statsWriter.write( loadEntriesText );
				statsWriter.newLine();
				statsWriter.write( overlaysWithEntriesText );
				statsWriter.newLine();
			}
			catch (IOException e)
			{
				System.err.println( "Simulator.getRedirStats( ): An exception was caught: " + e.toString() );
			}
		}
        
		System.out.println( "Simulator.getRedirStats( ): All: " + peerCount );
		logger.log( "Simulator.getRedirStats( ): successfully completed joins: " + this.successfulJoins +
				", pending joins: " + pendingJoins.size() +
				", failed joins: " + SimuPeer.getFailedJoins() +
				", leaves: " + SimuPeer.getLeaves() +
				", of which crashes: " + SimuPeer.getCrashes(), 3 );
	}
    
	/**
	 * Collects each peer's size, join-rate and leave-rate estimate under the sortedPeers lock.
	 * Peers without an estimate add to the machine count only. Every fourth call writes one
	 * summary line of five fields followed by three ';'-joined list lines.
	 */
	private void writeSizeEstimates( int sizeEstimate, int followedPointers )
	{
		int machineCount = 0;
		int nonNullValues = 0;
		Vector peerUniqueIds = new Vector();
		Vector peerJoinRates = new Vector();
		Vector peerLeaveRates = new Vector();
        
		synchronized (sortedPeers)
		{
			Iterator peerIterator = sortedPeers.values().iterator();
            
			while (peerIterator.hasNext())
			{
				Vector peerList = (Vector)peerIterator.next();
                
				for (int i=0; i<peerList.size(); i++)
				{
					SimuPeer simuPeer = (SimuPeer)peerList.elementAt( i );
                
					MessageContext messageContext = new MessageContext( simuPeer.getNetworkContext(), logger );
					PeerEstimate estimate = simuPeer.getNetworkContext().getRoutingCapacity().getEstimate( messageContext );
				
					if (estimate != null)
					{
						nonNullValues++;
						
						peerUniqueIds.addElement( new Integer( estimate.getUniqueIds() ) );
						peerJoinRates.addElement( new Double( estimate.getJoinRate() ) );
						peerLeaveRates.addElement( new Double( estimate.getLeaveRate() ) );
					}
				
					machineCount++;
				}
			}
		}
        
		String uniqueMsgText = "";
		String joinMsgText = "";
		String leaveMsgText = "";
        
		for (int i=0; i<nonNullValues - 1; i++)
		{
			uniqueMsgText += peerUniqueIds.elementAt( i ) + ";";
			joinMsgText += peerJoinRates.elementAt( i ) + ";";
			leaveMsgText += peerLeaveRates.elementAt( i ) + ";";
		}
        
		if (nonNullValues == 0)
		{
			uniqueMsgText = "0";
			joinMsgText = "0";
			leaveMsgText = "0";
		}
		else
		{
			uniqueMsgText += peerUniqueIds.elementAt( nonNullValues - 1 );
			joinMsgText += peerJoinRates.elementAt( nonNullValues - 1 );
			leaveMsgText += peerLeaveRates.elementAt( nonNullValues - 1 );
		}
        
		int successfulJoins = SimuPeer.getSuccessfulJoins();
		int leaves = SimuPeer.getLeaves();
        
		// Incrementing before the test means the first record is written on the 4th call, then the
		// 8th, and so on.
		statsSampleCounter++;
        
		if (statsSampleCounter % statsSampleInterval == 0)
		{
			try
			{
				statsWriter.write( sizeEstimate + FIELD_SEPARATOR + 
						TimerService.getInstance().currentTime() + FIELD_SEPARATOR +
						successfulJoins + FIELD_SEPARATOR +
						leaves + FIELD_SEPARATOR +
						followedPointers );
				statsWriter.newLine();
				statsWriter.write( uniqueMsgText );
				statsWriter.newLine();
				statsWriter.write( joinMsgText );
				statsWriter.newLine();
				statsWriter.write( leaveMsgText );
				statsWriter.newLine();
			}
			catch (IOException e)
			{
				System.err.println( "Simulator.getSizeEstimates( ): An exception was caught: " + e.toString() );
			}
		}
        
		System.out.println( "Simulator.getSizeEstimates( ): Non-null: " + nonNullValues + ", all: " + machineCount );
		logger.log( "Simulator.getSizeEstimates( ): successfully completed joins: " + this.successfulJoins +
				", pending joins: " + pendingJoins.size() +
				", failed joins: " + SimuPeer.getFailedJoins() +
				", leaves: " + SimuPeer.getLeaves() +
				", of which crashes: " + SimuPeer.getCrashes(), 3 );
	}
    
	/**
	 * Snapshots all peers without locking and, for each one, counts how many fingers across all
	 * peers point at it. This costs peers squared times table size comparisons. It writes one
	 * "key;count" line per peer to a file named after the simulated time.
	 */
	final void checkFingers()
	{
		logger.logMethodEntry( "Simulator.checkFingers()" );
		Iterator iterator = sortedPeers.values().iterator();
		Vector peers = new Vector();
        
		while (iterator.hasNext())
		{
			Vector peerList = (Vector)iterator.next();
            
			for (int i=0; i<peerList.size(); i++)
			{
				peers.addElement( (SimuPeer)peerList.elementAt( i ) );
			}
		}
        
		logger.log( "Simulator.checkFingers( ): Number of all peers: " + peers.size(), 3 );
        
		// Number of fingers pointing to each peer
		int[] fingerCounts = new int[ peers.size() ];
        
		// fingerCounts[i] counts fingers, in any peer's table, that point at peer i. A peer's own
		// fingers pointing at itself are included.
		for (int i=0; i<peers.size(); i++)
		{
			SimuPeer peerProvider = (SimuPeer)peers.elementAt( i );
            
			PeerID peerID = peerProvider.getPeerId();
            
			for (int j=0; j<peers.size(); j++)
			{
				SimuPeer peer = (SimuPeer)peers.elementAt( j );
            
				FingerTable fingerTable = peer.getNetworkContext().getRoutingTables().getFingerTable();
            
				for (int k=0; k<fingerTable.size(); k++)
				{
					Finger finger = fingerTable.getFinger( k );
            
					if ((finger != null) &&
							(finger.getPeer() != null))
					{
						if (finger.getPeer().getPeerId().compareTo( peerID ) == 0)
						{
							fingerCounts[i]++;
						}
					}
				}
			}
		}
        
		String msgText = "";
        
		for (int i=0; i<fingerCounts.length; i++)
		{
			// The printed key is built from the first four bytes of the peer ID's key by the
			// BitUtils calls that follow.
			byte[] keyBytes = ((SimuPeer)peers.elementAt( i )).getPeerId().getKey().getBytes();
			int peerKey = BitUtils.fromBytes4( keyBytes[ 0 ], keyBytes[ 1 ], keyBytes[ 2 ], keyBytes[ 3 ] );
			peerKey = BitUtils.getBitFieldInt( peerKey, 1, 31 );
			peerKey = BitUtils.setBit( peerKey, 31, 0 );
			msgText += peerKey + ";" +fingerCounts[ i ] + "\n";
		}
        
		long currentTime = TimerFacade.currentTime();
		// The simulated time in ms in the name keeps files from separate calls apart.
		String fileName = "fingerCounts_" + currentTime + ".txt";
		writeFileAndClose( msgText, fileName );
		logger.logMethodExit( "Simulator.checkFingers()" );
	}
    
	/**
	 * Writes text to a new file. When opening or writing fails, the text is printed to stdout
	 * instead so it is not lost. A failure while closing is only reported.
	 */
	public void writeFileAndClose( String msgText, String fileName )
	{
		BufferedWriter bufWriter = null;
        
		try
		{
			bufWriter = new BufferedWriter( new FileWriter( fileName ) );
		}
		catch (Exception e)
		{
			System.err.println( "Simulator.createFileWriteAndClose( ): An Exception was caught: " + e.toString() );
			e.printStackTrace();
			System.out.println( msgText );
			return;
		}
        
		try
		{
			bufWriter.write( msgText );
		}
		catch (IOException e)
		{
			System.err.println( "Simulator.createFileWriteAndClose( ): An IOException was caught: " + e.toString() );
			e.printStackTrace();
			System.out.println( msgText );
			return;
		}
        
		try
		{
			bufWriter.flush();
			bufWriter.close();
		}
		catch (Exception e)
		{
			System.err.println( "Simulator.createFileWriteAndClose( ): An Exception was caught: " + e.toString() );
			e.printStackTrace();
		}
	}
    
	public int getPeersStarted()
	{
		return peersStarted;
	}
    
	/**
	 * Returns scriptJoinTotal as computed by readScriptFile, the sum of 1000*duration/joinInterval
	 * over the script rows.
	 */
	public int getTotalJoinDelay()
	{
		return scriptJoinTotal;
	}
    
	/**
	 * Returns whatever the store's randomEntry yields, taken under the sortedPeers lock.
	 */
	public SimuPeer getLastPeer()
	{
		synchronized (sortedPeers)
		{
			return sortedPeers.randomEntry();
		}
	}
}
