package com.ericsson.jiam;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Calendar;

public class Logger {
	
	/**
	 * Each level is a distinct bit so several can be combined with OR and tested with AND.
	 */
	public static final int DEBUG_NONE = 0;               // Log nothing.
	public static final int DEBUG_APPLICATION = 1<<0;     // Log application traffic or not. Messages sent/received between application layer and middleware is logged.
	public static final int DEBUG_MIDDLEWARE = 1<<1;      // Log Middleware activity or not. Messages sent to/from the transaction manager is logged.
	public static final int DEBUG_SESSION = 1<<2;         // Log Session handling or not. Call to any method in the session class is logged.
	public static final int DEBUG_DIALOG = 1<<3;          // Log Dialog handling or not. Call to any method in the dialog class is logged.

	public static final int DEBUG_P2P = 1<<4;             // Log P2P messages or not.
	public static final int DEBUG_CORE = 1<<5;            // Log communication between Net and MAB or not (misc info).
	public static final int DEBUG_TRANSACTION = 1<<6;     // Log sip transaction mgr activity or not.
	public static final int DEBUG_TRANSPORT = 1<<7;       // Log sip transport activity or not.
	public static final int DEBUG_CONNECTION = 1<<8;
	public static final int DEBUG_MESSAGES = 1<<9;        // Log literal sip messages or not.
	
	/**
	 * ~0 sets all 32 bits, so it matches every level, including unnamed bits.
	 */
	public static final int DEBUG_ALL = ~DEBUG_NONE;      // Log everything
	/**
	 * Every log call passes the filter; narrow this mask to silence categories.
	 */
	public static final int DEBUG_LEVEL = DEBUG_ALL;      // Set the debug level here
	
	public static String getTimestamp()
	{
		Calendar now = Calendar.getInstance();
		String hours = Integer.toString(now.get(Calendar.HOUR_OF_DAY));
		String minutes = Integer.toString(now.get(Calendar.MINUTE));
		String seconds = Integer.toString(now.get(Calendar.SECOND));
		String milliseconds = Integer.toString(now.get(Calendar.MILLISECOND));
		
		while(hours.length() < 2)
			hours = "0" + hours;
		
		while(minutes.length() < 2)
			minutes = "0" + minutes;
		
		while(seconds.length() < 2)
			seconds = "0" + seconds;
		
		// Milliseconds pad to three digits: 7 becomes "007", giving e.g. "09:05:03.007".
		while(milliseconds.length() < 3)
			milliseconds = "0" + milliseconds;
		
		return hours + ":" + minutes + ":" + seconds + "." + milliseconds;
	}
	
	public static String logLevel2Str(int logLevel)
	{
		String str;

		// Only a single-bit level or exactly ALL or NONE gets a name; combined masks such as 3 map
		// to "Unknown".
		switch (logLevel) {
			case DEBUG_ALL: 			str = "SipAll"; 			break;
			case DEBUG_NONE: 			str = "SipNone"; 			break;
			case DEBUG_APPLICATION: 	str = "SipApplication"; 	break;
			case DEBUG_MIDDLEWARE: 		str = "SipMiddleware"; 		break;
			case DEBUG_SESSION: 		str = "SipSession"; 		break;
			case DEBUG_DIALOG: 			str = "SipDialog"; 			break;
			case DEBUG_P2P: 			str = "P2PEngine"; 			break;
			case DEBUG_CORE: 			str = "SipCore"; 			break;
			case DEBUG_TRANSACTION: 	str = "SipTransaction"; 	break;
			case DEBUG_TRANSPORT: 		str = "SipTransport"; 		break;
			case DEBUG_CONNECTION: 		str = "SipConnection"; 		break;
			case DEBUG_MESSAGES: 		str = "SipMessages"; 		break;
			default:					str = "Unknown"; 			break;
		}
		
		return str;
	}

	public static void logToConsole(String data, int logLevel)
	{
		// The check is greater than zero, so passing bit 31 alone yields a negative result and is
		// never logged.
		if ((logLevel & DEBUG_LEVEL) > 0) {
			// The level name selects the logger instance, so each category logs under its own
			// name; 5 is passed through unchanged.
			P2pSipLogger.getInstance(logLevel2Str(logLevel)).logToConsole(data, 5);
		}
	}

	public static void log(String data, int logLevel)
	{
		if ((logLevel & DEBUG_LEVEL) > 0) {
			P2pSipLogger.getInstance(logLevel2Str(logLevel)).log(data, 5);
		}
	}
	
	public static void logWithoutTimestamp(String data, int logLevel)
	{
		if ((logLevel & DEBUG_LEVEL) > 0) {
			P2pSipLogger.getInstance(logLevel2Str(logLevel)).logWithoutTimestamp(data, 5);
		}
	}
}
