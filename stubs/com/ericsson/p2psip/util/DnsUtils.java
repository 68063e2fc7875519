/*
 * Stand-in for the dynamic DNS service (a DNS server that accepts updates of the record named
 * after the overlay). The product's update client and the server are not part of this code, and
 * no host service is configured, so every update reports that it could not be made. The callers
 * (Chord, ErrorHandler, P2PEngine) catch the P2PException and carry on. Only used with
 * dnsBasedBPDiscovery yes.
 */
package com.ericsson.p2psip.util;

import com.ericsson.p2psip.P2PException;

public class DnsUtils
{
	private DnsUtils()
	{
	}

	/**
	 * Would point the DNS name of the overlay at the given IP address.
	 *
	 * @throws P2PException always: no dynamic DNS service is available.
	 */
	public static void updateDns( String ip, String overlayName ) throws P2PException
	{
		System.out.println( "DnsUtils.updateDns( ): no dynamic DNS service is available; the name '"
		                    + overlayName + "' was not pointed at " + ip + "." );
		throw new P2PException( "No dynamic DNS service available for updating '" + overlayName + "' to " + ip );
	}
}
