package com.ericsson.p2psip;

import com.ericsson.p2psip.chord.Chord;
import com.ericsson.p2psip.chord.ChordConstants;
import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.FullMeasurementData;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ConfigUtils;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.UserNameGenerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

/**
 * Console driver for one peer of a Chord overlay. It reads settings from a config file and the
 * command line, builds the Chord object, opens the listening port, then runs either an interactive
 * menu or an automatic join, lookup and leave cycle driven by timers.
 */
public class P2pSipMidlet {
	
	/**
	 * Menu numbers. printMenu prints them and processUserCommands switches on them, so a
	 * renumbering changes both the menu text and the input the user must type.
	 */
	private static final int JOIN = 1;
	private static final int LOOKUP = 2;
	private static final int LEAVE = 3;
	private static final int EXIT = 4;
	
	public static final String defaultBootstrapPeerIP = "127.0.0.1";
	public static final int defaultBootstrapPeerPort = 7080;
	
	public static final String DELIM = ":";
	
	private static final String transport = P2ppConstants.TRANSPORT_TCP;
	
	private String overlayName; /* E.g. "chord", "kademlia". */
	
	private MeasurementData md;
	
	/**
	 * Static, because main creates it before the constructor runs and the constructor reads from
	 * it. It stays null if the class is created other than through main.
	 */
	private static BufferedReader stdin;
	static Chord chord;
	
	private boolean randomUserName = false;
	private String userName = null;
	private boolean userCommandMode;  /* If this is true, the application works in 'user command' mode, i.e. the join, lookup, leave, etc. operations will be initiated by the user from the command line.
	                                     If false, the application automatically performs the join operation right after it has been initialized and performs lookups based on the configured parameters.
	                                     (Note: The bootstrap server will not perform the join operation even in the auto mode, since otherwise it would not work as a bootstrap server.) */
	
	static String lookupStringForLookupWorker; // For storing the "unhashed-ID" to be searched.
	
	ConfigData configData;
	private ApplicationProxy appProxy;
	
	P2pSipLogger logger = P2pSipLogger.getInstance();

