/*
 * Static helpers that a SIP proxy uses to read and rewrite headers as messages cross between the
 * network side (mount point 1) and the local side (any other mount point). Route and Via helpers
 * handle two layouts: one header holding several entries, or several headers each read as one hop,
 * and they pick the top hop to match. Record-Route helpers add this host's own loose-routing entry
 * and later rewrite it to this host's address on the other mount point, or to an ICE-selected
 * endpoint. The rest check Max-Forwards and body characters, keep Content-Length in step with the
 * body, and read the Call-ID.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.transport.Connection;
import com.ericsson.jiam.transport.IceSession;
import com.ericsson.jiam.transport.SipMessage;
import com.ericsson.jiam.transport.SipRequest;
import com.ericsson.jiam.transport.SipResponse;
import com.ericsson.jiam.address.HostPort;
import com.ericsson.jiam.transport.address.SipUri;
import com.ericsson.jiam.transport.header.CallIdHeader;
import com.ericsson.jiam.transport.header.ContentLengthHeader;
import com.ericsson.jiam.transport.header.MaxForwardsHeader;
import com.ericsson.jiam.transport.header.RecordRouteHeader;
import com.ericsson.jiam.transport.header.RouteEntry;
import com.ericsson.jiam.transport.header.RouteHeader;
import com.ericsson.jiam.transport.header.SipHeader;
import com.ericsson.jiam.transport.header.ViaEntry;
import com.ericsson.jiam.transport.header.ViaHeader;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

public class SipHeaderManipUtils {

	protected SipHeaderManipUtils() {
	}
	
	/**
	 * Returns the first entry of the first Route header, or null when there is no Route header or
	 * that header has no entries; the request is not changed.
	 */
	public static RouteEntry getTopRoute( SipRequest request ) {
		RouteEntry re = null;
		SipHeader[] route_headers = request.getHeaders( "Route" );
		RouteHeader route_header;
		
		if ( ( route_headers == null ) || ( route_headers.length == 0 ) )
			return null;
		
		route_header = (RouteHeader) route_headers[ 0 ];
		if ( ( route_header != null ) && ( route_header.getEntryCount() > 0 ) )
			re = route_header.getEntry( 0 );

		return re;
	}

	/**
	 * True when at least one Route header is present, however many entries it holds.
	 */
	public static boolean hasRouteHeader( SipRequest request ) {
		boolean re = false;
		SipHeader[] rh = request.getHeaders( "Route" );

		if ( ( rh != null ) && ( rh.length > 0 ) )
			re = true;

		return re;
	}
	
	/**
	 * Counts hops by layout: one Route header gives its entry count, so one header with 3 entries
	 * gives 3, while several headers give the header count, so 2 headers give 2 without adding up
	 * their entries.
	 */
	public static int getRouteCount( SipRequest request ) {
		int re = 0;
		SipHeader[] rh = request.getHeaders( "Route" );
		
		if ( ( rh == null ) || ( rh.length == 0 ) )
			re = 0;
		else {
			if ( rh.length == 1 )
				re = ( (RouteHeader) rh[ 0 ] ).getEntryCount();
			else
				re = rh.length;
		}
		
		return re;
	}

	/**
	 * Drops the first hop: with one Route header it removes the top entry, or the whole header
	 * when one entry or none is left; with several headers it logs each one and then calls
	 * removeHeader("Route"). With no Route header it only logs.
	 */
	public static void removeTopRoute( SipRequest request ) {
		Logger l = Logger.getDefaultLogger();
		SipHeader[] route_headers = request.getHeaders( "Route" );
		RouteHeader rh;
		int number_of_hops, i;
		
		if ( route_headers == null ) {
			l.debug( "SipHeaderManipUtils.removeTopRoute( ): There are no route headers present in the request." );
			return;
		}
		
		if ( route_headers.length == 1 ) {
			rh = (RouteHeader) route_headers[ 0 ];
			number_of_hops = rh.getEntryCount();
			// Every hop is logged before anything is changed.
			for ( i = 0 ; i < number_of_hops ; i++ ) {
				RouteEntry re = rh.getEntry( i );
				String str_nexthop = re.getAddress().getText();
				l.debug( "SipHeaderManipUtils.UAS.removeTopRoute( ): Route hop[" + i + "]: '" +
						str_nexthop + "'." );
			}
			
			// Removing the only entry would leave an empty header, so the header itself is removed
			// instead.
			if ( number_of_hops <= 1 )
				request.removeHeader( "Route" );
			else
				rh.removeTopEntry();
		} else {
			for ( i = 0 ; i < route_headers.length ; i++ ) {
				rh = (RouteHeader) route_headers[ i ];
				l.debug( "SipHeaderManipUtils.UAS.removeTopRoute: Route[" + i + "]: '" +
						rh.getEntry( 0 ).getAddress().getText() + " (" + rh.getEntryCount() + " contacts)" );
				// A top header with several entries does not fit the one-hop-per-header layout
				// this branch assumes, so it is warned about.
				if ( ( i == 0 ) && ( rh.getEntryCount() > 1 ) )
					l.warn( "SipHeaderManipUtils.UAS.removeTopRoute( ): WARNING: Multiple Route header fields, and the top route has many header field values!" );
			}
			
			request.removeHeader( "Route" );
		}
	}
	
	public static void addRecordRouteForEndpoint( SipRequest request, IPEndpoint ep ) {
		int port = ep.getPort();
		String address = ep.getIpAddress();
		HostPort hp = new HostPort( address, port );
		SipUri uri = new SipUri( "sip", hp );
		uri.setParameter( "lr", null );
		RouteEntry re = new RouteEntry( uri );
		re.setLooseRouting( true );
		RecordRouteHeader rh = new RecordRouteHeader( re );
		request.addHeader( rh, true );
	}
	
	/**
	 * Builds the same kind of loose-routing Record-Route entry as addRecordRouteForEndpoint, but
	 * takes the address and port from configuration for the given mount point.
	 */
	public static void addRecordRoute( SipRequest request, int mount_point, 
			ConfigData config ) {
		String address;
		int port;
		HostPort hp;
		SipUri uri;
		RouteEntry re;
		RecordRouteHeader rh;

		// Mount point 1 is the network side.
		if ( mount_point == 1 ) {
			port = config.getIntProperty( "sipServerPortPublic" );
			address = config.getLocalIP().getFormattedIpAddress();
		} else {
			// Any mount point other than 1 uses the local port and the host from getLocalHost(0),
			// which may be a loopback address.
			port = config.getIntProperty( "sipServerPortLocal" );
			address = getLocalHost( 0, config );
		}
		
		hp = new HostPort( address, port );
		uri = new SipUri( "sip", hp );
		uri.setParameter( "lr", null );
		re = new RouteEntry( uri );
		re.setLooseRouting( true );
		rh = new RecordRouteHeader( re );
		request.addHeader( rh, true );
	}
	
	/**
	 * Returns the host this proxy advertises on a mount point: the configured local IP for mount
	 * point 1; for any other value, a loopback literal when useLoopbackOnLocalSide is set,
	 * otherwise the same local IP. The IPv6 loopback is bracketed so it can stand as a URI host.
	 */
	public static String getLocalHost( int mount_point, ConfigData config ) {
		String re;
		
		if ( mount_point == 1 )
			re = config.getLocalIP().getFormattedIpAddress();
		else {
			if ( config.getBooleanProperty( "useLoopbackOnLocalSide" ) ) {
				boolean ipv6 = config.getBooleanProperty( "useIPv6" );
				
				if ( ipv6 )
					re = "[::1]";
				else
					re = "127.0.0.1";
			} else
				re = config.getLocalIP().getFormattedIpAddress();
		}
		
		return re;
	}
	
	/**
	 * Port counterpart of getLocalHost: the public SIP port for mount point 1 and the local port
	 * for any other value.
	 */
	private static int getLocalPort( int mount_point, ConfigData config ) {
		int re;
		
		if ( mount_point == 1 )
			re = config.getIntProperty( "sipServerPortPublic" );
		else
			re = config.getIntProperty( "sipServerPortLocal" );
		
		return re;
	}
	
	/**
	 * Rewrites the entry in place only when its host and port equal this proxy's address on the
	 * original mount point, pointing it at the destination mount point instead, and returns
	 * whether it did so. Hosts are compared as exact strings, so another textual form of the same
	 * address does not match.
	 */
	private static boolean replaceRecordRouteIfMatches( RouteEntry rr, int original_mount_point,
			int destination_mount_point, ConfigData config ) {
		boolean re = false;
		String str_host = getLocalHost( original_mount_point, config );
		int port = getLocalPort( original_mount_point, config );
		HostPort hp = rr.getAddress().getUri().getHostPort();
		
		if ( hp.getHost().equals( str_host ) && ( hp.getPort() == port ) ) {
			hp.setHost( getLocalHost( destination_mount_point, config ) );
			hp.setPort( getLocalPort( destination_mount_point, config ) );
			re = true;
		}
		
		return re;
	}
	
	/**
	 * Overwrites the entry's host and port with this proxy's address on the destination mount
	 * point; unlike replaceRecordRouteIfMatches it does not check the current value first.
	 */
	public static void rewriteRecordRoute( RouteEntry rr, int original_mount_point, 
			int destination_mount_point, ConfigData config ) {
		HostPort hp = rr.getAddress().getUri().getHostPort();
		
		hp.setHost( getLocalHost( destination_mount_point, config ) );
		hp.setPort( getLocalPort( destination_mount_point, config ) );
	}
	
	public static Connection getConnectionFromTopVia( SipResponse response ) {
		Logger l = Logger.getLogger( "SipHdrMnpUtils" );
		Connection re = null;
		ViaHeader vh = (ViaHeader) response.getHeader( "Via" );
		ViaEntry ve = vh.getEntry( 0 );
		String str_protocol = ve.getTransport();
		int port = ve.getSentBy().getPort();
		String address;
		
		if ( port == -1 )
			port = 5060;
		
		address = ve.getParameter( "received" );
		if ( address == null )
			address = ve.getSentBy().getHostName();
		
		l.debug( "SipHeaderManipUtils.getConnectionBasedOnTopVia( ): Getting conn with " +
				address + ":" + port + " (" + str_protocol + ")" );
		re = Connection.getConnection( address, port, str_protocol );
		
		return re;
	}
	
	/**
	 * Looks up a UDP connection to the host and port of the first Route entry and returns it only
	 * if it is an IceSession. It returns null with a warning when there is no Route entry or the
	 * connection is of another type.
	 */
	public static IceSession getIceConnectionFromTopRoute( SipRequest request ) {
		Logger l = Logger.getLogger( "HdrManip" );
		IceSession re = null;
		RouteHeader rh;
		HostPort hp;
		Connection new_conn;
		
		l.enter( "SipHeaderManipUtils.getICEConnectionBasedOnTopRoute( )" );
		rh = (RouteHeader) request.getHeader( "Route" );
		if ( ( rh == null ) || ( rh.getEntryCount() <= 0 ) ) {
			l.warn( "SipHeaderManipUtils.getICEConnectionBasedOnTopRoute( ): No Route header field values in the request!" );
			return re;
		}
		
		hp = rh.getEntry( 0 ).getAddress().getUri().getHostPort();
		new_conn = Connection.getConnection( hp.getHost(), hp.getPort(), "udp" );
		if ( !( new_conn instanceof IceSession ) ) {
			l.warn( "SipHeaderManipUtils.getICEConnectionBasedOnTopRoute( ): The connection is of the wrong type!" );
			re = null;
		} else {
			l.exit( "SipHeaderManipUtils.getICEConnectionBasedOnTopRoute( )" );
			re = (IceSession) new_conn;
		}
		
		return re;
	}
	
	/**
	 * Sets the entry's host and port to the endpoint chosen by the ICE session found from the
	 * response's top Via. It throws NullPointerException when no connection is found and
	 * RuntimeException when the connection is not an IceSession.
	 */
	public static void replaceRecordRouteWithIce( RouteEntry rr, SipResponse response ) {
		IceSession ice = null;
		Connection conn;
		IPEndpoint ep;
		HostPort hp;
		
		conn = getConnectionFromTopVia( response );
		if ( conn == null )
			throw new NullPointerException( "SipHeaderManipUtils.replaceRecordRouteWithSelectedICECand( ): A NULL connection was returned!" );
		
		if ( !( conn instanceof IceSession ) )
			throw new RuntimeException( "SipHeaderManipUtils.replaceRecordRouteWithSelectedICECand( ): A connection of wrong type was returned: " +
					conn.getClass().getName() );
		ice = (IceSession) conn;
		ep = ice.getSelectedEndpoint();
		hp = rr.getAddress().getUri().getHostPort();
		hp.setHost( ep.getIpAddress() );
		hp.setPort( ep.getPort() );
	}
	
	/**
	 * Fixes this proxy's own Record-Route entry in a response so that it is valid on the side the
	 * response goes to. With useICE, position is assumed: toward mount point 0 the last entry is
	 * rewritten to the local address, otherwise the first entry gets the ICE-selected endpoint.
	 * Without ICE, entries are scanned from the top and only the first one matching the original
	 * mount point's address is rewritten. With no Record-Route header it does nothing.
	 */
	public static void replaceMyRecordRoute( SipResponse response,
			int original_mount_point, int destination_mount_point, 
			ConfigData config ) {
		Logger l = Logger.getLogger( "SipHeaderManipUtils" );
		SipHeader[] rrs = response.getHeaders( "Record-Route" );
		int i;
		RecordRouteHeader rr;
		
		if ( rrs == null )
			return;
		
		if ( rrs.length == 1 ) {
			rr = (RecordRouteHeader) rrs[ 0 ];
			int number = rr.getValueCount();
			if ( config.getBooleanProperty( "useICE" ) ) {
				if ( destination_mount_point == 0 )
					// Destination is the outbound proxy.
					rewriteRecordRoute( rr.getEntry( number - 1 ), original_mount_point, 
							destination_mount_point, config );
				else {	// Destination is on the network side.
					replaceRecordRouteWithIce( rr.getEntry( 0 ), response );
				}
			} else {
				for ( i = 0 ; i < number ; i++ )
					if ( replaceRecordRouteIfMatches( rr.getEntry( i ), original_mount_point, 
							destination_mount_point, config ) ) {
						l.debug( "SipHeaderManipUtils.replaceMyRecordRoute( ): A Record-Route header field value was replaced." );
						break;
					}
			}
		} else {	// More than one Record-Route header fields exist in the message.
			// With several headers each one is read as a single entry, so entry 0 of the last or
			// first header stands for the last or first hop.
			if ( config.getBooleanProperty( "useICE" ) ) {
				if ( destination_mount_point == 0 )
					// Destination is the outbound proxy.
					rewriteRecordRoute( ( (RecordRouteHeader) rrs[ rrs.length - 1 ] ).getEntry( 0 ), 
							original_mount_point, destination_mount_point, config );
				else {	// Destination is on the network side.
					replaceRecordRouteWithIce( ( (RecordRouteHeader) rrs[ 0 ] ).getEntry( 0 ), response );
				}
			} else {
				for ( i = 0 ; i < rrs.length ; i++ )
					if ( replaceRecordRouteIfMatches( ( (RecordRouteHeader) rrs[ i ] ).getEntry( 0 ), 
							original_mount_point, destination_mount_point, config ) ) {
						l.debug( "SipHeaderManipUtils.replaceMyRecordRoute( ): A Record-Route header field value was replaced." );
						break;
					}
			}
		}
	}

	/**
	 * Drops the top Via hop of a response: with several Via headers it calls removeHeader("Via");
	 * with one header it removes the top entry only when more than one entry is left, so a single
	 * hop is kept. Exceptions during the edit are logged as warnings and not passed on.
	 */
	public static void removeTopVia( SipResponse response ) {
		Logger l = Logger.getDefaultLogger();
		SipHeader[] vias = response.getHeaders( "Via" );
		ViaHeader vh;
		SipHeader[] vias2;
		
		l.debug( "SipHeaderManipUtils.removeTopVia( ): Number of Via headers: " + vias.length );
		
		try {
			if ( vias.length > 1 )
				response.removeHeader( "Via" );
			else {	// A single Via header exists in the message.
				vh = (ViaHeader) response.getHeader( "Via" );
				l.debug( "SipHeaderManipUtils.removeTopVia( ): Number of Via hops: " + vh.getEntryCount() );
				if ( vh.getEntryCount() > 1 )
					vh.removeTopEntry();
				l.debug( "SipHeaderManipUtils.removeTopVia( ): Number of Via hops: " + vh.getEntryCount() );
			}
			
			// Reads the headers again only to log the count after the change.
			vias2 = response.getHeaders( "Via" );
			l.debug( "SipHeaderManipUtils.removeTopVia( ): Number of Via headers: " + vias2.length );
		} catch ( Exception e ) {
			l.warn( "SipHeaderManipUtils.removeTopVia( ): An exception was caught: " + e.toString() );
			e.printStackTrace();
		}
	}

	/**
	 * Adds Max-Forwards: 70 when the header is missing. A value of zero only logs a warning, and
	 * the value is not decremented here.
	 */
	public static void checkMaxForwards( SipRequest request ) {
		Logger l = Logger.getLogger( "SipHeaderManipUtils" );
		MaxForwardsHeader mf = (MaxForwardsHeader) request.getHeader( "Max-Forwards" );
		
		if ( mf == null ) {
			l.debug( "SipHeaderManipUtils.checkMaxForwards( ): The Max-Forwards header is missing, so adding a new one." );
			request.appendHeader( new MaxForwardsHeader( 70 ) );
		} else {
			if ( mf.getValue() == 0 )
				l.warn( "SipHeaderManipUtils.checkMaxForwards( ): The number of hops in Max-Forwards has reached zero!" );
		}
	}

	/**
	 * True when the URI host is a literal IP address as judged by IPEndpoint.isIPAddress, false
	 * for a host name.
	 */
	public static boolean uriContainsIpAddress( SipUri uri ) {
		Logger l = Logger.getLogger( "SipHeaderManipUtils" );
		final boolean re;
		String host = uri.getHostPort().getHost();
	
		l.debug( "SipHeaderManipUtils.uriConstainsIPAddress( ): host in URI: '" + host + "'" );
		re = IPEndpoint.isIPAddress( host );
		
		return re;
	}
	
	/**
	 * Warns once for each body byte whose char value is not a defined Unicode character; the
	 * request is never rejected or changed. The char cast sign-extends, so bytes 0x80 to 0xFF are
	 * checked as 0xFF80 to 0xFFFF.
	 */
	public static void checkBody( SipRequest request ) {
		Logger l = Logger.getLogger( "SipHeaderManipUtils" );
		ContentLengthHeader cl = (ContentLengthHeader) request.getHeader( "Content-Length" );
		byte[] body;
		int i;
		
		// Just return if the Content-Length header indicates an empty body.
		if ( ( cl != null ) && ( cl.getLength() == 0 ) )
			return;
		
		// A missing Content-Length header does not skip the scan; only an explicit length of zero
		// does.
		body = request.getBody();
		if ( ( body != null ) && ( body.length != 0 ) ) {
			for ( i = 0 ; i < body.length ; i++ ) {
				if ( !Character.isDefined( (char) body[ i ] ) )
					l.warn( "OutboundProxy.checkBody( ): The body of a " + request.getMethod() + " request contains an invalid character: " +
							(char) body[ i ] );
			}
		}
	}
	
	/**
	 * Sets the body and sets Content-Length to its byte count, so a 142-byte body gives 142; the
	 * message must already carry a Content-Length header.
	 */
	public static void setBody( SipMessage message, byte[] body ) {
		ContentLengthHeader cl;
		
		message.setBody( body );
		
		cl = (ContentLengthHeader) message.getHeader( "Content-Length" );
		cl.setLength( body.length );
	}
	
	/**
	 * Returns the Call-ID value; the message must carry a Call-ID header.
	 */
	public static String getCallId( SipMessage message ) {
		CallIdHeader ch = (CallIdHeader) message.getHeader( "Call-ID" );
		return ch.getValue();
	}

}
