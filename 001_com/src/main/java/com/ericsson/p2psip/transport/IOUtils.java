package com.ericsson.p2psip.transport;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.IPEndpoint;

/** This class contains useful static methods for working with the
 * PeerIO interface, etc. */
public class IOUtils {

	/**
	 * Protected constructor: only static methods are meant to be used.
	 */
	protected IOUtils()
	{
	}
	
	/** Create and return an IPEndpoint from a given source address.  
	 * The source address may be in the form net://xx.xx.xx.xx(:yyyy) or simpler
	 * xx.xx.xx.xx(:yyyy). The host "localhost" is replaced by 127.0.0.1.
	 * 
	 * @param address The address of the source of the datagram or stream.
	 * @return An IPEndpoint object created according to the source address.
	 */
	public static IPEndpoint parseDatagramSource(String address) {
		Log log = Log.createDefault();
		log.logMessage("IOUtils.parseDatagramSourceUri( ): address: '" + address + "'", 5);
		
		String adrStr = null;
		// -2 marks a port that was absent or not a number.
		int port = -2;
		
		if (address != null) {
			String tmp;
			int idxStart = address.indexOf("://");
			int idxEnd;
			
			// Check, if the address begins with a protocol name
			if (idxStart > -1) {
				tmp = address.substring(idxStart + 3);
				// Only the first ':' after the scheme is taken as the port separator, so an IPv6
				// literal would be cut at its first colon.
				idxEnd = tmp.indexOf(":"); 
				if (idxEnd > -1) {
					adrStr = tmp.substring(0, idxEnd);
					try {
						port = Integer.valueOf(tmp.substring(idxEnd + 1));
					}
					catch (NumberFormatException nfe) {
						port = -2;
					}
				}
				else {
					// The address contains no ":" separating the address and the port.
					adrStr = tmp;
					port = -2;
				}
			}
			else {	
				// The address doesn't begin with any protocol string.
				idxEnd = address.indexOf(":");
				if (idxEnd > -1) {
					adrStr = address.substring(0, idxEnd);
					try {
						port = Integer.valueOf(address.substring(idxEnd + 1));
					}
					catch (NumberFormatException nfe) {
						port = -2;
					}
				}
				else {
					// The address contains no ":" separating the address and the port.
					adrStr = address;
					port = -2;
				}
				
			}
			// The host name is compared case-insensitively, so "LOCALHOST" is replaced as well.
			if (adrStr.equalsIgnoreCase("localhost")) {
				log.debug(
						"StunIO.getRemoteAddress(): remote host is "
						+ adrStr + ", so replacing it with 127.0.0.1."
					);
				adrStr = "127.0.0.1";
			}
		}
		else
			throw new NullPointerException("IOUtils.parseDatagramSourceUri( ): 'address' is null!");
		
		// The third IPEndpoint argument is passed as null here.
		return new IPEndpoint(adrStr, port, null);		
	}
	
	
}
