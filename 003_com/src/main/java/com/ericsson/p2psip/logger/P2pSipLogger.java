package com.ericsson.p2psip.logger;

/**
 * This class represents a p2p-sip log.
 * 
 * The preferred logging method is to create an instance of this object and call
 * dev(), debug(), info() etc for different alarm levels.
 */
public class P2pSipLogger
{
	/** The current logger */
	private LogWriter logger;

	/** Tells which object uses the logrow */
	private String callerClassID;

	/** The log row ID (may be null in most cases) */
	private String logRowID;

	/** Debug levels (alarms) */
	public static final int NONE = 0;
	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int SIMU = 3;
	public static final int INFO = 4;
	public static final int DEBUG = 5;
	public static final int DEV = 6;
	public static final int DEBUG_ALL = 7;

	/**
	 * Constructor
	 */
	protected P2pSipLogger(String callerClassID, String logRowID)
	{
		// Set the only created logger as local logger
		this.logger = LogWriter.getInstance();

		// Update other variables
		this.callerClassID = callerClassID;
		// A null logRowID makes each row use the shared writer's id at the time of logging.
		this.logRowID = logRowID;
	}

	/**
	 * Get an instance of this class with (callerClassID = "Unknown" and logrowid =
	 * logger.id)
	 * 
	 * @return an instance of this class with (callerClassID = "Unknown" and logrowid =
	 *         logger.id)
	 */
	public static P2pSipLogger getInstance()
	{
		// Every call creates a new wrapper, but all of them share the single LogWriter, its level
		// and its file.
		return new P2pSipLogger("Unknown", null);
	}

	/**
	 * Get an instance of this class with (callerClassID = callerClassID and logrowid =
	 * logger.id)
	 * 
	 * @param callerClassID
	 *            Tells which object uses the logrow
	 * @return an instance of this class with (callerClassID = callerClassID and logrowid =
	 *         logger.id)
	 */
	public static P2pSipLogger getInstance(String callerClassID)
	{
		return new P2pSipLogger(callerClassID, null);
	}

	/**
	 * Get an instance of this class with (callerClassID = callerClassID and logrowid =
	 * logrowid)
	 * 
	 * @param callerClassID
	 *            Tells which object uses the logrow
	 * @param logRowID
	 *            logRowField, where the object ID is printed
	 * @return an instance of this class with (callerClassID = callerClassID and logrowid =
	 *         logRowID)
	 */
	public static P2pSipLogger getInstance(String callerClassID, String logRowID)
	{
		return new P2pSipLogger(callerClassID, logRowID);
	}

	/**
	 * Return true if the log level of the row is equal/lower to current log level
	 * 
	 * @param level
	 *            NONE|ERROR|WARNING|SIMU|INFO|DEBUG|DEV|DEBUG_ALL
	 * @return true if the log level of the row is equal/lower to current log level
	 */
	private boolean okToLog(int level)
	{
		// This early check repeats the writer's own filter, so the message string reaches the
		// writer only when it would be written.
		if(level <= logger.getLogLevel())
			return true;
		else
			return false;
	}

	/******************************************************************************
	 * Log to console (stdout)
	 ******************************************************************************/

	/**
	 * Log a message to console (stdout)
	 * 
	 * @param text
	 *            string to log
	 * @param level
	 *            NONE|ERROR|WARNING|SIMU|INFO|DEBUG|DEV|DEBUG_ALL
	 */
	public void logToConsole(String text, int level)
	{
		// Console output bypasses okToLog; only the writer's SIMU check can drop the row here.
		logger.logToConsole(text, callerClassID, level, logRowID);
	}

	/**
	 * Log a message to console (stdout)
	 * 
	 * @param text
	 *            string to log
	 * @param level
	 *            NONE|ERROR|WARNING|SIMU|INFO|DEBUG|DEV|DEBUG_ALL
	 * @param callerClassName
	 *            callerClassID to print on the logRow
	 */
	public void logToConsole(String text, int level, String callerClassName)
	{
		logger.logToConsole(text, callerClassName, level, logRowID);
	}

	/******************************************************************************
	 * Log to file (or console if no file is open)
	 ******************************************************************************/

	/**
	 * Log a message on correct log level
	 * 
	 * @param text
	 *            string to log
	 * @param level
	 *            NONE|ERROR|WARNING|SIMU|INFO|DEBUG|DEV|DEBUG_ALL
	 */
	public void log(String text, int level)
	{
		// Skip row if not allowed by log level
		if(!okToLog(level))
			return;

		// The explicit level allows any value, including NONE (0), which always passes the filter.
		logger.log(text, callerClassID, level, logRowID);
	}

	/**
	 * Log a message without a timestamp, on correct log level
	 * 
	 * @param text
	 *            string to log
	 * @param level
	 *            NONE|ERROR|WARNING|SIMU|INFO|DEBUG|DEV|DEBUG_ALL
	 */
	public void logWithoutTimestamp(String text, int level)
	{
		// Skip row if not allowed by log level
		if(!okToLog(level))
			return;

		logger.logWithoutTimestamp(text, level);
	}

	/**
	 * Returns a timestamp
	 * 
	 * @return a timestamp
	 */
	public String getTimestamp()
	{
		return logger.getTimestamp();
	}

	/******************************************************************************
	 * Print logRow of specific log level
	 *****************************************************************************/