	MyTimerTask lookupTimer;
	MyTimerTask leaveTimer;
	MyTimerTask leaveSupervisionTimer;
	
	
	public P2pSipMidlet( String[] commandLineParameters )
	{
		/* Create the objects needed later. */
		appProxy = new ApplicationProxy( this );
		configData = new ConfigData();
		md = new FullMeasurementData();
		
		/* Process the command line arguments: */
		processArguments( commandLineParameters );
		
		
		// Validation runs after the command line has been applied, so invalid values from either
		// source stop the program with exit status 0.
		if( !configData.validate() )
		{
			System.out.println( "Exiting due to invalid config settings." );
			System.exit( 0 );
		}
		
		// The logger gets the short form of userName before the generation step below, so when no
		// -user was given it is initialised with a null user name.
		LogWriter.getInstance().initialize( configData.getIntProperty( "logMode" ),
		                                    configData.getBooleanProperty( "writeToLogFile" ),
		                                    configData.getProperty( "logFile" ),
		                                    P2ppUtils.getShortUserName( userName ),
		                                    configData.getIntProperty( "consoleOutputLevel" ) );
		
		overlayName = configData.getProperty( "p2pOverlay" ); // E.g. "chord"
		
		configData.setUserNameGenerator( new UserNameGenerator( configData ) );
		
		/* Chord protocol settings, the same as the other applications use: */
		ChordConstants chordSettings = ChordConstants.getInstance();
		chordSettings.setProperty( ChordConstants.SETTING_PERFORM_REPLICATION, false );
		chordSettings.setProperty( ChordConstants.SETTING_USE_CONNECT_REQS, true );
		chordSettings.setProperty( ChordConstants.SETTING_USE_PRED_LIST_IN_ET_REQS, false );
		chordSettings.setProperty( ChordConstants.SETTING_USE_PRED_STABILIZATION, true );
		chordSettings.setProperty( ChordConstants.SETTING_USE_SUCC_LIST_IN_KA_REQS, false );
		
		if( userName == null || userName.length() == 0 )
		{
			// Only a bootstrap peer under central name assignment takes the generator's first
			// name. Every other peer without a name gets a generated one, either a SIP address or
			// an unhashed-ID depending on usingSip.
			if( configData.getBooleanProperty( "centralNameAssignment" ) && configData.getBooleanProperty( "bootstrapMode" ) )
			{
				/* This peer is the 'bootstrap server', so the user name should be the first one in the list. */
				userName = configData.getUserNameGenerator().getFirstName();
			}
			else
			{
				/* User name was not given as a command line parameter => will be generated. */
				
				userName = AppUtils.generateUniqueUserName( configData.getIntProperty( "localPort" ),
				                                            configData.getBooleanProperty( "usingSip" ) );
				/* The last parameter above tells whether the 'isUsingSip' variable is true, in which case a SIP address is generated, or not, in which case an unhashed-ID is generated. */
			}
		}
		
		/* Create the overlay data: */
		IPEndpoint localIP = new IPEndpoint( configData.getProperty( "localIPStr" ), configData.getIntProperty( "localPort" ), transport );
		byte[] overlayNameBytes = overlayName.getBytes();
		// The hash length of 20 matches SHA_1_HASH_LENGTH, and the overlay type is fixed to CHORD
		// whatever p2pOverlay names.
		OverlayData overlayData = new OverlayData( overlayNameBytes, overlayNameBytes.length, (byte) 1, 20, P2ppConstants.CHORD );
		
		/* Create the bootstrap peer object: */
		IPEndpoint bootstrapServerAddress = new IPEndpoint( configData.getProperty( "bootstrapPeerIP" ),
		                                                    configData.getIntProperty( "bootstrapPeerPort" ),
		                                                    transport );
		
		Peer bootstrapPeer = new Peer();
		bootstrapPeer.setIpEndpoint( bootstrapServerAddress );
		
		configData.setLocalIP( localIP );
		configData.setBootstrapPeer( bootstrapPeer );
		
		// SIP traffic always uses port 5060 over UDP on the local address, independent of
		// localPort.
		IPEndpoint sipIP = new IPEndpoint( localIP.getIpAddress(), 5060, P2ppConstants.TRANSPORT_UDP );
		
		/* Create the chord object: */
		chord = new Chord( configData, userName,
			               overlayData, appProxy, sipIP, md, null );
		
		// The listening port is opened before any join or menu. If it fails, terminate() exits the
		// process.
		openServerPort();
		System.out.println( "Creating user '" + chord.getChordData().getUserData().getUserName() + "', local server port: " + configData.getProperty( "localPort" ) + "." );

		
		if( userCommandMode )
		{
			processUserCommands();
		}
		else
		{
			// A bootstrap peer never joins, because it is the node the others join through. It
			// starts the lookup timer straight away instead, while other peers start it only when
			// the join-done event arrives.
			if( !configData.getBooleanProperty( "bootstrapMode" ) )
			{
				chord.join();
			}
			else
			{
				generateLookups();
			}

			if( configData.getBooleanProperty( "bootstrapMode" ) )
			{
				/* This is the bootstrap server. Prevent the program from terminating so that the other nodes can join. */

				for( ;; )
				{
					System.out.println( "Press 'q' to quit." );
					
					String command = AppUtils.readLine( stdin );
					if( command.equalsIgnoreCase( "q" ) )
					{
						/* Update the up-time value of the measurement data (for cases where it was interrupted): */

						if( md.getUptime() < 0 )
						{
							long startTime = chord.getChordData().getJoinTime();
							long endTime = new Date().getTime();
							long uptime = endTime - startTime;
							md.setUptime( (int)uptime );
						}

						chord.printMeasurementData();
						LogWriter.getInstance().close();

						System.exit( 0 );
					}
				}
				
			}
		}
	}
	
	/**
	 * Each Chord operation runs on its own thread, so the menu loop or timer thread is not
	 * blocked. Results come back later through eventOccurred.
	 */
	class JoinWorker extends Thread
	{
		public void run()
		{
			try
			{
				chord.join();
			}
			catch( Exception e )
			{
				System.out.println( "joinWorker.run( ): An exception was caught:" );
				e.printStackTrace();
			}
		}
	}
	
	class LeaveWorker extends Thread
	{
		public void run()
		{
			try
			{
				chord.leave();
			}
			catch( Exception e )
			{
				System.out.println( "leaveWorker.run( ): An exception was caught:" );
				e.printStackTrace();
			}
		}
	}
	
