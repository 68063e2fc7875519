package com.ericsson.p2psip.logger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Calendar;

/**
 * Provides an interface to a write-to-file/console log.
 */
public class LogWriter
{
	/**
	 * Instance of this class
	 */
	private static LogWriter instance = null;

	/** Log output modes */
	public static final int SHORT_OUTPUT = 0; // mm:ss level [caller] text
	public static final int VERY_SHORT_OUTPUT = 1; // for the simulator
	public static final int FULL_OUTPUT = 2; // hh:mm:ss.xxx level (LxID) [caller] text

	/** Output mode */
	private int consoleOutputLevel;

	/** Lenght of the longest caller id */
	private int longestCallerID = 0;

	/** Instance of file writer */
	private BufferedWriter out;

	/** Debug level */
	private int debugLevel;

	/** Logrow ID */
	private String id;

	/** Is simulation run/non-sim. run (only required for console output) */
	private boolean isSimulation;

	/**
	 * Returns an instance of the log writer object.
	 * 
	 * @return an instance of the log writer object
	 */
	public static LogWriter getInstance()
	{
		// The check and assignment are not synchronized, so two threads calling this together can
		// each create an instance; callers should obtain it once before going concurrent.
		if(instance == null)
			instance = new LogWriter();
		return instance;
	}

	/**
	 * Constructor is protected to prevent direct instantiation
	 */
	protected LogWriter()
	{
		// Until initialize runs, every level passes the filter and output goes to the console,
		// since no file is open.
		debugLevel = P2pSipLogger.DEBUG_ALL;
		id = "";
		out = null;
		isSimulation = false;
	}

	/**
	 * Initialise log file writer
	 * 
	 * @param mode
	 *            level of logger (NONE, ERROR, ..., etc)
	 * @param writeToLogFile
	 *            write to log file (true), or log to stdout (false)
	 * @param filename
	 *            name of log file (null = default)
	 * @param logRowID
	 *            the logrow ID used to indicate this instance on every logrow
	 * @param consoleOutputMode
	 *            FULL_OUTPUT,VERY_SHORT_OUTPUT, or SHORT_OUTPUT
	 */
	public void initialize(int mode, boolean writeToLogFile, String filename, String logRowID, int consoleOutputMode)
	{
		// A second call is ignored once a file is open, including its level and id; with
		// console-only output out stays null, so later calls do reapply their settings.
		if(out != null)
		{
			logToConsole("Log.initialize( ): Logger has already been initialized!", "Log", P2pSipLogger.DEBUG);
			return;
		}

		consoleOutputLevel = consoleOutputMode;
		debugLevel = mode;
		id = logRowID;

		// With no filename the log row id names the file, e.g. id "node7" writes to "node7.log".
		if(filename == null)
			filename = logRowID + ".log";

		if(writeToLogFile)
			try
			{
				// FileWriter truncates an existing file of that name. If opening fails, the
				// exception is only printed and out stays null, so logging falls back to the
				// console.
				out = new BufferedWriter(new FileWriter(filename));
			}
			catch(Exception e)
			{
				System.err.println("Log.initialize( ): An exception was caught: " + e.toString());
				e.printStackTrace();
			}
		else
			out = null;
	}

	/**
	 * Sets 'changes' logrow id to 'newId'
	 * 
	 * @param newId
	 *            the new log ID
	 */
	public void changeId(String newId)
	{
		id = newId;
	}

