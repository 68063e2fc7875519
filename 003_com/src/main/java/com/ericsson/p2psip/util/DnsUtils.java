package com.ericsson.p2psip.util;

import java.io.IOException;

import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;
import org.xbill.DNS.Update;

import com.ericsson.p2psip.P2PException;

/**
 * Points the DNS name of the overlay at the bootstrap peer by a dynamic DNS update (RFC 2136),
 * so that peers using DNS based bootstrap peer discovery find it. The update goes to the DNS
 * server named by the system property "dnsServer" (this machine by default).
 */
public class DnsUtils
{
	private DnsUtils()
	{
	}

	public static void updateDns( String ip, String overlayName ) throws P2PException
	{
		try
		{
			Name name = Name.fromString( overlayName, Name.root );
			Name zone = name.labels() > 2 ? new Name( name, 1 ) : name;
			Update update = new Update( zone );
			update.replace( name, Type.A, 60, ip );
			Message response = new SimpleResolver( System.getProperty( "dnsServer", "127.0.0.1" ) ).send( update );
			if( response.getRcode() != Rcode.NOERROR )
			{
				throw new P2PException( "DNS update of '" + overlayName + "' to " + ip + " refused: "
				                        + Rcode.string( response.getRcode() ) );
			}
		}
		catch( IOException e )
		{
			throw new P2PException( "DNS update of '" + overlayName + "' to " + ip + " failed: " + e.getMessage() );
		}
	}
}