	class LookupWorker extends Thread
	{
		public void run()
		{
			try
			{
				// The empty string and 0 are fixed extra arguments to every lookup started here.
				chord.lookup( lookupStringForLookupWorker, "", 0 );
			}
			catch( Exception e )
			{
				System.out.println( "lookupWorker.run( ): An exception was caught:" );
				e.printStackTrace();
			}
		}
	}
	
	public void processUserCommands()
	{
		boolean goOn = true;
		
		while( true )
		{
			// goOn is only cleared right before System.exit, so in practice EXIT is the only way
			// out of this loop.
			if( !goOn )
				return;
			
			printMenu();

			int menuChoice = AppUtils.readInteger( stdin );
			switch( menuChoice )
			{
				case JOIN:
				{
					if( configData.getBooleanProperty( "bootstrapMode" ) )
					{
						System.out.println( "The bootstrap peer cannot perform a join operation." );
					}
					else
					{
						// LEAVE below is not guarded, so a bootstrap peer can still start a leave
						// even though it cannot join.
						new JoinWorker().start();
					}

					break;
				}
				case LOOKUP:
				{
					System.out.println( "Give the Unhashed-ID that should be searched:" );
					lookupStringForLookupWorker = AppUtils.readLine( stdin );

					new LookupWorker().start();

					break;
				}
				case LEAVE:
				{
					new LeaveWorker().start();

					break;
				}
				case EXIT:
				{
					/* Update the up-time value of the measurement data (for cases where it was interrupted): */

					if( md.getUptime() < 0 )
					{
						long startTime = chord.getChordData().getJoinTime();
						long endTime = new Date().getTime();
						long uptime = endTime - startTime;
						md.setUptime( (int)uptime );
					}
					
					chord.printMeasurementData();
					LogWriter.getInstance().close();

					goOn = false;
					System.exit( 0 );

					break;
				}
				default:
				{
					System.out.println( "Unknown action!" );
				}
			}
		}
	}
	
    /**
     * Any failure here ends the whole application through terminate().
     */
    public void openServerPort()
    {
    	try
    	{
	    	ConnectionManager cm = chord.getChordData().getConnectionManager();
	    	cm.openServerPort( chord.getCore(), configData.getIntProperty( "localPort" ), transport );
    	}
    	catch( Exception e )
    	{
    		System.out.println( "P2pSipMidlet.openServerPort( ): An exception was caught:" );
    		e.printStackTrace();
    		
    		terminate();
    	}
    }
	
    
	/**
	 * Prints the menu of actions the user can perform.
	 */
	public void printMenu()
	{
		System.out.println("Available actions: ");
		System.out.println("  " + JOIN + ". Join");
		System.out.println("  " + LOOKUP + ". Lookup object");
		System.out.println("  " + LEAVE + ". Leave");
		System.out.println("  " + EXIT + ". Exit");
	}
	