	/**
	 * Closes the log file
	 */
	public synchronized void close()
	{
		if(out != null)
		{
			try
			{
				out.flush();
				out.close();
				// Clearing out lets log() fall back to the console after close, and lets
				// initialize open a new file.
				out = null;
			}
			catch(Exception e)
			{
				System.err.println("Log.close( ): An exception was caught: " + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a timestamp (HH:MM:SS.mmm)
	 * 
	 * @return a timestamp (HH:MM:SS.mmm)
	 */
	public String getTimestamp()
	{
		// Get time of day.
		String h = Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		// Each field is zero-padded to a fixed width, e.g. 9:5:3.7 becomes "09:05:03.007". Every
		// field calls Calendar.getInstance() again, so the parts can come from slightly different
		// instants across a second boundary.
		while(h.length() < 2)
			h = "0" + h;

		String m = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
		while(m.length() < 2)
			m = "0" + m;

		String s = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
		while(s.length() < 2)
			s = "0" + s;

		String ms = Integer.toString(Calendar.getInstance().get(Calendar.MILLISECOND));
		while(ms.length() < 3)
			ms = "0" + ms;

		return h + ":" + m + ":" + s + "." + ms;
	}

	/**
	 * Returns a timestamp (M:S)
	 * 
	 * @return a timestamp (M:S)
	 */
	public String getShortTimestamp()
	{
		// Get time of day.
		String m = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
		while(m.length() < 2)
			m = "0" + m;

		String s = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
		while(s.length() < 2)
			s = "0" + s;

		return m + ":" + s;
	}

	/**
	 * Logs a message to the console (stdout)
	 * 
	 * @param message
	 *            the message to be logged
	 * @param caller
	 *            from where the log message comes (e.g. module or function name)
	 * @param logLevel
	 *            the level (alarm) of the logrow (NONE, ERROR, etc)
	 * @param logRowID
	 *            the logrow ID used to indicate this instance on every logrow
	 */
	public void logToConsole(String message, String caller, int logLevel, String logRowID)
	{
		// Check which id to use...
		String tempLogRowId = logRowID;
		// A null row id falls back to the writer's current id; an empty one prints no
		// parenthesised id in full output.
		if(tempLogRowId == null)
			tempLogRowId = id;

		// In SIMU mode, skip rows above the current level
		if(debugLevel == P2pSipLogger.SIMU && logLevel > debugLevel)
			return;

		// Print to console
		if(consoleOutputLevel == SHORT_OUTPUT)
		{
			// Time
			// mm:ss
			// level
			// caller [caller] padded to the longest caller seen so far:
			// "[server]"
			// "[arriveMessage]"
			String tempCaller = "[" + caller + "]";
			// longestCallerID only grows, so later rows align with the widest caller seen so far,
			// e.g. "[server]" is padded to 15 characters after "[arriveMessage]".
			if(tempCaller.length() > longestCallerID)
				longestCallerID = tempCaller.length();

			while(tempCaller.length() < longestCallerID)
				tempCaller += " ";

			// Print row
			System.out.println(getShortTimestamp() + " " + P2pSipLogger.logLevelToString(logLevel) + " " + tempCaller + " " + message);
		}
		else if(consoleOutputLevel == VERY_SHORT_OUTPUT)
			System.out.println(P2pSipLogger.logLevelToShortString(logLevel) + " " + message);
		else
		{
			// Time
			// hh:mm:ss.(ms)
			// level
			// logrowid
			String tempLogrowId = tempLogRowId;
			if(tempLogrowId.length() > 0)
				tempLogrowId = "(" + tempLogrowId + ")";

			// Print row
			System.out.println(getTimestamp() + " " + P2pSipLogger.logLevelToString(logLevel) + " " + tempLogrowId + " [" + caller + "] " + message);
		}
	}

	/**
	 * Logs a message to the console (stdout)
	 * 
	 * @param message
	 *            the message to be logged
	 * @param caller
	 *            from where the log message comes (e.g. module or function name)
	 * @param logLevel
	 *            the level (alarm) of the logrow (NONE, ERROR, etc)
	 */
	public void logToConsole(String message, String caller, int logLevel)
	{
		// Passing id directly means a later changeId affects only rows logged afterwards.
		logToConsole(message, caller, logLevel, id);
	}

	/**
	 * Logs a message to a file or console
	 * 
	 * @param message
	 *            the message to be logged
	 * @param caller
	 *            from where the log message comes (e.g. module or function name)
	 * @param logLevel
	 *            the level (alarm) of the logrow (NONE, ERROR, etc)
	 * @param logRowID
	 *            the logrow ID used to indicate this instance on every logrow
	 */
	protected synchronized void log(String message, String caller, int logLevel, String logRowID)
	{
		// Levels are ordered by number, so a row is written when its level is at or below
		// debugLevel, e.g. INFO (4) passes at DEBUG (5).
		if(logLevel > debugLevel)
			return;

		// Check which id to use...
		String tempLogRowId = logRowID;
		if(tempLogRowId == null)
			tempLogRowId = id;
		if(tempLogRowId.length() > 0)
			tempLogRowId = "(" + tempLogRowId + ")";

		// Print to console
		if(out == null)
		{
			// Do not log to console in simulations
			if(!isSimulation)
				logToConsole(message, caller, logLevel);
		}
		else
		{
			try
			{
				// File rows always use the full format regardless of consoleOutputLevel; rows are
				// buffered and reach disk only on flush or close.
				String row = getTimestamp() + " " + P2pSipLogger.logLevelToString(logLevel) + " " + tempLogRowId + " [" + caller + "] " + message;
				out.write(row);
				out.newLine();
			}
			catch(Exception e)
			{
				System.err.println("Log.log( ): An exception was caught: " + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logs a message to a file or console
	 * 
	 * @param message
	 *            the message to be logged
	 * @param caller
	 *            from where the log message comes (e.g. module or function name)
	 * @param logLevel
	 *            the level (alarm) of the logrow (NONE, ERROR, etc)
	 */
	protected synchronized void log(String message, String caller, int logLevel)
	{
		// Use object log row ID
		log(message, caller, logLevel, id);
	}

	/**
	 * Logs a message to a file or console
	 * 
	 * @param message
	 *            the message to be logged
	 * @param level
	 *            the level (alarm) of the logrow (NONE, ERROR, etc)
	 */
	protected synchronized void logWithoutTimestamp(String message, int level)
	{
		// Unlike log(), this prints to the console even in simulation mode when no file is open.
		if(level > debugLevel)
			return;

		// Print to console
		if(out == null)
		{
			System.out.println(message);
		}
		else
		{
			try
			{
				out.write(message);
				out.newLine();
			}
			catch(Exception e)
			{
				System.err.println("Log.logWithoutTimeStamp( ): An exception was caught: " + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get the current log level
	 * 
	 * @return the current log level
	 */
	public int getLogLevel()
	{
		return debugLevel;
	}

	/**
	 * Set the current log level
	 * 
	 * @param l
	 *            the new log level
	 */
	public void setLogLevel(int l)
	{
		debugLevel = l;
	}

	/**
	 * Decide if the object is executed in simulation mode.
	 * 
	 * @param value
	 *            true if simulation, otherwise false
	 */
	public void setIsSimulation(boolean value)
	{
		isSimulation = value;
	}

	/**
	 * Returns true if the object runs in simulation mode, otherwise false.
	 * 
	 * @return true if the object runs in simulation mode, otherwise false.
	 */
	public boolean isSimulation()
	{
		return isSimulation;
	}
}
