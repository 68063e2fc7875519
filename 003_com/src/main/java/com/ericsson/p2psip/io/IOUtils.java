package com.ericsson.p2psip.io;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;

public class IOUtils {
	/**
	 * The constructor is defined as 'protected' just to avoid corresponding warnings in the Javadoc
	 * generation.
	 */
	protected IOUtils() { }
	
	/**
	 * Parses an UDP address string (such as "udp://192.168.0.224:3000" or "10.1.1.1") and creates an
	 * IPEndpoint object. If no port can be found, the port part is set to be -2.
	 * 
	 * @param address The address string.
	 * 
	 * @return The resulting IPEndpoint object.
	 */
	public static IPEndpoint parseDatagramSourceUri(String address)
	{
		
		P2pSipLogger.getInstance().log("IOUtils.parseDatagramSourceUri( ): address: '" + address + "'", 5);
		
		String remoteHost = null;
		int remotePort = -2;
		
		// A null address is rejected at the end of the method with a NullPointerException, after
		// the log line above has already run.
		if (address != null) {
			// "udp://192.168.0.224:3000" form.
			int i = address.indexOf("://");
			
			if (i > -1)
			{
				address = address.substring(i+3);
				// The first colon is taken as the host and port separator, so an IPv6 literal
				// would be split at its first colon.
				i = address.indexOf(":");
			   
				if (i > -1)
			    {
					remoteHost = address.substring(0, i);

					try{
						// A port that does not parse, such as "host:" or "host:abc", falls back to
						// -2.
						remotePort = Integer.valueOf(address.substring(i+1));
					}catch(NumberFormatException nfe){
						// port has not been set.
						remotePort = -2;
					}
			    }
				else
			    {
					remoteHost = address;
					remotePort = -2;
			    }
			}
			else
			{
				i = address.indexOf(":");
			   
				if (i > -1)
			    {
					remoteHost = address.substring(0, i);

					try{
						remotePort = Integer.valueOf(address.substring(i+1));
					}catch(NumberFormatException nfe){
						remotePort = -2;
					}
			    }
				else
			    {
					remoteHost = address;
					remotePort = -2;
			    }
			}

		   if (remoteHost.equalsIgnoreCase("localhost"))
		   {
			  P2pSipLogger.getInstance().debug("StunIO.getRemoteAddress(): remote host is " + remoteHost
		                                        + ", so replacing it with " + "127.0.0.1.");
			  // "localhost" is matched case-insensitively and replaced, so comparisons against
			  // resolved endpoints use the literal loopback address.
			  remoteHost = "127.0.0.1";
		   }
		} else {
			throw new NullPointerException("IOUtils.parseDatagramSourceUri( ): 'address' is null!");
		}
		
		return new IPEndpoint(remoteHost, remotePort, null);
	}
}