    public static void listLocalIPAddresses()
    {
		try
		{
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			
			int i = 1;  // Counter or interface number only.
			while( e.hasMoreElements() )
			{
			    NetworkInterface ni = (NetworkInterface) e.nextElement();
				System.out.println( "Interface " + i + ": " + ni.getName() );
				i++;
			    Enumeration nie = ni.getInetAddresses();
			    while( nie.hasMoreElements() )
			    {
			        InetAddress ia = (InetAddress) nie.nextElement();
			        System.out.println( ia.getHostAddress() );
			    }
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
    }
    
	
	/**
	 * The settings given on the command line override values already in configData. Port values
	 * are accepted only when findIntArg returns 0 or more.
	 */
	private void processCommandLineParameters( String[] args )
	{
		System.out.println( "\nP2pSipMidlet.processCommandLineParameters( ): Processing command line parameters:\n" );
		
	    String temp = null;
	    int tempInt;
	    
		temp = ConfigUtils.findStringArg( "-bootstrapMode", args );
		if( temp != null )
		{
			boolean bsMode = ConfigUtils.stringContainsValueYes( temp );
			System.out.println( "Bootstrap mode was set to: " + bsMode );
			
			configData.setProperty( "bootstrapMode", bsMode );
		}
		else
		{
			System.out.println( "No bootstrap mode specified in command line parameters, so bootstrap mode: " + configData.getBooleanProperty( "bootstrapMode" ) );
		}
		
	    tempInt = ConfigUtils.findIntArg( "-port", args );
	    if( tempInt >= 0 )
	    {
			System.out.println( "Local server port was set to: " + tempInt );
			
			configData.setProperty( "localPort", tempInt );
	    }
	    else
	    {
			System.out.println( "No port specified in command line parameters, using value: " + configData.getProperty( "localPort" ) );
	    }
	    
	    // A port of -1 means neither the config file nor -port supplied one.
	    if( configData.getIntProperty( "localPort" ) == -1 )
	    {
	    	System.out.println( "P2pSipMidlet.processCommandLineParameters( ): ERROR: No port specified." );
	    	System.exit( 0 );
	    }
	    
	    temp = ConfigUtils.findStringArg( "-user", args );
	    if( temp != null )
	    {
	    	userName = temp;
			System.out.println( "User name was set to: " + userName );
	    }
		else
		{
			System.out.println( "No user name specified in command line parameters. User name: " + userName );
		}
	    
		temp = ConfigUtils.findStringArg( "-userCommandMode", args );
		if( temp != null )
		{
			userCommandMode = ConfigUtils.stringContainsValueYes( temp );
			System.out.println( "User command mode was set to: " + userCommandMode );
		}
		else
		{
			System.out.println( "No user command mode specified in command line parameters, using mode: " + userCommandMode );
		}
		
	    
	    temp = ConfigUtils.findStringArg( "-bootstrapPeerIP", args );
	    if( temp != null )
	    {
	    	System.out.println( "Bootstrap peer's IP address: " + temp );
			configData.setProperty( "bootstrapPeerIP", temp );
	    }

	    tempInt = ConfigUtils.findIntArg( "-bootstrapPeerPort", args );
	    if( tempInt >= 0 )
	    {
	    	System.out.println( "Bootstrap peer's port: " + tempInt );
			configData.setProperty( "bootstrapPeerPort", tempInt );
	    }
	}

	
	/**
	 * Processes the given command line parameters.
	 * If the first argument is '-cfgFile', the second one is the config file to read; the remaining
	 * command line parameters can override the values read from it. Otherwise, the local loopback
	 * address is used and the default bootstrap peer is used if none was given.
	 * 
	 * @param args The given command line parameters.
	 */
	public void processArguments( String[] args )
	{
		// With -cfgFile, the file name must be the second argument. If it is missing, args[1]
		// throws ArrayIndexOutOfBoundsException.
		if( args.length == 0 )
		{
			System.out.println( "P2pSipMidlet.processArguments( ): ERROR: No arguments specified!" );
			System.out.println( "Example: P2pSipMidlet -cfgFile filename -port 1234 -bootstrapMode yes -user alice -userCommandMode yes -bootstrapPeerIP 127.0.0.1 -bootsrapPeerPort 4321" );
			System.exit( 0 );
		}
		
		if( args[0].equalsIgnoreCase( "-cfgFile" ) )
		{
			String configFile = args[1];
			
			try
			{
			    AppUtils.readConfigFile( configFile, configData, false );
			}
			catch( Exception e )
			{
				System.out.println( "ERROR while reading the config file:" );
				
				e.printStackTrace();
				
				System.exit( 0 );
			}

			/* Check again the command line parameters, since they can override the defaults read from the config file: */
			processCommandLineParameters( args );

		}
		else
		{
			processCommandLineParameters( args );
			
			// Without a config file the local address is always the loopback, even if a different
			// address was given.
			System.out.println( "P2pSipMidlet.processArguments( ): The local loopback address will be used as this Peer's IP address." );
			configData.setProperty( "localIPStr", "127.0.0.1" );
			
			// The default bootstrap port is set only together with the default IP. An explicit
			// -bootstrapPeerIP without a port keeps whatever bootstrapPeerPort already holds.
			if( configData.getProperty( "bootstrapPeerIP" ) == null )
			{
		    	System.out.println( "P2pSipMidlet.processArguments( ): Using default bootstrap peer address: " + defaultBootstrapPeerIP + ":" + defaultBootstrapPeerPort );
				
				configData.setProperty( "bootstrapPeerIP", defaultBootstrapPeerIP );
				if( ConfigUtils.findIntArg( "-bootstrapPeerPort", args ) < 0 )
					configData.setProperty( "bootstrapPeerPort", defaultBootstrapPeerPort );
			}
		}
	}
	
	
	public static void main( String[] args )
	{
		stdin = new BufferedReader( new InputStreamReader( System.in ) ); // Create a BufferedReader to use for reading from the command line.
		new P2pSipMidlet( args );
	}

	
	public synchronized void showText( String text )
	{
		System.out.println( text );
	}

	public synchronized void eventOccurred( DHTEvent event )
	{
		eventOccurred( event.getType() );
	
	}

	public synchronized void eventOccurred( LookupResult result )
	{
		
	}

	/**
	 * Event codes from the Chord layer: 0 join done, 2 to 5 join or query failures, 16 Chord
	 * terminated. Cases 2 to 5 have no break, but terminate() calls System.exit, so control never
	 * falls through.
	 */
	public synchronized void eventOccurred( int event )
	{
		switch( event )
		{
			case 0:
			{
				showText( "Join done" );

				// In auto mode a successful join starts the lookup cycle and arms the random leave
				// timer.
				if( !userCommandMode )
				{
					generateLookups();
					leaveOverlay();
				}

				break;
			}
			case 2:
			{
				showText( "ERROR: Join failed due to transaction timeout. Terminating." );
				terminate();
			}
			case 3:
			{
				showText( "ERROR: Join failed due to error response. Terminating." );
				terminate();
			}
			case 4:
			{
				showText( "ERROR: Query failed due to send error. Terminating." );
				terminate();
			}
			case 5:
			{
				showText( "ERROR: Query timed out. Terminating." );
				terminate();
			}
			case 16:
			{
				System.out.println( "P2pSipMidlet.eventOccurred( ): Chord has terminated." );
				
				// Once Chord reports it has terminated, the leave has finished, so the supervision
				// timer must not fire a second terminate.
				if( leaveSupervisionTimer != null )
				{
					leaveSupervisionTimer.cancel();
				}
				
				terminate();

				break;
			}
			default:
			{
				System.out.println( "P2pSipMidlet.eventOccurred( ): An unknown event type: " + event );
			}
		}
	}
	
	/**
	 * Records the missing uptime, closes connections, prints measurements, closes the log and
	 * exits. A failure while closing connections is logged and shutdown continues.
	 */
	void terminate()
	{
		/* Update the up-time value of the measurement data (for cases where it was interrupted): */

		if( md.getUptime() < 0 )
		{
			long startTime = chord.getChordData().getJoinTime();
			long endTime = new Date().getTime();
			long uptime = endTime - startTime;
			md.setUptime( (int)uptime );
		}
		
		/* Close all connections: */
		try
		{
	    	ConnectionManager cm = chord.getChordData().getConnectionManager();
	    	cm.closeAllConnections();
		}
		catch( Exception e )
		{
			logger.log( "P2pSipMidlet.terminate( ): WARNING: An exception was caught: " + e.toString(), 2 );
			e.printStackTrace();
		}

		chord.printMeasurementData();
		LogWriter.getInstance().close();

		System.out.println( "Exiting from the application." );
		System.exit( 0 );
	}
	
	/**
	 * Starts a timer that waits a random time selected between configurable minLookupInterval and maxLookupInterval seconds. That timer, when it fires, starts a new Lookup operation and calls this method again.
	 */
	public void generateLookups()
	{
		/* Create a timer for starting the Lookup actions: */
		
		lookupTimer = new MyTimerTask()
		{
			public void run()
			{
				try
				{
					logger.log( "P2pSipMidlet.generateLookups( ): The 'generate lookups' timer fired.", 5 );
					
					/* Perform a Lookup: */
					lookupStringForLookupWorker = configData.getUserNameGenerator().getRandomUserName();
					showText( "Generate lookups timer fired. A Lookup request will be sent. Lookup string: '" + lookupStringForLookupWorker + "'." );
					new LookupWorker().start();
					
					// Re-arms itself, so lookups repeat at random intervals until leaveProcedure
					// cancels lookupTimer. Only the newest task is held in lookupTimer, so only
					// that one can be cancelled.
					generateLookups(); // <--- recursive call here.
				}
				catch( Exception e )
				{
					logger.log( "P2pSipMidlet.generateLookups( ): ERROR: An exception was caught: " + e.toString(), 1 );
					e.printStackTrace();
				}
			}
		};
		
		Random random = new Random();
		int max = configData.getIntProperty( "maxLookupInterval" );
		int min = configData.getIntProperty( "minLookupInterval" );
		// Random.nextInt throws IllegalArgumentException unless maxLookupInterval is greater than
		// minLookupInterval.
		int value = random.nextInt( max - min );  // Example: If max: 20, min: 10, then max - min: 10. value = (0..9)
		                                          //          timerValueSeconds will be then a value between min...max: => (10..19)
		int timerValue = 1000 * (min + value);
		
		new MyTimer().schedule( lookupTimer, timerValue );
		logger.log( "P2pSipMidlet.generateLookups( ): Next lookup will be performed in " + timerValue + " ms.", 5 );
		showText( "Next lookup will be performed in " + timerValue + " ms." );
	}
	
	/**
	 * Performs a leave procedure immediately.
	 */
	public void leaveProcedure()
	{
		try
		{
			// Stops the lookup cycle before leaving, so no lookups are sent during the leave.
			if( lookupTimer != null )
			{
				lookupTimer.cancel();
			}
			
			// The supervision timer is armed before the leave starts. If Chord does not report
			// termination (event 16) within leaveSupervisionTimer seconds, the application exits
			// anyway.
			leaveSupervision();
			new LeaveWorker().start();
		}
		catch( Exception e )
		{
			logger.log( "P2pSipMidlet.leaveOverlay( ): ERROR: An exception was caught: " + e.toString(), 1 );
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts a timer that waits a random time selected between configurable minUptime and maxUptime seconds. That timer, when it fires, performs a leave procedure.
	 */
	public void leaveOverlay()
	{
		/* Create a timer for leaving the overlay: */
		
		leaveTimer = new MyTimerTask()
		{
			public void run()
			{
				logger.log( "P2pSipMidlet.leaveOverlay( ): The 'leave overlay' timer fired.", 5 );

				/* Perform a leave: */
				showText( "'Leave overlay' timer fired, so starting the leave procedure." );
				leaveProcedure();
			}
		};
		
		Random random = new Random();
		int max = configData.getIntProperty( "maxUptime" );
		int min = configData.getIntProperty( "minUptime" );
		// Same rule as for lookups: maxUptime must be greater than minUptime, or nextInt throws.
		int value = random.nextInt( max - min );  // Example: If max: 20, min: 10, then max - min: 10. value = (0..9)
		                                          //          timerValueSeconds will be then a value between min...max: => (10..19)
		int timerValue = 1000 * (min + value);
		
		new MyTimer().schedule( leaveTimer, timerValue );
		logger.log( "P2pSipMidlet.leaveOverlay( ): Leave will be performed after " + timerValue + " ms.", 5 );
		showText( "Leave will be performed after " + timerValue + " ms." );
	}
	
	public void leaveSupervision()
	{
		/* Create a timer that terminates the application if the leave does not complete in time: */
		
		leaveSupervisionTimer = new MyTimerTask()
		{
			public void run()
			{
				try
				{
					logger.log( "P2pSipMidlet.leaveSupervision( ): WARNING: The 'leave supervision' timer fired.", 2 );
					
					showText( "Leave supervision timer fired. Terminating." );
					
					terminate();
				}
				catch( Exception e )
				{
					logger.log( "P2pSipMidlet.leaveSupervision( ): ERROR: An exception was caught: ", 1 );
					e.printStackTrace();
					// If terminate itself fails, the process is still forced to exit.
					System.exit(  0 );
				}
			}
		};

		int timerValue = 1000 * configData.getIntProperty( "leaveSupervisionTimer" );
		
		new MyTimer().schedule( leaveSupervisionTimer, timerValue );
		logger.log( "P2pSipMidlet.leaveSupervision(): Leave supervision timer (" + timerValue + " ms) was started.", 5 );
		showText( "Leave supervision timer (" + timerValue + " ms) was started." );
	}

}
