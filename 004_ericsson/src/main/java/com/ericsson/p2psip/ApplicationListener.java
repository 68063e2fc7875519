/*
 * Interface the application side implements: it supplies its logger and MIDlet, and receives
 * display text, three overloaded eventOccurred callbacks (a DHTEvent, an int level or a
 * LookupResult), a configuration path string and tunneled byte data, for which it returns a byte
 * array.
 */
package com.ericsson.p2psip;

import com.ericsson.jiam.MIDlet;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.LookupResult;

public interface ApplicationListener
{

	public abstract void showText(String text, int logLevel, String caller);

	public abstract P2pSipLogger getLogger();

	public abstract void eventOccurred(DHTEvent signallingMsg);

	public abstract void eventOccurred(int msgLevel);

	public abstract void eventOccurred(LookupResult lookResult);

	public abstract void infoToApplication(String configFilepath);

	public abstract MIDlet getMidlet();

	public abstract byte[] tunneledDataReceived(byte[] data, byte[] favourite,
			byte[] interruptsQueryStrings);
}
