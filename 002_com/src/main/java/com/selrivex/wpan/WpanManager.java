package com.selrivex.wpan;

import com.rapplogic.xbee.api.XBeeException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * class WpanManager
 * 		-- manages one/many WPAN(s)
 * 		-- each WPAN has its own XBeeCoordinatorNode
 */
public class WpanManager {
	private static final Logger log = Logger.getLogger(WpanManager.class);

	/** 
	 * hash set of wpans 
	 * */
	private Set<WPAN> wpanList;
	
	/**
	 * constructor
	 */
	public WpanManager() {
		// Synchronized set so WPANs can be added and read from different threads; iterating it
		// still needs a lock on the set.
		this.wpanList = Collections.synchronizedSet(new HashSet<WPAN>());
	}
	
	/**
	 * add a new WPAN with a coordinator on the <b>port</b> of host
	 * @param port serial port used by coordinator
	 * @param baudRate baud rate of the serial port
	 * @throws XBeeException throw this exception when failed to connect the xbee on the specified port
	 */
	public void addWpan(String port, int baudRate) throws XBeeException {
		XBeeCoordinatorNode coordinator = null;
		
		try {
			// A connection failure is rethrown and no WPAN is added.
			coordinator = new XBeeCoordinatorNode(port, baudRate);
		} catch (XBeeException e) {
			throw e;
		}
		
		wpanList.add(new WPAN(coordinator));	
	}
	
	/**
	 * get all WPANs
	 * @return reference of {@link #wpanList}
	 */
	public Set<WPAN> getWpanList() {
		// The live set is returned, so callers see and can change the manager's WPANs.
		return wpanList;
	}
}