	/**
	 * Print string with development info.
	 * 
	 * @param text
	 *            string to log
	 */
	public void dev(String text)
	{
		if(!okToLog(DEV))
			return;

		// DEV rows are written only when the level is DEV or DEBUG_ALL.
		logger.log(text, callerClassID, DEV, logRowID);
	}

	/**
	 * Print string with debug info.
	 * 
	 * @param text
	 *            string to log
	 */
	public void debug(String text)
	{
		if(!okToLog(DEBUG))
			return;

		logger.log(text, callerClassID, DEBUG, logRowID);
	}

	/**
	 * Print string with info info.
	 * 
	 * @param text
	 *            string to log
	 */
	public void info(String text)
	{
		if(!okToLog(INFO))
			return;

		logger.log(text, callerClassID, INFO, logRowID);
	}

	/**
	 * Print string with (simulator) info info.
	 * 
	 * @param text
	 *            string to log
	 */
	public void simu(String text)
	{
		if(!okToLog(SIMU))
			return;

		logger.log(text, callerClassID, SIMU, logRowID);
	}

	/**
	 * Print string with warning info.
	 * 
	 * @param text
	 *            string to log
	 */
	public void warning(String text)
	{
		if(!okToLog(WARNING))
			return;

		logger.log(text, callerClassID, WARNING, logRowID);
	}

	/**
	 * Print string with error info.
	 * 
	 * @param text
	 *            string to log
	 */
	public void error(String text)
	{
		if(!okToLog(ERROR))
			return;

		logger.log(text, callerClassID, ERROR, logRowID);
	}

	/**
	 * Traces (logs) ENTER java-method
	 * 
	 * @param function
	 *            the function that is executed (text)
	 */
	public void enter(String function)
	{
		if(!okToLog(DEV))
			return;

		// Enter and exit traces use DEV, so they disappear at DEBUG and below.
		logger.log("Entering method " + function, callerClassID, DEV, logRowID);
	}

	/**
	 * Traces (logs) EXIT java-method
	 * 
	 * @param function
	 *            the function that is executed (text)
	 */
	public void exit(String function)
	{
		if(!okToLog(DEV))
			return;

		logger.log("Exiting method " + function, callerClassID, DEV, logRowID);
	}

	/**
	 * Returns text string with log message type
	 * 
	 * @param level
	 *            one of P2pSipLogger.NONE, P2pSipLogger.ERROR, P2pSipLogger.WARNING,
	 *            P2pSipLogger.SIMU, P2pSipLogger.INFO, P2pSipLogger.DEBUG,
	 *            P2pSipLogger.DEV, P2pSipLogger.DEBUG_ALL
	 * @return text string with log message type
	 */
	public static String logLevelToString(int level)
	{
		String logLevelString;
		// Names are padded to seven characters so columns line up, except SIMU, which stays four
		// characters and shifts the rest of its row.
		switch(level)
		{
		case P2pSipLogger.NONE:
			logLevelString = "NONE   ";
			break;

		case P2pSipLogger.ERROR:
			logLevelString = "ERROR  ";
			break;

		case P2pSipLogger.WARNING:
			logLevelString = "WARNING"; // 7 characters
			break;

		case P2pSipLogger.SIMU:
			logLevelString = "SIMU"; // 4 characters
			break;

		case P2pSipLogger.INFO:
			logLevelString = "INFO   ";
			break;

		case P2pSipLogger.DEBUG:
			logLevelString = "DEBUG  ";
			break;

		case P2pSipLogger.DEV:
			logLevelString = "DEV    ";
			break;

		case P2pSipLogger.DEBUG_ALL:
			logLevelString = "ALL    ";
			break;

		default:
			logLevelString = "UNKNOWN";
		}
		return logLevelString;
	}

	/**
	 * Returns text string with log message type
	 * 
	 * @param level
	 *            one of P2pSipLogger.NONE, P2pSipLogger.ERROR, P2pSipLogger.WARNING,
	 *            P2pSipLogger.SIMU, P2pSipLogger.INFO, P2pSipLogger.DEBUG,
	 *            P2pSipLogger.DEV, P2pSipLogger.DEBUG_ALL
	 * @return text string with log message type
	 */
	public static String logLevelToShortString(int level)
	{
		String logLevelString;
		// Short names are always four characters, for the fixed-width VERY_SHORT_OUTPUT rows.
		switch(level)
		{
		case P2pSipLogger.NONE:
			logLevelString = "NONE";
			break;

		case P2pSipLogger.ERROR:
			logLevelString = "ERR ";
			break;

		case P2pSipLogger.WARNING:
			logLevelString = "WARN";
			break;

		case P2pSipLogger.SIMU:
			logLevelString = "SIMU";
			break;

		case P2pSipLogger.INFO:
			logLevelString = "INFO";
			break;

		case P2pSipLogger.DEBUG:
			logLevelString = "DBG ";
			break;

		case P2pSipLogger.DEV:
			logLevelString = "DEV ";
			break;

		case P2pSipLogger.DEBUG_ALL:
			logLevelString = "ALL ";
			break;

		default:
			logLevelString = "UNKN";
		}

		return logLevelString;
	}

	/**
	 * Changes the id for this wrapper only; other wrappers sharing the writer are unaffected.
	 */
	public void setLogRowID(String logRowID)
	{
		this.logRowID = logRowID;
	}

	/**
	 * Returns the current log-level of the logger
	 * 
	 * @return the current log-level of the logger
	 */
	public int checkLevel()
	{
		return logger.getLogLevel();
	}
}
